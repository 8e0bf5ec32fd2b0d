/*
 * Lets the user set how money amounts are shown and manage the stored list of currencies. The
 * separator style, symbol side, number of decimals and whether the symbol and ISO code appear are
 * loaded from SharedPreferences in onCreateView. Every change goes through updateSample, which
 * redraws a sample amount and writes all five settings back. The currency list runs on one cursor
 * shared by the adapter, the action dialogs and the initial scroll. Tapping a row stores its _id
 * in pointer, and the edit, delete and select actions read that row from the cursor. After any
 * database write, updateAdapter swaps in a fresh cursor.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrenciesCursor;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterSimpleText;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;
import mic.app.gastosdiarios_clasico.utils.AddNewCurrencies;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Configuración de la pestaña de "Formato de Moneda".
 */
public class FragmentCurrencyFormat extends Fragment {

    /**
     * These values match the order in which showDialogActions adds its options, because the tapped
     * option's list position is compared against them directly.
     */
    private static final int CURRENCY_EDIT = 0;
    private static final int CURRENCY_DELETE = 1;
    private static final int CURRENCY_APPLY = 2;
    /**
     * Stored under "currency_gravity": left puts the symbol or ISO code before the number, right
     * puts it after.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;

    /**
     * Both are set in onAttach, which runs before onCreateView uses them. The cast there requires
     * the host context to be an Activity.
     */
    private Context context;
    private Activity activity;

    private SharedPreferences preferences;
    private Functions functions;
    private CustomDialog customDialog;
    private Database database;
    private AdapterCurrenciesCursor adapter;
    /**
     * The list's current cursor. updateAdapter replaces it, onDestroy closes it, and the action
     * dialogs and scrollListCurrencies move its position.
     */
    private Cursor cursor;

    private Button spinnerDecimals;
    private TextView textFormat1;
    private TextView textFormat2;
    private TextView textLeft;
    private TextView textRight;
    private TextView textSample;

    /**
     * The symbol and ISO code of the selected currency. Here they only feed the sample text in
     * updateSample.
     */
    private String symbol;
    private String isoCode;
    private int decimals;
    private int gravity;
    /**
     * 0 means ',' grouping with a '.' decimal, and 1 means the reverse (see updateSample).
     */
    private int format;
    /**
     * The _id of the last tapped currency row. saveCurrency uses it when editing and delete uses
     * it to find the row to remove.
     */
    private int pointer;

