/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor). Capacitor's library carries calls from
 * a page running in a WebView; Robolectric's WebView runs no JavaScript and AppCompat's resources
 * don't link with Debian's aapt, so the bridge is the host's part here.
 *
 * The bridge creates and loads the plugins, runs the page's calls on one background thread, and
 * sends every answer, event and reload to the page as a JSON message:
 *   {"type":"resolve","id":..,"plugin":..,"method":..,"data":{..}}
 *   {"type":"reject","id":..,"plugin":..,"method":..,"message":..}
 *   {"type":"event","plugin":..,"event":..,"data":{..}}
 *   {"type":"load","path":..,"asset":true|false}
 * The page listens to every event from setPage on; messages sent with no page are dropped, except
 * retained events, which wait and go out when a page is set.
 */
package com.getcapacitor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.core.app.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {

    /** The page side. send may be called from any thread, but never from two at once. */
    public interface Page {
        void send(JSONObject message);
    }

    private record PendingPermission(Plugin plugin, PluginCall call, String callbackName) {
    }

    private static final String TAG = "Capacitor";

    private final ComponentActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Map<String, Method>> methods = new HashMap<>();
    private final HandlerThread thread = new HandlerThread("CapacitorPlugins");
    private final Handler handler;
    private final Map<Integer, PendingPermission> permissionRequests = new ConcurrentHashMap<>();
    private final AtomicInteger nextCallId = new AtomicInteger();
    private final AtomicInteger nextRequestCode = new AtomicInteger();
    /** Guards the page, the retained events and the served path, and keeps messages in order. */
    private final Object lock = new Object();
    private final List<JSONObject> retained = new ArrayList<>();
    private Page page;
    private String serverPath;

    /**
     * Loads the plugins in registration order, then picks the served layer, so a path a plugin
     * persists in its load() applies to this start.
     */
    Bridge(ComponentActivity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        thread.start();
        handler = new Handler(thread.getLooper());
        for (Class<? extends Plugin> cls : classes) register(cls);
        String path = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", null);
        if (path != null && !path.isEmpty() && new File(path).isDirectory()) serve(path, false, false);
        else serve("public", true, false);
    }

    public Context getContext() {
        return activity;
    }

    public ComponentActivity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Serves the web layer from a folder on disk and reloads the page. */
    public void setServerBasePath(String path) {
        serve(path, false, true);
    }

    /** Serves the web layer from an asset folder (the embedded one is "public") and reloads the page. */
    public void setServerAssetPath(String assetPath) {
        serve(assetPath, true, true);
    }

    /** The folder on disk, or the asset folder, now served. */
    public String getServerBasePath() {
        synchronized (lock) {
            return serverPath;
        }
    }

    /** Sets (or, with null, removes) the page; retained events waiting for it go out at once. */
    public void setPage(Page page) {
        synchronized (lock) {
            this.page = page;
            if (page == null) return;
            for (JSONObject message : retained) page.send(message);
            retained.clear();
        }
    }

    /** A page call with the next numeric id ("1", "2", ...). */
    public PluginCall call(String pluginName, String methodName, JSONObject options) {
        return call(String.valueOf(nextCallId.incrementAndGet()), pluginName, methodName, options);
    }

    /**
     * Runs the plugin's @PluginMethod on the CapacitorPlugins thread and returns at once; the call
     * is settled later (isSettled). The options are copied through JSON text, as they would cross
     * from a page, so numbers come back as Integer, Long or Double. An unknown plugin or method is
     * rejected before this returns.
     */
    public PluginCall call(String callId, String pluginName, String methodName, JSONObject options) {
        PluginCall call = new PluginCall(this, callId, pluginName, methodName, copy(options));
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : methods.get(pluginName).get(methodName);
        if (plugin == null) call.reject("Plugin " + pluginName + " not implemented");
        else if (method == null) call.reject("Method " + methodName + " not implemented");
        else if (!handler.post(() -> invoke(plugin, method, call))) call.reject("Bridge destroyed");
        return call;
    }

    void settle(PluginCall call, JSObject data, String error) {
        JSObject message = new JSObject()
                .put("type", data != null ? "resolve" : "reject")
                .put("id", call.getCallbackId())
                .put("plugin", call.getPluginId())
                .put("method", call.getMethodName());
        if (data != null) message.put("data", copy(data));
        else message.put("message", error);
        send(message);
    }

    void notify(Plugin plugin, String event, JSObject data, boolean retain) {
        JSObject message = new JSObject()
                .put("type", "event")
                .put("plugin", nameOf(plugin.getClass()))
                .put("event", event)
                .put("data", copy(data));
        synchronized (lock) {
            if (page != null) page.send(message);
            else if (retain) retained.add(message);
        }
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int code = nextRequestCode.incrementAndGet() & 0xffff;
        permissionRequests.put(code, new PendingPermission(plugin, call, callbackName));
        activity.runOnUiThread(() -> activity.requestPermissions(permissions, code));
    }

    /** Hands the saved call to the plugin's @PermissionCallback method, on the CapacitorPlugins thread. */
    void onRequestPermissionsResult(int requestCode) {
        PendingPermission pending = permissionRequests.remove(requestCode);
        if (pending == null) return;
        Method callback = findCallback(pending.plugin().getClass(), pending.callbackName());
        if (callback == null) {
            pending.call().reject("Permission callback " + pending.callbackName() + " not found");
        } else if (!handler.post(() -> invoke(pending.plugin(), callback, pending.call()))) {
            pending.call().reject("Bridge destroyed");
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        thread.quitSafely();
    }

    private void register(Class<? extends Plugin> cls) {
        Plugin plugin;
        try {
            Constructor<? extends Plugin> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            plugin = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plugin " + cls.getName(), e);
        }
        Map<String, Method> named = new HashMap<>();
        for (Method method : cls.getMethods()) {
            if (method.isAnnotationPresent(PluginMethod.class) && takesCall(method)) {
                method.setAccessible(true);
                named.put(method.getName(), method);
            }
        }
        String name = nameOf(cls);
        plugin.bridge = this;
        plugins.put(name, plugin);
        methods.put(name, named);
        plugin.load();
    }

    private void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            Log.e(TAG, call.getPluginId() + "." + call.getMethodName() + " failed", cause);
            call.reject(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, call.getPluginId() + "." + call.getMethodName() + " not invoked", e);
            call.reject(e.toString());
        }
    }

    private void serve(String path, boolean asset, boolean reload) {
        synchronized (lock) {
            serverPath = path;
            if (!reload) return;
            send(new JSObject().put("type", "load").put("path", path).put("asset", asset));
        }
    }

    private void send(JSONObject message) {
        synchronized (lock) {
            if (page != null) page.send(message);
        }
    }

    private static Method findCallback(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(PermissionCallback.class)
                        && takesCall(method)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean takesCall(Method method) {
        return method.getParameterCount() == 1 && method.getParameterTypes()[0] == PluginCall.class;
    }

    static String nameOf(Class<?> cls) {
        CapacitorPlugin annotation = cls.getAnnotation(CapacitorPlugin.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : cls.getSimpleName();
    }

    /** A snapshot through JSON text; null or unreadable gives {}. */
    private static JSObject copy(JSONObject source) {
        String text = source == null ? null : source.toString();
        try {
            return new JSObject(text == null ? "{}" : text);
        } catch (JSONException e) {
            return new JSObject();
        }
    }
}
