/*
 * Shows a bottom-centred chat dialog with a channel spinner, a recipient field, a message field
 * and send and close buttons, and hands finished messages to MuMainNativeActivity.submitChat.
 * Channel, last recipient and unsent draft live in static fields, so they carry over from one
 * opening to the next. The dismiss listener saves the draft and hides the soft keyboard whenever
 * the dialog goes away. One dialog exists at a time: show first hides any current one, and hide
 * dismisses and forgets it.
 */
package com.telvitro.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

final class ParisChatComposer {
    /**
     * The open dialog, or null; isOpen and hide both go through it.
     */
    private static Dialog current;
    /**
     * Spinner position, kept across openings; 3 is the private entry, the only channel that
     * requires a recipient.
     */
    private static int channel = 0;
    private static String recipient = "";
    /**
     * Unsent text, saved on dismiss and restored on the next show.
     */
    private static String draft = "";

    static boolean isOpen() { return current != null && current.isShowing(); }
    static void hide() {
        if (current != null) current.dismiss();
        current = null;
    }

    /**
     * requestedWhisperTarget must be non-null; a non-empty value switches to channel 3 and presets
     * the recipient, while an empty one keeps the previous channel and recipient.
     */
    static void show(Activity activity, String requestedWhisperTarget) {
        // Dismissing an earlier dialog first also runs its dismiss listener, so its draft is saved
        // before this dialog reads it below.
        hide();
        if (!requestedWhisperTarget.isEmpty()) {
            channel = 3;
            recipient = requestedWhisperTarget;
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Padding, stroke and corner values here are raw pixels, unlike the dp-scaled sizes used
        // for the rows.
        panel.setPadding(12, 8, 12, 8);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(16, 19, 23));
        background.setStroke(2, Color.rgb(181, 139, 49));
        background.setCornerRadius(8);
        panel.setBackground(background);

        LinearLayout top = new LinearLayout(activity);
        Spinner channels = new Spinner(activity);
        channels.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"General", "Party", "Guild",
                ParisMobileText.t("Privado", "Private", "Privado", "Riêng"), "Gens"}) {
            // Styles both the closed spinner view and its drop-down rows. The cast holds because
            // the stock simple_spinner_dropdown_item layout is a TextView, and drop-down rows get
            // a 38 dp minimum height instead of 30.
            private View style(View view, boolean drop) {
                TextView option = (TextView) view;
                option.setTextSize(13);
                option.setTextColor(Color.rgb(244, 212, 137));
                option.setBackgroundColor(Color.rgb(25, 28, 32));
                option.setGravity(Gravity.CENTER_VERTICAL);
                option.setPadding(12, 0, 12, 0);
                option.setSingleLine(true);
                option.setMinHeight(dp(activity, drop ? 38 : 30));
                return option;
            }

            @Override public View getView(int position, View view, ViewGroup parent) {
                return style(super.getView(position, view, parent), false);
            }

            @Override public View getDropDownView(int position, View view, ViewGroup parent) {
                return style(super.getDropDownView(position, view, parent), true);
            }
        });
        channels.setSelection(channel);
        // After the fixed 32 dp close button, weights 1 and 2 give one third of the remaining
        // width to the spinner and two thirds to the recipient field.
        top.addView(channels, new LinearLayout.LayoutParams(0, dp(activity, 30), 1f));
        final EditText recipientInput = field(activity, ParisMobileText.t("Destinatario", "Recipient",
                "Destinatario", "Người nhận"));
        recipientInput.setText(recipient);
        // Recipient names are capped at 10 characters.
        recipientInput.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(10)
        });
        top.addView(recipientInput, new LinearLayout.LayoutParams(0, dp(activity, 30), 2f));
        Button close = new Button(activity);
        close.setText("×");
        styleButton(close);
        top.addView(close, new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 30)));
        panel.addView(top);
        channels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Remembers the chosen channel and shows the recipient field only for the private
                // channel.
                channel = position;
                recipientInput.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        LinearLayout lowerRow = new LinearLayout(activity);
        final EditText input = field(activity,
                ParisMobileText.t("Escribe tu mensaje...", "Type your message...",
                "Escreva sua mensagem...", "Nhập tin nhắn..."));
        input.setText(draft);
        // Messages are capped at 90 characters.
        input.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(90)
        });
        // IME_ACTION_SEND lets the keyboard's action key submit the message. The no-fullscreen and
        // no-extract flags stop the soft keyboard from covering the dialog with its own edit box.
        input.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        lowerRow.addView(input, new LinearLayout.LayoutParams(0, dp(activity, 34), 1f));
        Button send = new Button(activity);
        send.setText(ParisMobileText.t("Enviar", "Send", "Enviar", "Gửi"));
        styleButton(send);
        lowerRow.addView(send, new LinearLayout.LayoutParams(dp(activity, 65), dp(activity, 34)));
        panel.addView(lowerRow);

        // Whitespace-only text does nothing and leaves the dialog open. On the private channel, an
        // empty recipient shows an error on that field instead of sending. Otherwise the trimmed
        // recipient is stored and sent with the untrimmed text, whatever the channel.
        final Runnable submit = () -> {
            String text = input.getText().toString();
            String target = recipientInput.getText().toString().trim();
            if (text.trim().isEmpty()) return;
            if (channel == 3 && target.isEmpty()) {
                recipientInput.setError(ParisMobileText.t("Escribe el nombre", "Enter a name",
                        "Digite o nome", "Nhập tên"));
                return;
            }
            recipient = target;
            MuMainNativeActivity.submitChat(channel, target, text);
            // Clearing the field before hide means the dismiss listener saves an empty draft, so a
            // sent message is not restored next time.
            input.setText("");
            hide();
        };
        send.setOnClickListener(v -> submit.run());
        input.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEND) {
                submit.run();
                return true;
            }
            return false;
        });
        // Close and a dialog cancel such as the back key both report cancelChat. Close then
        // dismisses rather than cancels, so cancelChat runs once; a send dismisses without calling
        // it.
        close.setOnClickListener(v -> { MuMainNativeActivity.cancelChat(); hide(); });
        dialog.setOnCancelListener(d -> MuMainNativeActivity.cancelChat());
        // Runs on every dismissal, including hide from send, from close or from a new show, so
        // draft saving and keyboard hiding happen in one place.
        dialog.setOnDismissListener(d -> {
            draft = input.getText().toString();
            InputMethodManager inputs = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputs.hideSoftInputFromWindow(input.getWindowToken(), 0);
        });

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Asks for the soft keyboard to be shown, and makes the window resize for it rather than
        // be covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // current is set before show so that isOpen and hide see this dialog at once.
        current = dialog;
        dialog.show();
        // The width is applied after show and is 60% of the screen, for example 1440 px on a 2400
        // px wide display; the height wraps the content.
        window.setLayout(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.60f),
                WindowManager.LayoutParams.WRAP_CONTENT);
        input.requestFocus();
        input.setSelection(input.length());
        // The keyboard request is posted so it runs after the field is attached to the shown
        // window; the cursor has already been placed at the end of any restored draft.
        input.post(() -> {
            InputMethodManager inputs = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputs.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Builds a single-line dark text field with sentence capitalisation, used for both the
     * recipient and the message inputs.
     */
    private static EditText field(Activity activity, String hint) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextSize(14);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.LTGRAY);
        input.setPadding(12, 0, 12, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(26, 29, 34));
        background.setStroke(1, Color.rgb(147, 113, 42));
        background.setCornerRadius(5);
        input.setBackground(background);
        input.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        return input;
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Strips the default minimum sizes and padding so the buttons fit the compact 30 to 34 dp
     * rows.
     */
    private static void styleButton(Button button) {
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(Color.rgb(247, 216, 143));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(53, 43, 24));
        background.setStroke(1, Color.rgb(181, 139, 49));
        background.setCornerRadius(5);
        button.setBackground(background);
    }
}
