/*
 * Drives a note's task list through its UI and checks what lands in the database. create() opens
 * the note with NoteTestBase.open(), builds a list in the dialog behind the floating button and
 * stores in list the name of the table that holds its tasks. Each test then works the list through
 * checkboxes, per-task dialogs and the popup menu of the item at adapter position 2, and reads the
 * result back with tasks(), the shown views or the latest toast. Call create() before tasks(),
 * task() or tap(), since they depend on list and on that item being present.
 */
package com.teltano.businessnotes.activitys;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rey.material.widget.CheckBox;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.database.DBLib;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NoteTaskListTest extends NoteTestBase {
    /**
     * Table name taken from the path column of the type-4 row in create(); it is null until
     * create() has run.
     */
    String list;

    /** The tasks in the database in order, "+" before a ticked one */
    List<String> tasks() {
        List<String> tasks = new ArrayList<>();
        // Uses its own connection rather than the base class's db and closes it before returning.
        DBLib db = new DBLib(RuntimeEnvironment.getApplication());
        // Rows come back in id order, so a reorder only shows here if the app rewrites row
        // contents or ids; a row with chek 1 and text "Bread" comes out as "+Bread".
        Cursor c = db.getCursor("Select * from " + list + " ORDER BY id");
        while (c.moveToNext()) tasks.add((c.getInt(c.getColumnIndex("chek")) == 1 ? "+" : "") + c.getString(c.getColumnIndex("text")));
        c.close();
        db.closeDBLib();
        return tasks;
    }

    View task(int n) {
        // Starting from the list item at position 2, it takes the first child of rl_task_list (a
        // LinearLayout) and then that layout's n-th child, counting from 0.
        return ((LinearLayout) ((ViewGroup) item(2).findViewById(R.id.rl_task_list)).getChildAt(0)).getChildAt(n);
    }

    MaterialDialog tap(int n) {
        ((ViewGroup) task(n).findViewById(R.id.rl_task)).getChildAt(0).performClick();
        return dialog();
    }

    void create(String... texts) {
        // Opens the activity afresh, which replaces a and controller.
        open();
        a.fabList.performClick();
        MaterialDialog d = dialog();
        RecyclerView titles = (RecyclerView) d.findViewById(R.id.rv_list_items_name);
        for (int i = 0; i < texts.length; i++) {
            if (i > 0) {
                ((ViewGroup) titles.getChildAt(i).findViewById(R.id.rv_click)).getChildAt(0).performClick();
                idle(100);
                // The new row is still empty at this point, and the OK button must be disabled
                // while it is.
                assertFalse(d.getActionButton(DialogAction.POSITIVE).isEnabled());
            }
            ((EditText) titles.getChildAt(i).findViewById(R.id.et_title)).setText(texts[i]);
        }
        ((EditText) d.findViewById(R.id.et_list_title)).setText("Errands");
        press(DialogAction.POSITIVE);
        // The note from setUpNote has only a type-0 row, so the first type-4 row is the list made
        // here.
        Cursor c = db.getCursor("Select path from notes where type = 4");
        c.moveToFirst();
        list = c.getString(0);
        c.close();
    }

    @Test
    public void createsTicksAndUnticks() {
        create("Milk", "Bread");
        assertEquals(List.of("Milk", "Bread"), tasks());
        assertEquals("Errands", ((TextView) item(2).findViewById(R.id.tv_text)).getText().toString());
        CheckBox box = task(1).findViewById(R.id.chb_task);
        box.setChecked(true);
        assertEquals(List.of("Milk", "+Bread"), tasks());
        box.setChecked(false);
        assertEquals(List.of("Milk", "Bread"), tasks());
    }

    @Test
    public void addsChangesMovesAndDeletesTasks() {
        create("Milk", "Bread");
        MaterialDialog d = tap(0);
        ((EditText) d.findViewById(R.id.et_task_text)).setText("Oat milk");
        press(DialogAction.POSITIVE);
        tap(0).findViewById(R.id.iv_down).performClick();
        assertEquals(List.of("Bread", "Oat milk"), tasks());
        tap(1).findViewById(R.id.iv_add).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.et_task_name)).setText("Eggs");
        d.findViewById(R.id.tv_add_on_top).performClick();
        assertEquals(List.of("Bread", "Eggs", "Oat milk"), tasks());
        tap(1).findViewById(R.id.iv_up).performClick();
        tap(2).findViewById(R.id.iv_remove).performClick();
        press(DialogAction.POSITIVE);
        menu(2, R.id.popup_menu_content_task_list_add_task);
        dialog().getInputEditText().setText("Tea");
        press(DialogAction.POSITIVE);
        assertEquals(List.of("Eggs", "Bread", "Tea"), tasks());
        assertEquals("Tea", ((TextView) task(2).findViewById(R.id.tv_task)).getText().toString());
    }

    @Test
    public void refusesEmptyTasksAndDeletingTheLastTask() {
        create("Milk");
        MaterialDialog d = tap(0);
        ((EditText) d.findViewById(R.id.et_task_text)).setText("");
        assertFalse(d.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertEquals(a.getString(R.string.task_not_be_empty), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.iv_remove).performClick();
        assertEquals(a.getString(R.string.task_must_contain_one_task), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.iv_add).performClick();
        dialog().findViewById(R.id.tv_add_on_bottom).performClick();
        assertEquals(a.getString(R.string.task_header_should_not_be_empty), ShadowToast.getTextOfLatestToast());
        // Closes the add dialog so that the next dialog() finds the one opened from the menu.
        dialog().dismiss();
        menu(2, R.id.popup_menu_content_task_list_add_task);
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        assertEquals(List.of("Milk"), tasks());
    }

    @Test
    public void taskListMenuChangesCaptionAndDeletesTheList() {
        create("Milk");
        menu(2, R.id.popup_menu_content_task_list_description);
        dialog().getInputEditText().setText("Shop");
        press(DialogAction.POSITIVE);
        assertEquals("Shop", ((TextView) item(2).findViewById(R.id.tv_text)).getText().toString());
        menu(2, R.id.popup_menu_content_task_list_delete);
        press(DialogAction.POSITIVE);
        // sqlite_master has no row with the list's table name, so deleting the list dropped its
        // table.
        Cursor c = db.getCursor("Select * from sqlite_master where name = '" + list + "'");
        assertEquals(0, c.getCount());
        c.close();
        assertTrue(a.recyclerAdapter.getItemCount() == 2);
    }
}
