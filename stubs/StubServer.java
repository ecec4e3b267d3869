/*
 * A stand-in for the keeper's server, which can't be had here: a small working replacement
 * for the two calls that CallApi makes at base_url, for one device. Run it with the JDK alone:
 *
 *   java stubs/StubServer.java [config.json] [install-files-dir] [reports-file] [port]
 *
 * - POST /v1/rcv: a report (RcvRequest's JSON). A wrong deviceID or apiKey gets HTTP 401;
 *   else the report is appended as one line to the reports file, printed, and answered {"code":0}.
 * - GET /v1/update/{did}?apiKey=…&ver=<app>.<version>: checks did and apiKey the same way and
 *   answers an UpdateCheckResponse for <app>.apk in the install files folder: its url here,
 *   file_size and SHA-256 hash; with no such file, a message and an empty url.
 * - GET /files/{name}: the bytes of that install file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static String deviceId;
    private static String apiKey;
    private static Path filesDir;
    private static Path reportsFile;

    public static void main(String[] args) throws Exception {
        Path config = Path.of(arg(args, 0, "sample/space/config/config.json"));
        filesDir = Path.of(arg(args, 1, "target/stub/files"));
        reportsFile = Path.of(arg(args, 2, "target/stub/reports.jsonl"));
        int port = Integer.parseInt(arg(args, 3, "8089"));

        String json = Files.readString(config);
        deviceId = field(json, "deviceID");
        apiKey = field(json, "apiKey");
        Files.createDirectories(filesDir);
        Files.createDirectories(reportsFile.toAbsolutePath().getParent());

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/v1/rcv", StubServer::rcv);
        server.createContext("/v1/update/", StubServer::update);
        server.createContext("/files/", StubServer::file);
        server.start();
        System.out.println("stub server on port " + port + " for device " + deviceId
                + "; install files in " + filesDir + "; reports to " + reportsFile);
    }

    private static void rcv(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "{\"code\":405,\"message\":\"POST only\"}");
        } else if (!deviceId.equals(field(body, "deviceID")) || !apiKey.equals(field(body, "apiKey"))) {
            send(ex, 401, "{\"code\":401,\"message\":\"unknown device or apiKey\"}");
        } else {
            String line = body.replace("\r", "").replace("\n", "") + "\n";
            Files.writeString(reportsFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.print("rcv " + line);
            send(ex, 200, "{\"code\":0,\"message\":\"ok\"}");
        }
    }

    private static void update(HttpExchange ex) throws IOException {
        String did = ex.getRequestURI().getPath().substring("/v1/update/".length());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (!deviceId.equals(did) || !apiKey.equals(query.get("apiKey"))) {
            send(ex, 401, "{\"code\":401,\"message\":\"unknown device or apiKey\"}");
            return;
        }
        String ver = query.getOrDefault("ver", "");
        String app = ver.contains(".") ? ver.substring(0, ver.indexOf('.')) : ver;
        Path file = filesDir.resolve(app + ".apk");
        String answer;
        if (!app.isEmpty() && Files.isRegularFile(file)) {
            byte[] bytes = Files.readAllBytes(file);
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + file.getFileName();
            answer = "{\"code\":0,\"message\":\"update " + escape(app) + "\",\"local_message\":\"\",\"url\":\""
                    + escape(url) + "\",\"file_size\":" + bytes.length + ",\"hash\":\"" + sha256(bytes) + "\"}";
        } else {
            answer = "{\"code\":0,\"message\":\"no install file for " + escape(app)
                    + "\",\"local_message\":\"\",\"url\":\"\",\"file_size\":0,\"hash\":\"\"}";
        }
        System.out.println("update " + ver + " -> " + answer);
        send(ex, 200, answer);
    }

    private static void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path file = filesDir.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            send(ex, 404, "{\"code\":404,\"message\":\"no such file\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string value of a top-level "name": "value" pair, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String arg(String[] args, int i, String fallback) {
        return args.length > i ? args[i] : fallback;
    }
}
