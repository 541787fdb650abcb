/*
 * Holds a type, a title and a focus flag set at construction.
 */
package com.teltano.businessnotes.items;

public class TitleItem {

    public int type;
    public String title;
    public boolean focus;

    public TitleItem(int _type, String _title, boolean _focus) {

        type = _type;
        title = _title;
        focus = _focus;
    }
}
