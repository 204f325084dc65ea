/*
 * Builds the character-creation panel over the native game activity and reports the player's
 * choices back through nativeCreateCharacterAction. show() lays out a class grid, an attribute
 * list, a description, a name field and Cancel/Create buttons, and sends a class index on a class
 * tap, 100 with the name on Create, and 101 on any close not marked in submitted. details() later
 * fills the attribute rows, description and highlight of the panel that is showing, through the
 * static views that show() stored. release() and an empty class list close the panel without the
 * 101 report. The window stays non-focusable so the game keeps input, and becomes focusable only
 * while the name is being typed.
 */
package com.telvitro.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/** Paris character-creation panel. */
final class ParisCharacterCreateDialog {
    /**
     * The panel now on screen, or null; show() will not build a second one while this one is
     * showing, and the dismiss listener clears it only if it still points at that panel.
     */
    private static Dialog current;
    /**
     * These three views belong to the most recently built panel and are what details() rewrites,
     * so details() needs show() to have run first.
     */
    private static LinearLayout stats;
    private static TextView description;
    private static Button[] classButtons;
    /**
     * Panels whose dismiss listener skips the cancel report (action 101). Create, release() and
     * an empty class list add theirs before dismissing; the listener takes its panel out again.
     */
    private static final Set<Dialog> submitted = new HashSet<>();

