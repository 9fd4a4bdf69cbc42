/*
 * Registers a Capacitor plugin named "TelriroSystem" with four bridge methods: one asks for the
 * notification permission, one sends the app's task to the background, one switches status and
 * navigation bar icons between light and dark, and one opens external links. The background and
 * bar methods post their work to the UI thread and resolve the call at once, without waiting for
 * it to finish. openUrl accepts only four schemes and rejects the call with a message when the
 * address is missing, refused or has no handler.
 */
package com.telriro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Arrays;

/**
 * Permission notifications (Android 13+), mise en arrière-plan,
 * apparence des barres système et ouverture de liens externes.
 */
@CapacitorPlugin(
        name = "TelriroSystem",
        permissions = {
                @Permission(alias = "notifications",
                        strings = {"android.permission.POST_NOTIFICATIONS"})
        }
)
public final class SystemPlugin extends Plugin {

    @PluginMethod
    public void notifications(PluginCall call) {
        // Android 13+ : demande la permission si elle n'est pas accordée.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED) {
            // Below API 33 there is no runtime notification permission, so the call resolves
            // directly.
            call.resolve();
        } else {
            // The callback is looked up by name, so this string must match the notificationsResult
            // method.
            requestPermissionForAlias("notifications", call, "notificationsResult");
        }
    }

    // The caller is not told whether the permission was granted or denied.
    @PermissionCallback
    private void notificationsResult(PluginCall call) {
        // Résout l'appel quel que soit le résultat.
        call.resolve();
    }

    @PluginMethod
    public void background(PluginCall call) {
        // moveTaskToBack(true) moves the whole task even when this activity is not its root.
        getActivity().runOnUiThread(() ->
                getActivity().moveTaskToBack(true));
        call.resolve();
    }

    @PluginMethod
    public void bars(final PluginCall call) {
        /* true = fond clair → icônes sombres. */
        Boolean lightValue = call.getBoolean("light", Boolean.FALSE);
        // A missing "light" value means false, so the bars get light icons for a dark background.
        final boolean light = lightValue != null ? lightValue : false;
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            View decor = getActivity().getWindow().getDecorView();
            WindowInsetsControllerCompat bar = WindowCompat.getInsetsController(window, decor);
            // Both bars always receive the same setting.
            bar.setAppearanceLightStatusBars(light);
            bar.setAppearanceLightNavigationBars(light);
        });
        call.resolve();
    }

    /* Liens externes : on n'ouvre que des schémas attendus
       (https, http, mailto, tel). */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String urlStr = call.getString("url", null);
        if (urlStr == null) {
            call.reject("Adresse manquante.");
            return;
        }
        Uri uri = Uri.parse(urlStr);
        if (!Arrays.asList("https", "http", "mailto", "tel").contains(uri.getScheme())) {
            call.reject("Adresse refusée.");
            return;
        }
        try {
            // BROWSABLE limits the match to activities that accept links. NEW_TASK opens the
            // target in its own task.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve();
        } catch (Exception ignored) {
            // Reached when startActivity throws, typically because no installed activity handles
            // the link.
            call.reject("Aucune application ne peut ouvrir ce lien.");
        }
    }
}
