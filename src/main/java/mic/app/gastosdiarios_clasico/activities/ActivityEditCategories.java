/*
 * Holds one account and one sign ("+" or "-") in fields. setSign reloads the category list for
 * that pair and runs after every save or delete, so the list reflects the database. A row tap
 * opens a two-item menu that leads to the edit or delete dialog, and the add button opens the edit
 * dialog with an empty name. Both dialogs write through Database with the current account and
 * sign.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Adds, renames and deletes the income or expense categories of the account in pref
 * "account_name". With "hide_tab_layout" the sign is fixed by "fragment_categories_list"
 * (0 income, 1 expense); otherwise both tabs show, starting on the sign of "fragment_add_sign".
 */
public class ActivityEditCategories extends Activity {

    private Database database;
    private Functions functions;
    private CustomDialog customDialog;
    private ListView listCategories;
    private TextView textIncome, textExpense;
    /**
     * Rows in adapter order. The item click looks up the category here by position, so setSign
     * replaces this list together with the adapter.
     */
    private List<ModelCategories> list = new ArrayList<>();
    /**
     * sign is "+" for income and "-" for expense, and decides which tab is highlighted.
     */
    private String account, sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_categories);

        database = new Database(this);
        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        SharedPreferences preferences = functions.getSharedPreferences();
        Theme theme = new Theme(this, findViewById(android.R.id.content));

        account = preferences.getString("account_name", "");
        // With no account in the pref, the first selected account from the database is used.
        if (account.isEmpty()) account = database.getFirstSelectedAccount();
        boolean hideTabs = preferences.getBoolean("hide_tab_layout", false);
        // Example: with tabs hidden and fragment_categories_list set to 1, sign becomes "-"
        // (expense). With tabs shown, the stored fragment_add_sign is used instead, default "-".
        if (hideTabs) sign = preferences.getInt("fragment_categories_list", 0) == 0 ? "+" : "-";
        else sign = preferences.getString("fragment_add_sign", "-");

        theme.setLayoutMain(R.id.layoutMain);
        theme.setToolbarTitle(R.id.textTitle).setText(getString(R.string.title_categories) + ": " + account);
        findViewById(R.id.layoutTabs).setBackgroundResource(R.color.grey_800);
        findViewById(R.id.layoutTabs).setVisibility(hideTabs ? View.GONE : View.VISIBLE);
        textIncome = theme.setSelector(findViewById(R.id.layoutTabs), R.id.textIncome);
        textExpense = theme.setSelector(findViewById(R.id.layoutTabs), R.id.textExpense);
        listCategories = theme.setListView(R.id.listCategories);

        textIncome.setOnClickListener(v -> setSign("+"));
        textExpense.setOnClickListener(v -> setSign("-"));
        listCategories.setOnItemClickListener((parent, view, position, id) -> showDialogActions(list.get(position).getCategory()));
        theme.setImageButton(R.id.buttonAddCategory).setOnClickListener(v -> showDialogEdit(""));
        // Highlights the starting tab and loads the first list. Without this call the list would
        // stay empty until a tab is tapped.
        setSign(sign);
    }

    private void setSign(String sign) {
        this.sign = sign;
        // Any sign other than "+" highlights expense. Passing 0 clears the background of the tab
        // not chosen.
        textIncome.setBackgroundResource(sign.equals("+") ? R.drawable.button_gradient_blue : 0);
        textExpense.setBackgroundResource(sign.equals("+") ? 0 : R.drawable.button_gradient_blue);
        // Read from the database on each call, so it picks up a write made just before.
        list = database.getListRowCategories("", sign, account, false);
        listCategories.setAdapter(new AdapterListCategories(this, functions.isTablet(), list));
    }

    private void showDialogActions(String category) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<ModelImageText> data = new ArrayList<>();
        data.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        data.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(this, functions.isTablet(), data, true));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            // Position 0 is the edit row and any other position is delete, matching the order the
            // two items were added above.
            if (position == 0) showDialogEdit(category);
            else showDialogDelete(category);
        });
    }

    /**
     * A new category when category is "", else renames it.
     */
    private void showDialogEdit(String category) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_category, true);
        customDialog.setTitleDialog(R.id.titleDialog).setText(category.isEmpty() ? R.string.category_new : R.string.category_edit);
        EditText editCategory = customDialog.setEditDialog(R.id.editCategory);
        editCategory.setText(category);
        customDialog.setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
        customDialog.setButtonDialog(R.id.buttonSave).setOnClickListener(v -> {
            String name = editCategory.getText().toString().trim();
            // Empty names are refused and the dialog stays open so the input can be corrected.
            if (name.isEmpty()) {
                customDialog.showDialog(R.string.category_empty_name, "", R.layout.dialog_attention);
            } else if (!name.equals(category) && database.getCategories(account, sign).contains(name)) {
                customDialog.showDialog(R.string.category_exists, "", R.layout.dialog_attention);
            } else {
                // Passes the old name (empty for a new category) and the new one. setSign then
                // reloads the list so the change shows.
                database.writeCategory(category, name, sign, account);
                dialog.dismiss();
                setSign(sign);
            }
        });
    }

    private void showDialogDelete(String category) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        customDialog.setTextDialog(R.id.textBody).setText(R.string.message_question_01);
        customDialog.setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            // Deletes by name within the current sign and account. setSign afterwards drops the
            // row from the list.
            database.deleteCategory(category, sign, account);
            functions.toast(R.string.message_toast_02);
            dialog.dismiss();
            setSign(sign);
        });
    }
}
