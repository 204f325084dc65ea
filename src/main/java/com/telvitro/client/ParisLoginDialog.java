/*
 * Builds a modal login panel over the given activity from a JSON array of server entries. It lets
 * the user pick a server, enter an id and password, and pass them to
 * MuMainNativeActivity.submitParisLogin. A static Dialog reference, current, tracks the open
 * panel. Repeated show calls for the same activity do nothing while it is visible, a call for
 * another activity dismisses the old one, and release tears it down for a given activity. The
 * server list given to show or cache replaces lastServers only when it parses, so a later show
 * with an empty string reuses the last good list.
 */
package com.telvitro.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ParisLoginDialog {
    /**
     * Static so it persists across show calls; show, release, the submit handler and the dismiss
     * listener all reset it to null.
     */
    private static Dialog current;
    /**
     * Last server list that parsed; it starts empty so show can tell that no servers have arrived
     * yet.
     */
    private static JSONArray lastServers = new JSONArray();

    static boolean isShowing() {
        return current != null && current.isShowing();
    }

    /**
     * Converts dp to pixels by screen density, rounding; e.g. 16 dp at density 2.75 gives 44 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Activity activity, String text, int size, int color) {
        final TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        return label;
    }

    /**
     * Builds a single-line box with a light rounded background; password selects the hidden-text
     * variation, otherwise the visible-password variation keeps the text readable.
     */
    private static EditText field(Activity activity, String hint, boolean password) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextSize(18);
        input.setTextColor(Color.rgb(25, 29, 34));
        input.setHintTextColor(Color.rgb(90, 95, 100));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | (password ? android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                : android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        input.setTypeface(Typeface.DEFAULT);
        // Ten matches the upper bound of the id pattern checked on submit.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(240, 242, 245));
        drawable.setCornerRadius(dp(activity, 7));
        drawable.setStroke(dp(activity, 1), Color.rgb(145, 151, 160));
        input.setBackground(drawable);
        input.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        return input;
    }

    /**
     * Stores a server list for a later show without displaying anything; null, empty or
     * unparseable input leaves the previous list untouched.
     */
    static void cache(String serversJson) {
        try {
            if (serversJson != null && !serversJson.isEmpty()) {
                lastServers = new JSONArray(serversJson);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does all its work on the UI thread. It returns early if the activity is finishing or
     * destroyed, if the JSON fails to parse, if this activity already has a visible dialog, or if
     * no servers are known.
     */
    static void show(final MuMainNativeActivity activity, final String serversJson) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            try {
                // An empty string keeps the cached list so callers can reopen without resending
                // servers; a parse failure aborts before any view is built.
                if (!serversJson.isEmpty()) {
                    lastServers = new JSONArray(serversJson);
                }
            } catch (Exception e) {
                return;
            }
            // A dialog owned by another activity is discarded so it cannot outlive that window; a
            // showing dialog for this activity is kept, while a hidden one falls through and is
            // replaced.
            if (current != null) {
                if (current.getOwnerActivity() != activity) {
                    current.dismiss();
                    current = null;
                } else if (current.isShowing()) {
                    return;
                }
            }
            // With nothing to list the dialog is not built; nativeLoginAction(0) is called and a
            // toast asks the user to try again.
            if (lastServers.length() == 0) {
                MuMainNativeActivity.nativeLoginAction(0);
                Toast.makeText(activity, "Buscando servidores. Intenta entrar nuevamente.", Toast.LENGTH_SHORT).show();
                return;
            }
            activity.hideKeyboardFromBridge();
            // Captures the list at build time, so the spinner labels and the submit handler index
            // the same array even if lastServers is replaced while the dialog is open.
            final JSONArray servers = lastServers;
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setOwnerActivity(activity);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            final LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(activity, 16), dp(activity, 4), dp(activity, 16), dp(activity, 10));
            final GradientDrawable panelBack = new GradientDrawable();
            panelBack.setColor(Color.rgb(16, 20, 25));
            panelBack.setCornerRadius(dp(activity, 8));
            panelBack.setStroke(dp(activity, 1), Color.rgb(174, 129, 48));
            panel.setBackground(panelBack);

            // Two equal-weight columns: the left holds the logo and server picker, the right holds
            // the credentials, remember box and submit button.
            final LinearLayout mainRow = new LinearLayout(activity);
            mainRow.setOrientation(LinearLayout.HORIZONTAL);
            final LinearLayout leftPanel = new LinearLayout(activity);
            final LinearLayout rightPanel = new LinearLayout(activity);
            leftPanel.setOrientation(LinearLayout.VERTICAL);
            rightPanel.setOrientation(LinearLayout.VERTICAL);
            rightPanel.setPadding(dp(activity, 18), dp(activity, 24), 0, dp(activity, 14));
            mainRow.addView(leftPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mainRow.addView(rightPanel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            final ImageView banner = new ImageView(activity);
            banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A missing or unreadable asset leaves the banner empty instead of stopping the
            // dialog.
            try (InputStream stream = activity.getAssets().open("ui/paris-login-logo.png")) {
                banner.setImageBitmap(BitmapFactory.decodeStream(stream));
            } catch (IOException ignored) {
            }
            banner.setContentDescription("Paris Project");
            leftPanel.addView(banner,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 80)));

            final TextView serverLabel = label(activity, "Servidor", 15, Color.rgb(173, 180, 190));
            serverLabel.setPadding(0, dp(activity, 8), 0, dp(activity, 6));
            leftPanel.addView(serverLabel);
            final Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
            // names and indices run parallel to servers, so spinner position i maps to servers[i]
            // and its index field, with -1 when the field is absent. With one server the label has
            // no number; otherwise e.g. the third entry with load 100 reads "Paris Project - 3
            // (Lleno)".
            final int count = servers.length();
            final String[] names = new String[count];
            final int[] indices = new int[count];
            for (int i = 0; i < count; i++) {
                final JSONObject server = servers.optJSONObject(i);
                indices[i] = server.optInt("index", -1);
                names[i] = count == 1
                        ? "Paris Project"
                        : "Paris Project - " + (i + 1)
                        + (server.optInt("load", 0) >= 100 ? " (Lleno)" : "");
            }
            // Both overrides restyle the closed view and the drop-down rows with dark text so they
            // read on the light picker background.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    activity, android.R.layout.simple_spinner_item, names) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final TextView text = (TextView) super.getView(position, convertView, parent);
                    text.setTextColor(Color.rgb(25, 29, 34));
                    text.setTextSize(17);
                    text.setPadding(dp(activity, 10), 0, dp(activity, 30), 0);
                    return text;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    final TextView text = (TextView) super.getDropDownView(position, convertView, parent);
                    text.setTextColor(Color.rgb(25, 29, 34));
                    text.setBackgroundColor(Color.rgb(233, 235, 238));
                    text.setTextSize(17);
                    return text;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinner.setAdapter(adapter);
            spinner.setBackgroundColor(Color.TRANSPARENT);
            spinner.setPopupBackgroundDrawable(new ColorDrawable(Color.rgb(233, 235, 238)));
            // The transparent spinner sits in a FrameLayout that supplies the fill and a 30 dp
            // arrow pinned right; the 30 dp right padding in getView keeps the text clear of it.
            final FrameLayout serverPicker = new FrameLayout(activity);
            serverPicker.setBackgroundColor(Color.rgb(233, 235, 238));
            serverPicker.addView(spinner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final TextView arrow = label(activity, "\u25bc", 16, Color.BLACK);
            arrow.setGravity(Gravity.CENTER);
            serverPicker.addView(arrow, new FrameLayout.LayoutParams(
                    dp(activity, 30), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            leftPanel.addView(serverPicker, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 36)));

            final EditText idInput = field(activity, "Usuario", false);
            final EditText passwordInput = field(activity, "Contrasena", true);
            rightPanel.addView(idInput, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 36)));
            final LinearLayout.LayoutParams passwordParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 36));
            passwordParams.topMargin = dp(activity, 8);
            rightPanel.addView(passwordInput, passwordParams);
            final CheckBox remember = new CheckBox(activity);
            remember.setText("Recordar cuenta");
            remember.setTextColor(Color.rgb(198, 203, 211));
            remember.setTextSize(14);
            remember.setButtonTintList(new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                    new int[] { Color.rgb(89, 180, 54), Color.rgb(130, 140, 153) }));
            // Starts from the stored remember flag in the private paris_account preferences,
            // checked when none is stored.
            remember.setChecked(activity.getSharedPreferences("paris_account", Activity.MODE_PRIVATE).getBoolean("remember", true));
            final LinearLayout.LayoutParams rememberParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 32));
            rememberParams.topMargin = dp(activity, 8);
            rightPanel.addView(remember, rememberParams);

            try {
                // Prefills from readParisAccount; any exception is ignored and the dialog still
                // opens.
                final JSONObject saved = MuMainNativeActivity.readParisAccount();
                idInput.setText(saved.optString("id", ""));
                passwordInput.setText(saved.optString("password", ""));
            } catch (Exception ignored) {
            }
            final TextView error = label(activity, "", 12, Color.rgb(255, 166, 125));
            // GONE takes no space until a submit check fails and reveals it.
            error.setVisibility(View.GONE);
            rightPanel.addView(error);
            final Button submit = new ParisAudioButton(activity);
            submit.setText("ENTRAR");
            submit.setTextSize(17);
            submit.setGravity(Gravity.CENTER);
            submit.setIncludeFontPadding(false);
            submit.setPadding(0, 0, 0, 0);
            submit.setMinHeight(0);
            submit.setMinimumHeight(0);
            submit.setTextColor(Color.rgb(25, 29, 34));
            final GradientDrawable submitBackground = new GradientDrawable();
            submitBackground.setColor(Color.rgb(233, 235, 238));
            submitBackground.setCornerRadius(dp(activity, 5));
            submitBackground.setStroke(dp(activity, 1), Color.rgb(145, 151, 160));
            submit.setBackground(submitBackground);
            final LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 42));
            submitParams.topMargin = dp(activity, 10);
            rightPanel.addView(submit, submitParams);

            // The trimmed id must be 1 to 10 ASCII letters, digits or underscores, and the
            // untrimmed password must be non-empty. E.g. " ana_1 " passes as "ana_1", while
            // "ana-1" fails.
            submit.setOnClickListener(v -> {
                final String id = idInput.getText().toString().trim();
                final String password = passwordInput.getText().toString();
                if (!id.matches("[A-Za-z0-9_]{1,10}") || password.isEmpty()) {
                    error.setVisibility(View.VISIBLE);
                    error.setText("Revisa usuario y contrasena");
                    return;
                }
                final int selected = spinner.getSelectedItemPosition();
                final JSONObject server = servers.optJSONObject(selected);
                // Rejects an entry that is missing, has no index, or reports load of 100 or more,
                // the same condition that labels an entry as full.
                if (server == null || indices[selected] < 0 || server.optInt("load", 0) >= 100) {
                    error.setVisibility(View.VISIBLE);
                    error.setText("Servidor no disponible");
                    return;
                }
                // After submitting, the password field is cleared before dismissing, and current
                // is reset here as well as in the dismiss listener.
                MuMainNativeActivity.submitParisLogin(id, password, remember.isChecked(), indices[selected]);
                passwordInput.setText("");
                dialog.dismiss();
                current = null;
            });
            passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The Done action on the password field goes through the same validation as tapping
            // the button.
            passwordInput.setOnEditorActionListener((textView, actionId, event) -> {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                submit.performClick();
                return true;
            });
            panel.addView(mainRow);
            // The keyboard binds itself to both fields and starts hidden, so its 108 dp take space
            // only once a field is touched.
            final ParisLoginKeyboard keyboard = new ParisLoginKeyboard(activity, idInput, passwordInput);
            panel.addView(keyboard, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 108)));
            // Back closes the on-screen keyboard first, then the dialog.
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Both the down and up events of Back are consumed so the Dialog's own back
                    // handling never runs; the action happens once, on up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyboard.getVisibility() == View.VISIBLE) {
                            keyboard.close();
                        } else {
                            dialog.dismiss();
                        }
                    }
                    return true;
                }
                return false;
            });
            // Runs however the dialog closes, including back, outside touch and release. It clears
            // the password and resets current only if it still refers to this dialog, so a newer
            // dialog is not forgotten.
            dialog.setOnDismissListener(d -> {
                passwordInput.setText("");
                if (current == dialog) current = null;
            });
            dialog.setContentView(panel);
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // Keeps the system keyboard hidden and the window unresized, since typing comes
                // from ParisLoginKeyboard.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
            current = dialog;
            dialog.show();
            if (window != null) {
                // Width is the screen minus 32 dp, capped at 460 dp; e.g. a 1080 px screen at
                // density 3 gives min(1080 - 96, 1380) = 984 px.
                window.setLayout(Math.min(
                        activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 32),
                        dp(activity, 460)), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    /**
     * Dismisses the dialog only when it belongs to the given activity, leaving another activity's
     * dialog alone.
     */
    static void release(Activity activity) {
        if (current != null && current.getOwnerActivity() == activity) {
            current.dismiss();
            current = null;
        }
    }
}
