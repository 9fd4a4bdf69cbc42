/*
 * Stand-in for the page (the web layer) and for the phone it runs on: the start command. It starts
 * the app under Robolectric as Android does (TelriroApplication from the manifest, MainActivity
 * created and resumed), installs the device stand-ins, then reads one page call per line from
 * standard input and prints each resolve, reject and event as one JSON line.
 *
 *   {"plugin":"TelriroSecure","method":"get","options":{"key":"session"}}   a page call
 *   {"wait":2000}                                    lets 2 s of time run (looper and threads)
 *   {"activity":"pause"} / {"activity":"resume"}     moves the activity through its lifecycle
 *   {"permissions":"deny"} / {"permissions":"grant"} how the next permission requests are answered
 *   {"restart":true}                                 ends the app and starts it again over its files
 *   {"place":{"files":"/dir","prefs":{"name":{"key":1}},"signer":"/release.pem"}}  places state on the device (see place)
 *   {"served":true}                                  prints the web layer the bridge serves
 *   {"remote":"pause"} (play, next, previous, seek with "position" in ms)  the phone's media controls
 *   {"task":"remove"}                                the user swipes the app's task away
 *   {"network":"metered"} / {"network":"unmetered"}   the active network's kind (unmetered at start), then 100 ms run
 *   {"server":{"failNext":[prefix,status,times]}} / {"server":{"cutNext":[prefix,bytes]}}  server faults
 *   {"server":{"rotateAll":true}}                    every answer from now on carries a fresh token
 *   {"services":true}                                prints each running service and its notification
 *
 * Between lines it lets the main looper and time run so posted work finishes; services the app
 * starts are created and started as Android would, and permission requests get an answer. With a
 * folder argument it also starts the API server stand-in on this machine and prints its base.
 */
package com.telriro.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.google.common.util.concurrent.ListenableFuture;
import com.telriro.app.AudioService;
import com.telriro.app.DownloadStore;
import com.telriro.app.LiveUpdatePlugin;
import com.telriro.app.MainActivity;
import com.telriro.app.SecureStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PackageArchives.MappedRead.class, PackageArchives.FreshAssets.class,
        PackageArchives.RealSigningInfo.class})
public class Page {

    /** The start command: `bash stubs/start [folder]`. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, "UTF-8");
        System.setOut(out);
        if (args.length > 0) {
            ApiServer server = new ApiServer(new File(args[0]));
            System.getProperties().put(ApiServer.class.getName(), server); // for run(), in the sandbox
            int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
            ApiServer.trustForThisProcess();
            out.println(new JSONObject().put("type", "server").put("base", "https://localhost:" + port));
        }
        Result result = new JUnitCore().run(Request.method(Page.class, "run"));
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone: the app under Robolectric, driven from standard input. */
    @Test
    public void run() throws Exception {
        Device device = Device.start();
        device.setPage(message -> System.out.println(message));
        System.out.println(new JSONObject().put("type", "ready"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            JSONObject input = new JSONObject(line);
            if (input.has("plugin")) {
                device.settle(device.bridge.call(input.getString("plugin"), input.getString("method"),
                        input.optJSONObject("options")), 60_000);
                device.printStartedActivities();
            } else if (input.has("wait")) {
                device.run(input.getLong("wait"));
            } else if (input.has("activity")) {
                device.lifecycle(input.getString("activity"));
            } else if (input.has("restart")) {
                device.restart();
            } else if (input.has("permissions")) {
                device.grant = "grant".equals(input.getString("permissions"));
            } else if (input.has("place")) {
                device.place(input.getJSONObject("place"));
            } else if (input.has("served")) {
                System.out.println(new JSONObject().put("type", "served").put("path", device.bridge.getServerBasePath()));
            } else if (input.has("remote")) {
                device.remote(input.getString("remote"), input.optLong("position"));
            } else if (input.has("task")) {
                device.taskRemoved();
            } else if (input.has("network")) {
                device.network("metered".equals(input.getString("network")));
                device.run(100); // the app's network callback runs, as on a phone
            } else if (input.has("services")) {
                for (ServiceController<? extends Service> service : device.services.values()) {
                    android.app.Notification n = shadowOf(service.get()).getLastForegroundNotification();
                    System.out.println(new JSONObject().put("type", "service")
                            .put("name", service.get().getClass().getSimpleName())
                            .put("title", n == null ? null : n.extras.getCharSequence("android.title"))
                            .put("text", n == null ? null : n.extras.getCharSequence("android.text")));
                }
            } else if (input.has("server")) {
                // The server was made outside the sandbox, by another loader of its class.
                Object server = System.getProperties().get(ApiServer.class.getName());
                JSONObject fault = input.getJSONObject("server");
                org.json.JSONArray a = fault.optJSONArray("failNext");
                if (a != null) server.getClass().getMethod("failNext", String.class, int.class, int.class)
                        .invoke(server, a.getString(0), a.getInt(1), a.getInt(2));
                a = fault.optJSONArray("cutNext");
                if (a != null) server.getClass().getMethod("cutNext", String.class, long.class)
                        .invoke(server, a.getString(0), a.getLong(1));
                if (fault.optBoolean("rotateAll")) server.getClass().getMethod("rotateAll").invoke(server);
            }
        }
        device.stop();
    }

    /** The app started on a phone with the stand-ins in place; shared by the start and the tests. */
    public static final class Device {
        public final Application app = RuntimeEnvironment.getApplication();
        public ActivityController<MainActivity> activity;
        public Bridge bridge;
        public boolean grant = true;
        private Bridge.Page page;
        private ShadowActivity.PermissionsRequest answered;
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private final Set<Intent.FilterComparison> bindings = new HashSet<>();
        private MediaController remote;

        private Device() {
            activity = Robolectric.buildActivity(MainActivity.class).setup();
            bridge = activity.get().getBridge();
            bindable("androidx.media3.session.MediaSessionService");
        }

        /**
         * Installs the keystore, storage and network a phone has, with a browser, mail, a
         * dialler, Settings and a package installer installed, then launches MainActivity.
         */
        public static Device start() {
            DeviceKeyStore.install();
            Application app = RuntimeEnvironment.getApplication();
            ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
            shadowOf(app).checkActivities(true);
            handler(app, "org.example.browser", "https", "http");
            handler(app, "org.example.mail", "mailto");
            handler(app, "org.example.dialer", "tel");
            phoneApps(app);
            newProcess();
            Device device = new Device();
            device.network(false);
            return device;
        }

        private static void handler(Application app, String pkg, String... schemes) {
            ComponentName component = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            for (String scheme : schemes) filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }

        /**
         * The phone's permission controller, Settings app (install-sources and security screens)
         * and package installer (an APK handed over by a content URI), as a phone has them.
         */
        private static void phoneApps(Application app) {
            String controller = app.getPackageManager().getPermissionControllerPackageName();
            ComponentName permissions = new ComponentName(controller, controller + ".Grant");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(permissions);
            IntentFilter request = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
            request.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(permissions, request);
            ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
            IntentFilter sources = new IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            sources.addCategory(Intent.CATEGORY_DEFAULT);
            sources.addDataScheme("package");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, sources);
            IntentFilter security = new IntentFilter(Settings.ACTION_SECURITY_SETTINGS);
            security.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, security);
            ComponentName installer = new ComponentName("com.android.packageinstaller",
                    "com.android.packageinstaller.InstallStart");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
            IntentFilter apk = IntentFilter.create(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
            apk.addCategory(Intent.CATEGORY_DEFAULT);
            apk.addDataScheme("content");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apk);
        }

