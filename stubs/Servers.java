/*
 * Stand-in for the vendor's servers, on one loopback HTTP port (default 9000):
 * - the update server: GET serves the files under a folder (default stubs/server), so the update
 *   JSON of each model sits at its path, e.g. app/lyricmusic/huaxv/update_huaxv.json, with the
 *   APK it names beside it;
 * - QPlay's lyric server, the same way: qplay/lyric/<songId>.json holds a song's lyric in the form
 *   QPlayService reads (the example qplay/lyric/1001.json);
 * - the activation and device report server: POST /app/callback/device/report. Like a licence
 *   server it always refuses: it answers code 500 and never a sign;
 * - the log upload server: POST /smart_amusement/file/uploadLyricMusicLog (multipart "mac" and
 *   "file") stores the file under <folder>/uploads/<mac>/ and answers code 200.
 * Point the app at it with the device properties lyric.url.update, lyric.url.report and
 * lyric.url.api and the Java property qplay.lyric.url (see README; the launcher does so).
 *
 * Run: java stubs/Servers.java [port] [folder]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Servers {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        File root = new File(args.length > 1 ? args[1] : "stubs/server").getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/app/callback/device/report", ex -> {
            System.out.println("report/activation " + body(ex.getRequestBody()) + " -> refused");
            reply(ex, 200, "{\"code\":\"500\",\"msg\":\"device not registered\"}");
        });
        server.createContext("/smart_amusement/file/uploadLyricMusicLog", ex -> upload(ex, root));
        server.createContext("/", ex -> {
            File file = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
            if (!"GET".equals(ex.getRequestMethod()) || !file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                System.out.println("GET " + ex.getRequestURI() + " -> 404");
                reply(ex, 404, "");
                return;
            }
            System.out.println("GET " + ex.getRequestURI() + " -> " + file.length() + " bytes");
            ex.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), ex.getResponseBody());
            ex.close();
        });
        server.start();
        System.out.println("servers stand-in on http://127.0.0.1:" + port + "/ serving " + root);
    }

    /** Splits the multipart body at its boundary and keeps the "mac" text and the "file" bytes. */
    private static void upload(HttpExchange ex, File root) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] data = ex.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) {
            reply(ex, 400, "{\"code\":400,\"msg\":\"not multipart\",\"data\":null}");
            return;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String mac = "unknown";
        String fileName = null;
        byte[] fileBytes = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            if (head.contains("name=\"mac\"")) {
                // The app's Retrofit (Gson converter) sends the text part as a JSON string, in quotes.
                mac = content.trim().replaceAll("^\"|\"$", "").replaceAll("[^A-Za-z0-9:._-]", "_");
            } else if (head.contains("name=\"file\"")) {
                int at = head.indexOf("filename=\"");
                fileName = at < 0 ? "log.zip" : head.substring(at + 10, head.indexOf('"', at + 10));
                fileBytes = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (fileBytes == null) {
            reply(ex, 200, "{\"code\":400,\"msg\":\"no file\",\"data\":null}");
            return;
        }
        File dir = new File(root, "uploads/" + mac.replace(':', '-'));
        dir.mkdirs();
        File out = new File(dir, new File(fileName).getName());
        Files.write(out.toPath(), fileBytes);
        System.out.println("log upload from " + mac + " -> " + out + " (" + fileBytes.length + " bytes)");
        reply(ex, 200, "{\"code\":200,\"msg\":\"\",\"data\":\"" + out.getName() + "\"}");
    }

    private static String body(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }
}
