/*
 * Registers the app's six bridge plugins and then runs the parent activity's onCreate with the
 * saved state.
 */
package com.telriro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public final class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle bundle) {
        registerPlugin(SecurePlugin.class);
        registerPlugin(SystemPlugin.class);
        registerPlugin(PlayerPlugin.class);
        registerPlugin(DownloadsPlugin.class);
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(LiveUpdatePlugin.class);
        super.onCreate(bundle);
    }
}
