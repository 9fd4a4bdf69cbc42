/*
 * Runs downloads as a foreground service. Each start promotes it to the foreground with a
 * notification, hands it to DownloadStore and pumps the queue, then stops it again if the store
 * reports no work. The store keeps the reference to the running service and can call refresh,
 * which redraws the notification from the store's active title. Both finish and onDestroy
 * unregister the service from the store.
 */
package com.telriro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

public final class DownloadService extends Service {

    /**
     * onCreate, refresh and build share this channel id, and startInForeground and refresh share
     * the notification id, so updates replace the same notification.
     */
    private final String channel = "downloads";
    private final int notificationId = 4101;
    private long lastRefresh;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);

        // The channel is created only when missing; an existing channel is left as it is.
        if (manager.getNotificationChannel(channel) == null) {
            NotificationChannel created = new NotificationChannel(
                channel,
                "Téléchargements",
                NotificationManager.IMPORTANCE_LOW
            );
            created.setDescription("Progression des titres enregistrés pour l’écoute hors connexion");
            created.setShowBadge(false);
            manager.createNotificationChannel(created);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Foreground promotion comes before the store is pumped. If it throws, the work still
            // proceeds as a plain started service.
            startInForeground(build());
        } catch (Exception ignored) {
        }
        DownloadStore.INSTANCE.setService(this);
        DownloadStore.INSTANCE.pump();
        // If pumping left nothing to do, the service stops straight away. START_NOT_STICKY keeps
        // the system from recreating it after a kill.
        if (!DownloadStore.INSTANCE.busy()) {
            finish();
        }
        return START_NOT_STICKY;
    }

    private void startInForeground(Notification notification) {
        // The data-sync type is passed only from API 29; ServiceCompat uses the untyped
        // startForeground on older versions.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;

        ServiceCompat.startForeground(this, notificationId, notification, type);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        finish();
    }

    public void refresh() {
        long now = System.currentTimeMillis();
        // Redraws happen at most once per second. With lastRefresh at 5000, a call at 5600 is
        // skipped and one at 6000 posts. A skipped update is not queued; the next call past the
        // window shows the current state.
        if (now - lastRefresh < 1000) return;
        lastRefresh = now;

        try {
            getSystemService(NotificationManager.class).notify(notificationId, build());
        } catch (SecurityException ignored) {}
    }

    public void finish() {
        // The store's reference is cleared before the service leaves the foreground and stops.
        DownloadStore.INSTANCE.setService(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The reference is cleared only if the store still points to this instance, so a newer
        // service registered since is left in place.
        if (DownloadStore.INSTANCE.getService() == this) {
            DownloadStore.INSTANCE.setService(null);
        }
        super.onDestroy();
    }

    private Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel);
        builder.setSmallIcon(R.drawable.ic_stat_telriro);
        builder.setContentTitle("Téléchargement pour l’écoute hors connexion");
        String active = DownloadStore.INSTANCE.activeTitle();
        builder.setContentText(
            active != null && !active.isBlank() ? active : "En attente du réseau"
        );
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setSilent(true);
        // The timestamp is shown only while a title is active.
        builder.setShowWhen(DownloadStore.INSTANCE.activeTitle() != null);
        builder.setContentIntent(PendingIntent.getActivity(
            this,
            0,
            getPackageManager().getLaunchIntentForPackage(getPackageName()),
            PendingIntent.FLAG_IMMUTABLE
        ));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder.build();
    }
}
