/*
 * Keeps direct references to the widgets of one tile item, for use by whatever adapter binds it.
 * All eight lookups happen once, in the constructor, so every later bind can read plain fields
 * instead of calling findViewById again.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.balysv.materialripple.MaterialRippleLayout;
import com.vj.widgets.AutoResizeTextView;

public class ViewHolderFolderTile extends RecyclerView.ViewHolder {

    public MaterialRippleLayout ripple;
    public RelativeLayout rlCenter;
    public AutoResizeTextView tvTitle;
    public TextView tvTime;
    public ImageView ivIcon;
    public ImageView ivCheck;
    public View viewLeft;
    public View viewRight;

    public ViewHolderFolderTile(View itemView) {
        super(itemView);

        // The cast ties this holder to a layout whose root or child with this id is the ripple
        // wrapper class; any other type fails at construction.
        ripple = (MaterialRippleLayout) itemView.findViewById(R.id.ripple);
        rlCenter = (RelativeLayout) itemView.findViewById(R.id.rl_center);
        // The title must be the auto-resizing text widget, not a plain TextView, or the cast
        // throws.
        tvTitle = (AutoResizeTextView) itemView.findViewById(R.id.tv_title);
        tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
        ivCheck = (ImageView) itemView.findViewById(R.id.iv_check);
        // These two are kept as plain View, so no cast is needed and any widget type under these
        // ids is accepted.
        viewLeft = itemView.findViewById(R.id.view_left);
        viewRight = itemView.findViewById(R.id.view_right);
    }

}
