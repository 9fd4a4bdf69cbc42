/*
 * Holds one lazily built media player and turns its callbacks into event maps shaped like an HTML
 * audio element's events, which go to stateListeners. ensure has to run first, normally through
 * load; until then player is null and the control methods return without effect. Each load stores
 * a serial that every later event carries, so listeners can tell events of the current source from
 * those of an earlier one. The listener attached in ensure and the ticker share metadataSent,
 * remotePause and the main-thread handler. stop and release cancel the ticker before they touch
 * the player.
 */
package com.telriro.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet

// Singleton qui pilote la lecture et relaie ses événements aux écouteurs.
object PlaybackEngine {

    /**
     * Null until ensure builds it and again after release; the control methods check it before
     * anything else.
     */
    private var player: ExoPlayer? = null

    /**
     * Main-looper handler that schedules the ticker; removeCallbacks on it is how every path stops
     * the ticks.
     */
    private val main = Handler(Looper.getMainLooper())
    // Numéro de la source chargée, joint à chaque événement émis.
    var serial: Int = 0
        /**
         * Only load assigns it, so it changes once per loaded source and never mid-source.
         */
        private set

    // Vrai une fois « loadedmetadata » émis pour la source courante.
    private var metadataSent = false

    // Émet la position toutes les 500 ms tant que la lecture tourne.
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            emit("timeupdate")
            emit("progress")
            // Reschedules itself only while playing, so a pause or the end breaks the chain even
            // if nothing removes the callback.
            if (p.isPlaying) main.postDelayed(this, TICK_MS)
        }
    }

    // Écouteurs des événements d'état et des commandes.
    // CopyOnWriteArraySet : on peut s'abonner ou se désabonner pendant un envoi.
    val stateListeners = CopyOnWriteArraySet<(Map<String, Any?>) -> Unit>()
    /**
     * Receives the maps built by command, kept apart from state events.
     */
    val commandListeners = CopyOnWriteArraySet<(Map<String, Any?>) -> Unit>()

    /**
     * Builds one map and hands that same instance to every state listener; does nothing before
     * ensure. The extra keys are copied first, so type, serial, position, buffered and readyState
     * overwrite any extra key with the same name.
     */
    private fun emit(type: String, extra: Map<String, Any?> = emptyMap()) {
        val p = player ?: return
        val data = HashMap<String, Any?>(extra)
        data["type"] = type
        data["serial"] = serial
        p.let {
            val pos = it.currentPosition
            // Milliseconds become seconds as a Double, with negatives clamped to 0: 1500 ms gives
            // 1.5.
            data["position"] = (if (pos < 0) 0L else pos) / 1000.0
            // C.TIME_UNSET : durée inconnue.
            if (it.duration != C.TIME_UNSET && it.duration > 0) {
                // The key is left out when the duration is unknown or zero, so a missing duration
                // means not yet known.
                data["duration"] = it.duration / 1000.0
            }
            // L'amplitude du tampon.
            val buffered = it.bufferedPosition
            data["buffered"] = (if (buffered < 0) 0L else buffered) / 1000.0
            // readyState comme <audio> : 4 prêt ou terminé, 2 en mise en tampon.
            data["readyState"] = when (it.playbackState) {
                Player.STATE_READY, Player.STATE_ENDED -> 4
                Player.STATE_BUFFERING -> 2
                else -> 0
            }
        }
        for (l in stateListeners) l(data)
    }

    /**
     * Broadcasts an action map to commandListeners without touching the player; position is added
     * only when given, so a null argument leaves the key absent rather than null.
     */
    fun command(action: String, position: Double? = null) {
        val map = HashMap<String, Any?>()
        map["action"] = action
        if (position != null) map["position"] = position
        for (l in commandListeners) l(map)
    }

    /**
     * Returns the cached player when there is one, otherwise builds it once from the application
     * context rather than the caller's. The listener attached here is the only source of state
     * events.
     */
    fun ensure(context: Context): ExoPlayer {
        player?.let { return it }

        val built = ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(TelriroDataSource.Factory()))
            // Attributs audio de musique, avec gestion du focus audio.
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus= */ true,
            )
            // Pause quand les écouteurs sont débranchés.
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        built.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        // loadedmetadata goes out once per source because load resets
                        // metadataSent, while canplay is sent every time STATE_READY is reported.
                        if (!metadataSent) {
                            metadataSent = true
                            emit("loadedmetadata")
                        }
                        emit("canplay")
                    }
                    // Reported only when playback was requested, so buffering during the paused
                    // prepare done by load stays silent.
                    Player.STATE_BUFFERING -> if (built.playWhenReady) emit("waiting")
                    Player.STATE_ENDED -> {
                        // The ticker is cancelled first so no timeupdate follows ended.
                        main.removeCallbacks(ticker)
                        emit("ended")
                    }
                    else -> {}
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Any pending tick is cancelled first, so a repeated true never leaves two tick
                // chains running.
                main.removeCallbacks(ticker)
                if (isPlaying) {
                    emit("playing")
                    // Tic de position pendant la lecture.
                    main.postDelayed(ticker, TICK_MS)
                } else if (built.playWhenReady && built.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                    // Lecture voulue mais suspendue par le système.
                    emit("interrupted")
                }
            }

            // remotePause is read before it is cleared, and any play request clears it, so a stale
            // remote mark cannot tag a later pause.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (playWhenReady) {
                    remotePause = false
                    emit("play")
                    return
                }
                // Fin de l'élément média : ce n'est pas une pause.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) return
                // Becoming noisy takes precedence over a remote mark, which takes precedence over a
                // focus loss. For example, markRemote followed by a pause for focus loss is reported
                // as remote. With no match, the reason is an empty string.
                val cause = when {
                    reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> "noisy"
                    remotePause -> "remote"
                    reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> "focus"
                    else -> ""
                }
                remotePause = false
                val detail = Collections.singletonMap("reason", cause)
                emit("pause", detail)
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Only seek discontinuities produce seeked; all others are ignored.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) emit("seeked")
            }

            override fun onPlayerError(error: PlaybackException) {
                main.removeCallbacks(ticker)
                // Maps the player's code onto audio MediaError codes: 2001 gives 2, 2005 gives 4,
                // 3001 or 4003 give 3, and anything outside 2000..4999, such as 6000, gives 4.
                val errorCode = error.errorCode
                // Codes MediaError d'<audio> : 2 réseau, 3 décodage, 4 source.
                val code = when {
                    errorCode in 2000..2999 -> if (errorCode != PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) 2 else 4
                    errorCode in 3000..4999 -> 3
                    else -> 4
                }
                // Turns the number into its constant name; an unnamed code at or above 1000000 is
                // reported as custom, any other as invalid.
                val message = when (errorCode) {
                    -100 -> "ERROR_CODE_DISCONNECTED"
                    -6 -> "ERROR_CODE_NOT_SUPPORTED"
                    -4 -> "ERROR_CODE_PERMISSION_DENIED"
                    -3 -> "ERROR_CODE_BAD_VALUE"
                    -2 -> "ERROR_CODE_INVALID_STATE"
                    7000 -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
                    7001 -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
                    -110 -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
                    -109 -> "ERROR_CODE_END_OF_PLAYLIST"
                    -108 -> "ERROR_CODE_SETUP_REQUIRED"
                    -107 -> "ERROR_CODE_SKIP_LIMIT_REACHED"
                    -106 -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
                    -105 -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
                    -104 -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
                    -103 -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
                    -102 -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
                    1000 -> "ERROR_CODE_UNSPECIFIED"
                    1001 -> "ERROR_CODE_REMOTE_ERROR"
                    1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
                    1003 -> "ERROR_CODE_TIMEOUT"
                    1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
                    2000 -> "ERROR_CODE_IO_UNSPECIFIED"
                    2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                    2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                    2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                    2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                    2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                    2006 -> "ERROR_CODE_IO_NO_PERMISSION"
                    2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                    2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
                    3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                    3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                    3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                    3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
                    4001 -> "ERROR_CODE_DECODER_INIT_FAILED"
                    4002 -> "ERROR_CODE_DECODER_QUERY_FAILED"
                    4003 -> "ERROR_CODE_DECODING_FAILED"
                    4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                    4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
                    4006 -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
                    5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                    5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
                    5003 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
                    5004 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
                    6000 -> "ERROR_CODE_DRM_UNSPECIFIED"
                    6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                    6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
                    6003 -> "ERROR_CODE_DRM_CONTENT_ERROR"
                    6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                    6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                    6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR"
                    6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED"
                    6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
                    else -> if (errorCode >= 1000000) "custom error code" else "invalid error code"
                }
                // code and message are the only extra keys; emit still adds position, buffered,
                // readyState and serial.
                emit("error", mapOf(
                    "code" to code,
                    "message" to message,
                ))
            }
        })

        // Cached only after the listener is attached, so any player returned here already reports
        // events.
        player = built
        return built
    }

    /**
     * Replaces the current item and prepares it paused; play must be called to start it. serial
     * and metadataSent are reset before the item is set, so events from the new item carry the new
     * serial and loadedmetadata can fire again.
     */
    fun load(
        context: Context, url: String, serial: Int, rate: Float, volume: Float,
        meta: Map<String, Any?>,
    ) {
        val p = ensure(context)
        this.serial = serial
        metadataSent = false
        // Les métadonnées sont posées avant lecture.
        val metadata = metadataOf(meta)
        val item = MediaItem.Builder()
            .setMediaId("t$serial")
            .setUri(url)
            .setMediaMetadata(metadata)
            .build()
        p.setMediaItem(item)
        // Rate is held to 0.5..2 and volume to 0..1, so a rate of 3.0 becomes 2.0 and a volume of
        // -1 becomes 0.
        p.playbackParameters = PlaybackParameters(rate.coerceIn(0.5f, 2f))
        p.volume = volume.coerceIn(0f, 1f)
        // Set to false before prepare so the new item loads without starting.
        p.playWhenReady = false
        p.prepare()
    }

    // Vrai quand la prochaine pause vient d'une commande distante.
    private var remotePause = false

    /** Marque la prochaine pause comme venue d'une commande distante. */
    fun markRemote() { remotePause = true }

    /**
     * Only requests playback; the play and playing events come back later through the listener,
     * not from this call.
     */
    fun play() {
        val p = player ?: return
        if (p.playbackState == Player.STATE_IDLE) p.prepare()
        // À la fin de piste, on relit la même source depuis 0.
        if (p.playbackState == Player.STATE_ENDED) p.seekTo(0L)
        p.playWhenReady = true
    }

    fun pause() {
        val p = player ?: return
        p.playWhenReady = false
    }

    /**
     * Cancels the ticker even when no player exists, then stops and clears the item, so play has
     * nothing to resume until the next load.
     */
    fun stop() {
        main.removeCallbacks(ticker)
        val p = player ?: return
        p.run { stop(); clearMediaItems() }
    }

    fun seek(seconds: Double) {
        val p = player ?: return
        // Seconds become whole milliseconds, truncated and floored at 0: 12.3456 gives 12345 and
        // -3 gives 0. The seek stays on the current item, and seeked arrives later through the
        // listener.
        val ms = (seconds * 1000.0).toLong().coerceAtLeast(0)
        p.seekTo(ms)
    }

    fun volume(v: Float) {
        val p = player ?: return
        p.volume = v.coerceIn(0f, 1f)
    }

    fun rate(r: Float) {
        val p = player ?: return
        p.playbackParameters = PlaybackParameters(r.coerceIn(0.5f, 2f))
    }

    // Remplace les métadonnées de l'élément en cours.
    fun metadata(meta: Map<String, Any?>) {
        // Does nothing before ensure or when no item is loaded; otherwise only the metadata
        // changes, through a copy of the current item placed back at the same index.
        val p = player ?: return
        val item = p.currentMediaItem ?: return
        val index = p.currentMediaItemIndex
        p.replaceMediaItem(index, item.buildUpon().setMediaMetadata(metadataOf(meta)).build())
    }

    /**
     * Missing or non-string values become null; a blank album is dropped while a blank title or
     * artist is kept.
     */
    fun metadataOf(meta: Map<String, Any?>): MediaMetadata {
        val builder = MediaMetadata.Builder()
        builder.setTitle(meta["title"] as? String)
        builder.setArtist(meta["artist"] as? String)
        builder.setAlbumTitle((meta["album"] as? String)?.takeIf(String::isNotBlank))
        // Seules les pochettes en https sont retenues.
        builder.setArtworkUri((meta["artwork"] as? String)
            ?.takeIf { it.startsWith("https://") }
            ?.let { Uri.parse(it) })
        // Type musique, et jouable.
        builder.setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        builder.setIsPlayable(true)
        return builder.build()
    }

    /**
     * Cancels ticks, releases the player and clears the reference, so the next ensure builds a new
     * player and the control methods do nothing until then.
     */
    fun release() {
        main.removeCallbacks(ticker)
        player?.release()
        player = null
    }

    /**
     * Interval between successive timeupdate and progress pairs while playing.
     */
    private const val TICK_MS = 500L
}
