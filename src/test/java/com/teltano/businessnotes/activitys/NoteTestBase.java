/*
 * Starts a NoteActivity under Robolectric with a prepared note and gives subclasses helpers to
 * reach its views. setUpNote() runs before each test. It marks external storage as mounted, saves
 * a Notebook folder on it as the appdirectory preference, adds a note row named "Meeting" under
 * the home folder, writes "Hello" to that note's text file and records the file as the note's
 * type-0 content. Subclasses call open() and then item(), menu(), dialog() and press(), each of
 * which idles the main looper so that posted work and dialogs have appeared. db stays open until
 * closeDb() runs after each test.
 */
package com.teltano.businessnotes.activitys;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.TestRows;
import com.teltano.businessnotes.database.DBLib;
import com.teltano.businessnotes.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the note screen tests: a note as MainActivity creates it, opened as MainActivity opens it */
@RunWith(RobolectricTestRunner.class)
public abstract class NoteTestBase {
    /**
     * Opened in setUpNote and closed in closeDb; subclasses query it directly.
     */
    DBLib db;
    String dir;
    int noteId;
    ActivityController<NoteActivity> controller;
    NoteActivity a;

    @Before
    public void setUpNote() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Notebook" + File.separator;
        // commit() writes at once, so the folder is stored before the activity or write() reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("appdirectory", dir).commit();
        db = new DBLib(RuntimeEnvironment.getApplication());
        noteId = TestRows.addFile(db, 2, "Meeting", MainActivity.HOME_ID, 1, 1);
        // The path is relative to the app folder, so an id of 5 gives dir + "Notes/5.txt".
        write("Notes/" + noteId + ".txt", "Hello");
        db.addNoteContent(noteId, 0, "", "Notes/" + noteId + ".txt", 1);
    }

    @After
    public void closeDb() {
        db.closeDBLib();
    }

    static File write(String path, String text) throws IOException {
        // Resolves path against the appdirectory preference, so this only points into the app
        // folder once setUpNote has stored it. The parent folders are created, and an existing
        // file is overwritten.
        File f = new File(RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).getString("appdirectory", "") + path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /**
     * Each call builds a new activity and replaces controller and a; the extras carry the note id
     * and a folder colour.
     */
    NoteActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class);
        intent.putExtra("note_id", noteId);
        intent.putExtra("foldercolor", 0xFF00897B);
        controller = Robolectric.buildActivity(NoteActivity.class, intent).setup().visible();
        a = controller.get();
        idle(500);
        return a;
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background tasks (AsyncTask, Timer) finish and their results reach the main thread */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Tries at most 500 rounds, each sleeping 20 ms of real time and advancing the looper 100
        // ms, so a condition never met fails the assert after about 10 s of real time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A small JPEG written under the app folder */
    static File image(String path, int width, int height) throws IOException {
        // write() creates the file and its folders, and the JPEG then overwrites the empty text.
        File f = write(path, "");
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return f;
    }

    static MaterialDialog dialog() {
        idle(500);
        // Returns the newest dialog of any kind cast to MaterialDialog, so a different newest
        // dialog throws a ClassCastException and none at all gives null.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(DialogAction action) {
        // dialog() idles before the click, and the wait after it lets the dialog's action take
        // effect.
        dialog().getActionButton(action).performClick();
        idle(500);
    }

    View item(int position) {
        idle(500);
        // findViewByPosition returns null for an item that is not laid out, so only positions on
        // screen can be reached.
        return a.rvMain.getLayoutManager().findViewByPosition(position);
    }

    EditText text() {
        // The note's text content sits at position 0.
        return item(0).findViewById(R.id.et_text);
    }

    /** Taps an item of the content's popup menu (support PopupMenu: its list in the latest popup window) */
    void menu(int position, int itemId) {
        item(position).findViewById(R.id.iv_menu).performClick();
        // The short wait lets the popup window show before it is looked up.
        idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        // Every item with a matching id is clicked; if none matches, nothing is clicked and the
        // test fails at a later step.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        idle(500);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // A depth-first search that checks v itself first and then its children in order,
        // returning the first match or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Text and path of the note's content of that type, null when there is none */
    String row(int type) {
        Cursor c = db.getCursor("Select text, path from notes where type = " + type + " and note_id = " + noteId);
        // Only the first matching row is read; for example an empty text with path "Notes/5.txt"
        // gives "|Notes/5.txt".
        String row = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
        c.close();
        return row;
    }

    String file(String path) {
        // path is relative to the app folder that setUpNote stored.
        return Utils.readNote(dir + path);
    }
}
