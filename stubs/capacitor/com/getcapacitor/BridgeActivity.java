/*
 * Stand-in for Capacitor's Android bridge (com.getcapacitor). Capacitor's library carries calls from
 * a page running in a WebView; Robolectric's WebView runs no JavaScript and AppCompat's resources
 * don't link with Debian's aapt, so the bridge is the host's part here.
 *
 * registerPlugin collects plugin classes before onCreate; onCreate creates the Bridge, which loads
 * them. Permission answers and destruction are passed on to the bridge.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.core.app.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        if (!pluginClasses.contains(plugin)) pluginClasses.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, new ArrayList<>(pluginClasses));
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (bridge != null) bridge.onRequestPermissionsResult(requestCode);
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.onDestroy();
        super.onDestroy();
    }
}
