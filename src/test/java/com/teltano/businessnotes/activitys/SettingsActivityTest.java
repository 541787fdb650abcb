/*
 * Checks that SettingsActivity stores each choice in the "pref" preferences and that a freshly
 * started activity shows it again. The choices are list dialogs, the font colour grid, a
 * background picked through ACTION_GET_CONTENT and the reset menu; the last test checks that
 * NoteActivity applies them. setUp points appdirectory at a Notebook folder, mounts storage and
 * runs AsyncTask work inline so that saving is done when the looper is idled. open(), choose() and
 * text() open a row's dialog, click list items and read labels.
 */
package com.teltano.businessnotes.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.TestRows;
import com.teltano.businessnotes.database.DBLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Colour expected from the first cell of the font colour grid; the last test also writes it to
     * the preferences directly.
     */
    static final int RED = 0xFFF44336;
    /**
     * Same folder that setUp stores as appdirectory; the tests look for background files under it.
     */
    String appDir = Environment.getExternalStorageDirectory() + File.separator + "Notebook" + File.separator;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putString("appdirectory", appDir).commit();
        // a device with its storage mounted; the background is saved by tasks run on the main thread
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run makes each AsyncTask's background work run on the calling thread at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static SettingsActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MaterialDialog open(SettingsActivity a, int row) {
        // row is the id of a settings row; its dialog is returned as the newest dialog.
        a.findViewById(row).performClick();
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(SettingsActivity a, int row, int... items) {
        ListView list = open(a, row).getListView();
        // Clicks the list rows at the given indices, passing the index as both position and id, so
        // they must be rows already laid out; font style takes 0 and 1 together, which stores both
        // bold and italic.
        for (int i : items) list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    static String text(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void pickBackground(SettingsActivity a) throws Exception {
        pickBackground(a, 300, 200);
    }

    void pickBackground(SettingsActivity a, int width, int height) throws Exception {
        // A black JPEG of the given size, put in the cache folder as the picked file.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        a.findViewById(R.id.ll_my_bg).performClick();
        // The background row must start an ACTION_GET_CONTENT request, which is then answered with
        // RESULT_OK and a file Uri to the picture.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
    }

    @Test
    public void listChoicesAreStoredAndShownOnReturn() {
        SettingsActivity a = start();
        choose(a, R.id.ll_tile_column_count, 2);
        choose(a, R.id.ll_folder_size, 1);
        choose(a, R.id.ll_font_size, 5);
        choose(a, R.id.ll_font_style, 0, 1);
        choose(a, R.id.ll_bar_color, 2);
        // The stored values are the chosen list indices.
        assertEquals(2, a.sPref.getInt("columncount", 0));
        assertEquals(1, a.sPref.getInt("foldersize", 0));
        assertEquals(5, a.sPref.getInt("fontsize", 0));
        assertTrue(a.sPref.getBoolean("fontstylebold", false) && a.sPref.getBoolean("fontstyleitalic", false));
        assertEquals(2, a.sPref.getInt("setbarcolor", 0));

        SettingsActivity back = start();
        // A stored column index of 2 is shown as "3", and font size index 5 is shown as "22".
        assertEquals("3", text(back, R.id.tv_tile_column_count));
        assertEquals(back.getString(R.string.folder_size_large), text(back, R.id.tv_folder_size));
        assertEquals("22", text(back, R.id.tv_font_size));
        assertEquals(back.getString(R.string.bold_italic), text(back, R.id.tv_font_style));
        assertEquals(back.getString(R.string.bar_color_note), text(back, R.id.tv_bar_color));
    }

    @Test
    public void fontColourFromChooserIsStoredAndShownOnReturn() {
        SettingsActivity a = start();
        MaterialDialog d = open(a, R.id.ll_font_color);
        ((GridView) d.findViewById(com.afollestad.materialdialogs.commons.R.id.grid)).getChildAt(0).performClick();
        idle();
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(RED, a.sPref.getInt("fontcolor", 0));
        // A freshly started screen reads fontcolor back and tints ivFontColor with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(RED, PorterDuff.Mode.SRC_ATOP), start().ivFontColor.getColorFilter());
    }

    @Test
    public void ownBackgroundIsSavedWithThumbnailAndShown() throws Exception {
        SettingsActivity a = start();
        pickBackground(a);
        assertTrue(new File(appDir + "Background/bg.nomedia").length() > 0);
        Bitmap thumb = ((BitmapDrawable) start().ivMyBg.getDrawable()).getBitmap();
        // A 300×200 picture still gives a 400×600 thumbnail.
        assertEquals(400, thumb.getWidth());
        assertEquals(600, thumb.getHeight());
    }

    @Test
    public void portraitBackgroundWiderThanTwoToThreeGetsAThumbnail() throws Exception {
        // 768/1024 = 0.75, wider than 400/600 ≈ 0.67, and the thumbnail read from disk is still
        // 400×600.
        pickBackground(start(), 768, 1024);
        assertTrue(new File(appDir + "Background/bg.nomedia").length() > 0);
        Bitmap thumb = BitmapFactory.decodeFile(appDir + "Background/bg_thumb.nomedia");
        assertEquals(400, thumb.getWidth());
        assertEquals(600, thumb.getHeight());
    }

    @Test
    public void resetRestoresDefaultsAndRemovesBackground() throws Exception {
        SettingsActivity a = start();
        choose(a, R.id.ll_font_size, 5);
        pickBackground(a);
        // Opens the reset entry of the options menu, then confirms it in the dialog that appears.
        shadowOf(a).clickMenuItem(R.id.settings_menu_reset);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Font size goes back to index 3, shown as "18". Both background files are deleted, and
        // ivMyBg gets a gray tint.
        assertEquals(3, a.sPref.getInt("fontsize", 0));
        assertEquals("18", text(a, R.id.tv_font_size));
        assertFalse(new File(appDir + "Background/bg.nomedia").exists());
        assertFalse(new File(appDir + "Background/bg_thumb.nomedia").exists());
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP), a.ivMyBg.getColorFilter());
    }

    @Test
    public void noteUsesFontSettingsAndOwnBackgroundAsPaper3() throws Exception {
        SettingsActivity a = start();
        pickBackground(a);
        // Font size index 5, bold and RED, written straight to the preferences the note reads.
        a.sPref.edit().putInt("fontsize", 5).putBoolean("fontstylebold", true).putInt("fontcolor", RED).commit();
        DBLib db = new DBLib(a);
        int id = TestRows.addFile(db, 2, "Meeting", MainActivity.HOME_ID, 1, 3);
        db.addNoteContent(id, 0, "", "Notes/" + id + ".txt", 1);
        // Unlike NoteTestBase.open(), this intent carries no folder colour.
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, new Intent(a, NoteActivity.class).putExtra("note_id", id)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditText text = note.rvMain.getChildAt(0).findViewById(R.id.et_text);
        // Index 5 means 22 sp, matching the settings label, converted to pixels through
        // scaledDensity.
        assertEquals(22 * note.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
        assertEquals(RED, text.getCurrentTextColor());
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        // The note's background view holds a bitmap after the own background was saved.
        assertNotNull(((BitmapDrawable) ((android.widget.ImageView) note.findViewById(R.id.iv_background)).getDrawable()).getBitmap());
    }
}
