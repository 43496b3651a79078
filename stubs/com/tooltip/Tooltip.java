/*
 * Stand-in for com.tooltip (not served here): tooltips shown in a PopupWindow by the anchor.
 * The tooltip is a TextView on a rounded background, shown just below its anchor view; tapping it
 * calls the OnClickListener and, with dismissOnClick, closes it.
 */
package com.tooltip;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows the text in a PopupWindow just below the anchor, with a fixed black 14sp text, 8dp padding
 * and 4dp corners. Unlike the com.tooltip library, this stub has no gravity setting and draws no
 * arrow; the library's tooltips point an arrow at the anchor from a chosen side.
 */
public final class Tooltip {

    private final View anchor;
    private final PopupWindow popupWindow;

    private Tooltip(final Builder builder) {
        anchor = builder.anchor;
        float density = anchor.getResources().getDisplayMetrics().density;

        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(4 * density);

        TextView textView = new TextView(anchor.getContext());
        textView.setText(builder.textRes);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = (int) (8 * density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackground(background);

        popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.onClickListener != null) {
                    builder.onClickListener.onClick(Tooltip.this);
                }
                if (builder.dismissOnClick) {
                    dismiss();
                }
            }
        });
    }

    public void show() {
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public static final class Builder {
        private final View anchor;
        private boolean dismissOnClick;
        private OnClickListener onClickListener;
        private int backgroundColor = Color.LTGRAY;
        private int textRes;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setText(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
