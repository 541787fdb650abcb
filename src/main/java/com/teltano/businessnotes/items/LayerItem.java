/*
 * Holds the values for one layer: a Path with its stroke width, color and alpha, an x/y point, and
 * a target color and a new color, all stored as given at construction.
 */
package com.teltano.businessnotes.items;

import android.graphics.Path;

public class LayerItem {

    public Path path;
    public int type;

    public int paintstrokeWidth;
    public int paintColor;
    public int paintAlpha;

    public int x;
    public int y;

    public int targetColor;
    public int newColor;

    public LayerItem(int _type, Path _path, int _paintstrokeWidth, int _color, int _alpha, int _x, int _y,
                     int _targetColor, int _newColor) {

        type = _type;
        path = _path;
        paintstrokeWidth = _paintstrokeWidth;
        paintColor = _color;
        paintAlpha = _alpha;
        x = _x;
        y = _y;
        targetColor = _targetColor;
        newColor = _newColor;
    }
}
