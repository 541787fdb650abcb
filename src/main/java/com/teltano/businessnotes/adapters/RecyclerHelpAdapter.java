/*
 * Shows help questions with answers that fold open and shut, in accordion style. Each HelpItem's
 * answer_is_expand flag is the lasting state, so a rebind restores it without animation. last_pos
 * remembers the last tapped row, so tapping a different row collapses that one. The collapse
 * reaches the on-screen views through the activity's rvHelp layout manager.
 */
package com.teltano.businessnotes.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.activitys.HelpActivity;
import com.teltano.businessnotes.items.HelpItem;
import com.teltano.businessnotes.utils.Utils;
import com.teltano.businessnotes.views.ExpandableLayout;
import com.balysv.materialripple.MaterialRippleLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerHelpAdapter extends RecyclerView.Adapter<RecyclerHelpAdapter.HelpViewHolder> {

    private List<HelpItem> helps;
    private HelpActivity activity;
    /**
     * -1 means no row has been tapped yet.
     */
    private int last_pos = -1;

    public RecyclerHelpAdapter(HelpActivity activity, ArrayList<HelpItem> items) {
        this.activity = activity;
        this.helps = items;
    }

    @Override
    public HelpViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_help, viewGroup, false);
        return new HelpViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final HelpViewHolder holder, final int position) {
        final HelpItem item = helps.get(position);
        holder.tvQuest.setText(item.quest);
        holder.tvAnswer.setText(item.answer);
        // false skips the animation, since this is only restoring saved state on bind.
        holder.expandlayout.setExpanded(item.answer_is_expand, false);
        holder.ivArrow.setImageResource(item.answer_is_expand ? R.drawable.ic_arrow_collapse : R.drawable.ic_arrow_expand);
        holder.ivArrow.setColorFilter(ContextCompat.getColor(activity, R.color.action_mode_color));

        holder.ripple.setRippleColor(ContextCompat.getColor(activity, R.color.colorAccent));
        holder.ripple.setRippleBackground(Utils.getColorLighter(ContextCompat.getColor(activity, R.color.colorAccent), 0.90f));
        holder.ripple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.answer_is_expand = !item.answer_is_expand;
                holder.expandlayout.setExpanded(item.answer_is_expand, true);
                // Only a different, earlier tapped row is collapsed; tapping the same row just
                // toggles it. For example, tap 2 and then 5: row 2 collapses and last_pos becomes
                // 5.
                if (!(last_pos == -1) && !(last_pos == position)) {
                    collapseLastexpandlayout(last_pos);
                }
                holder.ivArrow.setImageResource(item.answer_is_expand ? R.drawable.ic_arrow_collapse : R.drawable.ic_arrow_expand);
                // position is the one captured at bind time.
                last_pos = position;
            }
        });
    }

    /**
     * Clears the row's saved flag and animates its view shut, finding the view by adapter position
     * in the help list.
     */
    private void collapseLastexpandlayout(int position) {
        try {
            ExpandableLayout expandlayout = (ExpandableLayout) activity.rvHelp.getLayoutManager().findViewByPosition(position).findViewById(R.id.expandlayout);
            ImageView ivArrow = (ImageView) activity.rvHelp.getLayoutManager().findViewByPosition(position).findViewById(R.id.iv_arrow);
            helps.get(position).answer_is_expand = false;
            expandlayout.setExpanded(false, true);
            ivArrow.setImageResource(R.drawable.ic_arrow_expand);
        } catch (Exception e) {
            helps.get(position).answer_is_expand = false;
        }
    }

    @Override
    public int getItemCount() {
        return helps.size();
    }

    static class HelpViewHolder extends RecyclerView.ViewHolder {
        MaterialRippleLayout ripple;
        ExpandableLayout expandlayout;
        ImageView ivArrow;
        TextView tvQuest;
        TextView tvAnswer;

        HelpViewHolder(View view) {
            super(view);
            ripple = (MaterialRippleLayout) view.findViewById(R.id.ripple);
            expandlayout = (ExpandableLayout) view.findViewById(R.id.expandlayout);
            ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
            tvQuest = (TextView) view.findViewById(R.id.tv_quest);
            tvAnswer = (TextView) view.findViewById(R.id.tv_answer);
        }
    }
}
