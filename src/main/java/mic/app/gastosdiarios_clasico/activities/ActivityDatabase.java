/*
 * Screen over BackupManager. The backup button writes a new copy, reports the result and refreshes
 * the list. A tap on a row asks for confirmation before restoring that file. updateList rebuilds
 * the backups field and the adapter together, so a row position always indexes the same entry in
 * backups.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Makes a backup of the database now, lists the backups newest first and restores the one tapped.
 */
public class ActivityDatabase extends Activity {

    private BackupManager backupManager;
    private CustomDialog customDialog;
    private ListView listBackups;
    /**
     * Kept in the same order as the adapter's names, because the item click reads the file name
     * from here by position.
     */
    private List<ModelFileBackup> backups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database);

        backupManager = new BackupManager(this);
        customDialog = new CustomDialog(this);
        Theme theme = new Theme(this, findViewById(android.R.id.content));

        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setHeaderText(R.id.textBackups);
        listBackups = theme.setListView(R.id.listBackups);

        theme.setButton(R.id.buttonBackup).setOnClickListener(v -> {
            // The toast shows success or failure, and the list is refreshed either way so it
            // matches what BackupManager now lists.
            boolean saved = backupManager.createBackup();
            new Functions(this).toast(saved ? R.string.backup_saved : R.string.message_error_try_again);
            updateList();
        });
        listBackups.setOnItemClickListener((parent, view, position, id) -> showDialogRestore(backups.get(position).getFileName()));
        updateList();
    }

    private void updateList() {
        // The field is replaced rather than filled. The click listener set in onCreate reads the
        // field, so it sees the new list.
        backups = backupManager.createListBackups(false);
        List<String> names = new ArrayList<>();
        for (ModelFileBackup backup : backups) names.add(backup.getFileName());
        listBackups.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void showDialogRestore(String fileName) {
        // Built before the set* calls that follow. They run on the same customDialog and use view
        // ids from dialog_confirm.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        customDialog.setTextDialog(R.id.textBody).setText(getString(R.string.backup_restore_question) + "\n\n" + fileName);
        customDialog.setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            // Dismissed before the restore runs, so the confirm dialog is gone whether the success
            // or the error dialog follows.
            dialog.dismiss();
            if (backupManager.restoreBackup(fileName))
                customDialog.showDialog(R.string.message_information_02, "", R.layout.dialog_information);
            else customDialog.showDialog(R.string.message_error_try_again, "", R.layout.dialog_attention);
        });
    }
}
