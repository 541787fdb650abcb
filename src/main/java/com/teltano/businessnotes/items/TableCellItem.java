/*
 * Holds the text of one table cell, identified by its column name and item id.
 */
package com.teltano.businessnotes.items;

public class TableCellItem {

    public String column_name;
    public int item_id;
    public String text;

    public TableCellItem(String column_name, int item_id, String text) {

        this.column_name = column_name;
        this.item_id = item_id;
        this.text = text;
    }
}
