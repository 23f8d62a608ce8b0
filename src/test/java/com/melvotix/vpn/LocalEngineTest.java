package com.melvotix.vpn;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalEngineTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final byte[] IPV4 = {1, 127, 0, 0, 1};
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final LocalEngine engine = new LocalEngine();
    private MelvotixVpnService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MelvotixVpnService.class).create().get();
    }

    @After
    public void tearDown() {
        engine.stop();
        pool.shutdownNow();
    }

    /** Port 1080 is shared by everyone on this machine, so a busy port is retried for a while. */
    private void start(int mode) throws InterruptedException {
        // Tries up to 40 times, 250 ms apart, about ten seconds in all, before the test fails.
        for (int i = 0; !engine.start(service, mode); i++) {
            assertTrue("port 1080 stays busy", i < 40);
            Thread.sleep(250);
        }
    }

    /** A SOCKS5 session past the greeting (no authentication). */
    private static Socket open() throws IOException {
        Socket s = new Socket(LOOPBACK, 1080);
        s.setSoTimeout(5000);
        // Version 5, one method offered, method 0 (no authentication); the server must pick method
        // 0.
        s.getOutputStream().write(new byte[] {5, 1, 0});
        assertArrayEquals(new byte[] {5, 0}, s.getInputStream().readNBytes(2));
        return s;
    }

    /** Sends a request (address starts with its ATYP) and returns the whole reply. */
    private static byte[] request(Socket s, int cmd, byte[] address, int port) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {5, (byte) cmd, 0});
        out.write(address);
        out.write(new byte[] {(byte) (port >> 8), (byte) port});
        s.getOutputStream().write(out.toByteArray());
        byte[] head = s.getInputStream().readNBytes(4);
        // The bound address in the reply is 4 bytes plus a 2-byte port for IPv4, or 16 plus 2 when
        // ATYP is 4 (IPv6), so 6 or 18 bytes follow the 4-byte head.
        return concat(head, s.getInputStream().readNBytes(head[3] == 4 ? 18 : 6));
    }

    static Socket connect(int port) throws IOException {
        Socket s = open();
        // Command 1 is CONNECT; byte 1 of the reply is the status, which is 0 on success.
        assertEquals(0, request(s, 1, IPV4, port)[1]);
        return s;
    }

    /** A server on 127.0.0.1 that echoes every connection until its peer closes. */
    private ServerSocket echoServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
        // The accept loop ends only when accept throws, which happens once the server socket is
        // closed. Each connection echoes on its own task until end of stream.
        pool.submit(() -> {
            while (true) {
                Socket s = server.accept();
                pool.submit(() -> {
                    try (s) { s.getInputStream().transferTo(s.getOutputStream()); }
                    return null;
                });
            }
        });
        return server;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** A TLS 1.2-framed ClientHello record whose only extension is the SNI, name last. */
    static byte[] clientHello(String host) {
        byte[] name = host.getBytes(US_ASCII);
        int n = name.length;
        // n + 64 bytes is more than the 61 + n the record needs: 11 header bytes, 32 random bytes,
        // 7 bytes of session, cipher and compression fields, and 11 + n bytes of extensions.
        ByteBuffer b = ByteBuffer.allocate(64 + n);
        // Record header 0x16 3 1 with a zero length, handshake type 1 with a zero three-byte
        // length, then version 3 3. The two lengths are filled in below.
        b.put(new byte[] {0x16, 3, 1, 0, 0, 1, 0, 0, 0, 3, 3}).put(new byte[32]).put(new byte[] {0, 0, 2, 0x13, 1, 1, 0});
        // Extension block length n + 9, extension type 0 (server name), extension length n + 5,
        // name list length n + 3, name type 0, then the name with its length.
        b.putShort((short) (n + 9)).putShort((short) 0).putShort((short) (n + 5)).putShort((short) (n + 3))
                .put((byte) 0).putShort((short) n).put(name);
        int len = b.position();
        // For example.com, n is 11 and len is 72. The record length at offset 3 becomes 67, and
        // the handshake length at offsets 7 and 8 becomes 63, while byte 6 stays 0.
        b.putShort(3, (short) (len - 5)).putShort(7, (short) (len - 9));
        return Arrays.copyOf(b.array(), len);
    }

    @Test
    public void connectByNameRelaysBothWaysAndCounts() throws Exception {
        start(1);
        try (ServerSocket server = echoServer(); Socket app = open()) {
            // ATYP 3 is a domain name: a length byte of 9, followed by localhost.
            byte[] name = concat(new byte[] {3, 9}, "localhost".getBytes(US_ASCII));
            assertEquals(0, request(app, 1, name, server.getLocalPort())[1]);
            app.getOutputStream().write("hello".getBytes(US_ASCII));
            // Half-closing lets the echo server see end of stream and close, so readAllBytes
            // returns.
            app.shutdownOutput();
            assertEquals("hello", new String(app.getInputStream().readAllBytes(), US_ASCII));
        }
        long[] c = engine.counters();
        // Five bytes went each way over one connection, and the first three counters must read 5,
        // 5 and 1.
        assertArrayEquals(new long[] {5, 5, 1}, copyOfRange(c, 0, 3));
    }

    @Test
    public void clientHelloIsShapedByModeAndHellosAreCounted() throws Exception {
        byte[] hello = clientHello("example.com");
        int sni = hello.length - 5 - 11;       // the host name's offset in the record payload
        byte[] serverHello = {0x16, 3, 3, 0, 4, 2, 0, 0, 0};
        for (int mode : new int[] {0, 1, 2, 3}) {
            // Modes 0 and 2 cut the hello into two records, which adds one 5-byte header. Modes 1
            // and 3 pass the hello on unchanged.
            boolean reframed = mode == 0 || mode == 2;
            start(mode);
            try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
                Future<byte[]> received = pool.submit(() -> {
                    try (Socket s = server.accept()) {
                        // The site answers only after reading the whole expected length, so
                        // serverHello reaching the client shows that the relay forwarded that many
                        // bytes.
                        byte[] got = s.getInputStream().readNBytes(hello.length + (reframed ? 5 : 0));
                        s.getOutputStream().write(serverHello);
                        return got;
                    }
                });
                try (Socket app = connect(server.getLocalPort())) {
                    app.getOutputStream().write(hello);
                    assertArrayEquals(serverHello, app.getInputStream().readNBytes(serverHello.length));
                }
                byte[] b = received.get(5, TimeUnit.SECONDS);
                if (reframed) {
                    // first is the first record's length, and at is where the second header
                    // begins. For example.com the name starts at payload offset 56, so first must
                    // fall between 57 and 66.
                    int first = (b[3] & 255) << 8 | b[4] & 255, at = 5 + first;
                    int second = (b[at + 3] & 255) << 8 | b[at + 4] & 255;
                    assertArrayEquals(copyOfRange(hello, 0, 3), copyOfRange(b, 0, 3));
                    assertArrayEquals(copyOfRange(hello, 0, 3), copyOfRange(b, at, at + 3));
                    assertTrue("cut inside the host name", first > sni && first < sni + 11);
                    // The two lengths must add up to the original payload length, and the two
                    // payloads joined must equal the original payload, so the cut neither loses
                    // nor adds a byte.
                    assertEquals(hello.length - 5, first + second);
                    assertArrayEquals(copyOfRange(hello, 5, hello.length),
                            concat(copyOfRange(b, 5, at), copyOfRange(b, at + 5, b.length)));
                } else {
                    assertArrayEquals("mode " + mode, hello, b);
                }
            }
            // Each pass sends one hello and gets one answer back, and counters 3 and 4 must read 1
            // and 1 afterwards.
            assertArrayEquals(new long[] {1, 1}, copyOfRange(engine.counters(), 3, 5));
            // Stopped so that the next mode's start can bind port 1080 again.
            engine.stop();
        }
    }

    @Test
    public void refusedDestinationGetsReplyFiveAndAnError() throws Exception {
        start(1);
        int closed;
        // The port of a socket that was just closed has no listener, so the CONNECT should be
        // refused.
        try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) { closed = s.getLocalPort(); }
        try (Socket app = open()) {
            // Status 5 is the SOCKS5 reply for a refused connection.
            assertEquals(5, request(app, 1, IPV4, closed)[1]);
        }
        assertEquals(1, engine.counters()[5]);
    }

    @Test
    public void udpAssociateRoundTrip() throws Exception {
        start(0);
        try (DatagramSocket echo = new DatagramSocket(0, LOOPBACK); DatagramSocket app = new DatagramSocket(0, LOOPBACK);
             Socket control = open()) {
            pool.submit(() -> {
                DatagramPacket p = new DatagramPacket(new byte[100], 100);
                echo.receive(p);
                echo.send(p);
                return null;
            });
            byte[] reply = request(control, 3, new byte[] {1, 0, 0, 0, 0}, 0);
            assertEquals(0, reply[1]);
            // In an IPv4 reply the port is at bytes 8 and 9, after the 4-byte head and the 4
            // address bytes.
            int relay = (reply[8] & 255) << 8 | reply[9] & 255, port = echo.getLocalPort();
            byte[] out = concat(new byte[] {0, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port},
                    "ping".getBytes(US_ASCII));
            app.send(new DatagramPacket(out, out.length, LOOPBACK, relay));
            app.setSoTimeout(5000);
            DatagramPacket in = new DatagramPacket(new byte[100], 100);
            app.receive(in);
            assertArrayEquals(out, Arrays.copyOf(in.getData(), in.getLength()));  // header names the echo
        }
        long[] c = engine.counters();
        // ping is four bytes each way, so the first three counters must read 4, 4 and 1, and
        // counter 6 must read 2.
        assertArrayEquals(new long[] {4, 4, 1}, copyOfRange(c, 0, 3));
        assertEquals(2, c[6]);
    }

    @Test
    public void startFailsWhileThePortIsTaken() throws Exception {
        ServerSocket taken = null;
        // Holds port 1080 itself, waiting the same ten seconds as start if another process has it.
        for (int i = 0; taken == null; i++) {
            try {
                taken = new ServerSocket(1080, 50, LOOPBACK);
            } catch (BindException busy) {
                assertTrue("port 1080 stays busy", i < 40);
                Thread.sleep(250);
            }
        }
        try (ServerSocket held = taken) {
            // start must report failure and leave no engine running while the port is taken; once
            // the socket is closed, start must succeed.
            assertFalse(engine.start(service, 0));
            assertFalse(engine.isAlive());
        }
        start(0);
        assertTrue(engine.isAlive());
    }

    @Test
    public void resetNetworkDropsRelaysAndKeepsListening() throws Exception {
        start(1);
        try (ServerSocket server = echoServer(); Socket app = connect(server.getLocalPort())) {
            app.getOutputStream().write(1);
            assertEquals(1, app.getInputStream().read());
            // resetNetwork must close the open relay, which the client sees as end of stream,
            // while the listener stays up for a new CONNECT.
            engine.resetNetwork();
            assertEquals(-1, app.getInputStream().read());
            assertTrue(engine.isAlive());
            try (Socket again = connect(server.getLocalPort())) {
                again.getOutputStream().write(2);
                assertEquals(2, again.getInputStream().read());
            }
        }
    }
}
