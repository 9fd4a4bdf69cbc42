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

import unnamed.ForegroundServices;
import unnamed.NotificationBuilder;
import unnamed.Strings;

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
        NotificationManager manager = (NotificationManager) getSystemService(NotificationManager.class);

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
        int id = notificationId;
        // The data-sync type is passed only from API 29; older versions use the untyped
        // startForeground.
        int type = Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;

        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundServices.startForegroundApi34(this, id, notification, type);
        } else if (Build.VERSION.SDK_INT >= 29) {
            ForegroundServices.startForegroundApi29(this, id, notification, type);
        } else {
            startForeground(id, notification);
        }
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
            ((NotificationManager) getSystemService(NotificationManager.class)).notify(notificationId, build());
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
        NotificationBuilder builder = new NotificationBuilder(this, channel);
        builder.notification.icon = R.drawable.ic_stat_telriro;
        builder.contentTitle = NotificationBuilder.limitText("Téléchargement pour l’écoute hors connexion");
        String active = DownloadStore.INSTANCE.activeTitle();
        builder.contentText = NotificationBuilder.limitText(
            active != null && !Strings.isBlank(active) ? active : "En attente du réseau"
        );
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.silent = true;
        // The timestamp is shown only while a title is active.
        builder.showWhen = DownloadStore.INSTANCE.activeTitle() != null;
        builder.contentIntent = PendingIntent.getActivity(
            this,
            0,
            getPackageManager().getLaunchIntentForPackage(getPackageName()),
            PendingIntent.FLAG_IMMUTABLE
        );
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        Notification notification = builder.build();
        return notification;
    }
}
