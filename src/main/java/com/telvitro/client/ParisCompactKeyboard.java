/*
 * Shows an on-screen compact keyboard in a non-focusable dialog at the bottom right and forwards
 * each key press to MuMainNativeActivity as text or a key code. Case and number mode are static
 * flags. Toggling either one flips the flag and calls show again, which dismisses the current
 * dialog and builds a new one with the other layout. Send and close also dismiss the keyboard,
 * while a dialog cancel sends an escape key.
 */
package com.telvitro.client;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

final class ParisCompactKeyboard {
    private static Dialog current;
    /**
     * These persist across show calls, so the keyboard reopens in the last case and mode.
     */
    private static boolean upper;
    private static boolean numbers;
    static boolean isOpen() { return current != null && current.isShowing(); }
    static void hide() { if (current != null) current.dismiss(); current = null; }

    static void show(Activity activity) {
        hide();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout keys = new LinearLayout(activity);
        keys.setOrientation(LinearLayout.VERTICAL); keys.setPadding(6, 5, 6, 5);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(12, 15, 19));
        background.setStroke(2, Color.rgb(184, 137, 44)); background.setCornerRadius(8);
        keys.setBackground(background);
        // Each layout has three key rows; number mode ignores upper, so symbols are never
        // case-mapped.
        String[] rows = numbers
            ? new String[]{"1234567890", "@#$/&*()-", ".,:;!?_+="}
            : new String[]{"qwertyuiop", "asdfghjkl\u00f1", "zxcvbnm"};
        for (String row : rows) {
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER);
            for (int i = 0; i < row.length(); i++) {
                String key = String.valueOf(row.charAt(i));
                // Locale.ROOT keeps the mapping independent of the device locale, so ñ becomes Ñ
                // and i becomes I.
                if (upper && !numbers) key = key.toUpperCase(Locale.ROOT);
                // Each key captures its own final string for its click lambda.
                final String output = key;
                add(line, key, 1, () -> MuMainNativeActivity.compactText(output));
            }
            // Height 0 with weight 1 gives every row, the utility row included, an equal share of
            // the window height; at 248 px that is 62 px each.
            keys.addView(line, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        LinearLayout utility = new LinearLayout(activity);
        // The utility weights total 8.5, so the space bar takes about a third of the row and send
        // takes one and a half key widths.
        add(utility, upper ? "abc" : "ABC", 1, () -> { upper = !upper; show(activity); });
        add(utility, numbers ? "Letras" : "123", 1, () -> { numbers = !numbers; show(activity); });
        add(utility, ParisMobileText.t("Espacio", "Space", "Espaco", "Dấu cách"), 3,
                () -> MuMainNativeActivity.compactText(" "));
        add(utility, "⌫", 1, () -> MuMainNativeActivity.compactKey(KeyEvent.KEYCODE_DEL));
        // Send passes a newline as text, then closes the keyboard.
        add(utility, ParisMobileText.t("Enviar", "Send", "Enviar", "Gửi"), 1.5f, () -> {
            MuMainNativeActivity.compactText("\n"); hide();
        });
        // hide dismisses rather than cancels, so the cancel listener does not send a second
        // escape.
        add(utility, "×", 1, () -> { MuMainNativeActivity.compactKey(KeyEvent.KEYCODE_ESCAPE); hide(); });
        keys.addView(utility, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog.setContentView(keys);
        dialog.setOnCancelListener(d -> MuMainNativeActivity.compactKey(KeyEvent.KEYCODE_ESCAPE));
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The window never takes focus and keeps the system soft keyboard hidden, leaving input
        // focus with the activity behind it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        current = dialog; dialog.show();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The size is set after show at 48% by 23% of the screen, for example 1152 by 248 px on a
        // 2400x1080 display.
        window.setLayout(Math.round(width * 0.48f), Math.round(height * 0.23f));
    }

    /**
     * Width 0 with the given weight shares the row width in proportion, and height -1 fills the
     * row; each key has a 2 px margin on every side.
     */
    private static void add(LinearLayout row, String text, float weight, Runnable action) {
        Button key = new Button(row.getContext());
        key.setText(text); key.setAllCaps(false); key.setTextSize(10);
        key.setTextColor(Color.rgb(245, 212, 132));
        key.setMinHeight(0); key.setMinimumHeight(0);
        key.setMinWidth(0); key.setMinimumWidth(0); key.setPadding(0, 0, 0, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(29, 30, 32));
        background.setStroke(1, Color.rgb(108, 83, 39)); background.setCornerRadius(5);
        key.setBackground(background);
        key.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(0, -1, weight); params.setMargins(2, 2, 2, 2);
        row.addView(key, params);
    }
}
