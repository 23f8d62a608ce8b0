/*
 * Runs a loopback HTTP CONNECT proxy on an ephemeral port that tunnels only to
 * api.cloudflareclient.com:443. The constructor starts a daemon accept thread, and each connection
 * gets a handler thread that reads the header, answers 403 or 200, and then copies bytes both
 * ways. All open sockets are tracked in one set guarded by its own lock so close() can shut
 * everything down. lastError keeps a short message about the most recent handshake or connect
 * failure.
 */
package com.melvotix.vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Loopback HTTP CONNECT proxy that only tunnels to the Cloudflare client API. */
public final class RegistrationProxy implements AutoCloseable {
    private final ServerSocket server;
    private final Set<Socket> sockets = new HashSet<>();
    /**
     * Written by handler threads and read by callers, hence volatile; starts empty and is never
     * cleared.
     */
    private volatile String lastError = "";

    public RegistrationProxy() throws IOException {
        // Port 0 picks a free port, and address() reports it as the proxy URL for clients.
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    synchronized (sockets) {
                        // Checking closed inside the lock stops a socket accepted during close()
                        // from escaping tracking.
                        if (server.isClosed()) { client.close(); break; }
                        sockets.add(client);
                    }
                    new Thread(() -> handle(client), "WarpRegistrationConnect").start();
                } catch (IOException ignored) { break; }
            }
        }, "WarpRegistrationProxy");
        thread.setDaemon(true);
        thread.start();
    }

    public String address() { return "http://127.0.0.1:" + server.getLocalPort(); }

    private void handle(Socket client) {
        Socket upstream = new Socket();
        synchronized (sockets) {
            if (server.isClosed()) { closeSocket(client); closeSocket(upstream); return; }
            sockets.add(upstream);
        }
        try {
            client.setSoTimeout(15000);
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            InputStream input = client.getInputStream();
            // matched counts how much of CR LF CR LF has been seen so far.
            int matched = 0;
            byte[] pattern = {13, 10, 13, 10};
            while (true) {
                int b = input.read();
                // Reading one byte at a time stops exactly at the blank line, so no tunnelled
                // bytes are consumed; EOF or an 8192-byte header aborts.
                if (b < 0 || header.size() >= 8192) throw new IOException("Invalid CONNECT header");
                header.write(b);
                // On a mismatch the count restarts at 1 if the byte is CR; e.g. CR LF CR CR LF CR
                // LF still ends at the final LF.
                matched = b == pattern[matched] ? matched + 1 : (b == 13 ? 1 : 0);
                if (matched == 4) break;
            }
            // Only the request line matters and other headers are ignored; trimming and
            // upper-casing let "connect api.cloudflareclient.com:443 http/1.1" match.
            String requestLine = header.toString("US-ASCII").split("\r\n", 2)[0].trim().toUpperCase(Locale.US);
            if (!requestLine.equals("CONNECT API.CLOUDFLARECLIENT.COM:443 HTTP/1.1")
                    && !requestLine.equals("CONNECT API.CLOUDFLARECLIENT.COM:443 HTTP/1.0")) {
                // Refused requests get 403 and do not set lastError.
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                client.getOutputStream().flush();
                closeSocket(client); closeSocket(upstream); return;
            }
            upstream.connect(new InetSocketAddress("api.cloudflareclient.com", 443), 15000);
            // After the handshake a 25-second read timeout ends a tunnel that stays idle in either
            // direction.
            upstream.setSoTimeout(25000); client.setSoTimeout(25000);
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("US-ASCII"));
            client.getOutputStream().flush();
            new Thread(() -> pipe(client, upstream), "WarpRegistrationUpload").start();
            pipe(upstream, client);
        } catch (Exception exception) {
            // Only failures before or during the tunnel setup reach here, because pipe swallows
            // its own I/O errors.
            lastError = exception instanceof UnknownHostException ? "Android DNS: адрес API не найден"
                    : exception instanceof SocketTimeoutException ? "Android: таймаут соединения с API"
                    : "Android connect: " + exception.getClass().getSimpleName();
            closeSocket(client); closeSocket(upstream);
        }
    }

    private void pipe(Socket one, Socket two) {
        try {
            byte[] buffer = new byte[16384]; int size;
            while (!one.isClosed() && (size = one.getInputStream().read(buffer)) != -1) {
                two.getOutputStream().write(buffer, 0, size); two.getOutputStream().flush();
            }
        } catch (IOException ignored) {}
        finally {
            // Either direction ending closes both sockets, so the whole tunnel ends rather than
            // half-closing.
            try { two.shutdownOutput(); } catch (Exception ignored) {}
            closeSocket(one); closeSocket(two);
        }
    }
    private void closeSocket(Socket socket) {
        try { socket.close(); } catch (IOException ignored) {}
        synchronized (sockets) { sockets.remove(socket); }
    }
    public String lastError() { return lastError; }
    @Override public void close() {
        try { server.close(); } catch (IOException ignored) {}
        // Holding the lock while closing keeps handlers from adding sockets mid-shutdown.
        synchronized (sockets) { for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) {} sockets.clear(); }
    }
}
