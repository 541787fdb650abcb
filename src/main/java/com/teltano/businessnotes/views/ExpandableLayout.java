/*
 * Reveals or hides its children by shrinking only its own measured height. onMeasure measures the
 * children at full size, then reports that height times fraction. setExpanded either sets the
 * fraction to 0 or 1 at once, or animates it over DURATION milliseconds from its current value. It
 * requests a layout on each frame so that parents follow the changing height.
 */
package com.teltano.businessnotes.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that shows its content at full height when expanded and at height 0 when collapsed.
 * Starts collapsed.
 */
public class ExpandableLayout extends FrameLayout {

    private static final int DURATION = 300;

    /**
     * Shown share of the full height, from 0 to 1: with content 200 px tall, 0.25 measures the
     * layout at 50 px.
     */
    private float fraction = 0f;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The content keeps its full size and is clipped to the shown part.
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * fraction));
    }

    public void setExpanded(boolean expand, boolean animate) {
        // Stops a running animation first, so two animators never write fraction at once;
        // collapsing from 0.4 then animates from 0.4 to 0.
        if (animator != null) {
            animator.cancel();
        }
        float target = expand ? 1f : 0f;
        if (!animate) {
            fraction = target;
            requestLayout();
            return;
        }
        // The duration stays 300 ms even for a partial run, so a short reversal moves more slowly.
        animator = ValueAnimator.ofFloat(fraction, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.start();
    }
}
