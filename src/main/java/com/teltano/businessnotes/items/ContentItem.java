/*
 * Holds one content entry: its id, type, text, file path, color and a position stored as inner,
 * plus playback fields. Type 1 marks audio, so audio_state starts at 1 instead of -1 and
 * audio_duration is read from the file under the appdirectory preference; other types keep a
 * duration of 0.
 */
package com.teltano.businessnotes.items;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltano.businessnotes.utils.Utils;

public class ContentItem {

    public int id;
    public int type;
    public String text;
    public int inner;
    public String path;
    public int color;

    //Audio Item
    public float audio_position;
    public int audio_duration = 0;
    public int audio_state;

    public ContentItem(Context ctx, int id, int type, String text, String filename, int pos, int color) {

        this.id = id;
        this.type = type;
        this.text = text;
        this.inner = pos;
        this.path = filename;
        this.color = color;
        this.audio_state = type == 1 ? 1 : -1;
        this.audio_position = 0;
        if (type == 1) {
            SharedPreferences sPref = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE);
            this.audio_duration = Utils.getAudioDuration(sPref.getString("appdirectory", "") + filename);
        }
    }
}
