/*
 * Reaches images through the app's ContentResolver. getPath and getBitmap read from a picked URI.
 * The two insert methods publish a JPEG in the shared images collection: one streams a copy into a
 * new pending entry, the other registers a file path that already exists on disk. copyFile hands
 * off to FileManager, so both classes copy the same way. Failures the methods catch are logged and
 * turned into a return value (false, null or an empty path).
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaStoreManager {
    private static final String TAG = "MEDIA_STORE_MANAGER";
    private static final String MIME_JPEG = "image/jpeg";

    private final Context context;
    private final ContentResolver contentResolver;

    public MediaStoreManager(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * File path of a picked image; "" when the provider gives none.
     */
    public String getPath(Uri contentUri) {
        if (ContentResolver.SCHEME_FILE.equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String path = "";
        String[] projection = {MediaStore.Images.Media.DATA};
        // Reads the DATA column of the first row. A null cursor, an empty result or a null value
        // leaves the path as "".
        try (Cursor cursor = contentResolver.query(contentUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (value != null) path = value;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getPath(): " + e.getMessage());
        }
        return path;
    }

    public boolean copyFile(File source, File target) {
        return new FileManager(context).copyFile(source, target);
    }

    /**
     * Returns null when the stream can't be opened or when the data can't be decoded as an image.
     */
    public Bitmap getBitmap(Uri uri) {
        try (InputStream in = contentResolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "getBitmap(): " + e.getMessage());
            return null;
        }
    }

    /**
     * Inserts a copy of source into the shared images collection at relativePath (API 29 and up).
     */
    public boolean insert(File source, String relativePath, String displayName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        // The MIME type is always JPEG, whatever the source file holds.
        values.put(MediaStore.Images.Media.MIME_TYPE, MIME_JPEG);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are still being
        // written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The entry is created first, empty, so its URI can be opened for writing; a null URI
        // means nothing was created.
        Uri uri = contentResolver.insert(collection, values);
        if (uri == null) return false;

        try (InputStream in = new FileInputStream(source);
             OutputStream out = contentResolver.openOutputStream(uri)) {
            if (out == null) throw new IOException("no output stream");
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e(TAG, "insert(): " + e.getMessage());
            // Removes the half-written pending entry so no empty image is left in the collection.
            contentResolver.delete(uri, null, null);
            return false;
        }

        // Clearing the values first makes the update touch only IS_PENDING; setting it to 0
        // publishes the finished image.
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        contentResolver.update(uri, values, null, null);
        return true;
    }

    /**
     * Registers a file already written to disk in the images collection (before API 29).
     */
    public boolean insert(File file) {
        ContentValues values = new ContentValues();
        // DATA points the new entry at the existing file instead of copying its bytes; the file
        // stays where it is.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, MIME_JPEG);
        try {
            // Success means only that the provider returned a URI for the new row.
            return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) != null;
        } catch (RuntimeException e) {
            Log.e(TAG, "insert(): " + e.getMessage());
            return false;
        }
    }
}
