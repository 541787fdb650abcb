/*
 * Exercises the picture entries of a note. Images come in from the gallery, the camera or the
 * drawing screen, and the gallery and camera paths go through CropActivity. The result comes back
 * carrying "imagepath" and, optionally, "text", which the note stores as "caption|thumbnail path"
 * and shows at position 2. chooseSource opens the source dialog and returns the intent that was
 * started. Tests answer it with receiveResult, either from a CropActivity that Robolectric
 * actually runs or with a result intent built by hand, whose files are written first. addImage
 * inserts ready-made rows before open() for the viewer and menu tests.
 */
package com.teltano.businessnotes.activitys;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoteImageTest extends NoteTestBase {

    /**
     * Clicks the image button and then the chosen entry in its dialog. Idling 100 ms lets the
     * start take place before the next started intent is read.
     */
    Intent chooseSource(int id) {
        a.fabImage.performClick();
        dialog().findViewById(id).performClick();
        idle(100);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void addsFromGalleryThroughCropWithRotationAndCaptionThenOpensViewer() throws Exception {
        // A 40x30 landscape picture, which becomes 30x40 after one right rotation.
        File picture = image("Pictures/pic.jpg", 40, 30);
        open();
        Intent pick = chooseSource(R.id.rlGallery);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        // The gallery pick is not stored directly; it is handed to CropActivity first.
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());

        // The crop screen is built from the exact intent the note started, so it gets the same
        // extras.
        CropActivity c = Robolectric.buildActivity(CropActivity.class, crop).setup().visible().get();
        // Polls until the picture has loaded into the crop view, since rotating or dragging
        // earlier would act on nothing.
        waitUntil(() -> c.cropImageView.getCroppedImage() != null);
        c.findViewById(R.id.iv_rotate_right).performClick();
        View v = c.cropImageView;
        // scale fits the rotated 30x40 image into the view, and left and top centre it. For a
        // 300x300 view: scale = min(10, 7.5) = 7.5, left = (300−225)/2 = 37.5, top = 0.
        float scale = Math.min(v.getWidth() / 30f, v.getHeight() / 40f);
        float left = (v.getWidth() - 30 * scale) / 2, top = (v.getHeight() - 40 * scale) / 2;
        // Dragging the bottom-right corner to the image centre halves the crop window in each
        // direction, which gives 15x20 image pixels.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + 30 * scale, top + 40 * scale, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, left + 15 * scale, top + 20 * scale, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, left + 15 * scale, top + 20 * scale, 0));
        c.etText.setText("Whiteboard");
        c.findViewById(R.id.iv_save).performClick();
        // Saving ends with finish(), so the test waits for it before reading the result code and
        // intent.
        waitUntil(c::isFinishing);
        ShadowActivity result = shadowOf(c);
        assertEquals(Activity.RESULT_OK, result.getResultCode());

        // The crop result is delivered on the note's original crop request intent.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, result.getResultIntent());
        // row(2) is "caption|path", and the path points to the thumbnail; Utils.getImagePath leads
        // from it to the full image, which is decoded bounds-only to read 15x20 without loading
        // pixels.
        String[] row = row(2).split("\\|");
        assertEquals("Whiteboard", row[0]);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dir + Utils.getImagePath(row[1]), size);
        assertEquals(15, size.outWidth);
        assertEquals(20, size.outHeight);
        // The stored thumbnail path names an existing file too.
        assertTrue(new File(dir + row[1]).isFile());

        View shown = item(2);
        assertEquals("Whiteboard", ((TextView) shown.findViewById(R.id.tv_text)).getText().toString());
        ImageView thumb = shown.findViewById(R.id.iv_image);
        assertNotNull(thumb.getDrawable());
        // Tapping the thumbnail opens ImageViewActivity with the absolute full-image path as
        // "currentimage" and the note id.
        thumb.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(dir + Utils.getImagePath(row[1]), view.getStringExtra("currentimage"));
        assertEquals(noteId, view.getIntExtra("note_id", 0));
    }

    @Test
    public void addsFromCameraAndDeletesThePhotoAfterCrop() throws Exception {
        open();
        Intent capture = chooseSource(R.id.rlCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is asked to write to a file under dir.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().startsWith(dir));
        // The picture is written at that path, and the result carries null data because the output
        // location is already known.
        File photo = image(output.getPath().substring(dir.length()), 40, 30);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivity();
        // The crop request passes the same output URI as the string extra "imageuri".
        assertEquals(output.toString(), crop.getStringExtra("imageuri"));

        // The thumbnail and full image named in the crop result are written first, so the entry
        // has a picture to show.
        image("Images/1_thumb.jpg", 10, 10);
        image("Images/1.jpg", 40, 30);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("imagepath", "Images/1_thumb.jpg").putExtra("text", ""));
        assertEquals("|Images/1_thumb.jpg", row(2));
        // Once the crop result is stored, the original camera photo is deleted.
        assertFalse(photo.exists());
        assertNotNull(((ImageView) item(2).findViewById(R.id.iv_image)).getDrawable());
    }

    @Test
    public void addsADrawingFromTheDrawEntryAndItsCircle() throws Exception {
        open();
        Intent draw = null;
        // The draw entry and its circle in the dialog both start DrawActivity with bar_color as
        // "color"; only the second intent gets an answer.
        for (int id : new int[]{R.id.rlDraw, R.id.fabDraw}) {
            draw = chooseSource(id);
            assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
            assertEquals(a.bar_color, draw.getIntExtra("color", 0));
        }
        image("Images/2_thumb.jpg", 10, 10);
        image("Images/2.jpg", 40, 30);
        // The draw result carries no "text" extra, and the stored caption is empty.
        shadowOf(a).receiveResult(draw, Activity.RESULT_OK, new Intent().putExtra("imagepath", "Images/2_thumb.jpg"));
        assertEquals("|Images/2_thumb.jpg", row(2));
        assertNotNull(((ImageView) item(2).findViewById(R.id.iv_image)).getDrawable());
    }

    /**
     * Writes a 40x30 image and a 10x8 thumbnail, inserts a type 2, inner 1 row that points at the
     * thumbnail, and returns the new row id.
     */
    int addImage(String name, String caption) throws Exception {
        image("Images/" + name + ".jpg", 40, 30);
        image("Images/" + name + "_thumb.jpg", 10, 8);
        ContentValues cv = new ContentValues();
        cv.put("note_id", noteId);
        cv.put("type", 2);
        cv.put("text", caption);
        cv.put("path", "Images/" + name + "_thumb.jpg");
        cv.put("inner", 1);
        return (int) db.addNoteContent(cv);
    }

    @Test
    public void viewerSwipesThroughTheNotesImagesAndSharesOne() throws Exception {
        addImage("a", "");
        addImage("b", "Second");
        open();
        ((ImageView) item(3).findViewById(R.id.iv_image)).performClick();
        ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().visible().get();
        idle(500);
        // The title reads "position of count", here 2 of 2, and the caption "Second" is shown.
        assertEquals("2 " + v.getString(R.string.of) + " 2", v.tvTitle.getText().toString());
        assertEquals("Second", v.tvText.getText().toString());
        v.mViewPager.setCurrentItem(0);
        idle(500);
        assertEquals("1 " + v.getString(R.string.of) + " 2", v.tvTitle.getText().toString());
        // For the empty caption of "a" the caption view is hidden rather than showing blank text.
        assertEquals(View.GONE, v.tvText.getVisibility());
        v.rvShare.performClick();
        Intent share = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing sends the full image a.jpg, not its thumbnail.
        assertEquals(Uri.fromFile(new File(dir + "Images/a.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void menuChangesTheImageAndCaptionSendsShowsPropertiesAndDeletes() throws Exception {
        addImage("a", "Old");
        open();
        menu(2, R.id.popup_menu_content_image_change);
        Intent crop = shadowOf(a).getNextStartedActivity();
        CropActivity c = Robolectric.buildActivity(CropActivity.class, crop).setup().visible().get();
        waitUntil(() -> c.cropImageView.getCroppedImage() != null);
        // The change action opens the crop screen preloaded with the existing caption "Old".
        assertEquals("Old", c.etText.getText().toString());
        c.findViewById(R.id.iv_rotate_left).performClick();
        c.etText.setText("New");
        c.findViewById(R.id.iv_save).performClick();
        waitUntil(c::isFinishing);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        // The row keeps its thumbnail path while a.jpg is rewritten; the left rotation turns 40x30
        // into an image 30 wide.
        assertEquals("New|Images/a_thumb.jpg", row(2));
        assertEquals("New", ((TextView) item(2).findViewById(R.id.tv_text)).getText().toString());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dir + "Images/a.jpg", size);
        assertEquals(30, size.outWidth);

        // Tapping the caption opens an input dialog that edits it in place.
        item(2).findViewById(R.id.tv_text).performClick();
        dialog().getInputEditText().setText("Newer");
        press(DialogAction.POSITIVE);
        assertEquals("Newer|Images/a_thumb.jpg", row(2));

        menu(2, R.id.popup_menu_content_image_send);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(dir + "Images/a.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(2, R.id.popup_menu_content_image_about);
        String about = dialog().getContentView().getText().toString();
        // The properties list the full image path, the file size label and "30".
        assertTrue(about, about.contains(dir + "Images/a.jpg") && about.contains(a.getString(R.string.file_size)) && about.contains("30"));
        dialog().dismiss();

        menu(2, R.id.popup_menu_content_image_delete);
        press(DialogAction.POSITIVE);
        assertEquals(null, row(2));
        assertFalse(new File(dir + "Images/a.jpg").exists() || new File(dir + "Images/a_thumb.jpg").exists());
        // The row and both files are gone, and the adapter holds two items.
        assertEquals(2, a.recyclerAdapter.getItemCount());
    }

    @Test
    public void deletesTheFirstOfTwoImagesRightAfterAddingThem() throws Exception {
        File picture = image("Pictures/pic.jpg", 40, 30);
        open();
        // Each pass goes gallery, then crop intent, then a result built by hand, adding "a" first
        // and then "b".
        for (String name : new String[]{"a", "b"}) {
            Intent pick = chooseSource(R.id.rlGallery);
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            Intent crop = shadowOf(a).getNextStartedActivity();
            image("Images/" + name + ".jpg", 40, 30);
            image("Images/" + name + "_thumb.jpg", 10, 8);
            shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("imagepath", "Images/" + name + "_thumb.jpg").putExtra("text", name));
        }
        // Deleting position 2 right after the two inserts must remove "a", after which "b" moves
        // up into position 2.
        menu(2, R.id.popup_menu_content_image_delete);
        press(DialogAction.POSITIVE);
        assertFalse(new File(dir + "Images/a.jpg").exists());
        assertEquals("b", ((TextView) item(2).findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void cameraPhotoIsTakenInWhenTheScreenWasRecreatedMeanwhile() throws Exception {
        open();
        Intent capture = chooseSource(R.id.rlCamera);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(output.getPath().substring(dir.length()), 40, 30);
        // recreate() replaces the activity, so a is refreshed; only the new instance receives the
        // camera result.
        controller.recreate();
        a = controller.get();
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivity();
        // The crop still gets the same URI, so the pending camera output survives the recreation.
        assertEquals(output.toString(), crop.getStringExtra("imageuri"));
    }

    @Test
    public void aCropThatWritesNothingShowsAnErrorAndStays() throws Exception {
        image("Pictures/pic.jpg", 40, 30);
        write("Images", ""); // a plain file where the images folder should be
        for (String name : new String[]{"missing", "pic"}) { // no bitmap; a bitmap that cannot be written
            // Reset so that the toast count and the latest toast come from this pass only.
            ShadowToast.reset();
            // The crop screen is started directly with a file URI, with no note behind it.
            Intent crop = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("imageuri", "file://" + dir + "Pictures/" + name + ".jpg");
            CropActivity c = Robolectric.buildActivity(CropActivity.class, crop).setup().visible().get();
            // "missing" has nothing to load, so there is no wait; "pic" waits until the crop view
            // holds the picture.
            waitUntil(() -> name.equals("missing") || c.cropImageView.getCroppedImage() != null);
            c.findViewById(R.id.iv_save).performClick();
            // The wait ends on either a toast or finish, and the assertions then require the error
            // toast with the activity still open.
            waitUntil(() -> ShadowToast.shownToastCount() > 0 || c.isFinishing());
            assertEquals(c.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            assertFalse(c.isFinishing());
        }
    }
}
