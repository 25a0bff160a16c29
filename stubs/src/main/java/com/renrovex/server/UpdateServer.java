// Stand-in for the app's update and crash-log server (not available): a small HTTP server on 127.0.0.1 that
// answers the update check from a release data file and the request's appVersion, serves the release's APK, and
// stores the crash and runtime-log uploads in a folder. The app reaches it through its settings
// (CheckUpdateUrl, CrashUploadUrl; AppDataUtils); a test or the start creates, starts and stops it.
package com.renrovex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Routes: GET /app/checkUpdate?appVersion=..&certDactylogram=..&dactylogramType=.. answers
 * {"code":"J000000","resultMap":{"data":{..}}}; GET /app/download/NAME serves the release's APK;
 * POST /log/... (a form) stores one upload. The release data file is JSON: version, remark,
 * forceUpdate, apkFile (a file beside the data file), optional md5 (else computed from the APK),
 * pushType, ENV, apkJsVersion and any other reply field, and optional certDactylogram
 * {"MD5"|"SHA1"|"SHA256": fingerprint} with the registered signing-certificate fingerprints
 * (certDactylogramResult is true only when the request's fingerprint matches one of them).
 * Shipped beside this class: data/release.json (offers 1.1.0), data/fatboy_update.apk (an
 * aapt-built package com.renrovex.fatboy, versionName 1.1.0) and data/signing-cert.der, the
 * certificate that a test or the start gives the app as its signature (registered in release.json).
 */
public class UpdateServer {

    private final File dataFile;
    private final File uploadDir;
    private final int port;
    private HttpServer server;

    public UpdateServer(File dataFile, File uploadDir, int port) {
        this.dataFile = dataFile;
        this.uploadDir = uploadDir;
        this.port = port;
    }

    public void start() throws IOException {
        uploadDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/checkUpdate", handler(this::checkUpdate));
        server.createContext("/app/download", handler(this::download));
        server.createContext("/log/", handler(this::storeUpload));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The stored uploads, oldest first: each form's fields plus "uploadPath", the path it was posted to. */
    public List<Map<String, String>> getUploads() throws IOException {
        List<Map<String, String>> uploads = new ArrayList<>();
        String[] names = uploadDir.list();
        if (names == null) {
            return uploads;
        }
        Arrays.sort(names);
        for (String name : names) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(new File(uploadDir, name))) {
                properties.load(in);
            }
            Map<String, String> upload = new HashMap<>();
            for (String key : properties.stringPropertyNames()) {
                upload.put(key, properties.getProperty(key));
            }
            uploads.add(upload);
        }
        return uploads;
    }

    private interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static HttpHandler handler(Route route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    private void checkUpdate(HttpExchange exchange) throws Exception {
        JSONObject release = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        JSONObject data = new JSONObject(release.toString());
        data.remove("apkFile");
        data.remove("certDactylogram");

        JSONObject registered = release.optJSONObject("certDactylogram");
        String type = query.get("dactylogramType");
        String fingerprint = query.get("certDactylogram");
        data.put("certDactylogramResult", registered != null && type != null && fingerprint != null
                && fingerprint.length() != 0 && fingerprint.equalsIgnoreCase(registered.optString(type)));

        String appVersion = query.get("appVersion");
        if (appVersion == null || compareVersions(release.getString("version"), appVersion) > 0) {
            File apk = new File(dataFile.getParentFile(), release.getString("apkFile"));
            data.put("downLoadUrl", getBaseUrl() + "/app/download/" + apk.getName());
            data.put("md5", release.optString("md5", md5(apk)));
            data.put("fileSize", String.valueOf(apk.length()));
        } else {
            // no newer release: the app's own version comes back, nothing to download
            data.put("version", appVersion);
            data.put("forceUpdate", 0);
            data.remove("remark");
            data.remove("md5");
        }
        JSONObject reply = new JSONObject();
        reply.put("code", "J000000");
        reply.put("resultMap", new JSONObject().put("data", data));
        send(exchange, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws Exception {
        JSONObject release = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        String apkName = release.getString("apkFile");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/app/download") || path.equals("/app/download/")) {
            String page = "<html><body><a href=\"/app/download/" + apkName + "\">" + apkName + "</a></body></html>";
            send(exchange, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File apk = new File(dataFile.getParentFile(), apkName);
        if (!path.equals("/app/download/" + apkName) || !apk.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    private synchronized void storeUpload(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Properties upload = new Properties();
        upload.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        upload.setProperty("uploadPath", exchange.getRequestURI().getPath());
        String[] stored = uploadDir.list();
        File file = new File(uploadDir, String.format("upload-%05d.properties", stored == null ? 0 : stored.length));
        try (OutputStream out = new FileOutputStream(file)) {
            upload.store(out, null);
        }
        send(exchange, 200, "application/json;charset=UTF-8", "{\"code\":\"J000000\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (form == null) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() != 0) {
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** Compares dotted versions part by part as numbers, ignoring letters such as a leading "V". */
    static int compareVersions(String a, String b) {
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length && pa[i].length() != 0 ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length && pb[i].length() != 0 ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