    /**
     * Converts dp to pixels by rounding value times screen density, for example 8 dp at density
     * 2.75 gives 22 px.
     */
    private static int dp(MuMainNativeActivity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Font padding is turned off so the small fixed-height rows (13 to 30 dp) are not clipped by
     * extra ascent space.
     */
    private static TextView text(MuMainNativeActivity a, String value, int color, int sp) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * A selected button gets an amber fill with near-black text and an unselected one a dark fill
     * with light text; both keep the same 8 dp corners and 1 dp border, so restyling only swaps
     * colours.
     */
    private static void style(MuMainNativeActivity a, Button view, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(selected ? Color.rgb(242, 174, 48) : Color.rgb(39, 44, 54));
        drawable.setCornerRadius(dp(a, 8));
        drawable.setStroke(dp(a, 1), Color.rgb(66, 73, 84));
        view.setBackground(drawable);
        view.setTextColor(selected ? Color.rgb(20, 20, 20) : Color.rgb(234, 237, 243));
    }

    /**
     * Uses ParisAudioButton so every tap plays the UI click sound; zeroed padding and minimum
     * heights let the text fit the 24 dp class rows and 32 dp action row.
     */
    private static Button button(MuMainNativeActivity a, String value) {
        Button view = new ParisAudioButton(a);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(9);
        view.setPadding(0, 0, 0, 0);
        view.setGravity(android.view.Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        style(a, view, false);
        return view;
    }

    /**
     * Everything runs on the UI thread, so callers on other threads may call this directly.
     */
    static void show(MuMainNativeActivity a, String[] classNames, int mask, int initialClass) {
        a.runOnUiThread(() -> {
            if (a.isFinishing()) return;
            // An empty class list means close: the open panel is added to submitted before
            // dismissing, so its listener does not report a cancel (101).
            if (classNames.length == 0) {
                if (current != null) {
                    submitted.add(current);
                    current.dismiss();
                    current = null;
                }
                return;
            }
            // A repeat call while a panel is showing is ignored, so the class list, mask and
            // initial class of that call are dropped.
            if (current != null && current.isShowing()) return;
            ParisMobileText.refresh(a);
            Dialog dialog = new Dialog(a);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            LinearLayout root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setClipToPadding(false);
            root.setClipChildren(false);
            root.setBackgroundResource(R.drawable.paris_create_frame);
            root.setPadding(dp(a, 8), 0, dp(a, 8), dp(a, 8));

            FrameLayout titleBar = new FrameLayout(a);
            TextView title = text(a,
                    ParisMobileText.t("CREAR PERSONAJE", "CREATE CHARACTER", "CRIAR PERSONAGEM", "TẠO NHÂN VẬT"),
                    Color.rgb(255, 231, 164), 10);
            title.setGravity(android.view.Gravity.CENTER);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setShadowLayer(dp(a, 1), 0, dp(a, 1), Color.BLACK);
            GradientDrawable titleDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(77, 48, 14), Color.rgb(157, 106, 32), Color.rgb(77, 48, 14)});
            titleDrawable.setCornerRadii(new float[]{dp(a, 6), dp(a, 6), dp(a, 6), dp(a, 6), 0, 0, 0, 0});
            titleDrawable.setStroke(dp(a, 1), Color.rgb(188, 139, 58));
            titleBar.setBackground(titleDrawable);
            titleBar.addView(title, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout.LayoutParams titleParams =
                    new LinearLayout.LayoutParams(-1, dp(a, 29));
            int gap = dp(a, 7);
            // The negative side margins of 7 dp pull the title bar into the root's 8 dp side
            // padding, leaving it 1 dp inside the frame on each side.
            titleParams.leftMargin = -gap;
            titleParams.rightMargin = -gap;
            titleParams.topMargin = dp(a, 1);
            // This later assignment wins over the 29 dp passed to the constructor, so the title
            // bar is 30 dp tall.
            titleParams.height = dp(a, 30);
            root.addView(titleBar, titleParams);

            LinearLayout classGrid = new LinearLayout(a);
            classGrid.setOrientation(LinearLayout.VERTICAL);
            classButtons = new Button[classNames.length];
            // Two buttons per row, so rows = (n + 1) / 2; with 5 classes that is 3 rows, and the
            // last row pairs one button with an empty spacer of equal weight so it keeps half
            // width.
            for (int row = 0; row < (classNames.length + 1) / 2; row++) {
                LinearLayout line = new LinearLayout(a);
                for (int column = 0; column < 2; column++) {
                    int index = row * 2 + column;
                    if (index >= classNames.length) {
                        View spacer = new View(a);
                        line.addView(spacer, new LinearLayout.LayoutParams(0, dp(a, 24), 1));
                        continue;
                    }
                    Button item = button(a, ParisMobileText.className(index, classNames[index]));
                    classButtons[index] = item;
                    // Bit index of mask enables class index; for example mask 0b101 enables
                    // classes 0 and 2 and dims class 1 to 40% opacity.
                    item.setEnabled((mask & (1 << index)) != 0);
                    item.setAlpha(item.isEnabled() ? 1f : 0.4f);
                    style(a, item, index == initialClass);
                    LinearLayout.LayoutParams itemParams =
                            new LinearLayout.LayoutParams(0, dp(a, 24), 1);
                    itemParams.leftMargin = column == 0 ? 0 : dp(a, 4);
                    itemParams.bottomMargin = dp(a, 2);
                    line.addView(item, itemParams);
                    // A tap highlights only this class, restores the non-focusable window and
                    // hides the keyboard so game input resumes, then reports the class index to
                    // native code with an empty name.
                    item.setOnClickListener(ignored -> {
                        for (int i = 0; i < classButtons.length; i++) {
                            style(a, classButtons[i], i == index);
                        }
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), 0);
                        MuMainNativeActivity.nativeCreateCharacterAction(index, "");
                    });
                }
                classGrid.addView(line);
            }
            LinearLayout.LayoutParams gridParams =
                    new LinearLayout.LayoutParams(-1, -2);
            gridParams.topMargin = dp(a, 6);
            root.addView(classGrid, gridParams);

            TextView statsTitle = text(a, ParisMobileText.t("ATRIBUTOS", "ATTRIBUTES", "ATRIBUTOS", "THUỘC TÍNH"), Color.rgb(255, 194, 70), 9);
            LinearLayout.LayoutParams statsTitleParams =
                    new LinearLayout.LayoutParams(-1, dp(a, 19));
            statsTitleParams.topMargin = dp(a, 7);
            statsTitle.setGravity(android.view.Gravity.CENTER_VERTICAL);
            root.addView(statsTitle, statsTitleParams);
            stats = new LinearLayout(a);
            stats.setOrientation(LinearLayout.VERTICAL);
            root.addView(stats);
            description = text(a, "", Color.rgb(158, 169, 186), 9);
            description.setMaxLines(2);
            description.setGravity(android.view.Gravity.TOP);
            // Zero height with weight 1 lets the description take whatever height remains between
            // the stats and the name field.
            LinearLayout.LayoutParams descriptionParams =
                    new LinearLayout.LayoutParams(-1, 0, 1);
            descriptionParams.topMargin = dp(a, 7);
            descriptionParams.bottomMargin = dp(a, 7);
            root.addView(description, descriptionParams);

            EditText name = new EditText(a);
            name.setSingleLine(true);
            name.setHint(ParisMobileText.t("Toca para escribir el nombre", "Tap to enter a name", "Toque para escrever o nome", "Chạm để nhập tên"));
            name.setTextSize(9);
            name.setTextColor(Color.WHITE);
            name.setHintTextColor(Color.rgb(158, 169, 186));
            name.setGravity(
                    android.view.Gravity.CENTER);
            name.setPadding(dp(a, 6), 0, dp(a, 6), 0);
            // The visible-password variation keeps typed text visible while asking keyboards not
            // to offer word suggestions.
            name.setInputType(
                    android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            name.setTypeface(Typeface.DEFAULT);
            name.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The dialog window stays non-focusable until the name field is touched.
            name.setOnTouchListener((view, event) -> {
                // Clearing the flag must come before the posted focus request, because a
                // non-focusable window cannot give the field focus or show the keyboard.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    name.post(() -> {
                        name.requestFocus();
                        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
                    });
                }
                // Returning false lets the EditText still handle the touch itself, such as placing
                // the cursor.
                return false;
            });
            name.setOnEditorActionListener((view, action, event) -> {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(name.getWindowToken(), 0);
                    // Done hides the keyboard and makes the window non-focusable again, so touches
                    // and keys return to the game.
                    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    return true;
                }
                return false;
            });
            // Names are 4 to 10 letters, digits or underscores.
            name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            // The length filter only caps input at 10; the minimum of 4 and the allowed characters
            // are checked by the pattern in the watcher and in Create.
            name.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.rgb(20, 22, 24), Color.rgb(47, 39, 23)}));
            root.addView(name, new LinearLayout.LayoutParams(-1, dp(a, 24)));
            TextView error = text(a, "", Color.rgb(255, 155, 110), 8);
            error.setVisibility(View.GONE);
            root.addView(error);
            LinearLayout actions = new LinearLayout(a);
            Button cancel = button(a, ParisMobileText.t("CANCELAR", "CANCEL", "CANCELAR", "HỦY"));
            Button create = button(a, ParisMobileText.t("CREAR", "CREATE", "CRIAR", "TẠO"));
            Button[] actionItems = new Button[]{cancel, create};
            for (int i = 0; i < actionItems.length; i++) {
                LinearLayout.LayoutParams actionParams =
                        new LinearLayout.LayoutParams(0, dp(a, 32), 1);
                actionParams.topMargin = dp(a, 8);
                actionParams.leftMargin = actionItems[i] == create ? dp(a, 7) : 0;
                actions.addView(actionItems[i], actionParams);
            }
            root.addView(actions);
            // cancel() ends in dismiss, and since this panel is not in submitted the listener
            // reports 101; a touch outside the panel takes the same path.
            cancel.setOnClickListener(ignored -> dialog.cancel());
            create.setEnabled(false);
            name.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                    // Create is enabled and highlighted only for a valid trimmed name, for example
                    // "ab_12" (5 characters) passes while "abc" or "ab-12" fail.
                    boolean valid = value.toString().trim().matches("[A-Za-z0-9_]{4,10}");
                    create.setEnabled(valid);
                    style(a, create, valid);
                }
                @Override public void afterTextChanged(Editable value) {}
            });
            create.setOnClickListener(ignored -> {
                String value = name.getText().toString().trim();
                // The name is checked again on click; an invalid one shows the error line and
                // keeps the panel open.
                if (!value.matches("[A-Za-z0-9_]{4,10}")) {
                    error.setVisibility(View.VISIBLE);
                    error.setText(ParisMobileText.t("Nombre de 4 a 10 caracteres", "Name must have 4 to 10 characters", "Nome de 4 a 10 caracteres", "Tên cần có 4 đến 10 ký tự"));
                    return;
                }
                // Marking the panel before dismissing makes the listener skip the 101 cancel, so
                // native code sees only 100 with the name.
                submitted.add(dialog);
                MuMainNativeActivity.nativeCreateCharacterAction(100, value);
                dialog.dismiss();
            });
            dialog.setOnDismissListener(ignored -> {
                name.setText("");
                // remove() both tests and clears the mark, so submitted holds no closed panels;
                // any dismiss that was not marked counts as a cancel.
                if (!submitted.remove(dialog)) MuMainNativeActivity.nativeCreateCharacterAction(101, "");
                // Guards against a newer panel having replaced current before this one finished
                // dismissing.
                if (current == dialog) current = null;
            });
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Non-focusable keeps key and touch focus with the game activity while the panel is
            // up; the name field's touch listener lifts this when typing starts.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            window.setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
            // Before the activity's decor view is laid out its size reads 0, so the display size
            // is used instead.
            int activityWidth = a.getWindow().getDecorView().getWidth();
            int activityHeight = a.getWindow().getDecorView().getHeight();
            if (activityWidth <= 0) {
                activityWidth = a.getResources().getDisplayMetrics().widthPixels;
            }
            if (activityHeight <= 0) {
                activityHeight = a.getResources().getDisplayMetrics().heightPixels;
            }
            WindowManager.LayoutParams windowParams = window.getAttributes();
            int cutoutLeft = 0;
            if (Build.VERSION.SDK_INT >= 30
                    && a.getWindow().getDecorView().getRootWindowInsets() != null) {
                cutoutLeft = a.getWindow().getDecorView().getRootWindowInsets()
                        .getInsets(WindowInsets.Type.displayCutout()).left;
            }
            // The panel starts at 48.7% of the activity width, less the left display-cutout inset
            // on API 30 and later; for example width 2400 with an 80 px cutout gives x = 1169 - 80
            // = 1089.
            windowParams.x = Math.round(activityWidth * 0.487f) - cutoutLeft;
            window.setAttributes(windowParams);
            current = dialog;
            dialog.show();
            // The size is set after show(), once the window is attached: 28.8% of width by 91% of
            // height, for example 691 by 983 px on a 2400 by 1080 activity.
            window.setLayout(Math.round(activityWidth * 0.288f), Math.round(activityHeight * 0.910f));
        });
    }

    /**
     * Does nothing unless a panel is showing; labels must have at least as many entries as values,
     * since both are read by the same index.
     */
    static void details(MuMainNativeActivity a, String[] labels, String[] values, String text, int selectedClass) {
        a.runOnUiThread(() -> {
            if (current == null || !current.isShowing() || stats == null) return;
            stats.removeAllViews();
            // Rows are rebuilt from scratch each call, so the stats list always matches the latest
            // values.
            for (int i = 0; i < values.length; i++) {
                // Stat label on the left, value on the right.
                LinearLayout line = new LinearLayout(a);
                TextView label = text(a, ParisMobileText.attribute(i, labels[i]), Color.rgb(158, 169, 186), 9);
                TextView value = text(a, values[i], Color.rgb(255, 194, 70), 9);
                value.setGravity(android.view.Gravity.RIGHT);
                line.addView(label, new LinearLayout.LayoutParams(0, -1, 1));
                line.addView(value, new LinearLayout.LayoutParams(dp(a, 40), -1));
                stats.addView(line, new LinearLayout.LayoutParams(-1, dp(a, 13)));
            }
            description.setText(text);
            // Moves the highlight to selectedClass on the buttons of the current panel; an index
            // outside the range leaves no class highlighted.
            for (int i = 0; i < classButtons.length; i++) {
                style(a, classButtons[i], i == selectedClass);
            }
        });
    }

    /**
     * Closes the panel without a cancel report by marking it in submitted first; unlike show(),
     * this does not switch to the UI thread itself.
     */
    static void release() {
        if (current != null) {
            submitted.add(current);
            current.dismiss();
            current = null;
        }
    }
}
