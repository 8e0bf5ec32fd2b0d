/*
 * Shows a popup for one row of a movement list and acts on it. Edit and copy open
 * ActivityEditRecords with the row id; delete asks for confirmation, removes the row, then
 * refreshes the list and its total. setValues must come before showDialog, because the menu looks
 * up the stored id in the adapter; setTotal is optional. The refresh reuses the adapter's cursor
 * and the "sum_where" preference, so it follows the filter of the screen that owns the list.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditRecords;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Row menu of the movement lists: edit, copy or delete one record of table_movements.
 */
public class MenuRecords {

    private static final String TAG = "MENU_RECORDS";
    /**
     * Menu item ids; the click listener dispatches on them.
     */
    private static final int EDIT = 1, COPY = 2, DELETE = 3;

    private final Context context;
    private final AdapterList adapter;
    private final Database database;
    private final Functions functions;
    private final SharedPreferences preferences;
    /**
     * id and sign come from setValues and are read when the menu, the delete or the refresh runs,
     * so each action uses the values last set.
     */
    private long id;
    private String sign;
    private TextView total;

    public MenuRecords(Context context, AdapterList adapter) {
        this.context = context;
        this.adapter = adapter;
        database = new Database(context);
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
    }

    /**
     * id is the row _id; sign is "+", "-" or "*" (both), the sign of the list total.
     */
    public void setValues(long id, String sign) {
        this.id = id;
        this.sign = sign;
    }

    public void setTotal(TextView total) {
        this.total = total;
    }

    public void showDialog(View anchor) {
        // The row sign names the copy option; a transfer cannot be copied.
        String rowSign = "+";
        boolean isTransfer = false;
        // The rows are scanned by item id. If none matches, the defaults stand, so the copy option
        // is offered and labelled as income.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                Cursor cursor = (Cursor) adapter.getItem(i);
                rowSign = database.getString(cursor, "sign");
                isTransfer = database.getBoolean(cursor, "transfer");
                break;
            }
        }

        PopupMenu popup = new PopupMenu(context, anchor);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, EDIT, 0, R.string.edit);
        if (!isTransfer) {
            // Any rowSign other than "+", such as "-", gives the copy-expense label.
            menu.add(Menu.NONE, COPY, 1, rowSign.equals("+") ? R.string.dialog_copy_income : R.string.dialog_copy_expense);
        }
        menu.add(Menu.NONE, DELETE, 2, R.string.delete);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == DELETE) {
                showDialogDelete(anchor);
            } else {
                // Edit and copy open the same screen; only the copy_record extra differs, and it
                // is true for COPY.
                editRecord(item.getItemId() == COPY);
            }
            return true;
        });
        popup.show();
    }

    /**
     * context must be an Activity, because it is cast to one for the slide transition.
     */
    private void editRecord(boolean copy) {
        Intent intent = new Intent(context, ActivityEditRecords.class);
        intent.putExtra("id", id);
        intent.putExtra("copy_record", copy);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void showDialogDelete(View anchor) {
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        customDialog.setTextDialog(R.id.textBody).setText(R.string.message_question_01);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> {
            // The row is deleted by _id alone. The anchor then plays the delete animation, and the
            // refresh waits functions.getAnimationDelay() so the list changes after the animation.
            database.delete("table_movements", "_id=?", String.valueOf(id));
            functions.toast(R.string.message_toast_02);
            dialog.dismiss();
            anchor.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));
            new Handler(Looper.getMainLooper()).postDelayed(this::update, functions.getAnimationDelay());
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Re-runs the list's own cursor, which its screen also exports, and rewrites the total.
     */
    @SuppressWarnings("deprecation")
    private void update() {
        // requery re-runs the adapter's existing query, so the deleted row drops out without a new
        // adapter.
        adapter.getCursor().requery();
        adapter.notifyDataSetChanged();

        if (total != null) {
            String sumWhere = preferences.getString("sum_where", "");
            // Sign "*" nets incomes against expenses, so 500 in and 320 out give 180. "+" or "-"
            // sums that sign alone, under the sum_where filter read at refresh time.
            double value = sign.equals("*")
                    ? database.getSumMultiCurrency("+", sumWhere, TAG) - database.getSumMultiCurrency("-", sumWhere, TAG)
                    : database.getSumMultiCurrency(sign, sumWhere, TAG);
            total.setText(new Currency(context).format(value));
        }
    }
}
