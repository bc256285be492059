/*
 * Stand-in for the device's root daemon, which Api (com.ralroza.sdk.Api) asks to install APKs,
 * reboot, power off and run shell commands. It listens on 127.0.0.1:65002 and takes Api's
 * framing: one length byte, then the UTF-8 command ("funset:<cmd>,<args>" or "shell:<cmd>"). It
 * prints each command and answers as Api's callers read it: {"result":"success"}, or
 * {"result":"failure","msg":...}. It installs, reboots and runs nothing: apk_install only checks
 * that the APK file is there.
 *
 * Run: java stubs/RootDaemon.java
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class RootDaemon {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(65002, 10, InetAddress.getLoopbackAddress())) {
            System.out.println("root daemon stand-in on 127.0.0.1:65002");
            while (true) {
                try (Socket s = server.accept()) {
                    String command = read(s);
                    String answer = answer(command);
                    System.out.println(command + " -> " + answer);
                    s.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                } catch (Exception e) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }

    /** The length byte holds only the low 8 bits, so the command is read until the sender pauses. */
    private static String read(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        in.read();
        s.setSoTimeout(300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (SocketTimeoutException done) {
            // the sender waits for the answer, so a pause ends the command
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String answer(String command) {
        if (command.startsWith("funset:apk_install,")) {
            String path = command.substring("funset:apk_install,".length());
            return new File(path).isFile() ? "{\"result\":\"success\"}"
                    : "{\"result\":\"failure\",\"msg\":\"no such file: " + path.replace("\"", "'") + "\"}";
        }
        if (command.startsWith("funset:") || command.startsWith("shell:")) {
            return "{\"result\":\"success\"}";
        }
        return "{\"result\":\"failure\",\"msg\":\"unknown command\"}";
    }
}
