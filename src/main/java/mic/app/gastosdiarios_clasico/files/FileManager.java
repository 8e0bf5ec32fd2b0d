package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mic.app.gastosdiarios_clasico.R;

/**
 * App folders (all but the public pictures folder) live under the app's own external files
 * folder, or under its internal files folder when no external storage is mounted. The temporary
 * folder must stay covered by res/xml/provider_paths.xml.
 */
public class FileManager {
    private static final String TAG = "FILE_MANAGER";

    private static final String FOLDER_DOCUMENTS = "documents";
    private static final String FOLDER_TEMPORARY = "temporary";
    private static final String FOLDER_BACKUPS = "backups";

    private final Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    public File getFolderDocuments() {
        return getFolder(FOLDER_DOCUMENTS);
    }

    public File getFolderTemporary() {
        return getFolder(FOLDER_TEMPORARY);
    }

    /**
     * The public folder of getPathFolderPictures(), where saved photos are inserted.
     */
    public File getFolderPictures() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "Can't create folder: " + folder);
        }
        return folder;
    }

    File getFolderBackups() {
        return getFolder(FOLDER_BACKUPS);
    }

    /**
     * Relative path of the public pictures folder used with MediaStore on API 29 and up.
     */
    public String getPathFolderPictures() {
        return Environment.DIRECTORY_PICTURES + "/" + context.getString(R.string.app_name);
    }

    public boolean copyFile(File source, File target) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile(): " + e.getMessage());
            return false;
        }
    }

    /**
     * Files left in the internal fallback folders (written while no external storage was mounted)
     * are moved into the external folders once they are available.
     */
    public void moveToAuthorizedFolders() {
        if (context.getExternalFilesDir(null) == null) return;
        String[] names = {FOLDER_DOCUMENTS, FOLDER_TEMPORARY, FOLDER_BACKUPS};
        for (String name : names) {
            File[] files = new File(context.getFilesDir(), name).listFiles();
            if (files == null) continue;
            File target = getFolder(name);
            for (File file : files) {
                if (file.isFile() && copyFile(file, new File(target, file.getName()))) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Removes empty files that a failed backup copy left behind.
     */
    public void cleanFolderBackups() {
        File[] files = getFolderBackups().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && file.length() == 0) file.delete();
        }
    }

    public void cleanFolderTemporary() {
        File[] files = getFolderTemporary().listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    private File getFolder(String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        File folder = new File(base, name);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "Can't create folder: " + folder);
        }
        return folder;
    }
}
