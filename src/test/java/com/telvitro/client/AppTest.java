/*
 * Drives the running app through the ParisAppTest helpers to check the background music's
 * lifecycle, the language file's choice of texts, and that a button's click sound precedes its own
 * action.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AppTest extends ParisAppTest {

    @Test
    public void musicLoopsFromTheDataFollowsPauseAndResumeAndStopsWhenLeaving() throws Exception {
        loginToCharacters();
        tap(button("ENTRAR AL JUEGO"));
        waitFor(ParisMusic::isPlaying);
        // The current player is a private static field, so it is read by reflection to reach its
        // Robolectric shadow.
        Field current = ParisMusic.class.getDeclaredField("player");
        current.setAccessible(true);
        MediaPlayer media = (MediaPlayer) current.get(null);
        ShadowMediaPlayer player = shadowOf(media);
        // The music plays the track file from the unpacked data in the files directory.
        assertEquals(DataSource.toDataSource(new File(activity.getFilesDir(), ParisEngine.TRACK).getPath()), player.getDataSource());
        assertTrue(media.isLooping());
        assertEquals(0.7f, player.getLeftVolume(), 0.001f);
        // The controller's pause and resume go through onPause and onResume, which pause and
        // resume the music.
        controller.pause();
        assertFalse(ParisMusic.isPlaying());
        controller.resume();
        assertTrue(ParisMusic.isPlaying());
        close();
        assertFalse(ParisMusic.isPlaying());
        // After close, onDestroy has stopped the music and the player has reached its END state.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    private static void language(String code) throws Exception {
        // The language code is a plain text file in the app's external files directory, re-read
        // when ParisMobileText refreshes.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "paris-language.txt");
        Files.write(file.toPath(), code.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theLanguageFilePicksTheTexts() throws Exception {
        language("en");
        try {
            loginToCharacters();
            ParisChatComposer.show(activity, "");
            assertTrue(field("Type your message...").isShown());
            ParisCompactKeyboard.show(activity);
            assertTrue(button("Space").isShown());
            // The menu's create button still matches its Spanish label here, while the dialog it
            // opens is in English.
            tap(button("CREAR PERSONAJE"));
            assertTrue(button("CREATE").isShown());
            assertTrue(button("Dark Knight").isShown());
            // An unknown code keeps the language in use.
            language("fr");
            // Closing and launching again runs onStart, so the texts are refreshed with the new
            // file.
            close();
            loginToCharacters();
            tap(button("CREAR PERSONAJE"));
            assertTrue(button("CREATE").isShown());
        } finally {
            // Restores Spanish even on failure, since the other tests look up views by their
            // Spanish texts.
            language("es");
            ParisMobileText.refresh(activity);
        }
    }

    @Test
    public void buttonsAskForTheClickSoundBeforeTheirOwnAction() {
        loginToCharacters();
        tap(button("CREAR PERSONAJE"));
        tap(button("Elfa"));
        // The click must be the call recorded just before the login that ENTRAR sends.
        assertEquals(ParisEngine.received.indexOf("clic") + 1, ParisEngine.received.indexOf("login Aramis_1 servidor 0"));
        assertEquals("clic", ParisEngine.received.get(ParisEngine.received.indexOf("nativeCharacterAction 1") - 1));
        // Picking the class Elfa sends action 2 with an empty name, and the click sound must come
        // right before it too.
        assertEquals("clic", ParisEngine.received.get(ParisEngine.received.indexOf("nativeCreateCharacterAction 2 ") - 1));
    }
}
