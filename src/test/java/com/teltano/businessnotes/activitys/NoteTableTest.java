/*
 * Tests table entries of a note. Each table is an SQL table named "TABLE_" plus the id of its
 * content row; its first column is an id and the rest hold the cells, with the first stored row
 * acting as the header. create() builds a table through the dialog, and seed() stores one directly
 * and then opens the note. Either way the table shows at position 2. Tests click the shown cells
 * through cell() and tap(), then compare the stored data read by rows() and the cells on screen.
 */
package com.teltano.businessnotes.activitys;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.database.DBLib;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NoteTableTest extends NoteTestBase {
    /**
     * SQL name of the table under test, set either by create() from the content row's path or by
     * seed().
     */
    String table;

    /** The table's rows in the database, header first, cells joined by "," (a new connection: a cached "Select *" keeps old columns) */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        DBLib db = new DBLib(RuntimeEnvironment.getApplication());
        Cursor c = db.getCursor("Select * from " + table + " ORDER BY id");
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // Starts at 1 to skip the id column; a NULL cell is appended as "null", as in
            // "1,null,a".
            for (int i = 1; i < c.getColumnCount(); i++) row.append(i > 1 ? "," : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        db.closeDBLib();
        return rows;
    }

    /** A cell of the table as shown: row 0 is the header, column 0 the row numbers */
    TextView cell(int row, int column) {
        // The first child of rl_table scrolls the TableLayout, whose children are the TableRows.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) item(2).findViewById(R.id.rl_table)).getChildAt(0);
        return (TextView) ((TableRow) ((TableLayout) scroll.getChildAt(0)).getChildAt(row)).getChildAt(column);
    }

    /**
     * Clicks a cell and returns the dialog the click opened, whose content depends on whether a
     * header, a row number or a value was tapped.
     */
    MaterialDialog tap(int row, int column) {
        cell(row, column).performClick();
        return dialog();
    }

    /** Creates "Item, Price" with two rows through the table dialog */
    void create() {
        open();
        a.fabTable.performClick();
        MaterialDialog d = dialog();
        // rv_list_items_name holds one title field per column.
        RecyclerView titles = (RecyclerView) d.findViewById(R.id.rv_list_items_name);
        ((EditText) titles.getChildAt(0).findViewById(R.id.et_title)).setText("Item");
        ((ViewGroup) titles.getChildAt(1).findViewById(R.id.rv_click)).getChildAt(0).performClick();
        idle(100);
        assertFalse(d.getActionButton(DialogAction.POSITIVE).isEnabled());
        ((EditText) titles.getChildAt(1).findViewById(R.id.et_title)).setText("Price");
        // One fewer row, which leaves two data rows.
        d.findViewById(R.id.rv_row_minus).performClick();
        ((EditText) d.findViewById(R.id.et_list_title)).setText("Costs");
        press(DialogAction.POSITIVE);
        // The created content row is type 3: its path holds the SQL table name and its text holds
        // the caption.
        Cursor c = db.getCursor("Select path, text from notes where type = 3");
        c.moveToFirst();
        table = c.getString(0);
        assertEquals("Costs", c.getString(1));
        c.close();
    }

    @Test
    public void createsTableWithColumnNamesAndRows() {
        create();
        // Cells created by the dialog are stored as empty strings, so they read "," rather than
        // "null".
        assertEquals(List.of("Item,Price", ",", ","), rows());
        assertEquals("Price", cell(0, 2).getText().toString());
        // Column 0 shows row numbers starting at 1.
        assertEquals("2", cell(2, 0).getText().toString());
        assertEquals("Costs", ((TextView) item(2).findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void changesCellWithCalculatorSumCopyAndClear() {
        create();
        MaterialDialog d = tap(1, 2);
        ((EditText) d.findViewById(R.id.et_cell)).setText("4");
        press(DialogAction.POSITIVE);
        d = tap(2, 2);
        d.findViewById(R.id.iv_calc).performClick();
        // The calculator writes its result, 2×3 = 6, straight into the cell field.
        for (int id : new int[]{R.id.tv_2, R.id.tv_multy, R.id.tv_3, R.id.tv_equal}) d.findViewById(id).performClick();
        assertEquals("6", ((EditText) d.findViewById(R.id.et_cell)).getText().toString());
        press(DialogAction.POSITIVE);
        assertEquals(List.of("Item,Price", ",4", ",6"), rows());
        assertEquals("6", cell(2, 2).getText().toString());

        d = tap(2, 2);
        d.findViewById(R.id.iv_sum).performClick();
        EditText et = (EditText) d.findViewById(R.id.et_cell);
        // Sum above adds only the cells above this one, 4, written as the double "4.0"; sum all
        // gives 4 + 6 = "10.0".
        d.findViewById(R.id.tv_sum_above).performClick();
        assertEquals("4.0", et.getText().toString());
        d.findViewById(R.id.tv_sum_all).performClick();
        assertEquals("10.0", et.getText().toString());
        d.findViewById(R.id.iv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("10.0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Cancel empties the field, and positive then stores an empty cell.
        d.findViewById(R.id.iv_cancel).performClick();
        assertEquals("", et.getText().toString());
        press(DialogAction.POSITIVE);
        assertEquals(List.of("Item,Price", ",4", ","), rows());
    }

    /** A table as the app stores it: header "Item,Price", rows "a,1" and "b,2" (or only the first) */
    void seed(int rows) {
        ContentValues cv = new ContentValues();
        cv.put("note_id", noteId);
        cv.put("type", 3);
        cv.put("text", "");
        cv.put("path", "");
        cv.put("inner", 1);
        // addNoteContent returns the new row id, which names the table; substring(6) strips
        // "TABLE_" to recover the id for noteChangePath.
        table = "TABLE_" + db.addNoteContent(cv);
        db.noteChangePath(Integer.parseInt(table.substring(6)), table);
        db.createNewTable(table, 2);
        String[][] cells = {{"Item", "Price"}, {"a", "1"}, {"b", "2"}};
        // i runs from 0 to rows inclusive, storing the header plus that many data rows; seed(2)
        // stores three rows.
        for (int i = 0; i <= rows; i++) {
            cv = new ContentValues();
            cv.put("COLUMN_0", cells[i][0]);
            cv.put("COLUMN_1", cells[i][1]);
            db.addRow(table, cv);
        }
        open();
    }

    @Test
    public void addsMovesAndDeletesRows() {
        seed(2);
        // Down on "a" swaps it with "b": order b, a.
        tap(1, 0).findViewById(R.id.iv_down).performClick();
        assertEquals(List.of("Item,Price", "b,2", "a,1"), rows());
        tap(1, 0).findViewById(R.id.iv_add).performClick();
        // Adding at the bottom of row 1 puts a blank row between "b" and "a".
        dialog().findViewById(R.id.tv_add_on_bottom).performClick();
        assertEquals(List.of("Item,Price", "b,2", ",", "a,1"), rows());
        // Row 3 is now "a", and up moves it above the blank row.
        tap(3, 0).findViewById(R.id.iv_up).performClick();
        assertEquals(List.of("Item,Price", "b,2", "a,1", ","), rows());
        // Removing row 1 ("b") asks for confirmation before deleting.
        tap(1, 0).findViewById(R.id.iv_remove).performClick();
        press(DialogAction.POSITIVE);
        assertEquals(List.of("Item,Price", "a,1", ","), rows());
        menu(2, R.id.popup_menu_content_table_add_row);
        // The menu action appends a blank row at the end, and the shown numbering grows to 3.
        assertEquals(List.of("Item,Price", "a,1", ",", ","), rows());
        assertEquals("3", cell(3, 0).getText().toString());
    }

    @Test
    public void addsRenamesMovesAndDeletesColumns() {
        seed(2);
        MaterialDialog d = tap(0, 1);
        ((EditText) d.findViewById(R.id.et_column_name)).setText("Name");
        // The first column's header is renamed from "Item" to "Name".
        press(DialogAction.POSITIVE);
        tap(0, 1).findViewById(R.id.iv_right).performClick();
        // Moving "Name" right swaps the whole column with "Price", cells included.
        assertEquals(List.of("Price,Name", "1,a", "2,b"), rows());
        tap(0, 2).findViewById(R.id.iv_add).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.et_column_name)).setText("Qty");
        d.findViewById(R.id.tv_add_on_left).performClick();
        // "Qty" goes left of "Name"; its new cells are NULL, read as "null", unlike the empty
        // strings from create().
        assertEquals(List.of("Price,Qty,Name", "1,null,a", "2,null,b"), rows());
        tap(0, 1).findViewById(R.id.iv_remove).performClick();
        // Removing column 1 ("Price") needs the confirmation.
        press(DialogAction.POSITIVE);
        menu(2, R.id.popup_menu_content_table_add_column);
        dialog().getInputEditText().setText("Note");
        press(DialogAction.POSITIVE);
        // The menu adds "Note" as the last column, again with NULL cells.
        assertEquals(List.of("Qty,Name,Note", "null,a,null", "null,b,null"), rows());
        assertEquals("Note", cell(0, 3).getText().toString());
    }

    @Test
    public void refusesEmptyColumnTitlesAndFewerThanOneRow() {
        seed(1);
        a.fabTable.performClick();
        MaterialDialog d = dialog();
        // The new-table dialog opens with positive disabled.
        assertFalse(d.getActionButton(DialogAction.POSITIVE).isEnabled());
        // Three minus presses stop at a count of 1, and a toast explains why.
        for (int i = 0; i < 3; i++) d.findViewById(R.id.rv_row_minus).performClick();
        assertEquals("1", ((TextView) d.findViewById(R.id.tv_row_count)).getText().toString());
        assertEquals(a.getString(R.string.table_must_contain_one_row), ShadowToast.getTextOfLatestToast());
        d.dismiss();

        d = tap(0, 1);
        ((EditText) d.findViewById(R.id.et_column_name)).setText("");
        // Emptying a header disables positive and shows a toast.
        assertFalse(d.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertEquals(a.getString(R.string.column_header_should_not_be_empty), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.iv_add).performClick();
        // Adding a column beside that header while its name is empty shows the same toast.
        dialog().findViewById(R.id.tv_add_on_right).performClick();
        assertEquals(a.getString(R.string.column_header_should_not_be_empty), ShadowToast.getTextOfLatestToast());
        dialog().dismiss();
        // Removing the only data row is refused with a toast, and no confirmation dialog opens.
        tap(1, 0).findViewById(R.id.iv_remove).performClick();
        assertEquals(a.getString(R.string.table_must_contain_one_row), ShadowToast.getTextOfLatestToast());
        // None of the refused actions changed the stored table.
        assertEquals(List.of("Item,Price", "a,1"), rows());
    }

    @Test
    public void menuExportsToXlsOffersToOpenItChangesCaptionAndDeletes() throws Exception {
        seed(2);
        menu(2, R.id.popup_menu_content_table_save_as_xls);
        // The export writes Tables/<table>.xls, and the dialog text ends with that path.
        File xls = new File(dir + "Tables/" + table + ".xls");
        assertTrue(dialog().getContentView().getText().toString().endsWith(xls.getPath()));
        // jxl's getCell takes the column first and then the row: (1,0) is the header "Price" and
        // (0,2) is "b".
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        assertEquals("Price", sheet.getCell(1, 0).getContents());
        assertEquals("b", sheet.getCell(0, 2).getContents());
        // Positive opens the file with ACTION_VIEW and the Excel MIME type.
        press(DialogAction.POSITIVE);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(xls), open.getData());
        assertEquals("application/vnd.ms-excel", open.getType());

        menu(2, R.id.popup_menu_content_table_description);
        dialog().getInputEditText().setText("Costs");
        press(DialogAction.POSITIVE);
        assertEquals("Costs", ((TextView) item(2).findViewById(R.id.tv_text)).getText().toString());
        menu(2, R.id.popup_menu_content_table_delete);
        press(DialogAction.POSITIVE);
        // Deleting drops the SQL table itself, so sqlite_master lists no table by that name.
        Cursor c = db.getCursor("Select * from sqlite_master where name = '" + table + "'");
        assertEquals(0, c.getCount());
        c.close();
        // Besides the table, the content row is removed from the adapter, which is left with two
        // items.
        assertEquals(2, a.recyclerAdapter.getItemCount());
    }
}
