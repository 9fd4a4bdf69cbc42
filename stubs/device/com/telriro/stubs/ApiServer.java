// Stand-in for the Telriro API server: serves streams, covers, update descriptions, update
// packages and web-layer bundles over HTTPS on 127.0.0.1, for the start command and the tests.
package com.telriro.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Fake API server, plain JDK only. Folder layout under the root given to the constructor:
 * <pre>
 * stream/&lt;id&gt;        GET /api/stream/&lt;id&gt;, audio/mpeg (Range supported)
 * stream/&lt;id&gt;.type   optional: its content replaces the stream's Content-Type
 * update.json        GET /api/app/update?..., application/json (last query kept)
 * web/&lt;id&gt;.zip       GET /api/app/web/&lt;id&gt;.zip, application/zip (Range supported)
 * reports.log        POST /api/app/web/report appends each body here as one line (204)
 * anything else      GET /&lt;path&gt; serves &lt;root&gt;/&lt;path&gt; (covers, update packages)
 * </pre>
 * Every GET answers a "Range: bytes=a-" or "bytes=a-b" header with 206 and Content-Range, or 416
 * when the start is past the end. A request with "Authorization: Bearer ..." (any request, after
 * rotateAll()) gets a fresh token in the x-telriro-token response header. One self-signed
 * certificate for localhost (SAN dns:localhost, ip:127.0.0.1) is made per process with the JDK's
 * keytool and shared by every instance; clientContext() and trustForThisProcess() let clients
 * trust it. Nothing is printed.
 */
public final class ApiServer {

    /** One request as received; range, authorization and client (x-telriro-client) are null when the header is absent. */
    public record Request(String method, String path, String query, String range,
                          String authorization, String client) {}

    private static final String PASSWORD = "telriro-stub";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyStore keys;

    private final File root;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Fault> faults = new ArrayList<>();
    private volatile String lastUpdateQuery;
    private volatile boolean rotateAll;
    private HttpsServer server;
    private ExecutorService executor;

    /** A pending fault: status answers (status > 0) or one cut body (cutAfter >= 0). */
    private static final class Fault {
        final String prefix;
        final int status;
        final long cutAfter;
        int times;

        Fault(String prefix, int status, long cutAfter, int times) {
            this.prefix = prefix; this.status = status; this.cutAfter = cutAfter; this.times = times;
        }
    }

    public ApiServer(File root) {
        this.root = root;
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the bound port. */
    public synchronized int start(int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD.toCharArray());
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return port();
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        return List.copyOf(requests);
    }

    /** Raw query string of the last GET /api/app/update, or null if none came. */
    public String lastUpdateQuery() {
        return lastUpdateQuery;
    }

    /** The next {@code times} requests whose path starts with {@code pathPrefix} get {@code status}. */
    public void failNext(String pathPrefix, int status, int times) {
        synchronized (faults) { faults.add(new Fault(pathPrefix, status, -1, times)); }
    }

    /**
     * The next GET with a body whose path starts with {@code pathPrefix} sends its headers
     * (full Content-Length) and only {@code afterBytes} bytes, then the connection is dropped.
     */
    public void cutNext(String pathPrefix, long afterBytes) {
        synchronized (faults) { faults.add(new Fault(pathPrefix, 0, afterBytes, 1)); }
    }

    /** From now on every answer carries a fresh token, even to a request that sent none. */
    public void rotateAll() {
        rotateAll = true;
    }

    /** A client context that trusts this server's certificate as well as the JDK's default CAs. */
    public static SSLContext clientContext() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("telriro-stub", keyStore().getCertificate("localhost"));
        TrustManagerFactory defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        defaults.init((KeyStore) null);
        int i = 0;
        for (X509Certificate ca : ((X509TrustManager) defaults.getTrustManagers()[0]).getAcceptedIssuers()) {
            trust.setCertificateEntry("ca" + i++, ca);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /** Makes every later HTTPS connection in this process trust the server's certificate. */
    public static void trustForThisProcess() throws Exception {
        SSLContext context = clientContext();
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Runs keytool once per process into a temporary PKCS12 file, then loads it. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keys != null) return keys;
        File file = File.createTempFile("telriro-stub", ".p12");
        file.delete();
        try {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD.toCharArray());
            }
            keys = store;
            return keys;
        } finally {
            file.delete();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Headers headers = exchange.getRequestHeaders();
            String auth = headers.getFirst("Authorization");
            requests.add(new Request(method, path, uri.getRawQuery(), headers.getFirst("Range"), auth,
                    headers.getFirst("x-telriro-client")));
            if (rotateAll || auth != null && auth.startsWith("Bearer ")) {
                exchange.getResponseHeaders().set("x-telriro-token", newToken());
            }
            Fault fault = takeFault(path, false);
            if (fault != null) {
                exchange.sendResponseHeaders(fault.status, -1);
            } else if (path.contains("..")) {
                exchange.sendResponseHeaders(400, -1);
            } else if (method.equals("POST") && path.equals("/api/app/web/report")) {
                report(exchange);
            } else if (!method.equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
            } else if (path.equals("/api/app/update")) {
                lastUpdateQuery = uri.getRawQuery();
                serve(exchange, new File(root, "update.json"), "application/json");
            } else if (path.startsWith("/api/stream/")) {
                File file = new File(root, "stream/" + path.substring("/api/stream/".length()));
                File type = new File(file.getPath() + ".type");
                serve(exchange, file, type.isFile() ? Files.readString(type.toPath()).trim() : "audio/mpeg");
            } else if (path.startsWith("/api/app/web/") && path.endsWith(".zip")) {
                serve(exchange, new File(root, "web/" + path.substring("/api/app/web/".length())), "application/zip");
            } else {
                serve(exchange, new File(root, path), typeOf(path));
            }
        } finally {
            exchange.close();
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = body.replace('\r', ' ').replace('\n', ' ') + "\n";
        synchronized (this) {
            Files.writeString(new File(root, "reports.log").toPath(), line,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        exchange.sendResponseHeaders(204, -1);
    }

    /** Sends the file whole (200) or the asked range (206); 404 if absent, 416 past the end. */
    private void serve(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long total = file.length();
        long start = 0;
        long end = total - 1;
        int status = 200;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            start = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty()) end = Math.min(end, Long.parseLong(range.group(2)));
            if (start >= total || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        Fault cut = length > 0 ? takeFault(exchange.getRequestURI().getPath(), true) : null;
        long limit = cut != null ? Math.min(cut.cutAfter, length) : length;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            long left = limit;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
            out.flush();
        }
        // Thrown out of the handler, this makes the server drop the connection mid-body.
        if (cut != null) throw new IOException("cut after " + limit + " bytes");
    }

    /** Takes one use of the first matching fault of the wanted kind (cut or status), if any. */
    private Fault takeFault(String path, boolean cut) {
        synchronized (faults) {
            for (Iterator<Fault> it = faults.iterator(); it.hasNext(); ) {
                Fault fault = it.next();
                if (path.startsWith(fault.prefix) && (fault.cutAfter >= 0) == cut) {
                    if (--fault.times <= 0) it.remove();
                    return fault;
                }
            }
            return null;
        }
    }

    private static String typeOf(String path) {
        String name = path.toLowerCase();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** 30 random bytes as 40 base64url characters without padding. */
    private static String newToken() {
        byte[] bytes = new byte[30];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
