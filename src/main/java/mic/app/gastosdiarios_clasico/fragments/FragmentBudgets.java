/*
 * Shows each saved budget for a chosen month and year with the amount spent against it, and lets
 * the user create, edit, delete and inspect budgets. After onCreateView builds the views and reads
 * the saved month and year, each refresh goes through updateOnBackground. That method recomputes
 * every budget's spending on a worker thread and writes it back per row. It then reloads the list
 * cursor and the totals on the main thread. Dialog handlers share the fragment's fields: the
 * adapter cursor, pointer, period and accountBudget. Changing the month with the arrows also
 * stores the month and year in shared preferences, so the next view starts there.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterBudgets;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentBudgets extends Fragment {

    private static final String TAG = "FRAGMENT_BUDGETS";
    /**
     * Positions in the row menu built by showDialogMenu; BUDGET_DETAILS matches the option
     * appended there after the common actions.
     */
    private static final int BUDGET_EDIT = 0;
    private static final int BUDGET_DELETE = 1;
    private static final int BUDGET_DETAILS = 2;

    /**
     * Stored period values: getWhere switches on them and they also index listPeriods, so the list
     * order and these numbers must stay aligned.
     */
    private static final int BUDGET_BY_DAY = 0;
    private static final int BUDGET_BY_WEEK = 1;
    private static final int BUDGET_BY_BIWEEK = 2;
    private static final int BUDGET_BY_MONTH = 3;
    private static final int BUDGET_BY_YEAR = 4;

    private static final int BUDGET_GO_LEFT = 0;
    private static final int BUDGET_GO_RIGHT = 1;
    private static final int TEXT_SMALL = 0;

    /**
     * Sums over all budget rows, written by the worker thread under the fragment's lock and read
     * by the synchronized updateTotal.
     */
    private double totalAmount, totalBudget;
    /**
     * Set when a movement is tapped in the detail dialog, so Close knows whether the budgets need
     * recomputing.
     */
    private boolean isEdited;
    /**
     * pointer holds the _id of the budget chosen in the menu, or 0 while a new one is edited;
     * period is the index picked in the edit dialog; month runs 1 to 12.
     */
    private int pointer, period, year, month;
    /**
     * accountBudget preselects the account for new budgets and scopes the category list; nameMonth
     * is the label shown in textMonth.
     */
    private String accountBudget, nameMonth;
    private Context context;
    private SharedPreferences preferences;
    private List<String> listPeriods;
    private CustomDialog customDialog;
    private Currency currency;
    private Database database;
    private Functions functions;
    /**
     * Cursor over table_budgets that backs the adapter; updateAdapter replaces it, and onDestroy
     * closes whichever one is current.
     */
    private Cursor cursor;
    private ListView listBudgets;
    private AdapterBudgets adapter;
    private Theme theme;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private TextView spinnerPeriod;
    private TextView textTotal;
    private TextView textBudget;
    private TextView textMonth;
    private EditText editBudget;
    private LinearLayout layoutProgress;
    private ProgressBar progressBudget;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_budgets, container, false);

        currency = new Currency(context);
        functions = new Functions(context);
        database = new Database(context);
        customDialog = new CustomDialog(context);

        preferences = functions.getSharedPreferences();
        accountBudget = database.getFirstSelectedAccount();
        // Without saved values the fragment starts on the month and year of today's date.
        month = preferences.getInt("budget_number_month", functions.getMonthInteger(functions.getDate()));
        year = preferences.getInt("budget_number_year", functions.getYearInteger(functions.getDate()));

        theme = new Theme(context, view);

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        layoutProgress = view.findViewById(R.id.layoutProgress);

        theme.setTextView(R.id.textProgress);

        Button buttonNew = theme.setButton(R.id.buttonNewBudget);

        ImageButton buttonLeft = theme.setHeaderImageButton(R.id.buttonLeft);
        ImageButton buttonRight = theme.setHeaderImageButton(R.id.buttonRight);

        textMonth = theme.setCellSunday(R.id.textMonth);
        // Runs only after textMonth is assigned, because updateNameMonth writes into it.
        updateNameMonth();
        // Runs before the list cursor is opened below, so the first list already shows the shifted
        // periods.
        updatePeriods();

        listPeriods = functions.getListFromResource(R.array.reports_03);
        // Element 1 of the resource array is dropped so that the remaining positions line up with
        // the stored period numbers.
        listPeriods.remove(1);

        cursor = getBudgetsCursor();

        adapter = new AdapterBudgets(context, cursor, database, functions);

        listBudgets = view.findViewById(R.id.listBudgets);
        listBudgets.setAdapter(adapter);
        // The item id passed on is the row's _id, which showDialogMenu keeps as the budget to
        // delete.
        listBudgets.setOnItemClickListener((parent, view1, position, id) -> showDialogMenu(view1, position, id));

        buttonNew.setOnClickListener(v -> showDialogEdit(true));
        buttonLeft.setOnClickListener(v -> go(BUDGET_GO_LEFT));
        buttonRight.setOnClickListener(v -> go(BUDGET_GO_RIGHT));
        textMonth.setOnClickListener(v -> showDialogMonths());

        theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);

        textTotal = theme.setTextView(R.id.textTotal);
        textBudget = theme.setTextView(R.id.textBudget);

        progressBudget = view.findViewById(R.id.progressBudget);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        new SetAnalytics(context);

        // Spending depends on movements that may have changed elsewhere, so it is recomputed each
        // time the fragment becomes visible.
        updateOnBackground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the latest list cursor is closed here; the detail dialog closes its own cursor on
        // dismiss.
        if (cursor != null) cursor.close();
    }

    // ---- MÉTODOS PUBLICOS ------------------------------------------------------------------------------------------

    public void updateOnBackground() {

        // The list stays hidden behind the progress layout until the posted main-thread task shows
        // it again.
        listBudgets.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);

        // Each run resets the totals and reads them again while it holds the fragment's lock, so
        // overlapping runs read one after the other and updateTotal never shows a partial sum.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( () -> {

            synchronized (this) {
                totalAmount = 0;
                totalBudget = 0;
                readDatabase();
            }

            // Comunicamos al hilo principal.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post( () -> {

                if (isFragmentSafe()) {

                    listBudgets.setVisibility(View.VISIBLE);
                    layoutProgress.setVisibility(View.GONE);

                    updateAdapter();
                    updateTotal();
                }
            });
        });
        // The executor accepts no more work after this, and its thread ends once the single queued
        // task finishes.
        executor.shutdown();
    }

    private boolean isFragmentSafe() {
        // The worker may finish after the user has left, so the UI is touched only while the
        // fragment is still attached and has a view.
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    // ---- MÉTODOS PRIVADOS Y AUXILIARES -------------------------------------------------------------------------------

    private void readDatabase() {

        Cursor cursor = database.getCursorOrder("table_budgets", "*", "_id");

        if (cursor.moveToFirst()) {

            do {

                int id = database.getInteger(cursor, "_id");
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");
                int period = database.getInteger(cursor, "period");
                double budgetAmount = database.getDouble(cursor, "budget");

                // The amount spent for this row, while totalBudget below adds up the budget
                // limits.
                double totalSpent = getSum(account, category, period);

                Log.i(TAG, "account: " + account + ", category: " + category + ", period: " + period + ", total: " + totalSpent);

                // Written per row, so the list and the detail dialog can show each budget's own
                // spending from its "amount" column.
                database.setTotalSpent(id, totalSpent);

                totalAmount = totalAmount + totalSpent;
                totalBudget = totalBudget + budgetAmount;

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Synchronized on the same lock as the worker's reset-and-read, so it never formats totals
     * midway through a recomputation.
     */
    private synchronized void updateTotal() {

        textTotal.setText(currency.format(totalAmount));
        textBudget.setText(currency.format(totalBudget));
        // Both totals go to the theme together with the label and the bar, so it can draw spending
        // against the summed limit.
        theme.setProgressBudget(textTotal, progressBudget, totalAmount, totalBudget);
    }

    /**
     * One-time migration: each budget's stored period is lowered by one, and a marker row in
     * table_preferences stops it from running again. Rows at period 0 are left as they are; for
     * example, a stored 3 becomes 2. The spent amount, budget and account are written back
     * unchanged.
     */
    private void updatePeriods() {

        // Reduce en uno el periodo de cada presupuesto, una sola vez.
        String query = "SELECT * FROM table_preferences WHERE key = 'budget_reduce_period'";

        Cursor cursorMarker = database.getCursor(query);
        if (!cursorMarker.moveToFirst()) {

            Cursor cursor = database.getCursorOrder("table_budgets", "*", "_id");

            if (cursor.moveToFirst()) {

                do {

                    int id = database.getInteger(cursor, "_id");
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    int period = database.getInteger(cursor, "period");
                    double totalSpent = database.getDouble(cursor, "amount");
                    double budget = database.getDouble(cursor, "budget");

                    if (period >= 1) {
                        database.writeBudget(id, account, category, period - 1, totalSpent, budget, "", "", true);
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
            // Written only after all rows are updated, so the shift happens once and later
            // launches skip it.
            database.writePreference(0, "budget_reduce_period", "true");
        }
        cursorMarker.close();
    }

    /**
     * Moves the shown month one step, wrapping across years: going left from month 1 gives month
     * 12 of the previous year. Going right from month 12 gives month 1 of the next year. The label
     * is updated first, then spending is recomputed for the new period, and the position is saved
     * so a new view reopens it.
     */
    private void go(int direction) {

        if (direction == BUDGET_GO_LEFT) {

            if (month > 1) {
                month = month - 1;
            } else {
                month = 12;
                year = year - 1;
            }

            updateNameMonth();
            updateOnBackground();
            saveChanges();
        }

        if (direction == BUDGET_GO_RIGHT) {

            if (month < 12) {
                month = month + 1;
            } else {
                month = 1;
                year = year + 1;
            }

            updateNameMonth();
            updateOnBackground();
            saveChanges();
        }
    }

    private void updateNameMonth() {

        // Month names are indexed from 0, so month 3 takes element 2 of R.array.months; an
        // out-of-range month leaves the previous label.
        if (month >= 1 && month <= 12) {
            nameMonth = functions.getElementFromResource(month - 1, R.array.months) + ", " + year;
        }

        textMonth.setText(nameMonth);
    }

    /**
     * Lets the user jump to any month of the current year; the picked list position plus one
     * becomes the month number.
     */
    private void showDialogMonths() {

        String strMonth = textMonth.getText().toString();

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        List<String> listMonths = getMonths();

        // The current label text is passed as the entry to mark; it includes the year, while the
        // entries are bare month names.
        ListView listView = functions.createListToChoose(dialog, strMonth, listMonths);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            month = position + 1;
            nameMonth = listMonths.get(position);
            String text = nameMonth + ", " + year;
            textMonth.setText(text);

            updateOnBackground();

            dialog.dismiss();
        });
    }

    private List<String> getMonths() {

        String[] months = getResources().getStringArray(R.array.months);
        List<String> listMonths = new ArrayList<>();

        Collections.addAll(listMonths, months);

        return listMonths;
    }

    /**
     * Keeps the tapped row's _id in pointer for deletion and its list position in row for reading
     * its values. The tapped view is passed on so that deletion can animate it.
     */
    private void showDialogMenu(View view, int row, long id) {

        pointer = (int) id;

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        List<ModelImageText> listMenu = functions.getListActions(false);

        // Agregamos otra opción más para esta herramienta.
        listMenu.add(new ModelImageText(R.drawable.option_details, R.string.budget_detail));

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), listMenu, true));
        listView.setOnItemClickListener((parent, view1, position, id1) -> {

            // Edit and details read the tapped budget from the adapter cursor, which the list may
            // have moved to another row while binding it since the tap.
            cursor.moveToPosition(row);

            switch (position) {

                case BUDGET_EDIT:
                    showDialogEdit(false);
                    break;

                case BUDGET_DELETE:
                    showDialogDelete(view);
                    break;

                case BUDGET_DETAILS:
                    showDialogDetail();
                    break;
            }

            dialog.dismiss();
        });
    }

    /**
     * Fills the shared edit dialog either with defaults for a new budget or with the values of the
     * row chosen in the menu. The dialog's widgets are kept in fields because saveBudget and the
     * picker dialogs read and change them later.
     */
    private void showDialogEdit(boolean isNew) {

        // Cuadro de diálogo de edición.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_budget, true);

        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);

        editBudget = dialog.findViewById(R.id.editAmount);
        spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = customDialog.setSpinnerDialog(R.id.spinnerCategory);
        spinnerPeriod = customDialog.setSpinnerDialog(R.id.spinnerPeriod);

        LinearLayout layoutDate = dialog.findViewById(R.id.layoutDate);
        layoutDate.setVisibility(View.GONE);

        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        editBudget.addTextChangedListener(functions.getWatcher(editBudget, buttonSave));

        if (isNew) {

            // pointer 0 goes to writeBudget for a new budget, while an edit passes the row's _id.
            pointer = 0;
            // New budgets default to the monthly period, which also picks its label from
            // listPeriods.
            period = BUDGET_BY_MONTH;

            titleDialog.setText(R.string.budget_new);
            editBudget.setText("");
            spinnerAccount.setText(accountBudget);
            spinnerCategory.setText(R.string.spinner_text);
            spinnerPeriod.setText(listPeriods.get(period));

            // Save starts disabled with an empty amount; the watcher added above receives the
            // button.
            buttonSave.setEnabled(false);

        } else {

            // These values come from the tapped row, where showDialogMenu put the adapter cursor.
            // accountBudget keeps this account for the next new budget as well.
            accountBudget = database.getString(cursor, "account");
            String category = database.getString(cursor, "category");
            period = database.getInteger(cursor, "period");
            String budget = database.getString(cursor, "budget");

            titleDialog.setText(R.string.budget_edit);
            editBudget.setText(budget);
            spinnerAccount.setText(accountBudget);
            spinnerCategory.setText(category);
            // The stored period is used as a list index, so it must be below the size of
            // listPeriods.
            spinnerPeriod.setText(listPeriods.get(period));
        }

        spinnerAccount.setOnClickListener(v -> showDialogAccounts());
        spinnerCategory.setOnClickListener(v -> showDialogCategories());
        spinnerPeriod.setOnClickListener(v -> showDialogPeriods());

        buttonSave.setOnClickListener(v -> saveBudget(dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Checks input before writing: an empty amount or one that parses to 0 is rejected, and so is
     * a category still showing the placeholder. Both checks run, so both warnings can appear. The
     * spent amount is written as 0 and then recomputed by the refresh that follows.
     */
    private void saveBudget(Dialog dialog) {

        String strAmount = editBudget.getText().toString();
        String strAccount = spinnerAccount.getText().toString();
        String strCategory = spinnerCategory.getText().toString();

        double budget = functions.strToDouble(editBudget.getText().toString());

        boolean allGood = true;

        if (strAmount.equals("") || functions.strToDouble(strAmount) == 0) {
            customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            allGood = false;
        }

        if (strCategory.equals(context.getString(R.string.spinner_text))) {
            customDialog.showDialog(R.string.message_attention_33, "", R.layout.dialog_attention);
            allGood = false;
        }

        if (allGood) {

            // The shared period field holds the value from the edit dialog or its period picker,
            // and pointer decides which budget row is written.
            database.writeBudget(pointer, strAccount, strCategory, period, 0, budget, "", "", false);
            functions.toast(R.string.message_toast_01);

            updateOnBackground();
            dialog.dismiss();
        }
    }

    /**
     * Lists the categories of the selected account, plus an all-categories entry that getWhere
     * treats as no category filter. The text currently in the spinner is passed on so that the
     * matching entry can be marked.
     */
    private void showDialogCategories() {

        String strCategory = spinnerCategory.getText().toString();
        List<ModelCategories> listCategories = database.getListRowCategories(strCategory, "-", accountBudget, false);

        boolean isChecked = strCategory.equals(context.getString(R.string.category_all)) || strCategory.equals(context.getString(R.string.category_all));
        // The all-categories entry is added after the account's categories, so it appears last.
        listCategories.add(new ModelCategories(context.getString(R.string.category_all), "-", accountBudget, R.drawable.cat_all, isChecked));

        if (!listCategories.isEmpty()) {

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterListCategories(context, functions.isTablet(), listCategories));
            listView.setOnItemClickListener((parent, view, position, id) -> {

                ModelCategories category = listCategories.get(position);
                spinnerCategory.setText(category.getCategory());

                dialog.dismiss();
            });

            dialog.show();

        } else {
            customDialog.showDialogCreateCategories(accountBudget);
        }
    }

    /**
     * Changing the account needs a license; otherwise a notice is shown and the account stays as
     * set.
     */
    private void showDialogAccounts() {

        PurchaseManager purchaseManager = new PurchaseManager(context);

        if (purchaseManager.isLicensed()) {

            String strAccount = spinnerAccount.getText().toString();
            List<ModelAccounts> listAccount = database.getListRowAccounts(strAccount);
            String account = context.getString(R.string.account_all);

            // The all-accounts entry is marked when it is the current choice; getWhere then adds
            // no account filter for such a budget.
            listAccount.add(new ModelAccounts(account, R.drawable.acc_cards, strAccount.equals(account)));

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterListAccounts(context, functions.isTablet(), listAccount));
            listView.setOnItemClickListener((parent, view, position, id) -> {

                accountBudget = listAccount.get(position).getAccount();
                spinnerAccount.setText(accountBudget);
                // Categories are listed per account, so a category picked for the old account is
                // cleared back to the placeholder.
                spinnerCategory.setText(R.string.spinner_text);

                dialog.dismiss();
            });

        } else {
            customDialog.showDialogLicenseRequired();
        }
    }

    private void showDialogPeriods() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = functions.createListToChoose(dialog, listPeriods.get(period), listPeriods);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            // The chosen position is kept as the period number that saveBudget writes.
            period = position;
            spinnerPeriod.setText(listPeriods.get(position));

            dialog.dismiss();
        });
    }

    private void showDialogDelete(View view) {

        // Cuadro de diálogo de confirmación.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_01);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> delete(view, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Deletes the budget whose _id was kept in pointer when the menu opened. The reload is delayed
     * by the animation length, so the row can finish its delete animation before the list is
     * rebuilt.
     */
    private void delete(View view, Dialog dialogEdit) {

        database.delete("table_budgets", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_02);

        dialogEdit.dismiss();
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::updateOnBackground, functions.getAnimationDelay());
    }

    /**
     * Opens a list of the expense movements that fall under the selected budget, taking its filter
     * from the adapter cursor's current row. The header total is the spent amount last stored for
     * that budget. Tapping a movement opens its record menu and marks the dialog as edited, so
     * Close recomputes the budgets.
     */
    private void showDialogDetail() {

        isEdited = false;

        Currency currency = new Currency(context);
        // A separate Currency is built here, and it also decides whether the ISO code label is
        // shown.
        double totalSpent = database.getDouble(cursor, "amount");

        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        int period = database.getInteger(cursor, "period");

        // Los reportes solo son para gastos.
        String where = getWhere(account, category, period) + " AND sign='-'";
        // Sorted by date_idx, which matches the order getWhere stores under cursor_order.
        Cursor cursorCustom = database.getCursorWhere("table_movements", "*", where, "date_idx");

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);

        ListView listDetail = customDialog.setListViewDialog(R.id.listDetail);

        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        textTotal.setText(currency.format(totalSpent));

        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);

        if (currency.isCurrencyHidden()) {
            textCurrencyUsed.setText(context.getString(R.string.currency_used) + " " + currency.getIsoCode());
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        AdapterList listAdapter = new AdapterList(context, cursorCustom, database, functions, currency, TEXT_SMALL, true);
        listDetail.setAdapter(listAdapter);
        listDetail.setOnItemClickListener((parent, view, position, id) -> {

            isEdited = true;

            MenuRecords menuRecords = new MenuRecords(context, listAdapter);
            menuRecords.setValues(id, "-");
            // The record menu gets the header total view, so it can update it after changing a
            // movement.
            menuRecords.setTotal(textTotal);
            menuRecords.showDialog(view);
        });

        buttonExport.setOnClickListener(v -> {
            FileShare fileShare = new FileShare(context);
            // Exports the same cursor the list shows, so the file has exactly the filtered
            // movements.
            fileShare.setFileExcelFromMovementList(cursorCustom);
        });

        buttonClose.setOnClickListener(v -> {

            // Only the Close button checks isEdited; dismissing the dialog another way skips the
            // recompute.
            if (isEdited) updateOnBackground();

            dialog.dismiss();
        });
        // The cursor is closed however the dialog is dismissed: Close, back or an outside tap.
        dialog.setOnDismissListener(d -> cursorCustom.close());

        // With no matching movements, a notice is shown over the dialog and export is disabled.
        if (cursorCustom.getCount() == 0) {
            customDialog.showDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
            buttonExport.setEnabled(false);
        }
    }

    /**
     * Spending for one budget is the multi-currency sum over the period, account and category
     * filter that getWhere builds.
     */
    private double getSum(String account, String category, int period) {

        String where = getWhere(account, category, period);

        return getSumMultiCurrency(where);
    }

    /**
     * Builds the SQL filter for a budget from its period and the month and year shown in the
     * header. The reference date joins today's day of the month, the shown month and the shown
     * year with slashes, with day and month passed through doubleDigit. A daily budget matches
     * that exact date. Weekly and fortnightly budgets use the week or fortnight number of that
     * date within the shown year. Monthly and yearly budgets match the month and year or just the
     * year.
     */
    private String getWhere(String account, String category, int period) {

        String where = "";

        int dayCurrent = Calendar.getInstance().get(Calendar.DATE);

        String date = functions.doubleDigit(dayCurrent) + "/" + functions.doubleDigit(month) + "/" + year;

        switch (period) {

            case BUDGET_BY_DAY:
                where = "date='" + date + "'";
                break;

            case BUDGET_BY_WEEK:
                int week = functions.getWeekInteger(date);
                where = "year='" + year + "' AND week='" + week + "'";
                break;

            case BUDGET_BY_BIWEEK:
                int biweek = functions.getBiweekInteger(date);
                where = "year='" + year + "' AND fortnight='" + biweek + "'";
                break;

            case BUDGET_BY_MONTH:
                where = "year='" + year + "' AND month='" + month + "'";
                break;

            case BUDGET_BY_YEAR:
                where = "year='" + year + "'";
                break;
        }

        // Single quotes are doubled so that an account or category name containing one stays
        // inside its SQL literal.
        if (!account.equals(context.getString(R.string.account_all))) {
            where = where + " AND account='" + account.replace("'", "''") + "'";
        }

        if (!category.equals(context.getString(R.string.category_all))) {
            if (where.isEmpty()) {
                where = where + " AND category='" + category.replace("'", "''") + "'";
            } else {
                where = where + " AND category='" + category.replace("'", "''") + "'";
            }
        }

        where = where + " " + functions.getSqlTransfer("transfers_budgets");

        // Each call overwrites these keys, so after readDatabase they hold the filter of the last
        // budget read.
        preferences.edit().putString("sum_where", where).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "date_idx").apply();

        Log.i(TAG, "where: " + where);

        return where;
    }

    /**
     * Adds up expenses account by account and converts each one into the database's currency
     * before summing. An account is converted only when its ISO code is set, differs from the
     * database code and its rate is positive. For example, 50 spent at rate 2 adds 100, while an
     * account with rate 0 adds its amount unchanged. When the filter already names one account,
     * other accounts find no matching rows.
     */
    private double getSumMultiCurrency(String where) {

        double totalAmount = 0;
        String currencyUsed = database.getISOCode();

        Cursor cursor = database.getCursorOrder("table_accounts", "*", "account");

        if (cursor.moveToFirst()) {

            do {

                String account = database.getString(cursor, "account");
                String isoCode = database.getString(cursor, "iso_code");
                double rate = database.getDouble(cursor, "rate");
                double totalTemp;

                if (where.isEmpty()) {
                    // With an empty filter only the account condition applies, so the AND joiner
                    // is left out.
                    totalTemp = database.getSum("-", "account ='" + account.replace("'", "''") + "'");
                } else {
                    totalTemp = database.getSum("-", "account ='" + account.replace("'", "''") + "' AND " + where);
                }

                if (!currencyUsed.equals(isoCode) && !isoCode.isEmpty() && rate > 0) {
                    totalTemp = totalTemp * rate;
                }

                totalAmount = totalAmount + totalTemp;

            } while (cursor.moveToNext());
        }

        cursor.close();

        return totalAmount;
    }

    /**
     * Stores the shown month, year and label so that onCreateView restores the same position next
     * time.
     */
    private void saveChanges() {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("budget_number_month", month);
        editor.putInt("budget_number_year", year);
        editor.putString("budget_name_month", nameMonth);

        editor.apply();
    }

    /**
     * The list cursor is sorted by category, unlike readDatabase, which walks rows by _id.
     */
    private Cursor getBudgetsCursor() {

        return database.getCursorOrder("table_budgets", "*", "category");
    }

    /**
     * Called on the main thread after the worker has written each row's spending, so the new
     * cursor shows updated amounts.
     */
    private void updateAdapter() {

        cursor = getBudgetsCursor();
        adapter.changeCursor(cursor);
    }
}
