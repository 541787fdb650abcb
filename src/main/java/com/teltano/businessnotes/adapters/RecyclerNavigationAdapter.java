/*
 * Draws a chain of navigation rows from TabItems. Position 0 is a home icon tinted with its item's
 * colour. Later positions show their title on a background tinted with their colour. An arrow
 * follows every row except the last. A tap broadcasts a "gotofolder" intent carrying the tapped
 * position, but only while the activity has no checkItemsActionMode.
 */
package com.teltano.businessnotes.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.activitys.MainActivity;
import com.teltano.businessnotes.items.TabItem;

import java.util.List;

public class RecyclerNavigationAdapter extends RecyclerView.Adapter<RecyclerNavigationAdapter.NavPanelViewHolder> {
    private MainActivity activity;
    /**
     * Public and shared with the caller, so changes made outside only show after a notify call on
     * this adapter.
     */
    public List<TabItem> items;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public RecyclerNavigationAdapter(MainActivity mainActivity, List<TabItem> panels) {
        this.activity = mainActivity;
        this.items = panels;
    }

    @Override
    public NavPanelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_navigation, viewGroup, false);
        return new NavPanelViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NavPanelViewHolder holder, final int position) {
        final int color = items.get(position).color;
        final String title = items.get(position).title;

        holder.ivArrow.setColorFilter(ContextCompat.getColor(activity, R.color.text_secondary));

        // The first row is always drawn as the home icon with a transparent background, whatever
        // its title.
        if (position == 0) {
            holder.tvTitle.setVisibility(View.GONE);
            holder.ivNav.setVisibility(View.VISIBLE);
            holder.rlNav.setBackgroundColor(Color.TRANSPARENT);
            holder.ivNav.setImageResource(R.drawable.ic_home);
            holder.ivNav.setColorFilter(color);
            // The arrow is hidden when home is the only row.
            holder.ivArrow.setVisibility(items.size() == 1 ? View.GONE : View.VISIBLE);
        } else {
            // For example, with three rows the arrows show after rows 0 and 1 only.
            if (position == items.size() - 1) {
                holder.ivArrow.setVisibility(View.GONE);
            } else {
                holder.ivArrow.setVisibility(View.VISIBLE);
            }
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.ivNav.setVisibility(View.GONE);
            // View.setBackground exists only from API 16, so older devices get a flat colour in
            // place of the tinted nav_background drawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Drawable nav_background = ContextCompat.getDrawable(activity, R.drawable.nav_background);
                nav_background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                holder.rlNav.setBackground(nav_background);
            } else {
                holder.rlNav.setBackgroundColor(color);
            }
            holder.tvTitle.setText(title);
        }

        holder.rlNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing while the selection action mode is active.
                if (activity.checkItemsActionMode == null) {
                    goToFolder(position);
                }
            }
        });
    }

    /**
     * Sends the position as an app-wide broadcast with the "gotofolder" action and a "position"
     * extra.
     */
    private void goToFolder(int pos) {
        Intent intent = new Intent("gotofolder");
        intent.putExtra("position", pos);
        activity.sendBroadcast(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class NavPanelViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlNav;
        TextView tvTitle;
        ImageView ivNav;
        ImageView ivArrow;

        NavPanelViewHolder(View view) {
            super(view);
            rlNav = (RelativeLayout) view.findViewById(R.id.rlNav);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ivNav = (ImageView) view.findViewById(R.id.ivNav);
            ivArrow = (ImageView) view.findViewById(R.id.ivArrow);
        }
    }
}
