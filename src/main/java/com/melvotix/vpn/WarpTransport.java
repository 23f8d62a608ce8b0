package com.melvotix.vpn;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public final class WarpTransport {
    /**
     * Receives human-readable status lines; start() calls it on its own thread at each stage and
     * after each attempt.
     */
    public interface Progress { void update(String status); }

    /**
     * Parameters for one tunnel attempt: the endpoint IP written into the config, plus the port,
     * SNI host and transport flags that become engine arguments.
     */
    private static class AttemptStrategy {
        final String label;
        final String endpointIp;
        final int port;
        final String sni;
        final boolean http2;
        final boolean insecure;

        AttemptStrategy(String label, String endpointIp, int port, String sni, boolean http2, boolean insecure) {
            this.label = label;
            this.endpointIp = endpointIp;
            this.port = port;
            this.sni = sni;
            this.http2 = http2;
            this.insecure = insecure;
        }
    }

    /**
     * The volatile fields are written on the thread running start() and read by stop() from
     * another thread, so each one holds whatever is currently active.
     */
    private final Context context;
    private final Progress progress;
    private final String requestedMode;
    /**
     * Points at warp-register.json while registration runs and at warp.json afterwards; launch()
     * always passes it to the engine with -c.
     */
    private File config;
    private File caFile;
    /**
     * The most recently launched engine process; stop() destroys only this one.
     */
    private volatile Process process;
    private volatile HttpsURLConnection registrationConnection;
    private volatile RegistrationProxy registrationProxy;
    private volatile boolean cancelled;

    public WarpTransport(Context context, Progress progress) {
        this(context, progress, "stealth");
    }

    public WarpTransport(Context context, Progress progress, String mode) {
        this.context = context;
        this.progress = progress;
        // A null or empty mode becomes "stealth", which buildStrategies and modeDisplayName treat
        // as the default branch.
        this.requestedMode = mode == null || mode.isEmpty() ? "stealth" : mode;
    }

    /**
     * Process.exitValue() throws IllegalThreadStateException while the process is still running,
     * so a throw means alive and a returned value means it has exited.
     */
    private static boolean alive(Process process) {
        if (process == null) return false;
        try { process.exitValue(); return false; }
        catch (IllegalThreadStateException alive) { return true; }
    }

    /**
     * Modes are matched case-insensitively. "telemost" yields 5 attempts, "direct" 3 and "quic" 3;
     * any other string gets the default list of 10. The list order is the order start() tries them
     * in, and no entry sets insecure.
     */
    private List<AttemptStrategy> buildStrategies(String mode) {
        List<AttemptStrategy> list = new ArrayList<>();
        if ("telemost".equalsIgnoreCase(mode)) {
            list.add(new AttemptStrategy("Яндекс.Телемост (198.2:443)", "162.159.198.2", 443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("Яндекс.Телемост (198.2:8443)", "162.159.198.2", 8443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("Яндекс.Телемост (199.2:443)", "162.159.199.2", 443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("Яндекс.WebRTC (rtc.yandex.net:443)", "162.159.198.2", 443, "rtc.yandex.net", true, false));
            list.add(new AttemptStrategy("Обход DPI (198.3:8443)", "162.159.198.3", 8443, "telemost.yandex.ru", true, false));
        } else if ("direct".equalsIgnoreCase(mode)) {
            list.add(new AttemptStrategy("Cloudflare Anycast H2 (198.2:443)", "162.159.198.2", 443, "consumer-masque.cloudflareclient.com", true, false));
            list.add(new AttemptStrategy("Cloudflare Anycast H2 (198.2:8443)", "162.159.198.2", 8443, "consumer-masque.cloudflareclient.com", true, false));
            list.add(new AttemptStrategy("Cloudflare QUIC (198.1:443)", "162.159.198.1", 443, "consumer-masque.cloudflareclient.com", false, false));
        } else if ("quic".equalsIgnoreCase(mode)) {
            list.add(new AttemptStrategy("QUIC / HTTP/3 Turbo (198.1:443)", "162.159.198.1", 443, "consumer-masque.cloudflareclient.com", false, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (Телемост 8443)", "162.159.198.2", 8443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("Cloudflare Anycast H2 (198.2:443)", "162.159.198.2", 443, "consumer-masque.cloudflareclient.com", true, false));
        } else {
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (Телемост 8443)", "162.159.198.2", 8443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (Телемост 198.3:8443)", "162.159.198.3", 8443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (WebRTC 8443)", "162.159.198.2", 8443, "rtc.yandex.net", true, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (VK Звонки 8443)", "162.159.199.2", 8443, "calls.vk.com", true, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (Порт 2053)", "162.159.198.2", 2053, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (Порт 2083)", "162.159.198.2", 2083, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (Телемост 443)", "162.159.198.2", 443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (Телемост 199.2:443)", "162.159.199.2", 443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("⚡️ Убийца ТСПУ (Резерв 192.7:8443)", "162.159.192.7", 8443, "telemost.yandex.ru", true, false));
            list.add(new AttemptStrategy("Cloudflare Anycast H2 (8443)", "162.159.198.2", 8443, "masque.cloudflareclient.com", true, false));
        }
        return list;
    }

    /**
     * Writes every certificate the platform's default trust managers accept into a PEM bundle,
     * which launch() exposes to the engine through SSL_CERT_FILE.
     */
    private void exportSystemCertificates() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted roots.
        factory.init((KeyStore) null);
        caFile = new File(context.getNoBackupFilesDir(), "system-ca.pem");
        int count = 0;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(caFile), "US-ASCII")) {
            for (TrustManager manager : factory.getTrustManagers()) {
                if (!(manager instanceof X509TrustManager)) continue;
                for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    writer.write("-----BEGIN CERTIFICATE-----\n");
                    // The MIME encoder wraps at 64 characters with '\n' but adds no trailing
                    // newline, which is why the END marker line begins with one.
                    writer.write(Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(
                            certificate.getEncoded()));
                    writer.write("\n-----END CERTIFICATE-----\n");
                    count++;
                }
            }
        }
        // An empty bundle would leave the engine unable to verify any server, so registration is
        // refused up front.
        if (count == 0) throw new IOException("Android не предоставил корневые TLS-сертификаты");
        progress.update("Системные TLS-сертификаты Android: " + count);
    }

    /**
     * Turns the tail of warp.log into a short reason string that ends with the process exit
     * status.
     */
    private String failureReason(int status) {
        StringBuilder log = new StringBuilder();
        try (RandomAccessFile reader = new RandomAccessFile(
                new File(context.getNoBackupFilesDir(), "warp.log"), "r")) {
            // Reads at most the last 16384 bytes. For a 20000-byte log it seeks to 3616 and reads
            // 16384 bytes; for a 900-byte log it seeks to 0 and reads 900.
            reader.seek(Math.max(0, reader.length() - 16384));
            byte[] bytes = new byte[(int) Math.min(16384, reader.length())];
            int count = reader.read(bytes);
            if (count > 0) log.append(new String(bytes, 0, count, "UTF-8").toLowerCase(Locale.US));
        } catch (Exception ignored) {}
        String text = log.toString();
        String reason;
        // The checks are ordered and the first match wins, so a log that contains both
        // "certificate" and "timeout" is reported as a TLS error. Matching is by substring on
        // lowercased text.
        if (text.contains("x509") || text.contains("certificate"))
            reason = "TLS: ошибка проверки сертификата";
        else if (text.contains("lookup ") || text.contains("no such host"))
            reason = "DNS: не удалось определить адрес API";
        else if (text.contains("429") || text.contains("too many requests"))
            reason = "Cloudflare ограничил регистрацию (429); повторите позже";
        else if (text.contains("403") || text.contains("forbidden"))
            reason = "Cloudflare отклонил регистрацию (403)";
        else if (text.contains("timeout") || text.contains("deadline exceeded"))
            reason = "таймаут ответа API";
        else if (text.contains("connection reset") || text.contains("eof"))
            reason = "соединение с API разорвано";
        else if (text.contains("permission denied") || text.contains("cannot link executable"))
            reason = "Android не разрешил запуск или загрузку движка";
        else
            reason = "ошибка API или движка";
        // Appends the proxy's own last error while a registration proxy is still set, that is,
        // during the register phase.
        if (registrationProxy != null && !registrationProxy.lastError().isEmpty())
            reason += "; " + registrationProxy.lastError();
        return reason + " (exit=" + status + ")";
    }

    /**
     * Synchronized together with stop(), so checking cancelled and assigning process cannot
     * interleave with a stop. Once stop() has run, no new engine can start.
     */
    private synchronized Process launch(String... parameters) throws IOException {
        if (cancelled) throw new IOException("Подключение отменено");
        File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libusque.so");
        // If the native library is missing or not executable for this ABI, the engine cannot run.
        if (!binary.canExecute()) throw new IOException("Эта сборка требует Android ARM64");
        List<String> command = new ArrayList<>();
        command.add(binary.getAbsolutePath());
        command.add("-c");
        command.add(config.getAbsolutePath());
        // The config path always comes before the caller's subcommand and arguments.
        Collections.addAll(command, parameters);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(context.getNoBackupFilesDir());
        // caFile is set by exportSystemCertificates(); when it is null, only the certificate
        // directories below are offered.
        if (caFile != null) builder.environment().put("SSL_CERT_FILE", caFile.getAbsolutePath());
        builder.environment().put("SSL_CERT_DIR",
                "/apex/com.android.conscrypt/cacerts:/system/etc/security/cacerts");
        // Only the register subcommand is routed through the local registration proxy, and local
        // addresses are excluded from proxying.
        if (parameters.length > 0 && "register".equals(parameters[0]) && registrationProxy != null) {
            builder.environment().put("HTTPS_PROXY", registrationProxy.address());
            builder.environment().put("NO_PROXY", "127.0.0.1,localhost");
        }
        builder.redirectErrorStream(true);
        // Output is appended, not overwritten, so one log holds every run since start() truncated
        // it. This is why tunnelStatus needs an offset.
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(
                new File(context.getNoBackupFilesDir(), "warp.log")));
        process = builder.start();
        return process;
    }

    /**
     * Uses the same case-insensitive mode matching as buildStrategies, so the label shown always
     * matches the strategy list chosen.
     */
    private static String modeDisplayName(String m) {
        if ("telemost".equalsIgnoreCase(m)) return "Яндекс.Телемост (Белые списки)";
        if ("direct".equalsIgnoreCase(m)) return "Cloudflare Anycast (Прямой)";
        if ("quic".equalsIgnoreCase(m)) return "QUIC / HTTP/3 Turbo";
        return "⚡️ Убийца ТСПУ (Ultra Stealth)";
    }

    /**
     * Called inside every wait loop. It makes a cancel or interrupt take effect within one 250 ms
     * tick and turns it into InterruptedException.
     */
    private void pause() throws Exception {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        Thread.sleep(250);
    }

    /**
     * Checks the SOCKS listener by delegating entirely to WarpProbe.check; a failure arrives as
     * IOException.
     */
    public static void probe(int port) throws IOException {
        WarpProbe.check(port);
    }

    /**
     * Fallback registration: POSTs an empty JSON object and writes the returned "config" object to
     * destination.
     */
    private void registerViaServer(File destination) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://203.0.113.10:8445/warp/register").openConnection(Proxy.NO_PROXY);
        // Published so that stop() can disconnect it from another thread and unblock a pending
        // connect or read.
        registrationConnection = connection;
        try {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(45000);
            connection.setInstanceFollowRedirects(false);
            // The trust store holds only the certificate bundled as auth-cert.pem, so the TLS
            // handshake succeeds only if the server's chain leads to it.
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null);
            try (InputStream in = context.getAssets().open("auth-cert.pem")) {
                trusted.setCertificateEntry("auth", CertificateFactory.getInstance(
                        "X.509").generateCertificate(in));
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            connection.setSSLSocketFactory(ssl.getSocketFactory());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            try(OutputStream out = connection.getOutputStream()) { out.write("{}".getBytes("UTF-8")); }
            int code = connection.getResponseCode();
            // Non-200 responses are read from the error stream so a JSON "error" message can be
            // shown; a missing body becomes "HTTP <code>".
            try (InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in == null) throw new IOException("HTTP " + code);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1;) {
                    // The body is capped at 65536 bytes; one more chunk past the cap aborts
                    // instead of buffering without limit.
                    if (raw.size() + count > 65536) throw new IOException("Ответ слишком большой");
                    raw.write(buffer, 0, count);
                }
                JSONObject response = new JSONObject(raw.toString("UTF-8"));
                // A 200 reply still fails unless "ok" is true. The server's "error" text becomes
                // the exception message when present.
                if (code != 200 || !response.optBoolean("ok", false))
                    throw new IOException(response.optString("error", "HTTP " + code));
                JSONObject config = response.getJSONObject("config");
                // Checked again just before writing, so a cancelled run never leaves a fresh
                // registration file behind.
                if (cancelled || Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                try (FileOutputStream output = new FileOutputStream(destination)) {
                    output.write(config.toString(2).getBytes("UTF-8"));
                }
            }
        } finally {
            // Runs on success and on failure alike, so stop() never disconnects a connection that
            // has already been released.
            connection.disconnect();
            registrationConnection = null;
        }
    }

    /**
     * Fills in a missing H2 endpoint in an existing registration and rewrites the file only when
     * something changed.
     */
    private void repairLegacyEndpoints() throws Exception {
        JSONObject object = validateConfig(config);
        boolean changed = false;
        if (object.optString("endpoint_v4", "").isEmpty()) {
            object.put("endpoint_v4", "162.159.198.1");
            changed = true;
        }
        if (object.optString("endpoint_h2_v4", "").isEmpty()) {
            object.put("endpoint_h2_v4", "162.159.198.2");
            changed = true;
        }
        if (!changed) return;
        // Writing to a sibling temp file and then moving it over the config means a crash
        // mid-write leaves the old file intact.
        File temporary = new File(config.getParentFile(), "warp-migrated.json");
        Files.write(temporary.toPath(), object.toString(2).getBytes("UTF-8"));
        Files.move(temporary.toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Points both endpoint keys at the strategy's IP. Any parse or write failure is swallowed, and
     * the engine then runs with whatever endpoint the file already held.
     */
    private void setConfigEndpoint(String ip) {
        try {
            JSONObject json = new JSONObject(
                    new String(Files.readAllBytes(config.toPath()), "UTF-8"));
            json.put("endpoint_h2_v4", ip);
            json.put("endpoint_v4", ip);
            File temporary = new File(config.getParentFile(), "warp-endpoint.json");
            Files.write(temporary.toPath(), json.toString(2).getBytes("UTF-8"));
            Files.move(temporary.toPath(), config.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    /**
     * Sends a normal termination and waits up to 3 s, then force-kills and waits 2 s more, so a
     * stop can block for about 5 s before failing.
     */
    private void stopProcess(Process target) throws Exception {
        target.destroy();
        if (target.waitFor(3, TimeUnit.SECONDS)) return;
        target.destroyForcibly();
        if (!target.waitFor(2, TimeUnit.SECONDS)) throw new IOException("Движок не остановился");
    }

    /**
     * Reads only log bytes written since offset, capped at the last 16384 bytes. With offset 5000
     * and length 30000 it seeks to 13616; with offset 28000 it reads the final 2000 bytes.
     */
    private String tunnelStatus(long offset) {
        try (RandomAccessFile reader = new RandomAccessFile(
                new File(context.getNoBackupFilesDir(), "warp.log"), "r")) {
            reader.seek(Math.max(offset, reader.length() - 16384));
            // After the seek, the array size is exactly the number of bytes left, so readFully
            // fills it.
            byte[] bytes = new byte[(int) (reader.length() - reader.getFilePointer())];
            reader.readFully(bytes);
            return WarpLogStatus.describe(new String(bytes, "UTF-8"));
        } catch (IOException ignored) {
            return "статус движка недоступен";
        }
    }

    /**
     * Parses the file and requires five non-empty string fields. The first missing one is named in
     * the exception.
     */
    private JSONObject validateConfig(File source) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
        for (String field : new String[]{"private_key", "endpoint_pub_key", "endpoint_v4", "ipv4", "ipv6"}) {
            if (json.optString(field, "").isEmpty())
                throw new IOException("Неполная конфигурация Cloudflare: " + field);
        }
        return json;
    }

    /**
     * Reports false as soon as stop() has been called, even if the process has not exited yet.
     */
    public boolean isAlive() {
        return alive(process) && !cancelled;
    }

    /**
     * Blocks until a strategy passes its probe, in which case the engine is left running, or until
     * all fail, the run is cancelled, or the thread is interrupted.
     */
    public void start() throws Exception {
        File log = new File(context.getNoBackupFilesDir(), "warp.log");
        // Truncates the shared log so failure and status parsing see only this run's output.
        new FileOutputStream(log).close();
        exportSystemCertificates();
        config = new File(context.getNoBackupFilesDir(), "warp.json");
        if (!config.exists()) {
            // Registration writes to warp-register.json and is renamed to warp.json only after
            // validation. A half-written result is therefore never taken for a finished
            // registration.
            File finalConfig = config;
            config = new File(context.getNoBackupFilesDir(), "warp-register.json");
            if (config.exists() && !config.delete())
                throw new IOException("Не удалось очистить незавершённую регистрацию");
            progress.update("Регистрация через Android DNS и системные сертификаты…");
            boolean registered = false;
            String reason = "";
            try (RegistrationProxy proxy = new RegistrationProxy()) {
                // Set before launch() so the register command gets the HTTPS_PROXY environment;
                // try-with-resources closes the proxy afterwards.
                registrationProxy = proxy;
                Process register = launch("register", "--accept-tos", "--name", "Melvotix Android");
                // Polls every 250 ms for up to 45 s, which is about 180 checks.
                long deadline = SystemClock.elapsedRealtime() + 45000;
                while (alive(register) && SystemClock.elapsedRealtime() < deadline) pause();
                if (alive(register)) {
                    stopProcess(register);
                    reason = "таймаут прямого соединения";
                } else if (register.exitValue() == 0 && config.exists() && config.length() > 50)
                    registered = true;
                else
                    reason = failureReason(register.exitValue());
            } catch (InterruptedException e) {
                // Cancellation is rethrown so it is not mistaken for a registration failure and
                // does not trigger the fallback.
                throw e;
            } catch (Exception e) {
                reason = e.getClass().getSimpleName();
            } finally {
                // Cleared so failureReason and launch stop consulting a closed proxy.
                registrationProxy = null;
            }
            if (!registered) {
                if (cancelled || Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                progress.update("Прямая регистрация: " + reason + ". Пробуем резервную регистрацию…");
                try {
                    // The fallback writes to the same temporary file, so both paths share the
                    // validation and rename below.
                    registerViaServer(config);
                    registered = config.exists() && config.length() > 50;
                } catch (Exception fallback) {
                    // Both causes are reported, the direct reason and the fallback's exception
                    // type, so the user sees why each path failed.
                    throw new IOException("Регистрация Cloudflare (" + reason
                            + "; резерв: " + fallback.getClass().getSimpleName() + ")");
                }
            }
            if (!registered || !config.exists())
                throw new IOException("Регистрация Cloudflare не удалась (" + reason + "). Попробуйте обычный Wi-Fi.");
            if (cancelled || Thread.currentThread().isInterrupted())
                throw new InterruptedException();
            validateConfig(config);
            // The rename publishes the registration; later runs find warp.json and skip this whole
            // block.
            if (!config.renameTo(finalConfig))
                throw new IOException("Не удалось сохранить регистрацию");
            config = finalConfig;
            progress.update("Устройство зарегистрировано в Cloudflare");
        }
        repairLegacyEndpoints();
        List<AttemptStrategy> strategies = buildStrategies(requestedMode);
        progress.update("Режим: " + modeDisplayName(requestedMode));
        for (AttemptStrategy strategy : strategies) {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            // The endpoint lives in the config file, not the arguments, so it is rewritten before
            // each launch.
            setConfigEndpoint(strategy.endpointIp);
            progress.update(strategy.label + "…");
            // Base arguments are the same for every attempt, and per-strategy options are appended
            // after them.
            List<String> socksArgs = new ArrayList<>(Arrays.asList(
                    "socks", "-b", "127.0.0.1", "-p", "1081",
                    "--always-reconnect",
                    "-m", "1280",
                    "-k", "10s", "--udp-timeout", "3m",
                    "-d", "1.1.1.1", "-d", "1.0.0.1", "-d", "8.8.8.8", "-d", "77.88.8.8"));
            if (strategy.http2) socksArgs.add("--http2");
            // The port option is added only when it differs from 443: port 8443 adds "-P 8443",
            // while 443 adds nothing.
            if (strategy.port != 443) {
                socksArgs.add("-P");
                socksArgs.add(String.valueOf(strategy.port));
            }
            if (strategy.insecure) socksArgs.add("--insecure");
            if (strategy.sni != null && !strategy.sni.isEmpty()) {
                socksArgs.add("-s");
                socksArgs.add(strategy.sni);
            }

            // Only log output written by this attempt is inspected for the tunnel status.
            long baseline = log.length();
            // launch() also records this process in the field that stop() destroys.
            Process candidate = launch(socksArgs.toArray(new String[0]));
            // Each attempt gets 7.5 s of probing at 250 ms pauses plus probe time, so at most
            // about 30 probes.
            long deadline = SystemClock.elapsedRealtime() + 7500;
            String last = "нет ответа SOCKS";
            while (alive(candidate) && SystemClock.elapsedRealtime() < deadline) {
                if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
                try { 
                    probe(1081);
                    progress.update(strategy.label + ": Соединение установлено, ТСПУ обойдён!");
                    // On success the candidate keeps running and stays in the process field for
                    // stop().
                    return; 
                } catch (IOException e) {
                    // Keeps the latest probe error to report if the window runs out while the
                    // engine is still up.
                    last = e.getMessage();
                }
                pause();
            }
            String handshake = tunnelStatus(baseline);
            // Runs a second check only if the engine survived the window and the status text from
            // this attempt's log contains "установлено".
            if (alive(candidate) && handshake.contains("установлено")) {
                try { 
                    WarpProbe.check(1081, true);
                    progress.update(strategy.label + ": Соединение установлено по IPv4");
                    return; 
                } catch (IOException ignored) {}
            }
            // A live engine reports the last probe error; an exited one gets its exit status and a
            // reason parsed from the log tail.
            progress.update(strategy.label + ": " + (alive(candidate) ? last : failureReason(candidate.exitValue())));
            // Stops the failed attempt before the next strategy launches, so only one engine uses
            // port 1081 at a time.
            stopProcess(candidate);
        }
        // Reached only after every strategy for the mode has been tried and stopped.
        throw new IOException("Выход через WARP не подтверждён. Попробуйте сменить режим подключения в приложении.");
    }

    /**
     * Runs on a thread other than start(). Setting cancelled makes pause() and the other checks
     * throw, and the remaining calls release the blocking resources so the start thread wakes up
     * promptly.
     */
    public synchronized void stop() {
        cancelled = true;
        if (registrationConnection != null) registrationConnection.disconnect();
        if (registrationProxy != null) registrationProxy.close();
        // Sends a normal termination only and does not wait for the process to exit.
        if (process != null) process.destroy();
    }
}
