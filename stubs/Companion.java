/*
 * Stand-in for the device's companion process (the UDP peer of the app). It binds
 * 127.0.0.1:65000, where the app sends, and prints every message it gets; it sends each command
 * given on the command line or typed on standard input, a line each, to the app on
 * 127.0.0.1:65001. "\n" inside a typed line stands for a newline (as in "wifi:SSID\nPWD").
 *
 * Run: java stubs/Companion.java [command ...]
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Companion {
    /** Longest datagram the app reads whole; longer commands go as head/mid/tail fragments. */
    private static final int MAX_PLAIN = 2000;
    private static final int APP_PORT = 65001;

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(loopback, 65000));
        Thread receiver = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (Exception e) {
                    return;
                }
                System.out.println("app> " + printable(Arrays.copyOf(p.getData(), p.getLength())));
            }
        });
        receiver.setDaemon(true);
        receiver.start();

        for (String command : args) send(socket, loopback, command);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isEmpty()) send(socket, loopback, line.replace("\\n", "\n"));
        }
        Thread.sleep(500);
        socket.close();
    }

    private static void send(DatagramSocket socket, InetAddress to, String command) throws Exception {
        byte[] data = command.getBytes(StandardCharsets.UTF_8);
        if (data.length <= MAX_PLAIN) {
            socket.send(new DatagramPacket(data, data.length, to, APP_PORT));
        } else {
            // Fragment flags: 0 head, 1 middle, 2 tail (UdpMessageHandler).
            for (int off = 0; off < data.length; off += MAX_PLAIN) {
                int len = Math.min(MAX_PLAIN, data.length - off);
                byte[] frame = new byte[len + 1];
                frame[0] = (byte) (off == 0 ? 0 : off + len == data.length ? 2 : 1);
                System.arraycopy(data, off, frame, 1, len);
                socket.send(new DatagramPacket(frame, frame.length, to, APP_PORT));
            }
        }
        System.out.println("app< " + command);
    }

    /** Text as is; other bytes (fragment flags of messages for the phone) as \xNN. */
    private static String printable(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int c = b & 0xff;
            if (c < 0x20 && c != '\n') sb.append(String.format("\\x%02x", c));
            else sb.append((char) c);
        }
        return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
