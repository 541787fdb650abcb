package com.teltano.businessnotes.listeners;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.teltano.businessnotes.adapters.RecyclerCreateTableAdapter;

/**
 * Drag (started from the row's handle) reorders the title rows, a swipe removes one. The "add"
 * row (view type 1) neither moves nor swipes, and the last title can't be swiped away.
 */
public class CreateTaskTouchHelper extends ItemTouchHelper.Callback {

    private final RecyclerCreateTableAdapter adapter;

    public CreateTaskTouchHelper(RecyclerCreateTableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getItemViewType() == 1) {
            return 0;
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = adapter.getItemCount() > 2 ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.swap(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.remove(viewHolder.getAdapterPosition());
    }
}
