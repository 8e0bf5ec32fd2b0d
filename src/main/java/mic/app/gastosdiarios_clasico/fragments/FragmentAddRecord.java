/*
 * Builds a form that records one income or expense movement. The sign is chosen once per view from
 * the "edit_fragment" preference and then fixes the title, icon, category filter and stored sign.
 * The account, category, date and time buttons open pickers that write back into the account and
 * date fields and into the button texts, and saveMovement reads these on save. setAccount always
 * resets the category, so a category is always picked after the account it is listed for.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalculator;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.CapturePhotos;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Adds an income (pref "edit_fragment" 0) or an expense (1) with the fields of ActivityEditRecords;
 * after a save the host refreshes its balance when it implements OnChangeBalanceListener.
 */
public class FragmentAddRecord extends Fragment {

    /**
     * Implemented by the host activity; saveMovement tests the activity held in context, so a
     * parent fragment implementing it is never called.
     */
    public interface OnChangeBalanceListener {
        void updateBalance();
    }

    private Context context;
    private Database database;
    private CustomDialog customDialog;
    private Functions functions;
    private CapturePhotos capture;
    /**
     * Buttons styled as spinners whose texts hold the current choices; spinnerCategory showing the
     * spinner_category placeholder means no category is chosen yet.
     */
    private Button spinnerAccount, spinnerCategory, spinnerDate, spinnerTime;
    private EditText editAmount, editDetail;
    /**
     * sign is "+" or "-". date is kept in the app's stored format, apart from the formatted text
     * on spinnerDate, while the time is read back from spinnerTime's text at save time.
     */
    private String sign, account, date;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Its result launchers must be registered before the fragment starts.
        capture = new CapturePhotos(requireActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_add_record, container, false);
        context = requireActivity();
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        // A missing preference counts as income; any value other than 0, such as 1, gives an
        // expense.
        boolean isIncome = functions.getSharedPreferences().getInt("edit_fragment", 0) == 0;
        sign = isIncome ? "+" : "-";

