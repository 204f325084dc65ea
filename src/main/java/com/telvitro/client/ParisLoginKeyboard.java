/*
 * Provides an on-screen keyboard view that types into one of two EditText fields in place of the
 * system soft keyboard. The constructor binds both fields, so touching or clicking one makes it
 * the target, shows this view and redraws the keys. target records which field receives input, and
 * syncTarget corrects it from focus before each edit. drawKeys rebuilds every row from the upper
 * and numbers flags whenever they or the target change, and key creates each button with its
 * action.
 */
package com.telvitro.client;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

final class ParisLoginKeyboard extends LinearLayout {
    private final Activity activity;
    private final EditText id;
    private final EditText password;
    private EditText target;
    private boolean upper;
    /**
     * upper and numbers pick the layout drawKeys builds; upper has no effect on the symbol layout.
     */
    private boolean numbers;

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    ParisLoginKeyboard(Activity activity, EditText id, EditText password) {
        super(activity);
        this.activity = activity;
        this.id = id;
        this.password = password;
        setOrientation(VERTICAL);
        setPadding(dp(2), dp(3), dp(2), 0);
        setVisibility(GONE);
        bind(id);
        bind(password);
    }

    // Suppresses the system keyboard and opens this one when the field is touched.
    private void bind(EditText field) {
        field.setShowSoftInputOnFocus(false);
        // The flags keep a system keyboard, if one appears anyway, from switching to extract or
        // fullscreen mode.
        field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // A focus move while the keyboard is visible redraws it, so the action key switches
        // between Siguiente and Listo.
        field.setOnFocusChangeListener((v, focused) -> {
            if (focused) {
                target = field;
                if (getVisibility() == VISIBLE) {
                    drawKeys();
                }
            }
        });
        field.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) target = field;
            // The show is posted so it runs after the field finishes handling the touch; returning
            // false lets the field still process the event normally.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                field.post(() -> {
                    target = field;
                    field.requestFocus();
                    setVisibility(VISIBLE);
                    drawKeys();
                });
            }
            return false;
        });
        field.setOnClickListener(v -> {
            target = field;
            field.requestFocus();
            setVisibility(VISIBLE);
            drawKeys();
        });
    }

    void close() {
        setVisibility(GONE);
    }

    private void syncTarget() {
        // Focus wins over the stored target; with neither field focused the last target stays.
        if (password.hasFocus()) target = password;
        else if (id.hasFocus()) target = id;
    }

    private void insert(String text) {
        syncTarget();
        if (target == null) return;
        // A -1 selection (no cursor) is clamped to 0 and end never precedes start, so replace gets
        // a valid range. A selected range is overwritten, and the fields' 10-character filter
        // still applies to inserts.
        int start = Math.max(0, target.getSelectionStart());
        int end = Math.max(start, target.getSelectionEnd());
        target.getText().replace(start, end, text);
    }

    private void erase() {
        syncTarget();
        if (target == null) return;
        int start = Math.max(0, target.getSelectionStart());
        int end = Math.max(start, target.getSelectionEnd());
        Editable text = target.getText();
        // Deletes a selection if any, otherwise the character before the cursor; at position 0
        // nothing happens.
        if (start != end) text.delete(start, end);
        else if (start > 0) text.delete(start - 1, start);
    }

    private void drawKeys() {
        removeAllViews();
        // Letter rows hold 10, 9 and 7 keys and symbol rows 10 each; every row, including the
        // control row, gets equal height by weight.
        String[] rows = numbers
                ? new String[] { "1234567890", "!@#$%^&*()", "_+-=[]{}\\|", ";:'\",.<>/?" }
                : new String[] { "qwertyuiop", "asdfghjkl", "zxcvbnm" };
        for (String row : rows) {
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER);
            for (int i = 0; i < row.length(); i++) {
                String value = String.valueOf(row.charAt(i));
                if (upper && !numbers) value = value.toUpperCase(Locale.ROOT);
                final String insertValue = value;
                key(line, value, 1, () -> insert(insertValue));
            }
            addView(line, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        LinearLayout control = new LinearLayout(activity);
        key(control, upper ? "abc" : "ABC", 1, () -> { upper = !upper; drawKeys(); });
        key(control, numbers ? "Letras" : "123", 1, () -> { numbers = !numbers; drawKeys(); });
        key(control, "Espacio", 1.4f, () -> insert(" "));
        key(control, "\u232b", 1, this::erase);
        // On the id field the action key moves on to the password field; elsewhere it hides the
        // keyboard.
        key(control, target == id ? "Siguiente" : "Listo", 1.5f, () -> {
            if (target == id) {
                target = password;
                password.requestFocus();
                drawKeys();
            } else {
                close();
            }
        });
        key(control, "Cerrar", 1.3f, this::close);
        addView(control, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Keys are not focusable, so tapping one never takes focus from the edited field, which
     * syncTarget depends on. Width comes from weight over a zero base width, with 1 dp margins
     * between keys.
     */
    private void key(LinearLayout row, String text, float weight, Runnable action) {
        Button key = new Button(activity);
        key.setText(text);
        key.setAllCaps(false);
        key.setTextSize(12);
        key.setTextColor(Color.rgb(30, 34, 40));
        key.setPadding(0, 0, 0, 0);
        key.setMinHeight(0);
        key.setMinimumHeight(0);
        key.setMinWidth(0);
        key.setMinimumWidth(0);
        key.setIncludeFontPadding(false);
        key.setFocusable(false);
        key.setFocusableInTouchMode(false);
        GradientDrawable back = new GradientDrawable();
        back.setColor(Color.rgb(246, 247, 249));
        back.setCornerRadius(dp(3));
        back.setStroke(dp(1), Color.rgb(181, 186, 193));
        key.setBackground(back);
        key.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        params.setMargins(dp(1), dp(1), dp(1), dp(1));
        row.addView(key, params);
    }
}
