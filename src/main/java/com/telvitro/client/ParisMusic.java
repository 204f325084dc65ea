/*
 * Plays one looping background track at a time through a shared MediaPlayer prepared
 * asynchronously. play replaces the player unless the same path is already loaded. The prepared
 * listener starts playback only if that player is still current and the app is in the foreground,
 * so a track finishing preparation while paused waits for resume. The volume setting persists
 * across players, and playing is volatile so isPlaying sees writes made on other threads.
 */
package com.telvitro.client;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

final class ParisMusic {
    private static MediaPlayer player;
    private static String current = "";
    private static boolean prepared;
    private static boolean foreground = true;
    private static float volume = .5f;
    private static volatile boolean playing;

    static void play(String path) {
        // The same path with a live player returns immediately, even while it is still preparing,
        // so the track never restarts.
        if (player != null && current.equals(path)) {
            return;
        }
        stop();
        try {
            MediaPlayer created = new MediaPlayer();
            player = created;
            current = path;
            created.setDataSource(path);
            created.setLooping(true);
            created.setVolume(volume, volume);
            created.setOnPreparedListener(mediaPlayer -> {
                // Ignores callbacks from a player that has since been replaced by a newer play
                // call.
                if (mediaPlayer != player) {
                    return;
                }
                prepared = true;
                if (foreground) {
                    mediaPlayer.start();
                    playing = true;
                    Log.i("ParisAudio", "Music started: " + new File(path).getName() + " volume=" + volume);
                }
            });
            created.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (mediaPlayer == player) stop();
                // Returning true marks the error as handled, so MediaPlayer does not also call an
                // OnCompletionListener.
                return true;
            });
            created.prepareAsync();
        } catch (Exception ignored) {
            stop();
        }
    }

    static void pause() {
        foreground = false;
        playing = false;
        MediaPlayer active = player;
        // pause and start are only legal after preparation, hence the prepared guard; any
        // remaining IllegalStateException is swallowed.
        if (active != null && prepared) {
            try { active.pause(); } catch (IllegalStateException ignored) {}
        }
    }

    static void resume() {
        foreground = true;
        MediaPlayer active = player;
        if (active != null && prepared) {
            try {
                active.start();
                playing = true;
            } catch (IllegalStateException ignored) {}
        }
    }

    static void setVolume(int percent) {
        // Takes a 0–10 scale: 7 gives 0.7, 15 clamps to 1.0, -3 to 0.0. The value is stored even
        // with no player, so the next play applies it.
        volume = Math.max(0, Math.min(10, percent)) / 10f;
        MediaPlayer active = player;
        if (active != null) {
            try { active.setVolume(volume, volume); } catch (IllegalStateException ignored) {}
        }
    }

    static void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        current = "";
        prepared = false;
        playing = false;
    }

    static boolean isPlaying() {
        return playing;
    }
}
