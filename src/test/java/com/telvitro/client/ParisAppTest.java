/*
 * Base class for the app tests. Before each test it starts ParisDataServer at the URL the activity
 * reads and clears the recorded requests and engine calls. After each test it closes any open
 * activity and stops the server. The helpers launch the activity through Robolectric, run the main
 * looper while the preload worker works on its own thread, and find views by text or hint in the
 * dialogs that are showing.
 */
package com.telvitro.client;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Starts the app as the README's start does: data server stand-in, launcher activity, engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ParisAppTest {
    /**
     * Null once close has run, which tells leave whether an activity is still open.
     */
    ActivityController<MuMainNativeActivity> controller;
    MuMainNativeActivity activity;

    @Before
    public void startDataServer() throws Exception {
        // Same URL the activity reads, so its preload fetches from this server.
        ParisDataServer.start(url());
        ParisDataServer.requests.clear();
        ParisEngine.received.clear();
    }

    @After
    public void leave() {
        if (controller != null) close();
        ParisDataServer.stop();
    }

    static String url() {
        return RuntimeEnvironment.getApplication().getString(R.string.paris_data_url);
    }

    void launch() {
        // setup carries the activity through to resumed; the preload worker then runs on its own
        // thread.
        controller = Robolectric.buildActivity(MuMainNativeActivity.class).setup();
        activity = controller.get();
    }

    void launchToLogin() {
        launch();
        // Waits until the preload worker has finished and the login dialog is up.
        waitFor(ParisLoginDialog::isShowing);
    }

    void loginToCharacters() {
        launchToLogin();
        field("Usuario").setText("Aramis_1");
        field("Contrasena").setText("secreto");
        // Tests that call this start from the character menu.
        tap(button("ENTRAR"));
    }

    /** Leaves the app: pause, stop, destroy. */
    void close() {
        // Set to null afterwards, so leave does not close the same activity twice.
        controller.pause().stop().destroy();
        controller = null;
    }

    /** Runs the main looper, with the host's clock following real time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idling runs the tasks the worker posted with runOnUiThread.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            hold(10);
        }
    }

    static void hold(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
        // The Robolectric clock advances by the same time as the real sleep, so code that measures
        // elapsed time sees it pass.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(getMainLooper()).idle();
    }

    static void tap(View view) {
        // Refuses disabled or hidden views, so a test cannot tap what a user could not.
        assertTrue("not tappable", view.isEnabled() && view.isShown());
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void back(Dialog dialog) {
        shadowOf(getMainLooper()).idle();
        // Both key down and key up are sent, because a dialog acts on back only when it sees the
        // full press.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    static Button button(String text) {
        return find(Button.class, text);
    }

    static EditText field(String hint) {
        return find(EditText.class, hint);
    }

    /** The view of that type whose text or hint is the given text (any, with null), in a showing dialog. */
    static <T extends View> T find(Class<T> type, String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and later dismissed are skipped; the first match in the list
            // wins.
            T found = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), type, text) : null;
            if (found != null) return found;
        }
        throw new AssertionError("not shown: " + type.getSimpleName() + " " + text);
    }

    static Dialog dialogOf(View view) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A view belongs to the dialog whose window decor is its root view.
            if (dialog.getWindow().getDecorView() == view.getRootView()) return dialog;
        }
        throw new AssertionError("no dialog");
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // With null text any view of the type matches; otherwise it must be a TextView whose text
        // or hint equals the text, searched depth-first with a parent before its children.
        if (type.isInstance(view) && (text == null || view instanceof TextView
                && (text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(((TextView) view).getHint()))))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
