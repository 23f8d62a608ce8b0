/*
 * Checks a JSON version manifest for a newer build, downloads the APK into the cache directory,
 * verifies it and hands it to the system installer. check and startDownload each do their network
 * work on a new background thread and post their results to the main looper through mainHandler. A
 * caller normally runs check, receives the APK URL and hash in onUpdateAvailable, and passes them
 * to startDownload. The fixed cache name update.apk ties together the download, the content URI in
 * installApk and the fallback in installLastDownloadedApk.
 */
package com.melvotix.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class UpdateManager {
    /**
     * Used only when no custom URL is stored under KEY_UPDATE_URL in the private preferences.
     */
    public static final String DEFAULT_UPDATE_URL = "https://203.0.113.10:8085/version.json";
    private static final String TAG = "MelvotixUpdate";
    private static final String PREFS_NAME = "melvotix_prefs";
    private static final String KEY_UPDATE_URL = "custom_update_url";

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read when each posted callback runs, not when it is posted, so a listener set later still
     * receives pending results; while it is null, results are dropped.
     */
    private UpdateListener listener;
    /**
     * Set only after the hash and package checks pass, and read by installLastDownloadedApk.
     */
    private File lastDownloadedApk;

    /**
     * Results of the background work in check and startDownload arrive on the main thread, but
     * failures from installApk are reported on whichever thread called it.
     */
    public interface UpdateListener {
        void onUpdateAvailable(String versionName, int versionCode, String changelog, String apkUrl, String sha256);
        void onUpdateNotAvailable(String currentVersionName, boolean isManual);
        void onUpdateCheckFailed(String errorMessage, boolean isManual);
        void onDownloadProgress(int percentage, long downloadedBytes, long totalBytes);
        void onDownloadCompleted(File apkFile);
        void onDownloadFailed(String errorMessage);
    }

    public UpdateManager(Activity activity) {
        this.activity = activity;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * manual does not change the check itself; it is only passed back in onUpdateNotAvailable and
     * onUpdateCheckFailed, so the listener can tell a user-started check from another.
     */
    public void check(final boolean manual) {
        new Thread(() -> {
            try {
                SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
                // A stored custom URL wins; if it is malformed, new URL throws and the catch below
                // reports it through onUpdateCheckFailed.
                String urlString = prefs.getString(KEY_UPDATE_URL, DEFAULT_UPDATE_URL);
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                conn.setRequestMethod("GET");
                // Caching is disabled and no-cache headers are sent so that a stale manifest is
                // not returned.
                conn.setUseCaches(false);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Pragma", "no-cache");
                conn.setRequestProperty("User-Agent", "MelvotixVPN-SecureClient");

                int code = conn.getResponseCode();
                // Only exactly 200 is accepted; any other code, including other 2xx codes, is
                // reported as a failure with the code in the message.
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        // readLine strips line breaks, which JSON parsing tolerates between
                        // tokens.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        reader.close();
                        conn.disconnect();
                    }

                    JSONObject json = new JSONObject(sb.toString());
                    // A missing versionCode defaults to 0, so such a manifest reports no update
                    // for any installed build with a positive versionCode.
                    int remoteVersionCode = json.optInt("versionCode", 0);
                    String remoteVersionName = json.optString("versionName", "1.0.0");
                    String apkUrl = json.optString("apkUrl", "");
                    String changelog = json.optString("changelog", "Улучшения интерфейса и стабильности подключения.");
                    // An empty hash is passed on as is, and startDownload then skips hash
                    // verification.
                    String remoteSha256 = json.optString("sha256", "");

                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    int currentVersionCode = pInfo.versionCode;
                    String currentVersionName = pInfo.versionName;

                    // Both conditions are needed: remote 15 over installed 14 with a URL reports
                    // an update, but remote 15 with an empty apkUrl reports no update and gives
                    // the installed version name.
                    if (remoteVersionCode > currentVersionCode && !apkUrl.isEmpty()) {
                        mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onUpdateAvailable(remoteVersionName, remoteVersionCode, changelog, apkUrl, remoteSha256);
                            }
                        });
                    } else {
                        mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onUpdateNotAvailable(currentVersionName, manual);
                            }
                        });
                    }
                } else {
                    mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onUpdateCheckFailed("Сервер ответил кодом: " + code, manual);
                        }
                    });
                }
            } catch (final Exception e) {
                // Catches parse, package-lookup and network errors alike; the message falls back
                // to a generic network-error text when the exception has none.
                Log.e(TAG, "Update check failed", e);
                mainHandler.post(() -> {
                    if (listener != null) {
                        String msg = e.getMessage() != null ? e.getMessage() : "Сетевая ошибка";
                        listener.onUpdateCheckFailed(msg, manual);
                    }
                });
            }
        }).start();
    }

    /**
     * Replaces any earlier update.apk, reports throttled progress, then ends in exactly one
     * outcome: a failure callback, or completion followed immediately by the installer launch.
     */
    public void startDownload(final String apkUrl, final String expectedSha256) {
        new Thread(() -> {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(35000);
                conn.setRequestProperty("User-Agent", "MelvotixVPN-SecureClient");
                conn.connect();

                int responseCode = conn.getResponseCode();
                // Unlike check, any 2xx code is accepted here.
                if (responseCode >= 200 && responseCode < 300) {
                    // This is -1 when the server sends no usable length; then no progress is
                    // reported and the length check after the loop is skipped.
                    int fileLength = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File outFile = new File(activity.getCacheDir(), "update.apk");
                    if (outFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        outFile.delete();
                    }
                    // The existing stream is listed as a resource so that both it and the file
                    // stream are closed on every path.
                    try (is; FileOutputStream fos = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[16384];
                        long totalDownloaded = 0;
                        long lastProgressAt = 0L;
                        int bytesRead;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            totalDownloaded += bytesRead;
                            long now = System.currentTimeMillis();
                            // Progress updates are throttled, except for the final chunk
                            if (fileLength > 0 && (now - lastProgressAt > 80 || totalDownloaded == fileLength)) {
                                lastProgressAt = now;
                                // The long multiplication avoids int overflow: 3,000,000 of
                                // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                                final int prog = (int) ((totalDownloaded * 100L) / fileLength);
                                // A final copy is needed because the lambda cannot capture the
                                // changing loop variable.
                                final long finalTotal = totalDownloaded;
                                mainHandler.post(() -> reportDownloadProgress(prog, finalTotal, fileLength));
                            }
                            fos.write(buffer, 0, bytesRead);
                        }
                        fos.flush();
                        // A short body, such as 9,000,000 of 12,000,000 bytes, throws here; the
                        // catch deletes the file and the outer handler reports the message.
                        if (fileLength > 0 && totalDownloaded != fileLength) {
                            throw new IOException("Загрузка прервана: " + totalDownloaded + " из " + fileLength + " байт");
                        }
                    } catch (IOException e) {
                        // The partial, unverified file must not reach the installer later
                        //noinspection ResultOfMethodCallIgnored
                        outFile.delete();
                        throw e;
                    } finally {
                        conn.disconnect();
                    }
                    //noinspection ResultOfMethodCallIgnored
                    outFile.setReadable(true, false);

                    // The comparison ignores case, so an uppercase hex hash matches;
                    // calculateSHA256 returns an empty string on error, which never equals a
                    // non-empty expected hash.
                    if (expectedSha256 != null && !expectedSha256.isEmpty()) {
                        String downloadedHash = calculateSHA256(outFile);
                        if (!expectedSha256.equalsIgnoreCase(downloadedHash)) {
                            //noinspection ResultOfMethodCallIgnored
                            outFile.delete();
                            mainHandler.post(() -> {
                                if (listener != null) {
                                    listener.onDownloadFailed("Контрольная сумма SHA-256 не совпала!");
                                }
                            });
                            return;
                        }
                    }

                    // Only an archive that parses and has a package name different from this app's
                    // is rejected and deleted.
                    PackageInfo archiveInfo = activity.getPackageManager().getPackageArchiveInfo(outFile.getAbsolutePath(), 0);
                    if (archiveInfo != null && !activity.getPackageName().equals(archiveInfo.packageName)) {
                        //noinspection ResultOfMethodCallIgnored
                        outFile.delete();
                        mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onDownloadFailed("Пакет имеет неверный ID приложения!");
                            }
                        });
                        return;
                    }

                    lastDownloadedApk = outFile;
                    // The listener is told first, and then the installer is launched in the same
                    // main-thread task.
                    mainHandler.post(() -> {
                        if (listener != null) listener.onDownloadCompleted(outFile);
                        installApk(outFile);
                    });
                } else {
                    mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onDownloadFailed("Ошибка сервера: HTTP " + responseCode);
                        }
                    });
                }
            } catch (final Exception e) {
                // Errors from connecting, reading or the rethrown partial-download IOException all
                // end here.
                Log.e(TAG, "Download failed", e);
                mainHandler.post(() -> {
                    if (listener != null) {
                        String msg = e.getMessage() != null ? e.getMessage() : "Ошибка загрузки";
                        listener.onDownloadFailed(msg);
                    }
                });
            }
        }).start();
    }

    /**
     * Checks the listener again when the posted task runs, since it may have changed after
     * posting.
     */
    private void reportDownloadProgress(int percentage, long downloadedBytes, int totalBytes) {
        if (listener != null) {
            listener.onDownloadProgress(percentage, downloadedBytes, totalBytes);
        }
    }

    /**
     * Streams the file through the digest in 8 KiB chunks and returns 64 lowercase hex characters,
     * or an empty string on any error.
     */
    private static String calculateSHA256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream fis = new FileInputStream(file)) {
                byte[] byteArray = new byte[8192];
                int bytesCount;
                while ((bytesCount = fis.read(byteArray)) > 0) {
                    digest.update(byteArray, 0, bytesCount);
                }
            }
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking with 0xFF turns negative bytes into 0..255; a single digit is padded, so
                // byte 10 becomes "0a".
                String hex = Integer.toHexString(0xFF & aByte);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Runs on the caller's thread and reports failures to the listener synchronously.
     */
    private void installApk(File file) {
        try {
            //noinspection ResultOfMethodCallIgnored
            file.setReadable(true, false);
            // If the user has not allowed this app to install packages, it opens that settings
            // page and reports a failure; installLastDownloadedApk can retry once the permission
            // is granted.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                if (listener != null) {
                    listener.onDownloadFailed("Разрешите установку из MelvotixVPN в системных настройках и нажмите «Установить».");
                }
                return;
            }
            // The APK is served through the app's content provider under a fixed name
            String authority = activity.getPackageName() + ".provider";
            // The URI always names update.apk; the file argument only has its read permission
            // changed.
            Uri apkUri = Uri.parse("content://" + authority + "/update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Install failed", e);
            if (listener != null) {
                listener.onDownloadFailed("Не удалось запустить установщик: " + e.getMessage());
            }
        }
    }

    public void installLastDownloadedApk() {
        File file = lastDownloadedApk;
        // Falls back to the fixed cache path when this instance has not recorded a download, and
        // silently does nothing if no such file exists.
        if (file == null || !file.exists()) {
            file = new File(activity.getCacheDir(), "update.apk");
        }
        if (!file.exists()) return;
        installApk(file);
    }
}
