package com.melvotix.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.obnolin.ObnoLinVpnService;

import java.io.IOException;

public class MelvotixVpnService extends VpnService {

    private static final String TAG = "MelvotixVpnService";

    public static final String ACTION_CONNECT        = "com.melvotix.vpn.CONNECT";
    public static final String ACTION_DISCONNECT     = "com.melvotix.vpn.DISCONNECT";
    public static final String ACTION_STATE_CHANGED  = "com.melvotix.vpn.STATE_CHANGED";

    public static final String EXTRA_TRANSPORT      = "extra_transport";
    public static final String EXTRA_IS_CONNECTED   = "is_connected";
    public static final String EXTRA_UPTIME_SECONDS = "uptime_seconds";
    public static final String EXTRA_TRAFFIC_BYTES  = "traffic_bytes";
    public static final String EXTRA_SPEED_BPS      = "speed_bps";
    public static final String EXTRA_PING           = "ping_ms";
    public static final String EXTRA_TG_ONLY        = "tg_only";
    public static final String EXTRA_TG_SECONDS_LEFT= "tg_seconds_left";

    /**
     * Daily Telegram-only allowance in seconds, 20 × 60 = 1200; the ticker spends one unit per
     * tick.
     */
    public static final int DAILY_TG_QUOTA_SECONDS = 20 * 60;
    public static final String PREF_TG_ONLY_MODE = "tg_only_mode";
    public static final String PREF_TG_QUOTA_DATE = "tg_quota_date";
    public static final String PREF_TG_QUOTA_USED = "tg_quota_used_seconds";

    public static final String CHANNEL_ID = "melvotix_vpn_status_v2";
    public static final int NOTIF_ID = 2002;

    private ParcelFileDescriptor vpnInterface = null;
    /**
     * Bound to the main looper, so establishVpn, the stats ticker and network resets all run on
     * one thread, and stopVpn can cancel all of them with removeCallbacksAndMessages.
     */
    private Handler statsHandler = new Handler(Looper.getMainLooper());
    private long startTime = 0;
    /**
     * Total byte count seen at the previous tick; each tick subtracts it from the new total to get
     * a per-second rate.
     */
    private long lastBytes = 0;

    private volatile int currentPing = 0;
    private String currentTransport = "warp";
    /**
     * Static and volatile so UI code can read the state through isServiceRunning and isConnecting
     * without binding to the service.
     */
    private static volatile boolean isRunning = false;
    private static volatile boolean connecting = false;

    /**
     * Raised by every start and every stop; queued start-up code compares it with the value it
     * captured and returns if they differ.
     */
    private int generation;
    private Thread worker;
    private LocalEngine localEngine;
    private ConnectivityManager connectivity;

    public static boolean isServiceRunning() {
        return isRunning;
    }

    public static boolean isConnecting() {
        return connecting;
    }

