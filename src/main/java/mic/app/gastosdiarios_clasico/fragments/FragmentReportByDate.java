/*
 * Builds income and expense reports from table_movements, grouped by one chosen span: a single
 * day, a custom date range, or by day, week, fortnight, month or year. Each report is either a
 * two-column income/expense list or a one-sign list. Every user choice ends in updateOnBackground.
 * It resets the views on the main thread, builds rows and totals through createReport on a worker
 * thread, and posts updateViews back to bind the adapters and fill the chart and export lists.
 * Selections persist in SharedPreferences, unlicensed users get ad rows interleaved, and chart
 * data sits in static lists behind static getters.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityGraph;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsDouble;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsSimple;
import mic.app.gastosdiarios_clasico.ads.BannerManager;
import mic.app.gastosdiarios_clasico.ads.InterstitialManager;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.models.ModelReportDouble;
import mic.app.gastosdiarios_clasico.models.ModelReportSimple;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Fragment holding every report setting, the built rows and their totals as instance state.
 * onAttach must run before onCreateView, because the helpers created there all take the stored
 * context.
 */
public class FragmentReportByDate extends Fragment {

    private static final String TAG = "REPORT_BY_DATE";

    /**
     * These values index R.array.reports_01 through listTypes and showDialogTypes, so they must
     * follow that array's order.
     */
    private static final int DOUBLE_REPORT = 0;
    private static final int INCOME_SIMPLE = 1;
    private static final int EXPENSE_SIMPLE = 2;

    // Report periods - must match the order of R.array.reports_02
    private static final int REPORT_BY_DAY  = 0;
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_DAILY = 2;
    private static final int REPORT_WEEKLY= 3;
    private static final int REPORT_BIWEEKLY = 4;
    private static final int REPORT_MONTHLY = 5;
    private static final int REPORT_ANNUALLY= 6;

    /**
     * Persisted under report_date_order. The order button flips between the two values, and
     * getDateOrder and orderList*ByDate read them to choose ascending or descending.
     */
    private static final int ORDER_ASCENDING = 0;
    private static final int ORDER_DESCENDING= 1;

    /**
     * Compared with the account_selection preference in updateBalance. Any other value counts as a
     * multi-account selection, and rows in a foreign currency are then converted by their
     * account's rate.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    /**
     * setAdReportList adds one ad row after every tenth data row. createReport resets the counter
     * to 1, so the tenth call is the first to insert an ad.
     */
    private static final int AD_INTERVAL = 10;
    /**
     * Passed to AdapterList as its text-size setting for the detail dialog.
     */
    private static final int TEXT_SMALL = 0;
    /**
     * Returned by searchSimple and searchDouble when no non-ad row has the given index.
     */
    private static final int NOT_FOUND = -1;

    // === LISTAS ESTÁTICAS PARA GRAFICOS DIAGRAMS ===
    private static final List<String> listLabels = new ArrayList<>();
    /**
     * The three chart lists are static, so they are shared by all instances. They hold one entry
     * per non-ad row at the same position in each list, are filled in updateListReport* and are
     * emptied by clearVariables before every build.
     */
    private static final List<Double> listIncomes = new ArrayList<>();
    private static final List<Double> listExpenses = new ArrayList<>();
    /**
     * Rows for one-sign reports and for the by-day report, which is always single-column. Ad rows
     * (isAd) sit mixed in with the data rows and must be skipped when reading amounts.
     */
    private final List<ModelReportSimple> listSimple = new ArrayList<>();
    /**
     * Rows for two-column reports. Like listSimple, it may contain ad rows that carry only an
     * AdView and a date key.
     */
    private final List<ModelReportDouble> listDouble = new ArrayList<>();
    /**
     * One five-string row per data row: running number, concept or title, formatted income,
     * formatted expense and detail. It is handed with listExport to FileShare when exporting.
     */
    private final List<String[]> listCSV = new ArrayList<>();

    /**
     * Unformatted counterpart of listCSV, with the same numbering and amounts as doubles.
     */
    private final List<ModelExport> listExport = new ArrayList<>();

    // === VARIABLES DE CONTROL ===
    private List<String> listTypes = new ArrayList<>();
    /**
     * Loaded from R.array.reports_02 and indexed by period, so its order must match the REPORT_*
     * constants.
     */
    private List<String> listPeriods = new ArrayList<>();

    /**
     * Three banners made in onCreateView and reused in turn by setAdReportList via numberAd, which
     * cycles 0, 1, 2, 0.
     */
    private final List<AdView> listAds = new ArrayList<>();
    /**
     * Set when a row of the detail dialog is opened for editing. Closing that dialog through its
     * close button rebuilds the report only when this is true.
     */
    private boolean isEdited;
    /**
     * Set on the worker thread before createReport and cleared on the main thread after
     * updateViews. A build that starts while it is set skips createReport but still posts
     * updateViews.
     */
    private boolean isUpdating = false;
    /**
     * Filled only through sum() during a build, and by updateBalance for the by-day report.
     * clearVariables sets them back to zero.
     */
    private double totalIncome = 0, totalExpense = 0;

    /**
     * counterAd counts data rows since the last ad (1 to AD_INTERVAL); numberAd picks which of the
     * three banners goes next.
     */
    private int counterAd, numberAd;
    /**
     * type indexes listTypes (DOUBLE_REPORT, INCOME_SIMPLE, EXPENSE_SIMPLE), period indexes
     * listPeriods, and order is ORDER_ASCENDING or ORDER_DESCENDING.
     */
    private int type=0, period=0, order=0;
    /**
     * month runs 1 to 12 and feeds the daily report only; year feeds the daily, weekly, biweekly
     * and monthly reports and the detail queries.
     */
    private int month, year;
    /**
     * ISO code returned by database.getISOCode(). updateBalance compares each by-day row's account
     * code with it to decide whether to apply a rate.
     */
    private String appIsoCode;

    /**
     * dateReport drives the by-day report, datePeriod1 and datePeriod2 bound the by-period report,
     * and nameMonth is the month label shown on spinnerLeft and in the daily title.
     */
    private String dateReport, nameMonth, datePeriod1, datePeriod2;
    /**
     * Set by each set*Report method. sheetName goes to the export file, and titleGraph is stored
     * under report_title_graph when the graph opens.
     */
    private String sheetName, titleGraph;

    /**
     * Cursor of the latest build. getString, getInteger and getAmount read its current row.
     * createReport closes it before each new build, and onDestroy closes it at the end.
     */
    private Cursor cursor;

