/*
 * Holds a task list entry's id, check value and text.
 */
package com.teltano.businessnotes.items;

public class TaskListItem {

    public int id;
    public int check;
    public String text;

    public TaskListItem(int id, int check, String text) {

        this.id = id;
        this.check = check;
        this.text = text;
    }
}
