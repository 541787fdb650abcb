/*
 * Holds one editable row's field and its three icon buttons, each looked up once by id. Binding
 * code then attaches listeners and values through these public references.
 */
package com.teltano.businessnotes.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.teltano.businessnotes.R;

public class ViewHolderRow extends RecyclerView.ViewHolder {

    public EditText etColumn;
    public ImageView ivDelete;
    public ImageView ivUp;
    public ImageView ivDown;

    public ViewHolderRow(View itemView) {
        super(itemView);

        // The row's text is an EditText, so the layout must declare an editable field under this
        // id or the cast fails.
        etColumn = (EditText) itemView.findViewById(R.id.etColumn);
        ivDelete = (ImageView) itemView.findViewById(R.id.ivDelete);
        ivUp = (ImageView) itemView.findViewById(R.id.ivUp);
        ivDown = (ImageView) itemView.findViewById(R.id.ivDown);
    }

}
