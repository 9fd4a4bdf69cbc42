/*
 * Initialises SecureStore, then DownloadStore, when the process starts, before any component reads
 * tokens, hosts or downloads.
 */
package com.telriro.app;

import android.app.Application;

/**
 * Initialise le stockage sécurisé et les téléchargements au démarrage.
 */
public final class TelriroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SecureStore.INSTANCE.init(this);
        DownloadStore.INSTANCE.init(this);
    }
}
