/*
 * Prepares the game data behind a preload screen and then hands control to the native engine.
 * onCreate builds the preload view and starts a worker thread that runs prepareData. The worker
 * extracts the APK assets, loads the data manifest and compares the installed files against it and
 * its optional index. When they differ it downloads, verifies and unpacks data.zip, and it finally
 * calls nativeStartEngine. The pause flag, guarded by gateLock, is shared by the UI thread
 * (pauseOrResume, onDestroy) and the worker, which calls check between steps and chunks so it can
 * be held or cancelled. A marker file holding the last unpacked zip's SHA-256 lets a start without
 * the server go on, and the static login methods reach the live activity through instance.
 */
package com.telvitro.client;

import android.app.NativeActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity. Behind the preload screen it prepares the APK assets and checks, downloads
 * and unpacks the game data, then hands over to the native game engine (library "main"), which
 * calls back into the Paris UI classes through JNI.
 */
public class MuMainNativeActivity extends NativeActivity {
    /**
     * SharedPreferences file that holds the remember flag and, only while that flag is on, the
     * saved id and password.
     */
    private static final String ACCOUNT = "paris_account";
    /** Holds the SHA-256 of the data.zip whose unpacked files last verified. */
    private static final String DATA_MARKER = ".paris-data-verified";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity; the
     * static account methods dereference it directly, so they need a created activity.
     */
    private static MuMainNativeActivity instance;

    /**
     * Created in onCreate before the worker starts, so every update the worker posts finds it in
     * place.
     */
    ParisPreloadView preload;
    /**
     * Monitor for paused; both the flag flip and onDestroy notify on it, so a worker waiting in
     * check wakes up for either.
     */
    private final Object gateLock = new Object();
    /**
     * Guarded by gateLock; flipped from the preload's pause button and read by check on the
     * worker.
     */
    private boolean paused;

    static native void nativeLoginAction(int action);
    static native void nativeCharacterAction(int action);
    static native void nativeCreateCharacterAction(int action, String name);
    static native void submitChat(int channel, String target, String text);
    static native void cancelChat();
    static native void compactText(String text);
    static native void compactKey(int keyCode);
    static native void parisUiClick();
    /**
     * Private, so a login from the UI classes goes through submitParisLogin, which stores the
     * account choice first.
     */
    private static native void nativeLogin(String id, String password, int server);
    /** The hand-over: the engine starts its login scene on the prepared data. */
    native void nativeStartEngine();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        preload = new ParisPreloadView(this, this::pauseOrResume);
        // File and network work runs off the UI thread, which stays free to draw the preload and
        // take the pause button.
        new Thread(this::prepareData, "ParisPreload").start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only in onCreate, so the texts are re-read each time the
        // activity comes back.
        ParisMobileText.refresh(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ParisMusic.resume();
    }

    @Override
    protected void onPause() {
        ParisMusic.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes every overlay the UI classes may hold for this activity before it goes away.
        ParisLoginDialog.release(this);
        ParisCharacterMenu.release();
        ParisCharacterCreateDialog.release();
        ParisChatComposer.hide();
        ParisCompactKeyboard.hide();
        ParisMusic.stop();
        // Wakes a held preload so that its gate sees the activity destroyed and ends the worker.
        synchronized (gateLock) {
            gateLock.notifyAll();
        }
        // A newer activity may already have replaced the reference; only this activity's own
        // reference is cleared.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Keeps the remember choice, and the account only while it is on, then hands id, password
     * and server to the engine.
     */
    static void submitParisLogin(String id, String password, boolean remember, int server) {
        // The remember flag is written in both cases; apply queues the write, and the engine gets
        // the login right after, whichever way remember is set.
        SharedPreferences.Editor account = instance.getSharedPreferences(ACCOUNT, MODE_PRIVATE).edit()
                .putBoolean("remember", remember);
        if (remember) {
            account.putString("id", id).putString("password", password);
        } else {
            account.remove("id").remove("password");
        }
        account.apply();
        nativeLogin(id, password, server);
    }

    static JSONObject readParisAccount() throws JSONException {
        SharedPreferences account = instance.getSharedPreferences(ACCOUNT, MODE_PRIVATE);
        // Missing keys read as empty strings, so the result always has both fields.
        return new JSONObject().put("id", account.getString("id", ""))
                .put("password", account.getString("password", ""));
    }

    /**
     * Hides both the system soft keyboard and the app's own compact keyboard.
     */
    void hideKeyboardFromBridge() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        ParisCompactKeyboard.hide();
    }

