/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor). Capacitor's library carries calls from
 * a page running in a WebView; Robolectric's WebView runs no JavaScript and AppCompat's resources
 * don't link with Debian's aapt, so the bridge is the host's part here.
 *
 * Base class of the app's plugins. The bridge sets the bridge field and then calls load(); events
 * go to the page through notifyListeners, and permission aliases come from @CapacitorPlugin.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {

    protected Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }

    public ComponentActivity getActivity() {
        return bridge.getActivity();
    }

    /** Runs once, right after the bridge creates the plugin. */
    public void load() {
    }

    /** Runs on the main thread when the activity is destroyed. */
    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String event, JSObject data) {
        notifyListeners(event, data, false);
    }

    /**
     * Sends the event to the page. With retainUntilConsumed, an event nobody listens to yet is kept
     * and delivered when the page starts listening; without it, such an event is dropped.
     */
    protected void notifyListeners(String event, JSObject data, boolean retainUntilConsumed) {
        if (bridge != null) bridge.notify(this, event, data, retainUntilConsumed);
    }

    /** GRANTED when every permission string of the alias is granted, else PROMPT; null for an unknown alias. */
    public PermissionState getPermissionState(String alias) {
        String[] strings = permissionStrings(alias);
        if (strings == null) return null;
        for (String permission : strings) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /**
     * Asks the activity for the alias's permissions; when the answer comes, the @PermissionCallback
     * method named callbackName receives the call.
     */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        String[] strings = permissionStrings(alias);
        if (strings == null) {
            call.reject("Unknown permission alias " + alias);
            return;
        }
        bridge.requestPermissions(this, strings, call, callbackName);
    }

    private String[] permissionStrings(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation == null) return null;
        for (Permission permission : annotation.permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return null;
    }
}
