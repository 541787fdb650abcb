/*
 * Caches the five views of one folder-list row, found once by id in the constructor. An adapter
 * can then set the title, time, icon and menu icon, and attach clicks to the ripple wrapper,
 * without searching the view tree on every bind.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.balysv.materialripple.MaterialRippleLayout;

/**
 * Holds one row of the folder list.
 */
public class ViewHolderFolderList extends RecyclerView.ViewHolder {

    public MaterialRippleLayout ripple;
    public TextView tvTitle;
    public TextView tvTime;
    public ImageView ivIcon;
    public ImageView ivMenu;

    public ViewHolderFolderList(View itemView) {
        super(itemView);

        // The row layout must carry all five ids with these view types; a missing id leaves its
        // field null, and a different type fails the cast here.
        ripple = (MaterialRippleLayout) itemView.findViewById(R.id.ripple);
        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        tvTime = (TextView) itemView.findViewById(R.id.tvTime);
        ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
        ivMenu = (ImageView) itemView.findViewById(R.id.ivMenu);
    }

}
