/*
 * Checks what launching MainActivity does with stored state. The launch loads the bundled page,
 * registers the "Android" bridge and drops some stored values, and after the page load it sends
 * the stored message and the status. Each test seeds melvotix_prefs before setupActivity and reads
 * them back afterwards.
 */
package com.melvotix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import stubs.ShadowScriptWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("melvotix_prefs", Context.MODE_PRIVATE);
        ShadowScriptWebView.scripts.clear();
    }

    private static String authRecord(int version, long expiresAt) throws Exception {
        // expiresAt is in seconds, so callers pass currentTimeMillis / 1000 plus an offset.
        return new JSONObject().put("authVersion", version).put("expiresAt", expiresAt).toString();
    }

    @Test
    public void launchLoadsThePageAndSendsTheStoredState() throws Exception {
        prefs.edit().putString("vpn_message", "Готово \"1\"").putBoolean("kill_switch_enabled", true)
                .putBoolean("is_dark_theme", false).putString("local_mode", "record")
                .putBoolean("tg_only_mode", true)
                .putString("auth_user_json", authRecord(2, System.currentTimeMillis() / 1000 + 3600)).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        assertEquals("file:///android_asset/ui/index.html", page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("Android"));
        assertTrue(prefs.contains("auth_user_json"));
        // The launch turns tg_only_mode off even though it was stored as true. A current version-2
        // sign-in record is kept.
        assertFalse(prefs.getBoolean("tg_only_mode", true));

        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        // The stored message is sent first, with its quotes escaped as in a JSON string, and then
        // the status; no other script is evaluated.
        assertEquals(Arrays.asList("window.onVpnMessage(\"Готово \\\"1\\\"\");",
                "window.onVpnStatusChanged('DISCONNECTED');"), ShadowScriptWebView.scripts);

        JSONObject state = new JSONObject(((MainActivity.WebAppInterface) page.getJavascriptInterface("Android")).getInitialState());
        assertFalse(state.getBoolean("isDark"));
        assertTrue(state.getBoolean("killSwitch"));
        // secure_dns_enabled was never stored, so it comes back as true. The split-tunnel mode
        // likewise comes back as exclude.
        assertTrue(state.getBoolean("secureDns"));
        assertEquals("record", state.getString("vpnMode"));
        assertFalse(state.getBoolean("isAuth"));
        assertEquals("exclude", state.getJSONObject("splitTunnel").getString("mode"));
    }

    @Test
    public void launchDropsLegacyExpiredOrBrokenSignIn() throws Exception {
        long later = System.currentTimeMillis() / 1000 + 3600;
        // Each of these is removed at launch: a version-1 record that is still valid, a version-2
        // record that expired 1000 seconds after the epoch, and text that cannot be parsed.
        for (String stored : new String[] {authRecord(1, later), authRecord(2, 1000), "{broken"}) {
            prefs.edit().putString("auth_user_json", stored).commit();
            Robolectric.setupActivity(MainActivity.class);
            assertFalse(stored, prefs.contains("auth_user_json"));
        }
    }
}
