/*
 * Exercises BackUpActivity against external storage under Robolectric. Backup must copy notes kept
 * outside the app folder into it, update their rows, and zip the folder together with a database
 * copy. Restore must unpack the default zip, or one picked in a file chooser, and then restart
 * MainActivity. A damaged zip, a zip without the database copy, or blocked backup paths must end
 * in an error toast, with no success message, no restart and no change to notes or rows. Helpers
 * seed a note, tap a row, confirm a dialog, run the main looper and count rows through a new
 * connection.
 */
package com.teltano.businessnotes.activitys;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teltano.businessnotes.R;
import com.teltano.businessnotes.TestRows;
import com.teltano.businessnotes.database.DBLib;
import com.teltano.businessnotes.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackUpActivityTest {
    String storage = Environment.getExternalStorageDirectory().getPath();
    String appDir = storage + File.separator + "Notebook" + File.separator;
    /**
     * Default archive location: backup writes it, and restore reads it unless it is missing.
     */
    File zip = new File(storage, "businessnotes_backup.zip");
    DBLib db;
    /**
     * Id of the note seeded by the latest note() call.
     */
    int noteId;

    @Before
    public void setUp() {
        // The activity builds its paths from these two keys.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit()
                .putString("storagedirectory", storage).putString("appdirectory", appDir).commit();
        db = new DBLib(RuntimeEnvironment.getApplication());
        // tasks run in order on the main thread, each result posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A note whose text file holds text; inner 1 keeps it in the app folder, 0 at an absolute path */
    File note(String path, int inner, String text) throws Exception {
        // Each note sits under MainActivity.HOME_ID; a later call replaces noteId.
        noteId = TestRows.addFile(db, 2, "Meeting", MainActivity.HOME_ID, 1, 1);
        db.addNoteContent(noteId, 0, "", path, inner);
        // With inner 1 the stored path is relative to appDir, so "Notes/in.txt" is written to
        // appDir + "Notes/in.txt"; with 0 the path is used as given.
        File file = new File(inner == 1 ? appDir + path : path);
        // Creates any missing folders so FileWriter can open the file.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    static void idle() {
        // Advances the main looper by two seconds, running posted results and any toasts or
        // dialogs due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static BackUpActivity start() {
        return Robolectric.buildActivity(BackUpActivity.class).setup().visible().get();
    }

    /**
     * The id names the ripple wrapper, whose first child is the clickable row; idling afterwards
     * lets the click's dialog or task finish.
     */
    static void tap(BackUpActivity a, int ripple) {
        ((ViewGroup) a.findViewById(ripple)).getChildAt(0).performClick();
        idle();
    }

    static MaterialDialog confirm(String content) {
        // Checks the latest dialog's message before pressing its positive button.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(content, d.getContentView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The dialog shown after confirming, or the same one when nothing new opened.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Rows found by a fresh connection, as the restarted app opens it */
    int count(String query, String... args) {
        // The args fill the query's ? placeholders in order.
        DBLib fresh = new DBLib(RuntimeEnvironment.getApplication());
        Cursor c = fresh.getCursor(query, args);
        int n = c.getCount();
        c.close();
        fresh.closeDBLib();
        return n;
    }

    static void assertRestarted(BackUpActivity a) {
        // A restore counts as done only with the success toast and MainActivity as the next
        // started activity.
        assertEquals(a.getString(R.string.success_restore), ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void backupCopiesOutsideNotesInAndZipsFolderWithDatabase() throws Exception {
        note("Notes/in.txt", 1, "inside");
        // An absolute path under storage with inner 0, so this note lies outside the app folder.
        note(new File(storage, "Docs/out.txt").getPath(), 0, "outside");
        BackUpActivity a = start();
        tap(a, R.id.rv_backup);
        // The outside note makes backup ask first, with text_not_inner.
        confirm(a.getString(R.string.text_not_inner));

        String copy = "Notes" + File.separator + Utils.getCurrentMonth() + File.separator + "out.txt";
        assertEquals("outside", Utils.readNote(appDir + copy));
        // The row now points at the copy by a relative path and is marked inner.
        assertEquals(1, count("Select * from notes where inner = 1 and path = ?", copy));
        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) entries.add(e.getName());
        }
        // Entry names start with "/Notebook/", the app folder's own name, and the database copy
        // goes under DBbackup.
        assertTrue(entries.containsAll(List.of("/Notebook/DBbackup/database_backup.db3", "/Notebook/Notes/in.txt", "/Notebook/" + copy)));
        assertEquals(a.getString(R.string.success_backup), ShadowToast.getTextOfLatestToast());
        // A successful backup also fills the last-backup label.
        assertTrue(a.tvBackupLastTime.getText().toString().startsWith(a.getString(R.string.backup_last_time)));
    }

    @Test
    public void restoreBringsBackFolderAndDatabaseAndRestarts() throws Exception {
        File text = note("Notes/in.txt", 1, "inside");
        tap(start(), R.id.rv_backup);
        // Wipes the app folder and the note row, so only the restore can bring them back.
        Utils.deleteDir(appDir);
        db.fileDelete(noteId);

        BackUpActivity a = start();
        tap(a, R.id.rv_restore);
        confirm(a.getString(R.string.restore_dialog_content));
        assertEquals("inside", Utils.readNote(text.getPath()));
        // Counted through a new connection, which sees the restored database file.
        assertEquals(1, count("Select * from main where title = 'Meeting'"));
        assertRestarted(a);
    }

    @Test
    public void restoresFromZipPickedInFileChooser() throws Exception {
        File text = note("Notes/in.txt", 1, "inside");
        tap(start(), R.id.rv_backup);
        File picked = new File(storage, "Download/old.zip");
        picked.getParentFile().mkdirs();
        // Moving the archive away makes restore offer the file chooser instead.
        assertTrue(zip.renameTo(picked));
        // Deleted so that its text can only come back from old.zip.
        text.delete();

        // The chooser can list files only with read permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BackUpActivity a = start();
        tap(a, R.id.rv_restore);
        ListView files = confirm(a.getString(R.string.backup_not_exist_restore)).getListView();
        // Position 1 of the first listing leads to the folder holding old.zip; the click is
        // handled on the next idle.
        files.performItemClick(files.getChildAt(1), 1, 1);
        idle();
        files = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // old.zip is expected second in the new listing.
        assertEquals("old.zip", files.getAdapter().getItem(1).toString());
        files.performItemClick(files.getChildAt(1), 1, 1);
        idle();
        assertEquals("inside", Utils.readNote(text.getPath()));
        assertRestarted(a);
    }

    @Test
    public void restoreFromDamagedZipShowsErrorWithoutCrash() throws Exception {
        File text = note("Notes/in.txt", 1, "inside");
        tap(start(), R.id.rv_backup);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Keeps only the first half of the archive's bytes, so reading it fails partway.
        Files.write(zip.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        // each task's background work runs on a thread of its own, as on a device
        List<Throwable> uncaught = new ArrayList<>();
        // Each background job runs on a new thread and is joined at once, so jobs still run one
        // after another. An exception thrown on that thread is recorded here instead of reaching
        // the test.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    uncaught.add(e);
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });

        BackUpActivity a = start();
        tap(a, R.id.rv_restore);
        confirm(a.getString(R.string.restore_dialog_content));
        // Nothing may escape the background work; the failure has to be handled and shown as the
        // error toast.
        assertEquals(List.of(), uncaught);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.error)));
        // the notes stay, and no success is shown
        assertEquals("inside", Utils.readNote(text.getPath()));
        assertFalse(ShadowToast.showedToast(a.getString(R.string.success_restore)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void restoreOfZipWithoutDatabaseCopyShowsErrorAndNoRestart() throws Exception {
        note("Notes/in.txt", 1, "inside");
        // Zips the app folder alone into the default location, without the database copy that a
        // normal backup adds.
        assertTrue(BackUpActivity.zipFileAtPath(new File(appDir).getPath(), zip.getPath()));

        BackUpActivity a = start();
        tap(a, R.id.rv_restore);
        confirm(a.getString(R.string.restore_dialog_content));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.error)));
        assertFalse(ShadowToast.showedToast(a.getString(R.string.success_restore)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void failedBackupStepsChangeNothingAndStoreNoTime() throws Exception {
        String outside = note(new File(storage, "Docs/out.txt").getPath(), 0, "outside").getPath();
        // the copy's folder is a plain file, and the zip's path a folder
        File month = new File(appDir + "Notes" + File.separator + Utils.getCurrentMonth());
        month.getParentFile().mkdirs();
        // A plain file named like the month folder blocks the copy of the outside note.
        assertTrue(month.createNewFile());
        // A folder at the archive path blocks writing the zip.
        assertTrue(zip.mkdirs());

        BackUpActivity a = start();
        tap(a, R.id.rv_backup);
        confirm(a.getString(R.string.text_not_inner));
        // The outside note's row keeps its original absolute path and inner 0.
        assertEquals(1, count("Select * from notes where inner = 0 and path = ?", outside));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.error)));
        assertFalse(ShadowToast.showedToast(a.getString(R.string.success_backup)));
        // No last-backup time is stored after the failure.
        assertEquals("", a.sPref.getString("backuplasttime", ""));
    }
}
