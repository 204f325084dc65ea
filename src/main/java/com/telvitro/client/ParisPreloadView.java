/*
 * Builds a full-screen loading screen in code and installs it as the activity's content view: a
 * background image under a gradient scrim, corner labels, a centered card with title, stage text,
 * logo, percentage, a horizontal progress bar, detail and timer lines and a button, plus a bottom
 * note. Because it creates views and calls setContentView, it must be constructed on the UI
 * thread. The stage, percent, progress, detail, timer and pause views are exposed for the caller
 * to update. phase sets the button's state and label, and progress drives both the bar and the
 * percentage. The button runs the supplied Runnable, and the card's width tracks 84% of the root
 * width.
 */
package com.telvitro.client;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

final class ParisPreloadView {
    private final Activity activity;
    /**
     * Assigned once in the constructor and updated by the caller afterwards.
     */
    final TextView stage; final TextView percent; final ProgressBar progress; final TextView detail; final TextView timer; final Button pause;
    /**
     * Converts density-independent units to pixels: at density 2.0, dp(17) gives 34 px, and
     * rounding means dp(0.3) at density 1.0 gives 0.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private final static int WHITE = 0xfff1ebdd;
    private final static int GOLD = 0xffeac57d;

    /**
     * setTextSize with a plain number uses sp units. Disabling font padding lets the margins set
     * the spacing between lines exactly.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }
    ParisPreloadView(Activity activity, Runnable pauseResume) {
        this.activity = activity;
        FrameLayout root = new FrameLayout(activity);

        ImageView background = new ImageView(activity);
        background.setImageResource(R.drawable.paris_install_background);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // In these LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(background, new FrameLayout.LayoutParams(-1, -1));

        View scrim = new View(activity);
        // Both colors share one hue, with alpha rising from 0x44 to 0x77, so the overlay darkens
        // toward the bottom.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x44081018, 0x77081018}));
        root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        TextView brand = text("PARIS PROJECT", 12, GOLD);
        brand.setLetterSpacing(0.19f);
        brand.setTypeface(Typeface.create("serif", Typeface.BOLD));
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        brandParams.leftMargin = dp(22);
        brandParams.topMargin = dp(17);
        root.addView(brand, brandParams);

        TextView platform = text("ANDROID", 10, WHITE);
        platform.setLetterSpacing(0.12f);
        FrameLayout.LayoutParams platformParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        platformParams.rightMargin = dp(23);
        platformParams.topMargin = dp(18);
        root.addView(platform, platformParams);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(17), dp(13), dp(17), dp(12));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xf20d151d);
        panel.setCornerRadius(dp(5));
        panel.setStroke(dp(1), 0xff9e8046);
        card.setBackground(panel);

        FrameLayout header = new FrameLayout(activity);
        LinearLayout textColumn = new LinearLayout(activity);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        TextView kicker = text("LAUNCHER OFICIAL - ANDROID VULKAN", 9, GOLD);
        kicker.setLetterSpacing(0.12f);
        kicker.setTypeface(null, Typeface.BOLD);
        textColumn.addView(kicker);
        TextView title = text("Tu aventura está por comenzar", 22, GOLD);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(9);
        textColumn.addView(title, titleParams);
        stage = text("Comprobando archivos de Paris Project...", 12, WHITE);
        LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(-1, -2);
        stageParams.topMargin = dp(10);
        textColumn.addView(stage, stageParams);
        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(-1, -2);
        // The 118 dp right margin keeps the text column clear of the 110 dp logo pinned to the
        // header's top-right corner.
        columnParams.rightMargin = dp(118);
        header.addView(textColumn, columnParams);

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.paris_project_logo);
        logo.setContentDescription("Paris Project");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new FrameLayout.LayoutParams(dp(110), dp(95), Gravity.TOP | Gravity.RIGHT));
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));

        percent = text("0%", 12, GOLD);
        percent.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(-1, dp(18));
        percentParams.topMargin = dp(3);
        card.addView(percent, percentParams);

        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives tenths of a percent: progress(42.37) sets round(423.7) = 424.
        progress.setMax(1000);
        progress.setProgressDrawable(progressDrawable());
        card.addView(progress, new LinearLayout.LayoutParams(-1, dp(6)));

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout notes = new LinearLayout(activity);
        notes.setOrientation(LinearLayout.VERTICAL);
        detail = text("Preparando comprobación", 11, WHITE);
        timer = text("", 10, 0xffaab4bb);
        notes.addView(detail);
        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(-1, -2);
        timerParams.topMargin = dp(3);
        notes.addView(timer, timerParams);
        // Zero width with weight 1 gives the notes all width left beside the fixed 105 dp button.
        footer.addView(notes, new LinearLayout.LayoutParams(0, -2, 1));

        pause = new Button(activity);
        pause.setTextSize(11);
        pause.setAllCaps(false);
        pause.setPadding(dp(8), 0, dp(8), 0);
        pause.setMinHeight(0);
        pause.setMinimumHeight(0);
        pause.setTextColor(GOLD);
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xff101820);
        button.setCornerRadius(dp(4));
        button.setStroke(dp(1), GOLD);
        pause.setBackground(button);
        pause.setText("Pausar");
        pause.setOnClickListener(view -> pauseResume.run());
        footer.addView(pause, new LinearLayout.LayoutParams(dp(105), dp(35)));
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
        footerParams.topMargin = dp(14);
        card.addView(footer, footerParams);

        // The initial width comes from the display; the layout listener below corrects it to the
        // actual root width.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.84f),
            -2,
            Gravity.CENTER);
        root.addView(card, params);
        TextView support = text("Comprobamos tus archivos en cada inicio.", 10, 0xffc1c6ca);
        FrameLayout.LayoutParams supportParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        supportParams.bottomMargin = dp(14);
        root.addView(support, supportParams);
        // The card is updated only when the width differs, because setLayoutParams triggers
        // another layout pass that would otherwise repeat forever. A 1000 px root gives an 840 px
        // card.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            if (width > 0 && params.width != Math.round(width * 0.84f)) {
                params.width = Math.round(width * 0.84f);
                card.setLayoutParams(params);
            }
        });
        activity.setContentView(root);
        // Starts in phase 1, so the button shows "Verificando", disabled and dimmed.
        phase(1);
    }
    /**
     * Phase 0 enables the button at full opacity with "Pausar". Phase 2 shows "Preparado", and any
     * other nonzero value shows "Verificando", both disabled at 55% alpha.
     */
    void phase(int value) { pause.setEnabled(value == 0); pause.setAlpha(value == 0 ? 1f : .55f); if (value != 0) pause.setText(value == 2 ? "Preparado" : "Verificando"); else pause.setText("Pausar"); }
    /**
     * Input is clamped to 0–100 for both views: 120 gives a bar of 1000 and "100%", while 99.6
     * gives a bar of 996 but "100%", since %.0f rounds. Locale.US keeps the number format the same
     * on every device.
     */
    void progress(double value) { progress.setProgress((int) Math.round(Math.max(0, Math.min(100, value)) * 10)); percent.setText(String.format(Locale.US, "%.0f%%", Math.max(0, Math.min(100, value)))); }
    /**
     * The background and progress ids let the ProgressBar find the track and the clipped fill. The
     * fill is revealed horizontally from the start edge as the progress level rises.
     */
    private LayerDrawable progressDrawable() {
        GradientDrawable track = new GradientDrawable();
        track.setColor(0xff30383d);
        track.setCornerRadius(dp(10));
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xffad8244, GOLD});
        fill.setCornerRadius(dp(10));
        ClipDrawable clip = new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, clip});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        return layers;
    }

}
