package com.teltano.businessnotes.items;

/**
 * One folder on a tab's stack: id 0 is the archive.
 */
public class TabItem {

    public int id;
    public String title;
    public int color;

    public TabItem(int _id, String _title, int _color) {

        id = _id;
        title = _title;
        color = _color;
    }
}
