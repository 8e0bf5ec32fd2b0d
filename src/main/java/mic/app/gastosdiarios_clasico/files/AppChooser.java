/*
 * Shares a file from the app's temporary folder through the system chooser. It wraps the file in a
 * content URI from the app's FileProvider authority and sets the MIME type stored in preferences,
 * or any type by default. It also grants the receiving app read access to that URI.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Functions;

public class AppChooser {
    private final Context context;

    public AppChooser(Context context) {
        this.context = context;
    }

    public void open(String fileName) {
        File file = new File(new FileManager(context).getFolderTemporary(), fileName);
        Uri uri = FileProvider.getUriForFile(context, "mic.app.gastosdiarios_clasico.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(new Functions(context).getSharedPreferences().getString("file_mime_type", "*/*"));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.export_share_with)));
    }
}
