/*
 * Acts as a player data source that picks, on each open(), either a new EncryptedFileDataSource
 * for "telriro-local" URIs or the shared HTTP source. URI, reads, headers and close then go to
 * whichever source was opened. After an HTTP open, the first x-telriro-token response header value
 * is handed to SecureStore.rotated(). The Factory builds the HTTP side with fixed timeouts and a
 * request resolver, and addAuthHeader attaches the session token only for allowed API hosts.
 * open() must precede read(), and close() resets the state.
 */
package com.telriro.app;

import android.net.Uri;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ByteReader;
import unnamed.DataOpenException;
import unnamed.DataReadException;
import unnamed.EmptyMaps;
import unnamed.HttpSourceFactory;
import unnamed.KeyValuePair;
import unnamed.PairMaps;
import unnamed.ReadableSource;
import unnamed.ReadableSourceFactory;
import unnamed.ResolvingSource;
import unnamed.ResolvingSourceFactory;
import unnamed.SourceSpec;
import unnamed.TransferObserver;
import unnamed.pb0;

/**
 * Source de données du lecteur : fichiers locaux chiffrés (schéma
 * telriro-local) ou HTTP, avec rotation du token de session via le header
 * x-telriro-token.
 */
public final class TelriroDataSource implements ReadableSource {

    /**
     * Reused across opens, while local files get a fresh source on each open.
     */
    private final ReadableSource http;
    /**
     * Set by open() and cleared by close(). Null means nothing is open.
     */
    private ReadableSource current;

    private TelriroDataSource(ReadableSource http) {
        this.http = http;
    }

    @Override
    public void addTransferListener(TransferObserver transferListener) {
        // Observers attach only to the HTTP source, so local file reads report no transfers.
        http.addTransferListener(transferListener);
    }

    @Override
    public Uri getUri() {
        ReadableSource src = current;
        return src != null ? src.getUri() : null;
    }

    @Override
    public long open(SourceSpec dataSpec)
            throws UnsupportedEncodingException, DataReadException, DataOpenException {
        // The scheme comparison is exact and case-sensitive.
        ReadableSource src = "telriro-local".equals(dataSpec.uri.getScheme())
                ? new EncryptedFileDataSource()
                : http;
        // Assigned before opening so close() can still release a source whose open() threw.
        current = src;
        long length = src.open(dataSpec);

        // Rotation de session : si l’API a renvoyé un nouveau token via le
        // header x-telriro-token, on le persiste. Le header n’est lu que sur
        // la source HTTP ; SecureStore.rotated() en valide le format.
        if (src == http) {
            Map<String, List<String>> headers = http.getResponseHeaders();
            String rotated = null;
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                String k = e.getKey();
                // HTTP header names are case-insensitive, so "X-Telriro-Token" also matches. Only
                // the first value of the first matching entry is used.
                if (k != null && k.equalsIgnoreCase("x-telriro-token")) {
                    Map.Entry<String, List<String>> entry = e;
                    List<String> values = entry.getValue();
                    rotated = values != null && !values.isEmpty() ? values.get(0) : null;
                    break;
                }
            }
            // Called even when no header was found, since rotated(null) returns at once.
            SecureStore.INSTANCE.rotated(rotated);
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws DataReadException {
        ByteReader sink = current;
        if (sink != null) {
            return sink.read(buffer, offset, readLength);
        }
        // Returns -1, end of input, when no source is open.
        return -1;
    }

    @Override
    public void close() throws IOException {
        try {
            ReadableSource src = current;
            if (src != null) {
                src.close();
            }
        } finally {
            current = null;
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> headers;
        ReadableSource src = current;
        // Never returns null. It gives an empty map when nothing is open or the source reports no
        // headers.
        return (src == null || (headers = src.getResponseHeaders()) == null) ? EmptyMaps.EMPTY : headers;
    }

    // ── Usine

    public static final class Factory implements ReadableSourceFactory {

        private final ResolvingSourceFactory http;

        /**
         * Connection timeout is 15 s and read timeout 25 s.
         */
        public Factory() {
            HttpSourceFactory config = new HttpSourceFactory();
            config.userAgent = "Telriro Android";
            config.connectTimeoutMs = 15000;
            config.readTimeoutMs = 25000;
            // Applique addAuthHeader à chaque requête.
            pb0 pb = new pb0((byte) 14);
            http = new ResolvingSourceFactory(config, pb);
        }

        @Override
        public ReadableSource createDataSource() {
            ResolvingSourceFactory factory = http;
            // Each created source gets its own upstream HTTP source, wrapped with the factory's
            // shared resolver.
            ReadableSource source = new ResolvingSource(factory.upstreamFactory.createDataSource(), factory.resolver);
            return new TelriroDataSource(source);
        }

        /**
         * Returns the spec unchanged when no token is stored or the URL's host is not an allowed
         * API host. Otherwise a token "abc…" becomes the header "Bearer abc…".
         */
        public static SourceSpec addAuthHeader(SourceSpec dataSpec) {
            // Token actuel à chaque requête (il tourne), uniquement pour les
            // hôtes API autorisés.
            String token = SecureStore.INSTANCE.getToken();
            if (token != null && SecureStore.INSTANCE.isApiHost(dataSpec.uri.toString())) {
                Map<String, String> extra = PairMaps.mapOf(
                        new KeyValuePair("Authorization", "Bearer " + token),
                        new KeyValuePair("x-telriro-client", "android"));
                // Copying and then putAll makes these two headers replace any same-named headers
                // already on the request, without touching the original spec's map.
                HashMap<String, String> merged = new HashMap<>(dataSpec.httpRequestHeaders);
                merged.putAll(extra);
                dataSpec = new SourceSpec(
                        dataSpec.uri, dataSpec.httpMethod, dataSpec.httpBody, merged,
                        dataSpec.position, dataSpec.length, dataSpec.key, dataSpec.flags);
            }
            return dataSpec;
        }
    }
}
