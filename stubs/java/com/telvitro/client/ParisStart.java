/*
 * Runs as a program under Robolectric: it starts ParisDataServer, launches MuMainNativeActivity
 * and prints each change of the preload screen. It advances the clock and looper in 20 ms steps
 * until the login dialog shows, a failure appears or 60 s pass, then lists the servers. The server
 * is stopped in every case.
 */
package com.telvitro.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start, on Robolectric as the app's host: starts the data server stand-in, launches the
 * launcher activity MuMainNativeActivity with the engine stand-in, runs the main looper and prints
 * each screen as it changes, until the engine's login dialog is up with its servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ParisStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ParisStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ParisDataServer.start(RuntimeEnvironment.getApplication().getString(R.string.paris_data_url));
        try {
            ActivityController<MuMainNativeActivity> launch = Robolectric.buildActivity(MuMainNativeActivity.class).create();
            MuMainNativeActivity activity = launch.get();
            ParisPreloadView view = activity.preload;
            // Every change of the preload screen is printed as the UI thread makes it.
            TextWatcher printer = new TextWatcher() {
                private String shown = "";
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) {
                    String screen = view.stage.getText() + " | " + view.detail.getText() + " | " + view.percent.getText()
                            + " " + view.timer.getText() + " [" + view.pause.getText() + "]";
                    if (!screen.equals(shown)) System.out.println("pantalla de carga: " + (shown = screen));
                }
            };
            for (TextView text : new TextView[]{view.detail, view.timer, view.pause}) {
                text.addTextChangedListener(printer);
            }
            launch.start().postCreate(null).resume().visible();
            long end = System.currentTimeMillis() + 60_000;
            while (!ParisLoginDialog.isShowing() && System.currentTimeMillis() < end
                    && !view.stage.getText().toString().startsWith("No se pudo")) {
                // The host's clock follows real time, as a device's does.
                Thread.sleep(20);
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!ParisLoginDialog.isShowing()) throw new AssertionError("no se mostró el inicio de sesión");
            Spinner servers = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class);
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < servers.getCount(); i++) names.append(i == 0 ? "" : ", ").append(servers.getItemAtPosition(i));
            System.out.println("pantalla: inicio de sesión; servidores: " + names);
        } finally {
            ParisDataServer.stop();
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