    // Android components
    private Context context;
    private Activity activity;
    /**
     * Bound to the main looper so the worker thread in updateOnBackground can hand view updates
     * back to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CustomDialog customDialog;
    private Database database;
    private PurchaseManager purchaseManager;
    private Functions functions;
    private InterstitialManager interstitialManager;
    private SharedPreferences preferences;
    private Currency currency;

    // UI Elements
    private LinearLayout layoutProgress;
    private ListView listReport;
    private ImageButton buttonGraph, buttonExport, buttonOrder;
    private Button spinnerType, spinnerPeriod, spinnerLeft, spinnerRight;
    private TextView textIncome, textExpense, textBalance, textCurrencyUsed;

    /**
     * Keeps the context both as Context and as Activity. The cast throws ClassCastException if the
     * host context is not an Activity; the Activity is later needed for overridePendingTransition.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (Activity) context;
    }

    /**
     * Order matters here. Helpers are created first, then saved settings are restored, then
     * nameMonth is derived before prepareViews shows it. listTypes and listPeriods are loaded
     * before they index the spinner texts, and updateOnBackground starts the first build only
     * after every view and the interstitial manager exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reports, container, false);
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        purchaseManager = new PurchaseManager(context);

        // Datos básicos de preferencias
        preferences = functions.getSharedPreferences();
        // Read once per view creation, so a change of app currency shows in the by-day balance
        // only after the view is rebuilt.
        appIsoCode = database.getISOCode();

        // Inicialización de anuncios
        BannerManager bannerManager = new BannerManager(context);
        // The same BannerManager supplies three separate banners, matching the numberAd cycle of 0
        // to 2 in setAdReportList.
        listAds.add(bannerManager.getItemBanner());
        listAds.add(bannerManager.getItemBanner());
        listAds.add(bannerManager.getItemBanner());

        // Obtener parametros desde saved preferences
        type = preferences.getInt("report_date_type", DOUBLE_REPORT);
        // Defaults on first run are a double report, the monthly period and ascending order.
        period = preferences.getInt("report_date_period", REPORT_MONTHLY);
        order = preferences.getInt("report_date_order", ORDER_ASCENDING);
        // month and year fall back to the parts of dateReport, which itself falls back to
        // functions.getDate(). The two range ends fall back to the same value.
        dateReport = preferences.getString("report_date_date", functions.getDate());
        month = preferences.getInt("report_date_month_number", functions.getMonthInteger(dateReport));
        year = preferences.getInt("report_date_year_number", functions.getYearInteger(dateReport));
        datePeriod1 = preferences.getString("report_date_period_1", functions.getDate());
        datePeriod2 = preferences.getString("report_date_period_2", functions.getDate());

        // Prepare data
        updateNameMonth();

        // Create theme, set views and set controls by theme
        Theme theme = new Theme(context, view);
        theme.setTextView(R.id.textAccountName).setText(functions.getSelectedAccounts(database));

        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        // The saved type and period are used below as indexes into these lists. A stored value
        // outside their size would throw IndexOutOfBoundsException at setText.
        listTypes = functions.getListFromResource(R.array.reports_01);
        listPeriods = functions.getListFromResource(R.array.reports_02);

        // Management of buttons
        LinearLayout layoutToolBar = view.findViewById(R.id.layoutToolBar);
        layoutToolBar.setBackgroundResource(theme.getToolBarBackground());
        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);
        listReport = theme.setListView(R.id.listReport);
        textIncome = theme.setTotalText(R.id.textIncome);
        textExpense = theme.setTotalText(R.id.textExpense);
        textBalance = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setImageButton2(R.id.buttonGraph);
        buttonExport = theme.setImageButton2(R.id.buttonExport);
        buttonOrder = theme.setImageButton2(R.id.buttonOrder);

        // Funciones de pantalla
        if (functions.isTablet()) {
            updateDrawable(textIncome, R.drawable.sign_small_income);
            updateDrawable(textExpense, R.drawable.sign_small_expense);
            updateDrawable(textBalance, R.drawable.sign_small_result);
        } else {
            updateDrawable(textIncome, R.drawable.sign_xsmall_income);
            updateDrawable(textExpense, R.drawable.sign_xsmall_expense);
            updateDrawable(textBalance, R.drawable.sign_xsmall_result);
        }

        spinnerType.setText(listTypes.get(type));
        spinnerPeriod.setText(listPeriods.get(period));

        // INVISIBLE hides the export button but keeps its space in the toolbar layout.
        if (!functions.isScreenPRO()) {
            buttonExport.setVisibility(View.INVISIBLE);
        }

        // Events
        // Select report and open listReport for detail
        listReport.setOnItemClickListener( (parent, view1, position, id) -> {
            // position indexes listSimple or listDouble directly, because the list adapters are
            // built on those same lists, ad rows included.
            showDialogDetail(position);
        });

        spinnerType.setOnClickListener(view12 -> showDialogTypes());
        spinnerPeriod.setOnClickListener(view13 -> showDialogPeriods());

        // Open graph activity
        buttonGraph.setOnClickListener(view14 -> {
            // The title and a report kind are stored in preferences before ActivityGraph starts.
            // The chart values stay in the static lists exposed by getListLabels, getListIncomes
            // and getListExpenses.
            preferences.edit().putString("report_title_graph", titleGraph).apply();
            preferences.edit().putString("report_type_graph", "reports_by_date").apply();
            Intent intent = new Intent(context, ActivityGraph.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });

        // Prepare export file
        buttonExport.setOnClickListener(v -> new FileShare(context)
                .setFileExcelFromReportByDate(sheetName,period,listCSV,listExport));

        // Invert order
        buttonOrder.setOnClickListener(view15 -> {
            // Toggles 0 to 1 and 1 to 0. The new value is saved at once, because saveChanges does
            // not write the order, and then the report is rebuilt so queries and sorts use it.
            order = (order == ORDER_DESCENDING) ? ORDER_ASCENDING : ORDER_DESCENDING;
            preferences.edit().putInt("report_date_order", order).apply();
            updateOnBackground();
        });

        // Interstitial ads
        interstitialManager = new InterstitialManager(context);
        // Requested once per view creation. showInterstitial is called at the end of every build,
        // in updateOnBackground.
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_reports_by_date);

        // Execute function on background
        updateOnBackground();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen is logged each time.
        new SetAnalytics(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            // Closes the last cursor held in the field. Cursors opened by showDialogDetail are
            // closed when their dialog is dismissed.
            cursor.close(); // Clean memory leaks
        }
    }

    // Run query on separate thread
    public void updateOnBackground() {
        // Runs on the calling main thread before the worker starts, so the lists are cleared and
        // the controls disabled before createReport refills them.
        prepareViews();
        // Each call gets its own single-thread executor. shutdown below only stops it from taking
        // new tasks; the submitted build still runs to the end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute( () -> {
            // When another build is still running, this run does not build. It only posts
            // updateViews, which binds whatever the lists hold at that moment.
            if (!isUpdating) {
                isUpdating = true;
                createReport();
            }
            handler.post(()-> { // Update UI on main thread
                // The interstitial is offered after every build, before checking the fragment
                // state.
                interstitialManager.showInterstitial();
                // The post can arrive after the user has left the screen, so views are bound only
                // while the fragment still has its activity and view.
                if (isFragmentSafe()) {
                    updateViews();
                }
                // Cleared on the main thread in every case, including when updateViews was
                // skipped, so the next call can build again.
                isUpdating = false;
            });
        });
        // The thread ends once the report is built.
        executor.shutdown();
    }

    /**
     * True only when the fragment is not being removed, has an activity, is not detached, is added
     * and still has a root view.
     */
    private boolean isFragmentSafe() {
        return  !isRemoving() &&
                (getActivity()!= null) &&
                !isDetached() &&
                isAdded() && (getView() != null);
    }

