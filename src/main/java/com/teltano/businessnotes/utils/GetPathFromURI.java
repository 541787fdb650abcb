package com.teltano.businessnotes.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/*
Получение пути к файлу из Uri (content:// или file://)
 */
public class GetPathFromURI {

    Context context;

    public GetPathFromURI(Context context) {
        this.context = context;
    }

    public String getPath(Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index != -1 && cursor.getString(index) != null)
                        return cursor.getString(index);
                }
            } catch (Exception e) {
            } finally {
                // Runs after the early return as well, so the cursor is closed on every way out of
                // the try.
                if (cursor != null) cursor.close();
            }
        }
        // A file Uri whose path is /x/a.jpg gives "/x/a.jpg"; for a content Uri this is only the
        // Uri's path part, which need not name a real file.
        return uri.getPath();
    }
}
