/*
 * Connects a web page to the native audio engine through the bridge. Each page method checks its
 * arguments on the calling thread, then runs the engine action on the main looper and resolves or
 * rejects the call from there. State and command events from PlaybackEngine go back to the page as
 * "state" and "command" notifications. These listeners are added in load and removed in
 * handleOnDestroy. The first load or play also connects a session controller to AudioService,
 * which is kept until handleOnDestroy releases it.
 */
package com.telriro.app

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject

/**
 * Plugin Capacitor — le lecteur natif, vu de la page.
 *
 * La page donne une adresse et lit l'état relayé en écoutant.
 */
@CapacitorPlugin(name = "TelriroPlayer")
class PlayerPlugin : Plugin() {

    /**
     * Every engine action from the page is posted through this handler, so it runs on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * This is null until bind runs and null again after handleOnDestroy, and bind uses that to
     * connect only once.
     */
    private var controller: ListenableFuture<MediaController>? = null

    override fun load() {
        // Les deux canaux partent vers la page tant que le plugin est chargé.
        PlaybackEngine.stateListeners.add(onState)
        PlaybackEngine.commandListeners.add(onCommand)
    }

    override fun handleOnDestroy() {
        PlaybackEngine.stateListeners.remove(onState)
        PlaybackEngine.commandListeners.remove(onCommand)
        // The connection is released before the reference is dropped, so a later bind would build
        // a new one.
        controller?.let(MediaController::releaseFuture)
        controller = null
    }

    /** Se connecte une seule fois au service audio. */
    private fun bind() {
        // Callers reach bind only from inside onMain on the main thread, so calls run one after
        // another and any call after the first returns here.
        if (controller != null) return
        val token = SessionToken(
            context,
            ComponentName(context, AudioService::class.java)
        )
        // The field is set to the future right away, whether or not the connection has finished.
        controller = MediaController.Builder(context, token).buildAsync()
    }

    // ----- méthodes appelées par la page -----

    /** Mémorise les bases transmises par la page. */
    @PluginMethod
    fun configure(call: PluginCall) {
        // A missing "bases" array leaves the stored bases as they were, while an empty array
        // stores an empty list; the call resolves in both cases.
        val bases = call.getArray("bases")
        if (bases != null) {
            SecureStore.INSTANCE.setBases((0 until bases.length()).map { bases.getString(it) })
        }
        call.resolve()
    }

    @PluginMethod
    fun load(call: PluginCall) {
        val url = call.getString("url", null) ?: return call.reject("Adresse manquante.")
        if (!url.startsWith("https://") && !url.startsWith("telriro-local://")) {
            return call.reject("Adresse refusée.")
        }
        // Missing values default to serial 0, rate 1 and volume 1.
        val serial = call.getInt("serial") ?: 0
        val rate = call.getFloat("rate") ?: 1f
        val volume = call.getFloat("volume") ?: 1f
        val meta = metaOf(call)
        // The engine loads first and bind runs after it. If load throws, the call is rejected and
        // bind is skipped.
        onMain(call) {
            PlaybackEngine.load(context, url, serial, rate, volume, meta)
            bind()
        }
    }

    @PluginMethod
    fun play(call: PluginCall) = onMain(call) {
        // Binding here means that a play sent without any earlier load still connects the session.
        bind()
        PlaybackEngine.play()
    }

    @PluginMethod
    fun pause(call: PluginCall) = onMain(call) { PlaybackEngine.pause() }

    @PluginMethod
    fun stop(call: PluginCall) = onMain(call) {
        PlaybackEngine.stop()
    }

    @PluginMethod
    fun seek(call: PluginCall) {
        // The raw value is read so that a Double, Float or Int is accepted, and 12 becomes 12.0.
        // Any other type, such as a string, rejects the call.
        val pos = when (val position = call.data.opt("position")) {
            is Double -> position
            is Float -> position.toDouble()
            is Int -> position.toDouble()
            else -> null
        } ?: return call.reject("Position manquante.")
        onMain(call) { PlaybackEngine.seek(pos) }
    }

    @PluginMethod
    fun setRate(call: PluginCall) {
        // A missing rate resets the rate to 1 instead of keeping the current one; setVolume does
        // the same for volume.
        val rate = call.getFloat("rate") ?: 1f
        onMain(call) { PlaybackEngine.rate(rate) }
    }

    @PluginMethod
    fun setVolume(call: PluginCall) {
        val volume = call.getFloat("volume") ?: 1f
        onMain(call) { PlaybackEngine.volume(volume) }
    }

    /** Titre, artiste, album et pochette lus à la racine de l'appel. */
    @PluginMethod
    fun metadata(call: PluginCall) {
        // Passing null makes metaOf read the fields from the root of the call, whereas load reads
        // them from the nested "metadata" object.
        val meta = metaOf(call, null)
        onMain(call) { PlaybackEngine.metadata(meta) }
    }

    // ----- écouteurs -----

    private val onState: (Map<String, Any?>) -> Unit = { state ->
        notifyListeners("state", toJs(state))
    }

    private val onCommand: (Map<String, Any?>) -> Unit = { command ->
        notifyListeners("command", toJs(command))
    }

    // ----- utilitaires -----

    private fun metaOf(call: PluginCall, key: String? = "metadata"): Map<String, Any?> {
        // A missing nested object becomes an empty one, so the map always has all four keys, and
        // optString gives a missing field as a string, never null.
        val o: JSONObject = if (key == null) call.data else (call.getObject(key, null) ?: JSObject())
        return mapOf(
            "title" to o.optString("title"),
            "artist" to o.optString("artist"),
            "album" to o.optString("album"),
            "artwork" to o.optString("artwork")
        )
    }

    private fun toJs(map: Map<String, Any?>): JSObject {
        val o = JSObject()
        map.forEach { (k, v) -> o.put(k, v) }
        return o
    }

    private fun onMain(call: PluginCall, action: () -> Unit) {
        // The call is answered later: resolve runs only if action returns normally. Any Exception
        // rejects the call with its message or a default text.
        main.post {
            try {
                action()
                call.resolve()
            } catch (e: Exception) {
                call.reject(e.message ?: "Lecture impossible.")
            }
        }
    }
}
