// Stand-in for Capacitor's Plugin: the base of a plug-in, with its context, its permission aliases
// and the listeners that the web layer adds.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    public Context getContext() {
        return bridge.getContext();
    }

    // GRANTED only when the app holds every permission string of the alias.
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionStrings(alias), call, callbackName);
    }

    // The web layer adds a listener with the option eventName; its call gets every such event.
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), k -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
            call.resolve(data);
        }
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }
}
