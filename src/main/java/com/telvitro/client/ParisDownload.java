/*
 * Downloads one HTTPS resource into a file, making up to three attempts and resuming from the
 * bytes already on disk when the server answers 206 with a matching Content-Range. Each attempt
 * takes its Range and If-Range headers from the validator (a strong ETag, else Last-Modified)
 * recorded by an earlier attempt in the same call. A partial file left by an earlier call is
 * therefore truncated and fetched from byte zero. The Gate is polled at the start of each attempt
 * and around every read and write. Progress receives throttled updates plus one final update
 * before the Result is returned.
 */
package com.telvitro.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.LongSupplier;

/**
 * Motor HTTP de descarga. Reanuda solo respuestas 206 identificadas por un ETag fuerte
 * (Last-Modified como alternativa cuando no hay ETag fuerte).
 */
final class ParisDownload {
    private static final int BUFFER_SIZE = 128 * 1024;
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Throwing an IOException aborts; at the top of an attempt it leaves fetch directly, while
     * inside the transfer it ends only that attempt and the next attempt's check runs.
     */
    interface Gate {
        void check() throws IOException;
    }

    interface Progress {
        void update(long received, long total, long elapsedMs);
    }

    /**
     * Outcome of a finished download; total is the advertised size and may be -1 when the server
     * sent no length, and elapsed is measured with the supplied clock and is at least 1.
     */
    static final class Result {
        final long received;
        final long total;
        final long elapsed;

        Result(long received, long total, long elapsed) {
            this.received = received;
            this.total = total;
            this.elapsed = elapsed;
        }
    }

    static Result fetch(String location, File destination, Gate gate, Progress progress,
            LongSupplier clock) throws IOException {
        return fetch(location, destination, Long.MAX_VALUE, gate, progress, clock);
    }

    static Result fetch(String location, File destination, long maxBytes, Gate gate,
            Progress progress, LongSupplier clock) throws IOException {
        // Only https locations are accepted; a malformed location fails here with the URL
        // constructor's exception.
        if (!"https".equalsIgnoreCase(new URL(location).getProtocol())) {
            throw new IOException("La descarga requiere HTTPS");
        }
        long start = clock.getAsLong();
        IOException lastFailure = null;
        // Empty until a response supplies a validator; while it is empty, any bytes already in the
        // destination are discarded below.
        String validator = "";
        long lastReported = 0;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            gate.check();
            // Example: an attempt that wrote 40000 bytes after recording a validator leaves
            // received = 40000, so the retry asks for bytes=40000-.
            long received = destination.exists() ? destination.length() : 0;
            if (received > 0 && validator.isEmpty()) {
                try (OutputStream truncate = new FileOutputStream(destination, false)) {
                    // Reinicia una descarga interrumpida antes de recibir su validador HTTP.
                }
                received = 0;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            // Redirects are not followed, so a 3xx response fails the status check below instead
            // of leading to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            // Identity encoding keeps the transferred bytes equal to the file bytes that the Range
            // offsets count.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "MuParis-Android/1.0");
            if (received > 0) {
                connection.setRequestProperty("Range", "bytes=" + received + "-");
                connection.setRequestProperty("If-Range", validator);
            }
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + status + " descargando los archivos del juego");
                }
                long total;
                if (status == HttpURLConnection.HTTP_PARTIAL) {
                    String range = connection.getHeaderField("Content-Range");
                    // A 206 is accepted only for a ranged request whose Content-Range starts at
                    // the requested offset; example: received = 40000 needs "bytes
                    // 40000-99999/100000", giving total = 100000.
                    if (received == 0 || range == null || !range.startsWith("bytes " + received + "-")) {
                        throw new IOException("Respuesta parcial inválida del servidor");
                    }
                    // A non-numeric size after the slash raises NumberFormatException, which is
                    // handled below as a failed attempt.
                    total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
                } else {
                    // A 200 carries the whole body, so the count restarts and the file is opened
                    // without append; total is -1 when no length is given, which skips the checks
                    // that need a known total.
                    total = connection.getContentLengthLong();
                    received = 0;
                }
                String strongEtag = connection.getHeaderField("ETag");
                // Weak ETags give way to Last-Modified; if neither header exists the validator
                // becomes empty and the next attempt restarts from zero.
                if (strongEtag == null || strongEtag.startsWith("W/")) {
                    strongEtag = connection.getHeaderField("Last-Modified");
                }
                // Un validador débil no es válido para peticiones Range.
                validator = strongEtag == null ? "" : strongEtag;
                if (total > maxBytes) {
                    throw new IOException("El archivo supera el tamaño del manifiesto");
                }
                if (total == 0) {
                    throw new IOException("El servidor devolvi\u00f3 un archivo vac\u00edo");
                }
                try (InputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                     OutputStream output = new BufferedOutputStream(
                             new FileOutputStream(destination, received > 0), BUFFER_SIZE)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while (true) {
                        // La compuerta se consulta antes de leer y antes de escribir.
                        gate.check();
                        int read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        gate.check();
                        output.write(buffer, 0, read);
                        received += read;
                        // Checked per chunk because total may be -1, so a body of unknown size is
                        // still cut off once it passes maxBytes.
                        if (received > maxBytes) {
                            throw new IOException("El archivo supera el tamaño del manifiesto");
                        }
                        if (total > 0 && received > total) {
                            throw new IOException("El tamaño recibido supera el archivo anunciado");
                        }
                        long now = clock.getAsLong();
                        // Updates are throttled to one per 110 clock units; the update after the
                        // loop is sent regardless.
                        if (now - lastReported >= 110L) {
                            long elapsed = Math.max(1L, now - start);
                            progress.update(received, total, elapsed);
                            lastReported = now;
                        }
                    }
                }
                // A body shorter than the known total fails the attempt, keeping the bytes for a
                // ranged retry if a validator was recorded.
                if (total > 0 && received != total) {
                    throw new EOFException("La descarga se interrumpió antes de completarse");
                }
                long elapsed = Math.max(1L, clock.getAsLong() - start);
                progress.update(received, total, elapsed);
                return new Result(received, total, elapsed);
            } catch (NumberFormatException error) {
                lastFailure = new IOException("Tamaño parcial inválido del servidor", error);
            } catch (IOException error) {
                lastFailure = error;
            } finally {
                connection.disconnect();
            }
        }
        // After the last attempt the most recent failure is rethrown.
        throw lastFailure == null ? new IOException("No se pudo descargar el juego") : lastFailure;
    }
}
