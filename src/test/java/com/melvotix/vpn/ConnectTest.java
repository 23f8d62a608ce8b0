/*
 * Runs the connect flow end to end under Robolectric. The page's bridge toggles the VPN, and
 * AppStart.pass drives the main looper and starts MelvotixVpnService for each intent the app
 * sends. The scripts the app evaluates in the page, captured by ShadowScriptWebView, show its
 * progress. Tests then check the local SOCKS engine on port 1080, the tunnel log, the notification
 * and the split-tunnel app lists, and that stopping frees the port. Static state in
 * ShadowVpnService, ShadowScriptWebView, ShadowVpnDeviceBuilder and AppStart outlives a test, so
 * setUp and tearDown reset it.
 */
package com.melvotix.vpn;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import host.AppStart;
import stubs.ShadowScriptWebView;
import stubs.ShadowVpnDeviceBuilder;

/** The connect jobs through MainActivity and the service, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * These are the scripts the app sends the page when the status changes; await matches them
     * character for character.
     */
    private static final String CONNECTED = "window.onVpnStatusChanged('CONNECTED');";
    private static final String DISCONNECTED = "window.onVpnStatusChanged('DISCONNECTED');";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("melvotix_prefs", Context.MODE_PRIVATE);
    private MainActivity activity;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void setUp() {
        // A null prepare result means VPN consent is already given, so toggleVpn can go straight
        // to the service.
        ShadowVpnService.setPrepareResult(null);
        ShadowScriptWebView.scripts.clear();
        // Cleared so that a test can tell whether its own connect established a VPN.
        ShadowVpnDeviceBuilder.lastEstablished = null;
    }

    @After
    public void tearDown() {
        // AppStart keeps the service controller in a static field, so it is destroyed here;
        // otherwise the next test would find the service still running.
        AppStart.close();
    }

    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        // onPageFinished is called by hand because Robolectric never finishes a load. The app
        // sends its page-ready scripts from there, and it auto-connects from there when asked.
        bridge = (MainActivity.WebAppInterface) page.getJavascriptInterface("Android");
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
    }

    /** Runs the app and its service until the page has got the script, then clears the list. */
    private static void await(String script) throws InterruptedException {
        // Gives up after 100 rounds of 50 ms, about five seconds of real time. Clearing the list
        // afterwards means the next await only sees scripts that come later.
        for (int i = 0; !ShadowScriptWebView.scripts.contains(script); i++) {
            assertTrue(script + " in " + ShadowScriptWebView.scripts, i < 100);
            AppStart.pass(50);
        }
        ShadowScriptWebView.scripts.clear();
    }

    private void connect() throws InterruptedException {
        launch();
        bridge.toggleVpn();
        // CONNECTED must arrive after CONNECTING has been seen, because the first await clears
        // everything up to that point.
        await("window.onVpnStatusChanged('CONNECTING');");
        await(CONNECTED);
        assertTrue(MelvotixVpnService.isServiceRunning());
    }

    /** Sends a ClientHello through the engine's SOCKS port and returns what the site got. */
    private static byte[] helloThroughEngine(int length) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single relayed
        // connection. The accept runs on its own thread so that the SOCKS connect can happen here.
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<byte[]> received = new FutureTask<>(() -> {
                try (Socket s = site.accept()) { return s.getInputStream().readNBytes(length); }
            });
            new Thread(received).start();
            try (Socket socks = LocalEngineTest.connect(site.getLocalPort())) {
                socks.getOutputStream().write(LocalEngineTest.clientHello("example.com"));
                // Waits at most five seconds for length bytes to reach the site. Callers pass the
                // hello length plus 5 when they expect one extra record header.
                return received.get(5, SECONDS);
            }
        }
    }

    private static void assertStopped() throws Exception {
        assertFalse(MelvotixVpnService.isServiceRunning());
        // Binding port 1080 throws, and so fails the test, if the engine still holds the port; a
        // successful bind shows the engine let go of it.
        new ServerSocket(1080, 1, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    public void toggleConnectsThroughEngineAndTunnelThenDisconnects() throws Exception {
        connect();
        String tunnelLog = new String(Files.readAllBytes(new File(app.getCacheDir(), "hev.log").toPath()));
        assertTrue(tunnelLog, tunnelLog.contains("socks5 127.0.0.1:1080 udp udp"));
        byte[] hello = LocalEngineTest.clientHello("example.com");
        byte[] got = helloThroughEngine(hello.length + 5);
        // Reading hello.length + 5 bytes leaves room for one extra record header. Bytes 3 and 4
        // hold the first record's length, which must differ from the whole payload length of
        // hello.length - 5.
        assertNotEquals("auto mode re-frames the ClientHello", hello.length - 5, (got[3] & 255) << 8 | got[4] & 255);

        // More than a second passes, which lets at least one metrics update reach the page.
        AppStart.pass(1100);
        String metrics = ShadowScriptWebView.scripts.stream().filter(s -> s.startsWith("window.onMetricsUpdated("))
                .reduce((a, b) -> b).orElseThrow();
        // Strips the 24 characters of "window.onMetricsUpdated(" and the trailing ");" to leave
        // the JSON argument.
        JSONObject values = new JSONObject(metrics.substring(24, metrics.length() - 2));
        assertTrue(values.getLong("uptimeSec") >= 1);
        // Only the hello went out and the site sent nothing back, so the traffic count equals the
        // hello's length.
        assertEquals(hello.length, values.getLong("trafficBytes"));
        Notification shown = AppStart.shownNotification(app);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("TCP: "));

        bridge.toggleVpn();
        await(DISCONNECTED);
        assertStopped();
    }

    @Test
    public void notificationActionDisconnects() throws Exception {
        connect();
        Notification shown = AppStart.shownNotification(app);
        // Sending the first action's PendingIntent does what tapping that action would do.
        shown.actions[0].actionIntent.send();
        await(DISCONNECTED);
        assertStopped();
    }

    @Test
    public void declinedConsentGivesToastAndDisconnected() throws Exception {
        // A non-null prepare result makes the app ask for consent through an activity started for
        // a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        launch();
        ShadowScriptWebView.scripts.clear();
        bridge.toggleVpn();
        // Gives the toggle's queued work time to start the consent activity.
        AppStart.pass(100);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering RESULT_CANCELED must give the toast and exactly one script, DISCONNECTED, and
        // leave no service running. The scripts were cleared after launch, so the page-ready
        // scripts don't count.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Разрешение на VPN отклонено", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(DISCONNECTED), ShadowScriptWebView.scripts);
        assertFalse(MelvotixVpnService.isServiceRunning());
    }

    @Test
    public void splitTunnelAllowsOrDisallowsInstalledApps() throws Exception {
        for (String name : new String[] {"org.telegram.messenger", "ru.sberbankmobile"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Both of these packages become installed; not.installed, used below, does not.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        prefs.edit().putBoolean("split_tunnel_enabled", true).putString("split_tunnel_mode", "include")
                .putString("split_tunnel_packages", "[\"org.telegram.messenger\",\"not.installed\"]").commit();
        connect();
        // Include mode allows only the listed packages that are installed, so not.installed is
        // dropped and no app is disallowed.
        assertEquals(Collections.singleton("org.telegram.messenger"), ShadowVpnDeviceBuilder.lastEstablished.allowedApps);
        assertTrue(ShadowVpnDeviceBuilder.lastEstablished.disallowedApps.isEmpty());
        bridge.toggleVpn();
        await(DISCONNECTED);

        // Reset so that the check below shows no new VPN was built.
        ShadowVpnDeviceBuilder.lastEstablished = null;
        bridge.saveSplitTunnel(true, "include", "[\"not.installed\"]");
        bridge.toggleVpn();
        // When no installed package is left to include, the connect fails with this message. The
        // message is also stored in vpn_diagnostics, and the engine's port is freed.
        await("window.onVpnMessage(\"Ошибка VPN: Выберите хотя бы одно установленное приложение для VPN\");");
        AppStart.pass(100);
        assertTrue(prefs.getString("vpn_diagnostics", "").contains("Выберите хотя бы одно установленное приложение для VPN"));
        assertEquals(null, ShadowVpnDeviceBuilder.lastEstablished);
        assertStopped();

        bridge.saveSplitTunnel(true, "exclude", "[]");
        bridge.toggleVpn();
        await(CONNECTED);
        // Exclude mode with an empty list still disallows the app's own package along with
        // ru.sberbankmobile, in this order.
        assertEquals(Arrays.asList("com.melvotix.vpn", "ru.sberbankmobile"),
                Arrays.asList(ShadowVpnDeviceBuilder.lastEstablished.disallowedApps.toArray()));
    }

    @Test
    public void modeSplitReachesTheEngine() throws Exception {
        launch();
        bridge.setVpnMode("split");
        bridge.toggleVpn();
        await(CONNECTED);
        byte[] hello = LocalEngineTest.clientHello("example.com");
        // Reading exactly hello.length bytes means the site must get no extra header in this mode.
        assertArrayEquals("split mode keeps the record whole", hello, helloThroughEngine(hello.length));
    }

    @Test
    public void autoConnectOnLaunchConnectsAfterThePageLoads() throws Exception {
        // With auto_connect_on_launch set, the page load alone leads to CONNECTED, without any
        // toggle.
        prefs.edit().putBoolean("auto_connect_on_launch", true).commit();
        launch();
        await(CONNECTED);
        assertTrue(MelvotixVpnService.isServiceRunning());
    }

    @Test
    public void logoutStopsTheRunningVpn() throws Exception {
        connect();
        bridge.logoutUser();
        // Logout sends this script. The extra pass lets the service stop before the port check.
        await("window.onUserLoggedOut && window.onUserLoggedOut();");
        AppStart.pass(100);
        assertStopped();
    }
}
