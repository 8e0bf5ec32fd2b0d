/*
 * Shows the movements of the selected accounts as a list that the user narrows by month, year,
 * sign, category or search text, with a balance line for whatever is listed. Each change of a
 * control goes through updateControls or updateAdapter. These rebuild the SQL in getCursor, swap
 * the adapter's cursor, and recompute the balance on a single background thread. getCursor stores
 * the list and sum conditions in SharedPreferences, and the balance task reads the sum condition
 * back from there, so the cursor must be rebuilt before each balance run. Month, year and sort
 * order are also saved and read back when the view is next created.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.ads.InterstitialManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Keeps the filter state in fields shared by the listeners, the SQL builders and the balance task;
 * the view and the helper classes are built in onCreateView, so no other method may run before it.
 */
public class FragmentMovementList extends Fragment {

    private static final String TAG = "MOVEMENT_LIST";
    private static final int TEXT_MEDIUM = 1;
    private static final int ALL_YEARS = 0;
    private LinearLayout layoutToolBar;
    private RelativeLayout layoutSearch;
    private TextView textBalance, textCurrencyUsed;
    private ImageButton imageOrder, imageIncome, imageExpense;
    private Button spinnerCategories, spinnerMonth, spinnerYear;
    private Theme theme;
    private Context context;
    private Currency currency;
    private Functions functions;
    private CustomDialog customDialog;
    /**
     * Compares nameMonth against the localized All text to decide whether to drop the month
     * condition, so it must stay in step with month; updateNameMonth and the month dialog set both
     * together.
     */
    private String nameMonth, order, category;
    private int month, year;
    private AdapterList adapter;
    private Cursor cursor;
    private Database database;
    /**
     * Holds "*" for both signs, "+" for income or "-" for expense; getCursor and the balance task
     * pick their conditions from it, and the constructor sets it so the switch in updateAdapter
     * never receives null.
     */
    private String signFilter;
    private EditText editSearch;
    /**
     * When filters is false, getCursor returns an empty list condition and an empty sum condition;
     * searchMode replaces the sign and category filters with the detail text search.
     */
    private boolean filters = true, searchMode = false;
    // One thread runs the sums in order, so the last request is the one shown.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private InterstitialManager interstitialManager;
    private SharedPreferences preferences; // Declarar la variable
    private double totalBalance; // Declarar la variable
    /**
     * Together these two toggles decide the sign: both on or both off means "*", and exactly one
     * on means "+" or "-".
     */
    private boolean showIncome = true;
    private boolean showExpense = true;
    /**
     * Is kept by the TextWatcher and cleared whenever search mode is entered or left.
     */
    private String searchText = "";

    public FragmentMovementList() {
        signFilter = "*"; // Inicialización de signFilter
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movement_list, container, false);

        // Clases
        this.currency = new Currency(context);
        this.functions = new Functions(context);
        this.customDialog = new CustomDialog(context);
        this.database = new Database(context);
        this.theme = new Theme(context, view);

        // Get SharedPreferences just once
        preferences = functions.getSharedPreferences();

        // Get data from preferences.
        category = context.getString(R.string.all);
        signFilter = "*";
        month = preferences.getInt("list_month_number", functions.getMonthInteger(functions.getDate()));
        year = preferences.getInt("list_year_number", functions.getYearInteger(functions.getDate()));
        order = preferences.getString("list_order", "ASC");
        filters = preferences.getBoolean("filters_enabled", true);

        // Update value nameMonth
        updateNameMonth();

        // Selected account
        this.theme.setTextView(R.id.textAccountName).setText(functions.getSelectedAccounts(database));
        this.theme.setLayoutMain(R.id.layoutMain);

