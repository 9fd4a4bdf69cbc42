/*
 * Exposes DownloadStore to the web layer as the TelriroDownloads bridge plugin. Each method checks
 * its arguments on the calling thread, rejecting on missing or bad input. Most store operations
 * then run through background, which resolves on success or rejects with the exception's message.
 * list and configure instead run directly on the calling thread. A change listener added in load
 * forwards store entries as "change" events, and handleOnDestroy removes it.
 */
package com.telriro.app;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Action;
import unnamed.BridgeCall;
import unnamed.BridgePlugin;
import unnamed.CompiledRegex;
import unnamed.DownloadRequest;
import unnamed.IntSpan;
import unnamed.IntSpanIterator;
import unnamed.IterableSizes;
import unnamed.JsonData;
import unnamed.JsonList;
import unnamed.Ranges;
import unnamed.ValueCallback;
import unnamed.ValuePair;
import unnamed.VoidResult;

@CapacitorPlugin(name = "TelriroDownloads")
public final class DownloadsPlugin extends BridgePlugin {

    /**
     * Ids must be 1 to 128 characters drawn from letters, digits, underscore, dot, colon and
     * hyphen.
     */
    private final CompiledRegex ID = new CompiledRegex("^[A-Za-z0-9_.:-]{1,128}$");

    /**
     * This lambda is kept in a field because handleOnDestroy must pass the same instance to remove
     * that load passed to add.
     */
    private final ValueCallback onChange = entry -> {
        // This throws a NullPointerException on a null entry before describe runs.
        entry.getClass();
        notifyListeners("change", describe((DownloadStore.Entry) entry, false));
        return VoidResult.INSTANCE;
    };

    /**
     * The body is responsible for resolving the call itself. This wrapper only rejects, using the
     * exception message or a fixed fallback when the message is null.
     */
    private void background(BridgeCall call, Action run) {
        DownloadStore.INSTANCE.runAsync(() -> {
            try {
                run.invoke();
            } catch (Exception error) {
                String message = error.getMessage();
                call.reject(message == null ? "Opération impossible." : message, null, null);
            }
            return VoidResult.INSTANCE;
        });
    }

