/*
 * Holds one entry's three public strings, name, text and link, assigned in that order by the
 * constructor and writable afterwards.
 */
package com.teltano.businessnotes.items;

public class AboutLibrariesItem {

    public String name;
    public String text;
    public String link;

    public AboutLibrariesItem(String _name, String _text, String _link) {

        name = _name;
        text = _text;
        link = _link;
    }
}
