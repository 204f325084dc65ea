/*
 * Covers the login dialog: the hand-over of a valid account, the remember option, the errors that
 * keep a login from reaching the engine, the case with no known servers, and the dialog's own
 * on-screen keyboard with its back-key order.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ParisAppTest {

    @Test
    public void loginHandsTheAccountToTheEngineAndRemembersItUntilUnchecked() {
        loginToCharacters();
        // A valid login reaches the engine, closes the dialog and shows the character menu.
        assertTrue(ParisEngine.received.contains("login Aramis_1 servidor 0"));
        assertFalse(ParisLoginDialog.isShowing());
        assertTrue(button("ENTRAR AL JUEGO").isShown());

        tap(button("MENU"));
        // MENU reopens the dialog filled from the stored account.
        assertEquals("Aramis_1", field("Usuario").getText().toString());
        assertEquals("secreto", field("Contrasena").getText().toString());
        // Unchecking remember before ENTRAR removes the stored id and password, so the next
        // opening is empty.
        tap(find(CheckBox.class, "Recordar cuenta"));
        tap(button("ENTRAR"));
        tap(button("MENU"));
        assertEquals("", field("Usuario").getText().toString());
        assertFalse(find(CheckBox.class, "Recordar cuenta").isChecked());
    }

    @Test
    public void badAccountsAndFullServersShowErrors_noServersAsksTheEngine() throws Exception {
        launchToLogin();
        Spinner servers = find(Spinner.class, null);
        // The second server is listed as full.
        assertEquals("Paris Project - 2 (Lleno)", servers.getItemAtPosition(1));
        // An invalid user name, an empty password and the full server each show their message, and
        // none of them sends a login.
        for (String[] account : new String[][]{{"mal nombre", "secreto", "Revisa usuario y contrasena"},
                {"Aramis", "", "Revisa usuario y contrasena"}, {"Aramis", "secreto", "Servidor no disponible"}}) {
            servers.setSelection(1);
            field("Usuario").setText(account[0]);
            field("Contrasena").setText(account[1]);
            tap(button("ENTRAR"));
            assertTrue(find(TextView.class, account[2]).isShown());
        }
        assertTrue(ParisLoginDialog.isShowing());
        assertTrue(ParisEngine.received.stream().noneMatch(call -> call.startsWith("login")));

        // Closing is posted to the UI thread, so the test waits for it.
        ParisLoginCinematic.showMenu(activity, false);
        waitFor(() -> !ParisLoginDialog.isShowing());
        // A fresh process knows no servers until the engine sends them.
        Field known = ParisLoginDialog.class.getDeclaredField("lastServers");
        known.setAccessible(true);
        // The private server list is emptied through reflection.
        known.set(null, new JSONArray());
        ParisLoginCinematic.showMenu(activity, true);
        // With no servers the dialog is not shown; the engine gets login action 0 and the user
        // gets a toast.
        waitFor(() -> ParisEngine.received.contains("nativeLoginAction 0"));
        assertEquals("Buscando servidores. Intenta entrar nuevamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(ParisLoginDialog.isShowing());
        // A later showMenu(true) does show the dialog.
        ParisLoginCinematic.showMenu(activity, true);
        waitFor(ParisLoginDialog::isShowing);
    }

    @Test
    public void keyboardTypesIntoTheFields_backClosesItThenTheDialog() {
        launchToLogin();
        EditText user = field("Usuario");
        EditText password = field("Contrasena");
        ParisLoginKeyboard keyboard = find(ParisLoginKeyboard.class, null);
        // The dialog's keyboard stays hidden until a field is tapped.
        assertEquals(View.GONE, keyboard.getVisibility());
        tap(user);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // The space is removed again by the delete key, leaving "aB_".
        for (String key : new String[]{"a", "ABC", "B", "123", "_", "Espacio", "\u232b"}) tap(button(key));
        assertEquals("aB_", user.getText().toString());
        // Siguiente moves typing to the password field.
        tap(button("Siguiente"));
        tap(button("1"));
        assertEquals("1", password.getText().toString());
        tap(button("Listo"));
        assertEquals(View.GONE, keyboard.getVisibility());
        tap(password);
        tap(button("Cerrar"));
        assertEquals(View.GONE, keyboard.getVisibility());

        tap(user);
        // The first back hides only the keyboard; the second closes the dialog, and closing clears
        // the password field.
        back(dialogOf(user));
        assertEquals(View.GONE, keyboard.getVisibility());
        assertTrue(ParisLoginDialog.isShowing());
        back(dialogOf(user));
        assertFalse(ParisLoginDialog.isShowing());
        assertEquals("", password.getText().toString());
    }
}
