// Stand-in for Capacitor's Bridge: holds the plug-ins by their @CapacitorPlugin name, takes the web
// layer's calls to them and hands Android's permission answer to the plug-in that asked.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Bridge {
    private static final int PERMISSION_REQUEST_CODE = 1;

    private final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Runnable permissionAnswer = null;

    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Context getContext() {
        return activity;
    }

    // The web layer's call: a plug-in by name, one of its methods and the options as JSON. The
    // result or the reject message goes to the callback.
    public void callPluginMethod(String pluginName, String methodName, String options,
                                 BiConsumer<JSObject, String> callback) {
        try {
            invoke(plugins.get(pluginName), methodName, PluginMethod.class,
                new PluginCall(methodName, new JSObject(options), callback));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        permissionAnswer = () -> invoke(plugin, callbackName, PermissionCallback.class, call);
        activity.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode) {
        Runnable answer = permissionAnswer;
        permissionAnswer = null;
        if (requestCode == PERMISSION_REQUEST_CODE && answer != null) answer.run();
    }

    // Calls a plug-in method that carries the given annotation, private ones included.
    private static void invoke(Plugin plugin, String methodName, Class<? extends Annotation> marker,
                               PluginCall call) {
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName, PluginCall.class);
                if (!method.isAnnotationPresent(marker)) break;
                method.setAccessible(true);
                method.invoke(plugin, call);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no such method: " + methodName);
    }
}
