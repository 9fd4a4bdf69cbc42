/*
 * Tests the secure-storage and system plugins through the device's bridge. A session value is
 * sealed into shared preferences and read back after a restart, and a damaged value reads as null
 * and is deleted. Notification permission requests, moving the task to the back, system bar
 * appearance and opening links are checked against Robolectric shadows. Each call helper returns
 * the latest message in the page list that carries an "id", so it relies on the answer arriving
 * last.
 */
package com.telriro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.WindowInsetsController;

import com.telriro.stubs.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureSystemTest {
    private Page.Device device;
    /**
     * Page messages in arrival order; never cleared, so tokenEvents() counts over the whole test.
     */
    private final List<JSONObject> page = new ArrayList<>();

    @Before
    public void start() throws Exception {
        device = Page.Device.start();
        device.setPage(page::add);
    }

    /** Sends a page call and returns what came back for it. */
    private JSONObject call(String plugin, String method, String options) throws Exception {
        device.settle(device.bridge.call(plugin, method, new JSONObject(options)), 10_000);
        // Walks the list backwards so the newest answer wins, not the answer to an earlier call.
        for (int i = page.size() - 1; i >= 0; i--) if (page.get(i).has("id")) return page.get(i);
        throw new AssertionError("no answer");
    }

    private long tokenEvents() {
        // How many "token" events the page has received so far.
        return page.stream().filter(m -> "token".equals(m.optString("event"))).count();
    }

    private SharedPreferences prefs() {
        // The private preferences file where the secure plugin keeps sealed values under
        // "v."-prefixed keys.
        return device.app.getSharedPreferences("telriro_secure", Context.MODE_PRIVATE);
    }

    @Test
    public void sessionIsStoredSealedAndReadBack() throws Exception {
        assertEquals("resolve", call("TelriroSecure", "set", "{key:'session',value:'tok-123'}").getString("type"));
        assertEquals(1, tokenEvents());
        String stored = prefs().getString("v.session", null);
        byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
        // The sealed form of the 7-character value is 28 bytes longer than the value, and the
        // plain text must not appear inside it.
        assertEquals(7 + 28, sealed.length);
        assertFalse(new String(sealed, "ISO-8859-1").contains("tok-123"));

        device.restart();
        assertEquals("tok-123", call("TelriroSecure", "get", "{key:'session'}").getJSONObject("data").getString("value"));
        // Setting the same value again after the restart must not send another token event; the
        // count stays at 1.
        call("TelriroSecure", "set", "{key:'session',value:'tok-123'}");
        assertEquals(1, tokenEvents());

        call("TelriroSecure", "remove", "{key:'session'}");
        // After remove, get resolves with a null value rather than rejecting.
        assertTrue(call("TelriroSecure", "get", "{key:'session'}").getJSONObject("data").isNull("value"));
    }

    @Test
    public void mistakesAreRejected() throws Exception {
        // Only the "session" key is allowed; empty values and values of 201 characters are
        // rejected, and no token event is sent for any of them.
        assertEquals("Clé non autorisée.", call("TelriroSecure", "set", "{key:'other',value:'x'}").getString("message"));
        assertEquals("Valeur invalide.", call("TelriroSecure", "set", "{key:'session',value:''}").getString("message"));
        assertEquals("Valeur invalide.", call("TelriroSecure", "set", "{key:'session',value:'" + "x".repeat(201) + "'}").getString("message"));
        assertEquals(0, tokenEvents());
    }

    @Test
    public void aValueThatNoLongerOpensReadsAsNullAndIsDeleted() throws Exception {
        call("TelriroSecure", "set", "{key:'session',value:'tok-123'}");
        byte[] sealed = Base64.decode(prefs().getString("v.session", null), Base64.NO_WRAP);
        // Flips the lowest bit of the last sealed byte, so the value can no longer be opened.
        sealed[sealed.length - 1] ^= 1;
        prefs().edit().putString("v.session", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        device.restart();
        assertTrue(call("TelriroSecure", "get", "{key:'session'}").getJSONObject("data").isNull("value"));
        // The unreadable entry is removed from preferences, not just reported as null.
        assertFalse(prefs().contains("v.session"));
    }

    @Test
    public void notificationsAskOnceThenResolveAtOnce() throws Exception {
        // Permission requests are denied, so each notifications call must ask again.
        device.grant = false;
        for (int i = 0; i < 2; i++) { // asked again after a deny, each time with the permission screen
            assertEquals("resolve", call("TelriroSystem", "notifications", "{}").getString("type"));
            // Each denied round starts the system permission screen, and the call still resolves
            // instead of rejecting.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(device.app).getNextStartedActivity().getAction());
        }
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(device.activity.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(device.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Keeps the last request object so the check below can tell whether a new request was
        // made.
        Object asked = shadowOf(device.activity.get()).getLastRequestedPermission();
        assertEquals("resolve", call("TelriroSystem", "notifications", "{}").getString("type"));
        // Same object: with the permission granted the call resolves without asking again.
        assertTrue(asked == shadowOf(device.activity.get()).getLastRequestedPermission());
    }

    @Test
    public void backgroundAndBars() throws Exception {
        call("TelriroSystem", "background", "{}");
        assertTrue(shadowOf(device.activity.get()).isTaskMovedToBack());

        // Both light-bar flags; masking with them ignores any other appearance bits.
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        WindowInsetsController bars = device.activity.get().getWindow().getInsetsController();
        call("TelriroSystem", "bars", "{light:true}");
        assertEquals(light, bars.getSystemBarsAppearance() & light);
        // A bars call without light:true clears both light flags.
        call("TelriroSystem", "bars", "{}");
        assertEquals(0, bars.getSystemBarsAppearance() & light);
    }

    @Test
    public void openUrlStartsABrowsableViewOrRejects() throws Exception {
        assertEquals("resolve", call("TelriroSystem", "openUrl", "{url:'https://example.org/a'}").getString("type"));
        Intent started = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The view intent is browsable and carries the new-task flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Non-web schemes such as tel: are opened too.
        assertEquals("resolve", call("TelriroSystem", "openUrl", "{url:'tel:123'}").getString("type"));
        assertEquals("tel:123", shadowOf(device.app).getNextStartedActivity().getDataString());

        assertEquals("Adresse manquante.", call("TelriroSystem", "openUrl", "{}").getString("message"));
        // A javascript: address is refused before any activity is started.
        assertEquals("Adresse refusée.", call("TelriroSystem", "openUrl", "{url:'javascript:alert(1)'}").getString("message"));
        // Removes that mail activity from the package manager, so nothing can handle the mailto
        // link below.
        shadowOf(device.app.getPackageManager()).removeActivity(new ComponentName("org.example.mail", "org.example.mail.Main"));
        assertEquals("Aucune application ne peut ouvrir ce lien.",
                call("TelriroSystem", "openUrl", "{url:'mailto:a@b.c'}").getString("message"));
        // None of the refused links started an activity.
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }
}
