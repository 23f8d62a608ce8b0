/*
 * Drives MainActivity's JavaScript bridge directly, as the object the page sees under the name
 * "Android", and checks what each call leaves in the melvotix_prefs preferences, the clipboard,
 * toasts and started activities. Each test gets a fresh activity from setUp. Calls whose effects
 * run on the main looper are followed by idle() before anything is read.
 */
package com.melvotix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private MainActivity.WebAppInterface bridge;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The bridge is taken from the registered JavaScript interface, so the tests call the same
        // instance the page would.
        bridge = (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.web_view))
                .getJavascriptInterface("Android");
        prefs = activity.getSharedPreferences("melvotix_prefs", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work that a bridge call posts there is
        // done before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String clipboardText() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Throws if nothing has been copied yet, so it is only called after a copy followed by
        // idle().
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void themeAndSettingsPersistAndComeBackInTheInitialState() throws Exception {
        bridge.setTheme(false);
        bridge.saveSetting("auto_connect_on_launch", true);
        bridge.saveSetting("secure_dns_enabled", false);
        idle();

        assertFalse(prefs.getBoolean("is_dark_theme", true));
        // getInitialState reports the stored values under its own keys: is_dark_theme as isDark,
        // auto_connect_on_launch as autoConnect, and secure_dns_enabled as secureDns.
        JSONObject state = new JSONObject(bridge.getInitialState());
        assertFalse(state.getBoolean("isDark"));
        assertTrue(state.getBoolean("autoConnect"));
        assertFalse(state.getBoolean("secureDns"));
    }

    @Test
    public void setVpnModeIgnoresAnUnknownMode() {
        bridge.setVpnMode("split");
        // An unrecognised mode leaves the earlier valid mode in place.
        bridge.setVpnMode("turbo");
        assertEquals("split", bridge.getVpnMode());
    }

    @Test
    public void clipboardGetsTheDiagnosticsOrTheGivenText() {
        bridge.copyVpnDiagnostics();
        idle();
        // With no vpn_diagnostics stored, a fixed placeholder text is copied instead.
        assertEquals("Подключение ещё не запускалось", clipboardText());
        assertEquals("Диагностика скопирована", ShadowToast.getTextOfLatestToast());

        // Once diagnostics are stored, they are copied verbatim.
        prefs.edit().putString("vpn_diagnostics", "engine: started").commit();
        bridge.copyVpnDiagnostics();
        idle();
        assertEquals("engine: started", clipboardText());

        bridge.copyToClipboard("Melvotix VPN: Подключено");
        idle();
        assertEquals("Melvotix VPN: Подключено", clipboardText());
        assertEquals("Скопировано в буфер обмена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openTelegramBotStartsTheTelegramLink() {
        bridge.openTelegramBot();
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tg://resolve?domain=MelvotixVPNBOT", started.getDataString());
    }

    @Test
    public void tgOnlyStateCountsTodaysUseAndResetsOnAStaleDate() throws Exception {
        // Today's date in the yyyy-MM-dd form with Locale.US, written to tg_quota_date so that the
        // stored usage counts as today's.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        prefs.edit().putString("tg_quota_date", today).putInt("tg_quota_used_seconds", 900).commit();
        JSONObject state = new JSONObject(bridge.getTgOnlyState());
        assertFalse(state.getBoolean("enabled"));
        // With 900 seconds used today, 300 are left, so the allowance the state reports is 1200
        // seconds.
        assertEquals(300, state.getInt("secondsLeft"));

        prefs.edit().putString("tg_quota_date", "2000-01-01").commit();
        // A date other than today stops the used seconds from counting, which gives back the full
        // 1200.
        assertEquals(1200, new JSONObject(bridge.getTgOnlyState()).getInt("secondsLeft"));
    }
}
