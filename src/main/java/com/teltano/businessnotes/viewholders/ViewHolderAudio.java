/*
 * Caches the child views of one inflated list item so binding code can fill them without searching
 * the view tree on every rebind. The constructor looks up each widget once by resource id and
 * stores it in a public field that callers read and may overwrite.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.businessnotes.R;
import com.github.clans.fab.FloatingActionButton;
import com.rey.material.widget.Slider;

public class ViewHolderAudio extends RecyclerView.ViewHolder {

    public RelativeLayout rlRoot;
    public RelativeLayout rlAudio;
    public TextView tvText;
    public ImageView ivMenu;
    public FloatingActionButton fabPlay;
    public TextView tvTimer;
    public Slider sliderAudio;

    /**
     * Each lookup searches only this item's own view hierarchy. An id that the inflated layout
     * lacks leaves its field null.
     */
    public ViewHolderAudio(View itemView) {
        super(itemView);

        rlRoot = (RelativeLayout) itemView.findViewById(R.id.rl_root);
        rlAudio = (RelativeLayout) itemView.findViewById(R.id.rl_audio);
        tvText = (TextView) itemView.findViewById(R.id.tv_text);
        ivMenu = (ImageView) itemView.findViewById(R.id.iv_menu);
        // These casts only succeed if the layout declares these exact library widget classes. Any
        // other view type under these ids throws ClassCastException while the holder is being
        // built.
        fabPlay = (FloatingActionButton) itemView.findViewById(R.id.fab_play);
        tvTimer = (TextView) itemView.findViewById(R.id.tv_timer);
        sliderAudio = (Slider) itemView.findViewById(R.id.slider_audio);
    }

}
