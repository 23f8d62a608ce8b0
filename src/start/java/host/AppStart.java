package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.melvotix.vpn.MainActivity;
import com.melvotix.vpn.MelvotixVpnService;
import com.melvotix.vpn.R;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ShadowScriptWebView;
import stubs.ShadowVpnDeviceBuilder;

/**
 * Starts the app under Robolectric, doing the host's part and no more: it launches MainActivity
 * as the launcher would, finishes the page load as the WebView would, runs MelvotixVpnService for
 * each intent that the app starts it with, and stands in for the page's script, which reads bridge
 * calls from standard input (`name jsonArg…`, or `wait N`). It prints each script that the app
 * evaluates in the page, each toast, each started activity (reading a content: URI as the installer
 * would), the foreground notification's text, each VPN established and the clipboard's text.
 * `relaunch` opens the screen again as the launcher would; `notification` taps the notification's
 * action. Opening the unknown-sources settings allows installs, as the user there would.
 * MELVOTIX_UPDATE_URL becomes custom_update_url before the launch (this machine's port 8000 when
 * unset); the packages in MELVOTIX_APPS (comma-separated) are installed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static ServiceController<MelvotixVpnService> service;
    private static int startId;
    private static ActivityController<MainActivity> launch;
    private static MainActivity.WebAppInterface bridge;

    /** Runs the service for each intent that the app started it with: one instance while it runs. */
    public static MelvotixVpnService runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MelvotixVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        MelvotixVpnService running = service == null ? null : service.get();
        if (running != null && shadowOf(running).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        return running;
    }

    /** Lets the given real time pass with the main looper and the service running: the looper's
     * clock follows the real one. */
    public static void pass(long millis) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + millis;
        do {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            runServices();
            last = now;
        } while (last < end);
    }

    /** Stops the service as Android would when the app goes away. */
    public static void close() {
        if (service != null) service.destroy();
        service = null;
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String updateUrl = System.getenv("MELVOTIX_UPDATE_URL");
        app.getSharedPreferences("melvotix_prefs", Context.MODE_PRIVATE).edit().putString("custom_update_url",
                updateUrl != null ? updateUrl : "http://127.0.0.1:8000/version.json").commit();
        String apps = System.getenv("MELVOTIX_APPS");
        for (String name : apps == null ? new String[0] : apps.split(",")) {
            PackageInfo info = new PackageInfo();
            info.packageName = name.trim();
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ShadowVpnService.setPrepareResult(null);
        ShadowScriptWebView.listener = script -> System.out.println("page  " + script);
        launch();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = input.readLine();
            if (line != null && !line.isBlank()) call(line.trim());
            for (int i = 0; i < 4; i++) {
                pass(50);
                report(app);
            }
        } while (line != null);
        launch.pause().stop().destroy();
        close();
        pass(100);
        report(app);
    }

    /** Opens MainActivity as the launcher would and finishes its page load as the WebView would. */
    private static void launch() {
        launch = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        WebView web = launch.get().findViewById(R.id.web_view);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        bridge = (MainActivity.WebAppInterface) page.getJavascriptInterface("Android");
    }

    private static void call(String line) throws Exception {
        if (line.equals("relaunch")) {
            launch.pause().stop().destroy();
            launch();
            System.out.println("relaunched");
            return;
        }
        if (line.equals("notification")) {
            Notification shown = shownNotification(RuntimeEnvironment.getApplication());
            if (shown == null || shown.actions == null) System.out.println("no notification action");
            else {
                System.out.println("tap   " + shown.actions[0].title);
                shown.actions[0].actionIntent.send();
            }
            return;
        }
        String[] parts = line.split("\\s+", 2);
        List<Object> args = new ArrayList<>();
        JSONTokener tokens = new JSONTokener(parts.length > 1 ? parts[1] : "");
        while (tokens.more()) args.add(tokens.nextValue());
        if (parts[0].equals("wait")) {
            for (long left = ((Number) args.get(0)).longValue() * 1000; left > 0; left -= 200) {
                pass(Math.min(200, left));
                report(RuntimeEnvironment.getApplication());
            }
            return;
        }
        for (Method method : MainActivity.WebAppInterface.class.getMethods()) {
            if (!method.getName().equals(parts[0]) || method.getParameterCount() != args.size()) continue;
            Object[] values = args.toArray();
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                if (types[i] == int.class) values[i] = ((Number) values[i]).intValue();
                else if (types[i] == String.class) values[i] = String.valueOf(values[i]);
            }
            Object answer = method.invoke(bridge, values);
            System.out.println("call  " + line + (method.getReturnType() == void.class ? "" : " -> " + answer));
            return;
        }
        System.out.println("no bridge call " + parts[0] + " with " + args.size() + " arguments");
    }

    /** The service's foreground notification, or null. */
    public static Notification shownNotification(Context app) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MelvotixVpnService.NOTIF_ID);
    }

    private static int toasts;
    private static String notification = "";
    private static ShadowVpnDeviceBuilder vpn;
    private static String clip;

    private static void report(Application app) {
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            }
            Uri data = started.getData();
            String read = "";
            if (data != null && "content".equals(data.getScheme())) {
                try (InputStream in = app.getContentResolver().openInputStream(data)) {
                    read = " read " + in.readAllBytes().length + " bytes";
                } catch (Exception e) {
                    read = " read failed: " + e;
                }
            }
            System.out.println("start " + started.getAction() + " " + data + read);
        }
        ShadowVpnDeviceBuilder established = ShadowVpnDeviceBuilder.lastEstablished;
        if (established != null && established != vpn) {
            Object builder = ReflectionHelpers.getField(established, "realBuilder");
            Object config = ReflectionHelpers.getField(builder, "mConfig");
            System.out.println("vpn   " + ReflectionHelpers.getField(config, "session")
                    + (established.allowedApps.isEmpty() ? " disallowed " + established.disallowedApps
                    : " allowed " + established.allowedApps));
        }
        vpn = established;
        ClipData primary = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        String copied = primary == null ? null : String.valueOf(primary.getItemAt(0).getText());
        if (copied != null && !copied.equals(clip)) System.out.println("clip  " + copied);
        clip = copied;
        Notification shownNotification = shownNotification(app);
        String text = shownNotification == null ? ""
                : String.valueOf(shownNotification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (!text.equals(notification)) System.out.println("notif " + (text.isEmpty() ? "(none)" : text));
        notification = text;
    }
}
