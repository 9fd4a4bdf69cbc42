/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor). Capacitor's library carries calls from
 * a page running in a WebView; Robolectric's WebView runs no JavaScript and AppCompat's resources
 * don't link with Debian's aapt, so the bridge is the host's part here.
 *
 * One page call: its options, read with typed getters that give null (or the default) for a
 * missing value or one of another JSON type, and its answer. The call settles once: the first
 * resolve or reject goes to the page, later ones are ignored.
 */
package com.getcapacitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;
    private final AtomicBoolean settled = new AtomicBoolean();

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : def;
    }

    public Boolean getBoolean(String key, Boolean def) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** Options arrive parsed from JSON text, where an integer that fits in 32 bits is an Integer. */
    public Integer getInt(String key) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Float getFloat(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).floatValue() : null;
    }

    public Double getDouble(String key) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    public JSArray getArray(String key) {
        Object value = data.opt(key);
        if (value instanceof JSArray) return (JSArray) value;
        if (!(value instanceof JSONArray)) return null;
        try {
            return new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public JSObject getObject(String key, JSObject def) {
        Object value = data.opt(key);
        if (value instanceof JSObject) return (JSObject) value;
        if (!(value instanceof JSONObject)) return def;
        try {
            return new JSObject(value.toString());
        } catch (JSONException e) {
            return def;
        }
    }

    public void resolve() {
        resolve(null);
    }

    public void resolve(JSObject data) {
        if (settled.compareAndSet(false, true)) bridge.settle(this, data == null ? new JSObject() : data, null);
    }

    public void reject(String message) {
        if (settled.compareAndSet(false, true)) bridge.settle(this, null, message);
    }

    /** True once resolve or reject has run; the page runner polls this to wait for the answer. */
    public boolean isSettled() {
        return settled.get();
    }
}
