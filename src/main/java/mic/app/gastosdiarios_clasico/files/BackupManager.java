/*
 * Makes, lists and restores copies of the app's SQLite database file in the backups folder. Before
 * copying in either direction it closes the shared Database connection, so the file on disk is
 * complete and the next database access reopens it. createAutomaticBackup compares the current
 * week and month with the ones saved at the last successful automatic backup. It saves the new
 * values only when the copy succeeds.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Copies of the SQLite database file, named backup_yyyyMMdd_HHmmss.db, in the backups folder.
 */
public class BackupManager {
    private static final String TAG = "BACKUP_MANAGER";
    private static final String PREFIX = "backup_";
    private static final String EXTENSION = ".db";

    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;
    private final FileManager fileManager;

    public BackupManager(Context context) {
        this.context = context;
        this.functions = new Functions(context);
        this.preferences = functions.getSharedPreferences();
        this.fileManager = new FileManager(context);
    }

    /**
     * Makes a backup when the week or the month differs from the one stored at the last backup.
     */
    public void createAutomaticBackup() {
        String date = functions.getDate();
        int week = functions.getWeekInteger(date);
        int month = functions.getMonthInteger(date);
        // With no stored values the defaults equal the current week and month, so a first run
        // makes no backup. A stored week of 10 and a current week of 11 triggers one even inside
        // the same month.
        boolean due = preferences.getInt("automatic_backup_weekly", week) != week
                || preferences.getInt("automatic_backup_monthly", month) != month;
        // The stored values move only on success, so a failed copy is tried again on the next
        // call.
        if (due && createBackup()) {
            preferences.edit().putInt("automatic_backup_weekly", week)
                    .putInt("automatic_backup_monthly", month).apply();
        }
    }

    /**
     * Backups ordered by date, oldest first when ascending, newest first otherwise.
     */
    public List<ModelFileBackup> createListBackups(boolean ascending) {
        List<String> names = new ArrayList<>();
        File[] files = fileManager.getFolderBackups().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.startsWith(PREFIX) && name.endsWith(EXTENSION)) names.add(name);
            }
        }
        // The timestamp in the name is fixed-width yyyyMMdd_HHmmss, so plain text order is also
        // date order.
        Collections.sort(names);
        if (!ascending) Collections.reverse(names);

        List<ModelFileBackup> list = new ArrayList<>();
        for (String name : names) {
            list.add(new ModelFileBackup(name));
        }
        return list;
    }

    public boolean restoreBackup(String fileName) {
        File backup = new File(fileManager.getFolderBackups(), fileName);
        if (!backup.exists()) return false;

        // Closing the shared connection lets the next access reopen the restored file.
        new Database(context).closeDatabase();
        File target = context.getDatabasePath(Database.DATABASE_NAME);
        // The write-ahead log, shared-memory and rollback journal files of the replaced database
        // are removed so they are not read together with the copied file.
        new File(target.getPath() + "-wal").delete();
        new File(target.getPath() + "-shm").delete();
        new File(target.getPath() + "-journal").delete();
        boolean restored = fileManager.copyFile(backup, target);
        Log.i(TAG, "restoreBackup(): " + fileName + " " + restored);
        return restored;
    }

    public boolean createBackup() {
        // Closing writes any pending log into the database file before it is copied.
        new Database(context).closeDatabase();
        File source = context.getDatabasePath(Database.DATABASE_NAME);
        if (!source.exists()) return false;

        // Locale.US keeps the digits ASCII. The resolution is one second, so two backups made in
        // the same second get the same file name.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File target = new File(fileManager.getFolderBackups(), PREFIX + date + EXTENSION);
        boolean created = fileManager.copyFile(source, target);
        Log.i(TAG, "createBackup(): " + target.getName() + " " + created);
        return created;
    }
}