    private boolean isVisibleSymbol;
    private boolean isVisibleIsoCode;

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        activity = (Activity) _context;
        context = _context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_currency_format, container, false);

        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        preferences = functions.getSharedPreferences();
        database = new Database(context);
        Theme theme = new Theme(context, view);

        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        // With no saved preferences, the sample shows no symbol and no ISO code, uses left
        // gravity, format 0 and 2 decimals.
        isVisibleSymbol = preferences.getBoolean("symbol_visible", false);
        isVisibleIsoCode = preferences.getBoolean("iso_code_visible", false);
        gravity = preferences.getInt("currency_gravity", GRAVITY_LEFT);
        format = preferences.getInt("currency_format", 0);
        decimals = preferences.getInt("decimals_number", 2);

        new AddNewCurrencies(context);

        // An empty stored ISO code falls back to USD and "$". All currencies are unselected before
        // USD is recorded, so the list does not keep a stale selection.
        isoCode = database.getISOCode();
        symbol = database.getSymbol();
        if (isoCode.isEmpty()) {
            isoCode = "USD";
            symbol = "$";
            database.unSelectAllCurrencies();
            database.setISOCode(isoCode);
        }

        // textSample must be assigned before this first updateSample call, which writes into it.
        // That call also saves the preferences, so the defaults above are persisted the first time
        // the screen opens.
        textSample = theme.setTextView(R.id.textSample);
        textSample.setTextColor(theme.getAccentColor());
        updateSample();

        LinearLayout layoutFormat = view.findViewById(R.id.layoutFormat);
        layoutFormat.setBackgroundResource(R.color.grey_800);
        textFormat1 = theme.setSelector(view, R.id.textFormat1);
        textFormat2 = theme.setSelector(view, R.id.textFormat2);

        LinearLayout layoutDirection = view.findViewById(R.id.layoutDirection);
        layoutDirection.setBackgroundResource(R.color.grey_800);
        textLeft = theme.setSelector(view, R.id.textLeft);
        textRight = theme.setSelector(view, R.id.textRight);

        // Assumes the gravities resource array has at least two entries, the left label and then
        // the right label.
        List<String> gravities = functions.getListFromResource(R.array.gravities);
        textLeft.setText(gravities.get(0));
        textRight.setText(gravities.get(1));
        // updateSelectors touches all four selector views, so it can only run after they are
        // assigned above.
        updateSelectors();

        spinnerDecimals = theme.setSpinner(R.id.spinnerDecimals);
        spinnerDecimals.setText(String.valueOf(decimals));

        ImageView imageSwitchSymbol = view.findViewById(R.id.imageSwitchSymbol);
        ImageView imageSwitchIsoCode = view.findViewById(R.id.imageSwitchIsoCode);
        setSwitch(imageSwitchSymbol, isVisibleSymbol);
        setSwitch(imageSwitchIsoCode, isVisibleIsoCode);

        // Each selector click changes one setting, re-highlights the selectors and re-renders the
        // sample. The re-render saves the preferences immediately, so there is no separate save
        // step.
        textFormat1.setOnClickListener(v -> {
            format = 0;
            updateSelectors();
            updateSample();
        });
        textFormat2.setOnClickListener(v -> {
            format = 1;
            updateSelectors();
            updateSample();
        });
        textLeft.setOnClickListener(v -> {
            gravity = GRAVITY_LEFT;
            updateSelectors();
            updateSample();
        });
        textRight.setOnClickListener(v -> {
            gravity = GRAVITY_RIGHT;
            updateSelectors();
            updateSample();
        });
        spinnerDecimals.setOnClickListener(v -> showDialogDecimals());

        // Each switch flips its flag, swaps the switch image and re-renders the sample, which also
        // persists the flag.
        imageSwitchSymbol.setOnClickListener(v -> {
            isVisibleSymbol = !isVisibleSymbol;
            setSwitch(imageSwitchSymbol, isVisibleSymbol);
            updateSample();
        });
        imageSwitchIsoCode.setOnClickListener(v -> {
            isVisibleIsoCode = !isVisibleIsoCode;
            setSwitch(imageSwitchIsoCode, isVisibleIsoCode);
            updateSample();
        });

        ListView listCurrencies = theme.setListView(R.id.listCurrencies);
        cursor = getCursor();
        adapter = new AdapterCurrenciesCursor(context, cursor, database);
        listCurrencies.setAdapter(adapter);
        // Scrolls to the selected currency a moment after the adapter is attached.
        scrollListCurrencies(listCurrencies);
        listCurrencies.setOnItemClickListener((adapterView, view1, _position, _id) -> {
            // The id is the row's _id from the cursor adapter. The position is kept separately so
            // the action dialog can move the cursor back to this row.
            pointer = (int) _id;
            showDialogActions(view1, _position);
        });

        ImageButton buttonAddCurrency = theme.setImageButton(R.id.buttonAddCurrency);
        // Opens the editor in new mode: empty fields, and on save a row is written with id 0.
        buttonAddCurrency.setOnClickListener(v -> showDialogEdit(true));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
    }

    /**
     * Offers 0, 2, 3, 4, 5 and 6 decimals (there is no option for 1) and checks the entry equal to
     * the current value.
     */
    private void showDialogDecimals() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<ModelSimpleText> data = new ArrayList<>();
        data.add(new ModelSimpleText("0", decimals == 0));
        data.add(new ModelSimpleText("2", decimals == 2));
        data.add(new ModelSimpleText("3", decimals == 3));
        data.add(new ModelSimpleText("4", decimals == 4));
        data.add(new ModelSimpleText("5", decimals == 5));
        data.add(new ModelSimpleText("6", decimals == 6));
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(context, data));
        // Maps the list position to a decimal count, skipping 1. For example, position 1 gives 2
        // and position 5 gives 6. The button label and sample are then refreshed, and that refresh
        // saves the new count.
        listView.setOnItemClickListener((adapterView, view, position, l) -> {
            switch (position) {
                case 0:
                    decimals = 0;
                    break;
                case 1:
                    decimals = 2;
                    break;
                case 2:
                    decimals = 3;
                    break;
                case 3:
                    decimals = 4;
                    break;
                case 4:
                    decimals = 5;
                    break;
                case 5:
                    decimals = 6;
                    break;
            }
            spinnerDecimals.setText(String.valueOf(decimals));
            updateSample();
            dialog.dismiss();
        });
    }

    /**
     * Shows the edit, delete and select options for the row at position row. The tapped view is
     * passed on so delete can animate it.
     */
    private void showDialogActions(View view, int row) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<ModelImageText> data = new ArrayList<>();
        data.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        data.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        data.add(new ModelImageText(R.drawable.option_change_icon, R.string.select_currency));
        ListView listView = dialog.findViewById(R.id.listView);
        AdapterImageText adapterImageText = new AdapterImageText(activity, functions.isTablet(), data, true);
        listView.setAdapter(adapterImageText);
        listView.setOnItemClickListener((adapterView, _view, position, id) -> {
            // Edit, delete and select read the tapped currency from the adapter cursor, which the
            // list or the scroll in scrollListCurrencies may have moved since the tap.
            cursor.moveToPosition(row);
            switch (position) {
                case CURRENCY_EDIT:
                    showDialogEdit(false);
                    break;
                case CURRENCY_DELETE:
                    showDialogDelete(view);
                    break;
                case CURRENCY_APPLY:
                    applyCurrency();
                    break;
            }
            dialog.dismiss();
        });
    }

    /**
     * In edit mode the fields are filled from the cursor, which showDialogActions has just moved
     * to the tapped row. Saving is handled by saveCurrency with the same isNew flag.
     */
    private void showDialogEdit(boolean isNew) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_currency, true);
        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        int title = isNew ? R.string.currency_new : R.string.currency_edit;
        titleDialog.setText(title);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        EditText editISOCode = customDialog.setEditDialog(R.id.editISOCode);
        // The AllCaps filter upper-cases the ISO code as it is typed.
        editISOCode.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        EditText editSymbol = customDialog.setEditDialog(R.id.editSymbol);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        if (isNew) {
            editISOCode.setText("");
            editSymbol.setText("");
        } else {
            editISOCode.setText(database.getString(cursor, "iso_code"));
            editSymbol.setText(database.getString(cursor, "symbol"));
        }
        buttonSave.setOnClickListener(v -> saveCurrency(isNew, editISOCode, editSymbol, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Checks run in this order: duplicate ISO code, then empty ISO code, then empty symbol. Any
     * failure shows a message and leaves the edit dialog open. Because the duplicate check comes
     * first, an empty code produces the duplicate message if a row with an empty code already
     * exists.
     */
    private void saveCurrency(boolean isNew, EditText editISOCode, EditText editSymbol, Dialog dialog) {
        String iso_code = editISOCode.getText().toString().trim();
        String symbol = editSymbol.getText().toString().trim();

        if (isNew) {
            if (database.existISOCode(iso_code)) {
               showErrorIsoCode();
               return;
            }
        } else {
            // When editing, the tapped row's _id is also passed to the duplicate check.
            if (database.existISOCode(iso_code, pointer)) {
               showErrorIsoCode();
               return;
           }
        }
        if (iso_code.isEmpty()) {
            customDialog.showDialog(R.string.message_attention_43, "", R.layout.dialog_attention);
            return;
        }
        if (symbol.isEmpty()) {
            customDialog.showDialog(R.string.message_attention_44, "", R.layout.dialog_attention);
            return;
        }
        // Writes id 0 for a new currency and the tapped row's _id when editing. The symbol is the
        // trimmed input and the last argument is an empty string.
        int id = isNew ? 0 : pointer;
        database.writeCurrency(id, iso_code, symbol, "");
        // The list is refreshed from a new cursor before the dialog closes.
        updateAdapter();
        dialog.dismiss();
    }

    private void showErrorIsoCode() {
        customDialog.showDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
    }

    /**
     * Pide confirmación antes de eliminar la moneda; la moneda seleccionada no se puede eliminar.
     */
    private void showDialogDelete(View view) {
        // Reads the row the cursor was moved to in showDialogActions. A selected currency is
        // refused with a message and no confirmation dialog is built.
        boolean isSelected = database.getBoolean(cursor, "selected");
        if (isSelected) {
            customDialog.showDialog(R.string.message_attention_45, "", R.layout.dialog_attention);
            return;
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView text1 = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        text1.setText(R.string.message_question_01);
        // The confirmation dialog closes first, then the row is deleted and animated.
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            delete(view);
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Removes the row whose _id is pointer, shows a toast and plays the delete animation on the
     * tapped row's view. The list refresh is posted on the main looper after the app's animation
     * delay, so the row finishes animating before the adapter redraws from a new cursor.
     */
    private void delete(View view) {
        database.delete("table_currencies", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_02);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.delete);
        view.startAnimation(animation);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::updateAdapter, functions.getAnimationDelay());
    }

    /**
     * The code and symbol must be read before updateAdapter replaces the cursor they come from.
     * Every selection is cleared, then the chosen code is recorded. The accounts question is
     * shown, but the list and the sample refresh right away without waiting for the answer, and
     * the sample refresh saves the preferences.
     */
    private void applyCurrency() {
        isoCode = database.getString(cursor, "iso_code");
        symbol = database.getString(cursor, "symbol");
        database.unSelectAllCurrencies();
        database.setISOCode(isoCode);
        showDialogUpdateAccounts(isoCode);
        updateAdapter();
        updateSample();
    }

    /**
     * Asks whether existing accounts should take the new currency. OK updates them to iso_code and
     * shows a long toast, while cancel only closes the dialog.
     */
    private void showDialogUpdateAccounts(String iso_code) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView text1 = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        text1.setText(R.string.message_question_17);
        buttonOk.setOnClickListener(v -> updateCurrencyAccounts(iso_code, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void updateCurrencyAccounts(String iso_code, Dialog dialog) {
        database.updateCurrencyAccounts(iso_code);
        Toast.makeText(context, R.string.message_toast_01, Toast.LENGTH_LONG).show();
        dialog.dismiss();
    }

    /**
     * Renders 6785.0 with the current settings. Example: format 0, symbol "$" visible, gravity
     * left, 2 decimals gives the pattern "¤ #,##0.000", and with at most 2 fraction digits the
     * result is "$ 6,785.00". Format 1 gives "$ 6.785,00".
     */
    private void updateSample() {
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        // format 1 uses '.' for grouping and ',' for decimals; otherwise the reverse
        char group = (format == 1) ? '.' : ',';
        char decimal = (format == 1) ? ',' : '.';
        // getDecimals returns one zero more than decimals (two for 0). The extra digit is trimmed
        // by setMaximumFractionDigits below.
        String pattern = "#,##0." + getDecimals(decimals);
        if (isVisibleSymbol) {
            // The symbol is set on the format symbols only when visible, since the ¤ placeholder
            // appears only in the symbol patterns.
            formatSymbols.setCurrencySymbol(symbol);
            pattern = (gravity == GRAVITY_RIGHT) ? "#,##0." + getDecimals(decimals) + " ¤" : "¤ #,##0." + getDecimals(decimals);
        }
        formatSymbols.setGroupingSeparator(group);
        formatSymbols.setDecimalSeparator(decimal);
        formatSymbols.setMonetaryDecimalSeparator(decimal);
        DecimalFormat moneyFormat = new DecimalFormat(pattern, formatSymbols);
        // Lowering the maximum below the pattern's minimum also lowers the minimum, so exactly
        // decimals fraction digits remain. With decimals 0 this gives "6,785". Math.max keeps a
        // negative stored value from reaching the formatter.
        moneyFormat.setMaximumFractionDigits(Math.max(decimals, 0));
        String formatted = moneyFormat.format(6785.0);
        // The ISO code is added outside the formatted number on the gravity side. With both symbol
        // and code visible and gravity left, this gives "USD $ 6,785.00", and with gravity right
        // "6,785.00 $ USD".
        if (isVisibleIsoCode) {
            formatted = (gravity == GRAVITY_RIGHT) ? moneyFormat.format(6785.0) + " " + isoCode : isoCode + " " + moneyFormat.format(6785.0);
        }
        textSample.setText(formatted);
        // Every redraw persists all settings, so the sample and the stored preferences never
        // differ.
        savePreferences();
    }

    /**
     * Waits 200 ms on the main looper, then walks the shared cursor and smooth-scrolls to each row
     * marked selected. The walk leaves the cursor past the last row, which is why the action
     * dialog repositions it before reading.
     */
    private void scrollListCurrencies(ListView listView) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (cursor.moveToFirst()) {
                do {
                    boolean _isSelected = database.getBoolean(cursor, "selected");
                    if (_isSelected) {
                        listView.smoothScrollToPosition(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }
        }, 200);
    }

    /**
     * The active choice in each pair gets the blue gradient background, and resource 0 clears the
     * other one.
     */
    private void updateSelectors() {
        if (format == 0) {
            textFormat1.setBackgroundResource(R.drawable.button_gradient_blue);
            textFormat2.setBackgroundResource(0);
        } else {
            textFormat1.setBackgroundResource(0);
            textFormat2.setBackgroundResource(R.drawable.button_gradient_blue);
        }
        if (gravity == GRAVITY_LEFT) {
            textLeft.setBackgroundResource(R.drawable.button_gradient_blue);
            textRight.setBackgroundResource(0);
        } else {
            textLeft.setBackgroundResource(0);
            textRight.setBackgroundResource(R.drawable.button_gradient_blue);
        }
    }

    /**
     * Builds decimals + 1 zeros, plus one more when decimals is 0. For example, 2 gives "000" and
     * 0 gives "00".
     */
    private String getDecimals(int decimals) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= decimals; i++) {
            sb.append("0");
        }
        return (decimals == 0) ? sb + "0" : sb.toString();
    }

    private void setSwitch(ImageView view, boolean isOn) {
        int image = isOn ? R.drawable.switch_on_small : R.drawable.switch_off_small;
        view.setImageResource(image);
    }

    /**
     * The field is reassigned as well, so later moveToPosition calls and the close in onDestroy
     * act on the cursor the adapter now shows.
     */
    private void updateAdapter() {
        cursor = getCursor();
        adapter.changeCursor(cursor);
    }

    /**
     * All currency columns, sorted by ISO code, so list positions follow that order.
     */
    private Cursor getCursor() {
        return database.getCursorOrder("table_currencies", "*", "iso_code");
    }

    /**
     * These keys are the same ones onCreateView reads. apply() writes asynchronously, so callers
     * do not block.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("decimals_number", decimals);
        editor.putBoolean("symbol_visible", isVisibleSymbol);
        editor.putBoolean("iso_code_visible", isVisibleIsoCode);
        editor.putInt("currency_gravity", gravity);
        editor.putInt("currency_format", format);
        editor.apply();
    }

}