    /** "Pausar" holds the download at the gate; "Reanudar" lets the same transfer go on. */
    private void pauseOrResume() {
        synchronized (gateLock) {
            // The flip and the notify happen under the lock, so a worker in check cannot miss the
            // change between testing the flag and waiting.
            paused = !paused;
            gateLock.notifyAll();
            preload.pause.setText(paused ? "Reanudar" : "Pausar");
        }
    }

    /** The preload gate: holds while paused and throws once the activity is going away. */
    private void check() throws IOException {
        synchronized (gateLock) {
            try {
                while (paused && !isFinishing() && !isDestroyed()) gateLock.wait();
            } catch (InterruptedException error) {
                // An interrupt becomes an IOException, so prepareData's single handler reports it
                // like any other failure.
                throw new InterruptedIOException("Inicio cancelado");
            }
        }
        // Tested again outside the wait, so closing the activity also stops a worker that was
        // never paused.
        if (isFinishing() || isDestroyed()) throw new InterruptedIOException("Inicio cancelado");
    }

    private void status(String stage, String detail) {
        // Called from the worker thread, so the view changes are posted to the UI thread.
        runOnUiThread(() -> {
            preload.stage.setText(stage);
            preload.detail.setText(detail);
        });
    }

    /** Runs on the preload worker; every view change is posted to the UI thread. */
    private void prepareData() {
        File root = getFilesDir();
        File marker = new File(root, DATA_MARKER);
        try {
            status("Preparando archivos de la aplicación...", "Copiando recursos del APK");
            ParisGameAssets.registerSignedOverrides(this);
            // The progress callback converts counts to a percentage, e.g. 30 of 120 assets gives
            // 25.0; check is the gate between copies.
            ParisGameAssets.prepare(this, (completed, total) ->
                    runOnUiThread(() -> preload.progress(100.0 * completed / total)), this::check);
            status("Consultando el servidor de recursos...", "Leyendo data-manifest.json");
            // File names are appended to this base directly, with no separator added.
            String base = getString(R.string.paris_data_url);
            ParisManifest manifest = null;
            try {
                manifest = ParisManifest.load(base, this::check);
            } catch (IOException error) {
                // A failed manifest load is fatal only when no verified marker exists; otherwise
                // manifest stays null and the comparison and download are skipped, so the engine
                // starts on the files verified earlier.
                if (!ParisManifest.hasVerifiedMarker(marker)) throw error;
                Log.w("ParisPreload", "data server unavailable; using verified data", error);
                status("Sin conexión con el servidor de recursos", "Se usan los archivos ya verificados");
            }
            if (manifest != null) {
                // An empty index name gives a null index, which indexMatches treats as a match.
                JSONArray index = manifest.indexFile.isEmpty() ? null : fetchIndex(base, manifest);
                status("Comprobando archivos de Paris Project...", "Revisando los archivos del juego");
                // Downloads when the marker's hash differs from the manifest's or any indexed file
                // differs; after the download the index must match, or the start fails instead of
                // running on data that disagrees with it.
                if (!ParisManifest.matches(marker, manifest.sha256) || !indexMatches(root, index)) {
                    download(base, manifest, root, marker);
                    if (!indexMatches(root, index)) {
                        throw new IOException("Los archivos del juego no coinciden con el índice de recursos");
                    }
                }
                status("Archivos listos", "Iniciando Paris Project");
            }
            // Last gate before the hand-over, so a pause or close at this point still stops the
            // engine from starting.
            check();
            runOnUiThread(() -> {
                preload.phase(2);
                preload.progress(100);
            });
            // The engine is started from the worker thread, not the UI thread.
            nativeStartEngine();
        } catch (IOException error) {
            Log.e("ParisPreload", "preload failed", error);
            status("No se pudo preparar Paris Project",
                    error.getMessage() == null ? error.toString() : error.getMessage());
        }
    }

    private JSONArray fetchIndex(String base, ParisManifest manifest) throws IOException {
        // The index goes to the cache directory under its manifest name and is hashed before it is
        // parsed.
        File file = new File(getCacheDir(), manifest.indexFile);
        ParisDownload.fetch(base + manifest.indexFile, file, manifest.indexBytes, this::check,
                (received, total, elapsed) -> {}, SystemClock::elapsedRealtime);
        // The no-op gate means hashing the index cannot be paused or cancelled.
        if (!ParisManifest.sha256Hex(file, () -> { }).equals(manifest.indexSha256)) {
            throw new IOException("SHA-256 incorrecto en el índice de recursos");
        }
        try {
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new IOException("Índice de recursos inválido", error);
        }
    }

