/*
 * Records every text change in one EditText as an EditItem and replays those changes backwards or
 * forwards. EditTextChangeListener captures the replaced and inserted substrings of each change
 * and appends them to EditHistory, a list with a position cursor: entries before the cursor can be
 * undone, and entries from the cursor on can be redone. undo and redo rewrite the Editable while
 * mIsUndoOrRedo is set, so the watcher does not record their own changes. afterTextChanged copies
 * each resulting text into the first entry of the NoteActivity adapter's contents and sets save
 * state 1. setEditText must be called before undo or redo.
 */
package com.teltano.businessnotes.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import com.teltano.businessnotes.activitys.NoteActivity;
import com.teltano.businessnotes.items.EditItem;

import java.util.ArrayList;

public class TextViewUndoRedo {

    /**
     * True only while undo or redo is replacing text; the watcher checks it so that replacement is
     * not recorded as a new edit.
     */
    private boolean mIsUndoOrRedo = false;

    public EditHistory mEditHistory;

    private EditTextChangeListener mChangeListener;

    private EditText editText;

    NoteActivity activity;

    public TextViewUndoRedo(NoteActivity activity) {
        this.activity = activity;
        mEditHistory = new EditHistory();
        // -1 disables trimming, so the history grows without limit unless setMaxHistorySize is
        // called with a value of 0 or more.
        setMaxHistorySize(-1);
        mChangeListener = new EditTextChangeListener();
    }


    public void setEditText (EditText editText) {
        this.editText = editText;
        // Removing first keeps the listener from being registered twice when the same EditText is
        // set again.
        editText.removeTextChangedListener(mChangeListener);
        editText.addTextChangedListener(mChangeListener);
    }

    public void setMaxHistorySize(int maxHistorySize) {
        mEditHistory.setMaxHistorySize(maxHistorySize);
    }

    public boolean getCanUndo() {
        return mEditHistory.mmPosition > 0;
    }

    public void undo() {
        EditItem edit = mEditHistory.getPrevious();
        if (edit == null)
            return;

        Editable text = editText.getEditableText();

        // The edit inserted mmAfter at mmStart, so the range to restore runs from mmStart to
        // mmStart plus its length. Example: typing "abc" at offset 5 over nothing is recorded as
        // (5, "", "abc"), and undo replaces 5..8 with "" and leaves the cursor at 5.
        int start = edit.mmStart;
        int end = start + (edit.mmAfter != null?edit.mmAfter.length() : 0);

        mIsUndoOrRedo = true;
        text.replace(start, end, edit.mmBefore);
        mIsUndoOrRedo = false;

        // Every UnderlineSpan in the whole text is removed after the replacement, not only those
        // in the changed range.
        for (UnderlineSpan o : text.getSpans(0, text.length(), UnderlineSpan.class))
            text.removeSpan(o);

        // Puts the cursor right after the restored text.
        if (edit.mmBefore != null)
            start += edit.mmBefore.length();

        Selection.setSelection(text, start);
    }

    public boolean getCanRedo() {
        return mEditHistory.mmPosition < mEditHistory.mmHistory.size();
    }

    public void redo() {
        EditItem edit = mEditHistory.getNext();
        if (edit == null)
            return;

        Editable text = editText.getEditableText();

        int start = edit.mmStart;
        // Mirrors undo: the range holding mmBefore is replaced by mmAfter. For (5, "", "abc"),
        // redo replaces 5..5 with "abc" and puts the cursor at 8.
        int end = start + (edit.mmBefore != null?edit.mmBefore.length() : 0);

        mIsUndoOrRedo = true;
        text.replace(start, end, edit.mmAfter);
        mIsUndoOrRedo = false;

        for (UnderlineSpan o : text.getSpans(0, text.length(), UnderlineSpan.class))
            text.removeSpan(o);

        if (edit.mmAfter != null)
            start += edit.mmAfter.length();
        Selection.setSelection(text, start);
    }

    /**
     * Keeps the edits in order, with mmPosition marking the boundary between undoable and redoable
     * entries; 0 <= mmPosition <= mmHistory.size() holds after every method.
     */
    public  class EditHistory {

        public int mmPosition = 0;

        public int mmMaxHistorySize = -1;

        public ArrayList<EditItem> mmHistory = new ArrayList<>();

        private void clear() {
            mmPosition = 0;
            mmHistory.clear();
        }


        public void add(EditItem item) {
            // A new edit discards every redoable entry past the cursor, so redo is lost once the
            // user types after undoing.
            while(mmHistory.size() > mmPosition)
                mmHistory.remove(mmHistory.size()-1);
            mmHistory.add(item);
            mmPosition++;

            if(mmMaxHistorySize >= 0)
                trimHistory();
        }

        private void setMaxHistorySize(int maxHistorySize) {
            mmMaxHistorySize = maxHistorySize;
            if(mmMaxHistorySize >= 0)
                trimHistory();
        }

        private void trimHistory() {
            // Drops the oldest entries first and moves the cursor down with them. Example: with a
            // limit of 3, four entries and the cursor at 4 become three entries with the cursor at
            // 3; a cursor already at 0 would go negative and is clamped back to 0.
            while(mmHistory.size() > mmMaxHistorySize) {
                mmHistory.remove(0);
                mmPosition--;
            }
            if(mmPosition < 0)
                mmPosition = 0;
        }

        /**
         * Moves the cursor back first, so it returns the entry just before the old cursor
         * position; returns null when nothing is left to undo.
         */
        private EditItem getPrevious() {
            if(mmPosition == 0)
                return null;
            mmPosition--;
            return mmHistory.get(mmPosition);
        }

        /**
         * Returns the entry at the cursor and then advances past it; returns null when every entry
         * has already been redone.
         */
        private EditItem getNext() {
            if(mmPosition >= mmHistory.size())
                return null;

            EditItem item = mmHistory.get(mmPosition);
            mmPosition++;
            return item;
        }
    }

    private final class EditTextChangeListener implements TextWatcher {
        private String mBeforeChange;

        private String mAfterChange;

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            if(!mIsUndoOrRedo) {
                // Keeps the text about to be replaced, from start to start + count of the old
                // text; onTextChanged uses this value for the same change.
                mBeforeChange = s.toString().substring(start, start+count);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            if(!mIsUndoOrRedo)
            {
                // Takes the inserted text from the new content, and a replacement that leaves the
                // substring unchanged adds nothing to the history.
                mAfterChange = s.toString().substring(start, start + count);
                if(!mBeforeChange.equals(mAfterChange))
                    mEditHistory.add(new EditItem(start, mBeforeChange, mAfterChange));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Not guarded by mIsUndoOrRedo, so undo and redo also update the icon, store the text
            // in the first entry of recyclerAdapter.contents and set save state 1; nothing happens
            // when the text already equals that stored value.
            if (!s.toString().equals(activity.recyclerAdapter.contents.get(0).text)) {
                activity.setUndoRedoIcon();
                activity.recyclerAdapter.contents.get(0).text = s.toString();
                activity.setSaveState(1);
            }
        }
    }
}
