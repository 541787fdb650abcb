/*
 * Stores the widgets of one list-style row so the binding code can reach them without repeated
 * tree searches. All lookups happen in the constructor, and the fields stay public and non-final
 * for the caller.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.balysv.materialripple.MaterialRippleLayout;

public class ViewHolderNoteList extends RecyclerView.ViewHolder {

    public MaterialRippleLayout ripple;
    public TextView tvTitle;
    public TextView tvText;
    public ImageView ivIcon;
    public ImageView ivMenu;
    public View divider;

    public ViewHolderNoteList(View itemView) {
        super(itemView);

        ripple = (MaterialRippleLayout) itemView.findViewById(R.id.ripple);
        // Unlike the tile holders, these ids use camel case, so they must match that spelling in
        // the row layout.
        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        tvText = (TextView) itemView.findViewById(R.id.tvText);
        ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
        ivMenu = (ImageView) itemView.findViewById(R.id.ivMenu);
        // The divider is kept untyped because only View methods are needed to reach it. The
        // cast-free lookup accepts any widget under this id.
        divider = itemView.findViewById(R.id.divider);
    }

}
