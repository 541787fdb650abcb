/*
 * Lets LinearLayoutManager scroll and measure the distance first, then sends the "nestedscroll"
 * Intent through the stored context and returns that distance unchanged. The broadcast carries no
 * extras, so receivers learn only that a step happened. It goes out even when the step moved zero
 * pixels at either end of the list.
 */
package com.teltano.businessnotes.layoutmanager;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * LinearLayoutManager that sends the "nestedscroll" broadcast on every vertical scroll step.
 */
public class CustomLayoutManager extends LinearLayoutManager {

    private Context context;

    public CustomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        context.sendBroadcast(new Intent("nestedscroll"));
        return scrolled;
    }
}
