/*
 * Holds one row of the main table as loaded by TabFragment, with status 0 for archived and 1 for
 * placed items. moved, checked and the tile sizes are not taken from the row and start at 0.
 * getTime formats the stored time value with the pattern yyyy-MM-dd HH:mm through Utils.
 */
package com.teltano.businessnotes.items;

import com.teltano.businessnotes.utils.Utils;

public class FileItem {

    public int id;
    public String title;
    public long time;
    public int parent;
    public int type;
    public int status; //status 0 - In Archive, 1 - On location

    public int moved;
    public int checked;

    public int color;
    public int tile_width;
    public int tile_height;

    public FileItem(int _id, String _title, long _time, int _parent, int _type, int _status, int _color) {

        moved = 0;
        checked = 0;
        id = _id;
        title = _title;
        time = _time;
        parent = _parent;
        type = _type;
        status = _status;
        color = _color;
        tile_width = 0;
        tile_height = 0;
    }

    public String getTime() {

        return Utils.getTimeFromFormat(time, "yyyy-MM-dd HH:mm");
    }
}
