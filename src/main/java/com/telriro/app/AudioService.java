/*
 * Runs the media playback service. On creation it gets the shared engine player, wraps it in
 * RemotePlayer and builds one MediaSession, and a notification provider is installed last. The
 * session field is the only session handed to controllers. onDestroy tears it down and then
 * releases the shared engine. onTaskRemoved decides from the player's state whether the service
 * outlives its task.
 */
package com.telriro.app;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public final class AudioService extends MediaSessionService {

    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine is shared through PlaybackEngine.INSTANCE, and onDestroy calls its release,
        // so ensure and release bracket this service's lifetime.
        ExoPlayer player = PlaybackEngine.INSTANCE.ensure(this);
        // Ramène l'application au premier plan.
        Intent open = new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent has its
        // extras replaced rather than a new one being made. FLAG_IMMUTABLE keeps holders from
        // filling in the intent.
        PendingIntent activity = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        session = new MediaSession.Builder(this, new RemotePlayer(player))
            .setId("telriro")
            .setSessionActivity(activity)
            .build();
        DefaultMediaNotificationProvider provider =
            new DefaultMediaNotificationProvider.Builder(this)
                .setChannelName(R.string.playback_channel)
                .build();
        provider.setSmallIcon(R.drawable.ic_stat_telriro);
        setMediaNotificationProvider(provider);
    }

    @Override
    public void onDestroy() {
        MediaSession session = this.session;
        if (session != null) {
            // La session quitte le registre avant d'être libérée ; release() ignore
            // un échec pour que le lecteur soit libéré quand même.
            session.release();
        }
        this.session = null;
        // The engine is released even when the session removal or release above failed.
        PlaybackEngine.INSTANCE.release();
        super.onDestroy();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session. It is null after onDestroy.
        return session;
    }

    /** Le service continue seulement si une lecture est en cours avec des titres en file. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Player player = session != null ? session.getPlayer() : null;
        // For example, paused with three queued items gives false and the service stops; playing
        // with an empty queue stops it too.
        boolean keepServing = player != null && player.getPlayWhenReady() && player.getMediaItemCount() != 0;
        if (!keepServing) {
            stopSelf();
        }
    }
}
