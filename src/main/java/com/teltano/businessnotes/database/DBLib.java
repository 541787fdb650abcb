/*
 * Stores and edits app data in one SQLite database opened through DBOpenHelper. It covers a "main"
 * table of items with title, parent, color, date and status, a "notes" table of content pieces
 * keyed by note_id, and per-item tables whose names callers pass in: grids with columns COLUMN_0
 * to COLUMN_n-1, and task lists with text and chek. Most write methods wrap execSQL and return
 * true when no exception was thrown. Grid column changes rebuild the table through a
 * table_name_new copy, and positional row inserts renumber ids so ascending id order is row order.
 */
package com.teltano.businessnotes.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBLib {
	/**
	 * The single open connection shared by every method; it is set in the constructor and released
	 * only by closeDBLib.
	 */
	SQLiteDatabase db;
	Context context;
	DBOpenHelper extdb;
	/**
	 * Opens the database at construction, so each method can run at once, and none can run after
	 * closeDBLib.
	 */
	public DBLib (Context context) {
		this.context = context;
		extdb = new DBOpenHelper(context, "dbBN.db3");
		db = extdb.openDataBase();
	}
	
    /**
     * Closes the shared connection; any later call on this instance operates on a closed database.
     */
    public void closeDBLib(){
    	db.close();
    }
	
	/**
	 * True only when the row whose id equals folder_id's parent value exists; a missing folder or
	 * a parent that matches no row gives a count of 0 and false.
	 */
	public boolean parentFolderIsExist(int folder_id){
        final Cursor c = db.rawQuery(
    		    "SELECT * FROM main WHERE id = (SELECT parent FROM main WHERE id = '" + String.valueOf(folder_id) + "')", null);
        int count = c.getCount();
		c.close();
		return (count > 0);
	}
	
	public long addFile (ContentValues cv) {
		return db.insert("main", null, cv);
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getCursor (String query) {
		return db.rawQuery(query, null);
	}

	public Cursor getCursor (String query, String... args) {
		return db.rawQuery(query, args);
	}
	
	public int getindex (Cursor cursor, String NAME) {
		return cursor.getColumnIndex(NAME);
	}
	
	/**
	 * Returns true whenever the statement runs, even if no row has this id; the title is bound as
	 * an argument, not spliced into the SQL.
	 */
	public boolean fileChangeTitle(int id, String title){
		boolean success = false;
		try {
			db.execSQL("UPDATE main SET title = ? WHERE id = '" + String.valueOf(id) + "'", new Object[]{title});
			success = true;
		} catch (Exception e) {}
		
		return success;
	}
	
	/**
	 * Only the parent column changes; no check is made here that the new parent exists (see
	 * parentFolderIsExist).
	 */
	public boolean fileChangeParent(int id, int id_new_parent){
		boolean success = false;
		try {
			db.execSQL("UPDATE main SET parent = '" + String.valueOf(id_new_parent) + "' WHERE id = '" + String.valueOf(id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	public boolean fileChangeColor(int id, int color){
		boolean success = false;
		try {
			db.execSQL("UPDATE main SET color = '" + String.valueOf(color) + "' WHERE id = '" + String.valueOf(id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	public boolean fileChangeDate(int id, long date){
		boolean success = false;
		try {
			db.execSQL("UPDATE main SET date = '" + String.valueOf(date) + "' WHERE id = '" + String.valueOf(id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	public boolean fileChangeStatus(int id, int status){
		boolean success = false;
		try {
			db.execSQL("UPDATE main SET status = '" + String.valueOf(status) + "' WHERE id = '" + String.valueOf(id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	public boolean fileDelete(int id){
		boolean success = false;
		try {
			db.execSQL("DELETE FROM main WHERE id = '" + String.valueOf(id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	/**
	 * Builds a notes row from the parts and inserts it; the new row id from the ContentValues
	 * overload is discarded.
	 */
	public void addNoteContent(int note_id, int type, String text, String path, int inner) {
		ContentValues cv = new ContentValues();
        cv.put("note_id", note_id);
        cv.put("type", type);
        cv.put("text", text);
        cv.put("path", path);
        cv.put("inner", inner);
        addNoteContent(cv);
	}

	public long addNoteContent(ContentValues cv) {
		return db.insert("notes", null, cv);
	}

	public boolean noteChangeText(int id, String text){
		boolean success = false;
		try {
			db.execSQL("UPDATE notes SET text = ? WHERE id = '" + String.valueOf(id) + "'", new Object[]{text});
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	public boolean noteChangePath(int id, String path){
		boolean success = false;
		try {
			db.execSQL("UPDATE notes SET path = ? WHERE id = '" + String.valueOf(id) + "'", new Object[]{path});
			success = true;
		} catch (Exception e) {}
		return success;
	}

	/**
	 * Also writes the exact statement to the debug log under tag "logs".
	 */
	public boolean noteChangeInner(int id, int inner){
		boolean success = false;
		try {
			db.execSQL("UPDATE notes SET inner = '" + String.valueOf(inner) + "' WHERE id = '" + String.valueOf(id) + "'");
			Log.d("logs", "UPDATE notes SET inner = '" + String.valueOf(inner) + "' WHERE id = '" + String.valueOf(id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}

	public boolean noteContentDelete(int id){
		boolean success = false;
		try {
			db.execSQL("DELETE FROM notes WHERE id = '" + String.valueOf(id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}
	
	/**
	 * Creates id plus column_count CHAR columns; with column_count 0 the table holds only id.
	 * Fails, returning false, if the table already exists.
	 */
	public boolean createNewTable(String table_name, int column_count){
		boolean success = false;
		
		try {
			db.execSQL("create table " + table_name + " (id integer primary key autoincrement" + getTableColumnQuery(column_count) + ");");
			success = true;
		} catch (Exception e) {}
		
		return success;
	}

	/**
	 * Removes column deleteColumn by copying every other column into a new table with one fewer
	 * column, then swapping it in under the old name.
	 */
	public boolean deleteColumn(String table_name, int columnCount, int deleteColumn){
		boolean success = false;

		try {
			int newColumnCount = columnCount-1;
			String tempTableName = table_name + "_new";
			db.execSQL("create table " + tempTableName + " (id integer primary key autoincrement" + getTableColumnQuery(newColumnCount) + ");");

			//prepare column query
			StringBuilder columnQuery = new StringBuilder();
			columnQuery.append("id"); //id
			int newTableColumnIndex = 0;
			// The new table has newColumnCount slots, and the source index skips deleteColumn. For
			// columnCount 4 and deleteColumn 1 the select list is id,COLUMN_0,COLUMN_2,COLUMN_3;
			// for the last column (3) the index never skips and COLUMN_3 is simply left out.
			for(int i=0;i<newColumnCount;i++){
				if(i == deleteColumn) newTableColumnIndex++;
				columnQuery.append(",COLUMN_");
				columnQuery.append(String.valueOf(newTableColumnIndex));
				newTableColumnIndex++;
			}
			// Columns are matched by position, so the select list order decides which old column
			// lands in each new slot.
			db.execSQL("INSERT INTO " + tempTableName + " SELECT " + columnQuery + " FROM " + table_name);
			db.execSQL("DROP TABLE " + table_name);
			db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + table_name);
			success = true;
		} catch (Exception e) {}

		return success;
	}

	/**
	 * Swaps column moveColumn with its neighbour: direct 1 swaps it with the next column, direct
	 * -1 with the previous one.
	 */
	public boolean moveColumn(String table_name, int columnCount, int moveColumn, int direct){
		boolean success = false;

		try {
			String tempTableName = table_name + "_new";
			db.execSQL("create table " + tempTableName + " (id integer primary key autoincrement" + getTableColumnQuery(columnCount) + ");");
			StringBuilder columnQuery = new StringBuilder();
			columnQuery.append("id");
			// Whichever of the pair comes first triggers the swap and i++ skips its partner. For
			// columnCount 4, moveColumn 1, direct 1 the list is
			// id,COLUMN_0,COLUMN_2,COLUMN_1,COLUMN_3. With moveColumn 2, direct -1, i = 1 triggers
			// the same list. If the swap reaches past the last column, COLUMN_columnCount does not
			// exist and the method returns false.
			for(int i=0;i<columnCount;i++){
				if(i == moveColumn || i == moveColumn+direct){
					// swap this column with the next one and skip it
					columnQuery.append(",COLUMN_");
					columnQuery.append(String.valueOf(i+1));
					columnQuery.append(",COLUMN_");
					columnQuery.append(String.valueOf(i));
					i++;
				}else {
					columnQuery.append(",COLUMN_");
					columnQuery.append(String.valueOf(i));
				}
			}
			db.execSQL("INSERT INTO " + tempTableName + " SELECT " + columnQuery + " FROM " + table_name);
			db.execSQL("DROP TABLE " + table_name);
			db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + table_name);
			success = true;
		} catch (Exception e) {}

		return success;
	}

	/**
	 * newColumn is the position of the inserted column. Old columns from that index on
	 * shift right by one; the new column is NULL except in row column_id.
	 */
	public boolean addNewColumn(String table_name, int columnCount, int newColumn, int column_id, String columnTextContent){
		boolean success = false;

		try {
			int newColumnCount = columnCount + 1;
			String tempTableName = table_name + "_new";
			db.execSQL("create table " + tempTableName + " (id integer primary key autoincrement" + getTableColumnQuery(newColumnCount) + ");");

			//prepare column query
			StringBuilder columnsQuery1 = new StringBuilder();
			columnsQuery1.append("id"); //id
			// Target list skips the new slot. For columnCount 3 and newColumn 1 it is
			// id,COLUMN_0,COLUMN_2,COLUMN_3, fed from old id,COLUMN_0,COLUMN_1,COLUMN_2.
			for(int i=0;i<newColumnCount;i++) {
				if (i != newColumn) {
					columnsQuery1.append(",COLUMN_");
					columnsQuery1.append(String.valueOf(i));
				}
			}

			// Selects every old column in order, id,COLUMN_0 to COLUMN_{columnCount-1}, to match
			// the target list above one for one.
			StringBuilder columnsQuery2 = new StringBuilder();
			columnsQuery2.append("id"); //id
			for(int i=0;i<newColumnCount-1;i++){
				columnsQuery2.append(",COLUMN_");
				columnsQuery2.append(String.valueOf(i));
			}

			// An explicit target list leaves the new column out of the insert, so it gets no
			// value.
			db.execSQL("INSERT INTO " + tempTableName + "(" + columnsQuery1 + ") SELECT " + columnsQuery2 + " FROM " + table_name);
			db.execSQL("DROP TABLE " + table_name);
			db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + table_name);

			// The single cell is written only after the rename, so it goes into the rebuilt table
			// under the original name.
			tableChangeCell(table_name, "COLUMN_" + String.valueOf(newColumn), column_id, columnTextContent);
			success = true;
		} catch (Exception e) {}

		return success;
	}

	/**
	 * Builds the column definitions appended after the id column, e.g. count 2 gives ",COLUMN_0
	 * CHAR,COLUMN_1 CHAR"; count 0 gives an empty string.
	 */
	String getTableColumnQuery (int count){
		StringBuilder query = new StringBuilder();
		for(int i=0;i<count;i++){
			query.append(",COLUMN_");
			query.append(String.valueOf(i));
			query.append(" CHAR");
		}
		return query.toString();
	}

	public boolean tableDeleteRow(String table_name, int row_id){
		boolean success = false;
		try {
			db.execSQL("DELETE FROM " + table_name + " WHERE id = '" + String.valueOf(row_id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}

	/**
	 * Swaps the ids of rows move_id and position_id, which swaps their places in id order. temp_id
	 * holds move_id's row while position_id takes move_id, so no row needs its id before it is
	 * free. No other row may already use temp_id.
	 */
	public boolean moveRow(String table_name, int move_id, int position_id){
		int temp_id = 9999999;
		boolean success = false;
		try {
			db.execSQL("UPDATE " + table_name + " SET id = '" + String.valueOf(temp_id) + "' WHERE id = '" + String.valueOf(move_id) + "'");
			db.execSQL("UPDATE " + table_name + " SET id = '" + String.valueOf(move_id) + "' WHERE id = '" + String.valueOf(position_id) + "'");
			db.execSQL("UPDATE " + table_name + " SET id = '" + String.valueOf(position_id) + "' WHERE id = '" + String.valueOf(temp_id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}

	/**
	 * With id above 0 a blank row is inserted so it takes id, and that row and every later one
	 * move up one id slot; otherwise a blank row is appended.
	 */
	public boolean addRowOnPosition(String table_name, int id, int columnCount){
		boolean success = false;
		try {
			if(id > 0) {
				int temp_id = 9999999;
				ContentValues cv = new ContentValues();
				for (int i = 0; i < columnCount; i++) {
					cv.put("COLUMN_" + String.valueOf(i), "");
				}
				// The new row has the highest id, so it is last in idList below.
				int id_added = (int) addRow(table_name, cv);

				//need to sort ids
				List<Integer> idList = new ArrayList<Integer>();
				final Cursor cursor = getCursor("Select * from "+table_name+" ORDER BY ID ASC");
				int index = 0;
				int index_break = 0;
				if(cursor.moveToFirst()){
					int idindex =  getindex(cursor, "id");
					do {
						int id_form_table = cursor.getInt(idindex);
						idList.add(id_form_table);
						// Remembers the list position of the target id; if id is absent,
						// index_break stays 0.
						if(id_form_table == id) index_break = index;
						index++;
					}while(cursor.moveToNext());
				}

				cursor.close();

				// Parks the target row on temp_id and gives its id to the new row, freeing
				// id_added for the shift below.
				db.execSQL("UPDATE " + table_name + " SET " + "id" + " = '" + String.valueOf(temp_id) + "' WHERE id = '" + String.valueOf(id) + "'");
				db.execSQL("UPDATE " + table_name + " SET " + "id" + " = '" + String.valueOf(id) + "' WHERE id = '" + String.valueOf(id_added) + "'");

				// Works from the end downward so each target id has already been freed. With ids
				// 1,2,3,4, id 2 and id_added 5, index_break is 1: row 4 becomes 5 and row 3
				// becomes 4. The parked row then becomes 3, leaving the new blank row at 2.
				for(int i = idList.size()-2;i>index_break;i--){
					db.execSQL("UPDATE " + table_name + " SET " + "id" + " = '" + String.valueOf(idList.get(i+1)) + "' WHERE id = '" + String.valueOf(idList.get(i)) + "'");
				}

				db.execSQL("UPDATE " + table_name + " SET " + "id" + " = '" + String.valueOf(idList.get(index_break+1)) + "' WHERE id = '" + String.valueOf(temp_id) + "'");
			}else {
				addRowToEnd(table_name, columnCount);
			}
			success = true;
		} catch (Exception e) {}
		return success;
	}

	/**
	 * Appends a row with an empty string in each of columnCount columns, so new cells read as ""
	 * and not NULL.
	 */
	public boolean addRowToEnd(String table_name, int columnCount){
		boolean success = false;
		try {
			ContentValues cv = new ContentValues();
			for (int i = 0; i < columnCount; i++) {
				cv.put("COLUMN_" + String.valueOf(i), "");
			}
			addRow(table_name, cv);
			success = true;
		} catch (Exception e) {}
		return success;
	}

	public boolean dropTable(String table_name){
		boolean success = false;
		try {
			db.execSQL("DROP TABLE IF EXISTS '" + table_name + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}

	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long addRow (String table_name, ContentValues cv) {
		return db.insert(table_name, null, cv);
	}

	/**
	 * The column name is spliced into the SQL while the text is bound as an argument.
	 */
	public boolean tableChangeCell(String table, String column, int id, String text){
		boolean success = false;
		try {
			db.execSQL("UPDATE " + table + " SET " + column + " = ? WHERE id = '" + String.valueOf(id) + "'", new Object[]{text});
			success = true;
		} catch (Exception e) {}
		return success;
	}

	public boolean createNewTaskList (String table_name){
		boolean success = false;
		try {
			// A task list holds id, the task text and chek, which taskListChangeCheck and the add
			// methods set (0 on insert).
			db.execSQL("create table " + table_name + " (id integer primary key autoincrement,text CHAR,chek INTEGER (1));");
			success = true;
		} catch (Exception e) {}
		return success;
	}

	public boolean taskListChangeCheck(String table, int id, int chek){
		boolean success = false;
		try {
			db.execSQL("UPDATE " + table + " SET chek = '" + String.valueOf(chek) + "' WHERE id = '" + String.valueOf(id) + "'");
			success = true;
		} catch (Exception e) {}
		return success;
	}

	public boolean taskListChangeText(String table, int id, String text){
		boolean success = false;
		try {
			db.execSQL("UPDATE " + table + " SET text = ? WHERE id = '" + String.valueOf(id) + "'", new Object[]{text});
			success = true;
		} catch (Exception e) {}
		return success;
	}

	/**
	 * Same id shifting as addRowOnPosition, but the inserted row carries the given text with chek
	 * 0. id 0 or below appends through addTaskToEnd.
	 */
	public boolean addTaskOnPosition(String table_name, int id, String text){
		boolean success = false;
		try {
			if(id > 0) {
				int temp_id = 9999999;
				ContentValues cv = new ContentValues();
				cv.put("chek",0);
				cv.put("text",text);
				int id_added = (int) addRow(table_name, cv);

				//need to sort ids
				List<Integer> idList = new ArrayList<Integer>();
				final Cursor cursor = getCursor("Select * from "+table_name+" ORDER BY ID ASC");
				int index = 0;
				int index_break = 0;
				if(cursor.moveToFirst()){
					int idindex =  getindex(cursor, "id");
					do {
						int id_form_table = cursor.getInt(idindex);
						idList.add(id_form_table);
						if(id_form_table == id) index_break = index;
						index++;
					}while(cursor.moveToNext());
				}

				cursor.close();

				// Parks the target task on temp_id and hands its id to the new task before
				// shifting later rows up one slot.
				db.execSQL("UPDATE " + table_name + " SET " + "id" + " = '" + String.valueOf(temp_id) + "' WHERE id = '" + String.valueOf(id) + "'");
				db.execSQL("UPDATE " + table_name + " SET " + "id" + " = '" + String.valueOf(id) + "' WHERE id = '" + String.valueOf(id_added) + "'");

				for(int i = idList.size()-2;i>index_break;i--){
					db.execSQL("UPDATE " + table_name + " SET " + "id" + " = '" + String.valueOf(idList.get(i+1)) + "' WHERE id = '" + String.valueOf(idList.get(i)) + "'");
				}
				db.execSQL("UPDATE " + table_name + " SET " + "id" + " = '" + String.valueOf(idList.get(index_break+1)) + "' WHERE id = '" + String.valueOf(temp_id) + "'");
			}else {
				addTaskToEnd(table_name, text);
			}
			success = true;
		} catch (Exception e) {}
		return success;
	}

	/**
	 * New tasks always start unchecked, with chek 0.
	 */
	public boolean addTaskToEnd(String table_name, String text){
		boolean success = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("chek",0);
			cv.put("text",text);
			addRow(table_name, cv);
			success = true;
		} catch (Exception e) {}
		return success;
	}
}
