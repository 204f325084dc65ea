/*
 * Checks the character menu and the creation dialog against the engine calls recorded in
 * ParisEngine.received. Each test reaches the character list through loginToCharacters, then taps
 * buttons by label and counts the exact call strings produced. The tests cover menu actions, the
 * single entry through the map transition, button states for empty and full lists, class and name
 * rules, and each way of cancelling creation.
 */
package com.telvitro.client;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CharacterTest extends ParisAppTest {

    /**
     * Counts exact matches only, so an empty name must be written with its trailing space, as in
     * "nativeCreateCharacterAction 2 ".
     */
    private static int count(String call) {
        return Collections.frequency(ParisEngine.received, call);
    }

    @Test
    public void characterSelectGoesToTheEngineAndEntersOnceThroughTheMapTransition() {
        loginToCharacters();
        tap(button("CREAR PERSONAJE"));
        // Opening the creation dialog tells the engine action 1; cancelling it is checked in its
        // own test.
        assertEquals(1, count("nativeCharacterAction 1"));
        tap(button("CANCELAR"));
        tap(button("BORRAR"));
        assertEquals(1, count("nativeCharacterAction 2"));
        tap(button("MENU"));
        assertTrue(ParisLoginDialog.isShowing());
        // Back on the login dialog closes it and returns to the character menu.
        back(dialogOf(field("Usuario")));

        // The second tap comes while the entry is pending, before the engine's first map frame.
        Button enter = button("ENTRAR AL JUEGO");
        enter.performClick();
        enter.performClick();
        assertEquals(1, count("nativeCharacterAction 0"));
        // waitFor keeps the looper and clock moving until the enter button hides after the map
        // transition.
        waitFor(() -> !enter.isShown());
        assertTrue(ShadowLog.getLogsForTag("ParisLoad").stream()
                .anyMatch(log -> log.msg.startsWith("first map frame after entry: ")));
        assertFalse(enter.isShown());
    }

    @Test
    public void emptyOrFullCharacterListsDisableTheirButtons() {
        loginToCharacters();
        tap(button("BORRAR"));
        // After two deletions the list is empty, so entering and deleting are both refused.
        tap(button("BORRAR"));
        assertFalse(button("ENTRAR AL JUEGO").isEnabled());
        assertFalse(button("BORRAR").isEnabled());
        // Five creations fill the list, which then disables and dims the create button.
        for (String name : new String[]{"Athos", "Dartagnan", "Milady", "Rochefort", "Richelieu"}) {
            tap(button("CREAR PERSONAJE"));
            field("Toca para escribir el nombre").setText(name);
            tap(button("CREAR"));
        }
        assertTrue(button("ENTRAR AL JUEGO").isEnabled());
        assertFalse(button("CREAR PERSONAJE").isEnabled());
        assertEquals(0.55f, button("CREAR PERSONAJE").getAlpha(), 0);
    }

    @Test
    public void creationPicksAClassAndSendsAValidName() {
        loginToCharacters();
        tap(button("CREAR PERSONAJE"));
        // This class cannot be picked when the dialog opens.
        assertFalse(button("Gladiador mágico").isEnabled());
        assertTrue(find(TextView.class, "Fuerza").isShown());
        assertTrue(find(TextView.class, "Domina la magia oscura y ataca desde lejos.").isShown());
        tap(button("Elfa"));
        assertEquals(1, count("nativeCreateCharacterAction 2 "));
        assertTrue(find(TextView.class, "Arquera ágil que apoya a su grupo.").isShown());
        // The value 28 is one of the stats shown for the chosen class.
        assertTrue(find(TextView.class, "28").isShown());

        EditText name = field("Toca para escribir el nombre");
        Button create = button("CREAR");
        // "abc" leaves CREAR disabled, while "Nuevo_1" enables it.
        name.setText("abc");
        assertFalse(create.isEnabled());
        name.setText("Nuevo_1");
        tap(create);
        assertEquals(1, count("nativeCreateCharacterAction 100 Nuevo_1"));
        // A successful create sends action 100 with the name and never the cancel action 101.
        assertEquals(0, count("nativeCreateCharacterAction 101 "));
    }

    @Test
    public void cancelBackOrATapOutsideSendCancelOnce() {
        loginToCharacters();
        tap(button("CREAR PERSONAJE"));
        tap(button("CANCELAR"));
        tap(button("CREAR PERSONAJE"));
        // Back counts as a cancel like the CANCELAR button, giving two cancel calls so far.
        back(dialogOf(button("CANCELAR")));
        assertEquals(2, count("nativeCreateCharacterAction 101 "));
        tap(button("CREAR PERSONAJE"));
        Dialog panel = dialogOf(button("CANCELAR"));
        // A touch outside the panel dismisses it and sends the third cancel.
        panel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
        assertFalse(panel.isShowing());
        assertEquals(3, count("nativeCreateCharacterAction 101 "));
    }
}
