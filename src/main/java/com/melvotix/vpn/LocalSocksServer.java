/*
 * Runs a loopback SOCKS5 front end on port 1080 that relays each app connection to a second SOCKS5
 * server on loopback port 1081. It passes method negotiation through unchanged and accepts only
 * CONNECT and UDP ASSOCIATE requests. start opens the listener and an accept thread; each accepted
 * socket gets a bridge thread that does the handshake and then hands off to two pipe directions,
 * or to relayUdp for UDP. All sessions share the static listener, client socket set, per-client
 * UDP socket map and one byte counter, and stop closes all of them so blocked threads exit through
 * exceptions.
 */
package com.melvotix.vpn;

import android.net.VpnService;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LocalSocksServer {
    public static final int SOCKS_PORT = 1080;
    private static ServerSocket listener;
    private static final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    /**
     * Keyed by the app's TCP control socket, so close() on that socket also closes its datagram
     * socket and ends the UDP association.
     */
    private static final Map<Socket, DatagramSocket> udpSessions = new ConcurrentHashMap<>();
    /**
     * Sums payload bytes in both TCP directions plus every forwarded UDP datagram; reset to zero
     * only when a fresh listener is opened.
     */
    private static final AtomicLong bytes = new AtomicLong();
    public static synchronized void start(VpnService service, String pcHost, int pcPort) throws IOException { start("127.0.0.1", 0); }
    public static synchronized void start(String pcHost, int pcPort) throws IOException {
        // A second start while a listener exists is a no-op, keeping current sessions and the byte
        // count.
        if (listener != null) return;
        ServerSocket server = new ServerSocket(SOCKS_PORT, 128, InetAddress.getByName("127.0.0.1"));
        listener = server;
        bytes.set(0);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    // After a stop and restart, listener points at a new server, so a client
                    // accepted by the old one is closed and the old accept loop ends.
                    synchronized (LocalSocksServer.class) { if (server != listener) { client.close(); break; } clients.add(client); }
                    new Thread(() -> bridge(client, server), "WarpBridge").start();
                } catch (IOException ignored) { break; }
            }
        }, "WarpSOCKS").start();
    }
    public static synchronized void stop() {
        // Closing the listener makes the pending accept throw, which ends the accept thread;
        // closing the tracked sockets then makes every bridge, pipe and relay thread fail out of
        // its blocking call.
        if (listener != null) { try { listener.close(); } catch (IOException ignored) {} listener = null; }
        synchronized (clients) {
            for (Socket s : clients) try { s.close(); } catch (IOException ignored) {} clients.clear();
            for (DatagramSocket udp : udpSessions.values()) udp.close();
            udpSessions.clear();
        }
    }
    public static boolean isRunning() { ServerSocket current = listener; return current != null && !current.isClosed(); }
    public static long getTotalBytes() { return bytes.get(); }
    public static int measurePing() {
        // Returns 0 when stopped or on any failure, so 0 means "no measurement" rather than zero
        // latency.
        if (!isRunning()) return 0;
        try (Socket socket = new Socket()) {
            // Talks straight to the upstream SOCKS server on port 1081, bypassing this relay, so
            // its byte count is unaffected.
            socket.connect(new InetSocketAddress("127.0.0.1", SOCKS_PORT + 1), 1500);
            socket.setSoTimeout(2500);
            OutputStream out = socket.getOutputStream(); InputStream in = socket.getInputStream();
            out.write(new byte[]{5,1,0}); out.flush(); byte[] hello = new byte[2];
            if (in.read(hello) != 2 || hello[0] != 5 || hello[1] != 0) return 0;
            // Only the CONNECT round trip is timed, not the TCP connect or method negotiation; the
            // request targets a fixed IPv4 address and port.
            long start = SystemClock.elapsedRealtime(); out.write(new byte[]{5,1,0,1,1,1,1,1,0,80}); out.flush();
            byte[] reply = new byte[10]; int read = in.read(reply); long end = SystemClock.elapsedRealtime();
            // Success means at least 4 reply bytes with reply code 0; e.g. start 1000 and end 1042
            // gives 42, while equal times give 1 so success is never reported as 0.
            return read >= 4 && reply[1] == 0 ? (int) Math.max(1, end - start) : 0;
        } catch (Exception ignored) { return 0; }
    }
    private static void bridge(Socket client, ServerSocket owner) {
        // The upstream socket is registered under the class lock only if this bridge's listener is
        // still current, so stop cannot miss it.
        Socket upstream = new Socket(); synchronized (LocalSocksServer.class) { if (owner != listener) { close(client); close(upstream); return; } clients.add(upstream); }
        try {
            upstream.connect(new InetSocketAddress("127.0.0.1", SOCKS_PORT + 1), 4000); upstream.setTcpNoDelay(true);
            client.setTcpNoDelay(true); upstream.setSendBufferSize(131072); upstream.setReceiveBufferSize(131072);
            // The 10-second read timeouts apply only during the handshake and are cleared once
            // data starts flowing.
            client.setSendBufferSize(131072); client.setReceiveBufferSize(131072); client.setSoTimeout(10000); upstream.setSoTimeout(10000);
            InputStream appIn=client.getInputStream(); OutputStream upstreamOut=upstream.getOutputStream();
            // The greeting's second byte is the method count, so e.g. 05 02 is followed by two
            // method bytes, all forwarded verbatim to upstream.
            byte[] greeting=read(appIn,2); if(greeting[0]!=0x05) throw new IOException("SOCKS version"); upstreamOut.write(greeting); upstreamOut.write(read(appIn,greeting[1]&255)); upstreamOut.flush();
            byte[] auth=read(upstream.getInputStream(),2); client.getOutputStream().write(auth); client.getOutputStream().flush();
            // The upstream's method choice is relayed to the app first; anything but 0 (no
            // authentication) then ends the session.
            if(auth[1]!=0) throw new IOException("SOCKS authentication");
            byte[] request=addressPacket(appIn);
            // Command 3 is UDP ASSOCIATE; a local datagram socket sits between the app and
            // upstream's UDP relay.
            if(request[1]==0x03) {
                DatagramSocket udp=new DatagramSocket(0,InetAddress.getByName("127.0.0.1"));
                // If stop ran since accept, the new datagram socket is closed instead of being
                // stored where stop already finished clearing.
                udp.setSendBufferSize(262144); udp.setReceiveBufferSize(262144); synchronized(LocalSocksServer.class){ if(owner!=listener){udp.close();throw new IOException("Stopped");} udpSessions.put(client,udp); }
                // Upstream is told to expect datagrams from this loopback socket's port, not from
                // the app.
                int port=udp.getLocalPort(); upstreamOut.write(new byte[]{5,3,0,1,127,0,0,1,(byte)(port>>8),(byte)port}); upstreamOut.flush();
                byte[] response=addressPacket(upstream.getInputStream()); if(response[1]!=0){client.getOutputStream().write(response);client.getOutputStream().flush();udp.close();throw new IOException("UDP unavailable from upstream (code "+response[1]+")");}
                // The last two reply bytes are the big-endian port of upstream's UDP relay; e.g.
                // 0x1F,0x90 gives 8080.
                int upstreamUdp=((response[response.length-2]&255)<<8)|(response[response.length-1]&255);
                // The app is told to send its datagrams to the local relay socket, which forwards
                // them to upstream.
                client.getOutputStream().write(new byte[]{5,0,0,1,127,0,0,1,(byte)(Math.min(udp.getLocalPort(),65535)>>8),(byte)Math.min(udp.getLocalPort(),65535)}); client.getOutputStream().flush();
                new Thread(() -> relayUdp(udp,upstreamUdp,client),"WarpUDP").start(); client.setSoTimeout(0); upstream.setSoTimeout(0);
                // The association lasts as long as the app's TCP connection, so this drains it
                // until EOF or error and then tears down the UDP socket and both TCP sockets.
                try { byte [] ignored=new byte[64]; while(appIn.read(ignored)!=-1) {} } catch(Exception ignored){} finally { udp.close(); close(client); close(upstream); } return;
            }
            if(request[1]!=0x01) throw new IOException("Unsupported SOCKS command "+request[1]);
            // The CONNECT request is forwarded byte for byte and upstream's reply is relayed to
            // the app even when it is a rejection.
            upstreamOut.write(request); upstreamOut.flush(); byte[] connectReply=addressPacket(upstream.getInputStream()); client.getOutputStream().write(connectReply); client.getOutputStream().flush();
            if(connectReply[1]!=0) throw new IOException("SOCKS connect rejected: "+connectReply[1]);
            client.setSoTimeout(0); upstream.setSoTimeout(0);
            // App-to-upstream runs on a new thread while this thread carries upstream-to-app.
            new Thread(() -> pipe(client, upstream), "WarpUpload").start(); pipe(upstream, client);
        } catch (IOException ignored) { close(client); close(upstream); }
    }
    private static void pipe(Socket from, Socket to) {
        // startRecord makes the TLS check apply only to the first read of each direction.
        try { InputStream in=from.getInputStream(); OutputStream out=to.getOutputStream(); byte[] buffer=new byte[32768]; int n; boolean startRecord=true;
            while ((n=in.read(buffer)) != -1) {
                if (startRecord) {
                    startRecord = false;
                    // If the first chunk starts with a TLS handshake record, send its
                    // 5-byte record header separately from the rest of the chunk.
                    if (n > 5 && (buffer[0] & 255) == 0x16 && buffer[1] == 0x03) {
                        // A first chunk that looks like a TLS handshake record is sent as two
                        // separately flushed writes; e.g. n = 517 gives a 5-byte write then a
                        // 512-byte write.
                        out.write(buffer, 0, 5); out.flush();
                        out.write(buffer, 5, n - 5); out.flush();
                        // The full n bytes are still counted once, as in the normal path.
                        bytes.addAndGet(n); continue;
                    }
                }
                out.write(buffer,0,n); out.flush(); bytes.addAndGet(n);
            }
            // EOF is passed on as a half-close; the second direction to finish finds its source
            // already output-shut by the first and closes both sockets.
            to.shutdownOutput(); if (from.isOutputShutdown()) { close(from); close(to); }
        } catch (IOException ignored) { close(from); close(to); }
    }
    /**
     * Loops because one read may return fewer bytes than asked; EOF before len bytes throws, and
     * len 0 returns an empty array.
     */
    private static byte[] read(InputStream in, int len) throws IOException { byte[] b=new byte[len]; int n=0; while(n<len){int r=in.read(b,n,len-n); if(r<0)throw new EOFException(); n+=r;} return b; }
    /**
     * Reads a SOCKS5 request or reply (version 5, reserved byte 0) with its address and port;
     * address type 1 adds 4 bytes, 4 adds 16, and 3 adds a length byte plus that many, e.g. an
     * 11-byte domain gives 4+1+11+2 = 18 bytes.
     */
    private static byte[] addressPacket(InputStream in) throws IOException { byte[] head=read(in,4); ByteArrayOutputStream out=new ByteArrayOutputStream(); if(head[0]!=5||head[2]!=0)throw new IOException("SOCKS header"); out.write(head); int extra; if(head[3]==1)extra=4; else if(head[3]==4)extra=16; else if(head[3]==3){extra=in.read(); if(extra<1)throw new IOException("SOCKS address"); out.write(extra);} else throw new IOException("SOCKS address type"); out.write(read(in,extra+2)); return out.toByteArray(); }
    /**
     * Also removes the socket from tracking and closes any UDP session whose control connection it
     * is.
     */
    private static void close(Socket socket) { try { socket.close(); } catch (IOException ignored) {} clients.remove(socket); DatagramSocket udp=udpSessions.remove(socket); if(udp!=null)udp.close(); }
    private static void relayUdp(DatagramSocket local, int upstreamPort, Socket ownerTcp) {
        try { InetSocketAddress upstream=new InetSocketAddress("127.0.0.1",upstreamPort); byte[] buffer=new byte[65535]; SocketAddress app=null;
            // Datagrams from upstream's relay go to the last app address seen and are dropped
            // until the app has sent one; any other sender is treated as the app and forwarded
            // unchanged. Datagrams under 4 bytes are skipped, and the loop ends when receive
            // throws after either socket is closed.
            while (!local.isClosed() && !ownerTcp.isClosed()) { DatagramPacket packet=new DatagramPacket(buffer,buffer.length); local.receive(packet); if(packet.getLength()<4)continue; SocketAddress sender=packet.getSocketAddress(); if(sender.equals(upstream)){ if(app!=null){packet.setSocketAddress(app); local.send(packet); bytes.addAndGet(packet.getLength());} }else{ packet.setSocketAddress(upstream); local.send(packet); bytes.addAndGet(packet.getLength()); app=sender; }
            }
        } catch(Exception ignored) {} finally { local.close(); }
    }
}
