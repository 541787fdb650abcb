/*
 * Caches one table item's widgets so an adapter can rebind them cheaply. Lookups run once, in the
 * constructor, against this item's own views.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;

/**
 * Holds a table item.
 */
public class ViewHolderTable extends RecyclerView.ViewHolder {

    public RelativeLayout rlRoot;
    public TextView tvText;
    public ImageView ivMenu;
    public RelativeLayout rlTable;

    public ViewHolderTable(View itemView) {
        super(itemView);

        rlRoot = (RelativeLayout) itemView.findViewById(R.id.rl_root);
        tvText = (TextView) itemView.findViewById(R.id.tv_text);
        ivMenu = (ImageView) itemView.findViewById(R.id.iv_menu);
        // The table area is typed as RelativeLayout. The layout must use that container class
        // under this id, or construction throws ClassCastException.
        rlTable = (RelativeLayout) itemView.findViewById(R.id.rl_table);
    }

}
