/*
 * Exercises MainActivity under Robolectric against a fresh DBLib: each test seeds rows with add or
 * TestRows, launches the activity, drives it through clicks, menu items, long presses and
 * broadcast intents such as "gotofolder", "update", "toarchive" and "delete", then checks database
 * rows, files, dialogs, toasts and the texts in the current tab. Most helpers idle the main looper
 * after acting, since broadcasts, dialogs and list updates arrive as posted work and would
 * otherwise not reach the assertions. Rows are added before start so the first load includes them.
 */
package com.teltano.businessnotes.activitys;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.TestRows;
import com.teltano.businessnotes.database.DBLib;
import com.teltano.businessnotes.fragments.TabFragment;
import com.teltano.businessnotes.items.TabItem;
import com.teltano.businessnotes.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    DBLib db;

    @Before
    public void setUp() {
        // A new DBLib for each test, used to seed rows and to query results.
        db = new DBLib(RuntimeEnvironment.getApplication());
    }

    /**
     * Folders (type 1) get colour 0xFF00897B and every other type gets 1; a note (type 2) also
     * gets one content row, so for id 5 that row's path is "Notes/5.txt".
     */
    int add(int type, String title, int parent, int status) {
        int id = TestRows.addFile(db, type, title, parent, status, type == 1 ? 0xFF00897B : 1);
        if (type == 2) db.addNoteContent(id, 0, "", "Notes/" + id + ".txt", 1);
        return id;
    }

    /**
     * Runs every pending task on the main looper, delivering posted broadcasts and UI updates.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return a;
    }

    /**
     * The broadcast only reaches the activity's receivers once the looper is idled.
     */
    static void send(MainActivity a, Intent intent) {
        a.sendBroadcast(intent);
        idle();
    }

    /** Texts of all TextViews in the current tab's list */
    static List<String> shown(MainActivity a) {
        List<String> texts = new ArrayList<>();
        collect(a.currentFragment().rvMain, texts);
        return texts;
    }

    /**
     * Depth-first walk appending each TextView's text in view-tree order, so titles and any other
     * labels in the list all appear.
     */
    static void collect(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /**
     * Takes the child at a layout position, not an adapter position, and returns the first view
     * inside its ripple container, the one that handles clicks.
     */
    static View item(MainActivity a, int position) {
        return ((ViewGroup) a.currentFragment().rvMain.getChildAt(position).findViewById(R.id.ripple)).getChildAt(0);
    }

    /**
     * Idles first so a dialog shown by posted work has appeared, then returns the most recently
     * shown one.
     */
    static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * Closes the cursor after reading its count so repeated queries leave none open.
     */
    int count(String query) {
        Cursor c = db.getCursor(query);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void startsOnEmptyDatabaseWithEmptyFolderText() {
        MainActivity a = start();
        TextView empty = a.findViewById(R.id.tvFolderEmpty);
        // With no rows, the empty message's container is visible and the directory stored under
        // "appdirectory" exists.
        assertEquals(View.VISIBLE, ((View) empty.getParent()).getVisibility());
        assertEquals(a.getString(R.string.files_empty), empty.getText().toString());
        assertTrue(new File(a.sPref.getString("appdirectory", "")).isDirectory());
    }

    @Test
    public void showsFolderAndNoteAsListAndAsTiles() {
        add(1, "Projects", MainActivity.HOME_ID, 1);
        add(2, "Meeting", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        assertEquals(2, a.currentFragment().rvMain.getChildCount());
        assertTrue(shown(a).containsAll(List.of("Projects", "Meeting")));

        // The view-mode item stores viewmode 1 and switches to the tile adapter, which must show
        // the same two titles.
        shadowOf(a).clickMenuItem(R.id.main_menu_view_mode);
        idle();
        assertEquals(1, a.sPref.getInt("viewmode", 0));
        assertNotNull(a.currentFragment().recyclerTileAdapter);
        assertTrue(shown(a).containsAll(List.of("Projects", "Meeting")));
    }

    @Test
    public void pinIsAskedFirstAndCancelEndsTheApp() {
        // Stores the SHA-256 hash of "1234" and the enable flag before launch, so the activity
        // opens PINCodeActivity first.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit()
                .putString("pinhash", Utils.getHash("1234", "SHA-256")).putBoolean("pinenable", true).commit();
        MainActivity a = start();
        Intent pin = shadowOf(a).getNextStartedActivity();
        assertEquals(PINCodeActivity.class.getName(), pin.getComponent().getClassName());
        // An OK result keeps the main screen; a cancelled result finishes it.
        shadowOf(a).receiveResult(pin, Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(pin, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void opensFolderGoesBackByPathStripAndBackKey() {
        int folder = add(1, "Projects", MainActivity.HOME_ID, 1);
        add(2, "Inside", folder, 1);
        MainActivity a = start();
        item(a, 0).performClick();
        idle();
        // Opening a folder grows the navigation strip to two entries.
        assertEquals(2, a.navigationAdapter.getItemCount());
        assertEquals(List.of("Inside"), shown(a).subList(0, 1));

        // Position 0 of the strip returns to the top level, shrinking the strip to one entry.
        Intent go = new Intent("gotofolder");
        go.putExtra("position", 0);
        send(a, go);
        assertEquals(1, a.navigationAdapter.getItemCount());
        assertTrue(shown(a).contains("Projects"));

        item(a, 0).performClick();
        idle();
        // The first back leaves the folder; the second, at the top level, finishes the activity.
        a.onBackPressed();
        idle();
        assertTrue(shown(a).contains("Projects"));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void createsFolderAndNoteInCurrentFolderAndRefusesEmptyTitle() {
        MainActivity a = start();
        a.findViewById(R.id.fabFolder).performClick();
        MaterialDialog d = dialog();
        ((EditText) d.findViewById(R.id.et_note_name)).setText("");
        // An empty title is refused with a length toast and nothing is inserted.
        confirm();
        assertEquals(a.getString(R.string.header_length_from_1_to_20_char), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("Select * from main"));

        a.findViewById(R.id.fabFolder).performClick();
        ((EditText) dialog().findViewById(R.id.et_note_name)).setText("Projects");
        confirm();
        // A folder created at the top level is stored with parent -1.
        assertEquals(1, count("Select * from main where type = 1 and parent = -1 and title = 'Projects'"));

        // A note created inside the folder is stored under the id on top of the current tab's
        // stack.
        item(a, 0).performClick();
        idle();
        a.findViewById(R.id.fabNote).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.et_note_name)).setText("Meeting");
        d.findViewById(R.id.rv_color_2).performClick();
        confirm();
        // Reads the note's inner text row (notes.type 0, inner 1): its path starts with "Notes"
        // and the current month, the file exists, and the second swatch is stored as 6 in
        // main.color.
        Cursor c = db.getCursor("Select notes.path, main.color from main join notes on notes.note_id = main.id where main.type = 2 and notes.type = 0 and notes.inner = 1 and main.parent = "
                + a.currentStack().peek().id);
        assertTrue(c.moveToFirst());
        assertTrue(c.getString(0).startsWith("Notes" + File.separator + Utils.getCurrentMonth()));
        assertTrue(new File(a.getRealPath(c.getString(0))).isFile());
        assertEquals(6, c.getInt(1));
        c.close();
        assertTrue(shown(a).contains("Meeting"));
    }

    @Test
    public void renamesAndRecoloursFolder() {
        int folder = add(1, "Projects", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        // An "update" broadcast for a folder opens the edit dialog filled with the given title.
        Intent update = new Intent("update");
        update.putExtra("type", 1);
        update.putExtra("id", folder);
        update.putExtra("title", "Projects");
        update.putExtra("color", 0);
        send(a, update);
        MaterialDialog d = dialog();
        assertEquals("Projects", ((EditText) d.findViewById(R.id.et_note_name)).getText().toString());
        ((EditText) d.findViewById(R.id.et_note_name)).setText("Plans");
        d.findViewById(R.id.rv_color_7).performClick();
        confirm();
        // The chosen swatch is stored as the colour value of base_note_color_7.
        assertEquals(1, count("Select * from main where title = 'Plans' and color = " + a.getColor(R.color.base_note_color_7)));
        assertTrue(shown(a).contains("Plans"));
    }

    @Test
    public void archivesAfterConfirmAndShowsInArchiveTab() {
        int note = add(2, "Meeting", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        // A "toarchive" broadcast asks first; confirming sets status 0, removes the note from the
        // first tab, and the second page lists it.
        Intent archive = new Intent("toarchive");
        archive.putExtra("title", "Archive?");
        archive.putExtra("content", "");
        archive.putExtra("id", note);
        archive.putExtra("status", 0);
        send(a, archive);
        confirm();
        assertEquals(1, count("Select * from main where status = 0"));
        assertFalse(shown(a).contains("Meeting"));
        a.vpMain.setCurrentItem(1);
        idle();
        assertTrue(shown(a).contains("Meeting"));
    }

    @Test
    public void deletesFolderWithItsNotesFilesAndTables() throws Exception {
        // Builds a folder holding a folder holding a note whose content is a text file, a
        // thumbnail with its full image from Utils.getImagePath, and a table registered as a type
        // 3 content row.
        int folder = add(1, "Projects", MainActivity.HOME_ID, 1);
        int inner = add(1, "Inner", folder, 1);
        int note = add(2, "Meeting", inner, 1);
        MainActivity a = start();
        File text = new File(a.getRealPath("Notes/" + note + ".txt"));
        text.getParentFile().mkdirs();
        assertTrue(text.createNewFile());
        File thumb = new File(a.getRealPath("Images/a_thumb.jpg"));
        File image = new File(Utils.getImagePath(thumb.getPath()));
        thumb.getParentFile().mkdirs();
        assertTrue(thumb.createNewFile() && image.createNewFile());
        db.addNoteContent(note, 2, "", "Images/a_thumb.jpg", 1);
        db.createNewTable("TABLE_7", 2);
        db.addNoteContent(note, 3, "", "TABLE_7", 1);

        // Deleting the outer folder must remove every nested row, every content row, the table and
        // all three files.
        Intent delete = new Intent("delete");
        delete.putExtra("type", 1);
        delete.putExtra("title", "Delete");
        delete.putExtra("content", "");
        delete.putExtra("id", folder);
        send(a, delete);
        confirm();
        assertEquals(0, count("Select * from main"));
        assertEquals(0, count("Select * from notes"));
        assertEquals(0, count("Select * from sqlite_master where name = 'TABLE_7'"));
        assertFalse(text.exists() || thumb.exists() || image.exists());
        assertFalse(shown(a).contains("Projects"));
    }

    @Test
    public void longPressSelectsIntoActionModeThatRenames() {
        add(1, "Projects", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        item(a, 0).performLongClick();
        idle();
        assertNotNull(a.checkItemsActionMode);
        // The action mode title is the count of selected items, here "1".
        assertEquals("1", a.checkItemsActionMode.getTitle().toString());

        // Rename ends the action mode, clears the item's checked flag and opens the rename dialog
        // with the current title.
        a.checkItemsActionMode.getMenu().performIdentifierAction(R.id.check_items_menu_rename, 0);
        idle();
        assertNull(a.checkItemsActionMode);
        assertEquals(0, a.currentFragment().recyclerListAdapter.notes.get(0).checked);
        assertEquals("Projects", ((EditText) dialog().findViewById(R.id.et_note_name)).getText().toString());
    }

    @Test
    public void movesItemIntoAnotherFolder() {
        int target = add(1, "Target", MainActivity.HOME_ID, 1);
        int note = add(2, "Meeting", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        // move records the id and shows a bar; entering the first row, the target folder here, and
        // pressing the bar's action moves the note there and resets moveId to 0.
        a.currentFragment().recyclerListAdapter.move(note);
        idle();
        assertEquals(note, a.moveId);

        item(a, 0).performClick();
        idle();
        a.moveBar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(0, a.moveId);
        assertEquals(1, count("Select * from main where id = " + note + " and parent = " + target));
        assertTrue(shown(a).contains("Meeting"));
    }

    @Test
    public void refusesToMoveFolderIntoItself() {
        int folder = add(1, "Projects", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        // Moving a folder into itself is refused: after entering it and confirming, a toast
        // appears, moveId keeps the folder's id and the folder stays where it was.
        a.currentFragment().recyclerListAdapter.move(folder);
        idle();
        item(a, 0).performClick();
        idle();
        a.moveBar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertEquals(a.getString(R.string.move_not_here), ShadowToast.getTextOfLatestToast());
        assertEquals(folder, a.moveId);
        assertEquals(1, count("Select * from main where parent = -1"));
    }

    @Test
    public void opensNoteWithItsFolderColour() {
        int note = add(2, "Meeting", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        item(a, 0).performClick();
        idle();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(note, open.getIntExtra("note_id", 0));
        // Opened from the top level, the note gets colorPrimary as its folder colour.
        assertEquals(a.getColor(R.color.colorPrimary), open.getIntExtra("foldercolor", 0));
    }

    @Test
    public void reachesOtherScreensAndAppliesChangedSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // Each menu item must start the screen at the same index in screens.
        int[] items = {R.id.main_menu_settings, R.id.main_menu_backup, R.id.main_menu_about, R.id.main_menu_help};
        Class<?>[] screens = {SettingsActivity.class, BackUpActivity.class, AboutActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        // A stored column count of 2 in tile mode yields 3 columns after pause and resume, in
        // columnCount and in the grid's span count.
        a.sPref.edit().putInt("columncount", 2).putInt("viewmode", 1).commit();
        controller.pause().resume();
        idle();
        assertEquals(3, a.columnCount);
        assertEquals(3, ((StaggeredGridLayoutManager) a.currentFragment().rvMain.getLayoutManager()).getSpanCount());
    }

    @Test
    public void renamesSeveralItemsEachWithItsOwnColour() {
        int alpha = TestRows.addFile(db, 1, "Alpha", MainActivity.HOME_ID, 1, RuntimeEnvironment.getApplication().getColor(R.color.base_note_color_2));
        int beta = TestRows.addFile(db, 1, "Beta", MainActivity.HOME_ID, 1, RuntimeEnvironment.getApplication().getColor(R.color.base_note_color_5));
        int note = add(2, "Memo", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        // A long press starts the selection and plain clicks add the other two; rename then shows
        // one dialog per item.
        item(a, 0).performLongClick();
        item(a, 1).performClick();
        item(a, 2).performClick();
        idle();
        a.checkItemsActionMode.getMenu().performIdentifierAction(R.id.check_items_menu_rename, 0);
        idle();
        // Confirming every dialog without picking a swatch must keep each item's own colour: both
        // folder swatches and the note's 1.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).performClick();
        }
        idle();
        assertEquals(1, count("Select * from main where id = " + alpha + " and color = " + a.getColor(R.color.base_note_color_2)));
        assertEquals(1, count("Select * from main where id = " + beta + " and color = " + a.getColor(R.color.base_note_color_5)));
        assertEquals(1, count("Select * from main where id = " + note + " and color = 1"));
    }

    @Test
    public void recreatedScreenOpensFoldersAndShowsNewItems() {
        int folder = add(1, "Projects", MainActivity.HOME_ID, 1);
        add(2, "Inside", folder, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // recreate replaces the activity, so the instance is fetched from the controller
        // afterwards; opening a folder and creating in it must still work on the new one.
        controller.recreate();
        MainActivity a = controller.get();
        idle();
        item(a, 0).performClick();
        idle();
        assertEquals(List.of("Inside"), shown(a).subList(0, 1));

        a.findViewById(R.id.fabFolder).performClick();
        ((EditText) dialog().findViewById(R.id.et_note_name)).setText("Plans");
        confirm();
        assertTrue(shown(a).contains("Plans"));
    }

    @Test
    public void pauseDuringSelectionEndsTheActionMode() {
        add(1, "Projects", MainActivity.HOME_ID, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity a = controller.get();
        idle();
        item(a, 0).performLongClick();
        idle();
        // Pausing ends the selection, and resuming does not bring it back.
        controller.pause().resume();
        idle();
        assertNull(a.checkItemsActionMode);
    }

    @Test
    public void startAsksOnceForTheMissingPermissions() {
        // CAMERA is already granted, so the single request lists only the other three permissions,
        // in this order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = start();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    /** A held touch on a row: down, the long-press time, up */
    static void longPress(View row) {
        // Down and up at the same point keep the touch inside the row; waiting 100 ms past the
        // long-press timeout lets the long press fire before the up.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void longPressOnFolderOrNoteRowOrTileStaysSelected() {
        add(1, "Projects", MainActivity.HOME_ID, 1);
        add(2, "Meeting", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        // Runs in list mode, then tile mode; each held press adds one row, so checkedIds grows to
        // 1, then 2.
        for (int mode = 0; mode < 2; mode++) {
            for (int i = 0; i < 2; i++) {
                longPress(a.currentFragment().rvMain.getChildAt(i));
                assertEquals(i + 1, a.checkedIds.length);
            }
            // Ends the action mode before switching view mode so the next round starts with no
            // selection.
            a.checkItemsActionMode.finish();
            shadowOf(a).clickMenuItem(R.id.main_menu_view_mode);
            idle();
        }
    }

    @Test
    public void noteWithoutContentRowsIsListed() {
        // Added without any content row, unlike a note from add, and it must still be listed.
        TestRows.addFile(db, 2, "Empty", MainActivity.HOME_ID, 1, 1);
        MainActivity a = start();
        assertTrue(shown(a).contains("Empty"));
    }

    @Test
    public void removingATabKeepsThePagesAfterIt() {
        int folder = add(1, "Projects", MainActivity.HOME_ID, 1);
        MainActivity a = start();
        // Appends a tab stack for the folder and a matching page in the page adapter.
        Stack<TabItem> tab = new Stack<>();
        tab.push(new TabItem(folder, "Projects", 0));
        MainActivity.tabStacks.add(tab);
        a.pageAdapter.add(folder);
        a.pageAdapter.notifyDataSetChanged();
        idle();
        // Removing index 1 from both the stacks and the adapter shifts the later page into index
        // 1; its fragment must still be attached.
        MainActivity.tabStacks.remove(1);
        a.pageAdapter.remove(1);
        a.pageAdapter.notifyDataSetChanged();
        idle();
        assertTrue(a.pageAdapter.fragments.get(1).isAdded());
    }
}
