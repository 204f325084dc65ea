/*
 * Tests the app's start-up preload against ParisDataServer. A first start downloads data.zip,
 * checks it against the served manifest's SHA-256, unpacks it into the files directory, records
 * the hash in a marker and lets ParisEngine receive the login scene, while a later start fetches
 * only the manifest and index. Other tests cover pausing, each failure message, a damaged file
 * being fetched again, an offline start with verified data, and ParisDownload.fetch resuming a
 * dropped transfer.
 */
package com.telvitro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PreloadTest extends ParisAppTest {
    private static final File SERVED_MANIFEST = new File(ParisDataServer.FOLDER, "data-manifest.json");

    /**
     * Reads the file as it is served now, so the value follows any rewrite a test makes.
     */
    private static String servedSha() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(SERVED_MANIFEST.toPath()), StandardCharsets.UTF_8)).getString("sha256");
    }

    private File marker() {
        return new File(activity.getFilesDir(), ".paris-data-verified");
    }

    /**
     * Both logs are cleared before relaunching, so the assertions that follow see only the second
     * start.
     */
    private void restart() {
        close();
        ParisDataServer.requests.clear();
        ParisEngine.received.clear();
        launchToLogin();
    }

    @Test
    public void firstStartDownloadsVerifiesUnpacksAndHandsOver_secondDownloadsNothing() throws Exception {
        launch();
        waitFor(() -> activity.preload.timer.length() > 0);
        // Detail text is expected in a form such as "1.25 de 3.40 MB - 120 KB/s".
        assertTrue(activity.preload.detail.getText().toString().matches("\\d+\\.\\d\\d de \\d+\\.\\d\\d MB - \\d+ KB/s"));
        assertTrue(activity.preload.progress.getProgress() > 0);
        waitFor(ParisLoginDialog::isShowing);
        File root = activity.getFilesDir();
        assertEquals("Preparado", activity.preload.pause.getText().toString());
        assertTrue(new File(root, "ui/paris-owned-resources.json").isFile());
        assertTrue(new File(root, "Data/paris-custom.txt").isFile());
        assertFalse(new File(root, "ui/paris-login-logo.png").exists());
        // The unpacked track must match its source under stubs/data byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data", ParisEngine.TRACK).toPath()),
                Files.readAllBytes(new File(root, ParisEngine.TRACK).toPath()));
        assertEquals(servedSha(), ParisManifest.marker(marker()));
        assertFalse(new File(root, "data.zip").exists());
        assertTrue(ParisDataServer.requests.contains("GET /data.zip 200 (entero)"));
        assertTrue(ParisEngine.received.contains("entrega: escena de inicio de sesión"));

        restart();
        // With the marker matching the served hash, only the manifest and index are fetched and
        // data.zip is not.
        assertEquals(List.of("GET /data-manifest.json 200 (entero)", "GET /resource-index.json 200 (entero)"),
                ParisDataServer.requests);
        // The handover still happens, exactly once.
        assertEquals(List.of("entrega: escena de inicio de sesión"), ParisEngine.received);
    }

    @Test
    public void pauseHoldsTheDownloadAndResumeCompletesIt() throws Exception {
        launch();
        Button pause = activity.preload.pause;
        waitFor(pause::isEnabled);
        tap(pause);
        assertEquals("Reanudar", pause.getText().toString());
        // The server sends 1 KiB every 100 ms, so 1.5 s of a running download would move the
        // percent by about 15 KiB; an unchanged label shows the transfer is held.
        hold(300);
        CharSequence percent = activity.preload.percent.getText();
        hold(1500);
        assertEquals(percent, activity.preload.percent.getText());
        assertFalse(ParisLoginDialog.isShowing());
        // The buffered rest of data.zip may finish at once, so the label is read before the looper runs.
        assertTrue(pause.isEnabled() && pause.isShown());
        pause.performClick();
        assertEquals("Pausar", pause.getText().toString());
        waitFor(ParisLoginDialog::isShowing);
        assertEquals(servedSha(), ParisManifest.marker(marker()));
    }

    /**
     * Closes at the end so that the next case launches fresh.
     */
    private void assertFails(String detail) {
        launch();
        waitFor(() -> activity.preload.stage.getText().toString().equals("No se pudo preparar Paris Project"));
        assertEquals(detail, activity.preload.detail.getText().toString());
        assertFalse(ParisEngine.received.contains("entrega: escena de inicio de sesión"));
        close();
    }

    @Test
    public void failuresShowTheirMessageAndDoNotHandOver() throws Exception {
        String manifest = new String(Files.readAllBytes(SERVED_MANIFEST.toPath()), StandardCharsets.UTF_8);
        // A hash of the right length that differs from the zip's, so only the comparison fails.
        Files.write(SERVED_MANIFEST.toPath(), manifest.replace(servedSha(), "0".repeat(64)).getBytes(StandardCharsets.UTF_8));
        assertFails("SHA-256 incorrecto: vuelve a descargar los recursos");

        // A manifest with only "file" and no hash or sizes.
        Files.write(SERVED_MANIFEST.toPath(), "{\"file\": \"data.zip\"}".getBytes(StandardCharsets.UTF_8));
        assertFails("Manifiesto de recursos inválido");

        // The good manifest is restored so that only the missing zip fails, with a 404.
        Files.write(SERVED_MANIFEST.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        new File(ParisDataServer.FOLDER, "data.zip").delete();
        assertFails("HTTP 404 descargando los archivos del juego");

        ParisDataServer.stop();
        assertFails("Connection refused");
    }

    @Test
    public void offlineStartGoesOnWithVerifiedData_andTheIndexFindsAChangedFile() throws Exception {
        launchToLogin();
        File track = new File(activity.getFilesDir(), ParisEngine.TRACK);
        byte[] served = Files.readAllBytes(track.toPath());
        // Same length, different bytes: only the index's per-file SHA-256 can detect the change,
        // and the restart downloads data.zip again to repair it.
        Files.write(track.toPath(), new byte[served.length]);
        restart();
        assertTrue(ParisDataServer.requests.contains("GET /data.zip 200 (entero)"));
        assertArrayEquals(served, Files.readAllBytes(track.toPath()));

        ParisDataServer.stop();
        // With the server gone but the data verified earlier, the start still ends as "Preparado".
        restart();
        assertEquals("Sin conexión con el servidor de recursos", activity.preload.stage.getText().toString());
        assertEquals("Preparado", activity.preload.pause.getText().toString());
    }

    @Test
    public void aDroppedConnectionResumesWithRange_aChangedFileStartsOver() throws Exception {
        File zip = new File(ParisDataServer.FOLDER, "data.zip");
        byte[] served = Files.readAllBytes(zip.toPath());
        File destination = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data.zip");
        AtomicInteger checks = new AtomicInteger();
        // On its sixth call the gate restarts the server; start stops it first, which drops the
        // transfer mid-file, so the next request must resume with a Range.
        ParisDownload.Gate dropOnce = () -> {
            if (checks.incrementAndGet() == 6) {
                try {
                    ParisDataServer.start(url());
                } catch (Exception error) {
                    throw new IOException(error);
                }
            }
        };
        ParisDownload.Result result = ParisDownload.fetch(url() + "data.zip", destination, dropOnce,
                (received, total, elapsed) -> {}, System::currentTimeMillis);
        assertEquals(served.length, result.received);
        assertArrayEquals(served, Files.readAllBytes(destination.toPath()));
        // The 206 line shows that the resumed request continued from an offset instead of starting
        // over.
        assertTrue(ParisDataServer.requests.stream().anyMatch(line -> line.startsWith("GET /data.zip 206 desde ")));

        byte[] changed = "otro contenido".getBytes(StandardCharsets.UTF_8);
        checks.set(0);
        // The same drop, but afterwards data.zip is replaced, so its ETag changes, the server
        // ignores the Range whose If-Range no longer matches and sends the new file whole.
        ParisDownload.fetch(url() + "data.zip", destination, () -> {
            dropOnce.check();
            if (checks.get() == 6) Files.write(zip.toPath(), changed);
        }, (received, total, elapsed) -> {}, System::currentTimeMillis);
        assertArrayEquals(changed, Files.readAllBytes(destination.toPath()));

        // A plain http URL is refused with this message.
        assertEquals("La descarga requiere HTTPS", assertThrows(IOException.class, () -> ParisDownload.fetch(
                "http://localhost/data.zip", destination, () -> {}, (r, t, e) -> {}, System::currentTimeMillis)).getMessage());
    }
}