    /**
     * Shows the progress layout, hides the list, resets lists and totals, and sets up the date
     * pickers for the current period. Controls stay disabled until updateViews re-enables them.
     */
    private void prepareViews() {
        layoutProgress.setVisibility(View.VISIBLE);
        listReport.setVisibility(View.GONE);
        clearVariables();

        // By day shows one date picker. By period shows the range and opens the range dialog.
        // Daily shows month and year. Weekly, biweekly and monthly show only the year. Annually
        // shows neither, since it covers every year.
        switch (period) {  // Change visibility spinner controls
            case REPORT_BY_DAY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(functions.getDateToDisplay(dateReport));
                spinnerRight.setOnClickListener(view ->
                        showDialogCalendar(spinnerRight, REPORT_BY_DAY));
                break;
            case REPORT_BY_PERIOD:
                // Joins the two displayed dates with the localized "to" string; the same text is
                // used in the graph title by setReportByPeriod.
                String periodRange = functions.getDateToDisplay(datePeriod1) +
                        " " + context.getString(R.string.to)
                        + " " + functions.getDateToDisplay(datePeriod2);
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(periodRange);
                spinnerRight.setOnClickListener(view ->
                        showDialogSelectPeriod());
                break;
            case REPORT_DAILY:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view ->
                        showDialogMonths(spinnerLeft));
                spinnerRight.setOnClickListener(view ->
                        showDialogYears(spinnerRight));
                break;
            case REPORT_WEEKLY:
            case REPORT_BIWEEKLY:
            case REPORT_MONTHLY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(String.valueOf(year));
                spinnerRight.setOnClickListener(view ->
                        showDialogYears(spinnerRight));
                break;
            case REPORT_ANNUALLY:
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        setEnableControls(false);
    }

    /**
     * Runs on the worker thread. The ad counters are reset so the first ad follows the tenth row
     * and starts with the first banner.
     */
    private void createReport() {
        counterAd = 1;
        numberAd = 0;
        // Each build opens its own cursor in the field, so the previous one is closed first.
        if (cursor != null) cursor.close();

        switch (period) {  // Execute the function according to selected period
            case REPORT_BY_DAY:
                setReportByDay();
                break;
            case REPORT_BY_PERIOD:
                setReportByPeriod();
                break;
            case REPORT_DAILY:
                setDailyReport();
                break;
            case REPORT_WEEKLY:
                setWeeklyReport();
                break;
            case REPORT_BIWEEKLY:
                setBiweeklyReport();
                break;
            case REPORT_MONTHLY:
                setMonthlyReport();
                break;
            case REPORT_ANNUALLY:
                setAnnuallyReport();
                break;
            default:
                break;
        }
        // Persists type, period, dates, month and year after every build, so the next onCreateView
        // restores the last report shown.
        saveChanges();
    }

    /**
     * By day always shows listSimple, even for a double type, and needs updateBalance because
     * setReportByDay never calls sum(). The other periods pick the list by type.
     */
    private void updateViews() {
        setEnableControls(true);
        updateButtonOrder();
        if (period == REPORT_BY_DAY) {
            updateBalance();
            updateListReportSimple();
        }
        else {
            if (type == DOUBLE_REPORT) updateListReportDouble();
            else updateListReportSimple();
        }
    }

    /**
     * Icon shows the current order, refreshed after each build.
     */
    private void updateButtonOrder() {
        int imageResource = (order == ORDER_DESCENDING)
                ? R.drawable.order_descending
                : R.drawable.order_ascending;
        buttonOrder.setImageResource(imageResource);
    }