    /**
     * Change events use the short form; list passes full = true to add meta, at, done and cover.
     */
    private JsonData describe(DownloadStore.Entry entry, boolean full) {
        JsonData data = new JsonData();
        data.putString("id", entry.getId());
        data.putString("status", entry.getStatus());
        data.putNumber("received", entry.getReceived());
        data.putNumber("total", entry.getTotal());
        data.putNumber("size", entry.getSize());
        data.putString("mime", entry.getMime());
        data.putString("error", entry.getError());
        if (full) {
            data.putString("meta", entry.getMeta());
            data.putNumber("at", entry.getAt());
            data.putNumber("done", entry.getDone());
            data.putString("cover", entry.getCover());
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
    public void configure(BridgeCall call) throws JSONException {
        // The array's strings are copied in order before being stored.
        JSONArray bases = call.getArray("bases");
        if (bases != null) {
            IntSpan range = Ranges.until(0, bases.length());
            ArrayList<String> list = new ArrayList<>(IterableSizes.sizeOrDefault(range));
            Iterator indices = range.iterator();

            while (true) {
                IntSpanIterator it = (IntSpanIterator) indices;
                if (!it.hasMore) {
                    break;
                }

                int index = it.nextInt();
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
    public void enqueue(BridgeCall call) throws JSONException {
        JSONArray items = call.getArray("items");
        if (items == null) {
            call.reject("Liste manquante.", null, null);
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
            CompiledRegex idPattern = ID;

            if (idPattern.pattern.matcher(id).matches()) {
                // The path must start with "/api/stream/" and meta may be at most 65536
                // characters. For example, id "a b" is dropped for its space.
                if (path.startsWith("/api/stream/") && meta.length() <= 65536) {
                    list.add(new DownloadRequest(id, path, meta));
                }
            }
        }

        background(call, () -> enqueueBody(list, call));
    }

    private static final VoidResult enqueueBody(List list, BridgeCall call) {
        DownloadStore.INSTANCE.enqueue(list);
        call.resolve();
        return VoidResult.INSTANCE;
    }

    @PluginMethod
    public void pause(BridgeCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.", null, null);
            return;
        }

        background(call, () -> pauseBody(id, call));
    }

    private static final VoidResult pauseBody(String id, BridgeCall call) {
        DownloadStore.INSTANCE.pause(id);
        call.resolve();
        return VoidResult.INSTANCE;
    }

    @PluginMethod
    public void resume(BridgeCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.", null, null);
            return;
        }

        background(call, () -> resumeBody(id, call));
    }

    private static final VoidResult resumeBody(String id, BridgeCall call) {
        DownloadStore.INSTANCE.resume(id);
        call.resolve();
        return VoidResult.INSTANCE;
    }

    @PluginMethod
    public void redownload(BridgeCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.", null, null);
            return;
        }

        background(call, () -> redownloadBody(id, call));
    }

    private static final VoidResult redownloadBody(String id, BridgeCall call) {
        DownloadStore.INSTANCE.redownload(id);
        call.resolve();
        return VoidResult.INSTANCE;
    }

    /**
     * Unlike enqueue, ids here are not checked against the pattern before reaching the store.
     */
    @PluginMethod
    public void remove(BridgeCall call) throws JSONException {
        JSONArray ids = call.getArray("ids");
        if (ids == null) {
            call.reject("Liste manquante.", null, null);
            return;
        }

        IntSpan range = Ranges.until(0, ids.length());
        ArrayList list = new ArrayList(IterableSizes.sizeOrDefault(range));
        Iterator indices = range.iterator();

        while (true) {
            IntSpanIterator it = (IntSpanIterator) indices;
            if (!it.hasMore) {
                break;
            }

            list.add(ids.getString(it.nextInt()));
        }

        background(call, () -> removeBody(list, call));
    }

    private static final VoidResult removeBody(List list, BridgeCall call) {
        DownloadStore.INSTANCE.remove(list);
        call.resolve();
        return VoidResult.INSTANCE;
    }

    @PluginMethod
    public void setMeta(BridgeCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.", null, null);
            return;
        }

        String meta = call.getString("meta", null);
        if (meta == null) {
            call.reject("Données manquantes.", null, null);
            return;
        }

        // The limit is 262144 characters, four times the meta limit used in enqueue.
        if (meta.length() > 262144) {
            call.reject("Données trop volumineuses.", null, null);
            return;
        }

        // The text is only parsed to confirm it is a JSON object; the original string, not the
        // parsed object, is stored.
        try {
            new JSONObject(meta);
        } catch (Exception error) {
            call.reject("Données invalides.", null, null);
            return;
        }

        background(call, () -> setMetaBody(id, meta, call));
    }

    private static final VoidResult setMetaBody(String id, String meta, BridgeCall call) {
        DownloadStore.INSTANCE.setMeta(id, meta);
        call.resolve();
        return VoidResult.INSTANCE;
    }

    @PluginMethod
    public void cover(BridgeCall call) {
        String id = call.getString("id", null);
        if (id == null) {
            call.reject("Identifiant manquant.", null, null);
            return;
        }

        String url = call.getString("url", null);
        if (url == null) {
            call.reject("Adresse manquante.", null, null);
            return;
        }

        background(call, () -> coverBody(call, id, url));
    }

    /**
     * The call resolves with the path the store returns for the cover.
     */
    private static final VoidResult coverBody(BridgeCall call, String id, String url) {
        JsonData data = new JsonData();
        data.putString("path", DownloadStore.INSTANCE.cover(id, url));
        call.resolveWith(data);
        return VoidResult.INSTANCE;
    }

    @PluginMethod
    public void verify(BridgeCall call) {
        background(call, () -> verifyBody(call));
    }

    /**
     * Each id returned by the store's verify is copied into the "lost" array.
     */
    private static final VoidResult verifyBody(BridgeCall call) {
        JSONArray lost = new JsonList();
        Iterator<String> entries = DownloadStore.INSTANCE.verify().iterator();

        while (entries.hasNext()) {
            lost.put(entries.next());
        }

        JsonData data = new JsonData();
        data.putArray("lost", lost);
        call.resolveWith(data);
        return VoidResult.INSTANCE;
    }

    @PluginMethod
    public void usage(BridgeCall call) {
        background(call, () -> usageBody(call));
    }

    /**
     * The pair's first value is reported as used and its second as free.
     */
    private static final VoidResult usageBody(BridgeCall call) {
        ValuePair value = DownloadStore.INSTANCE.usage();
        long used = ((Number) value.first).longValue();
        long free = ((Number) value.second).longValue();
        JsonData data = new JsonData();
        data.putNumber("used", used);
        data.putNumber("free", free);
        call.resolveWith(data);
        return VoidResult.INSTANCE;
    }

    /**
     * This runs synchronously, not through background, and sends the full description of every
     * entry.
     */
    @PluginMethod
    public void list(BridgeCall call) {
        JSONArray items = new JsonList();

        for (DownloadStore.Entry item : DownloadStore.INSTANCE.list()) {
            items.put(describe(item, true));
        }

        JsonData data = new JsonData();
        data.putArray("items", items);
        call.resolveWith(data);
    }

    @PluginMethod
    public void clear(BridgeCall call) {
        background(call, () -> clearBody(call));
    }

    private static final VoidResult clearBody(BridgeCall call) {
        DownloadStore.INSTANCE.clear();
        call.resolve();
        return VoidResult.INSTANCE;
    }

    @Override
    public void handleOnDestroy() {
        DownloadStore.INSTANCE.getListeners().remove(onChange);
    }
}
