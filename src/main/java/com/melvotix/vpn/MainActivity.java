/*
 * Hosts a single-page UI, loaded from bundled assets into a WebView, and links it to the VPN
 * service, the preferences, the update checker and a few device features. The page calls methods
 * on the object exposed as "Android". Most of these methods post work to the main-thread handler,
 * read or write the shared preferences, or send intents to MelvotixVpnService. Results go back to
 * the page by evaluating window.* functions from three places: the update listener, the
 * state-change broadcast receiver, and onPageFinished. The isConnected and pageLoaded fields are
 * shared by the bridge, the receiver and the page client, and receiver updates are dropped until
 * pageLoaded turns true.
 */
package com.melvotix.vpn;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Preference file and key names; the same keys are read back by getInitialState, so the page's
     * saved toggles survive restarts.
     */
    private static final String PREFS_NAME = "melvotix_prefs";
    private static final String KEY_AUTO_CONNECT = "auto_connect_on_launch";
    private static final String KEY_KILL_SWITCH = "kill_switch_enabled";
    private static final String KEY_SECURE_DNS = "secure_dns_enabled";
    private static final String KEY_IS_DARK = "is_dark_theme";
    /**
     * While false, telegramAuth stays null, so every auth-related bridge method and lifecycle hook
     * below becomes a no-op.
     */
    private static final boolean AUTH_ENABLED = false;
    /**
     * Matched in onActivityResult to recognise the result of the system VPN consent screen among
     * other activity results.
     */
    private static final int VPN_REQUEST_CODE = 1001;

    /**
     * Bridge methods run on a WebView background thread, so anything that touches the WebView, the
     * window or toasts is posted here to the main looper.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    WebView webView;
    /**
     * Last known connection state: seeded from the service in onCreate, then overwritten by each
     * state broadcast and cleared by handleToggleVpn when stopping.
     */
    boolean isConnected = false;
    private SharedPreferences prefs;
    private boolean isDarkTheme = true;
    private Vibrator vibrator;
    private TelegramAuth telegramAuth;
    private UpdateManager updateManager;
    /**
     * Set true on the first onPageFinished and never reset; until then, receiver updates and
     * user-verified callbacks are dropped because the page's functions may not exist yet.
     */
    boolean pageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        // Clean up expired or legacy auth data
        try {
            // A missing entry parses as "{}", so authVersion reads 0 and expiresAt reads 0; both
            // checks are then true and the removal is harmless. Stored times are in seconds, so a
            // record with authVersion 2 and expiresAt 100 seconds in the past is removed.
            org.json.JSONObject old = new org.json.JSONObject(prefs.getString("auth_user_json", "{}"));
            boolean isLegacy = old.optInt("authVersion") != 2;
            boolean isExpired = old.optLong("expiresAt") <= System.currentTimeMillis() / 1000;
            if (isLegacy || isExpired) {
                prefs.edit().remove("auth_user_json").apply();
            }
        } catch (Exception ignored) {
            // Unparseable JSON lands here and is removed as well, so later readers never see a
            // malformed auth record.
            prefs.edit().remove("auth_user_json").apply();
        }
        
        // Reset Tg-only mode on start
        prefs.edit().putBoolean("tg_only_mode", false).apply();
        
        // Dark is the default until the page calls setTheme.
        isDarkTheme = prefs.getBoolean(KEY_IS_DARK, true);
        // Reopening the activity while the service is already running shows the connected state
        // without waiting for a broadcast.
        isConnected = MelvotixVpnService.isServiceRunning();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (AUTH_ENABLED) telegramAuth = new TelegramAuth(this, this::notifyUserVerified);
        updateManager = new UpdateManager(this);
        // Every callback posts to the main thread and returns if the WebView is gone; the page
        // functions are guarded with "window.x &&", so a page without a handler ignores the call.
        updateManager.setListener(new UpdateManager.UpdateListener() {
            @Override
            public void onUpdateAvailable(String versionName, int versionCode, String changelog, String apkUrl, String sha256) {
                uiHandler.post(() -> {
                    if (webView == null) return;
                    try {
                        org.json.JSONObject obj = new org.json.JSONObject();
                        obj.put("versionName", versionName);
                        obj.put("versionCode", versionCode);
                        obj.put("changelog", changelog);
                        obj.put("downloadUrl", apkUrl);
                        obj.put("sha256", sha256);
                        // Building a JSONObject escapes the strings, so its toString() can be
                        // inlined directly as a JavaScript object literal argument.
                        webView.evaluateJavascript("window.onUpdateAvailable && window.onUpdateAvailable(" + obj.toString() + ");", null);
                    } catch (Exception ignored) {}
                });
            }

            @Override
            public void onUpdateNotAvailable(String currentVersion, boolean isManualCheck) {
                uiHandler.post(() -> {
                    if (webView == null) return;
                    // quote() turns the version into an escaped string literal, and the boolean is
                    // concatenated as the bare word true or false.
                    webView.evaluateJavascript("window.onUpdateNotAvailable && window.onUpdateNotAvailable(" + org.json.JSONObject.quote(currentVersion) + ", " + isManualCheck + ");", null);
                });
            }

            @Override
            public void onUpdateCheckFailed(String error, boolean isManualCheck) {
                uiHandler.post(() -> {
                    if (webView == null) return;
                    String safeError = org.json.JSONObject.quote(error);
                    webView.evaluateJavascript("window.onUpdateError && window.onUpdateError(" + safeError + ", " + isManualCheck + ");", null);
                });
            }

            @Override
            public void onDownloadProgress(int progress, long downloaded, long total) {
                uiHandler.post(() -> {
                    if (webView == null) return;
                    // Progress and byte counts are numeric, so they are concatenated as plain
                    // JavaScript number literals with no quoting.
                    webView.evaluateJavascript("window.onUpdateProgress && window.onUpdateProgress(" + progress + ", " + downloaded + ", " + total + ");", null);
                });
            }

            @Override
            public void onDownloadCompleted(java.io.File file) {
                uiHandler.post(() -> {
                    if (webView == null) return;
                    webView.evaluateJavascript("window.onUpdateDownloaded && window.onUpdateDownloaded();", null);
                });
            }

            @Override
            public void onDownloadFailed(String error) {
                uiHandler.post(() -> {
                    if (webView == null) return;
                    String safeError = org.json.JSONObject.quote(error);
                    webView.evaluateJavascript("window.onDownloadError && window.onDownloadError(" + safeError + ");", null);
                });
            }
        });

        // Dynamic status/navigation bar theme sync
        applyWindowTheme(isDarkTheme);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        configureWebView();
        // Loading is asynchronous; the initial status and message reach the page later, in
        // onPageFinished.
        webView.loadUrl("file:///android_asset/ui/index.html");

        // Register VPN state change receiver
        IntentFilter filter = new IntentFilter("com.melvotix.vpn.STATE_CHANGED");
        // From API 33, receivers registered at runtime must declare whether they are exported;
        // NOT_EXPORTED keeps other apps from sending this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vpnStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(vpnStateReceiver, filter);
        }
    }



    /**
     * Colors the status and navigation bars to match the theme and switches the status-bar icons
     * to dark ones on the light background.
     */
    private void applyWindowTheme(boolean dark) {
        Window window = getWindow();
        // Bar colors only take effect when the window draws the bar backgrounds itself and the
        // status bar is not translucent, so both flags are set before the colors.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        int barColor = dark ? Color.parseColor("#0e0e11") : Color.parseColor("#F5F5F7");
        window.setStatusBarColor(barColor);
        window.setNavigationBarColor(barColor);

        View decorView = window.getDecorView();
        // Starts from the current visibility bits so that only the light-status-bar bit is toggled
        // and any other flags are kept.
        int flags = decorView.getSystemUiVisibility();

        if (!dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Must run after webView is found and before loadUrl, so the bridge and the page client are in
     * place for the first page load.
     */
    private void configureWebView() {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // This background color is fixed and does not follow isDarkTheme.
        webView.setBackgroundColor(Color.parseColor("#0e0e11"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages never load plain-http subresources from an https origin.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Exposes the inner bridge under the global name Android, so the page calls
        // window.Android.toggleVpn() and so on.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Set before the pushes below so that broadcasts posted after this point also
                // reach the page.
                pageLoaded = true;
                // 1. Send initial VPN message
                String msg = prefs.getString("vpn_message", "");
                // Unlike the update callbacks, this call is not guarded, so the page must define
                // onVpnMessage; a missing stored message is sent as an empty string.
                webView.evaluateJavascript("window.onVpnMessage(" + org.json.JSONObject.quote(msg) + ");", null);

                // 2. Send initial status to SPA
                String initialStatus = isConnected ? "CONNECTED" : (MelvotixVpnService.isConnecting() ? "CONNECTING" : "DISCONNECTED");
                // isConnected wins; otherwise the service's connecting flag chooses between
                // CONNECTING and DISCONNECTED.
                webView.evaluateJavascript(
                        "window.onVpnStatusChanged('" + initialStatus + "');", null);

                // Auto-connect runs only when the preference is on and nothing is connected. The
                // 600 ms delay gives the page time to settle, and it goes through handleToggleVpn,
                // so the consent screen can still appear.
                if (prefs.getBoolean(KEY_AUTO_CONNECT, false) && !isConnected) {
                    uiHandler.postDelayed(() -> handleToggleVpn(), 600);
                }
            }
        });
    }

    public class WebAppInterface {
        @JavascriptInterface
        public String getInitialState() {
            try {
                // Single snapshot for the page at startup; its defaults (split tunnel on, mode
                // exclude, secure DNS on, mode auto) match the ones used by the other getters.
                org.json.JSONObject obj = new org.json.JSONObject();
                obj.put("isConnected", isConnected);
                obj.put("isDark", isDarkTheme);
                obj.put("autoConnect", prefs.getBoolean(KEY_AUTO_CONNECT, false));
                obj.put("killSwitch", prefs.getBoolean(KEY_KILL_SWITCH, false));
                obj.put("secureDns", prefs.getBoolean(KEY_SECURE_DNS, true));
                obj.put("isAuth", false);
                // JSONObject.put with a null value removes the key, so the page sees no authUser
                // field at all rather than a JSON null.
                obj.put("authUser", null);
                obj.put("tgOnlyMode", prefs.getBoolean("tg_only_mode", false));
                obj.put("vpnMode", prefs.getString("local_mode", "auto"));
                obj.put("autoErrorReporting", false);

                org.json.JSONObject tunnel = new org.json.JSONObject();
                tunnel.put("enabled", prefs.getBoolean("split_tunnel_enabled", true));
                tunnel.put("mode", prefs.getString("split_tunnel_mode", "exclude"));
                String pkgsStr = prefs.getString("split_tunnel_packages", "");
                if (!pkgsStr.isEmpty()) {
                    // Any failure parsing the stored package list sends the whole method to the
                    // catch, which returns an empty object, so the page must allow for missing
                    // fields.
                    tunnel.put("packages", new org.json.JSONArray(pkgsStr));
                } else {
                    tunnel.put("packages", null);
                }
                obj.put("splitTunnel", tunnel);

                return obj.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        @JavascriptInterface
        public void toggleVpn() {
            // Posted because handleToggleVpn touches the WebView and may start the consent
            // activity.
            uiHandler.post(() -> handleToggleVpn());
        }

        @JavascriptInterface
        public void logoutUser() {
            if (telegramAuth != null) telegramAuth.logout();
            // Either flag triggers a stop, so a service still running with a stale isConnected is
            // also shut down.
            if (isConnected || MelvotixVpnService.isServiceRunning()) {
                stopVpnService();
            }
            uiHandler.post(() -> {
                if (webView != null) {
                    webView.evaluateJavascript("window.onUserLoggedOut && window.onUserLoggedOut();", null);
                }
            });
        }


        @JavascriptInterface
        public String getUserAuth() {
            return null;
        }

        @JavascriptInterface
        public void setAutoErrorReporting(boolean enabled) {
            // Automatic error collection is disabled.
        }

        @JavascriptInterface
        public boolean isAutoErrorReportingEnabled() {
            return false;
        }

        @JavascriptInterface
        public void sendErrorReport() {
            // Reporting falls back to copying the stored diagnostics text to the clipboard.
            copyVpnDiagnostics();
        }

        @JavascriptInterface
        public void verifyUser(String payload) {
            if (telegramAuth != null) telegramAuth.startBot();
        }

        @JavascriptInterface
        public void loginTelegram() {
            if (telegramAuth != null) telegramAuth.startBot();
        }

        @JavascriptInterface
        public void loginTelegramNative() {
            if (telegramAuth != null) telegramAuth.start();
        }

        @JavascriptInterface
        public void openTelegramBot() {
            uiHandler.post(() -> {
                try {
                    // Tries the app's URI scheme first; if no activity handles it, startActivity
                    // throws and the web link below is used. NEW_TASK lets the target open in its
                    // own task.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=MelvotixVPNBOT"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // Fallback to HTTPS if telegram protocol handler is unavailable
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/MelvotixVPNBOT"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface
        public void setTgOnlyMode(boolean enabled) {
            prefs.edit().putBoolean("tg_only_mode", false).apply();
        }

        @JavascriptInterface
        public String getTgOnlyState() {
            try {
                boolean enabled = prefs.getBoolean("tg_only_mode", false);
                // The quota resets per calendar day: the device's local date is formatted with a
                // fixed locale so the key stays comparable. Usage counts only when the stored date
                // equals today; with a 1200-second budget, 300 used today leaves 900, any usage
                // from yesterday leaves 1200, and 1500 used clamps to 0.
                String todayKey = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
                String savedDate = prefs.getString("tg_quota_date", "");
                int usedSeconds = prefs.getInt("tg_quota_used_seconds", 0);
                int secondsLeft = Math.max(0, 20 * 60 - (todayKey.equals(savedDate) ? usedSeconds : 0));
                org.json.JSONObject obj = new org.json.JSONObject();
                obj.put("enabled", enabled);
                obj.put("secondsLeft", secondsLeft);
                return obj.toString();
            } catch (Exception e) {
                // The fallback reports the mode as off with a full daily budget.
                return "{\"enabled\":false,\"secondsLeft\":1200}";
            }
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            uiHandler.post(() -> {
                // A null clipboard service is skipped silently, so no toast is shown either.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("MelvotixVPN Node Info", text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MainActivity.this, "Скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void setVpnMode(String mode) {
            // Only the four listed modes are stored; any other value, including null, is ignored
            // and the previous mode stays in place.
            if (!Arrays.asList("auto", "direct", "record", "split").contains(mode))
                return;
            // Store locally
            prefs.edit().putString("local_mode", mode).apply();
        }

        @JavascriptInterface
        public String getVpnMode() {
            return prefs.getString("local_mode", "auto");
        }

        @JavascriptInterface
        public void copyVpnDiagnostics() {
            uiHandler.post(() -> {
                // Falls back to a fixed message when the service has never stored diagnostics.
                String diagnostics = prefs.getString("vpn_diagnostics", "Подключение ещё не запускалось");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("MelvotixVPN", diagnostics));
                Toast.makeText(MainActivity.this, "Диагностика скопирована", Toast.LENGTH_SHORT).show();
            });
        }

        @JavascriptInterface
        public void saveSetting(String key, boolean value) {
            // Writes any boolean key the page names; getInitialState reads back the auto-connect,
            // kill-switch and secure-DNS keys written this way.
            prefs.edit().putBoolean(key, value).apply();
        }

        @JavascriptInterface
        public void setTheme(boolean isDark) {
            // The field updates at once so getInitialState reflects it; the window flags must
            // change on the main thread, hence the post.
            isDarkTheme = isDark;
            prefs.edit().putBoolean(KEY_IS_DARK, isDark).apply();
            uiHandler.post(() -> applyWindowTheme(isDark));
        }

        @JavascriptInterface
        public void checkUpdate() {
            // UpdateManager results return through the listener set in onCreate, not as a return
            // value here.
            uiHandler.post(() -> updateManager.check(false));
        }

        @JavascriptInterface
        public void startDownloadUpdate(String apkUrl, String sha256) {
            uiHandler.post(() -> updateManager.startDownload(apkUrl, sha256));
        }

        @JavascriptInterface
        public void installDownloadedApk() {
            uiHandler.post(() -> updateManager.installLastDownloadedApk());
        }

        @JavascriptInterface
        public void vibrate(int duration) {
            if (vibrator != null && vibrator.hasVibrator()) {
                // The duration is in milliseconds; nothing runs on devices without a vibrator.
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }

        @JavascriptInterface
        public String getInstalledApps() {
            try {
                org.json.JSONArray apps = new org.json.JSONArray();
                PackageManager pm = getPackageManager();
                // Lists every visible application except this one and marks preinstalled system
                // apps, so the split-tunnel picker can group or hide them.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo appInfo : packages) {
                    // This app is left out because its own traffic is not meant to be chosen in
                    // the picker.
                    if (appInfo.packageName.equals(getPackageName()))
                        continue;

                    org.json.JSONObject appObj = new org.json.JSONObject();
                    appObj.put("packageName", appInfo.packageName);
                    appObj.put("name", pm.getApplicationLabel(appInfo).toString());
                    appObj.put("isSystem", (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    apps.put(appObj);
                }
                return apps.toString();
            } catch (Exception e) {
                return "[]";
            }
        }

        @JavascriptInterface
        public String getSplitTunnelConfig() {
            try {
                org.json.JSONObject conf = new org.json.JSONObject();
                // Same shape as splitTunnel in getInitialState; a null package list removes the
                // key, and the catch returns the defaults with an explicit null.
                conf.put("enabled", prefs.getBoolean("split_tunnel_enabled", true));
                conf.put("mode", prefs.getString("split_tunnel_mode", "exclude"));
                String pkgsStr = prefs.getString("split_tunnel_packages", "");
                if (!pkgsStr.isEmpty()) {
                    conf.put("packages", new org.json.JSONArray(pkgsStr));
                } else {
                    conf.put("packages", null);
                }
                return conf.toString();
            } catch (Exception e) {
                return "{\"enabled\":true,\"mode\":\"exclude\",\"packages\":null}";
            }
        }

        @JavascriptInterface
        public void saveSplitTunnel(boolean enabled, String mode, String packagesJson) {
            // Values are stored as given; a packagesJson that is not a JSON array makes both
            // getters above fall into their catch branches later.
            prefs.edit()
                .putBoolean("split_tunnel_enabled", enabled)
                    .putString("split_tunnel_mode", mode)
                .putString("split_tunnel_packages", packagesJson)
                .apply();
        }
        
    }

    /**
     * Any sign of activity means stop. isConnected is cleared and DISCONNECTED is shown before the
     * service confirms, and the later broadcast then corrects the state if needed.
     */
    private void handleToggleVpn() {
        if (MelvotixVpnService.isServiceRunning() || isConnected || MelvotixVpnService.isConnecting()) {
            isConnected = false;
            stopVpnService();
            // Inform UI immediately for responsiveness
            if (webView != null)
                webView.evaluateJavascript("window.onVpnStatusChanged('DISCONNECTED');", null);
        } else {
            // prepare returns an intent only when the user has not yet granted VPN consent; null
            // means the service can start at once.
            Intent vpnIntent = android.net.VpnService.prepare(this);
            if (vpnIntent != null) {
                startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
            } else {
                notifyJsConnecting();
                startVpnService();
            }
        }
    }

    /**
     * The null check happens before posting, so a WebView that is later torn down is still used by
     * the posted call.
     */
    private void notifyJsConnecting() {
        if (webView != null) {
            uiHandler.post(() -> webView.evaluateJavascript(
                    "window.onVpnStatusChanged('CONNECTING');", null));
        }
    }

    /**
     * The CONNECT action and the "local" transport extra are what the service receives;
     * startForegroundService is needed because the app may start the service while in the
     * background.
     */
    private void startVpnService() {
        Intent serviceIntent = new Intent(this, MelvotixVpnService.class);
        serviceIntent.setAction("com.melvotix.vpn.CONNECT");
        serviceIntent.putExtra("extra_transport", "local");
        startForegroundService(serviceIntent);
    }

    private void stopVpnService() {
        Intent serviceIntent = new Intent(this, MelvotixVpnService.class);
        serviceIntent.setAction("com.melvotix.vpn.DISCONNECT");
        // A plain startService delivers the DISCONNECT action to the already running service.
        startService(serviceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused or cancelled consent resets the page, which was never told CONNECTING on this
        // path.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                notifyJsConnecting();
                startVpnService();
            } else {
                Toast.makeText(this, "Разрешение на VPN отклонено", Toast.LENGTH_SHORT).show();
                if (webView != null)
                    webView.evaluateJavascript("window.onVpnStatusChanged('DISCONNECTED');", null);
            }
        }
    }

    private void notifyUserVerified(org.json.JSONObject obj) {
        // Verification events that arrive before the first page load are dropped, not queued.
        if (webView == null || !pageLoaded) return;
        webView.evaluateJavascript("window.onUserVerified(" + obj.toString() + ");", null);
    }

    /**
     * Reads every extra with a default so partial broadcasts still work. isConnected updates right
     * away, even before the page loads, so later toggles see it; the rest of the UI work is posted
     * and skipped until the page is ready.
     */
    private final android.content.BroadcastReceiver vpnStateReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.melvotix.vpn.STATE_CHANGED".equals(intent.getAction())) return;
            boolean isConn = intent.getBooleanExtra("is_connected", false);
            boolean isConnecting = intent.getBooleanExtra("connecting", false);
            String msg = intent.getStringExtra("message");
            long uptime = intent.getLongExtra("uptime_seconds", 0);
            long traffic = intent.getLongExtra("traffic_bytes", 0);
            long speed = intent.getLongExtra("speed_bps", 0);
            int ping = intent.getIntExtra("ping_ms", 0);
            boolean tgOnly = intent.getBooleanExtra("tg_only", false);
            // If the extra is missing, the Telegram quota defaults to the full 1200 seconds.
            int tgSecondsLeft = intent.getIntExtra("tg_seconds_left", 20 * 60);
            isConnected = isConn;
            uiHandler.post(() -> {
                if (!pageLoaded || webView == null) return;
                String status = isConn ? "CONNECTED" : (isConnecting ? "CONNECTING" : "DISCONNECTED");
                webView.evaluateJavascript("window.onVpnStatusChanged('" + status + "');", null);
                if (msg != null) {
                    webView.evaluateJavascript("window.onVpnMessage(" + org.json.JSONObject.quote(msg) + ");", null);
                }
                // The quota is pushed on every broadcast, but metrics only while connected, since
                // the counters mean nothing otherwise.
                webView.evaluateJavascript("window.onTgQuotaUpdated && window.onTgQuotaUpdated(" + tgSecondsLeft + ", " + tgOnly + ");", null);
                if (isConn) {
                    try {
                        org.json.JSONObject metrics = new org.json.JSONObject();
                        metrics.put("ping", ping);
                        metrics.put("uptimeSec", uptime);
                        metrics.put("trafficBytes", traffic);
                        metrics.put("speedBps", speed);
                        webView.evaluateJavascript("window.onMetricsUpdated(" + metrics.toString() + ");", null);
                    } catch (org.json.JSONException ignored) {}
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, and the exception is swallowed
        // so destroy always completes.
        try { unregisterReceiver(vpnStateReceiver); } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent so getIntent() returns this one, and passes its data URI to
        // the auth handler when auth is enabled.
        setIntent(intent);
        if (telegramAuth != null) telegramAuth.handle(intent.getData());
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
            // pauseTimers pauses JavaScript timers for every WebView in the process, so it is
            // paired with resumeTimers in onResume.
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
        if (telegramAuth != null) telegramAuth.resume();
    }
}