        // Widgets
        this.layoutToolBar = view.findViewById(R.id.layoutToolBar);
        this.spinnerMonth = this.theme.setSpinner(R.id.spinnerMonth);
        this.spinnerYear = this.theme.setSpinner(R.id.spinnerYear);
        ImageButton imageSearch = view.findViewById(R.id.imageSearch);
        ImageButton imageShare = view.findViewById(R.id.imageShare);
        this.imageOrder = view.findViewById(R.id.imageOrder);
        this.imageIncome = view.findViewById(R.id.imageIncome);
        this.imageExpense = view.findViewById(R.id.imageExpense);
        this.spinnerCategories = this.theme.setSpinner(R.id.spinnerCategories);
        this.layoutSearch = view.findViewById(R.id.layoutSearch);
        ListView listMovements = view.findViewById(R.id.listMovements);
        this.editSearch = view.findViewById(R.id.editSearch);
        ImageView imageCancel = view.findViewById(R.id.imageCancel);

        // Theme
        this.layoutToolBar.setBackgroundResource(this.theme.getToolBarBackground());
        imageSearch.setImageResource(this.theme.getSearch());
        imageShare.setImageResource(this.theme.getShare());

        // Set to spinners.
        spinnerMonth.setText(nameMonth);
        spinnerYear.setText((year == ALL_YEARS) ? context.getString(R.string.all) : String.valueOf(year));
        spinnerCategories.setText(category);

        // Adapter of ListView
        this.cursor = database.getCursor("SELECT * FROM TABLE_MOVEMENTS");
        this.adapter = new AdapterList(context, cursor, database, functions, currency, TEXT_MEDIUM, true);
        listMovements.setAdapter(adapter);
        listMovements.setClickable(true);

