/*
 * Resolves one item's widgets once, when the holder is created, so later binds can use the stored
 * fields directly.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;

/**
 * Holds the image item's views.
 */
public class ViewHolderImage extends RecyclerView.ViewHolder {

    public RelativeLayout rlRoot;
    public TextView tvText;
    public ImageView ivMenu;
    public ImageView ivImage;

    public ViewHolderImage(View itemView) {
        super(itemView);

        // Every field is found by id inside itemView alone. A missing id yields null rather than
        // an error, and the first use of that field would then fail.
        rlRoot = (RelativeLayout) itemView.findViewById(R.id.rl_root);
        tvText = (TextView) itemView.findViewById(R.id.tv_text);
        ivMenu = (ImageView) itemView.findViewById(R.id.iv_menu);
        ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
    }

}
