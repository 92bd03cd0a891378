/*
 * Stand-in for the app's update server, on the JDK's own HTTP server. GET /app/version/latest
 * answers the JSON that AppUpdateManager reads, with has_update worked out from the caller's
 * version_code and sha256 computed from the offered APK; GET on its apk_url returns that file.
 *
 * Usage: UpdateServer <port> <apk file> <version code> <version name> <release notes> <force 0|1>
 */
package com.norvedex.laodeng.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UpdateServer {
    private final HttpServer server;
    private final byte[] apk;
    private final String apkName;
    private final long versionCode;
    private final String versionName;
    private final String notes;
    private final boolean force;

    public UpdateServer(int port, java.io.File apkFile, long versionCode, String versionName,
                        String notes, boolean force) throws IOException {
        this.apk = Files.readAllBytes(apkFile.toPath());
        this.apkName = apkFile.getName();
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.notes = notes;
        this.force = force;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/app/version/latest", this::latest);
        server.createContext("/download/" + apkName, this::download);
        server.start();
    }

    /** The host prefix to hand the app: http://localhost:PORT/ */
    public String host() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void latest(HttpExchange exchange) throws IOException {
        long callerCode = 0;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("version_code=")) {
                callerCode = Long.parseLong(URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8));
            }
        }
        // The apk_url is built from the host the caller asked, so it starts with the app's host.
        String apkUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/" + apkName;
        String json = "{\"status\":1,\"data\":{\"has_update\":" + (versionCode > callerCode)
                + ",\"version\":{\"version_code\":" + versionCode
                + ",\"version_name\":" + quote(versionName)
                + ",\"update_content\":" + quote(notes)
                + ",\"apk_url\":" + quote(apkUrl)
                + ",\"sha256\":\"" + sha256(apk) + "\""
                + ",\"force_update\":" + (force ? 1 : 0) + "}}}";
        send(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        send(exchange, "application/vnd.android.package-archive", apk);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new java.io.File(args[1]),
                Long.parseLong(args[2]), args[3], args[4], "1".equals(args[5]));
        System.out.println("update server at " + server.host() + " offering " + args[1]
                + " as version " + args[2] + " (" + args[3] + ")");
    }
}
