/*
 * Immutable record of one text change used by TextViewUndoRedo: the start offset, the text that
 * was replaced and the text inserted there.
 */
package com.teltano.businessnotes.items;

public class EditItem {

    public final int mmStart;

    public final String mmBefore;

    public final String mmAfter;

    public EditItem(int start, String beforeChange, String afterChange) {
        mmStart = start;
        mmBefore = beforeChange;
        mmAfter = afterChange;
    }

}