        // TextViews & Messages
        this.textBalance = theme.setTotalText(R.id.textBalance);
        this.textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);

        // With filters disabled, show message
        if (!filters) {
            customDialog.showDialog(R.string.text_empty, "The filters are disabled", R.layout.dialog_information);
        }

        // Listener spinner of months.
        spinnerMonth.setOnClickListener(v -> showDialogMonths());

        // Listener spinner of years.
        spinnerYear.setOnClickListener(v -> showDialogYears());

        // Listener for activate search form.
        imageSearch.setOnClickListener(v -> searchModeEnable(true));

        // Listener for cancel search form.
        imageCancel.setOnClickListener(v -> searchModeEnable(false));

        // Button share.
        imageShare.setOnClickListener(v -> dialogShare());

        // Listener button for change order
        imageOrder.setOnClickListener(view1 -> {
            // Flipping between ASC and DESC goes through setOrder, which redraws the icon and
            // reloads the list sorted on date_idx in the new direction.
            if (order.equals("ASC"))
                setOrder("DESC");
            else
                setOrder("ASC");
        });

        // Listener button for filter of incomes
        imageIncome.setOnClickListener(view1 -> {
            // Each toggle goes through updateControls, which works out the sign filter again and
            // resets the category to All.
            showIncome = !showIncome;
            updateControls();
        });

        // Listener button for filter of expenses
        imageExpense.setOnClickListener(view1 -> {
            showExpense = !showExpense;
            updateControls();
        });

        // Listener of spinner of categories
        spinnerCategories.setOnClickListener(v -> showDialogCategories());

        // Event TextChangedListener for editSearch
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged only stores the text. afterTextChanged then rebuilds the cursor
                // and the balance, so every edit of the search field runs a new query.
                searchText = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAdapter(false);
            }
        });

        // Listen for clicks in the list and show a context menu.
        listMovements.setOnItemClickListener((parent, view1, position, id) -> {
            // The menu gets the adapter, the row id, the current sign filter and the balance view
            // so it can act on the record and then refresh the list and the total.
            MenuRecords menuMovements = new MenuRecords(context, adapter);
            menuMovements.setValues(id, signFilter);
            menuMovements.setTotal(textBalance);
            menuMovements.showDialog(view1);
        });

        // Interstitial
        interstitialManager = new InterstitialManager(context);
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_movement_list);

        return view;
    }


    @Override
    public void onResume() {
        // Goes through updateControls rather than updateAdapter, so returning to the fragment also
        // resets the category to All and saves the current state.
        super.onResume();

        // Update adapter.
        updateControls();

        // Google Analytic
        new SetAnalytics(context);

        // Create the excel file if the dropbox is activated
        if (preferences.getBoolean("dropbox_continue", false)) {
            // The flag is cleared before the export, so the spreadsheet is built once per request
            // even if the export fails or the fragment resumes again.
            preferences.edit().putBoolean("dropbox_continue", false).apply();

            FileShare files = new FileShare(context);
            files.setFileExcelFromMovementList(cursor);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter closes each cursor it replaces; the one it still holds is closed here.
        if (cursor != null) cursor.close();
    }

    /**
     * The month list gets All appended after the month names. Position p stores month p + 1, so
     * with twelve names in the array All sits at position 12 and gives month 13, which
     * updateNameMonth maps back to All.
     */
    private void showDialogMonths() {
        String monthShown = spinnerMonth.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // Array with months, add title (All).
        List<String> months = getMonths();
        months.add(context.getString(R.string.all));

        // ListView for show months
        functions.createListToChoose(dialog, monthShown, months).setOnItemClickListener((parent, view, position, id) -> {
            month = (position + 1);
            nameMonth = months.get(position);
            spinnerMonth.setText(nameMonth);
            saveChanges();
            updateAdapter(true);
            dialog.dismiss();
        });
    }

    private ArrayList<String> getMonths() {
        String[] months = getResources().getStringArray(R.array.months);
        ArrayList<String> arrayList = new ArrayList<>();
        Collections.addAll(arrayList, months);

        return arrayList;
    }

    /**
     * Lists the years found in the data in descending order, with All appended at the end.
     */
    private void showDialogYears() {
        String yearShown = spinnerYear.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // All years added plus item for all.
        List<String> years = database.getYears("DESC");
        years.add(context.getString(R.string.all));

        // ListView for show years.
        functions.createListToChoose(dialog, yearShown, years).setOnItemClickListener((parent, view, position, id) -> {
            String selectedYear = years.get(position);
            spinnerYear.setText(selectedYear);
            // The chosen text is turned into year with strToInt; a year equal to ALL_YEARS drops
            // the year condition in both getCursor and getWhereSum.
            year = functions.strToInt(selectedYear);
            saveChanges();
            updateAdapter(true);
            dialog.dismiss();
        });
    }

    /**
     * Opens only while one sign is selected, because updateControls disables the category spinner
     * otherwise; the categories come from the current sign filter and the selected accounts.
     */
    private void showDialogCategories() {
        // We get the categories from the list of movements for the current selected accounts.
        String accountsSelected = functions.getSelectedAccounts(database);

        // Get all categories or from signFilter to form a list of AdapterListCategories.
        List<ModelCategories> categories = database.getListRowCategories(category, signFilter, accountsSelected, true);

        // With categories, the list is shown. Without categories, the dialog appears to create a new category.
        if (!categories.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterListCategories adapterListCategories = new AdapterListCategories(context, functions.isTablet(), categories);
            listView.setAdapter(adapterListCategories);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The category is not written to preferences here. The next updateControls call,
                // from a toggle, the order button or onResume, resets it to All.
                category = categories.get(position).getCategory();
                spinnerCategories.setText(category);
                updateAdapter(true);
                dialog.dismiss();
            });
        } else customDialog.showDialogCreateCategories(accountsSelected);
    }

    private void setOrder(String order) {
        this.order = order;
        updateControls();
    }

    /**
     * Both branches clear the search text. Entering search sets the sign filter to "*" so the text
     * search covers both signs, and hides the toolbar behind the search bar. The sign filter and
     * the panels change only when the input method service is available, but the list is refreshed
     * either way.
     */
    private void searchModeEnable(boolean value) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        searchMode = value;
        searchText = "";
        editSearch.setText("");
        if (inputMethodManager != null) {
            if (value) {
                signFilter = "*";
                layoutToolBar.setVisibility(View.GONE);
                layoutSearch.setVisibility(View.VISIBLE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                editSearch.requestFocus();
            } else {
                // Leaving search restores the sign filter that the income and expense icons show.
                signFilter = (showIncome == showExpense) ? "*" : (showIncome ? "+" : "-");
                layoutToolBar.setVisibility(View.VISIBLE);
                layoutSearch.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
            }
        }

        // Update adapter.
        updateAdapter(false);
    }

    /**
     * Rebuilds the sign filter from the two toggles and redraws their icons and the order icon,
     * then reloads the list and saves the state. The category goes back to All, so a category
     * chosen for income cannot filter the expense list.
     */
    private void updateControls() {
        // Signs and order
        signFilter = "*";
        imageIncome.setImageResource(theme.getIncomeDisabled());
        imageExpense.setImageResource(theme.getExpenseDisabled());
        category = context.getString(R.string.all);
        spinnerCategories.setText(category);
        spinnerCategories.setEnabled(false);

        // Both toggles on, or both off, means no sign filter. Both icons are then drawn enabled
        // and the category spinner stays disabled.
        if ((showIncome && showExpense) || (!showIncome && !showExpense)) {
            imageIncome.setImageResource(theme.getIncomeEnabled());
            imageExpense.setImageResource(theme.getExpenseEnabled());
        } else {
            // Only one of the two toggles is true on this path, so at most one of the assignments
            // below takes effect.
            if (showIncome) {
                signFilter = "+";
                imageIncome.setImageResource(theme.getIncomeEnabled());
                spinnerCategories.setEnabled(true);
            }
            if (showExpense) {
                signFilter = "-";
                imageExpense.setImageResource(theme.getExpenseEnabled());
                spinnerCategories.setEnabled(true);
            }
        }

        // Order image.
        if (order.equals("ASC")) imageOrder.setImageResource(theme.getOrder1());
        else imageOrder.setImageResource(theme.getOrder2());

        updateAdapter(false);
        saveChanges();
    }

    /**
     * Redraws the sign icon next to the balance, swaps in a new cursor, and only then starts the
     * balance task. getCursor stores the sum condition that the task reads, so this order must be
     * kept.
     */
    private void updateAdapter(boolean showInterstitial) {
        if (showInterstitial)
            interstitialManager.showInterstitial();

        // Set images to balance
        switch (signFilter) {
            case "+" -> updateDrawable(getDrawable("income"));
            case "-" -> updateDrawable(getDrawable("expense"));
            default -> updateDrawable(getDrawable("result"));
        }

        cursor = getCursor();
        adapter.changeCursor(cursor);

        updateBalanceOnBackground();
    }

    /**
     * Clears the balance at once, then computes it off the main thread. The stored sum condition
     * and the current sign filter are read when the task runs. With "*" the total is the income
     * sum minus the expense sum; for example 500 in and 320 out shows 180. The result is posted
     * back to the main looper, because views may only be touched there.
     */
    public void updateBalanceOnBackground() {
        // Limpiar el balance mientras se recalcula
        textBalance.setText("");

        executor.execute(() -> {
            // Procesar funcionalidad sin interacción con la UI
            String whereSums = preferences.getString("sum_where", "");

            // Recalcular nuevamente el balance
            if (signFilter.equals("*"))
                totalBalance = getSum(whereSums, "+") - getSum(whereSums, "-");
            else
                totalBalance = getSum(whereSums, signFilter);

            // Volver al hilo principal para actualizar la IU
            new Handler(Looper.getMainLooper()).post(() -> {
                // Verificar si el fragmento está en estado válido antes de acceder a la IU
                if (isFragmentSafe()) {

                    // Update UI.
                    textBalance.setText(currency.format(totalBalance));

                    // Show if the currency used is different than default
                    if (currency.isCurrencyHidden()) {
                        // When the currency helper reports the currency as hidden, the label shows
                        // the ISO code the totals are in; otherwise the label is hidden.
                        String currencyUsed = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                        textCurrencyUsed.setText(currencyUsed);
                        textCurrencyUsed.setVisibility(View.VISIBLE);
                    } else {
                        textCurrencyUsed.setVisibility(View.GONE);
                    }
                }
            });
        });
    }

    // Método auxiliar para verificar el estado del fragmento
    private boolean isFragmentSafe() {
        // Every check must pass before views may be touched: the fragment is not being removed, it
        // is attached to an activity, and its view exists.
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    // Get drawable
    private int getDrawable(String type) {
        // Tablets get the small sign images and phones the extra-small ones; a type that matches
        // none of the three falls through to the empty image.
        if (functions.isTablet()) {
            if (type.equals("income"))
                return R.drawable.sign_small_income;
            if (type.equals("expense"))
                return R.drawable.sign_small_expense;
            if (type.equals("result"))
                return R.drawable.sign_small_result;
        } else {
            if (type.equals("income"))
                return R.drawable.sign_xsmall_income;
            if (type.equals("expense"))
                return R.drawable.sign_xsmall_expense;
            if (type.equals("result"))
                return R.drawable.sign_xsmall_result;
        }
        return R.drawable.small_empty;

    }

    /**
     * The cursor is obtained according to the following controls:
     * 1. The movements of the selected account.
     * 2. The movements of the selected year.
     * 3. The movements of the selected month.
     * 4. The movements of the selected category.
     * 5. Show only the movements of income, expenses, balance or only transfers.
     **/
    private Cursor getCursor() {
        // Single quotes are doubled so the values stay inside their SQL literals.
        String safeSearch = searchText.replace("'", "''");
        // The category gets the same doubling, so a name such as Kid's becomes Kid''s inside
        // category='...'.
        String safeCategory = category.replace("'", "''");

        String sqlAccounts, sqlWhere, sqlOrder = "date_idx " + order;
        String whereSums = "", whereYear = "year='" + year + "'";
        String whereMonth = " AND month='" + month + "'";
        String whereCategory = " AND category='" + safeCategory + "'";

        String strAll = context.getString(R.string.all);
        whereCategory = (category.equals(strAll)) ? "" : whereCategory;
        whereMonth = (nameMonth.equals(strAll)) ? "" : whereMonth;
        // With ALL_YEARS the year condition is dropped, and strAnd drops the joining AND too. For
        // year 2023, month 3 and sign "+", the list condition is the accounts condition followed
        // by " AND year='2023' AND month='3' AND sign='+'"; for year 0 it becomes the accounts
        // condition followed by " AND month='3' AND sign='+'".
        whereYear = (year == ALL_YEARS) ? "" : whereYear;

        String strAnd = (year == ALL_YEARS) ? "" : " AND ";

        if (searchMode) {
            if (searchText.isEmpty()) {
                // With an empty search box, both the list and the sums use this fixed detail
                // comparison.
                sqlWhere = "detail='&%$#'";
                whereSums = sqlWhere;
            } else {
                sqlAccounts = database.getSqlAccounts();
                sqlWhere = sqlAccounts + strAnd + whereYear + whereMonth + " AND detail LIKE '%" + safeSearch + "%'";
                whereSums = getWhereSum("detail LIKE '%" + safeSearch + "%'");
            }
        } else {
            if (filters) {
                // All (+) and (-)
                if (signFilter.equals("*")) {
                    sqlAccounts = database.getSqlAccounts();
                    sqlWhere = sqlAccounts + strAnd + whereYear + whereMonth;
                    whereSums = getWhereSum("");
                } else {
                    // Only incomes (+)
                    if (signFilter.equals("+")) {
                        sqlAccounts = database.getSqlAccounts();
                        sqlWhere = sqlAccounts + strAnd + whereYear + whereMonth + whereCategory + " AND sign='+'";
                        // With the default All category the sums cover the whole period; with a
                        // chosen category they add category='...' to year and month.
                        whereSums = category.equals(strAll) ? getWhereSum("") : getWhereSum("category='" + safeCategory + "'");
                    } else {
                        // Any sign other than "+" starts from empty conditions, which the "-" and
                        // transfers branches below then replace.
                        sqlWhere = "";
                        whereSums = "";
                    }
                    // Only expenses (-)
                    if (signFilter.equals("-")) {
                        sqlAccounts = database.getSqlAccounts();
                        sqlWhere = sqlAccounts + strAnd + whereYear + whereMonth + whereCategory + " AND sign='-'";
                        whereSums = category.equals(strAll) ? getWhereSum("") : getWhereSum("category='" + safeCategory + "'");
                    }
                    // Only transfer
                    if (signFilter.equals("transfers")) {
                        sqlAccounts = database.getSqlAccounts();
                        sqlWhere = sqlAccounts + strAnd + whereYear + whereMonth + " AND transfer='1'";
                        whereSums = getWhereSum("transfer='1'");
                    }
                }
            } else {
                sqlWhere = "";
            }
        }

        // Save the sqlWhere to calculate the sums by currency.
        preferences.edit().putString("sum_where", whereSums).apply();

        // Save the sqlWhere to share list
        preferences.edit().putString("cursor_where", sqlWhere).apply();
        preferences.edit().putString("cursor_order", sqlOrder).apply();

        // Get cursor.
        return database.getCursorWhere("table_movements", "*", sqlWhere, sqlOrder);
    }

    /**
     * Joins the year, month and extra condition with AND and leaves out any empty part, so the
     * result never starts or ends with a bare AND. Year 2023 with All months and "transfer='1'"
     * gives "year='2023' AND transfer='1'"; All years and All months return the condition alone,
     * which may be empty.
     */
    private String getWhereSum(String condition) {
        String whereYear = "year='" + year + "'";
        String whereMonth = "month='" + month + "'";
        String strAll = context.getString(R.string.all);
        whereYear = (year == ALL_YEARS) ? "" : whereYear;
        whereMonth = (nameMonth.equals(strAll)) ? "" : whereMonth;

        if (!whereYear.isEmpty() || !whereMonth.isEmpty()) {
            if (whereYear.isEmpty()) {
                if (!condition.isEmpty()) {
                    return whereMonth + " AND " + condition;
                } else {
                    return whereMonth;
                }
            } else if (whereMonth.isEmpty()) {
                if (!condition.isEmpty()) {
                    return whereYear + " AND " + condition;
                } else {
                    return whereYear;
                }
            } else {
                condition = (condition.isEmpty()) ? "" : " AND " + condition;
                return whereYear + " AND " + whereMonth + condition;
            }
        } else {
            return condition;
        }
    }

    /**
     * An empty sign asks the database for the sum without a sign; the third argument only labels
     * the caller with the class name and a fixed suffix.
     */
    private double getSum(String sqlWhere, String sign) {
        return sign.isEmpty() ? database.getSumMultiCurrency("", sqlWhere, getClass().getSimpleName() + " (457)")
                : database.getSumMultiCurrency(sign, sqlWhere, getClass().getSimpleName() + " (459)");
    }

    private void updateDrawable(int image) {
        // Set image to textBalance with the current drawable
        textBalance.setCompoundDrawablesWithIntrinsicBounds(0, 0, image, 0);
    }

    /**
     * A month of 1 to 12 takes its name from the months array, and 13 becomes All; any other value
     * leaves nameMonth as it was.
     */
    private void updateNameMonth() {
        // Months
        List<String> months = functions.getListFromResource(R.array.months);
        try {
            int m = month - 1;
            if (m >= 0 && m <= 11) {
                nameMonth = months.get(m);
            }
            if (m == 12) {
                nameMonth = context.getString(R.string.all);
            }
        } catch (NumberFormatException e) {
            Log.i(TAG, "Error: " + e.getMessage());
            // Discard errors of other types.
            nameMonth = (months.get(0));
            month = 1;
        }

        // Years
        try {
            Integer.valueOf(year);
        } catch (NumberFormatException e) {
            // Discard errors of other types.
            year = ALL_YEARS;
            spinnerYear.setText(R.string.all);
        }
    }

    private void dialogShare() {
        // Exports the cursor currently shown, with the same filters and order as the list; an
        // empty list gets an attention message instead of a file.
        if (cursor.getCount() > 0) {
            // Create excel file.
            FileShare createFile = new FileShare(context);
            createFile.setFileExcelFromMovementList(cursor);
        } else {
            // If list is empty show message.
            customDialog.showDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
    }

    // Save changes
    private void saveChanges() {
        // Writes every filter value in one editor so they are applied together; onCreateView reads
        // back the month number, the year number and the order.
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("list_name_month", nameMonth);
        editor.putInt("list_month_number", month);
        editor.putInt("list_year_number", year);
        editor.putString("list_sign", signFilter);
        editor.putString("list_order", order);
        editor.putString("list_category", category);
        editor.apply();

    }
}
