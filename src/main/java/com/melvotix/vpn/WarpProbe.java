/*
 * Checks that traffic sent through a local SOCKS5 proxy leaves via Cloudflare WARP. It opens a
 * SOCKS5 CONNECT to port 443, runs TLS with hostname verification over it, requests /cdn-cgi/trace
 * and looks for a warp marker in the response body. The two-argument check makes one attempt under
 * a single 12-second deadline and keeps a stage label that is prefixed to any failure. The
 * one-argument check tries the numeric target first and then the domain target.
 */
package com.melvotix.vpn;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class WarpProbe {
    private WarpProbe() {
    }

    /**
     * If the domain attempt also fails, its exception is the one thrown and the first failure is
     * dropped.
     */
    public static void check(int socksPort) throws IOException {
        try {
            check(socksPort, true);
        } catch (IOException ipv4Error) {
            // Fall back to the Cloudflare website name only after its
            // numeric IPv4 actually fails.
            check(socksPort, false);
        }
    }

    public static void check(int socksPort, boolean hostEgress) throws IOException {
        final String target = hostEgress ? "1.1.1.1" : "www.cloudflare.com";
        final String route = hostEgress ? "SOCKS CONNECT к IPv4 без DNS" : "SOCKS CONNECT к домену через DNS туннеля";
        // One budget covers the whole probe: every blocking step takes its timeout from what is
        // left of these 12 seconds, so slow stages shorten later ones.
        final long deadline = System.nanoTime() + 12_000_000_000L;
        String stage = "локальное TCP-соединение с SOCKS";
        try (Socket socket = new Socket(Proxy.NO_PROXY)) {
            socket.setSoTimeout(remaining(deadline));
            socket.connect(new InetSocketAddress("", socksPort), remaining(deadline));
            stage = "согласование SOCKS5";
            OutputStream out = socket.getOutputStream();
            DataInputStream response = new DataInputStream(socket.getInputStream());
            out.write(new byte[]{});
            out.flush();
            // The reply must be version 5 with method 0 (no authentication), and a byte arriving
            // too late surfaces as SocketTimeoutException.
            if (response.readUnsignedByte() != 5 || response.readUnsignedByte() != 0) {
                throw new IOException("SOCKS method rejected");
            }

            // Domain form keeps DNS inside the tunnel.
            stage = route;
            ByteArrayOutputStream connect = new ByteArrayOutputStream();
            connect.write(new byte[]{});
            if (hostEgress) {
                connect.write(new byte[]{});
            } else {
                byte[] host = target.getBytes("US-ASCII");
                connect.write(3);
                connect.write(host.length);
                connect.write(host);
            }
            connect.write(1); // 443 = 0x01BB
            connect.write(0xBB);
            out.write(connect.toByteArray());
            out.flush();

            // The timeout is refreshed because the time left has shrunk since the handshake.
            socket.setSoTimeout(remaining(deadline));
            int version = response.readUnsignedByte();
            int reply = response.readUnsignedByte();
            int reserved = response.readUnsignedByte();
            int type = response.readUnsignedByte();
            if (version != 5 || reserved != 0) {
                throw new IOException("Invalid SOCKS reply");
            }
            if (reply != 0) {
                stage += "" + reply;
                throw new IOException("SOCKS CONNECT rejected");
            }
            // Sizes the bound address to skip: 4 bytes for IPv4 (type 1), 16 for IPv6 (type 4), or
            // a length byte then a name (type 3). readFully also consumes the 2-byte port, so an
            // IPv4 reply drains 6 bytes.
            int bound = type == 1 ? 4 : type == 4 ? 16 : type == 3 ? response.readUnsignedByte() : -1;
            if (bound < 0) throw new IOException("Invalid SOCKS address type");
            response.readFully(new byte[bound + 2]);

            stage = "TLS сайта через WARP";
            try (SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, 443, true)) {
                SSLParameters parameters = tls.getSSLParameters();
                // With HTTPS endpoint identification, the handshake fails if the certificate does
                // not match target.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                tls.setSoTimeout(remaining(deadline));
                tls.startHandshake();

                stage = "HTTP-ответ через WARP";
                tls.getOutputStream().write((
                        "GET /cdn-cgi/trace HTTP/1.1\r\nHost: " + target +
                        "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                BufferedReader reader = new BufferedReader(new InputStreamReader(tls.getInputStream(), "US-ASCII"));
                tls.setSoTimeout(remaining(deadline));
                String status = reader.readLine();
                if (status == null || !status.startsWith("HTTP/1.1 200 ")) throw new IOException("HTTP status");
                int read = 0;
                boolean headers = false;
                String line;
                // Each line counts its length plus CRLF, so roughly 16 KiB at most is scanned. The
                // marker is accepted only after the blank line that ends the headers.
                while (read < 16_384) {
                    tls.setSoTimeout(remaining(deadline));
                    line = reader.readLine();
                    if (line == null) break;
                    read += line.length() + 2;
                    if (headers && line.equals("warp=on")) return;
                    if (headers && line.equals("warp=plus")) return;
                    if (line.isEmpty()) headers = true;
                }
                // Reached when the stream ends or the byte cap is hit without seeing warp=on or
                // warp=plus.
                stage = "HTTP получен, выход WARP не подтверждён";
                throw new IOException("Missing WARP marker");
            }
        } catch (IOException caught) {
            // Every failure above, including the explicit IOExceptions, lands here and is
            // rewrapped with the last stage reached and the cause's class name.
            throw new IOException(stage + " (" + caught.getClass().getSimpleName() + ")", caught);
        }
    }

    /**
     * Converts the time left into a socket timeout capped at 8000 ms. With 10 s left it returns
     * 8000, and with 2.5 s left 2500. Under 1 ms it throws rather than return 0, which
     * setSoTimeout would treat as no timeout.
     */
    private static int remaining(long deadline) throws SocketTimeoutException {
        long millis = (deadline - System.nanoTime()) / 1_000_000L;
        if (millis <= 0) throw new SocketTimeoutException();
        return (int) Math.min(millis, 8_000L);
    }
}