    /**
     * Reset is posted to the main looper rather than run on the callback thread, so it never races
     * with stopVpn clearing localEngine.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) {
            statsHandler.post(() -> {
                if (localEngine != null) localEngine.resetNetwork();
            });
        }
        @Override public void onLost(Network network) {
            statsHandler.post(() -> {
                if (localEngine != null) localEngine.resetNetwork();
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Registered for the whole service lifetime and paired with the unregister in onDestroy.
        connectivity.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A disconnect returns at once; START_NOT_STICKY means the system will not restart the
            // service after killing it.
            if (ACTION_DISCONNECT.equals(action)) {
                stopVpn();
                return START_NOT_STICKY;
            } else if (ACTION_CONNECT.equals(action)) {
                currentTransport = intent.getStringExtra(EXTRA_TRANSPORT);
                // A connect intent without a transport extra falls back to "warp".
                if (currentTransport == null) currentTransport = "warp";
                startVpn();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // unregisterNetworkCallback throws if the callback is not registered, so the failure is
        // swallowed and stopVpn still runs.
        try { connectivity.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        stopVpn();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        stopVpn();
        super.onRevoke();
    }

    /**
     * Begins a connection and returns without waiting. A start while already running or connecting
     * only rebroadcasts the current state, so repeated taps never build a second tunnel.
     */
    private void startVpn() {
        if (isRunning || connecting) {
            broadcastState(isRunning);
            return;
        }
        // Clears Telegram-only mode before every start, so establishVpn reads false for that flag
        // after any start made here.
        getSharedPreferences("melvotix_prefs", MODE_PRIVATE)
                .edit().putBoolean(PREF_TG_ONLY_MODE, false).apply();
        connecting = true;
        // Captures the generation for this attempt; if stopVpn runs before the queued
        // establishVpn, the numbers differ and that establishVpn is skipped.
        final int myGeneration = ++generation;
        String localMode = getSharedPreferences("melvotix_prefs", MODE_PRIVATE)
                .getString("local_mode", "auto");
        // Replaces the whole diagnostics log with a one-line header, so each connection attempt
        // starts a new log.
        getSharedPreferences("melvotix_prefs", MODE_PRIVATE).edit()
                .putString("vpn_diagnostics", "MelvotixVPN 1.4.0 local / "
                        + android.os.Build.VERSION.RELEASE + " / "
                        + android.os.Build.SUPPORTED_ABIS[0] + " [" + localMode + "]")
                .apply();
        // Goes into the foreground before any slow work, with an "in progress" notification.
        startForeground(NOTIF_ID, buildNotification("Подключение VPN…"));
        diagnostic("Подготовка подключения (" + localMode + ")");
        diagnostic("Локальный транспорт. IP сайта и TLS-сертификат остаются исходными.");

        // The worker only posts establishVpn to the main looper; the tunnel is built on the main
        // thread, and the catch here covers only a failure to post.
        worker = new Thread(() -> {
            try {
                statsHandler.post(() -> {
                    if (myGeneration != generation) return;
                    establishVpn();
                });
            } catch (Exception e) {
                statsHandler.post(() -> {
                    if (myGeneration != generation) return;
                    connecting = false;
                    diagnostic(e.getMessage() == null ? "Ошибка локального транспорта" : e.getMessage());
                    stopVpn();
                });
            }
        }, "LocalConnect");
        worker.start();
    }

    /**
     * Turns a per-tick byte delta and a byte total into notification text, dividing by 1048576,
     * not 1000000. Example: speedBps 1048576 gives 1048576 × 8 / 1048576 = 8.0, and trafficBytes
     * 6291456 gives 6.
     */
    private String formatStats(long speedBps, long trafficBytes) {
        double speedMbps = (speedBps * 8.0) / 1048576.0;
        long totalMb = trafficBytes / (1024 * 1024);
        return String.format(java.util.Locale.US, "TCP: %.1f Мбит/с • Трафик: %d МБ", speedMbps, totalMb);
    }

