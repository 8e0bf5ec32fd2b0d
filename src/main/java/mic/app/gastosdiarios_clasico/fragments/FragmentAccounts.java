/*
 * Lists every row of table_accounts through AccountsAdapter, whose cursor update() replaces on
 * resume and after each save. Two dialogs open from this screen. showDialogEdit writes an account
 * through writeAccount. showDialogTransfer checks an amount and two accounts before saveTransfer
 * records the movements. The fields icon and transferDate hold the state of whichever dialog is
 * open, so the icon picker and the calendar change what the save buttons later read. Transfer
 * conversion relies on getRate, which treats an account in the app's currency, or one without a
 * usable rate, as rate 1.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * The accounts with their balances (initial balance plus movements, in each account's currency),
 * the dialog to create or edit an account and the transfer between two accounts: two movements
 * with transfer '1' and one shared date_idx, an expense in the source and an income in the target.
 */
public class FragmentAccounts extends Fragment {

    /**
     * Drawable names offered as account icons. Their order is the order of the picker list, and
     * index 0 is the default for a new account.
     */
    private static final String[] ICONS = {"acc_cards", "acc_cash", "acc_bank", "acc_savings"};

    private Context context;
    private Database database;
    private Functions functions;
    private Currency currency;
    private CustomDialog customDialog;
    private AccountsAdapter adapter;
    /**
     * Icon name of the account in the edit dialog. It is reset when the dialog opens, changed by
     * the picker and read by the save button.
     */
    private String icon;
    /**
     * Date of the transfer being entered, in the format functions.getDate() returns; saveTransfer
     * reads it when Save is pressed.
     */
    private String transferDate;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for onCreateView, which builds every helper with it.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts, container, false);
        database = new Database(context);
        functions = new Functions(context);
        currency = new Currency(context);
        customDialog = new CustomDialog(context);

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        // -1 tells showDialogEdit to create an account instead of editing a row.
        theme.setButton(R.id.buttonNewAccount).setOnClickListener(v -> showDialogEdit(-1));
        theme.setButton(R.id.buttonTransfer).setOnClickListener(v -> showDialogTransfer());

        adapter = new AccountsAdapter();
        ListView listAccounts = theme.setListView(R.id.listAccounts);
        listAccounts.setAdapter(adapter);
        // The list position is passed on, and showDialogEdit resolves it to the cursor row.
        listAccounts.setOnItemClickListener((parent, view1, position, id) -> showDialogEdit(position));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Movements may have changed while another screen was shown.
        update();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // changeCursor(null) closes the current cursor, which update() opened.
        if (adapter != null) adapter.changeCursor(null);
    }

    private void update() {
        // changeCursor closes the previous cursor, so calling this after each save or resume does
        // not leave old cursors open.
        adapter.changeCursor(database.getCursorOrder("table_accounts", "*", "account"));
    }

    /**
     * position -1 creates an account; otherwise the account on that row of the list is edited.
     */
    private void showDialogEdit(int position) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_account, true);
        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        customDialog.setTextDialog(R.id.text5);
        EditText editName = customDialog.setEditDialog(R.id.editName);
        EditText editRate = customDialog.setEditDialog(R.id.editRate);
        EditText editBalance = customDialog.setEditDialog(R.id.editInitialBalance);
        Button spinnerIcon = customDialog.setSpinnerDialog(R.id.spinnerIcon);
        Button spinnerCurrency = customDialog.setSpinnerDialog(R.id.spinnerCurrency);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // For a new account, id stays 0 and the old name stays ""; these are the values
        // writeAccount receives in that case.
        int id = 0;
        String oldName = "";
        icon = ICONS[0];
        if (position < 0) {
            title.setText(R.string.account_new);
            spinnerCurrency.setText(database.getISOCode());
            // A new account starts with rate 1 in the app's ISO code, the same rate getRate
            // assumes for the app currency.
            editRate.setText("1");
        } else {
            // getItem moves the adapter's cursor to that row, so the reads below take that
            // account's columns.
            Cursor cursor = (Cursor) adapter.getItem(position);
            id = database.getInteger(cursor, "_id");
            oldName = database.getString(cursor, "account");
            icon = database.getString(cursor, "icon");
            title.setText(R.string.account_edit);
            editName.setText(oldName);
            spinnerCurrency.setText(database.getString(cursor, "iso_code"));
            editRate.setText(currency.roundDouble(database.getDouble(cursor, "rate")));
            editBalance.setText(currency.roundDouble(database.getDouble(cursor, "initial_balance")));
        }
        showIcon(spinnerIcon);

        spinnerIcon.setOnClickListener(v -> showDialogIcons(spinnerIcon));
        spinnerCurrency.setOnClickListener(v -> {
            List<String> codes = new ArrayList<>();
            for (ModelCurrency row : database.getListRowCurrencies("")) codes.add(row.getIsoCode());
            choose(spinnerCurrency, codes);
        });

        // Final copies for the save lambda, which can't capture the reassigned locals.
        int accountId = id;
        String accountName = oldName;
        buttonSave.setOnClickListener(v -> {
            String name = editName.getText().toString().trim();
            // Keeping an account's own name skips the duplicate check, so saving an account that
            // isn't renamed is not rejected. An empty name or one already in use shows a warning
            // and leaves the dialog open.
            if (name.isEmpty() || (!name.equals(accountName) && database.existAccount(name))) {
                customDialog.showDialog(R.string.account_message_name, "", R.layout.dialog_attention);
                return;
            }
            database.writeAccount(accountId, accountName, name, icon, spinnerCurrency.getText().toString(),
                    functions.strToDouble(editRate.getText().toString()),
                    functions.strToDouble(editBalance.getText().toString()));
            functions.toast(R.string.message_toast_01);
            update();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogIcons(Button spinnerIcon) {
        List<ModelImageText> list = new ArrayList<>();
        // Entries show only the icon, with no text. They are built in ICONS order, so a tapped
        // position maps straight back to a name.
        for (String name : ICONS) list.add(new ModelImageText("", getIconRes(name)));
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, false));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            icon = ICONS[position];
            showIcon(spinnerIcon);
            dialog.dismiss();
        });
    }

    private void showIcon(Button spinnerIcon) {
        spinnerIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(getIconRes(icon), 0, 0, 0);
    }

    private int getIconRes(String name) {
        int res = getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, so a missing or empty stored icon still
        // shows the first icon.
        return res != 0 ? res : R.drawable.acc_cards;
    }

    private void showDialogTransfer() {
        List<String> accounts = database.getListAccounts();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_transfer, true);
        customDialog.setTitleDialog(R.id.titleDialog).setText(R.string.transfer_new);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        customDialog.setTextDialog(R.id.text5);
        Button spinnerFrom = customDialog.setSpinnerDialog(R.id.spinnerFrom);
        Button spinnerTo = customDialog.setSpinnerDialog(R.id.spinnerTo);
        Button spinnerDate = customDialog.setSpinnerDialog(R.id.spinnerDate);
        EditText editAmount = customDialog.setEditDialog(R.id.editAmount);
        EditText editDetail = customDialog.setEditDialog(R.id.editDetail);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Defaults to the first two accounts. With one account both sides name it, and with none
        // both are empty; either way the equal-accounts check refuses the save.
        spinnerFrom.setText(accounts.isEmpty() ? "" : accounts.get(0));
        spinnerTo.setText(accounts.size() > 1 ? accounts.get(1) : spinnerFrom.getText());
        transferDate = functions.getDate();
        spinnerDate.setText(functions.getDateToDisplay(transferDate));

        spinnerFrom.setOnClickListener(v -> choose(spinnerFrom, accounts));
        spinnerTo.setOnClickListener(v -> choose(spinnerTo, accounts));
        // An empty date from the calendar keeps the previous choice.
        spinnerDate.setOnClickListener(v -> DialogCalendar.newInstance(context, transferDate, date -> {
            if (!date.isEmpty()) {
                transferDate = date;
                spinnerDate.setText(functions.getDateToDisplay(date));
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR"));

        buttonSave.setOnClickListener(v -> {
            String from = spinnerFrom.getText().toString();
            String to = spinnerTo.getText().toString();
            double amount = functions.strToDouble(editAmount.getText().toString());
            // A non-positive amount is reported before two equal accounts are.
            if (amount <= 0) {
                customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            } else if (from.equals(to)) {
                customDialog.showDialog(R.string.transfer_message_accounts, "", R.layout.dialog_attention);
            } else {
                saveTransfer(from, to, amount, editDetail.getText().toString());
                functions.toast(R.string.message_toast_01);
                update();
                dialog.dismiss();
            }
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * The income of the target is the amount in the target's currency: amount × rate of the source
     * ÷ rate of the target, when the two currencies differ.
     */
    private void saveTransfer(String from, String to, double amount, String detail) {
        // Both movements share the time and one date_idx from getUniqueDateIdx, which ties the two
        // halves of the transfer together.
        String category = getString(R.string.dialog_transfers);
        String time = functions.getTime();
        String dateIdx = database.getUniqueDateIdx(transferDate, time);
        double amountTo = amount;
        // Converts only when the ISO codes differ. A source at rate 20 sending 100 to an account
        // in the app currency (rate 1) gives 100 × 20 ÷ 1 = 2000; between rates 20 and 25 it gives
        // 100 × 20 ÷ 25 = 80. Equal codes copy the amount unchanged, even when the stored rates
        // differ.
        if (!database.getISOCodeFromAccount(from).equals(database.getISOCodeFromAccount(to))) {
            amountTo = amount * getRate(from) / getRate(to);
        }
        // The source gets the original amount as an expense ("-") and the target gets the
        // converted amount as an income ("+"). Both amounts are passed as strings such as
        // "2000.0".
        database.writeMovement(0, from, category, String.valueOf(amount), "-", detail, transferDate, time,
                dateIdx, "", "", true, true);
        database.writeMovement(0, to, category, String.valueOf(amountTo), "+", detail, transferDate, time,
                dateIdx, "", "", true, true);
    }

    // Amount × rate gives the app currency; the rate counts only for another currency and when positive.
    private double getRate(String account) {
        String isoCode = database.getISOCodeFromAccount(account);
        double rate = database.getRateFromAccount(account);
        // Returning 1 for a rate of 0 or less also keeps the division in saveTransfer from having
        // a zero divisor.
        return (isoCode.isEmpty() || isoCode.equals(database.getISOCode()) || rate <= 0) ? 1 : rate;
    }

    private void choose(Button spinner, List<String> list) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // The tapped position indexes list directly, so the chosen text is the list entry at that
        // place.
        ListView listView = functions.createListToChoose(dialog, spinner.getText().toString(), list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            spinner.setText(list.get(position));
            dialog.dismiss();
        });
    }

    /**
     * Rows of table_accounts: icon, name, currency (with its rate when it is not the app's) and
     * balance.
     */
    private class AccountsAdapter extends CursorAdapter {

        /**
         * Starts with no cursor and flags 0, so there is no auto-requery; update() supplies each
         * cursor.
         */
        AccountsAdapter() {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.row_account, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String account = database.getString(cursor, "account");
            String isoCode = database.getString(cursor, "iso_code");
            // The balance comes from a separate database call for each bound row, not from the
            // cursor.
            double balance = database.getAccountBalance(account);
            // An empty ISO code counts as the app currency, as in getRate. The app currency shows
            // the code alone and a balance from currency.format. Any other currency shows the code
            // with "× rate" and the rounded balance followed by the code.
            boolean isOwnCurrency = isoCode.isEmpty() || isoCode.equals(database.getISOCode());

            ((ImageView) view.findViewById(R.id.imageIcon)).setImageResource(getIconRes(database.getString(cursor, "icon")));
            ((TextView) view.findViewById(R.id.textTitle)).setText(account);
            ((TextView) view.findViewById(R.id.textDetail)).setText(isOwnCurrency ? isoCode
                    : isoCode + "  × " + currency.roundDouble(database.getDouble(cursor, "rate")));
            ((TextView) view.findViewById(R.id.textBalance)).setText(isOwnCurrency ? currency.format(balance)
                    : currency.roundDouble(balance) + " " + isoCode);
        }
    }
}
