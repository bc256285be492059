package com.ralroza.lyricmusic.testutil;

import com.ralroza.lyricmusic.message.UdpMessageTool;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The companion process's end of the UDP link, for tests: receives what the app sends to
 * 127.0.0.1:65000 and sends commands to the app's port 65001.
 */
public class Companion implements AutoCloseable {
    private final DatagramSocket socket;

    public Companion() throws Exception {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 65000));
    }

    /** Starts the app's UDP tool the way MainActivity does, for tests that run without it. */
    public static void startAppSide() {
        UdpMessageTool.getInstance().start();
        UdpMessageTool.getInstance().Recv(true);
    }

    public void send(String command) throws Exception {
        byte[] data = command.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 65001));
    }

    /** Waits up to timeoutMs for a message containing text; returns it, or null. */
    public String await(String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            byte[] data = receive(200);
            String s = data == null ? null : new String(data, StandardCharsets.UTF_8);
            if (s != null && s.contains(text)) return s;
        }
        return null;
    }

    /** One datagram from the app, or null after timeoutMs. */
    public byte[] receive(int timeoutMs) throws Exception {
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.setSoTimeout(timeoutMs);
        try {
            socket.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return java.util.Arrays.copyOf(p.getData(), p.getLength());
    }

    @Override
    public void close() {
        socket.close();
    }
}
