/*
 * A stand-in for the store server, which can't be had here. It serves FOLDER as the app asks:
 *   GET /api/apps      each entry of apps.json, with apkUrl, size and sha256 of <package>.apk
 *                      and iconUrl of <package>.png (null where there is none) added;
 *   GET /files/NAME    that .apk or .png file of the folder.
 * Where FOLDER/approved exists, only devices whose code (first 8 hex digits of the SHA-256 of
 * X-Device-Id) is a line of it get answers; others get 403 and are printed for approval.
 * Files are read on every request, so edits take effect at once.
 * Run: java stubs/StoreServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {
    // apps.json holds flat objects; strings may hold braces, so they are matched whole.
    static final String STRING = "\"(?:[^\"\\\\]|\\\\.)*\"";
    static final Pattern OBJECT = Pattern.compile("\\{(?:" + STRING + "|[^{}\"])*\\}");
    static final Pattern PACKAGE = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]*)\"");
    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", StoreServer::handle);
        server.start();
        System.out.println("Store stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + dir);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String id = ex.getRequestHeaders().getFirst("X-Device-Id");
            String code = hex(sha256((id == null ? "" : id).getBytes(StandardCharsets.UTF_8))).substring(0, 8);
            Path approved = dir.resolve("approved");
            if (Files.exists(approved) && Files.readAllLines(approved).stream().noneMatch(l -> l.trim().equals(code))) {
                System.out.println("Not approved: " + ex.getRequestHeaders().getFirst("X-Device-Name") + ", code " + code);
                send(ex, 403, "{\"detail\":{\"status\":\"pending\",\"code\":\"" + code + "\"}}");
                return;
            }
            String path = ex.getRequestURI().getPath();
            // Only the APKs and icons that the catalogue points at, not apps.json or approved.
            Path file = path.matches("/files/[^/]+\\.(apk|png)") ? dir.resolve(path.substring(7)) : null;
            if (path.equals("/api/apps")) send(ex, 200, catalogue());
            else if (file != null && Files.isRegularFile(file)) send(ex, 200, Files.readAllBytes(file));
            else send(ex, 404, "{\"detail\":\"Not found\"}");
        } catch (Exception e) {
            send(ex, 500, "{\"detail\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    static String catalogue() throws Exception {
        StringBuilder out = new StringBuilder("[");
        Matcher m = OBJECT.matcher(Files.readString(dir.resolve("apps.json")));
        while (m.find()) {
            String entry = m.group();
            Matcher p = PACKAGE.matcher(entry);
            if (!p.find()) throw new IOException("An entry of apps.json has no package");
            String pkg = p.group(1);
            byte[] apk = Files.readAllBytes(dir.resolve(pkg + ".apk"));
            boolean icon = Files.isRegularFile(dir.resolve(pkg + ".png"));
            if (out.length() > 1) out.append(',');
            out.append(entry, 0, entry.lastIndexOf('}'))
                    .append(",\"apkUrl\":\"/files/").append(pkg).append(".apk\"")
                    .append(",\"size\":").append(apk.length)
                    .append(",\"sha256\":\"").append(hex(sha256(apk))).append('"')
                    .append(",\"iconUrl\":").append(icon ? "\"/files/" + pkg + ".png\"" : "null")
                    .append('}');
        }
        return out.append(']').toString();
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
