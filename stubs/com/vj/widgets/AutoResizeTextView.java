// Stand-in for the com.vj.widgets AutoResizeTextView widget, which can't be had here.
package com.vj.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, down to 8 sp, until it fits its bounds. The size set through
 * XML or setTextSize is the largest one used.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsResize) {
            needsResize = false;
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text.length() == 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        if (!fits(text, paint, size, width, height)) {
            // Binary search between the smallest and the largest size.
            float low = minTextSize;
            float high = maxTextSize;
            while (high - low > 1) {
                float mid = (low + high) / 2;
                if (fits(text, paint, mid, width, height)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            size = low;
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        int maxLines = getMaxLines();
        return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
    }
}
