/*
 * Runs an editable list of titles for a creation dialog in NoteActivity. Each TitleItem whose type
 * is 0 shows as an EditText row, and type 1 shows as a tappable add row that is kept as the last
 * row. Typing writes straight back into the shared titles list and turns the activity's positive
 * dialog action on or off, depending on whether every editable row has text. A per-item focus flag
 * records which row should hold focus, so that after a rebind or a full refresh the flagged row
 * asks for focus again. remove and swap change the list and send the matching notifications
 * themselves.
 */
package com.teltano.businessnotes.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.activitys.NoteActivity;
import com.teltano.businessnotes.items.TitleItem;
import com.teltano.businessnotes.listeners.OnStartDragListener;
import com.teltano.businessnotes.utils.Utils;
import com.balysv.materialripple.MaterialRippleLayout;

import java.util.Collections;
import java.util.List;

public class RecyclerCreateTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private NoteActivity activity;
    private List<TitleItem> titles;
    private final OnStartDragListener mDragStartListener;
    /**
     * 0 selects the table wording, colours and table dialog action; any other value selects the
     * task list ones.
     */
    private int type;

    public RecyclerCreateTableAdapter(NoteActivity noteActivity, OnStartDragListener dragStartListener, List<TitleItem> titles, int type) {
        activity = noteActivity;
        mDragStartListener = dragStartListener;
        this.titles = titles;
        this.type = type;
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is read from TitleItem.type on every call, so changing an item's type and
        // notifying that position makes it rebind with the other layout.
        return titles.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        View v;
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.create_task_item, parent, false);
                viewHolder = new ViewHolderItem(v);
                break;
            case 1:
                v = inflater.inflate(R.layout.add_task_item, parent, false);
                viewHolder = new ViewHolderAddItem(v);
                break;
            // Unknown view types fall back to the editable row layout.
            default:
                v = inflater.inflate(R.layout.create_task_item, parent, false);
                viewHolder = new ViewHolderItem(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                ViewHolderItem vhi = (ViewHolderItem) holder;
                configureViewItem(vhi, position);
                break;
            case 1:
                ViewHolderAddItem vhai = (ViewHolderAddItem) holder;
                configureViewAddItem(vhai, position);
                break;

            // Holders of any other view type are left unconfigured here.
            default:
                break;
        }
    }

    private void configureViewItem(final ViewHolderItem holder, final int position) {
        TitleItem item = titles.get(position);
        if (item != null) {

            int color = ContextCompat.getColor(activity, type == 0 ? R.color.content_table_color : R.color.content_task_list_color);
            // The row tint is the list colour passed through Utils.getColorLighter with 0.85, so
            // it stays related to the dialog's colour.
            holder.llRoot.setBackgroundColor(Utils.getColorLighter(color, 0.85f));

            holder.etTitle.setText(titles.get(position).title);
            holder.etTitle.setHint(type == 0 ? R.string.new_column : R.string.new_task);
            // When a row gains focus it clears every focus flag and sets only its own, so a later
            // rebind brings focus back to this row. The size check counts the trailing add row:
            // one editable row plus the add row is size 2, so the drag and delete icons stay
            // hidden, while two editable rows (size 3) show them.
            holder.etTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        if (titles.size() > 2){
                            holder.ivDrag.setVisibility(View.VISIBLE);
                            holder.ivCancel.setVisibility(View.VISIBLE);
                        }
                        for (TitleItem t : titles) {
                            t.focus = false;
                        }
                        titles.get(holder.getAdapterPosition()).focus = true;
                    } else {
                        holder.ivDrag.setVisibility(View.GONE);
                        holder.ivCancel.setVisibility(View.GONE);
                    }
                }
            });

            holder.etTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Uses the holder's current adapter position instead of the bound position,
                    // because swap and insert move rows without rebinding them.
                    titles.get(holder.getAdapterPosition()).title = charSequence.toString();
                    if (type == 0) {
                        activity.tableCreateDialogPositiveAction.setEnabled(checkAllTitles());
                    } else {
                        activity.taskListCreateDialogPositiveAction.setEnabled(checkAllTitles());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // Restores focus on the row flagged by the focus listener, by the add row's click or
            // by remove.
            if (item.focus) {
                holder.etTitle.requestFocus();
            }

            // Also checked on bind, so a freshly added empty row turns the positive action off at
            // once.
            if (type == 0) {
                activity.tableCreateDialogPositiveAction.setEnabled(checkAllTitles());
            } else {
                activity.taskListCreateDialogPositiveAction.setEnabled(checkAllTitles());
            }

            holder.ivDrag.setColorFilter(ContextCompat.getColor(activity, R.color.action_mode_color));
            holder.ivCancel.setColorFilter(ContextCompat.getColor(activity, R.color.action_mode_color));

            holder.ivDrag.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag starts on the first touch of the handle. Returning false leaves the
                    // event for other listeners.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });

            holder.ivCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    remove(holder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Returns false as soon as any editable (type 0) item has an empty title. Add rows are
     * skipped, and an empty list gives true.
     */
    private boolean checkAllTitles() {
        for (TitleItem title : titles) {
            if (title.type == 0 && title.title.equals("")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Colours and labels the add row. Its click handler takes the list's last item, which is
     * always the add row because swap never moves anything into the last slot.
     */
    private void configureViewAddItem(ViewHolderAddItem holder, int position) {
        TitleItem item = titles.get(position);
        if (item != null) {
            holder.tvAddItem.setText(type == 0 ? R.string.add_column : R.string.add_task);

            int color = ContextCompat.getColor(activity, type == 0 ? R.color.content_table_color : R.color.content_task_list_color);
            holder.tvAdd.setTextColor(color);
            holder.tvAddItem.setTextColor(color);
            holder.rvClick.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // turn the "add" row into an editable item and append a new "add" row
                    titles.get(titles.size() - 1).type = 0;
                    // The change notification for the last index has to come before the append.
                    // Otherwise size - 1 would point at the new add row and not at the row just
                    // turned into an editable one.
                    for (TitleItem t : titles) {
                        t.focus = false;
                    }
                    titles.get(titles.size() - 1).focus = true;
                    notifyItemChanged(titles.size() - 1);
                    titles.add(new TitleItem(1, "", false));
                    notifyItemInserted(titles.size() - 1);
                }
            });
        }
    }

    /**
     * Deletes the row and hands the focus flag to the row before it, or to the new first row when
     * position 0 is removed. For example, removing index 2 focuses index 1. The full refresh
     * rebinds every row, so the flagged row can request focus.
     */
    public void remove(int position) {
        titles.remove(position);
        for (TitleItem t : titles) {
            t.focus = false;
        }

        if (position != 0) {
            position = position - 1;
        }

        titles.get(position).focus = true;
        notifyDataSetChanged();
    }

    public void swap(int firstPosition, int secondPosition) {
        // the last row is the "add" row and must stay last
        if (secondPosition == titles.size() - 1) {
            secondPosition = secondPosition - 1;
        }
        Collections.swap(titles, firstPosition, secondPosition);
        notifyItemMoved(firstPosition, secondPosition);
    }

    /**
     * Holds the editable row's background, title field and its drag and delete icons, which stay
     * hidden until the field gains focus.
     */
    private class ViewHolderItem extends RecyclerView.ViewHolder {
        LinearLayout llRoot;
        EditText etTitle;
        ImageView ivDrag;
        ImageView ivCancel;

        ViewHolderItem(View view) {
            super(view);
            llRoot = (LinearLayout) view.findViewById(R.id.ll_root);
            etTitle = (EditText) view.findViewById(R.id.et_title);
            ivDrag = (ImageView) view.findViewById(R.id.iv_drag);
            ivCancel = (ImageView) view.findViewById(R.id.iv_cancel);
        }
    }

    private class ViewHolderAddItem extends RecyclerView.ViewHolder {
        MaterialRippleLayout rvClick;
        TextView tvAdd, tvAddItem;

        ViewHolderAddItem(View view) {
            super(view);
            rvClick = (MaterialRippleLayout) view.findViewById(R.id.rv_click);
            tvAdd = (TextView) view.findViewById(R.id.tv_add);
            tvAddItem = (TextView) view.findViewById(R.id.tv_add_item);
        }

    }
}
