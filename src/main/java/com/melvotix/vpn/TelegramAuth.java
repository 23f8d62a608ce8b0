/*
 * Signs the user in with Telegram in one of two ways and reports the outcome through a Result
 * callback on the UI thread. The OAuth path (start, then handle) gets client settings from the
 * auth server, stores a PKCE verifier, state and nonce in the "melvotix_auth" preferences, and
 * opens Telegram or a browser. When the redirect comes back, it trades the code for an ID token,
 * which the auth server then verifies. The bot path (startBot, then resume) stores a poll token,
 * shows a confirmation code, and polls the server until the user confirms. A verified user object
 * is saved as auth_user_json in "melvotix_prefs", and errors arrive as an object with ok set to
 * false and an error message.
 */
package com.melvotix.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Iterator;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class TelegramAuth {
    /**
     * Base URL of the auth server; calls to it pass apiRequest true, so they are checked against
     * the bundled certificate rather than the system trust store.
     */
    private static final String API = "https://203.0.113.10:8445";
    private final Activity activity;
    private final Result callback;
    /**
     * Per-flow state shared by the launch methods, handle and resume; handle clears all of it once
     * a redirect passes its checks.
     */
    private final SharedPreferences prefs;
    /**
     * Set while a poll thread runs so repeated resume calls start no second one; volatile because
     * that thread resets it in its finally block.
     */
    private volatile boolean polling;

    /**
     * Receives either the verified user object or an error object with ok set to false, always via
     * deliver on the UI thread.
     */
    public interface Result { void complete(JSONObject user); }

    public TelegramAuth(Activity activity, Result callback) {
        this.activity = activity;
        this.callback = callback;
        prefs = activity.getSharedPreferences("melvotix_auth", Context.MODE_PRIVATE);
    }

    /**
     * Works on a background thread because request does blocking network I/O; any exception ends
     * up in fail.
     */
    public void start() {
        new Thread(() -> {
            try {
                JSONObject challenge = request(API + "/challenge", new JSONObject(), true);
                String clientId = challenge.getString("clientId");
                String redirectUri = challenge.getString("redirectUri");
                Uri redirect = Uri.parse(redirectUri);
                // Accepts only an https redirect to a host such as app123-login.tg.dev with path
                // /tglogin; handle later matches incoming links against this stored host and the
                // same path.
                if (!"https".equals(redirect.getScheme()) || !redirect.getHost().matches("app[0-9]+-login\\.tg\\.dev") || !"/tglogin".equals(redirect.getPath()))
                    throw new IOException("Неверный адрес возврата Telegram");

                // PKCE verifier and state
                String verifier = random();
                String state = random();
                String nonce = challenge.getString("nonce");
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                // S256 challenge: SHA-256 of the ASCII verifier, base64url-encoded without padding
                // or line breaks, so the 32-byte digest becomes 43 characters.
                String challengeHash = Base64.encodeToString(sha.digest(verifier.getBytes("US-ASCII")), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                // commit writes synchronously, so these values are stored before Telegram is
                // opened and handle can read them when the redirect arrives; started drives
                // handle's ten-minute limit.
                prefs.edit().putString("verifier", verifier).putString("state", state)
                        .putString("nonce", nonce).putString("client", clientId)
                        .putString("redirect", redirectUri).putLong("started", System.currentTimeMillis()).commit();

                Uri.Builder auth = Uri.parse("https://oauth.telegram.org/crossapp").buildUpon()
                        .appendQueryParameter("client_id", clientId)
                        .appendQueryParameter("redirect_uri", redirectUri)
                        .appendQueryParameter("response_type", "code")
                        .appendQueryParameter("scope", "openid profile")
                        .appendQueryParameter("android_sdk", "1")
                        .appendQueryParameter("code_challenge", challengeHash)
                        .appendQueryParameter("code_challenge_method", "S256")
                        .appendQueryParameter("state", state)
                        .appendQueryParameter("nonce", nonce);

                // Same query on the /auth path, used when the cross-app lookup fails or no app can
                // open the first link.
                Uri fallback = auth.build().buildUpon().path("/auth").build();
                Uri launch = fallback;
                try {
                    // prefer the tg:// link returned by the cross-app endpoint
                    JSONObject response = request(auth.build().toString(), null, false);
                    String value = response.optString("url", "");
                    // The link may sit at the top level or under a result object.
                    if (value.isEmpty() && response.optJSONObject("result") != null)
                        value = response.getJSONObject("result").optString("url", "");
                    Uri parsed = Uri.parse(value);
                    if ("tg".equals(parsed.getScheme())) launch = parsed;
                } catch (Exception ignored) {}
                // Copy that is effectively final for the lambda, since launch is reassigned above.
                Uri finalLaunch = launch;
                // Tries the tg link first, then the https fallback, and reports failure only when
                // neither can be opened.
                activity.runOnUiThread(() -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, finalLaunch));
                    } catch (Exception second) {
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, fallback)); }
                        catch (Exception last) { fail("Не найден Telegram или браузер"); }
                    }
                });
            } catch (Exception e) { fail(e.getMessage() == null ? "Не удалось начать вход" : e.getMessage()); }
        }, "TelegramLogin").start();
    }

    /**
     * Bot path: the server returns a poll token, a t.me start link and a display code; the user
     * confirms in the bot and resume picks up the result.
     */
    public void startBot() {
        new Thread(() -> {
            try {
                JSONObject start = request(API + "/device/start", new JSONObject(), true);
                // The start time stored here is what resume uses for its ten-minute limit.
                prefs.edit().putString("poll", start.getString("pollToken"))
                        .putLong("pollStarted", System.currentTimeMillis()).commit();
                Uri bot = Uri.parse(start.getString("startUrl"));
                // Only an https link on t.me is opened.
                if (!"https".equals(bot.getScheme()) || !"t.me".equals(bot.getHost())) throw new IOException("Неверная ссылка входа");
                String code = start.getString("displayCode");
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle("Подтверждение Telegram")
                        .setMessage("Код входа: " + code + "\nОткройте бота, нажмите Start и подтвердите вход только при совпадении кода. Затем вернитесь в приложение.")
                        .setPositiveButton("Открыть Telegram", (dialog, which) -> {
                            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, bot)); }
                            catch (Exception e) { fail("Не удалось открыть Telegram"); }
                        })
                        .setNegativeButton("Отмена", (dialog, which) -> prefs.edit().remove("poll").apply())
                        .show());
            } catch (Exception e) { fail(e.getMessage() == null ? "Не удалось начать вход" : e.getMessage()); }
        }, "TelegramBotLogin").start();
    }

    /**
     * Starts at most one poll thread, and only while a poll token is stored; a token older than
     * 600000 ms (ten minutes) is dropped instead.
     */
    public synchronized void resume() {
        if (polling || !prefs.contains("poll")) return;
        if (System.currentTimeMillis() - prefs.getLong("pollStarted", 0) > 10 * 60_000) {
            prefs.edit().remove("poll").apply();
            return;
        }
        final String poll = prefs.getString("poll", "");
        polling = true;
        new Thread(() -> {
            try {
                // Up to ten polls two seconds apart, about twenty seconds in all; the loop ends
                // early once the stored token is removed or replaced, as cancel or logout do. If
                // no poll is verified it ends silently, and a later resume can try again.
                for (int attempt = 0; attempt < 10 && poll.equals(prefs.getString("poll", "")); attempt++) {
                    JSONObject result = request(API + "/device/poll", new JSONObject().put("pollToken", poll), true);
                    if (result.optBoolean("verified")) {
                        // Rechecks the token after the network call so a flow cancelled meanwhile
                        // delivers no user.
                        if (!poll.equals(prefs.getString("poll", ""))) return;
                        prefs.edit().remove("poll").apply();
                        activity.getSharedPreferences("melvotix_prefs", Context.MODE_PRIVATE).edit()
                                .putString("auth_user_json", result.toString()).apply();
                        deliver(result);
                        return;
                    }
                    Thread.sleep(2000);
                }
            } catch (Exception e) {
                fail("Не удалось завершить вход. Вернитесь в приложение после подтверждения в боте.");
            } finally { polling = false; }
        }, "TelegramBotPoll").start();
    }

    /**
     * Links that do not match the stored host and the /tglogin path are ignored silently, while a
     * wrong or missing state, or a flow older than ten minutes, is reported as expired.
     */
    public void handle(Uri input) {
        if (input == null) return;
        String redirect = prefs.getString("redirect", "");
        Uri target = Uri.parse(redirect);
        if (!"https".equals(input.getScheme()) || !Objects.equals(target.getHost(), input.getHost()) || !"/tglogin".equals(input.getPath())) return;
        String expectedState = prefs.getString("state", "");
        if (expectedState.isEmpty() || !expectedState.equals(input.getQueryParameter("state")) || System.currentTimeMillis() - prefs.getLong("started", 0) > 10 * 60_000) {
            fail("Сессия входа истекла. Нажмите «Войти через Telegram» снова.");
            return;
        }
        String verifier = prefs.getString("verifier", "");
        String client = prefs.getString("client", "");
        String nonce = prefs.getString("nonce", "");
        // Values are copied out before all auth preferences are cleared, so a redirect works once;
        // a repeated link no longer matches the now empty stored host and is ignored.
        prefs.edit().clear().commit();
        if (input.getQueryParameter("error") != null) {
            fail("Вход отменён в Telegram");
            return;
        }
        String code = input.getQueryParameter("code");
        // A missing code, or one longer than 8192 characters, is reported as not received.
        if (code == null || code.length() > 8192) {
            fail("Telegram не передал код входа");
            return;
        }
        new Thread(() -> {
            try {
                // The token exchange goes straight to Telegram with apiRequest false, so the body
                // is form-encoded and the default trust store applies.
                JSONObject tokenResponse = request("https://oauth.telegram.org/token", new JSONObject()
                        .put("grant_type", "authorization_code").put("client_id", client)
                        .put("redirect_uri", redirect).put("code", code)
                        .put("code_verifier", verifier), false);
                // Uses id_token, then the result field if id_token is absent, else an empty
                // string.
                String idToken = tokenResponse.optString("id_token", tokenResponse.optString("result", ""));
                // The auth server checks the token against the stored nonce; only verified true
                // counts as signed in.
                JSONObject verifyResponse = request(API + "/verify", new JSONObject().put("id_token", idToken).put("nonce", nonce), true);
                if (!verifyResponse.optBoolean("verified")) throw new IOException("Вход не подтверждён");
                activity.getSharedPreferences("melvotix_prefs", Context.MODE_PRIVATE).edit()
                        .putString("auth_user_json", verifyResponse.toString()).apply();
                deliver(verifyResponse);
            } catch (Exception e) { fail(e.getMessage() == null ? "Не удалось подтвердить вход" : e.getMessage()); }
        }, "TelegramVerify").start();
    }

    /**
     * Clears local sign-in state at once, then asks the server to end the session in the
     * background, ignoring any failure; nothing is sent if no user was stored.
     */
    public void logout() {
        prefs.edit().clear().apply();
        SharedPreferences ui = activity.getSharedPreferences("melvotix_prefs", Context.MODE_PRIVATE);
        String current = ui.getString("auth_user_json", null);
        ui.edit().remove("auth_user_json").apply();
        if (current == null) return;
        new Thread(() -> {
            // A stored user without sessionToken throws here, and the exception is ignored like
            // any other.
            try { request(API + "/logout", new JSONObject().put("sessionToken", new JSONObject(current).getString("sessionToken")), true); }
            catch (Exception ignored) {}
        }, "TelegramLogout").start();
    }

    /**
     * Success and error results both reach the callback on the UI thread.
     */
    private void deliver(JSONObject user) { activity.runOnUiThread(() -> callback.complete(user)); }

    private void fail(String message) {
        JSONObject error = new JSONObject();
        try { error.put("ok", false).put("error", message); } catch (Exception ignored) {}
        deliver(error);
    }

    /**
     * Encodes 32 random bytes as base64url without padding, giving a 43-character string; used for
     * both the verifier and the state.
     */
    private static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Sends a GET when body is null and a POST otherwise. apiRequest selects a JSON body and the
     * bundled certificate, while false selects a form-encoded body and default trust. Only status
     * 200 returns parsed JSON; any other status throws.
     */
    private JSONObject request(String address, JSONObject body, boolean apiRequest) throws Exception {
        // go through the local SOCKS proxy while the VPN service is running
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address)
                .openConnection(MelvotixVpnService.isServiceRunning() ? new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)) : Proxy.NO_PROXY);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx response takes the non-200 path and fails.
        connection.setInstanceFollowRedirects(false);
        if (apiRequest) {
            // trust only the bundled auth server certificate
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty store, which must happen before entries are added.
            store.load(null);
            try (InputStream certInputStream = activity.getAssets().open("auth-cert.pem")) {
                store.setCertificateEntry("auth", CertificateFactory.getInstance("X.509").generateCertificate(certInputStream));
            }
            TrustManagerFactory manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            manager.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, manager.getTrustManagers(), null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        }
        try {
            String contentType = "application/json";
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                String encoded;
                if (apiRequest) encoded = body.toString();
                else {
                    StringBuilder form = new StringBuilder();
                    // Each key and value is URL-encoded and joined with &, e.g. code "a b" with
                    // grant_type authorization_code gives grant_type=authorization_code&code=a+b.
                    Iterator<String> names = body.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        if (form.length() > 0) form.append('&');
                        form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                                .append(URLEncoder.encode(body.getString(name), "UTF-8"));
                    }
                    encoded = form.toString();
                    contentType = "application/x-www-form-urlencoded";
                }
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(encoded.getBytes("UTF-8")); }
            }
            int status = connection.getResponseCode();
            // Non-200 responses are read from the error stream, which may be null; that case
            // becomes an "HTTP 404"-style message.
            try (InputStream stream = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                if (stream == null) throw new IOException("HTTP " + status);
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int size;
                while ((size = stream.read(chunk)) != -1) {
                    // Throws once the body would pass 100000 bytes instead of buffering more.
                    if (received.size() + size > 100_000) throw new IOException("Ответ слишком большой");
                    received.write(chunk, 0, size);
                }
                JSONObject response = new JSONObject(received.toString("UTF-8"));
                // Error bodies must also be JSON or parsing throws first; for API calls the
                // server's error text becomes the message that callers pass on to the callback.
                if (status != 200) throw new IOException(apiRequest ? response.optString("error", "Ошибка сервера входа") : "Telegram отклонил запрос (HTTP " + status + ")");
                return response;
            }
        } finally { connection.disconnect(); }
    }
}
