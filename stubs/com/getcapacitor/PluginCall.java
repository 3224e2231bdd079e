// Stand-in for Capacitor's PluginCall: one call from the web layer, with its options, whose
// result or reject message goes back to the caller. A listener's call gets every event.
package com.getcapacitor;

import java.util.function.BiConsumer;

public class PluginCall {
    private final String methodName;
    private final JSObject data;
    private final BiConsumer<JSObject, String> callback;

    public PluginCall(String methodName, JSObject data, BiConsumer<JSObject, String> callback) {
        this.methodName = methodName;
        this.data = data;
        this.callback = callback;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.accept(result, null);
    }

    public void reject(String message) {
        callback.accept(null, message);
    }
}
