/*
 * Holds a title and an integer type given at construction.
 */
package com.teltano.businessnotes.items;

public class AddTaskItem {

    public int type;
    public String title;

    public AddTaskItem(String _title, int _type) {

        title = _title;
        type = _type;
    }
}
