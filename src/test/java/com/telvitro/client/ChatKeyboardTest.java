/*
 * Checks the chat composer and the compact keyboard by clearing the recorded engine calls after
 * login and comparing the exact list each sequence of taps leaves behind.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;

public class ChatKeyboardTest extends ParisAppTest {

    @Test
    public void chatSendsOnItsChannel_dropsBlankText_needsARecipientForPrivate_keepsTheDraft() {
        loginToCharacters();
        // Cleared so the final comparison holds only the calls made in this test.
        ParisEngine.received.clear();
        ParisChatComposer.show(activity, "");
        Spinner channels = find(Spinner.class, null);
        // Channel 3 is the one that demands a recipient in this test.
        channels.setSelection(3);
        EditText message = field("Escribe tu mensaje...");
        EditText recipient = field("Destinatario");
        recipient.setText("");
        // Blank text is dropped without any call.
        message.setText("   ");
        tap(button("Enviar"));
        message.setText("hola");
        tap(button("Enviar"));
        // Without a recipient the field shows an error and nothing is sent.
        assertEquals("Escribe el nombre", String.valueOf(recipient.getError()));
        recipient.setText("Amigo");
        tap(button("Enviar"));
        assertFalse(ParisChatComposer.isOpen());

        ParisChatComposer.show(activity, "");
        field("Escribe tu mensaje...").setText("borrador");
        // The close button cancels but keeps the draft; reopening with a name fills in the
        // recipient.
        tap(button("×"));
        ParisChatComposer.show(activity, "Porthos");
        assertEquals("borrador", field("Escribe tu mensaje...").getText().toString());
        assertEquals("Porthos", field("Destinatario").getText().toString());
        back(dialogOf(button("×")));
        assertFalse(ParisChatComposer.isOpen());
        // One send, formatted as channel, bracketed recipient and text, then one cancel each for
        // the close button and back.
        assertEquals(List.of("chat 3 [Amigo] hola", "chat cancelado", "chat cancelado"),
                ParisEngine.received);
    }

    @Test
    public void compactKeyboardSendsKeysAndText_backSendsEscape() {
        loginToCharacters();
        ParisEngine.received.clear();
        ParisCompactKeyboard.show(activity);
        // Mode keys send nothing; letters, digits and space send text, delete sends its key code,
        // and Enviar sends a newline and closes the keyboard.
        for (String key : new String[]{"q", "ABC", "Q", "123", "1", "Letras", "abc", "Espacio", "⌫", "Enviar"}) {
            tap(button(key));
        }
        assertFalse(ParisCompactKeyboard.isOpen());
        ParisCompactKeyboard.show(activity);
        tap(button("×"));
        ParisCompactKeyboard.show(activity);
        back(dialogOf(button("×")));
        assertFalse(ParisCompactKeyboard.isOpen());
        int escape = KeyEvent.KEYCODE_ESCAPE;
        // The close button and back each send one escape key.
        assertEquals(List.of("texto q", "texto Q", "texto 1", "texto  ", "tecla " + KeyEvent.KEYCODE_DEL, "texto \n",
                "tecla " + escape, "tecla " + escape), ParisEngine.received);
    }
}
