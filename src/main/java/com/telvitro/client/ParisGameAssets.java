/*
 * Copies the APK's ui and paris-custom asset trees into the app's files directory and holds an
 * index of expected sizes and hashes for Data/ paths. registerSignedOverrides loads that index
 * once into static state and records the canonical files directory. expectedSize and expectedHash
 * return indexed values only for that directory and otherwise the caller's fallback, so
 * registration must come first for the index to be used. prepare compares a marker file with the
 * package's last update time. When they differ, it copies the listed assets, skipping unchanged
 * ones outside the always-replace set, and then rewrites the marker.
 */
package com.telvitro.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

final class ParisGameAssets {
    /**
     * Receives counts of assets handled out of the total, throttled, with a closing call at
     * total/total.
     */
    interface Progress {
        void update(int completed, int total);
    }

    private static final String MARKER = "ui/.paris-apk-assets";
    /**
     * Keys are lowercased relative paths; each value is the raw [path, size, hash] array from the
     * index.
     */
    private static final HashMap<String, JSONArray> signedOverrides = new HashMap<>();
    private static String managedRoot = "";

    static synchronized void registerSignedOverrides(Context context) throws IOException {
        // managedRoot is set only after every entry passes validation, so a failed load lets a
        // later call retry, while a successful one makes further calls return at once.
        if (!managedRoot.isEmpty()) {
            return;
        }
        try (InputStream input = context.getAssets().open("ui/paris-owned-resources.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            JSONArray entries = new JSONArray(output.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONArray entry = entries.getJSONArray(i);
                String relative = entry.getString(0);
                // Each entry needs a Data/ path without .. or backslashes, a non-negative size and
                // a 64-character lowercase hex string; one bad entry rejects the whole load.
                if (!relative.startsWith("Data/") || relative.contains("..")
                    || relative.contains("\\") || entry.getLong(1) < 0
                    || !entry.getString(2).matches("[0-9a-f]{64}")) {
                    throw new IOException("Índice de recursos APK inválido");
                }
                // Lowercasing makes lookups case-insensitive; a later entry naming the same path
                // in another case replaces the earlier one.
                signedOverrides.put(relative.toLowerCase(Locale.ROOT), entry);
            }
            managedRoot = context.getFilesDir().getCanonicalPath();
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static JSONArray expected(File targetRoot, String relative) throws IOException {
        // Canonical paths are compared so another spelling of the files directory still matches;
        // before a successful registration no root matches and callers get their fallback.
        if (!targetRoot.getCanonicalPath().equals(managedRoot)) {
            return null;
        }
        return signedOverrides.get(relative.toLowerCase(Locale.ROOT));
    }

    static long expectedSize(File targetRoot, String relative, long fallback) throws IOException {
        JSONArray entry = expected(targetRoot, relative);
        try {
            return entry == null ? fallback : entry.getLong(1);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    static String expectedHash(File targetRoot, String relative, String fallback) throws IOException {
        JSONArray entry = expected(targetRoot, relative);
        try {
            return entry == null ? fallback : entry.getString(2);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    static void prepare(
        Context context,
        Progress progress,
        ParisDownload.Gate gate) throws IOException {
        File filesDir = context.getFilesDir();
        String updateStamp;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // lastUpdateTime changes when the app is installed or updated, so each new install
            // triggers a fresh copy.
            updateStamp = Long.toString(packageManager.getPackageInfo(packageName, 0).lastUpdateTime);
        } catch (Exception error) {
            throw new IOException("No se pudo identificar la versión instalada", error);
        }
        ArrayList<File> targetRoots = new ArrayList<>();
        targetRoots.add(filesDir);
        boolean current = true;
        for (File targetRoot : targetRoots) {
            // Copying is skipped only when the marker under every root holds the current stamp.
            current &= matches(new File(targetRoot, MARKER), updateStamp);
        }
        if (current) {
            return;
        }
        ArrayList<String> assets = new ArrayList<>();
        collect(context.getAssets(), "ui", assets);
        collect(context.getAssets(), "paris-custom", assets);
        assets.remove("ui/paris-login-logo.png");
        assets.remove("ui/paris-login-cinematic.mp4");
        assets.remove("ui/opengl/Paris_NpcMenuReference.png");
        // Progress counts one step per asset per root.
        int total = assets.size() * targetRoots.size();
        int completed = 0;
        long lastProgressMs = 0;
        for (File targetRoot : targetRoots) {
            for (String asset : assets) {
                gate.check();
                // A gate exception stops the copy before the marker is written, so the next
                // prepare runs the full copy again.
                copy(context.getAssets(), targetRoot, asset);
                completed++;
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgressMs > 110L) {
                    progress.update(completed, total);
                    lastProgressMs = now;
                }
            }
            // Written after all of the root's assets, so the marker records only a completed copy.
            File marker = new File(targetRoot, MARKER);
            try (FileOutputStream markerOutput = new FileOutputStream(marker)) {
                markerOutput.write(updateStamp.getBytes(StandardCharsets.UTF_8));
            }
        }
        progress.update(total, total);
    }

    /**
     * Only the first read of up to 32 bytes is compared; a decimal long stamp fits within that.
     */
    private static boolean matches(File marker, String expected) {
        try (FileInputStream input = new FileInputStream(marker)) {
            byte[] buffer = new byte[32];
            int read = input.read(buffer);
            return read > 0
                && new String(buffer, 0, read, StandardCharsets.UTF_8).equals(expected);
        } catch (IOException error) {
            return false;
        }
    }

    private static void collect(
        AssetManager manager,
        String path,
        ArrayList<String> output) throws IOException {
        // Assets with no children are treated as files, so the recursion adds leaf paths such as
        // "ui/x/y" rather than their directories.
        String[] children = manager.list(path);
        if (children == null || children.length == 0) {
            output.add(path);
            return;
        }
        for (String child : children) {
            collect(manager, path + "/" + child, output);
        }
    }

    private static void copy(
        AssetManager manager,
        File targetRoot,
        String sourcePath) throws IOException {
        // paris-custom/ files land at the root of the target, e.g. "paris-custom/Data/a.bin"
        // becomes "Data/a.bin", overlaying anything another tree puts there.
        String targetPath = sourcePath.startsWith("paris-custom/")
            ? sourcePath.substring("paris-custom/".length())
            : sourcePath;
        File target = new File(targetRoot, targetPath);
        // The canonical target must lie strictly under the root, rejecting names that resolve
        // outside it.
        if (!target.getCanonicalPath().startsWith(targetRoot.getCanonicalPath() + File.separator)) {
            throw new IOException("Ruta de recurso inválida");
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("No se pudo preparar la carpeta de recursos");
        }
        try (InputStream input = manager.open(sourcePath)) {
            boolean replace = sourcePath.startsWith("paris-custom/")
                || sourcePath.startsWith("ui/vulkan/")
                || sourcePath.startsWith("ui/locales/")
                || sourcePath.equals("ui/paris-loading.png")
                || sourcePath.equals("ui/paris-login-logo.png");
            // Other assets are kept when the existing file has the same length as the asset's
            // available() count and the same bytes; the listed ones are always rewritten.
            if (target.exists() && target.length() == input.available() && !replace
                && sameContent(manager, sourcePath, target)) {
                return;
            }
            // The asset is written to a ".new" sibling and then renamed, so the target is not left
            // half-written if the copy stops.
            File temporary = new File(target.getPath() + ".new");
            try (OutputStream output = new BufferedOutputStream(
                new FileOutputStream(temporary),
                128 * 1024)) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
            }
            if (!temporary.renameTo(target)) {
                throw new IOException("No se pudo aplicar el recurso " + sourcePath);
            }
        }
    }

    private static boolean sameContent(
        AssetManager manager,
        String sourcePath,
        File target) throws IOException {
        try (InputStream asset = new BufferedInputStream(manager.open(sourcePath));
             InputStream existing = new BufferedInputStream(new FileInputStream(target))) {
            int read;
            // Bytes are compared one at a time while they match; both streams reaching -1 together
            // means equal, and an earlier end in either stream gives a mismatch.
            while ((read = asset.read()) == existing.read()) {
                if (read < 0) {
                    return true;
                }
            }
            return false;
        }
    }
}