        Theme theme = new Theme(context, view);
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text01).setText(isIncome ? R.string.add_income : R.string.add_expense);
        theme.setTextView(R.id.text02);
        theme.setTextView(R.id.text03);
        theme.setTextView(R.id.text04);
        ImageView imageAmount = view.findViewById(R.id.imageAmount);
        imageAmount.setImageResource(isIncome ? R.drawable.cristal_add_income : R.drawable.cristal_add_expense);
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        spinnerDate = theme.setSpinner(R.id.spinnerDate);
        spinnerTime = theme.setSpinner(R.id.spinnerTime);
        // Must run after inflation, since it binds the photo views found in this layout.
        capture.setPhotoViews(view);

        view.findViewById(R.id.imageCalculator).setOnClickListener(v -> showDialogCalculator());
        spinnerAccount.setOnClickListener(v -> showDialogAccounts());
        spinnerCategory.setOnClickListener(v -> showDialogCategories());
        spinnerDate.setOnClickListener(v -> showDialogCalendar());
        spinnerTime.setOnClickListener(v -> customDialog.showDialogTime(spinnerTime));
        theme.setImageButton(R.id.buttonCamera).setOnClickListener(v -> capture.takePhotoFromCamera());
        theme.setImageButton(R.id.buttonGallery).setOnClickListener(v -> capture.takePhotoFromGallery());
        theme.setButton(R.id.buttonSave).setOnClickListener(v -> saveMovement());

        date = functions.getDate();
        spinnerDate.setText(functions.getDateToDisplay(date));
        spinnerTime.setText(functions.getTimeToDisplay(functions.getTime()));
        // "All" is no account: the first account (or cash) takes its place, as in ActivityEditRecords.
        String first = database.getFirstSelectedAccount();
        if (first.equals(getString(R.string.all))) {
            List<String> list = database.getListAccounts();
            first = list.isEmpty() ? getString(R.string.cash) : list.get(0);
        }
        // setAccount also puts the category placeholder on spinnerCategory, so the form opens with
        // no category.
        setAccount(first, database.getAccountIcon(first));
        return view;
    }

    /**
     * Checks run in a fixed order: an empty amount, a "-" or a parsable zero such as "0" gives
     * attention_01 first. A missing category gives attention_03 next. Only then does unparsable
     * text such as "abc" give attention_01 with the extra attention_46 detail. On success, photos
     * are saved before their names are written with the movement and cleared afterwards. Amount
     * and detail are emptied, while account, category, date and time stay for the next entry.
     */
    private void saveMovement() {
        String amount = editAmount.getText().toString();
        String category = spinnerCategory.getText().toString();
        // The zero test parses only text that is a valid number, so unparsable text skips it and
        // reaches the later branch.
        if (amount.isEmpty() || amount.contains("-")
                || (!functions.isNotValidDouble(amount) && functions.strToDouble(amount) == 0)) {
            customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
        } else if (category.equals(getString(R.string.spinner_category))) {
            customDialog.showDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
        } else if (functions.isNotValidDouble(amount)) {
            customDialog.showDialog(R.string.message_attention_01, getString(R.string.message_attention_46), R.layout.dialog_attention);
        } else {
            // Turns the displayed time back into the app's stored format before it is used for the
            // index and the record.
            String time = functions.getTimeApp(spinnerTime.getText().toString());
            // The database derives the row's index key from date and time.
            String dateIdx = database.getUniqueDateIdx(date, time);
            capture.saveTempPhotos();
            database.writeMovement(0, account, category, functions.getFormattedValue(amount), sign,
                    editDetail.getText().toString(), date, time, dateIdx, capture.getPhotoNames(), "", true, false);
            functions.toast(R.string.message_toast_01);
            editAmount.setText("");
            editDetail.setText("");
            capture.clearPhotos();
            if (context instanceof OnChangeBalanceListener) {
                ((OnChangeBalanceListener) context).updateBalance();
            }
        }
    }

    /**
     * Changing the account needs a licence; a new account clears the category.
     */
    private void showDialogAccounts() {
        // The licence is checked on each click; without it the account list is never built.
        if (new PurchaseManager(context).isLicensed()) {
            List<ModelAccounts> list = database.getListRowAccounts(account);
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterListAccounts(context, functions.isTablet(), list));
            // Position i indexes the same list handed to the adapter, so the clicked row maps
            // straight to its account and icon.
            listView.setOnItemClickListener((parent, view, i, l) -> {
                setAccount(list.get(i).getAccount(), list.get(i).getResource());
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogLicenseRequired();
        }
    }

    private void showDialogCategories() {
        String category = spinnerCategory.getText().toString();
        // The query takes the current category text, the sign and the account. When it returns
        // nothing, the create-categories dialog replaces an empty picker.
        List<ModelCategories> list = database.getListRowCategories(category, sign, account, false);
        if (list.isEmpty()) {
            customDialog.showDialogCreateCategories(account);
            return;
        }
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterListCategories(context, functions.isTablet(), list));
        listView.setOnItemClickListener((parent, view, i, l) -> {
            // A chosen category is shown in black, against the grey of the placeholder set by
            // setAccount.
            setCategory(list.get(i).getCategory(), list.get(i).getResource(), R.color.black);
            dialog.dismiss();
        });
    }

    private void showDialogCalculator() {
        // The calculator opens with the current amount text, and an empty result leaves the field
        // unchanged.
        DialogCalculator.newInstance(context, editAmount.getText().toString(), text -> {
            if (!text.isEmpty()) editAmount.setText(text);
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    private void showDialogCalendar() {
        // An empty result keeps the previous date. Otherwise both the stored date and its
        // displayed form are replaced.
        DialogCalendar.newInstance(context, date, text -> {
            if (!text.isEmpty()) {
                date = text;
                spinnerDate.setText(functions.getDateToDisplay(date));
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Resets the category because the category list is queried per account, so an old choice may
     * not belong to the new account.
     */
    private void setAccount(String text, int icon) {
        account = text;
        spinnerAccount.setText(text);
        spinnerAccount.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.down_simple, 0);
        setCategory(getString(R.string.spinner_category), R.drawable.category_empty, R.color.grey_600);
    }

    /**
     * Places the icon on the left and the down arrow on the right. color is a resource id resolved
     * through context.getColor.
     */
    private void setCategory(String text, int icon, int color) {
        spinnerCategory.setText(text);
        spinnerCategory.setTextColor(context.getColor(color));
        spinnerCategory.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.down_simple, 0);
    }
}