    /**
     * Full teardown, used for user disconnects, revocation, destruction and every failure path.
     * The generation bump makes queued start-up code return. Removing all handler callbacks also
     * ends the stats ticker. The engines are stopped before the interface is closed, and stopSelf
     * runs last.
     */
    private synchronized void stopVpn() {
        isRunning = false;
        connecting = false;
        generation++;
        if (localEngine != null) {
            localEngine.stop();
            localEngine = null;
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        currentPing = 0;
        statsHandler.removeCallbacksAndMessages(null);
        ObnoLinVpnService.stop();
        LocalSocksServer.stop();
        if (vpnInterface != null) {
            // After a successful start the descriptor has already been detached to the native
            // engine, so this close then releases only the wrapper.
            try { vpnInterface.close(); } catch (Exception ignored) {}
            vpnInterface = null;
        }
        broadcastState(false);
        try { stopForeground(true); } catch (Exception ignored) {}
        stopSelf();
        Log.i(TAG, "MelvotixVPN tunnel stopped");
    }

    /**
     * Builds the tunnel on the main looper. Any exception thrown inside is caught at the end and
     * turned into a diagnostic plus stopVpn, which also undoes a half-finished start.
     */
    private synchronized void establishVpn() {
        if (isRunning) {
            broadcastState(true);
            return;
        }
        try {
            SharedPreferences prefs = getSharedPreferences("melvotix_prefs", MODE_PRIVATE);
            boolean tgOnly = prefs.getBoolean(PREF_TG_ONLY_MODE, false);
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    .format(new java.util.Date());
            String date = prefs.getString(PREF_TG_QUOTA_DATE, "");
            int used = prefs.getInt(PREF_TG_QUOTA_USED, 0);
            // The quota resets when the stored date differs from today's yyyy-MM-dd string; an
            // empty stored date counts as a new day.
            if (!today.equals(date)) {
                prefs.edit().putString(PREF_TG_QUOTA_DATE, today)
                        .putInt(PREF_TG_QUOTA_USED, 0).apply();
                used = 0;
            }
            if (tgOnly && used >= DAILY_TG_QUOTA_SECONDS) {
                diagnostic("Дневной лимит Telegram исчерпан");
                stopVpn();
                return;
            }
            startForeground(NOTIF_ID, buildNotification("Локальная обработка соединений"));

            String localMode = prefs.getString("local_mode", "auto");
            // Maps the local_mode preference to the engine's integer mode: direct 1, record 2,
            // split 3, and anything else, including the default "auto", 0.
            int mode = "direct".equals(localMode) ? 1
                    : "record".equals(localMode) ? 2
                    : "split".equals(localMode) ? 3
                    : 0;
            localEngine = new LocalEngine();
            // The local engine must be listening before the TUN exists, because the native engine
            // configured below connects to port 1080.
            if (!localEngine.start(this, mode)) {
                throw new IOException("Локальный порт 1080 или ядро недоступны");
            }

            Builder builder = new Builder();
            // The MTU of 1280 matches the mtu line in the native engine's config, so both ends
            // agree on packet size.
            builder.addAddress("10.0.0.2", 24)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("1.0.0.1")
                    .addDnsServer("8.8.8.8")
                    .setMtu(1280);
            // True only in normal mode with split tunnelling on and set to "include". In that case
            // this package must not be disallowed, because VpnService.Builder rejects mixing
            // allowed and disallowed applications.
            boolean splitInclude = !tgOnly && prefs.getBoolean("split_tunnel_enabled", true) &&
                    "include".equals(prefs.getString("split_tunnel_mode", "exclude"));
            int allowedAppCount = 0;
            // In every other case the app's own sockets bypass the tunnel instead of being routed
            // back into it.
            if (!splitInclude) builder.addDisallowedApplication(getPackageName());

            // Telegram-only mode routes just these fixed IPv4 blocks; all other traffic keeps the
            // normal network.
            if (tgOnly) {
                builder.setSession("MelvotixVPN TG-Gate (20 мин)");
                String[][] telegramRoutes = {
                        {"91.108.4.0","22"},{"91.108.8.0","22"},{"91.108.12.0","22"},
                        {"91.108.16.0","22"},{"91.108.56.0","22"},
                        {"149.154.160.0","20"},{"149.154.164.0","22"},{"149.154.168.0","22"},
                        {"149.154.172.0","22"},{"185.76.151.0","24"}
                };
                for (String[] route : telegramRoutes) {
                    // A bad entry is skipped alone, so the remaining routes are still added.
                    try { builder.addRoute(route[0], Integer.parseInt(route[1])); } catch (Exception ignored) {}
                }
            } else {
                builder.setSession("MelvotixVPN SUNRISE");
                // The default route sends all IPv4 traffic from allowed apps into the tunnel.
                builder.addRoute("0.0.0.0", 0);
                try {
                    if (prefs.getBoolean("split_tunnel_enabled", true)) {
                        String splitMode = prefs.getString("split_tunnel_mode", "exclude");
                        String listJson = prefs.getString("split_tunnel_packages", null);
                        java.util.List<String> pkgs = new java.util.ArrayList<>();
                        // A missing, blank or "[]" package list falls back to the built-in list
                        // below.
                        if (listJson == null || listJson.trim().isEmpty() || listJson.equals("[]")) {
                            pkgs.addAll(java.util.Arrays.asList(
                                    "ru.rostel",
                                    "ru.gosuslugi.auto",
                                    "com.gnivts.selfemployed",
                                    "ru.sberbankmobile",
                                    "com.idamob.tinkoff.android",
                                    "ru.alfabank.mobile.android",
                                    "ru.vtb24.mobilebanking.android",
                                    "ru.raiffeisennews",
                                    "ru.sovcomcard.halva.v1",
                                    "ru.gazprombank.android.mobilebank.app",
                                    "ru.ozon.app.android",
                                    "com.wildberries.ru",
                                    "ru.yandex.market",
                                    "ru.sbermegamarket.app",
                                    "com.avito.android",
                                    "ru.yandex.taxi",
                                    "ru.instamart",
                                    "ru.dublgis.dgismobile",
                                    "ru.yandex.yandexmaps",
                                    "com.vkontakte.android",
                                    "ru.yandex.music",
                                    "ru.kinopoisk"
                            ));
                        } else {
                            // A parse failure keeps any packages read before the bad element.
                            try {
                                org.json.JSONArray arr = new org.json.JSONArray(listJson);
                                for (int i = 0; i < arr.length(); i++) pkgs.add(arr.getString(i));
                            } catch (Exception ignored) {}
                        }

                        android.content.pm.PackageManager pm = getPackageManager();
                        for (String pkg : pkgs) {
                            try {
                                // getPackageInfo throws for apps that are not installed, which
                                // skips them; the builder would also reject unknown packages.
                                pm.getPackageInfo(pkg, 0);
                                if ("include".equals(splitMode)) {
                                    // Only installed packages other than this app are counted, and
                                    // that count drives the check below.
                                    if (!pkg.equals(getPackageName())) { builder.addAllowedApplication(pkg); allowedAppCount++; }
                                } else {
                                    builder.addDisallowedApplication(pkg);
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Split tunneling error: " + e.getMessage());
                }
            }

            // With no allowed application at all, Android would route every app through the VPN,
            // so an empty include list is refused.
            if (splitInclude && allowedAppCount == 0) {
                throw new IOException("Выберите хотя бы одно установленное приложение для VPN");
            }

            // establish returns null when the app lacks VPN permission or that permission was
            // revoked.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                throw new IOException("Android не создал VPN-интерфейс");
            }

            // Start the native packet engine only after the TUN descriptor exists.
            if (vpnInterface != null) {
                java.io.File configFile = new java.io.File(getCacheDir(), "tproxy.conf");
                String config = "mtu=1280\n"
                        + "upstream-protocol=socks5\n"
                        + "socks5-address=127.0.0.1\n"
                        + "socks5-port=1080\n"
                        + "socks5-udp=udp\n"
                        + "log-file=" + new java.io.File(getCacheDir(), "hev.log").getAbsolutePath() + "\n"
                        + "log-level=warn\n"
                        + "task-stack-size=262144\n";
                try (java.io.FileOutputStream output = new java.io.FileOutputStream(configFile)) {
                    output.write(config.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                // detachFd hands ownership of the raw descriptor to native code, so closing
                // vpnInterface later does not close the fd the engine is using.
                int fd = vpnInterface.detachFd();
                if (!ObnoLinVpnService.start(configFile.getAbsolutePath(), fd)) {
                    // On native start failure the fd is adopted back just to close it, because
                    // nothing else still owns it.
                    try { ParcelFileDescriptor.adoptFd(fd).close(); } catch (Exception ignored) {}
                    throw new IOException("Не удалось запустить нативный VPN-движок");
                }
                Log.i(TAG, "Native tun2socks engine started on fd " + fd);
            }

            // Running state is set only after every step has succeeded; startTime and lastBytes
            // restart so uptime and the first speed sample begin at zero.
            connecting = false;
            isRunning = true;
            startTime = System.currentTimeMillis();
            lastBytes = 0;
            startStatsTicker();
            broadcastState(true);
            diagnostic("Локальный TUN запущен; это не подтверждение доступности сайтов. Стратегия: " + localMode);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start VPN service", e);
            connecting = false;
            diagnostic("Ошибка VPN: " + e.getMessage());
            stopVpn();
        }
    }

    private void startStatsTicker() {
        // Schedules itself every 1000 ms on the main looper until isRunning is false or stopVpn
        // removes all callbacks. tickerCount counts ticks for this connection only.
        statsHandler.postDelayed(new Runnable() {
            private int tickerCount = 0;
            @Override
            public void run() {
                if (!isRunning) return;
                // A dead or cleared engine ends the session instead of showing stale numbers.
                if (localEngine == null || !localEngine.isAlive()) {
                    diagnostic("Локальный движок остановился. Подключитесь повторно.");
                    stopVpn();
                    return;
                }
                tickerCount++;
                long uptime = (System.currentTimeMillis() - startTime) / 1000;
                long[] counters = localEngine.counters();
                // Elements 0 and 1 of the counter array are added into the traffic total; elements
                // 2 to 6 go only into the diagnostic line written every 15 ticks.
                long traffic = counters[0] + counters[1];
                if (tickerCount % 15 == 0) {
                    diagnostic("Потоки=" + counters[2] + "; TLS обработано=" + counters[3]
                            + "; ServerHello=" + counters[4] + "; ошибки=" + counters[5]
                            + "; UDP=" + counters[6]);
                }
                // Bytes since the previous tick, about one second earlier, used as bytes per
                // second and never negative. Example: 5242880 then 6291456 gives 1048576.
                long speed = Math.max(0L, traffic - lastBytes);
                lastBytes = traffic;

                SharedPreferences tgPrefs = getSharedPreferences("melvotix_prefs", MODE_PRIVATE);
                boolean tgOnly = tgPrefs.getBoolean(PREF_TG_ONLY_MODE, false);
                int tgLeft = DAILY_TG_QUOTA_SECONDS;
                if (tgOnly) {
                    String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                            .format(new java.util.Date());
                    String date = tgPrefs.getString(PREF_TG_QUOTA_DATE, "");
                    int used = tgPrefs.getInt(PREF_TG_QUOTA_USED, 0);
                    if (!today.equals(date)) {
                        tgPrefs.edit().putString(PREF_TG_QUOTA_DATE, today)
                                .putInt(PREF_TG_QUOTA_USED, 0).apply();
                        used = 0;
                    }
                    // Each tick charges one second and saves it at once, so the count survives a
                    // restart. Example: used 1199 becomes 1200, tgLeft becomes 0 and the session
                    // stops.
                    used += 1;
                    tgPrefs.edit().putInt(PREF_TG_QUOTA_USED, used).apply();
                    tgLeft = Math.max(0, DAILY_TG_QUOTA_SECONDS - used);
                    if (tgLeft <= 0) {
                        stopVpn();
                        return;
                    }
                }
                // setPackage limits the broadcast to this app's own receivers.
                Intent stats = new Intent(ACTION_STATE_CHANGED);
                stats.setPackage(getPackageName());
                stats.putExtra(EXTRA_IS_CONNECTED, true);
                stats.putExtra(EXTRA_UPTIME_SECONDS, uptime);
                stats.putExtra(EXTRA_TRAFFIC_BYTES, traffic);
                stats.putExtra(EXTRA_SPEED_BPS, speed);
                stats.putExtra(EXTRA_PING, currentPing);
                stats.putExtra(EXTRA_TG_ONLY, tgOnly);
                stats.putExtra(EXTRA_TG_SECONDS_LEFT, tgLeft);
                sendBroadcast(stats);

                if (tgOnly) {
                    // Shows the remaining quota as mm:ss; tgLeft 75 gives "01:15".
                    updateNotification(String.format(java.util.Locale.US,
                            "Telegram-Gate: осталось %02d:%02d", tgLeft / 60, tgLeft % 60));
                } else {
                    updateNotification(formatStats(speed, traffic));
                }
                statsHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Sends a state snapshot with zeroed uptime, traffic and speed, plus the connecting flag and
     * the last diagnostic message. The remaining Telegram time is read from the stored count
     * without any date check.
     */
    private void broadcastState(boolean connected) {
        SharedPreferences p = getSharedPreferences("melvotix_prefs", MODE_PRIVATE);
        boolean tgOnly = p.getBoolean(PREF_TG_ONLY_MODE, false);
        int tgLeft = Math.max(0, DAILY_TG_QUOTA_SECONDS -
                p.getInt(PREF_TG_QUOTA_USED, 0));
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_IS_CONNECTED, connected);
        intent.putExtra("connecting", connecting);
        intent.putExtra("message", p.getString("vpn_message", ""));
        intent.putExtra(EXTRA_UPTIME_SECONDS, 0L);
        intent.putExtra(EXTRA_TRAFFIC_BYTES, 0L);
        intent.putExtra(EXTRA_SPEED_BPS, 0L);
        intent.putExtra(EXTRA_TG_ONLY, tgOnly);
        intent.putExtra(EXTRA_TG_SECONDS_LEFT, tgLeft);
        sendBroadcast(intent);
    }

    private void diagnostic(String message) {
        SharedPreferences p = getSharedPreferences("melvotix_prefs", MODE_PRIVATE);
        String log = p.getString("vpn_diagnostics", "");
        String time = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date());
        // Appends a time-stamped line and keeps only the last 10000 characters, so the log size is
        // bounded while the newest lines survive.
        log += "\n" + time + " " + message;
        if (log.length() > 10000) log = log.substring(log.length() - 10000);
        // The same message is also stored as vpn_message, which broadcastState sends to the UI.
        p.edit().putString("vpn_diagnostics", log).putString("vpn_message", message).apply();
        broadcastState(isRunning);
    }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The two PendingIntents use request codes 0 and 1 so they stay separate; FLAG_IMMUTABLE
        // is required for PendingIntents on newer Android releases.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent disconnect = new Intent(this, MelvotixVpnService.class);
        disconnect.setAction(ACTION_DISCONNECT);
        // The action button sends ACTION_DISCONNECT back to this service, which reaches stopVpn
        // through onStartCommand.
        PendingIntent disconnectPi = PendingIntent.getService(this, 1, disconnect,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(isRunning ? "MelvotixVPN: Cloudflare" : "MelvotixVPN: подключение")
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setShowWhen(true)
                .setWhen(startTime > 0 ? startTime : System.currentTimeMillis())
                .addAction(new Notification.Action.Builder(null, "🔴 ОТКЛЮЧИТЬ", disconnectPi).build());

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        return builder.build();
    }

    /**
     * Must run before any startForeground call, which is why onCreate calls it; the notifications
     * built here all refer to CHANNEL_ID.
     */
    private void createNotificationChannel() {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "MelvotixVPN Состояние защиты",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Уведомление активного туннеля и быстрое управление");
        ch.setShowBadge(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /**
     * Reposts under NOTIF_ID, replacing the foreground notification in place rather than adding a
     * new one.
     */
    private void updateNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
    }
}