        /**
         * The activities the app started since the last look, one JSON line each; a content URI
         * is opened as the receiving app would, and the SHA-256 of what it reads is given.
         */
        public void printStartedActivities() throws Exception {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                JSONObject line = new JSONObject().put("type", "activity").put("action", intent.getAction())
                        .put("data", intent.getDataString()).put("mime", intent.getType())
                        .put("flags", intent.getFlags());
                if (intent.getData() != null && "content".equals(intent.getData().getScheme())) {
                    try (java.io.InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
                        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(in.readAllBytes());
                        line.put("sha256", String.format("%064x", new java.math.BigInteger(1, hash)));
                    }
                }
                System.out.println(line);
            }
        }

        /** Lets the looper, services and permission answers run until the call settles. */
        public void settle(PluginCall call, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (!call.isSettled() && System.currentTimeMillis() < end) step();
            for (int i = 0; i < 5; i++) step();
        }

        /** Lets timeMs of time run: the main looper's clock moves on, background threads work. */
        public void run(long timeMs) throws InterruptedException {
            for (long t = 0; t < timeMs; t += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                step();
            }
        }

        /** One turn of the phone: posted work, started services, permission answers. */
        public void step() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) start(intent);
            for (ServiceController<? extends Service> service : services.values().toArray(new ServiceController[0])) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    services.remove(service.get().getClass().getName());
                    service.destroy();
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    if (grant) shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                    else shadowOf(app).denyPermissions(request.requestedPermissions[i]);
                    results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                // As Android does: the permission screen's result goes back through the activity.
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(activity.get()).internalCallDispatchActivityResult(
                        "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        private void start(Intent intent) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name == null || !name.startsWith(app.getPackageName())) return;
            if (bindings.contains(new Intent.FilterComparison(intent))) return; // a bind, not a start
            bound(intent);
            services.get(name).withIntent(intent).startCommand(0, services.size());
        }

        /**
         * The active network: an internet Wi-Fi (unmetered) or mobile (metered) one; registered
         * network callbacks hear of the change as on a phone.
         */
        public void network(boolean metered) {
            android.net.ConnectivityManager manager = app.getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addTransportType(metered ? android.net.NetworkCapabilities.TRANSPORT_CELLULAR
                    : android.net.NetworkCapabilities.TRANSPORT_WIFI);
            if (!metered) shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
        }

        /** The service the app started, while it runs. */
        public Service service(Class<? extends Service> cls) {
            ServiceController<? extends Service> service = services.get(cls.getName());
            return service == null ? null : service.get();
        }

        public void lifecycle(String state) {
            if ("pause".equals(state)) activity.pause();
            else if ("resume".equals(state)) activity.resume();
        }

        /**
         * A new process over the same files: the activity and services end, the application
         * starts again (TelriroApplication.onCreate) and MainActivity is launched anew.
         */
        public void restart() throws InterruptedException {
            stop();
            services.clear();
            // The old process's work posted to the main thread dies with it.
            ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
            newProcess();
            app.onCreate();
            activity = Robolectric.buildActivity(MainActivity.class).setup();
            bridge = activity.get().getBridge();
            bridge.setPage(page);
        }

        /**
         * A new process starts with the app's memory empty: LiveUpdatePlugin's start count,
         * SecureStore's cached token and DownloadStore's entries are read again from the files.
         */
        private static void newProcess() {
            try {
                field(LiveUpdatePlugin.class, "bootCounted").setBoolean(null, false);
                field(SecureStore.class, "cachedToken").set(null, null);
                synchronized (DownloadStore.INSTANCE) {
                    ((Map<?, ?>) field(DownloadStore.class, "entries").get(DownloadStore.INSTANCE)).clear();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }

        /**
         * Places state on the device as the app would have written it, for a restart to read:
         * "files" copies a folder's contents into the app's files dir; "prefs" {name: {key: value}}
         * writes preferences (whole numbers as int, or long when larger; strings; booleans);
         * "signer" names an APK, whose signers the package manager reads as a phone does, or an
         * X.509 certificate file (PEM or DER): the installed app is then signed by it.
         */
        public void place(JSONObject state) throws Exception {
            if (state.has("files")) {
                Path from = Path.of(state.getString("files"));
                try (Stream<Path> paths = Files.walk(from)) {
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        Path to = app.getFilesDir().toPath().resolve(from.relativize(path).toString());
                        if (Files.isDirectory(path)) Files.createDirectories(to);
                        else Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            JSONObject prefs = state.optJSONObject("prefs");
            for (Iterator<String> names = prefs == null ? null : prefs.keys(); names != null && names.hasNext(); ) {
                String name = names.next();
                JSONObject values = prefs.getJSONObject(name);
                SharedPreferences.Editor editor = app.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = values.get(key);
                    if (value instanceof Integer i) editor.putInt(key, i);
                    else if (value instanceof Long l) editor.putLong(key, l);
                    else if (value instanceof Boolean b) editor.putBoolean(key, b);
                    else editor.putString(key, String.valueOf(value));
                }
                editor.commit();
            }
            if (state.has("signer")) {
                String path = state.getString("signer");
                PackageManager pm = app.getPackageManager();
                PackageInfo apk = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signing = apk != null ? apk.signingInfo : null;
                if (signing == null) {
                    try (FileInputStream in = new FileInputStream(path)) {
                        Signature cert = new Signature(
                                CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
                        signing = new SigningInfo(SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3,
                                List.of(cert), null, null);
                    }
                }
                shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
            }
        }

        /** The page that gets every message, kept across restarts. */
        public void setPage(Bridge.Page page) {
            this.page = page;
            bridge.setPage(page);
        }

        /**
         * Binds as Android does for the app's services declaring this action: a client's bind
         * (action + component) gets a binder; when the client first uses it the service is created
         * if it is not running (the same instance a start reaches) and its onBind answers.
         */
        private void bindable(String action) {
            Intent query = new Intent(action).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentServices(query, 0)) {
                Intent bind = new Intent(action).setClassName(app.getPackageName(), info.serviceInfo.name);
                bindings.add(new Intent.FilterComparison(bind));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        IBinder binder = bound(bind).onBind(bind);
                        return binder == null ? null : binder.queryLocalInterface(descriptor);
                    }
                });
            }
        }

        /** The running service the intent names, created first if it is not running (bind or start). */
        @SuppressWarnings("unchecked")
        private Service bound(Intent intent) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return services.get(name).get();
        }

        /**
         * The phone's media controls (notification, lock screen, headset): a controller of the
         * app's media session sends one command, then time runs for 100 ms.
         */
        public void remote(String command, long positionMs) throws Exception {
            if (remote == null || !remote.isConnected()) {
                ListenableFuture<MediaController> future = new MediaController.Builder(app,
                        new SessionToken(app, new ComponentName(app, AudioService.class))).buildAsync();
                while (!future.isDone()) run(10);
                remote = future.get();
            }
            switch (command) {
                case "play" -> remote.play();
                case "pause" -> remote.pause();
                case "next" -> remote.seekToNext();
                case "previous" -> remote.seekToPrevious();
                case "seek" -> remote.seekTo(positionMs);
                default -> throw new IllegalArgumentException(command);
            }
            run(100);
        }

        /** The user removes the app's task: each running service hears onTaskRemoved. */
        public void taskRemoved() throws InterruptedException {
            Intent root = new Intent(app, MainActivity.class);
            for (ServiceController<? extends Service> service : services.values().toArray(new ServiceController[0])) {
                service.get().onTaskRemoved(root);
            }
            step();
        }

        public void stop() throws InterruptedException {
            step();
            activity.pause().stop().destroy();
            for (ServiceController<? extends Service> service : services.values()) service.destroy();
        }
    }
}
