/*
 * Looks up the three widgets of one editable text item once, when the holder is created, for reuse
 * across rebinds.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltano.businessnotes.R;

/**
 * Holds a text item.
 */
public class ViewHolderText extends RecyclerView.ViewHolder {

    public RelativeLayout rlRoot;
    public EditText etText;
    public ImageView ivMenu;

    public ViewHolderText(View itemView) {
        super(itemView);

        rlRoot = (RelativeLayout) itemView.findViewById(R.id.rl_root);
        // The text is an EditText, which makes the item editable in place; a non-editable view
        // under this id fails the cast.
        etText = (EditText) itemView.findViewById(R.id.et_text);
        ivMenu = (ImageView) itemView.findViewById(R.id.iv_menu);
    }

}