    /**
     * Lists every movement of dateReport one by one, ungrouped, in date_idx order whatever the
     * order setting. Income-only or expense-only types add a sign filter.
     */
    private void setReportByDay() {
        sheetName = context.getString(R.string.report_title_per_day);
        titleGraph = sheetName + " - " + functions.getDateToDisplay(dateReport);

        switch (type) { // 0=double, 1=income, 2=expense
            case DOUBLE_REPORT:
                // getCursor adds the account filter before this clause and the transfer clause
                // after it, which is why the clause starts with AND.
                cursor = getCursor("AND date='" + dateReport + "'", "date_idx");
                break;
            case INCOME_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' AND sign='+'", "date_idx");
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' AND sign='-'", "date_idx");
                break;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    // Each row keeps its account and that account's ISO code, so updateBalance can
                    // convert foreign-currency amounts later.
                    double amount = getAmount();
                    String category = getString("category");
                    String sign = getString("sign");
                    String detail = getString("detail");
                    String account = getString("account");
                    String isoCode = database.getISOCodeFromAccount(account);
                    Log.i(TAG, category + ", " + amount + " " + sign);
                    listSimple.add(new ModelReportSimple(category, "", dateReport,
                            sign, amount, detail, account, isoCode));
                    // Ad rows here carry dateReport as their date key, the same as every data row
                    // of this report.
                    setAdReportList(dateReport);
                } while (cursor.moveToNext());
            }
        } catch (NullPointerException e) {
            // A NullPointerException while reading ends the loop with a log entry; rows already
            // added stay in the list.
            Log.i(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Sums the built by-day rows into totalIncome and totalExpense, skipping ad rows.
     */
    private void updateBalance() {
        int selection = preferences.getInt("account_selection",SELECTION_ONE_ACCOUNT);
        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple re = listSimple.get(i);

            if (!re.isAd()) {
                String sign = re.getSign();
                String account = re.getAccount();
                double amount = re.getAmount();

                // With a multi-account selection, a row whose currency differs from appIsoCode is
                // multiplied by its account's rate. For example, an expense of 10 with rate 0.5
                // adds 5 to totalExpense. Every other row is added unchanged through sum().
                if (selection != SELECTION_ONE_ACCOUNT) {
                    double rate = database.getRateFromAccount(account);
                    if (!appIsoCode.equals(re.getIsoCode())) {
                        if (sign.equals("+")) totalIncome += (amount * rate);
                        else totalExpense += (amount * rate);
                    } else sum(sign, amount);
                } else sum(sign, amount);
            }
        }
    }

    /**
     * date1 and date2 pad the range ends with the first and last second of the day, so BETWEEN on
     * date_idx includes both whole days. Rows are then grouped per date by the daily builders.
     */
    private void setReportByPeriod() {
        String date1 = functions.getDateIdx(datePeriod1, "00:00:00");
        String date2 = functions.getDateIdx(datePeriod2, "23:59:59");
        sheetName = context.getString(R.string.report_title_by_period);
        titleGraph = sheetName + " - "
                + functions.getDateToDisplay(datePeriod1)
                + " " + context.getString(R.string.to) + " "
                + functions.getDateToDisplay(datePeriod2);

        switch (type) {
            case DOUBLE_REPORT:
                cursor = getCursor("AND date_idx BETWEEN '"+ date1 +"' AND '"+ date2 +"'", "date_idx");
                setDailyReportDouble();
                break;
            case INCOME_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '"
                        + date1 +"' AND '"+ date2 +"' AND sign='+'","date_idx");
                setDailyReportSimple();
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '"
                        + date1 +"' AND '"+ date2 +"' AND sign='-'","date_idx");
                setDailyReportSimple();
                break;
        }
    }

    private void setDailyReport() {
        sheetName = context.getString(R.string.report_title_daily);
        titleGraph = sheetName + " - " + nameMonth + " " + year;

        // The double query also orders by sign within each date, so a date's rows stay together
        // whichever order is chosen.
        if (type == DOUBLE_REPORT) { // Double report
            // Daily rows keep the query's order and are never re-sorted, so the order setting goes
            // into ORDER BY here.
            String defaultOrder = getDateOrder() + ", " + "sign";
            cursor = getCursor("AND year='" + year + "' AND month='" + month + "'", defaultOrder);
            setDailyReportDouble();
        }
        else {
            String defaultOrder = getDateOrder();
            // getSign() supplies the filter, so only INCOME_SIMPLE gives "+" and EXPENSE_SIMPLE
            // gives "-".
            cursor = getCursor("AND year='" + year + "' AND month='" +
                    month + "' AND sign='" + getSign() + "'", defaultOrder);
            setDailyReportSimple();
        }
    }

    /**
     * Two passes. The first walks the cursor and adds one zero-amount row per distinct displayed
     * date, with ads interleaved in query order. The second fills each data row with that date's
     * SUM and adds it to the totals.
     */
    private void setDailyReportSimple() {
        if (cursor.moveToFirst()) {
            do {
                String date = getString("date");
                String day = functions.getDateToDisplay(date);
                String sign = getString("sign");

                // A new row is added only when no non-ad row already has this displayed date as
                // its index.
                int result = searchSimple(day);
                if (result == NOT_FOUND) {
                    String dateComplete = functions.getDateToDisplay(date);
                    String dayLabel = functions.getDayString(date);
                    // The row takes the sign of the first movement on that date; the query has
                    // already filtered to one sign.
                    listSimple.add(new ModelReportSimple(dateComplete, dayLabel, date, sign, 0));
                    setAdReportList(date);
                }
            } while (cursor.moveToNext());
        }

        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {
                ModelReportSimple re = listSimple.get(i);
                if (!re.isAd()) {
                    // Sums by the raw date value, not the displayed one, so the total covers every
                    // movement on that date.
                    String where = "date='" + re.getDate() + "'";
                    double amount = getSum(re.getSign(), where);
                    re.setAmount(amount);
                    listSimple.set(i, re);
                    sum(re.getSign(), amount);
                }
            }
        }
    }

    /**
     * Same two-pass scheme as setDailyReportSimple, keyed by getCompleteDate, with an income SUM
     * and an expense SUM per date.
     */
    private void setDailyReportDouble() {
        if (cursor.moveToFirst()) {
            do {
                String date = getString("date");
                String day = functions.getCompleteDate(date);
                int result = searchDouble(day);
                if (result == NOT_FOUND) {
                    String dayLabel = functions.getDayString(date);
                    listDouble.add(new ModelReportDouble(day, dayLabel, date, 0, 0));
                    setAdReportList(date);
                }
            } while (cursor.moveToNext());
        }

        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {
                ModelReportDouble re = listDouble.get(i);
                if (!re.isAd()) {
                    String whereIncome = "date='" + re.getDate() + "'";
                    String whereExpense = "date='" + re.getDate() + "'";
                    double income = getSum("+", whereIncome);
                    double expense = getSum("-", whereExpense);
                    re.setIncome(income);
                    re.setExpense(expense);
                    listDouble.set(i, re);
                    sum("+", income);
                    sum("-", expense);
                }
            }
        }
    }

    private void setWeeklyReport() {
        sheetName = context.getString(R.string.report_title_weekly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) setWeeklyReportDouble();
        else setWeeklyReportSimple();
    }

    /**
     * One row per week, keyed by the period text from getWeekPeriod. The week's SUM is taken the
     * first time the week appears in the cursor, and later rows of the same week are skipped.
     */
    private void setWeeklyReportSimple() {
        // Weekly rows keep the query's order, so the order setting goes into ORDER BY.
        cursor = getCursor("AND year='" + year +
                "' AND sign='" + getSign() + "'", getDateOrder());
        if (cursor.moveToFirst()) {
            do {
                int week = getInteger("week");
                String date = getString("date");
                // Sums over week and year, not the row's date, so the amount covers the whole
                // week.
                String where = "week='" + week + "' AND year='" + year + "'";

                String periodByWeek = functions.getWeekPeriod(date);
                int result = searchSimple(periodByWeek);

                if (result == NOT_FOUND) {
                    // The padded week number becomes the row's date and ad key. It is also the
                    // text addBannerReport* would sort by.
                    String weeks = functions.doubleDigit(week);
                    String sign = getString("sign");
                    double amount = getSum(sign, where);
                    listSimple.add(new ModelReportSimple(periodByWeek,
                            String.valueOf(week), weeks, sign, amount));
                    sum(sign, amount);
                    setAdReportList(weeks);
                }
            } while (cursor.moveToNext());
        }
    }

    private void setWeeklyReportDouble() {
        // The distinct week and date cursor yields one row per date. searchDouble then reduces
        // those rows to one entry per week.
        cursor = getCursorDistinct("AND year='" + year + "'");
        String where;

        if (cursor.moveToFirst()) {
            do {
                int week = getInteger("week");
                String date = getString("date");
                String periodByWeek = functions.getWeekPeriod(date);
                int result = searchDouble(periodByWeek);
                if (result == NOT_FOUND) {
                    String weeks = functions.doubleDigit(week);

                    where = "week='" + week + "' AND year='" + year + "'";
                    double income = getSum("+", where);
                    double expense = getSum("-", where);
                    listDouble.add(new ModelReportDouble(periodByWeek,
                            String.valueOf(week), weeks, income, expense));
                    sum("+", income);
                    sum("-", expense);
                    setAdReportList(weeks);
                }
            } while (cursor.moveToNext());
        }
    }

    private void setBiweeklyReport() {
        sheetName = context.getString(R.string.report_title_biweekly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) setBiweeklyReportDouble();
        else setBiweeklyReportSimple();
    }

    /**
     * Builds two rows per month that has data in the year, from getMonths. Month m maps to
     * fortnights 2m-1 and 2m; March (3) gives fortnights 5 and 6. Zero rows are then removed, and
     * ads are added after sorting.
     */
    private void setBiweeklyReportSimple() {
        String sign = getSign();
        ArrayList<Integer> months = database.getMonths(year);

        for (int i = 0; i < months.size(); i++) {
            int m = months.get(i);
            int b = (m * 2);
            String monthName = getMonthName(m);

            // The first and sixteenth of month m, used to get the fortnight number and the month's
            // last day for the second label.
            String biweek1 = "01/" + functions.doubleDigit(m) + "/" + year;
            String biweek2 = "16/" + functions.doubleDigit(m) + "/" + year;
            // The second fortnight's label runs from 16 to whatever getLastDayOfMonth returns, so
            // it follows each month's length.
            String day2 = " (16-" + functions.getLastDayOfMonth(biweek2) + ")";

            String where1 = "year='" + year + "' AND fortnight='" + (b - 1) + "'";
            String where2 = "year='" + year + "' AND fortnight='" + b + "'";

            double amount1 = getSum(sign, where1);
            double amount2 = getSum(sign, where2);
            // The padded fortnight numbers become the row date keys that addBannerReportSimple
            // sorts as text.
            String biweeks1 = functions.doubleDigit(functions.getBiweekInteger(biweek1));
            String biweeks2 = functions.doubleDigit(functions.getBiweekInteger(biweek2));

            listSimple.add(new ModelReportSimple(monthName + " (1-15)",
                    cutMonth(monthName) + " (1-15)",biweeks1, sign, amount1));
            listSimple.add(new ModelReportSimple(monthName + day2,
                    cutMonth(monthName) + day2, biweeks2, sign, amount2));

            // Zero amounts add nothing, so the totals match the rows kept after the zero filter
            // below.
            sum(sign,amount1);
            sum(sign,amount2);
        }

        // Delete values with zero
        for (int i = listSimple.size(); i > 0; i--) {
            // Walks backward, so a removal only shifts rows that were already checked.
            if (listSimple.get(i-1).getAmount() == 0) {
                listSimple.remove(i-1);
            }
        }

        // Sorting and ad insertion happen after the filter, so ads land only between rows that are
        // kept.
        addBannerReportSimple();
    }

    /**
     * Like setBiweeklyReportSimple, but each fortnight gets an income and an expense SUM. A row is
     * dropped only when both are zero.
     */
    private void setBiweeklyReportDouble() {
        ArrayList<Integer> months = database.getMonths(year);

        for (int i = 0; i < months.size(); i++) {
            int m = months.get(i);
            int b1 = ((m * 2) -1);
            int b2 = (m * 2);
            String monthName = getMonthName(m);

            String biweek1 = "01/" + functions.doubleDigit(m) + "/" + year;
            String biweek2 = "16/" + functions.doubleDigit(m) + "/" + year;
            String day2 = " (16-" + functions.getLastDayOfMonth(biweek2) + ")";

            String where11 = "year='" + year + "' AND fortnight='" + b1 + "'";
            String where12 = "year='" + year + "' AND fortnight='" + b2 + "'";

            String where21 = "year='" + year + "' AND fortnight='" + b1 + "'";
            String where22 = "year='" + year + "' AND fortnight='" + b2 + "'";

            double income1 = getSum("+", where11);
            double income2 = getSum("+", where12);
            double expense1 = getSum("-", where21);
            double expense2 = getSum("-", where22);

            String biweeks1 = functions.doubleDigit(functions.getBiweekInteger(biweek1));
            String biweeks2 = functions.doubleDigit(functions.getBiweekInteger(biweek2));

            listDouble.add(new ModelReportDouble(monthName + " (1-15)",
                    cutMonth(monthName) + " (1-15)", biweeks1, income1, expense1));
            listDouble.add(new ModelReportDouble(monthName + day2,
                    cutMonth(monthName) + day2, biweeks2, income2, expense2));

            sum("+",income1);
            sum("+",income2);
            sum("-",expense1);
            sum("-",expense2);
        }

        // Backward walk again, so removing index i-1 never skips a row.
        for (int i = listDouble.size(); i > 0; i--) {
            ModelReportDouble row = listDouble.get(i-1);
            if (row.getIncome() == 0 && row.getExpense() == 0) {
                listDouble.remove(i-1);
            }
        }

        addBannerReportDouble();
    }

    private void setMonthlyReport() {
        sheetName = context.getString(R.string.report_title_monthly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) setMonthlyReportDouble();
        else setMonthlyReportSimple();
    }

    /**
     * Rows come from the months returned by getMonths, one SUM per month. The row date is the
     * padded month number, sorted later by addBannerReportSimple.
     */
    private void setMonthlyReportSimple() {
        String sign = getSign();

        cursor = getCursor("AND year='" + year + "' AND sign='" + sign + "'", "month");

        ArrayList<Integer> months = database.getMonths(year);

        for (int i = 0; i < months.size(); i++) {
            // This local month shadows the field, so the month chosen for the daily report plays
            // no part here.
            int month = months.get(i);
            String monthName = getMonthName(month);

            String where = "year='" + year + "' AND month='" + month + "'";
            double amount = getSum(sign, where);

            // The month name is passed twice, once for display and once as the label; cutMonth is
            // not applied here.
            listSimple.add(new ModelReportSimple(monthName, monthName,
                    functions.doubleDigit(month), sign,amount));
            sum(sign, amount);
        }

        // Delete values with zero
        for (int i = listSimple.size(); i > 0; i--) {
            if (listSimple.get(i-1).getAmount() == 0) {
                listSimple.remove(i-1);
            }
        }

        addBannerReportSimple();
    }

    /**
     * One income and one expense SUM per month with data, then zero rows removed, sorted and
     * interleaved with ads.
     */
    private void setMonthlyReportDouble() {
        cursor = getCursor("AND year='" + year + "'", "month, sign");

        ArrayList<Integer> months = database.getMonths(year);

        for (int i = 0; i < months.size(); i++) {
            int month = months.get(i);
            String monthName = getMonthName(month);

            String whereIncome = "year='" + year + "' AND month='" + month + "'";
            String whereExpense = "year='" + year + "' AND month='" + month + "'";

            double income = getSum("+", whereIncome);
            double expense = getSum("-", whereExpense);

            listDouble.add(new ModelReportDouble(monthName,
                    monthName, functions.doubleDigit(month),income, expense));
            sum("+", income);
            sum("-", expense);
        }

        // Delete values with zero
        for (int i = listDouble.size(); i > 0; i--) {
            ModelReportDouble row = listDouble.get(i-1);
            if (row.getIncome() == 0 && row.getExpense() == 0) {
                listDouble.remove(i-1);
            }
        }

        addBannerReportDouble();
    }

    private void setAnnuallyReport() {
        // Covers every year in the database, so the title carries no year.
        titleGraph = context.getString(R.string.report_title_yearly);
        sheetName = titleGraph;

        if (type == DOUBLE_REPORT) setAnnuallyReportDouble();
        else setAnnuallyReportSimple();
    }

    /**
     * Years come oldest first and are not re-sorted or interleaved with ads, since this method
     * never calls setAdReportList.
     */
    private void setAnnuallyReportSimple() {
        ArrayList<String> years = database.getYears("ASC");

        for (int i = 0; i < years.size(); i++) {
            // The local year shadows the field; each iteration queries one year of the list.
            String year = years.get(i);
            String where = "year='" + year + "'";

            double amount = getSum(getSign(), where);
            sum(getSign(), amount);

            // Only a positive sum makes a row, but sum() above has already added the amount to the
            // totals either way.
            if (amount>0) {
                listSimple.add(new ModelReportSimple(years.get(i), years.get(i),
                        year, getSign(), amount));
            }
        }
    }

    private void setAnnuallyReportDouble() {
        ArrayList<String> years = database.getYears("ASC");

        for (int i = 0; i < years.size(); i++) {
            String year = years.get(i);
            String whereIncome = "year='" + year + "'";
            String whereExpense = "year='" + year + "'";

            double income = getSum("+", whereIncome);
            double expense = getSum("-", whereExpense);
            sum("+", income);
            sum("-", expense);

            // A year is listed when either side is positive; a year with neither is left out but
            // still adds nothing to the totals.
            if (income > 0 || expense > 0) {
                listDouble.add(new ModelReportDouble(years.get(i),
                        years.get(i), year, income, expense));
            }
        }
    }

    /**
     * Linear scan that ignores ad rows and returns the first index match, or NOT_FOUND.
     */
    private int searchSimple(String value) {
        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple r = listSimple.get(i);
            if (!r.isAd() && (r.getIndex().equals(value))) {
                return i;
            }
        }
        return NOT_FOUND;
    }

    private int searchDouble(String value) {
        for (int i = 0; i < listDouble.size(); i++) {
            ModelReportDouble r = listDouble.get(i);
            if (!r.isAd() && (r.getIndex().equals(value))) {
                return i;
            }
        }
        return NOT_FOUND;
    }

    /**
     * Every type other than INCOME_SIMPLE gives "-", including DOUBLE_REPORT.
     */
    private String getSign() {
        if (type == INCOME_SIMPLE) return "+";
        else return "-";
    }

    /**
     * Picking a type stores the index, rebuilds at once, and leaves saveChanges to persist the
     * choice.
     */
    private void showDialogTypes() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView list = functions.createListToChoose(dialog, listTypes.get(type), listTypes);
        list.setOnItemClickListener((adapterView, view, i, l) -> {
            spinnerType.setText(listTypes.get(i));
            type = i;
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * The chosen index becomes period, which also decides which pickers prepareViews shows on the
     * rebuild.
     */
    private void showDialogPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView list = functions.createListToChoose(dialog, listPeriods.get(period), listPeriods);
        list.setOnItemClickListener((adapterView, view, i, l) -> {
            spinnerPeriod.setText(listPeriods.get(i));
            period = i;
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * Positions are zero-based and months one-based, so the first entry sets month to 1. nameMonth
     * takes the same entry for the button and the daily title.
     */
    private void showDialogMonths(Button button) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getListFromResource(R.array.months);
        ListView listView = functions.createListToChoose(dialog, button.getText().toString(), list);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            month = i + 1;
            nameMonth = list.get(i);
            button.setText(nameMonth);
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * Lists the database's years newest first. The tapped text is parsed into year before the
     * rebuild starts.
     */
    private void showDialogYears(Button button) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = database.getYears("DESC");
        ListView listView = functions.createListToChoose(dialog, button.getText().toString(), list);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            String input = list.get(i);
            button.setText(input);
            year = functions.strToInt(input);
            updateOnBackground();
            dialog.dismiss();
        });
    }

    /**
     * Opens a dialog with the movements behind one report row. The by-day report returns at once,
     * because its rows are already single movements. The other periods build a where clause from
     * the row's date or label, and a simple report adds the row's sign.
     */
    private void showDialogDetail(int i) {
        if (period == REPORT_BY_DAY) return;

        String date, label;
        String where = "";
        double total;
        String whereSign = "";

        // A double row shows the net (income minus expense). A simple row shows its amount and
        // keeps its sign as a query filter.
        if (type == DOUBLE_REPORT) {
            ModelReportDouble r = listDouble.get(i);
            date = r.getDate();
            label = r.getLabel();
            total = r.getIncome() - r.getExpense();
        } else {
            ModelReportSimple r = listSimple.get(i);
            date = r.getDate();
            label = r.getLabel();
            total = r.getAmount();
            whereSign = "AND sign='" + r.getSign() + "'";
        }

        // The row's date field holds a calendar date for by-period and daily rows, and the
        // fortnight, month or year number for those periods. The weekly clause uses the row's
        // label.
        switch (period) {
            case REPORT_BY_PERIOD:
                where = "date='" + date + "'";
                break;
            case REPORT_DAILY:
                where = "date='" + date + "'";
                break;
            case REPORT_WEEKLY:
                where = "week='" + label + "' AND year='" + year + "'";
                break;
            case REPORT_BIWEEKLY:
                where = "fortnight='" + date + "' AND year='" + year + "'";
                break;
            case REPORT_MONTHLY:
                where = "month='" + date + "' AND year='" + year + "'";
                break;
            case REPORT_ANNUALLY:
                where = "year='" + date + "'";
                break;
        }

        // Reset per dialog, so only edits made in this dialog trigger a rebuild on close.
        isEdited = false;

        // Create dialog
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listDetail = customDialog.setListViewDialog(R.id.listDetail);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Show total amount
        textTotal.setText(currency.format(total));
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            String textCurrency = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
            textCurrencyUsed.setText(textCurrency);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else textCurrencyUsed.setVisibility(View.GONE);

        // Save value for "who" the SUM function search on update
        preferences.edit().putString("sum_where", where).apply();

        // Get records to show and to generate export file
        Cursor cursor = getCursor("AND " + where + " " + whereSign, "date_idx, sign");
        // The row menu recomputes the total with sum_where, which has no sign: a simple row keeps its own.
        String menuSign = (type == DOUBLE_REPORT) ? "*" : listSimple.get(i).getSign();

        // This local cursor is separate from the field. It is closed on any dismissal, whether by
        // the close button or otherwise.
        dialog.setOnDismissListener(d -> cursor.close());

        // Create adapter and assign it to the list
        AdapterList adapter = new AdapterList(context, cursor, database, functions, currency,TEXT_SMALL,true);
        listDetail.setAdapter(adapter);

        // Editing a row through MenuRecords marks the dialog as edited. MenuRecords gets the row
        // id, the sign ("*" for a double report) and the total text to update.
        listDetail.setOnItemClickListener((adapterView, view, position, selectedId) -> {
            isEdited = true;
            MenuRecords menu = new MenuRecords(context, adapter);
            menu.setValues(selectedId, menuSign);
            menu.setTotal(textTotal);
            menu.showDialog(view);
        });

        // With no movements there is nothing to export, so the export button is hidden.
        if (cursor.getCount() == 0) {
            buttonExport.setVisibility(View.INVISIBLE);
        }

        // Export file
        buttonExport.setOnClickListener(v -> new FileShare(context).setFileExcelFromMovementList(cursor));

        // Close dialog box
        buttonClose.setOnClickListener(v -> {
            // Rebuilds only after an edit, so a plain look at the detail leaves the report as it
            // was.
            if (isEdited) updateOnBackground();
            dialog.dismiss();
        });
    }

    /**
     * The calendar pickers write datePeriod1 and datePeriod2 as soon as a date is chosen. OK
     * rebuilds with them; Cancel only closes, but the new dates stay in the fields and apply at
     * the next build.
     */
    private void showDialogSelectPeriod() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_period, true);

        // Set views
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView textView1 = customDialog.setSpinnerDialog(R.id.spinnerDate1);
        TextView textView2 = customDialog.setSpinnerDialog(R.id.spinnerDate2);
        textView1.setText(functions.getDateToDisplay(datePeriod1));
        textView2.setText(functions.getDateToDisplay(datePeriod2));
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Open calendar dialog
        textView1.setOnClickListener(view -> showDialogCalendar(textView1,1));
        textView2.setOnClickListener(view -> showDialogCalendar(textView2,2));

        // Accept changes
        buttonOk.setOnClickListener(view -> {
            updateOnBackground();
            dialog.dismiss();
        });

        // Close dialog
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * The three readers act on the field cursor's current row, so they are only valid inside a
     * loop over that cursor.
     */
    private int getInteger(String column) {
        return database.getInteger(cursor, column);
    }

    private String getString(String column) {
        return database.getString(cursor, column);
    }

    private double getAmount() {
        return database.getDouble(cursor, "amount");
    }

    /**
     * Wraps a clause that must begin with AND between the account filter and the transfer clause.
     * The final where and order are stored under cursor_where and cursor_order before the query
     * runs.
     */
    private Cursor getCursor(String where, String order) {
        String sql = functions.getSqlTransfer("transfers_reports_by_date");
        String newWhere = database.getSqlAccounts() + " " + where + " " + sql;

        // Save where and order of the query
        preferences.edit().putString("cursor_where", newWhere).apply();
        preferences.edit().putString("cursor_order", order).apply();

        // Configure query
        return database.getCursorWhere("table_movements", "*", newWhere, order);
    }

    /**
     * The date column in the order setting's direction: any order other than ORDER_DESCENDING
     * gives ASC.
     */
    private String getDateOrder() {
        return "date_idx" + ((order != ORDER_DESCENDING) ? " ASC" : " DESC");
    }

    /**
     * Raw SELECT DISTINCT over week and date, with the same account and transfer wrapping as
     * getCursor. The where and order are also saved to the same preference keys.
     */
    private Cursor getCursorDistinct(String where) {
        String sql = functions.getSqlTransfer("transfers_reports_by_date");
        String newWhere = database.getSqlAccounts() + " " + where + " " + sql;

        // Weekly rows keep this order, so the order setting goes into ORDER BY.
        String orderBy = getDateOrder() + ", sign";

        // Save where and order of the query
        preferences.edit().putString("cursor_where", newWhere).apply();
        preferences.edit().putString("cursor_order", orderBy).apply();

        // Configure query
        return database.getCursor("SELECT DISTINCT week, date FROM table_movements WHERE "
                + newWhere + " ORDER BY " + orderBy);
    }

    /**
     * Unlike getCursor, the where clause here must not start with AND, because only the transfer
     * clause is appended. The result is saved as sum_where before getSumMultiCurrency runs.
     */
    private double getSum(String sign, String where) {
        where += " " + functions.getSqlTransfer("transfers_reports_by_date");
        preferences.edit().putString("sum_where", where).apply();
        return database.getSumMultiCurrency(sign, where,getClass().getSimpleName() + " (1134)");
    }

    /**
     * Any sign other than "+" counts as expense.
     */
    private void sum(String sign, double value) {
        if (sign.equals("+")) totalIncome = totalIncome + value;
        else totalExpense = totalExpense + value;
    }

    /**
     * Keeps the first three characters of a month name, so "September" becomes "Sep". Names
     * shorter than three characters are left whole, and nothing is cut when the language resource
     * reads chinese or hindi.
     */
    private String cutMonth(String month) {
        boolean doCut;
        String language = context.getString(R.string.language);

        // Chinese and indian months have many characters -> not cut
        doCut = !language.equals("chinese") && !language.equals("hindi");
        if (doCut && month.length() >= 3) month = month.substring(0, 3);
        return month;
    }

    /**
     * Runs after the final sort, because the padded keys are needed for text ordering. It rewrites
     * every row's date, ad rows included, through strToInt.
     */
    private void deleteZeroFromDateSimple() {
        for (ModelReportSimple item: listSimple) {
            item.setDate(String.valueOf(functions.strToInt(item.getDate())));
        }
    }

    private void deleteZeroFromDateDouble() {
        for (ModelReportDouble item: listDouble) {
            item.setDate(String.valueOf(functions.strToInt(item.getDate())));
        }
    }

    /**
     * Compares dates as text, ignoring case. Any order other than ORDER_ASCENDING sorts
     * descending. Padded keys sort in number order, so "09" comes before "10", while "9" would
     * come after it.
     */
    private void orderListSimpleByDate() {
        if (order == ORDER_ASCENDING) {
            Collections.sort(listSimple, (p1, p2) ->
                    p1.getDate().compareToIgnoreCase(p2.getDate()));
        } else {
            Collections.sort(listSimple, (p1, p2) ->
                    p2.getDate().compareToIgnoreCase(p1.getDate()));
        }
    }

    /**
     * Same text ordering as orderListSimpleByDate, applied to listDouble.
     */
    private void orderListDoubleByDate() {
        if (order == ORDER_ASCENDING) {
            Collections.sort(listDouble, (p1, p2) ->
                    p1.getDate().compareToIgnoreCase(p2.getDate()));
        } else {
            Collections.sort(listDouble, (p1, p2) ->
                    p2.getDate().compareToIgnoreCase(p1.getDate()));
        }
    }

    /**
     * Binds listSimple, then walks the non-ad rows. Each amount goes to the income or expense side
     * by its sign, and the row feeds the chart and export lists.
     */
    private void updateListReportSimple() { // Update listview
        double income, expense;

        // On "report by day" left, alignment, else right alignment
        int gravity = (period == REPORT_BY_DAY) ? Gravity.START : Gravity.END;
        AdapterReportsSimple adapter = new AdapterReportsSimple(context, currency,
                functions.isTablet(), listSimple, gravity);
        listReport.setAdapter(adapter);

        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {
                ModelReportSimple record = listSimple.get(i);
                if (!record.isAd()) {
                    if (record.getSign().equals("+")) {
                        income = record.getAmount();
                        expense = 0;
                    } else {
                        income = 0;
                        expense = record.getAmount();
                    }
                    listLabels.add(record.getLabel());
                    listIncomes.add(income);
                    listExpenses.add(expense);
                    listCSV.add(convertToArray(String.valueOf(i+1), record.getConcept(),
                            currency.format(income),
                            currency.format(expense),
                            record.getDetail()));
                    listExport.add(new ModelExport(i+1, record.getConcept(),
                            income, expense, record.getDetail()));
                }
            }
            updateControls(false);
        } else updateControls(true);
    }

    /**
     * Binds listDouble and copies each non-ad row's income and expense into the chart and export
     * lists. Double rows carry no detail, so that column is empty.
     */
    private void updateListReportDouble() { // Update listview
        AdapterReportsDouble adapter = new AdapterReportsDouble(context,
                currency, functions.isTablet(), listDouble);
        listReport.setAdapter(adapter);

        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {
                ModelReportDouble r = listDouble.get(i);
                if (!r.isAd()) {
                    listLabels.add(r.getLabel());
                    listIncomes.add(r.getIncome());
                    listExpenses.add(r.getExpense());
                    listCSV.add(convertToArray(String.valueOf(i+1), r.getTitle(),
                            currency.format(r.getIncome()),
                            currency.format(r.getExpense()),""));
                    listExport.add(new ModelExport(i+1, r.getTitle(),
                            r.getIncome(), r.getExpense(), ""));
                }
            }
            updateControls(false);
        } else updateControls(true);
    }

    /**
     * Hides the progress view and shows the list. With data it shows the totals and the currency
     * note; by day, graph and export stay disabled even though rows exist. Without data all three
     * totals read zero.
     */
    private void updateControls(boolean noData) {
        layoutProgress.setVisibility(View.GONE);
        listReport.setVisibility(View.VISIBLE);
        if (!noData) {
            if (period == REPORT_BY_DAY) {
                buttonGraph.setEnabled(false);
                buttonExport.setEnabled(false);
            } else {
                buttonGraph.setEnabled(true);
                buttonExport.setEnabled(true);
            }
            textIncome.setText(currency.format(totalIncome));
            textExpense.setText(currency.format(totalExpense));
            textBalance.setText(currency.format((totalIncome - totalExpense)));

            // When the currency symbol is hidden, the ISO code is named beneath the totals
            // instead.
            if (currency.isCurrencyHidden()) {
                String used = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(used);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else textCurrencyUsed.setVisibility(View.GONE);

        } else {
            buttonGraph.setEnabled(false);
            buttonExport.setEnabled(false);
            textIncome.setText(currency.format(0.00));
            textExpense.setText(currency.format(0.00));
            textBalance.setText(currency.format(0.00));
            textCurrencyUsed.setVisibility(View.GONE);
        }
    }

    /**
     * Sets nameMonth only when month is between 1 and 12; otherwise nameMonth keeps its previous
     * value.
     */
    private void updateNameMonth() {
        List<String> months = functions.getListFromResource(R.array.months);
        try {
            if (month-1 >= 0 && month-1 <= 11) {
                nameMonth = months.get(month-1);
            }
        } catch (NumberFormatException e) {
            Log.i(TAG, "error: " + e.getMessage());
            nameMonth = months.get(0);
            month = 1;
        }
    }

    /**
     * One-based lookup: monthNumber 1 returns the first entry of R.array.months.
     */
    private String getMonthName(int monthNumber) {
        Resources res = context.getResources();
        String[] months = res.getStringArray(R.array.months);
        return months[monthNumber-1];
    }

    /**
     * Runs on the main thread from prepareViews. It empties the instance and static lists, zeroes
     * the totals and shows zero in the three total texts while the build runs.
     */
    private void clearVariables() {
        listSimple.clear();
        listDouble.clear();
        listExport.clear();
        listCSV.clear();

        listLabels.clear();
        listIncomes.clear();
        listExpenses.clear();

        totalIncome = 0;
        totalExpense = 0;
        String value = currency.format(0.00);
        textIncome.setText(value);
        textExpense.setText(value);
        textBalance.setText(value);
    }

    /**
     * Runs on the worker thread at the end of createReport. apply writes asynchronously, and the
     * order setting is saved by its own button instead.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("report_date_type", type);
        editor.putInt("report_date_period", period);
        editor.putString("report_date_date", dateReport);
        editor.putString("report_date_month_name", nameMonth);
        editor.putInt("report_date_month_number", month);
        editor.putInt("report_date_year_number", year);
        editor.putString("report_date_period_1", datePeriod1);
        editor.putString("report_date_period_2", datePeriod2);
        editor.apply();
    }

    /**
     * Returns the static list itself, so a caller sees it cleared and refilled by the next build.
     */
    public static List<String> getListLabels() {
        return listLabels;
    }

    public static List<Double> getListIncomes() {
        return listIncomes;
    }

    public static List<Double> getListExpenses() {
        return listExpenses;
    }

    /**
     * Places the drawable at the end (right) slot of the text and clears the other three slots.
     */
    private void updateDrawable(TextView v, int resId) {
        v.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    /**
     * Disabled while a build runs and re-enabled in updateViews. updateControls may then disable
     * graph and export again.
     */
    private void setEnableControls(boolean enable) {
        if (spinnerType != null) spinnerType.setEnabled(enable);
        if (spinnerPeriod != null) spinnerPeriod.setEnabled(enable);
        if (spinnerLeft != null) spinnerLeft.setEnabled(enable);
        if (spinnerRight != null) spinnerRight.setEnabled(enable);
        buttonExport.setEnabled(enable);
        buttonGraph.setEnabled(enable);
        buttonOrder.setEnabled(enable);
    }

    /**
     * controlID chooses the date being edited. REPORT_BY_DAY (0) edits dateReport and refreshes at
     * once. 1 and 2 edit the period start and end, which only take effect when OK in
     * showDialogSelectPeriod starts a refresh. An empty result changes nothing.
     */
    private void showDialogCalendar(TextView textView, int controlID) {
        // Any controlID other than 1 or 2 starts the calendar at dateReport.
        String date = dateReport;
        switch (controlID) {
            case 1: date = datePeriod1; break;
            case 2: date = datePeriod2;
        }

        DialogCalendar.newInstance(context, date, (result) -> {
            if (!result.isEmpty()) {
                textView.setText(functions.getDateToDisplay(result));
                switch (controlID) {
                    case REPORT_BY_DAY:
                        dateReport = result;
                        updateOnBackground(); break;
                    case 1: datePeriod1 = result; break;
                    case 2: datePeriod2 = result; break;
                }
            }
        }).show(getParentFragmentManager(),"DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * For unlicensed users the list is sorted first, and setAdReportList appends ads at the end,
     * each carrying the date of the tenth row it follows. The loop stops at the pre-ad size s, so
     * appended ads are not revisited. The second sort is stable, so each ad lands right after the
     * row whose date it copied, because it was added later.
     */
    private void addBannerReportSimple() {
        if (!purchaseManager.isLicensed()) {
            orderListSimpleByDate();
            for (int i = 0, s = listSimple.size(); i < s; i++) {
                setAdReportList(listSimple.get(i).getDate());
            }
        }
        orderListSimpleByDate();
        deleteZeroFromDateSimple();
    }

    /**
     * Same sort, insert and re-sort scheme as addBannerReportSimple, applied to listDouble. It
     * also runs for licensed users, without the ad step.
     */
    private void addBannerReportDouble() {
        if (!purchaseManager.isLicensed()) {
            orderListDoubleByDate();
            for (int i = 0, s = listDouble.size(); i < s; i++) {
                setAdReportList(listDouble.get(i).getDate());
            }
        }
        orderListDoubleByDate();
        deleteZeroFromDateDouble();
    }

    /**
     * Tenth call after a reset: counterAd is 10, so an ad row using banner numberAd is appended
     * and the counter goes back to 1. Calls 11 to 19 raise it to 10 again, so ads follow rows 10,
     * 20, 30 and so on. date is the sort key the ad row keeps.
     */
    private void setAdReportList(String date) {
        if (!purchaseManager.isLicensed()) {
            if (counterAd == AD_INTERVAL) {
                AdView adView = listAds.get(numberAd);
                if (type == DOUBLE_REPORT) listDouble.add(new ModelReportDouble(adView, date));
                else listSimple.add(new ModelReportSimple(adView, date));
                // Cycles through the three banners in listAds: 0, 1, 2, then back to 0.
                if (numberAd >= 2) numberAd = 0;
                else numberAd++;
                counterAd = 1;
            } else counterAd++;
        }
    }

    /**
     * Packs one export line in column order: number, concept, income, expense, detail.
     */
    private String[] convertToArray(String number, String value1, String value2,
                                    String value3, String value4) {
        return new String[] {number, value1, value2, value3, value4};
    }
}
