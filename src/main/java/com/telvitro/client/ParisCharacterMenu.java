/*
 * Builds a small panel of four character-screen buttons, pinned near the top right of the screen,
 * and drives it from native-side flag updates. update creates the views and a Dialog on its first
 * call, then on each call shows or hides the dialog and enables buttons from bit flags. release
 * dismisses the dialog and drops the dialog and layer, so the next update builds them afresh. View
 * work is posted to the UI thread, while button clicks call back into MuMainNativeActivity or the
 * cinematic and map-transition helpers.
 */
package com.telvitro.client;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ParisCharacterMenu {
    /**
     * Static UI state shared across update calls; layer and dialog are null until the first update
     * and again after release, which is how update knows to rebuild.
     */
    private static FrameLayout layer;
    private static Dialog dialog;
    private static Button enter;
    private static Button create;
    private static Button delete;

    /**
     * Converts dp to pixels with rounding; for example 9 dp at density 2.75 is 24.75, giving 25
     * px.
     */
    private static int dp(MuMainNativeActivity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The action code sets both look and behaviour: 0 gets dark text for the amber background and
     * runs native action 0 only after a map transition, 3 opens the login cinematic menu, and any
     * other code goes straight to nativeCharacterAction.
     */
    private static Button button(MuMainNativeActivity activity, String text, int color, int action) {
        Button button = new ParisAudioButton(activity);
        button.setText(text); button.setTextSize(12); button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setPadding(0, 0, 0, 0); button.setMinHeight(0); button.setMinimumHeight(0); button.setAllCaps(false);
        button.setTextColor(action == 0 ? Color.rgb(24, 24, 22) : Color.rgb(238, 240, 246));
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(activity, 9));
        drawable.setStroke(dp(activity, 1), Color.rgb(72, 76, 85));
        button.setBackground(drawable);
        button.setOnClickListener(v -> {
            if (action == 3)
                ParisLoginCinematic.showMenu(activity, true);
            else if (action == 0)
                ParisMapTransition.begin(activity, () -> MuMainNativeActivity.nativeCharacterAction(0));
            else
                MuMainNativeActivity.nativeCharacterAction(action);
        });
        return button;
    }

    /**
     * Bit 1 of flags shows the panel, bit 2 enables enter and delete, and bit 4 enables create.
     * For example, flags 3 shows the panel with enter and delete active and create dimmed to 0.55
     * alpha. The body is posted with runOnUiThread, so callers need not be on the UI thread.
     */
    static void update(MuMainNativeActivity activity, int flags) {
        activity.runOnUiThread(() -> {
            // Skips all work once the activity is finishing, so no dialog is created or shown on a
            // closing activity.
            if (activity.isFinishing()) return;
            if (layer == null) {
                layer = new FrameLayout(activity);
                layer.setClickable(false);

                LinearLayout menu = new LinearLayout(activity);
                menu.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(activity);
                title.setText("Personaje seleccionado");
                title.setTextSize(11);
                title.setTextColor(Color.rgb(174, 184, 198));
                title.setGravity(Gravity.CENTER);
                menu.addView(title);

                enter = button(activity, "ENTRAR AL JUEGO", Color.rgb(244, 174, 48), 0);
                create = button(activity, "CREAR PERSONAJE", Color.rgb(41, 46, 56), 1);
                delete = button(activity, "BORRAR", Color.rgb(135, 44, 44), 2);
                Button menuButton = button(activity, "MENU", Color.rgb(41, 46, 56), 3);
                for (Button option : new Button[]{enter, create, delete, menuButton}) {
                    // -1 is MATCH_PARENT, so every button spans the panel width at a fixed 40 dp
                    // height with a 6 dp gap above.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(activity, 40));
                    params.topMargin = dp(activity, 6);
                    menu.addView(option, params);
                }

                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                // The panel is 19% of the screen width but never under 140 dp; on a 2400 px wide
                // screen at density 3, 140 dp is 420 px and 19% is 456 px, so 456 wins.
                int panelWidth = Math.max(dp(activity, 140), Math.round(screenWidth * 0.19f));
                FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
                        panelWidth, -2, Gravity.TOP | Gravity.RIGHT);
                placement.rightMargin = 0;
                placement.topMargin = 0;
                layer.addView(menu, placement);

                dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the back key cannot close the panel; only update with bit 1
                // clear, or release, removes it.
                dialog.setCancelable(false);
                dialog.setContentView(layer);
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // Not focusable and not touch modal: touches outside the panel reach the activity
                // behind it, and the panel never takes key focus.
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.setGravity(Gravity.TOP | Gravity.RIGHT);
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // With TOP|RIGHT gravity these offsets count in from the right and top edges; on a
                // 2400x1080 screen x is 96 px and y is 302 px.
                windowParams.x = Math.round(screenWidth * 0.04f);
                windowParams.y = Math.round(screenHeight * 0.28f);
                window.setAttributes(windowParams);
            }
            if ((flags & 1) != 0) {
                if (!dialog.isShowing()) dialog.show();
                // The width is recomputed on every show, so it follows the current display width.
                int panelWidth = Math.max(dp(activity, 140), Math.round(
                        activity.getResources().getDisplayMetrics().widthPixels * 0.19f));
                dialog.getWindow().setLayout(panelWidth, -2);
            } else if (dialog.isShowing()) {
                // hide rather than dismiss keeps the dialog and its views for the next show.
                dialog.hide();
            }
            enter.setEnabled((flags & 2) != 0);
            delete.setEnabled((flags & 2) != 0);
            create.setEnabled((flags & 4) != 0);
            enter.setAlpha(enter.isEnabled() ? 1f : 0.55f);
            delete.setAlpha(delete.isEnabled() ? 1f : 0.55f);
            create.setAlpha(create.isEnabled() ? 1f : 0.55f);
        });
    }

    /**
     * Dismisses and forgets the dialog, detaches the layer from any parent that holds it, and
     * clears the field so the next update builds everything again.
     */
    static void release() {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        if (layer != null && layer.getParent() instanceof ViewGroup)
            ((ViewGroup) layer.getParent()).removeView(layer);
        layer = null;
    }
}
