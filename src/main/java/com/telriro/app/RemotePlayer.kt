/*
 * Wraps another player for the media session, so that remote controls reach the playback engine
 * and are also reported to the page through PlaybackEngine.command. Play, pause, stop and seeks
 * act through the engine or the delegate first, then send their command. Next and previous only
 * send a command, so track changes are left to the page. The commands offered are the delegate's
 * plus a fixed extra set.
 */
package com.telriro.app

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

/**
 * Lecteur exposé à la session : il relaie vers la page les commandes
 * reçues (lecture, pause, suivant, précédent, position).
 */
class RemotePlayer(delegate: Player) : ForwardingPlayer(delegate) {

    // Commandes ajoutées à celles du lecteur délégué.
    private val extra: Player.Commands = Player.Commands.Builder().addAll(
        // These four codes are merged into every set that getAvailableCommands returns.
        Player.COMMAND_SEEK_TO_NEXT,
        Player.COMMAND_SEEK_TO_PREVIOUS,
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
    ).build()

    override fun getAvailableCommands(): Player.Commands {
        // The set is rebuilt on each call from the delegate's current commands.
        return super.getAvailableCommands().buildUpon().addAll(extra).build()
    }

    /**
     * This checks the merged set, so the extra codes count as available even when the delegate
     * lacks them.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        getAvailableCommands().contains(command)

    // Lecture et pause passent par le moteur, puis sont signalées à la page.
    override fun play() {
        PlaybackEngine.play()
        PlaybackEngine.command("play")
    }

    override fun pause() {
        // The engine is marked before the delegate pauses, and the page is told afterwards.
        PlaybackEngine.markRemote()
        super.pause()
        PlaybackEngine.command("pause")
    }

    /**
     * Stop is handled as a pause, so it also marks the engine and sends "pause".
     */
    override fun stop() = pause()

    // Suivant et précédent sont laissés à la page.
    override fun seekToNext() { PlaybackEngine.command("next") }
    override fun seekToPrevious() { PlaybackEngine.command("previous") }
    override fun seekToNextMediaItem() { PlaybackEngine.command("next") }
    override fun seekToPreviousMediaItem() { PlaybackEngine.command("previous") }

    override fun seekTo(positionMs: Long) {
        super.seekTo(positionMs)
        // The position is sent in seconds, so 90500 ms becomes 90.5.
        PlaybackEngine.command("seek", positionMs / 1000.0)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        super.seekTo(mediaItemIndex, positionMs)
        // Only the position is reported to the page; the media item index is not sent.
        PlaybackEngine.command("seek", positionMs / 1000.0)
    }
}
