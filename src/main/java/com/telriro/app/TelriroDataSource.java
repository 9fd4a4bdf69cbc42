/*
 * Acts as a player data source that picks, on each open(), either a new EncryptedFileDataSource
 * for "telriro-local" URIs or the shared HTTP source. URI, reads, headers and close then go to
 * whichever source was opened. After an HTTP open answered by an allowed API host, the first
 * x-telriro-token response header value is handed to SecureStore.rotated(). The Factory builds the
 * HTTP side with fixed timeouts and a request resolver, and addAuthHeader attaches the session
 * token only for allowed API hosts. open() must precede read(), and close() resets the state.
 */
package com.telriro.app;

import android.net.Uri;

import androidx.media3.common.DataReader;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Source de données du lecteur : fichiers locaux chiffrés (schéma
 * telriro-local) ou HTTP, avec rotation du token de session via le header
 * x-telriro-token.
 */
public final class TelriroDataSource implements DataSource {

    /**
     * Reused across opens, while local files get a fresh source on each open.
     */
    private final DataSource http;
    /**
     * Set by open() and cleared by close(). Null means nothing is open.
     */
    private DataSource current;

    private TelriroDataSource(DataSource http) {
        this.http = http;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Observers attach only to the HTTP source, so local file reads report no transfers.
        http.addTransferListener(transferListener);
    }

    @Override
    public Uri getUri() {
        DataSource src = current;
        return src != null ? src.getUri() : null;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The scheme comparison is exact and case-sensitive.
        DataSource src = "telriro-local".equals(dataSpec.uri.getScheme())
                ? new EncryptedFileDataSource()
                : http;
        // Assigned before opening so close() can still release a source whose open() threw.
        current = src;
        long length = src.open(dataSpec);

        // Rotation de session : si l’API a renvoyé un nouveau token via le
        // header x-telriro-token, on le persiste. Le header n’est lu que sur
        // la source HTTP, et seulement quand l’adresse qui a répondu est un hôte
        // API autorisé ; SecureStore.rotated() en valide le format.
        if (src == http && SecureStore.INSTANCE.isApiHost(String.valueOf(http.getUri()))) {
            Map<String, List<String>> headers = http.getResponseHeaders();
            String rotated = null;
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                String k = e.getKey();
                // HTTP header names are case-insensitive, so "X-Telriro-Token" also matches. Only
                // the first value of the first matching entry is used.
                if (k != null && k.equalsIgnoreCase("x-telriro-token")) {
                    List<String> values = e.getValue();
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
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        DataReader sink = current;
        if (sink != null) {
            return sink.read(buffer, offset, readLength);
        }
        // Returns -1, end of input, when no source is open.
        return -1;
    }

    @Override
    public void close() throws IOException {
        try {
            DataSource src = current;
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
        DataSource src = current;
        // Never returns null. It gives an empty map when nothing is open or the source reports no
        // headers.
        return (src == null || (headers = src.getResponseHeaders()) == null) ? Collections.emptyMap() : headers;
    }

    // ── Usine

    public static final class Factory implements DataSource.Factory {

        private final ResolvingDataSource.Factory http;

        /**
         * Connection timeout is 15 s and read timeout 25 s.
         */
        public Factory() {
            DefaultHttpDataSource.Factory config = new DefaultHttpDataSource.Factory()
                    .setUserAgent("Telriro Android")
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(25000);
            // Applique addAuthHeader à chaque requête.
            http = new ResolvingDataSource.Factory(config, Factory::addAuthHeader);
        }

        @Override
        public DataSource createDataSource() {
            // Each created source gets its own upstream HTTP source, wrapped with the factory's
            // shared resolver.
            return new TelriroDataSource(http.createDataSource());
        }

        /**
         * Returns the spec unchanged when no token is stored or the URL's host is not an allowed
         * API host. Otherwise a token "abc…" becomes the header "Bearer abc…".
         */
        public static DataSpec addAuthHeader(DataSpec dataSpec) {
            // Token actuel à chaque requête (il tourne), uniquement pour les
            // hôtes API autorisés.
            String token = SecureStore.INSTANCE.getToken();
            if (token != null && SecureStore.INSTANCE.isApiHost(dataSpec.uri.toString())) {
                Map<String, String> extra = MapsKt.mapOf(
                        new Pair<>("Authorization", "Bearer " + token),
                        new Pair<>("x-telriro-client", "android"));
                // These two headers replace any same-named headers already on the request, in a
                // new spec, without touching the original spec's map.
                dataSpec = dataSpec.withAdditionalHeaders(extra);
            }
            return dataSpec;
        }
    }
}
