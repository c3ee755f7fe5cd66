// Stand-in for the web bridge's PluginCall (com.getcapacitor, not served by any registry):
// the web layer's arguments for one call, and the result that the plug-in resolves it with.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Double getDouble(String key, Double defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    /** What the call resolved with, or null while it is unresolved. */
    public JSObject getResult() {
        return result;
    }
}
