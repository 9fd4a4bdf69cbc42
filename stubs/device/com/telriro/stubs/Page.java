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
 *   {"network":"metered"} / {"network":"unmetered"}   the active network's kind (unmetered at start)
 *   {"server":{"failNext":[prefix,status,times]}} / {"server":{"cutNext":[prefix,bytes]}}  server faults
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.StatFs;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.telriro.app.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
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
            } else if (input.has("wait")) {
                device.run(input.getLong("wait"));
            } else if (input.has("activity")) {
                device.lifecycle(input.getString("activity"));
            } else if (input.has("restart")) {
                device.restart();
            } else if (input.has("permissions")) {
                device.grant = "grant".equals(input.getString("permissions"));
            } else if (input.has("network")) {
                device.network("metered".equals(input.getString("network")));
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

        private Device() {
            activity = Robolectric.buildActivity(MainActivity.class).setup();
            bridge = activity.get().getBridge();
        }

        /**
         * Installs the keystore, storage and network a phone has, with a browser, mail and a
         * dialler installed, then launches MainActivity.
         */
        public static Device start() {
            DeviceKeyStore.install();
            Application app = RuntimeEnvironment.getApplication();
            ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
            shadowOf(app).checkActivities(true);
            handler(app, "org.example.browser", "https", "http");
            handler(app, "org.example.mail", "mailto");
            handler(app, "org.example.dialer", "tel");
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
                activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        @SuppressWarnings("unchecked")
        private void start(Intent intent) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name == null || !name.startsWith(app.getPackageName())) return;
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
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
            app.onCreate();
            activity = Robolectric.buildActivity(MainActivity.class).setup();
            bridge = activity.get().getBridge();
            bridge.setPage(page);
        }

        /** The page that gets every message, kept across restarts. */
        public void setPage(Bridge.Page page) {
            this.page = page;
            bridge.setPage(page);
        }

        public void stop() throws InterruptedException {
            step();
            activity.pause().stop().destroy();
            for (ServiceController<? extends Service> service : services.values()) service.destroy();
        }
    }
}