    /**
     * Each index entry is [path, size, sha256]; files that the APK owns are held to the APK's
     * values instead. No index means nothing to compare.
     */
    private static boolean indexMatches(File root, JSONArray index) throws IOException {
        if (index == null) return true;
        try {
            for (int i = 0; i < index.length(); i++) {
                JSONArray entry = index.getJSONArray(i);
                String path = entry.getString(0);
                File file = new File(root, path);
                // The first missing file, size difference or hash difference returns false, so
                // later entries are not read.
                if (!file.isFile()
                        || file.length() != ParisGameAssets.expectedSize(root, path, entry.getLong(1))
                        || !ParisManifest.sha256Hex(file, () -> { }).equals(ParisGameAssets.expectedHash(root, path, entry.getString(2)))) {
                    return false;
                }
            }
            return true;
        } catch (JSONException error) {
            throw new IOException("Índice de recursos inválido", error);
        }
    }

    private void download(String base, ParisManifest manifest, File root, File marker) throws IOException {
        // The zip is written into the files directory itself and deleted only after the marker has
        // been written.
        File zip = new File(root, manifest.file);
        runOnUiThread(() -> {
            preload.phase(0);
            preload.progress(0);
        });
        status("Descargando archivos del juego...", "Conectando con el servidor de recursos");
        ParisDownload.fetch(base + manifest.file, zip, manifest.bytes, this::check, (received, total, elapsed) -> {
            // The server's total is used when known, else manifest.bytes.
            long size = total > 0 ? total : manifest.bytes;
            // Bytes per millisecond divided by 1.024 gives KB/s: 5242880 bytes after 2000 ms shows
            // 5.00 MB and 2560 KB/s.
            String detail = String.format(Locale.US, "%.2f de %.2f MB - %.0f KB/s",
                    received / 1048576.0, size / 1048576.0, received / 1.024 / elapsed);
            // Remaining time is elapsed times bytes left over bytes received: 5 MB of 10 MB in
            // 2000 ms leaves 2000 ms, shown as 0:02; the max calls keep the divisor at least 1 and
            // the bytes left at least 0.
            String timer = "Transcurrido " + time(elapsed) + " - restante "
                    + time(elapsed * Math.max(0, size - received) / Math.max(1, received));
            runOnUiThread(() -> {
                preload.progress(100.0 * received / size);
                preload.detail.setText(detail);
                preload.timer.setText(timer);
            });
        }, SystemClock::elapsedRealtime);
        runOnUiThread(() -> preload.phase(1));
        status("Verificando descarga...", "Comprobando el SHA-256 de data.zip");
        // The zip is checked before any installed file is overwritten.
        manifest.verify(zip, this::check);
        status("Descomprimiendo archivos...", "Instalando los datos del juego");
        // Half-unpacked data must not pass for verified on a later start without the server.
        marker.delete();
        unpack(zip, root, manifest);
        // The marker is written only after unpack returns, and unpack throws on any count
        // mismatch, so the marker is present only after a complete unpack.
        try (OutputStream output = new FileOutputStream(marker)) {
            output.write(manifest.sha256.getBytes(StandardCharsets.UTF_8));
        }
        zip.delete();
    }

    /** data.zip has verified by then, so its counts are only compared once it is unpacked. */
    private void unpack(File zip, File root, ParisManifest manifest) throws IOException {
        // The trailing separator keeps a sibling such as files-other from passing the prefix test;
        // an entry named ../x resolves outside the root and is refused.
        String rootPath = root.getCanonicalPath() + File.separator;
        int files = 0;
        long size = 0;
        byte[] buffer = new byte[128 * 1024];
        try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                File target = new File(root, entry.getName());
                // Tested before the directory skip, so directory entries with escaping names fail
                // too.
                if (!target.getCanonicalPath().startsWith(rootPath)) throw new IOException("Ruta de recurso inválida");
                // Directories are neither counted nor created here; mkdirs on each file's parent
                // creates them.
                if (entry.isDirectory()) continue;
                files++;
                target.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(target)) {
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Gated per chunk of up to 128 KB, so a pause holds even inside a large
                        // file and closing the activity aborts the unpack.
                        check();
                        output.write(buffer, 0, read);
                        size += read;
                    }
                }
            }
        }
        // files counts only non-directory entries, and size is the total of bytes written, both
        // set against the manifest's uncompressed figures.
        if (files != manifest.files || size != manifest.uncompressedBytes) {
            throw new IOException("El contenido de data.zip no coincide con el manifiesto");
        }
    }

    private static String time(long ms) {
        // Minutes are not wrapped into hours: 125000 ms gives 2:05 and 3700000 ms gives 61:40.
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
