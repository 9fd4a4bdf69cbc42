/*
 * Exposes DownloadStore to the web layer as the TelriroDownloads bridge plugin. Each method checks
 * its arguments on the calling thread, rejecting on missing or bad input. Most store operations
 * then run through background, which resolves on success or rejects with the exception's message.
 * list and configure instead run directly on the calling thread. A change listener added in load
 * forwards store entries as "change" events, and handleOnDestroy removes it.
 */
package com.telriro.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

@CapacitorPlugin(name = "TelriroDownloads")
public final class DownloadsPlugin extends Plugin {

    /**
     * Ids must be 1 to 128 characters drawn from letters, digits, underscore, dot, colon and
     * hyphen.
     */
    private final Pattern ID = Pattern.compile("^[A-Za-z0-9_.:-]{1,128}$");

    /**
     * This lambda is kept in a field because handleOnDestroy must pass the same instance to remove
     * that load passed to add.
     */
    private final Function1<DownloadStore.Entry, Unit> onChange = entry -> {
        notifyListeners("change", describe(entry, false));
        return Unit.INSTANCE;
    };

    /**
     * The body is responsible for resolving the call itself. This wrapper only rejects, using the
     * exception message or a fixed fallback when the message is null.
     */
    private void background(PluginCall call, Function0<Unit> run) {
        DownloadStore.INSTANCE.runAsync(() -> {
            try {
                run.invoke();
            } catch (Exception error) {
                String message = error.getMessage();
                call.reject(message == null ? "Opération impossible." : message);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Change events use the short form; list passes full = true to add meta, at, done and cover.
     */
    private JSObject describe(DownloadStore.Entry entry, boolean full) {
        JSObject data = new JSObject();
        data.put("id", entry.getId());
        data.put("status", entry.getStatus());
        data.put("received", entry.getReceived());
        data.put("total", entry.getTotal());
        data.put("size", entry.getSize());
        data.put("mime", entry.getMime());
        data.put("error", entry.getError());
        if (full) {
            data.put("meta", entry.getMeta());
            data.put("at", entry.getAt());
            data.put("done", entry.getDone());
            data.put("cover", entry.getCover());
        }
        return data;
    }

    @Override
    public void load() {
        DownloadStore.INSTANCE.getListeners().add(onChange);
    }

    /**
     * Each key is optional. A missing bases array leaves the stored bases unchanged, and a missing
     * wifiOnly leaves that setting unchanged.
     */
    @PluginMethod
    public void configure(PluginCall call) throws JSONException {
        // The array's strings are copied in order before being stored.
        JSONArray bases = call.getArray("bases");
        if (bases != null) {
            ArrayList<String> list = new ArrayList<>(bases.length());
            for (int index = 0; index < bases.length(); index++) {
                list.add(bases.getString(index));
            }

            SecureStore.INSTANCE.setBases(list);
        }
        Boolean wifiOnly = call.getBoolean("wifiOnly", null);

        if (wifiOnly != null) {
            boolean value = wifiOnly;
            SecureStore store = SecureStore.INSTANCE;
            // Rescheduling happens only when the value actually changes. Sending the same wifiOnly
            // again just stores it.
            boolean changed = value != store.getWifiOnly();
            store.setWifiOnly(value);

            if (changed) {
                DownloadStore.INSTANCE.schedule();
            }
        }

        call.resolve();
    }

    /**
     * Invalid items are dropped silently rather than rejecting the call, so enqueue may receive an
     * empty list and still resolve.
     */
    @PluginMethod
    public void enqueue(PluginCall call) throws JSONException {
        JSONArray items = call.getArray("items");
        if (items == null) {
            call.reject("Liste manquante.");
            return;
        }

        ArrayList<DownloadRequest> list = new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // optString returns an empty string for a missing id, which fails the pattern since at
            // least one character is required. A missing meta defaults to "{}".
            String id = item.optString("id");
            String path = item.optString("path");
            String meta = item.optString("meta", "{}");

            if (ID.matcher(id).matches()) {
                // The path must start with "/api/stream/" and meta may be at most 65536
                // characters. For example, id "a b" is dropped for its space.
                if (path.startsWith("/api/stream/") && meta.length() <= 65536) {
                    list.add(new DownloadRequest(id, path, meta));
                }
            }
        }

        background(call, () -> enqueueBody(list, call));
    }

    private static final Unit enqueueBody(List<DownloadRequest> list, PluginCall call) {
        DownloadStore.INSTANCE.enqueue(list);
        call.resolve();
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void pause(PluginCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.");
            return;
        }

        background(call, () -> pauseBody(id, call));
    }

    private static final Unit pauseBody(String id, PluginCall call) {
        DownloadStore.INSTANCE.pause(id);
        call.resolve();
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void resume(PluginCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.");
            return;
        }

        background(call, () -> resumeBody(id, call));
    }

    private static final Unit resumeBody(String id, PluginCall call) {
        DownloadStore.INSTANCE.resume(id);
        call.resolve();
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void redownload(PluginCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.");
            return;
        }

        background(call, () -> redownloadBody(id, call));
    }

    private static final Unit redownloadBody(String id, PluginCall call) {
        DownloadStore.INSTANCE.redownload(id);
        call.resolve();
        return Unit.INSTANCE;
    }

    /**
     * Unlike enqueue, ids here are not checked against the pattern before reaching the store.
     */
    @PluginMethod
    public void remove(PluginCall call) throws JSONException {
        JSONArray ids = call.getArray("ids");
        if (ids == null) {
            call.reject("Liste manquante.");
            return;
        }

        ArrayList<String> list = new ArrayList<>(ids.length());
        for (int index = 0; index < ids.length(); index++) {
            list.add(ids.getString(index));
        }

        background(call, () -> removeBody(list, call));
    }

    private static final Unit removeBody(List<String> list, PluginCall call) {
        DownloadStore.INSTANCE.remove(list);
        call.resolve();
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void setMeta(PluginCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.");
            return;
        }

        String meta = call.getString("meta", null);
        if (meta == null) {
            call.reject("Données manquantes.");
            return;
        }

        // The limit is 262144 characters, four times the meta limit used in enqueue.
        if (meta.length() > 262144) {
            call.reject("Données trop volumineuses.");
            return;
        }

        // The text is only parsed to confirm it is a JSON object; the original string, not the
        // parsed object, is stored.
        try {
            new JSONObject(meta);
        } catch (Exception error) {
            call.reject("Données invalides.");
            return;
        }

        background(call, () -> setMetaBody(id, meta, call));
    }

    private static final Unit setMetaBody(String id, String meta, PluginCall call) {
        DownloadStore.INSTANCE.setMeta(id, meta);
        call.resolve();
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void cover(PluginCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.");
            return;
        }

        String url = call.getString("url", null);
        if (url == null) {
            call.reject("Adresse manquante.");
            return;
        }

        background(call, () -> coverBody(call, id, url));
    }

    /**
     * The call resolves with the path the store returns for the cover.
     */
    private static final Unit coverBody(PluginCall call, String id, String url) {
        JSObject data = new JSObject();
        data.put("path", DownloadStore.INSTANCE.cover(id, url));
        call.resolve(data);
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void verify(PluginCall call) {
        background(call, () -> verifyBody(call));
    }

    /**
     * Each id returned by the store's verify is copied into the "lost" array.
     */
    private static final Unit verifyBody(PluginCall call) {
        JSONArray lost = new JSArray();
        Iterator<String> entries = DownloadStore.INSTANCE.verify().iterator();

        while (entries.hasNext()) {
            lost.put(entries.next());
        }

        JSObject data = new JSObject();
        data.put("lost", lost);
        call.resolve(data);
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void usage(PluginCall call) {
        background(call, () -> usageBody(call));
    }

    /**
     * The pair's first value is reported as used and its second as free.
     */
    private static final Unit usageBody(PluginCall call) {
        Pair<Long, Long> value = DownloadStore.INSTANCE.usage();
        long used = value.getFirst();
        long free = value.getSecond();
        JSObject data = new JSObject();
        data.put("used", used);
        data.put("free", free);
        call.resolve(data);
        return Unit.INSTANCE;
    }

    /**
     * This runs synchronously, not through background, and sends the full description of every
     * entry.
     */
    @PluginMethod
    public void list(PluginCall call) {
        JSONArray items = new JSArray();

        for (DownloadStore.Entry item : DownloadStore.INSTANCE.list()) {
            items.put(describe(item, true));
        }

        JSObject data = new JSObject();
        data.put("items", items);
        call.resolve(data);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        background(call, () -> clearBody(call));
    }

    private static final Unit clearBody(PluginCall call) {
        DownloadStore.INSTANCE.clear();
        call.resolve();
        return Unit.INSTANCE;
    }

    @Override
    public void handleOnDestroy() {
        DownloadStore.INSTANCE.getListeners().remove(onChange);
    }
}
