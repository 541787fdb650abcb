/*
 * Looks up each of the tile's seven widgets once, by resource id, at construction time. The holder
 * can then be rebound to different data while the same references stay in use.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.balysv.materialripple.MaterialRippleLayout;
import com.vj.widgets.AutoResizeTextView;

/**
 * Holds one note tile.
 */
public class ViewHolderNoteTile extends RecyclerView.ViewHolder {

    public MaterialRippleLayout ripple;
    public AutoResizeTextView tvTitle;
    public TextView tvText;
    public TextView tvTime;
    public ImageView ivIcon;
    public ImageView ivCheck;
    public FrameLayout flContent;

    public ViewHolderNoteTile(View itemView) {
        super(itemView);

        ripple = (MaterialRippleLayout) itemView.findViewById(R.id.ripple);
        // This cast needs the layout's title to be the auto-resizing widget class. A plain
        // TextView under this id throws ClassCastException.
        tvTitle = (AutoResizeTextView) itemView.findViewById(R.id.tv_title);
        tvText = (TextView) itemView.findViewById(R.id.tv_text);
        tvTime = (TextView) itemView.findViewById(R.id.tv_time);
        ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
        ivCheck = (ImageView) itemView.findViewById(R.id.iv_check);
        // The content area is held as a FrameLayout, so binding code can add or replace child
        // views inside it at runtime.
        flContent = (FrameLayout) itemView.findViewById(R.id.fl_content);
    }

}
