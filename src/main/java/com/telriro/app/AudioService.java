/*
 * Runs the media playback service. On creation it gets the shared engine player, wraps it in
 * RemotePlayer and builds one PlaybackSession. The session's artwork loader is stacked in layers
 * that depend on the SDK level, and a notification provider is installed last. The session field
 * is the only session handed to controllers. onDestroy tears it down and then releases the shared
 * engine. onTaskRemoved decides from the player's state whether the service outlives its task.
 */
package com.telriro.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.media3.session.MediaSessionService;

import java.util.concurrent.atomic.AtomicReference;

import unnamed.ArtworkDefaults;
import unnamed.ArtworkLoader;
import unnamed.CachedArtworkLoader;
import unnamed.Checks;
import unnamed.ControllerHandle;
import unnamed.DisplayLimits;
import unnamed.EnginePlayer;
import unnamed.LimitedArtworkLoader;
import unnamed.NotificationProviderBuilder;
import unnamed.PlaybackNotificationProvider;
import unnamed.PlaybackSession;
import unnamed.PlayerHandle;
import unnamed.ScaledArtworkLoader;
import unnamed.SessionBuilder;
import unnamed.WrappedArtworkLoader;

public final class AudioService extends MediaSessionService {

    private PlaybackSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        // The engine is shared through PlaybackEngine.INSTANCE, and onDestroy calls its release,
        // so ensure and release bracket this service's lifetime.
        EnginePlayer player = PlaybackEngine.INSTANCE.ensure(this);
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
        SessionBuilder builder = new SessionBuilder(this, new RemotePlayer(player));
        builder.id = "telriro";
        int sdk = Build.VERSION.SDK_INT;
        // PendingIntent.isActivity exists only from API 31, so older devices skip this check.
        if (sdk >= 31) {
            Checks.checkArgument(activity.isActivity());
        }
        builder.sessionActivity = activity;
        // The builder's built flag must still be false here and is set right after, so the same
        // builder cannot pass this point twice.
        Checks.checkState(!builder.built);
        builder.built = true;
        // Lecture qui charge la classe de session avant sa construction.
        Object lock = PlaybackSession.LOCK;
        // The size starts from the shared default maximum and is used for every artwork layer
        // below.
        int size = (Integer) ArtworkDefaults.MAX_SIZE.get();
        Context context = builder.context;
        // Below API 27 the size is raised to at least 320 dp in pixels, e.g. 640 px at density
        // 2.0.
        if (sdk < 27) {
            size = Math.max(size,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F,
                            context.getResources().getDisplayMetrics()));
        }
        // A loader already on the builder is kept. Otherwise a cached ScaledArtworkLoader is made
        // with limit size*2-1, e.g. 1279 for size 640.
        ArtworkLoader loader = builder.artworkLoader;
        if (loader == null) {
            ScaledArtworkLoader base = new ScaledArtworkLoader(context, (byte) 1);
            base.limit = size * 2 - 1;
            loader = builder.artworkLoader = new CachedArtworkLoader(base);
        }
        // Each layer wraps the previous one and overwrites builder.artworkLoader, so the session
        // receives only the outermost loader.
        ArtworkLoader sized = new ScaledArtworkLoader(loader, size);
        builder.artworkLoader = sized;
        // Only API 29 gets the display-based layer. Its limits live in the shared DISPLAY_SIZES
        // reference, so they are measured once per process and reused afterwards.
        if (sdk == 29) {
            AtomicReference sizes = SessionBuilder.DISPLAY_SIZES;
            DisplayLimits limits = (DisplayLimits) sizes.get();
            if (limits == null) {
                Display display = context.getSystemService(WindowManager.class).getDefaultDisplay();
                Point appSize = new Point();
                display.getSize(appSize);
                Point realSize = new Point();
                display.getRealSize(realSize);
                int y = realSize.y;
                int x = realSize.x;
                // Dimensions de l'écran une fois tourné.
                Point rotated = new Point(y - (x - appSize.x), x - (y - appSize.y));
                // Each entry is the longer side divided by 6. For example, app size 1080x2280
                // gives 380; with real size 1080x2400 the rotated size is 2400x960, giving 400.
                int[] maxSides = {
                    Math.max(appSize.x / 6, appSize.y / 6),
                    Math.max(rotated.x / 6, rotated.y / 6)
                };
                limits = new DisplayLimits(maxSides, 2);
                sizes.set(limits);
            }
            sized = builder.artworkLoader = new LimitedArtworkLoader(sized, limits, (byte) 5);
        }
        // This wrapper is the last layer on every SDK level.
        builder.artworkLoader = new WrappedArtworkLoader(sized, (byte) 8);
        // Builder fields not set above, such as the button lists and callback, are passed with
        // whatever values the builder already holds.
        session = new PlaybackSession(
            context,
            builder.id,
            builder.player,
            builder.sessionActivity,
            builder.layoutButtons,
            builder.preferredButtons,
            builder.itemButtons,
            builder.callback,
            builder.tokenExtras,
            builder.sessionExtras,
            builder.artworkLoader
        );
        NotificationProviderBuilder notificationBuilder = new NotificationProviderBuilder(this);
        notificationBuilder.channelNameId = R.string.playback_channel;
        Checks.checkState(!notificationBuilder.built);
        // The provider is created before the builder's built flag is set. Its smallIcon is then
        // set on the provider itself.
        PlaybackNotificationProvider provider = new PlaybackNotificationProvider(notificationBuilder);
        notificationBuilder.built = true;
        provider.smallIcon = R.drawable.ic_stat_telriro;
        setMediaNotificationProvider(provider);
    }

    @Override
    public void onDestroy() {
        PlaybackSession session = this.session;
        if (session != null) {
            // La session quitte le registre avant d'être libérée ; un échec
            // est ignoré pour que le lecteur soit libéré quand même.
            try {
                synchronized (PlaybackSession.LOCK) {
                    PlaybackSession.REGISTRY.remove(session.impl.id);
                }
                session.impl.release();
            } catch (Exception shutdownOrLostRace) {}
        }
        this.session = null;
        // The engine is released even when the session removal or release above failed.
        PlaybackEngine.INSTANCE.release();
        super.onDestroy();
    }

    @Override
    public PlaybackSession onGetSession(ControllerHandle controllerInfo) {
        // Every controller gets the same session. It is null after onDestroy.
        return session;
    }

    /** Le service continue seulement si une lecture est en cours avec des titres en file. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PlayerHandle player = session != null ? session.getPlayer() : null;
        // For example, paused with three queued items gives false and the service stops; playing
        // with an empty queue stops it too.
        boolean keepServing = player != null && player.getPlayWhenReady() && player.getMediaItemCount() != 0;
        if (!keepServing) {
            stopSelf();
        }
    }
}
