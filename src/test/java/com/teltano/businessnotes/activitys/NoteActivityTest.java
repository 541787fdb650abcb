/*
 * Drives the note screen from end to end under Robolectric. Each test calls open() to show the
 * seeded note, then clicks views, presses dialog buttons or pauses the controller, and checks the
 * result in the database, in files under dir, in the clipboard, in toasts or in the intents that
 * were started. title() and bar() read back the stored title/colour pair and the toolbar colour.
 * Preferences in "pref" pick the toolbar colour mode and the pro flag, so they are written before
 * open() builds the activity. The audio tests give the media shadows a duration for each file
 * before the recorder is released, so that saving and playback can read it.
 */
package com.teltano.businessnotes.activitys;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rey.material.widget.Slider;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoteActivityTest extends NoteTestBase {

    /**
     * Joins the stored title and colour as "title/colour", so one assertion covers both columns;
     * for example, title Plans with colour 1 gives "Plans/1".
     */
    String title() {
        Cursor c = db.getCursor("Select title, color from main where id = " + noteId);
        c.moveToFirst();
        String t = c.getString(0) + "/" + c.getInt(1);
        c.close();
        return t;
    }

    /**
     * The cast fails the test if the toolbar background is not a ColorDrawable, so each bar test
     * also checks that the toolbar is painted with a plain colour.
     */
    int bar() {
        return ((ColorDrawable) a.toolbar.getBackground()).getColor();
    }

    @Test
    public void editsUndoesRedoesSavesAndRenames() {
        open();
        EditText et = text();
        // Shows that open() leaves "Hello" in the text, which later tests build on.
        assertEquals("Hello", et.getText().toString());
        et.append(" world");
        // Undo removes the appended " world" as one step, and redo puts it back before the save.
        a.ivUndo.performClick();
        assertEquals("Hello", et.getText().toString());
        a.ivRedo.performClick();
        assertEquals("Hello world", et.getText().toString());
        a.ivSave.performClick();
        assertEquals("Hello world", file("Notes/" + noteId + ".txt"));
        // After the save the button's tag is the Integer 0; the unboxing cast would throw if no
        // tag were set.
        assertEquals(0, (int) a.ivSave.getTag());

        a.etTitle.setText("Plans");
        // The title is written to the database on pause, not on each keystroke, and the colour
        // column keeps 1.
        controller.pause();
        assertEquals("Plans/1", title());
    }

    @Test
    public void titleRenamedBackIsStored() {
        open();
        a.etTitle.setText("Plans");
        // pause().resume() stores "Plans" and brings the screen back, so the second rename starts
        // from a stored title that differs from the one open() showed.
        controller.pause().resume();
        a.etTitle.setText("Meeting");
        controller.pause();
        assertEquals("Meeting/1", title());
    }

    @Test
    public void titleOutsideOneToTwentyCharactersIsNotSaved() {
        open();
        a.etTitle.setText("");
        controller.pause().resume();
        // "123456789012345678901" has 21 characters, one more than the allowed 20.
        a.etTitle.setText("123456789012345678901");
        controller.pause();
        // Neither the empty title nor the 21-character one reaches the database, so the title
        // stays as it was seeded.
        assertEquals("Meeting/1", title());
    }

    @Test
    public void backWithUnsavedTextAsksToSave() {
        open();
        text().append("!");
        // With unsaved text, back shows a confirmation dialog instead of finishing at once.
        a.onBackPressed();
        MaterialDialog d = dialog();
        assertEquals(a.getString(R.string.text_save), d.getContentView().getText().toString());
        // Positive writes "Hello!" to the note file and then finishes the activity.
        press(DialogAction.POSITIVE);
        assertEquals("Hello!", file("Notes/" + noteId + ".txt"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void changesColourAndTheBarFollowsTheNoteColourSetting() {
        // Mode 2 makes the toolbar follow the note colour. It is written before open() so that the
        // new activity sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putInt("setbarcolor", 2).commit();
        open();
        a.etTitle.requestFocus();
        // Focusing the title and idling 1000 ms lets the palette row appear; the palette button is
        // clicked only after that.
        idle(1000);
        assertEquals(View.VISIBLE, a.rvPalette.getVisibility());
        a.ivPalette.performClick();
        MaterialDialog d = dialog();
        // The choice takes two clicks in the dialog, rv_color and then rv_color_3, and only
        // positive commits it, changing the stored colour from 1 to 7.
        d.findViewById(R.id.rv_color).performClick();
        d.findViewById(R.id.rv_color_3).performClick();
        press(DialogAction.POSITIVE);
        assertEquals("Meeting/7", title());
        int colour = a.getColor(R.color.base_note_color_3);
        assertEquals(colour, ((ColorDrawable) a.ivBG.getBackground()).getColor());
        // The background shows the chosen colour itself, while the bar shows it darkened by factor
        // 0.8 through Utils.getColorDarker.
        assertEquals(Utils.getColorDarker(colour, 0.8f), bar());
    }

    @Test
    public void barTakesFolderColourOrPrimaryColour() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putInt("setbarcolor", 1).commit();
        open();
        // Mode 1 paints the bar with this fixed ARGB value for the seeded note.
        assertEquals(0xFF00897B, bar());
        // The activity is finished before the preference changes, so the next open() builds a
        // fresh activity that reads mode 0 and falls back to colorPrimary.
        a.finish();
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putInt("setbarcolor", 0).commit();
        open();
        assertEquals(a.getColor(R.color.colorPrimary), bar());
    }

    @Test
    public void ownPaperPictureFromGallery() throws Exception {
        // 300x500 is exactly 2:3, unlike the 300x400 picture in the thumbnail test further down.
        File picture = image("Pictures/paper.jpg", 300, 500);
        open();
        a.etTitle.requestFocus();
        idle(1000);
        a.ivPalette.performClick();
        MaterialDialog d = dialog();
        d.findViewById(R.id.rv_paper_3).performClick();
        // The own-paper slot starts a GET_CONTENT pick, and receiveResult answers it with the file
        // URI as a gallery would.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // waitUntil polls until bgCheck becomes 3, the same number later stored as the colour,
        // which marks the picture as taken in.
        waitUntil(() -> a.bgCheck == 3);
        // Both the background and its thumbnail are written under Background with the .nomedia
        // suffix.
        assertTrue(new File(dir + "Background/bg.nomedia").isFile() && new File(dir + "Background/bg_thumb.nomedia").isFile());
        press(DialogAction.POSITIVE);
        // Positive stores 3 in the colour column, and the background view then holds a bitmap.
        assertEquals("Meeting/3", title());
        assertNotNull(((BitmapDrawable) a.ivBG.getDrawable()).getBitmap());
    }

    @Test
    public void calculatorEvaluatesCopiesAndInserts() {
        open();
        // Cursor position 5 is the end of "Hello", which is where the later insert lands.
        text().setSelection(5);
        a.ivCalc.performClick();
        MaterialDialog d = dialog();
        // The keys 1, 2, ×, 3, +, 4, = enter 12×3+4, which gives 40.
        for (int id : new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_multy, R.id.tv_3, R.id.tv_plus, R.id.tv_4, R.id.tv_equal}) {
            d.findViewById(id).performClick();
        }
        assertEquals("40", a.etCalcDisplay.getText().toString());
        // Neutral copies the result to the clipboard and shows a toast, without touching the note
        // text.
        press(DialogAction.NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("40", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.equal_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // The reopened calculator yields just "7", and positive inserts it at the cursor: "Hello"
        // + "7".
        a.ivCalc.performClick();
        d = dialog();
        d.findViewById(R.id.tv_7).performClick();
        press(DialogAction.POSITIVE);
        assertEquals("Hello7", text().getText().toString());
    }

    @Test
    public void calculatorSaysSoForInvalidExpressionAndDivisionByZero() {
        open();
        text().setText("2)3");
        // Selecting the whole text preloads "2)3" into the calculator display.
        text().selectAll();
        a.ivCalc.performClick();
        MaterialDialog d = dialog();
        assertEquals("2)3", a.etCalcDisplay.getText().toString());
        d.findViewById(R.id.tv_equal).performClick();
        // An unbalanced expression is reported through the display's EditText error.
        assertEquals(a.getString(R.string.calc_exp_not_valid), a.etCalcDisplay.getError().toString());

        // A long press on C clears the display before the next expression is entered.
        d.findViewById(R.id.tv_c).performLongClick();
        for (int id : new int[]{R.id.tv_5, R.id.tv_div, R.id.tv_0, R.id.tv_equal}) {
            d.findViewById(id).performClick();
        }
        // Division by zero puts calc_error into the display text itself rather than into the error
        // marker.
        assertEquals(a.getString(R.string.calc_error), a.etCalcDisplay.getText().toString());
    }

    @Test
    public void textMenuCopiesClearsSendsAndShowsProperties() {
        open();
        // Item 0 is the text block, and its popup actions work on the whole note text.
        menu(0, R.id.popup_menu_content_text_copy);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(0, R.id.popup_menu_content_text_send);
        // The send action starts a chooser; the ACTION_SEND intent with the text sits in its
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));

        menu(0, R.id.popup_menu_content_text_about);
        // The properties dialog includes the absolute path of the note's text file.
        assertTrue(dialog().getContentView().getText().toString().contains(dir + "Notes/" + noteId + ".txt"));
        dialog().dismiss();

        menu(0, R.id.popup_menu_content_text_clear);
        // Clearing asks for confirmation first; undo afterwards brings "Hello" back, so clearing
        // is recorded in the undo history.
        press(DialogAction.POSITIVE);
        assertEquals("", text().getText().toString());
        a.ivUndo.performClick();
        assertEquals("Hello", text().getText().toString());
    }

    @Test
    public void bannerOffersRemovingAdsUnlessProVersion() {
        open();
        FrameLayout banner = a.findViewById(R.id.frame_ad_banner);
        View ripple = banner.findViewById(R.id.ripple);
        // In the free version the banner's ripple holds a text view reading remove_ads, and
        // clicking it starts PurchaseActivity.
        assertEquals(a.getString(R.string.remove_ads), ((TextView) ((ViewGroup) ripple).getChildAt(0)).getText().toString());
        ((ViewGroup) ripple).getChildAt(0).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.finish();

        // With proversion set before open(), the banner is either gone or empty; both pass.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit().putBoolean("proversion", true).commit();
        open();
        banner = a.findViewById(R.id.frame_ad_banner);
        assertTrue(banner.getVisibility() == View.GONE || banner.getChildCount() == 0);
    }

    /** Presses and releases the record button; the test stands in for the recorder with a file of the given length */
    String record(MaterialDialog d, int millis) throws Exception {
        View start = d.findViewById(R.id.fabStart);
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // audio_record_path is set on ACTION_DOWN and is relative to dir.
        String path = a.audio_record_path;
        assertTrue(path.startsWith("Audio/"));
        write(path, "3gp");
        // Both shadows must know the file: the retriever reports its duration, and the player gets
        // media info of the same length for later playback.
        ShadowMediaMetadataRetriever.addMetadata(dir + path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Idling 500 ms after ACTION_UP lets the stop handling finish before the caller checks the
        // file and the dialog buttons.
        idle(500);
        return path;
    }

    @Test
    public void recordsWithCaptionPlaysPausesSeeksAndDeletes() throws Exception {
        open();
        a.fabAudio.performClick();
        MaterialDialog d = dialog();
        String path = record(d, 5000);
        // 5000 ms is long enough for the recording to be kept, so positive becomes enabled.
        assertTrue(d.getActionButton(DialogAction.POSITIVE).isEnabled());
        ((EditText) d.findViewById(R.id.etAudioText)).setText("Call");
        press(DialogAction.POSITIVE);

        View audio = item(2);
        assertEquals("Call", ((TextView) audio.findViewById(R.id.tv_text)).getText().toString());
        // The stored audio row reads "caption|path", with the path relative to dir.
        assertEquals("Call|" + path, row(1));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener keeps the shadow of the player that the activity creates when play is
        // clicked.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        ((Slider) audio.findViewById(R.id.slider_audio)).setPosition(0.5f, false);
        audio.findViewById(R.id.fab_play).performClick();
        idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(2500, player[0].getCurrentPositionRaw(), 150);
        // A second click stops the player and releases it, which leaves the shadow in END.
        audio.findViewById(R.id.fab_play).performClick();
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());

        menu(2, R.id.popup_menu_content_audio_send);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The audio send passes the file URI as EXTRA_STREAM and the caption as EXTRA_TEXT inside
        // the chooser.
        assertEquals(Uri.fromFile(new File(dir + path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Call", send.getStringExtra(Intent.EXTRA_TEXT));
        menu(2, R.id.popup_menu_content_audio_about);
        String about = dialog().getContentView().getText().toString();
        // The properties list the absolute path and show 5000 ms as "00:05.0".
        assertTrue(about, about.contains(dir + path) && about.contains("00:05.0"));
        dialog().dismiss();
        menu(2, R.id.popup_menu_content_audio_description);
        dialog().getInputEditText().setText("Call back");
        press(DialogAction.POSITIVE);
        assertEquals("Call back|" + path, row(1));

        menu(2, R.id.popup_menu_content_audio_delete);
        // Confirming the delete removes both the stored row and the audio file.
        press(DialogAction.POSITIVE);
        assertNull(row(1));
        assertFalse(new File(dir + path).exists());
    }

    @Test
    public void tooShortRecordingIsDroppedAndCancelDeletesTheFile() throws Exception {
        open();
        a.fabAudio.performClick();
        MaterialDialog d = dialog();
        String path = record(d, 500);
        // 500 ms is too short: the file is deleted at once and positive stays disabled, yet the
        // same dialog still accepts a second recording.
        assertFalse(new File(dir + path).exists());
        assertFalse(d.getActionButton(DialogAction.POSITIVE).isEnabled());
        path = record(d, 3000);
        // Negative deletes the 3000 ms file as well, and no row is stored.
        press(DialogAction.NEGATIVE);
        assertFalse(new File(dir + path).exists());
        assertNull(row(1));
    }

    @Test
    public void ownPaperPictureWiderThanTwoToThreeGetsA400x600Thumbnail() throws Exception {
        // The ratio 300/400 = 0.75 is wider than 2:3 (about 0.667), yet the thumbnail still comes
        // out as 400x600.
        File picture = image("Pictures/paper.jpg", 300, 400);
        open();
        a.etTitle.requestFocus();
        idle(1000);
        a.ivPalette.performClick();
        dialog().findViewById(R.id.rv_paper_3).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(() -> a.bgCheck == 3);
        Bitmap thumb = BitmapFactory.decodeFile(dir + "Background/bg_thumb.nomedia");
        assertEquals(400, thumb.getWidth());
        assertEquals(600, thumb.getHeight());
    }

    @Test
    public void audioThatCannotBePreparedIsNotStarted() throws Exception {
        String path = "Audio/bad.3gp";
        write(path, "3gp");
        ShadowMediaMetadataRetriever.addMetadata(dir + path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // Preparing this file throws an IOException, so playback cannot reach the prepared state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(dir + path), new IOException("Prepare failed"));
        // as on a device, a player started unprepared throws
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // The audio entry is inserted directly as type 1 with an empty caption before open(), so
        // it shows at position 2.
        db.addNoteContent(noteId, 1, "", path, 1);
        open();
        item(2).findViewById(R.id.fab_play).performClick();
        idle(100);
        // The failure appears as the error toast, and the entry's audio_state is 1.
        assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.recyclerAdapter.contents.get(2).audio_state);
    }
}
