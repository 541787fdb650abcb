/*
 * Backs up and restores the app's data, which is the SQLite database file plus the app folder, as
 * one zip in the storage folder. onCreate reads the folder paths from shared preferences into
 * static fields that every inner task reads. A backup runs SaveInner (optional, copies outside
 * notes into the app folder), then BackUpDB (copies the database into the app folder), then BackUp
 * (zips the app folder and records the time). A restore runs Restore (unzips into a staging folder
 * and swaps it in for the app folder), then RestoreDB (copies the database back and restarts the
 * app). Each task starts the next from onPostExecute; one progress dialog spans the chain, and a
 * failed step closes it and ends the chain.
 */
package com.teltano.businessnotes.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltano.businessnotes.R;
import com.teltano.businessnotes.database.DBLib;
import com.teltano.businessnotes.items.ContentItem;
import com.teltano.businessnotes.utils.Utils;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.balysv.materialripple.MaterialRippleLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackUpActivity extends AppCompatActivity implements FileChooserDialog.FileCallback {
    /**
     * These paths are static so the inner task classes read the same values. onCreate sets them
     * each time the activity is created, and onFileSelection can replace BACKUP_PATH. copyDataBase
     * and SaveInner append names directly to APP_FOLDER, so those paths assume APP_FOLDER ends
     * with a separator.
     */
    private static String APP_FOLDER;
    private static String BACKUP_PATH;
    private static String DB_FOLDER;
    private static String DB_PATH;
    private static String STORAGE_FOLDER;
    MaterialRippleLayout rvBackup;
    MaterialRippleLayout rvRestore;
    Toolbar toolbar;
    TextView tvBackup;
    TextView tvBackupLastTime;
    TextView tvRestore;
    /**
     * This field is null while no dialog is showing. showProgressDialog sets it;
     * hideProgressDialog and the delayed success runnables clear it. BackUpDB checks it so that it
     * does not open a second dialog after SaveInner.
     */
    MaterialDialog progressDialog;
    SharedPreferences sPref;
    public DBLib dblib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        this.sPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        this.dblib = new DBLib(this);
        // With no stored value the default is empty, so BACKUP_PATH becomes a separator followed
        // by businessnotes_backup.zip, which is a file at the filesystem root.
        STORAGE_FOLDER = this.sPref.getString("storagedirectory", "");
        BACKUP_PATH = STORAGE_FOLDER + File.separator + "businessnotes_backup.zip";
        APP_FOLDER = this.sPref.getString("appdirectory", "");
        // The databases folder is taken from the path Android gives for dbBN.db3, with a separator
        // added. copyDataBase creates that folder if it is missing.
        DB_FOLDER = getDatabasePath("dbBN.db3").getParent() + File.separator;
        DB_PATH = DB_FOLDER + "dbBN.db3";
        initToolbar();
        initView();
    }

    private void initToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        this.toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackUpActivity.this.finish();
            }
        });
        setTitle(getString(R.string.drawer_menu_backup));
    }

    private void initView() {
        this.rvBackup = (MaterialRippleLayout) findViewById(R.id.rv_backup);
        this.rvRestore = (MaterialRippleLayout) findViewById(R.id.rv_restore);
        this.tvBackup = (TextView) findViewById(R.id.tv_backup);
        this.tvRestore = (TextView) findViewById(R.id.tv_restore);
        this.tvBackupLastTime = (TextView) findViewById(R.id.tv_backup_last_time);
        // The path is added on a new line after each label's existing text.
        this.tvBackup.append("\n" + BACKUP_PATH);
        this.tvRestore.append("\n" + BACKUP_PATH);
        File backup = new File(BACKUP_PATH);
        String last_time = this.sPref.getString("backuplasttime", "");
        // An existing zip shows the saved time when one was recorded by BackUp, and the generic
        // exists text when none was.
        if (backup.exists()) {
            this.tvBackupLastTime.setTextColor(ContextCompat.getColor(this, R.color.green));
            this.tvBackupLastTime.setText(!last_time.equals("") ? getString(R.string.backup_last_time) + " " + last_time : getString(R.string.backup_exist));
        } else {
            this.tvBackupLastTime.setTextColor(ContextCompat.getColor(this, R.color.red));
            this.tvBackupLastTime.setText(getText(R.string.backup_no_exist));
        }
        this.rvBackup.setRippleColor(ContextCompat.getColor(this, R.color.colorAccent));
        this.rvBackup.setRippleBackground(Utils.getColorLighter(ContextCompat.getColor(this, R.color.colorAccent), 0.9f));
        this.rvRestore.setRippleColor(ContextCompat.getColor(this, R.color.colorAccent));
        this.rvRestore.setRippleBackground(Utils.getColorLighter(ContextCompat.getColor(this, R.color.colorAccent), 0.9f));
        this.rvBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collect notes that are not stored inside the app folder yet
                List<ContentItem> itemList = new ArrayList<>();
                Cursor c = BackUpActivity.this.dblib.getCursor("Select * from notes where inner = '" + String.valueOf(0) + "' AND type = '" + String.valueOf(0) + "'");
                if (c.moveToFirst()) {
                    // Column indexes are looked up once, before the loop.
                    int id = BackUpActivity.this.dblib.getindex(c, "id");
                    int path = BackUpActivity.this.dblib.getindex(c, "path");
                    do {
                        // Only id and path come from the cursor. The other constructor arguments
                        // are fixed values.
                        ContentItem item = new ContentItem(BackUpActivity.this, c.getInt(id), 0, "", c.getString(path), 0, 0);
                        itemList.add(item);
                    } while (c.moveToNext());
                }
                // The cursor is closed before any task starts.
                c.close();
                // With no such notes, the backup goes straight to the database copy. Otherwise the
                // user chooses whether to move the notes first.
                if (itemList.size() == 0) {
                    BackUpDB backUpDB = new BackUpDB();
                    backUpDB.execute();
                } else {
                    BackUpActivity.this.dialogSaveInner(itemList);
                }
            }
        });
        this.rvRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackUpActivity.this.dialogRestore();
            }
        });
    }

    public void dialogSaveInner(final List<ContentItem> itemList) {
        // Both buttons lead to BackUpDB. Yes runs SaveInner first, which starts BackUpDB when it
        // finishes.
        new MaterialDialog.Builder(this).theme(Theme.LIGHT).title(R.string.attention).content(R.string.text_not_inner).positiveText(R.string.yes).negativeText(R.string.no).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                SaveInner saveInner = new SaveInner(itemList);
                saveInner.execute();
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                BackUpDB backUpDB = new BackUpDB();
                backUpDB.execute();
            }
        }).show();
    }

    public void dialogRestore() {
        File backup = new File(BACKUP_PATH);
        // If no zip is at BACKUP_PATH, the user is offered a file chooser to pick one instead.
        if (backup.exists()) {
            new MaterialDialog.Builder(this).theme(Theme.LIGHT).title(getString(R.string.attention)).content(getString(R.string.restore_dialog_content)).positiveText(R.string.yes).negativeText(R.string.no).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    Restore restore = new Restore();
                    restore.execute();
                }
            }).show();
        } else {
            new MaterialDialog.Builder(this).theme(Theme.LIGHT).title(getString(R.string.attention)).content(getString(R.string.backup_not_exist_restore)).positiveText(R.string.yes).negativeText(R.string.no).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // This activity implements FileChooserDialog.FileCallback, so the chosen file
                    // arrives in onFileSelection.
                    new FileChooserDialog.Builder(BackUpActivity.this).mimeType("application/zip").show();
                }
            }).show();
        }
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // BACKUP_PATH is static, so until onCreate runs again, later backups in this screen also
        // write to the chosen file. The labels from initView still show the old path.
        BACKUP_PATH = file.getPath();
        Restore restore = new Restore();
        restore.execute();
    }

    /**
     * Copies DBbackup/database_backup.db3 from the app folder over DB_PATH, creating the databases
     * folder if it is absent. An IOException reaches the caller, RestoreDB.
     */
    private void copyDataBase() throws IOException {
        String db_path = APP_FOLDER + "DBbackup" + File.separator + "database_backup.db3";
        InputStream inputStream = new FileInputStream(db_path);
        InputStream inStream = new BufferedInputStream(inputStream);
        File dbDir = new File(DB_FOLDER);
        // mkdir creates only the last folder level, so the parent of DB_FOLDER must already exist.
        if (!dbDir.exists()) {
            dbDir.mkdir();
        }
        OutputStream outStream = new BufferedOutputStream(new FileOutputStream(DB_PATH));
        byte[] buffer = new byte[1024];
        while (true) {
            int length = inStream.read(buffer);
            if (length > 0) {
                outStream.write(buffer, 0, length);
            } else {
                outStream.flush();
                outStream.close();
                inputStream.close();
                inStream.close();
                return;
            }
        }
    }

    /**
     * Zips a file or a whole folder tree into toLocation. It returns true on success, or false
     * after printing the stack trace for any exception. For a folder, entry names are relative to
     * the folder's parent, so they start with the folder's own name. For example, source
     * /sdcard/BN has parent /sdcard of length 7, so /sdcard/BN/Notes/a.txt becomes entry
     * /BN/Notes/a.txt.
     */
    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        File sourceFile = new File(sourcePath);
        try {
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            if (sourceFile.isDirectory()) {
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte[] data = new byte[2048];
                FileInputStream fi = new FileInputStream(sourcePath);
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                // A single file is stored under its last path segment alone.
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                while (true) {
                    int count = origin.read(data, 0, 2048);
                    if (count == -1) {
                        break;
                    }
                    out.write(data, 0, count);
                }
            }
            // Closing the ZipOutputStream writes the zip's central directory. Without this step
            // the archive cannot be read back.
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Entry names are relative to the parent of the zipped root folder
    private static void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {
        // listFiles returns null for a folder it cannot read. The loop then throws
        // NullPointerException, which zipFileAtPath catches and turns into false.
        File[] fileList = folder.listFiles();
        for (File file : fileList) {
            if (!file.isDirectory()) {
                byte[] data = new byte[2048];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                while (true) {
                    int count = origin.read(data, 0, 2048);
                    if (count == -1) {
                        break;
                    }
                    out.write(data, 0, count);
                }
                origin.close();
            } else {
                // The same basePathLength is passed down, so nested files keep their full path
                // below the root's parent.
                zipSubFolder(out, file, basePathLength);
            }
        }
    }

    /**
     * Splits only on "/". For example, /a/b/c.txt gives c.txt, and a/ gives a. A string made only
     * of slashes splits to an empty array, which gives an empty result.
     */
    public static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        if (segments.length == 0) {
            return "";
        }
        return segments[segments.length - 1];
    }

    /**
     * Extracts every entry under targetPath and creates folders as needed. Before any entry is
     * written, the entry's canonical path must equal the target folder or start with it plus a
     * separator. Otherwise an IOException stops the extraction, and entries already written stay
     * on disk. The separator in basePrefix means that with target /x/t, a resolved path /x/tmp/f
     * fails the check while /x/t/f passes.
     */
    public static void unzip(String zipPath, String targetPath) throws IOException {
        File dir;
        File zipFile = new File(zipPath);
        File targetDirectory = new File(targetPath);
        String basePath = new File(targetDirectory, ".").getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                ZipEntry ze = zis.getNextEntry();
                if (ze == null) {
                    break;
                }
                // An entry name with a leading separator, as zipSubFolder writes them, still
                // resolves inside targetDirectory, because File joins the parent and child.
                File file = new File(targetDirectory, ze.getName());
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    dir = file;
                } else {
                    dir = file.getParentFile();
                }
                // A missing parent folder is created here, including the target folder itself on
                // the first entry.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (!ze.isDirectory()) {
                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        while (true) {
                            int count = zis.read(buffer);
                            if (count != -1) {
                                fout.write(buffer, 0, count);
                            } else {
                                break;
                            }
                        }
                    } finally {
                        fout.close();
                    }
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * Runs only when the user agrees to move notes stored outside the app folder. It opens the
     * progress dialog that the later backup tasks reuse.
     */
    public class SaveInner extends AsyncTask<Void, Integer, Void> {
        List<ContentItem> itemList;

        public SaveInner(List<ContentItem> itemList) {
            this.itemList = itemList;
        }

        @Override
        protected void onPreExecute() {
            BackUpActivity.this.showProgressDialog();
        }

        // Copies each outside note into the app folder and points the database at the copy
        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (ContentItem item : this.itemList) {
                    File file = new File(item.path);
                    // Copies go to Notes/<current month> inside the app folder. The database
                    // receives this relative path, not the absolute one.
                    String dir = "Notes" + File.separator + Utils.getCurrentMonth();
                    String dir_path = BackUpActivity.APP_FOLDER + dir;
                    File directory = new File(dir_path);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    // On a name clash, getNoteCopyName supplies a numbered name. The original file
                    // is left where it is.
                    String noteCopyName = Utils.fileExists(dir_path + File.separator + file.getName()) ? BackUpActivity.this.getNoteCopyName(file.getName()) : file.getName();
                    // A copy that cannot be written leaves the note where it is. The first exception
                    // ends the loop. Notes handled before it keep their new path and inner = 1.
                    if (!BackUpActivity.this.saveNote(dir_path + File.separator + noteCopyName, Utils.readNote(item.path))) {
                        throw new IOException("Cannot write " + noteCopyName);
                    }
                    BackUpActivity.this.dblib.noteChangePath(item.id, dir + File.separator + noteCopyName);
                    BackUpActivity.this.dblib.noteChangeInner(item.id, 1);
                }
                return null;
            } catch (Exception e) {
                // doInBackground returns null on both paths, so onPostExecute starts BackUpDB even
                // after a failed copy, and the backup goes ahead with the remaining notes unmoved.
                BackUpActivity.this.showError();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void res) {
            BackUpDB backUpDB = new BackUpDB();
            backUpDB.execute();
        }
    }

    public class BackUpDB extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // After SaveInner the dialog is already showing, so only a direct start from the click
            // or the No button opens one here.
            if (BackUpActivity.this.progressDialog == null) {
                BackUpActivity.this.showProgressDialog();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // This two-argument form adds the separator itself, unlike the concatenated paths
                // elsewhere in this class.
                File directory = new File(BackUpActivity.APP_FOLDER, "DBbackup");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String inFileName = BackUpActivity.DB_PATH;
                File dbFile = new File(inFileName);
                FileInputStream fis = new FileInputStream(dbFile);
                // The copy sits inside the app folder, so the zip made next includes it. After a
                // restore, copyDataBase reads it from this same place.
                String outFileName = directory.getPath() + File.separator + "database_backup.db3";
                OutputStream output = new FileOutputStream(outFileName);
                byte[] buffer = new byte[1024];
                while (true) {
                    int length = fis.read(buffer);
                    if (length > 0) {
                        output.write(buffer, 0, length);
                    } else {
                        output.flush();
                        output.close();
                        fis.close();
                        return true;
                    }
                }
            } catch (Exception e) {
                BackUpActivity.this.showError();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // Without the database copy no backup is made.
            if (!res) {
                BackUpActivity.this.hideProgressDialog();
                return;
            }
            BackUp backUp = new BackUp();
            backUp.execute();
        }
    }

    /**
     * Has no onPreExecute and relies on the dialog that an earlier task in the chain opened.
     */
    public class BackUp extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Drop a trailing separator so the folder itself is zipped
                String zipPath = BackUpActivity.APP_FOLDER.substring(BackUpActivity.APP_FOLDER.length() - 1).equals(File.separator) ? BackUpActivity.APP_FOLDER.substring(0, BackUpActivity.APP_FOLDER.length() - 1) : BackUpActivity.APP_FOLDER;
                // onPostExecute records the time only when the zip was written.
                if (BackUpActivity.zipFileAtPath(zipPath, BackUpActivity.BACKUP_PATH)) {
                    return true;
                }
                BackUpActivity.this.showError();
            } catch (Exception e) {
                BackUpActivity.this.showError();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (!res) {
                BackUpActivity.this.hideProgressDialog();
                return;
            }
            String last_time = Utils.getTimeFromFormat(Calendar.getInstance().getTimeInMillis(), "yyyy-MM-dd HH:mm");
            // commit writes the time at once. initView reads this key the next time the screen
            // opens.
            BackUpActivity.this.sPref.edit().putString("backuplasttime", last_time).commit();
            BackUpActivity.this.tvBackupLastTime.setTextColor(ContextCompat.getColor(BackUpActivity.this, R.color.green));
            BackUpActivity.this.tvBackupLastTime.setVisibility(View.VISIBLE);
            BackUpActivity.this.tvBackupLastTime.setText(BackUpActivity.this.getString(R.string.backup_last_time) + " " + last_time);
            // onPostExecute runs on the main thread, so this Handler posts there. The dialog stays
            // one second before it closes and the success toast appears.
            if (BackUpActivity.this.progressDialog != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BackUpActivity.this.progressDialog.dismiss();
                        BackUpActivity.this.progressDialog = null;
                        Toast.makeText(BackUpActivity.this.getBaseContext(), BackUpActivity.this.getString(R.string.success_backup), Toast.LENGTH_SHORT).show();
                    }
                }, 1000L);
            }
        }
    }

    class Restore extends AsyncTask<Void, Integer, Boolean> {
        public Restore() {
        }

        @Override
        protected void onPreExecute() {
            BackUpActivity.this.showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The zip is extracted into a staging folder in the storage folder first. Entries
                // carry the app folder's own name, so the app folder is deleted only once that
                // folder was extracted, and the extracted one then takes its place.
                File staging = new File(BackUpActivity.STORAGE_FOLDER, "businessnotes_restore");
                // The staging folder is passed to Utils.deleteDir before extraction, and the
                // result is not checked.
                Utils.deleteDir(staging.getPath());
                BackUpActivity.unzip(BackUpActivity.BACKUP_PATH, staging.getPath());
                // File drops a trailing separator, so an APP_FOLDER of /sdcard/BN/ names BN.
                // Entries written as /BN/... land in staging/BN, which is where this looks.
                File restored = new File(staging, new File(BackUpActivity.APP_FOLDER).getName());
                // Because of the && short-circuit, the app folder is deleted only when the zip
                // held a folder of that name.
                boolean delete = restored.isDirectory() && Utils.deleteDir(BackUpActivity.APP_FOLDER);
                // The staging folder is removed only after the move succeeds.
                if (delete && restored.renameTo(new File(BackUpActivity.APP_FOLDER))) {
                    Utils.deleteDir(staging.getPath());
                    return true;
                }
                // Reached when the folder was missing from the zip, the delete failed or the
                // rename failed.
                BackUpActivity.this.showError();
            } catch (Exception e) {
                BackUpActivity.this.showError();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (!res) {
                BackUpActivity.this.hideProgressDialog();
                return;
            }
            RestoreDB restoreDB = new RestoreDB();
            restoreDB.execute();
        }
    }

    class RestoreDB extends AsyncTask<Void, Integer, Boolean> {
        public RestoreDB() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Reads the database copy that Restore has just put back into the app folder.
                BackUpActivity.this.copyDataBase();
                return true;
            } catch (Exception e) {
                BackUpActivity.this.showError();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // A database that was not put back is no success, and the app is not restarted.
            if (!res) {
                BackUpActivity.this.hideProgressDialog();
                return;
            }
            if (BackUpActivity.this.progressDialog != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BackUpActivity.this.progressDialog.dismiss();
                        BackUpActivity.this.progressDialog = null;
                        Toast.makeText(BackUpActivity.this.getBaseContext(), BackUpActivity.this.getString(R.string.success_restore), Toast.LENGTH_SHORT).show();
                        // The restart happens only after the one-second delay and the toast.
                        Utils.restartApp(BackUpActivity.this);
                    }
                }, 1000L);
            }
        }
    }

    /** The tasks' catch blocks run in the background, and a toast needs the main thread. */
    private void showError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BackUpActivity.this.getBaseContext(), BackUpActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** A failed task closes the dialog at once, with no success toast. */
    private void hideProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    private void showProgressDialog() {
        // Each call creates a new dialog and overwrites the field. Restore and SaveInner call it
        // unconditionally, while BackUpDB calls it only when the field is null.
        this.progressDialog = new MaterialDialog.Builder(this).content(getString(R.string.please_wait)).theme(Theme.LIGHT).progress(true, 0).progressIndeterminateStyle(false).build();
        this.progressDialog.show();
    }

    String getNoteCopyName(String note_name) {
        // The counter starts at 1, rises on every call even if the name goes unused, and is never
        // reset. So, within the preference file, each call returns a different number.
        int current_index = this.sPref.getInt("notecopycount", 1);
        this.sPref.edit().putInt("notecopycount", current_index + 1).commit();
        // Every ".txt" in the name is replaced. For example, meeting.txt with counter 3 becomes
        // meeting( + the file_copy string + 3).txt. A name without ".txt" comes back unchanged.
        return note_name.replace(".txt", "(" + getString(R.string.file_copy) + String.valueOf(current_index) + ").txt");
    }

    public boolean saveNote(String path, String text) {
        File file = new File(path);
        try {
            // Opening the writer truncates an existing file at that path. Only a failure to open
            // or create the file yields false.
            PrintWriter writer = new PrintWriter(file);
            writer.print(text);
            writer.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
