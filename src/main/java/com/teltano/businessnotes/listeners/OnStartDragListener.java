package com.teltano.businessnotes.listeners;

import android.support.v7.widget.RecyclerView;

/**
 * Callback that hands the ViewHolder to be dragged to the object that runs the drag.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
