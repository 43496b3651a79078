/*
 * Stand-in for EasyRecyclerViewSidebar (not served here): a vertical letter index drawn in a
 * plain View. The sections share the height evenly; touching or sliding over one reports it to
 * the OnTouchSectionListener, and the float view is visible while the finger is down.
 */
package com.camnter.easyrecyclerviewsidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.camnter.easyrecyclerviewsidebar.sections.EasyImageSection;
import com.camnter.easyrecyclerviewsidebar.sections.EasySection;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each section as one text line at an evenly shared height and maps a touch's y to a
 * section. In this stub an EasyImageSection is drawn as its letter text like any other section,
 * while the library draws image sections as pictures.
 */
public class EasyRecyclerViewSidebar extends View {

    public interface OnTouchSectionListener {
        void onTouchLetterSection(int sectionIndex, EasySection letterSection);

        void onTouchImageSection(int sectionIndex, EasyImageSection imageSection);
    }

    private final List<EasySection> sections = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchSectionListener onTouchSectionListener;
    private View floatView;
    private int touchedIndex = -1;

    public EasyRecyclerViewSidebar(Context context) {
        super(context);
        init();
    }

    public EasyRecyclerViewSidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setSections(String[] letters) {
        sections.clear();
        for (String letter : letters) {
            sections.add(new EasySection(letter));
        }
        invalidate();
    }

    public void setOnTouchSectionListener(OnTouchSectionListener listener) {
        this.onTouchSectionListener = listener;
    }

    public View getFloatView() {
        return floatView;
    }

    public void setFloatView(View floatView) {
        this.floatView = floatView;
        floatView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sections.isEmpty()) return;
        float sectionHeight = (float) getHeight() / sections.size();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baselineOffset = sectionHeight / 2 - (metrics.ascent + metrics.descent) / 2;
        for (int i = 0; i < sections.size(); i++) {
            canvas.drawText(sections.get(i).letter, getWidth() / 2f, i * sectionHeight + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sections.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = (int) (event.getY() / getHeight() * sections.size());
                index = Math.max(0, Math.min(sections.size() - 1, index));
                if (floatView != null) floatView.setVisibility(View.VISIBLE);
                if (index != touchedIndex) {
                    touchedIndex = index;
                    EasySection section = sections.get(index);
                    if (onTouchSectionListener != null) {
                        if (section instanceof EasyImageSection) {
                            onTouchSectionListener.onTouchImageSection(index, (EasyImageSection) section);
                        } else {
                            onTouchSectionListener.onTouchLetterSection(index, section);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                if (floatView != null) floatView.setVisibility(View.INVISIBLE);
                return true;
            default:
                return true;
        }
    }
}
