/*
 * Tests the app's update flow under Robolectric: the version check, the APK download and its
 * checks, the hand-off to the installer through the content provider, and the provider's refusal
 * of bad names. Each test starts a loopback HTTP server that answers from the replies map. It
 * saves that server's version.json as the update address before the activity is created. It then
 * calls the JavaScript bridge directly and waits for the page callbacks that ShadowScriptWebView
 * records.
 */
package com.melvotix.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import stubs.ShadowScriptWebView;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PROVIDER = "content://com.melvotix.vpn.provider/";
    /**
     * Maps a request path to {status code, body}. It is concurrent because the server's handler
     * thread reads it while the test thread rewrites entries through serve.
     */
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private MainActivity activity;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        ShadowScriptWebView.scripts.clear();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path with no reply gets 404 with an empty body.
            Object[] reply = replies.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, new byte[0]});
            byte[] body = (byte[]) reply[1];
            // An empty body is announced as -1, meaning no body; any other length becomes a fixed
            // Content-Length.
            exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every test's update address is its own server: the built-in default is never called.
        RuntimeEnvironment.getApplication().getSharedPreferences("melvotix_prefs", Context.MODE_PRIVATE).edit()
                .putString("custom_update_url", base + "/version.json").commit();
        activity = Robolectric.setupActivity(MainActivity.class);
        // The bridge is the object the activity registered on its web view under the name
        // "Android", so calling it here acts as the page would.
        bridge = (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.web_view))
                .getJavascriptInterface("Android");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Robolectric 4.18.1 does not reset this flag between tests.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private void serve(String path, int code, byte[] body) {
        // Replacing an existing path's entry changes what later requests get, which is how one
        // test serves several version.json bodies in turn.
        replies.put(path, new Object[] {code, body});
    }

    /** Runs the main looper until the page's window.{fn} is called; returns that call's arguments. */
    private static String await(String fn) throws Exception {
        // Scripts come in the form "window.fn && window.fn(args);". The substring drops the head
        // and the trailing ");", so "window.onUpdateError && window.onUpdateError(\"x\", false);"
        // yields "\"x\", false".
        String head = "window." + fn + " && window." + fn + "(";
        // Polls for up to 15 seconds, idling the main looper every 10 ms so callbacks posted from
        // background work get run. The first match in the list wins, which is why tests clear
        // scripts before each new step.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : ShadowScriptWebView.scripts) {
                if (script.startsWith(head)) return script.substring(head.length(), script.length() - 2);
            }
        }
        throw new AssertionError(fn + " was not called; scripts: " + ShadowScriptWebView.scripts);
    }

    /** The build's aapt packages: this app's own, and the same one renamed to another package. */
    private static byte[] apk(String name) throws Exception {
        Properties config = new Properties();
        try (InputStream in = UpdateTest.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File own = new File(config.getProperty("android_resource_apk"));
        // A null name gives the app's own package; any other name is read from the same directory,
        // e.g. "other-package.ap_".
        return Files.readAllBytes(name == null ? own.toPath() : new File(own.getParentFile(), name).toPath());
    }

    private static String sha256(byte[] data) throws Exception {
        // Produces lower-case hex; the install test upper-cases it so the download's comparison
        // must ignore case.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private byte[] read(String uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void checkUpdateReportsAvailableNotAvailableOrTheServerError() throws Exception {
        // The changelog holds quotes and Cyrillic to check that both survive the trip into the
        // page's JSON argument.
        String json = new JSONObject().put("versionCode", 10401).put("versionName", "1.4.1")
                .put("changelog", "Новый \"режим\"").put("apkUrl", base + "/update.apk").put("sha256", "ab12").toString();
        serve("/version.json", 200, json.getBytes(StandardCharsets.UTF_8));
        bridge.checkUpdate();
        JSONObject update = new JSONObject(await("onUpdateAvailable"));
        assertEquals("1.4.1", update.getString("versionName"));
        assertEquals(10401, update.getInt("versionCode"));
        assertEquals("Новый \"режим\"", update.getString("changelog"));
        assertEquals(base + "/update.apk", update.getString("downloadUrl"));
        assertEquals("ab12", update.getString("sha256"));

        // Only a code above 10400 counts as an update: both 10400 and 10399 report not available,
        // with the installed name "1.4.0".
        for (int code : new int[] {10400, 10399}) {
            ShadowScriptWebView.scripts.clear();
            serve("/version.json", 200, json.replace("10401", String.valueOf(code)).getBytes(StandardCharsets.UTF_8));
            bridge.checkUpdate();
            assertEquals("\"1.4.0\", false", await("onUpdateNotAvailable"));
        }

        ShadowScriptWebView.scripts.clear();
        serve("/version.json", 500, "down".getBytes(StandardCharsets.UTF_8));
        bridge.checkUpdate();
        // A non-200 reply becomes an error message carrying the status code.
        assertEquals("\"Сервер ответил кодом: 500\", false", await("onUpdateError"));
    }

    @Test
    public void downloadRefusesAWrongChecksumAnotherPackageOrACutShortFile() throws Exception {
        File apk = new File(activity.getCacheDir(), "update.apk");
        byte[] own = apk(null);
        byte[] other = apk("other-package.ap_");
        // The server closes the connection after 5000 of the 100000 bytes it announced.
        server.createContext("/cut.apk", exchange -> {
            exchange.sendResponseHeaders(200, 100_000);
            exchange.getResponseBody().write("P".repeat(5000).getBytes(StandardCharsets.US_ASCII));
            exchange.close();
        });
        bridge.startDownloadUpdate(base + "/cut.apk", "");
        // The message reports bytes received against bytes announced, and the partial file must
        // not be left in the cache.
        assertEquals("\"Загрузка прервана: 5000 из 100000 байт\"", await("onDownloadError"));
        assertFalse(apk.exists());

        ShadowScriptWebView.scripts.clear();
        serve("/update.apk", 200, own);
        // The app's own package is sent with the other package's hash, so only the checksum can
        // fail here.
        bridge.startDownloadUpdate(base + "/update.apk", sha256(other));
        assertEquals("\"Контрольная сумма SHA-256 не совпала!\"", await("onDownloadError"));
        assertFalse(apk.exists());

        ShadowScriptWebView.scripts.clear();
        serve("/update.apk", 200, other);
        // Here the hash matches but the package ID differs, so the package check must refuse the
        // file.
        bridge.startDownloadUpdate(base + "/update.apk", sha256(other));
        assertEquals("\"Пакет имеет неверный ID приложения!\"", await("onDownloadError"));
        assertFalse(apk.exists());
        // None of the three refusals may report success or launch any activity.
        assertFalse(ShadowScriptWebView.scripts.toString().contains("onUpdateDownloaded()"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadedApkGoesToTheInstallerThroughTheProvider() throws Exception {
        byte[] own = apk(null);
        serve("/update.apk", 200, own);
        bridge.startDownloadUpdate(base + "/update.apk", sha256(own).toUpperCase());
        await("onUpdateDownloaded");
        // The last progress event reports 100 percent, with received and total both equal to the
        // file length.
        assertTrue(ShadowScriptWebView.scripts.contains(
                "window.onUpdateProgress && window.onUpdateProgress(100, " + own.length + ", " + own.length + ");"));
        // Installs from unknown sources are not allowed (the default): the settings screen opens instead.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.melvotix.vpn"), settings.getData());
        // After opening the settings screen, the page also gets an error asking the user to allow
        // installs.
        assertTrue(await("onDownloadError").startsWith("\"Разрешите установку"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are permitted, a retry starts the installer instead.
        bridge.installDownloadedApk();
        // Idling runs any work the call posted to the main looper before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse(PROVIDER + "update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes read back through the provider must equal the served package exactly.
        assertArrayEquals(own, read(install.getDataString()));
    }

    @Test
    public void providerRefusesAMissingFileOrAPath() throws Exception {
        // The preferences file sits beside the cache directory and is the target of the traversal
        // names below.
        File prefs = new File(activity.getCacheDir(), "../shared_prefs/melvotix_prefs.xml");
        assertTrue(prefs.exists());
        // A real update.apk in the cache means "..%2Fcache%2Fupdate.apk" reaches an existing file
        // by a path and must still be refused, not just reported missing.
        Files.write(new File(activity.getCacheDir(), "update.apk").toPath(), new byte[] {1});
        for (String name : new String[] {"missing.apk", "..%2Fshared_prefs%2Fmelvotix_prefs.xml", "%2E%2E", "..%2Fcache%2Fupdate.apk"}) {
            try {
                // Each name must fail with FileNotFoundException; any other exception escapes and
                // fails the test.
                read(PROVIDER + name);
                fail(name + " was served");
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
