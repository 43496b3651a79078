/*
 * Stand-in for KProgressHUD (not served here): a progress HUD shown as a plain android.app.Dialog
 * holding a spinning ProgressBar (or a custom view) above an optional label, all built in code.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Puts a rounded translucent box with an indicator and an optional label into a plain Dialog,
 * which is shown at once or after the grace time.
 */
public class KProgressHUD {

    /**
     * This stub has only SPIN_INDETERMINATE; KProgressHUD also offers determinate pie, annular and
     * bar styles.
     */
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context context;
    private final Dialog dialog;
    private final FrameLayout indicatorHolder;
    private final TextView labelView;
    private final LinearLayout box;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int graceTimeMs;
    private boolean finished;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (!finished) {
                dialog.show();
            }
        }
    };

    public KProgressHUD(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#B0000000"));
        background.setCornerRadius(dp(10));

        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackground(background);
        int padding = (int) dp(16);
        box.setPadding(padding, padding, padding, padding);

        indicatorHolder = new FrameLayout(context);
        box.addView(indicatorHolder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        labelView = new TextView(context);
        labelView.setTextColor(Color.WHITE);
        labelView.setGravity(Gravity.CENTER);
        labelView.setVisibility(View.GONE);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = (int) dp(8);
        box.addView(labelView, labelParams);

        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setStyle(Style.SPIN_INDETERMINATE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public static KProgressHUD create(Context context, Style style) {
        return new KProgressHUD(context).setStyle(style);
    }

    /**
     * The style argument is unused here, so every call installs a platform indeterminate
     * ProgressBar. KProgressHUD instead picks its own indicator view for each style.
     */
    public KProgressHUD setStyle(Style style) {
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        return setCustomView(spinner);
    }

    public KProgressHUD setCustomView(View view) {
        indicatorHolder.removeAllViews();
        indicatorHolder.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return this;
    }

    /** Width and height of the HUD box in dp. */
    public KProgressHUD setSize(int width, int height) {
        box.setMinimumWidth((int) dp(width));
        box.setMinimumHeight((int) dp(height));
        return this;
    }

    /** A null label hides the text line. */
    public KProgressHUD setLabel(String label) {
        labelView.setText(label);
        labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** With a grace time, show() puts the HUD up only if dismiss() has not come within that many ms. */
    public KProgressHUD setGraceTime(int graceTimeMs) {
        this.graceTimeMs = graceTimeMs;
        return this;
    }

    public KProgressHUD show() {
        finished = false;
        handler.removeCallbacks(showRunnable);
        if (graceTimeMs > 0) {
            handler.postDelayed(showRunnable, graceTimeMs);
        } else {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        finished = true;
        handler.removeCallbacks(showRunnable);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
