package com.telvitro.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's data server, which can't be had here: a small HTTPS server that packs
 * data.zip from the files under stubs/data, and serves data-manifest.json computed from it,
 * resource-index.json listing the packed files, and the files themselves, with a strong ETag,
 * Range (206 with Content-Range) and If-Range. It sends at a network's pace, 1 KiB at a time. Its
 * key comes from the javax.net.ssl.keyStore properties; keytool makes it at build time.
 */
public final class ParisDataServer {
    /** What it serves; a file changed or removed here is served changed or not at all. */
    static final File FOLDER = new File("target/paris-data-server");
    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    /** Packs the data afresh and (re)starts on the port of the app's data server setting. */
    static void start(String baseUrl) throws Exception {
        stop();
        pack(new File("stubs/data"));
        server = HttpsServer.create(new InetSocketAddress("localhost", URI.create(baseUrl).getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", ParisDataServer::serve);
        server.start();
    }

    /** Closes every connection at once, as a dropped network would. */
    static void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static void pack(File data) throws Exception {
        FOLDER.mkdirs();
        List<File> files = new ArrayList<>();
        collect(data, files);
        JSONArray index = new JSONArray();
        long uncompressed = 0;
        File zip = new File(FOLDER, "data.zip");
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (File file : files) {
                String path = data.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                byte[] bytes = Files.readAllBytes(file.toPath());
                ZipEntry entry = new ZipEntry(path);
                // The same files pack to the same bytes, so a restart keeps the ETag.
                entry.setTime(file.lastModified());
                output.putNextEntry(entry);
                output.write(bytes);
                output.closeEntry();
                index.put(new JSONArray().put(path).put(bytes.length).put(sha256(bytes)));
                uncompressed += bytes.length;
            }
        }
        byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
        Files.write(new File(FOLDER, "resource-index.json").toPath(), indexBytes);
        byte[] zipBytes = Files.readAllBytes(zip.toPath());
        JSONObject manifest = new JSONObject().put("file", "data.zip").put("sha256", sha256(zipBytes))
                .put("bytes", zipBytes.length).put("uncompressedBytes", uncompressed).put("files", files.size())
                .put("indexFile", "resource-index.json").put("indexSha256", sha256(indexBytes))
                .put("indexBytes", indexBytes.length);
        Files.write(new File(FOLDER, "data-manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("datos: data.zip de " + zipBytes.length + " bytes con " + files.size() + " archivos");
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) collect(child, files);
            else files.add(child);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file = new File(FOLDER, exchange.getRequestURI().getPath());
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (!file.isFile()) {
                log(request + " 404");
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String etag = "\"" + sha256(body) + "\"";
            String range = exchange.getRequestHeaders().getFirst("Range");
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            int from = 0;
            // Only "bytes=N-" is asked for; a changed file (If-Range no longer matching) goes whole.
            if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= body.length) from = 0;
            }
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            log(request + (from > 0 ? " 206 desde " + from : " 200") + " (" + (range == null ? "entero" : range) + ")");
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            OutputStream output = exchange.getResponseBody();
            for (int at = from; at < body.length; at += 1024) {
                output.write(body, at, Math.min(1024, body.length - at));
                output.flush();
                Thread.sleep(100);
            }
        } catch (Exception error) {
            log("conexión cerrada: " + error);
        }
    }

    private static void log(String line) {
        System.out.println("datos: " + line);
        requests.add(line);
    }
}
