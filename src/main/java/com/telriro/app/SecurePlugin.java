/*
 * Exposes a single stored value, under the key "session", from SecureStore to the Capacitor web
 * layer through get, set and remove. It also pushes SecureStore token changes to web listeners as
 * "token" events. load registers one listener instance and handleOnDestroy removes that same
 * instance.
 */
package com.telriro.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@CapacitorPlugin(name = "TelriroSecure")
public final class SecurePlugin extends Plugin {
    /**
     * The only key the bridge accepts; any other key is rejected in keyOf before SecureStore is
     * touched.
     */
    private final Set<String> allowed = Collections.singleton("session");
    /**
     * Kept as one field so handleOnDestroy removes the very object that load added to the listener
     * set.
     */
    private final Function1<String, Unit> onToken = value -> sendToken(this, value);

    /**
     * Rejects the call itself when the key is missing or not allowed, so each caller just returns
     * on null without resolving.
     */
    private final String keyOf(PluginCall call) {
        String key = call.getString("key", null);
        if (key == null || !allowed.contains(key)) {
            call.reject("Cl\u00e9 non autoris\u00e9e.");
            return null;
        }
        return key;
    }

    /**
     * Au chargement
     */
    @Override
    public void load() {
        SecureStore.INSTANCE.getTokenListeners().add(onToken);
    }

    /**
     * A la fermeture
     */
    @Override
    public void handleOnDestroy() {
        SecureStore.INSTANCE.getTokenListeners().remove(onToken);
    }


    @PluginMethod
    public final void set(PluginCall call) {
        String key = keyOf(call);
        if (key == null) {
            return;
        }
        String value = call.getString("value", null);
        // Values must be 1 to 200 characters; null and empty strings are rejected.
        if (value == null || value.length() == 0 || value.length() > 200) {
            call.reject("Valeur invalide.");
            return;
        }
        try {
            SecureStore.INSTANCE.set(key, value);
            call.resolve();
        }
        catch (Exception e) {
            String message = e.getMessage();
            // The store's own message is passed on when there is one.
            call.reject(message == null ? "Enregistrement impossible." : message);
        }
    }


    /**
     * Wraps each token value as {"value": ...} and sends it to web listeners of "token".
     */
    private static final Unit sendToken(SecurePlugin plugin, String value) {
        JSObject data = new JSObject();
        data.put("value", value);
        plugin.notifyListeners("token", data);
        return Unit.INSTANCE;
    }


    @PluginMethod
    public final void get(PluginCall call) {
        String key = keyOf(call);
        if (key == null) {
            return;
        }
        JSObject data = new JSObject();
        // Passes on whatever SecureStore returns for the key, including null.
        data.put("value", SecureStore.INSTANCE.get(key));
        call.resolve(data);
    }

    @PluginMethod
    public final void remove(PluginCall call) {
        String key = keyOf(call);
        if (key == null) {
            return;
        }
        SecureStore.INSTANCE.remove(key);
        call.resolve();
    }
}
