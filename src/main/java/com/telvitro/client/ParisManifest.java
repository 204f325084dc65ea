/*
 * Fetches a JSON manifest describing a resource archive and checks a local archive against its
 * declared size and SHA-256. load reads data-manifest.json from a base URL with a 64 KiB cap and
 * hands the parsed object to the private constructor, which rejects any field outside the expected
 * names and ranges. verify compares the file length first, then the digest streamed by sha256Hex.
 * The marker helpers read a small file holding a 64-character hex digest, so a stored hash can be
 * compared without rehashing. The Gate's check() runs before the request and between read blocks
 * in load and sha256Hex.
 */
package com.telvitro.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

final class ParisManifest {
    final String file; final String sha256; final String indexFile; final String indexSha256;
    final long indexBytes; final long bytes; final long uncompressedBytes; final int files;
    /**
     * The index fields are optional: when indexFile is empty the index checks are skipped
     * entirely. sha256 is lowercased before its regex test, so an uppercase digest is accepted,
     * while indexSha256 is not lowercased and must already be lowercase hex.
     */
    private ParisManifest(JSONObject o) throws Exception {
        file = o.getString("file"); sha256 = o.getString("sha256").toLowerCase(Locale.ROOT);
        indexFile = o.optString("indexFile", ""); indexSha256 = o.optString("indexSha256", ""); indexBytes = o.optLong("indexBytes", 0);
        // The index size limit is 16 × 1024 × 1024 = 16777216 bytes, and zero or negative sizes
        // are rejected.
        if (!indexFile.isEmpty() && (!indexFile.equals("resource-index.json") || !indexSha256.matches("[0-9a-f]{64}") || indexBytes <= 0 || indexBytes > 16L * 1024 * 1024)) throw new IOException("Índice del manifiesto inválido");
        bytes = o.getLong("bytes"); uncompressedBytes = o.getLong("uncompressedBytes"); files = o.getInt("files");
        if (!file.equals("data.zip") || !sha256.matches("[0-9a-f]{64}") || bytes <= 0 || uncompressedBytes <= 0 || files <= 0) throw new IOException("Manifiesto de recursos inválido");
    }
    static ParisManifest load(String base, ParisDownload.Gate g) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "data-manifest.json").openConnection();
        // Redirects are not followed, so any 3xx response fails the HTTP 200 check below.
        c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Cache-Control", "no-cache");
        try {
            g.check();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Manifiesto no disponible (HTTP " + c.getResponseCode() + ")");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // The cap is tested before each write: with 64000 bytes buffered and a 4096-byte
                // read, 68096 > 65536, so it throws instead of growing the buffer.
                byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) { g.check(); if (out.size() + n > 65536) throw new IOException("Manifiesto demasiado grande"); out.write(b, 0, n); }
                // IOExceptions pass through unchanged, JSON parse errors and other exceptions are
                // wrapped as IOException, and the connection is disconnected in every case.
                return new ParisManifest(new JSONObject(out.toString("UTF-8")));
            }
        } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("Manifiesto de recursos inválido", e); } finally { c.disconnect(); }
    }
    void verify(File f, ParisDownload.Gate g) throws IOException {
        // The cheap length check runs first, so a file of the wrong size is never hashed.
        if (f.length() != bytes) throw new IOException("El tamaño de data.zip no coincide con el manifiesto");
        if (!sha256.equals(sha256Hex(f, g))) throw new IOException("SHA-256 incorrecto: vuelve a descargar los recursos");
    }
    /**
     * Lowercase hex SHA-256 of the file; the gate is checked before each block is hashed.
     */
    static String sha256Hex(File f, ParisDownload.Gate g) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Reads in 128 KiB blocks, so long files are checked against the gate many times.
            try (InputStream in = new BufferedInputStream(new FileInputStream(f))) { byte[] b = new byte[128 * 1024]; int n; while ((n = in.read(b)) != -1) { g.check(); md.update(b, 0, n); } }
            // Masking with 0xff and formatting with %02x gives two lowercase hex digits per byte,
            // matching the lowercased manifest digest.
            StringBuilder hex = new StringBuilder(); for (byte x : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }
    /**
     * Only a single read of exactly 64 bytes is returned: a 65-byte file such as a digest followed
     * by a newline yields "", and any IOException, including a missing file, also yields "".
     */
    static String marker(File f) { try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[65]; int n = in.read(b); return n == 64 ? new String(b, 0, n, StandardCharsets.UTF_8) : ""; } catch (IOException e) { return ""; } }
    /**
     * Exact, case-sensitive comparison against the stored marker text.
     */
    static boolean matches(File f, String sha) { return marker(f).equals(sha); }
    /**
     * Checks only that the marker is well-formed hex, not which digest it holds.
     */
    static boolean hasVerifiedMarker(File f) { return marker(f).matches("[0-9a-f]{64}"); }
}
