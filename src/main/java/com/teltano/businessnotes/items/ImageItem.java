/*
 * Holds a file path and its accompanying text.
 */
package com.teltano.businessnotes.items;

public class ImageItem {

    public String path;
    public String text;

    public ImageItem(String filename, String filetext) {

        path = filename;
        text = filetext;
    }
}
