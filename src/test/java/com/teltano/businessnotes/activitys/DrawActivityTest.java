/*
 * Drives DrawActivity under Robolectric with native graphics, so strokes really rasterise and
 * pixels can be read back. start must run first in each test, since d stays null until then. touch
 * and stroke feed synthetic MotionEvents into the draw view, pixel renders that view into a
 * bitmap, and white reads an icon's tint, which the tests treat as the sign that undo, redo or
 * save is enabled.
 */
package com.teltano.businessnotes.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest extends NoteTestBase {
    DrawActivity d;

    void start() {
        // Passes 0xFF112233 as the "color" extra; visible() attaches the activity to a window so
        // the draw view gets a real size.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class).putExtra("color", 0xFF112233);
        d = Robolectric.buildActivity(DrawActivity.class, intent).setup().visible().get();
        idle(500);
    }

    /**
     * Each action is sent at the current point, then x moves 30 pixels right while y stays fixed,
     * so a gesture traces a horizontal line.
     */
    void touch(float x, float y, int... actions) {
        for (int action : actions) {
            d.drawView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            x += 30;
        }
    }

    /**
     * Down at (20,20), move at (50,20), up at (80,20), so the line passes (35,20), the point later
     * tests sample.
     */
    void stroke() {
        touch(20, 20, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    }

    /**
     * True only when the filter equals a white SRC_ATOP filter; another colour or no filter gives
     * false.
     */
    static boolean white(android.widget.ImageView v) {
        return new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP).equals(v.getColorFilter());
    }

    /**
     * Renders the current content at the view's current size, so the reading follows layout
     * changes.
     */
    int pixel(int x, int y) {
        Bitmap b = Bitmap.createBitmap(d.drawView.getWidth(), d.drawView.getHeight(), Bitmap.Config.ARGB_8888);
        d.drawView.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void drawsWithToolsAndColoursUndoesRedoesAndSaves() throws Exception {
        start();
        stroke();
        assertTrue(white(d.ivUndo) && white(d.ivSave));
        d.findViewById(R.id.rl_eraser).performClick();
        stroke();
        // Undoing the eraser stroke enables redo; redoing it leaves nothing to redo while undo
        // stays enabled.
        d.ivUndo.performClick();
        assertTrue(white(d.ivRedo));
        d.ivRedo.performClick();
        assertTrue(!white(d.ivRedo) && white(d.ivUndo));

        d.findViewById(R.id.rl_color).performClick();
        idle(500);
        // The chooser is found through the fragment manager by its tag, and the third swatch in
        // its grid is picked.
        ColorChooserDialog chooser = (ColorChooserDialog) d.getSupportFragmentManager().findFragmentByTag("[MD_COLOR_CHOOSER]");
        MaterialDialog colours = (MaterialDialog) chooser.getDialog();
        find(colours.getCustomView(), GridView.class).getChildAt(2).performClick();
        idle(200);
        colours.getActionButton(DialogAction.POSITIVE).performClick();
        idle(200);
        int colour = d.sPref.getInt("drawcolor", 0);
        assertEquals(d.drawColor, colour);

        d.findViewById(R.id.iv_fill).performClick();
        // With the fill tool, down at (10,300) and up at (40,300) fill the blank area, so the
        // tapped pixel takes the chosen colour.
        touch(10, 300, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(colour, pixel(10, 300));

        d.ivSave.performClick();
        waitUntil(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        String path = shadowOf(d).getResultIntent().getStringExtra("imagepath");
        // The result holds a relative thumbnail path; both it and the image path from
        // Utils.getImagePath must be non-empty files under dir.
        assertTrue(path.startsWith("Images/") && path.endsWith("_thumb.jpg"));
        assertTrue(new File(dir + path).length() > 0 && new File(dir + Utils.getImagePath(path)).length() > 0);
    }

    @Test
    public void backAsksToSaveUntilTheDrawingIsCleared() {
        start();
        stroke();
        // With an unsaved stroke, back asks to save instead of finishing, and the neutral button
        // only closes the question.
        d.onBackPressed();
        assertEquals(d.getString(R.string.save_draw), dialog().getContentView().getText().toString());
        press(DialogAction.NEUTRAL);
        assertTrue(!d.isFinishing());
        // After a confirmed clear there is nothing to save, so the next back finishes with
        // RESULT_CANCELED.
        d.ivClear.performClick();
        press(DialogAction.POSITIVE);
        d.onBackPressed();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
    }

    @Test
    public void fillAndPipetteReleasedOutsideTheViewDoNothing() {
        start();
        // Down lands 20 pixels inside the right edge and touch moves the up 30 pixels further, 10
        // past the edge, so both tools see the release outside the view.
        int colour = d.drawColor, right = d.drawView.getWidth() - 20;
        d.ivFill.performClick();
        touch(right, 20, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertTrue(!white(d.ivUndo));
        d.ivPipette.performClick();
        touch(right, 20, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(colour, d.drawColor);
    }

    @Test
    public void undoAfterTwelveBrushStrokesRedrawsTheTenthOnce() {
        start();
        d.findViewById(R.id.rl_brush).performClick();
        // Ten strokes at y = 20, 45, ..., 245; the tenth (i = 9) crosses (35,245).
        for (int i = 0; i < 10; i++)
            touch(20, 20 + 25 * i, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        int tenth = pixel(35, 245);
        d.ivUndo.performClick();
        assertEquals(Color.WHITE, pixel(35, 245));
        // Rows 9 to 11 put the tenth stroke back and add strokes at y = 270 and 295; undoing the
        // last must leave the tenth exactly as first drawn.
        for (int i = 9; i < 12; i++)
            touch(20, 20 + 25 * i, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        d.ivUndo.performClick();
        assertEquals(tenth, pixel(35, 245));
    }

    @Test
    public void resizedViewKeepsEveryStroke() {
        start();
        stroke();
        touch(20, 60, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        // Shrinking the view by 40 pixels must keep earlier strokes, so (35,20) still has the
        // drawing colour.
        d.drawView.layout(0, 0, d.drawView.getWidth(), d.drawView.getHeight() - 40);
        assertEquals(d.drawColor, pixel(35, 20));
    }

    @Test
    public void aColourPickedWhileErasingStillErases() {
        start();
        stroke();
        d.findViewById(R.id.rl_eraser).performClick();
        // Picking a colour while erasing must not switch back to drawing, so a second stroke over
        // the first leaves white.
        d.colorSelection(0xFF00FF00);
        stroke();
        assertEquals(Color.WHITE, pixel(35, 20));
    }

    @Test
    public void aSaveThatWritesNothingShowsAnErrorAndKeepsTheDrawing() throws Exception {
        write("Images", ""); // a plain file where the images folder should be
        start();
        stroke();
        d.ivSave.performClick();
        // Waits for whichever comes first, a toast or finishing, so the wait ends either way and
        // the asserts tell them apart.
        waitUntil(() -> ShadowToast.shownToastCount() > 0 || d.isFinishing());
        assertEquals(d.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(!d.isFinishing());
    }
}
