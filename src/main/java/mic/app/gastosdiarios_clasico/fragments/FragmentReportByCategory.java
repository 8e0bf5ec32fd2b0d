/*
 * Builds a report of the income or expense movements of the selected accounts, grouped by
 * category, for a chosen day, date range, week, fortnight, month or year. onCreateView restores
 * the saved settings from preferences, wires the widgets and starts the first build through
 * updateOnBackground. updateOnBackground first resets the views on the main thread. It then queues
 * createReport on a single-thread executor, which writes the SQL filters into whereCursor and
 * whereSum and folds the cursor rows into listModelReportCategory. When the build is done,
 * updateViews is posted back to the main thread. The selection dialogs only change the period
 * fields and then call updateOnBackground again. The graph and export buttons copy the aggregated
 * rows into the static lists and the CSV rows just before use.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityGraph;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterReportsByCategory;
import mic.app.gastosdiarios_clasico.ads.InterstitialManager;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.models.ModelReportCategory;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * The host must be an Activity, because onAttach casts the context to Activity, and the calendar
 * dialog is shown through the parent fragment manager.
 */
public class FragmentReportByCategory extends Fragment {

    /*
    Fragmento que muestra el reporte agrupado por categorías:
    - De ingresos.
    - De Gastos.
    - Posibilidad de mostrar valores totales separados por año y por mes.
    - Permite añadir un rango de fechas para realizar el reporte.
    - Muestra un indicador de progreso mientras trabaja en segundo plano.
    - Muestra dialogo de informe detallado al presionar sobre una categoría en la lista.
    - Dicho dialogo tiene opciones para modificar los valores de los registros.
    - Opción de uso compartido de archivo por aplicaciones externas.
    - Opción de ver gráfico del reporte.
     */

    private static final String TAG = "REPORT_BY_CATEGORY";
    // Reportes
    private static final int REPORT_BY_DAY = 0;
    /**
     * Period constants are positions in listPeriods, taken from R.array.reports_03, so the array
     * order must match these values.
     */
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_BY_WEEK = 2;
    private static final int REPORT_BY_BIWEEK = 3;
    private static final int REPORT_BY_MONTH = 4;
    private static final int REPORT_BY_YEAR = 5;
    /**
     * The order value is saved under report_category_order. Ascending puts the smallest amount
     * first and descending puts the largest first.
     */
    private static final int ORDER_ASCENDING = 0;
    private static final int ORDER_DESCENDING = 1;
    // Tamaño de texto para la lista de detalle.
    private static final int TEXT_SMALL = 0;
    /**
     * Compared with the account_selection preference in getAmountExChange. With this value,
     * amounts are used as stored and are not converted.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    /**
     * type is an index into listTypes, with income at 0 and expense at 1, so this default selects
     * expenses. getSign turns 0 into '+' and any other value into '-'.
     */
    private static final int REPORT_BY_EXPENSE = 1;
    /**
     * These lists are static and returned by the public getters, so they outlive this instance and
     * are shared by every instance of the fragment. updateListToExport refills them just before
     * the graph activity is started.
     */
    private static final List<String> listCategories = new ArrayList<>();
    private static final List<String> listLabels = new ArrayList<>();
    private static final List<Double> listAmounts = new ArrayList<>();
    /**
     * Holds one aggregated row per distinct category name. createReport clears and refills it on
     * the worker thread. updateViews, the list click handler and updateListToExport read it on the
     * main thread.
     */
    private final List<ModelReportCategory> listModelReportCategory = new ArrayList<>();
    /**
     * Each entry is a row of number, titled category and formatted amount, built by
     * updateListToExport for the spreadsheet export.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    /**
     * Holds the same rows as listCSV, but keeps the amount as a double instead of formatted text.
     */
    private final List<ModelExport> listExport = new ArrayList<>();
    // One thread builds the reports in turn.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Clases
    private Context context;
    private Activity activity;
    private Currency currency;
    private Functions functions;
    private CustomDialog customDialog;
    private Database database;
    private InterstitialManager interstitialManager;
    /**
     * Holds the saved report settings and also the filters that getCursor writes on every query.
     */
    private SharedPreferences preferences;
    // Widgets
    private Button spinnerType;
    private Button spinnerPeriod;
    private Button spinnerLeft;
    private Button spinnerRight;
    private ListView listReport;
    private TextView textTotal;
    private TextView textCurrencyUsed;
    private ImageButton buttonGraph;
    private ImageButton buttonExport;
    private ImageButton buttonOrder;
    private LinearLayout layoutProgress;
    // Listas
    private List<String> listTypes = new ArrayList<>();
    /**
     * Loaded from R.array.reports_03 and indexed by period.
     */
    private List<String> listPeriods = new ArrayList<>();
    // Cursores
    private Cursor cursor;
    // Strings
    private String appIsoCode;
    /**
     * Display name of month. updateNameMonth and showDialogMonths keep it in step with the 1-based
     * month number.
     */
    private String nameMonth;
    /**
     * Holds a date in the form returned by functions.getDate or DialogCalendar. It is passed to
     * getDateToDisplay whenever it is shown.
     */
    private String dateReport;
    private String datePeriod1;
    private String datePeriod2;
    private String titleGraph;
    private String sheetName;
    /**
     * Holds only the period condition, with no account filter or sign, and is used for the period
     * total. showDialogDetail narrows it for a single query.
     */
    private String whereSum;
    /**
     * Holds the account filter plus the period and sign conditions. It is used for the report
     * cursor and, with a category condition added, for the detail dialog.
     */
    private String whereCursor;
    // Enteros
    private int type;
    /**
     * An index into listPeriods, compared with the REPORT_BY_* constants.
     */
    private int period;
    /**
     * 1-based, so 1 is the first entry of R.array.months.
     */
    private int month;
    private int year;
    /**
     * 1-based position in functions.getWeekList(year), set by showDialogWeeks.
     */
    private int week;
    /**
     * 1-based position in functions.getBiweekList(year). It is matched against the fortnight
     * column.
     */
    private int biweek;
    private int order;
    // Number of the last report asked for; only that one is shown.
    private int requests = 0;
    /**
     * When this is set in the yearly report, the year condition becomes year<>'*' instead of one
     * specific year.
     */
    private boolean isAllYears;
    // Booleanos
    private boolean isEdited;
    // Double
    private double totalAmount = 0D;

    /**
     * Keeps the context for every helper that onCreateView creates, and casts it to Activity for
     * the screen transition.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (Activity) context;
    }

    /**
     * Restores the settings, creates the helpers and widgets, and wires the listeners before it
     * starts the first report. The helpers must exist before updateOnBackground runs, because
     * prepareViews and createReport use them.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reports, container, false);
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        preferences = functions.getSharedPreferences();
        // Obtener configuración del usuario.
        appIsoCode = database.getISOCode();
        // With nothing saved, the defaults are expenses, the monthly period, ascending order and
        // today's date.
        type = preferences.getInt("report_category_type", REPORT_BY_EXPENSE);
        period = preferences.getInt("report_category_period", REPORT_BY_MONTH);
        order = preferences.getInt("report_category_order", ORDER_ASCENDING);
        dateReport = preferences.getString("report_category_date", functions.getDate());
        // When nothing is saved, month, week, fortnight and year are derived from the saved or
        // current report date.
        month = preferences.getInt("report_category_month_number", functions.getMonthInteger(dateReport));
        week = preferences.getInt("report_category_week_number", functions.getWeekInteger(dateReport));
        biweek = preferences.getInt("report_category_biweek_number", functions.getBiweekInteger(dateReport));
        year = preferences.getInt("report_category_year_number", functions.getYearInteger(dateReport));
        datePeriod1 = preferences.getString("report_category_period_1", functions.getDate());
        datePeriod2 = preferences.getString("report_category_period_2", functions.getDate());
        isAllYears = preferences.getBoolean("report_category_all_years", false);
        // Must run after month is read, so that nameMonth matches the restored month number.
        updateNameMonth();
        // Extraer widgets del Layout
        Theme theme = new Theme(context, view);
        // Mostrar cuenta en uso si corresponde.
        theme.setTextView(R.id.textAccountName).setText(functions.getSelectedAccounts(database));
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        // The order of this list must match getSign: index 0 is income and index 1 is expense.
        listTypes = new ArrayList<>(Arrays.asList(context.getString(R.string.income), context.getString(R.string.expense)));
        listPeriods = functions.getListFromResource(R.array.reports_03);
        // Widgets
        LinearLayout layoutToolBar = view.findViewById(R.id.layoutToolBar);
        layoutToolBar.setBackgroundResource(theme.getToolBarBackground());
        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);
        listReport = theme.setListView(R.id.listReport);
        TextView textIncome = theme.setTotalText(R.id.textIncome);
        TextView textExpense = theme.setTotalText(R.id.textExpense);
        textTotal = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setImageButton2(R.id.buttonGraph);
        buttonExport = theme.setImageButton2(R.id.buttonExport);
        buttonOrder = theme.setImageButton2(R.id.buttonOrder);
        // The saved type and period are used directly as indexes, so they must be valid positions
        // in listTypes and listPeriods.
        spinnerType.setText(listTypes.get(type));
        spinnerPeriod.setText(listPeriods.get(period));
        // Graph and export stay disabled until updateViews finds at least one row.
        buttonGraph.setEnabled(false);
        buttonExport.setEnabled(false);
        textTotal.setText("");
        // No se usan en este reporte.
        textIncome.setVisibility(View.GONE);
        textExpense.setVisibility(View.GONE);
        buttonGraph.setImageResource(R.drawable.chart_pie);
        // Tablets use the small result sign and phones use the extra-small one. It is drawn at the
        // right end of the total.
        int imageSign = (functions.isTablet()) ? R.drawable.sign_small_result : R.drawable.sign_xsmall_result;
        textTotal.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageSign, 0);

        // position indexes listModelReportCategory, the list the adapter was built from in
        // updateViews. The dialog receives the bare category and the converted amount.
        listReport.setOnItemClickListener((adapterView, view1, position, id) -> {
            ModelReportCategory item = listModelReportCategory.get(position);
            showDialogDetail(item.getCategory(), item.getAmount());
        });
        // Selección de tipo y período.
        spinnerType.setOnClickListener(view1 -> showDialogTypes());
        spinnerPeriod.setOnClickListener(view1 -> showDialogPeriods());
        // Copies the current rows into the static lists, then stores the title and the report kind
        // in preferences before it starts the graph activity.
        buttonGraph.setOnClickListener(view1 -> {
            updateListToExport();
            preferences.edit().putString("report_title_graph", titleGraph).apply();
            preferences.edit().putString("report_type_graph", "reports_by_category").apply();
            startActivity(new Intent(context, ActivityGraph.class));
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });
        // Builds the export rows from the current aggregated list and passes them to FileShare
        // under the sheet name set by the last createReport.
        buttonExport.setOnClickListener(view1 -> {
            updateListToExport();
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromReportByCategory(sheetName, listCSV, listExport);
        });
        // A fresh query is run instead of reversing the list on screen, because sorting happens
        // only inside createReport through sortList.
        buttonOrder.setOnClickListener(view1 -> {
            // Alternar el orden.
            order = (order == ORDER_DESCENDING) ? ORDER_ASCENDING : ORDER_DESCENDING;
            // Guardar valor
            preferences.edit().putInt("report_category_order", order).apply();
            // Y actualizar la vista
            updateOnBackground();
        });
        // Anuncio intersticial
        interstitialManager = new InterstitialManager(context);
        // The ad is requested here so it may be ready when the first build finishes, which is
        // where showInterstitial is called.
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_reports_by_category);
        // Proceso principal en segundo plano.
        updateOnBackground();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    /**
     * Closes the report cursor and stops the executor from taking new builds. A build that is
     * already running still finishes, and isFragmentSafe drops its view update once the view is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
        executor.shutdown();
    }

    /**
     * prepareViews touches widgets, so this must be called on the main thread. Every call builds
     * its report after the ones before it, and only the last one asked for updates the views,
     * since each build refills the same list.
     */
    public void updateOnBackground() {
        // Preparar las vistas mientras se genera el reporte.
        prepareViews();
        // Each call takes the next number. For example, three quick selections give requests 1, 2
        // and 3, and only the post from build 3 updates the views.
        int request = ++requests;
        // Extraer y calcular valores en un hilo separado.
        executor.execute(() -> {
            createReport();
            // Ejecutar en el hilo principal después de terminar.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Mostrar anuncio intersticial.
                interstitialManager.showInterstitial();
                // Y actualizar las vistas.
                if (request == requests && isFragmentSafe()) {
                    // Runs only for the newest request while the fragment still has its view. The
                    // interstitial call above runs for every finished build, whether or not this
                    // check passes.
                    updateViews();
                }
            });

        });
    }

    /**
     * True only while the fragment is added, is not being removed or detached, and still has both
     * an activity and a view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && this.getView() != null;
    }

    /**
     * Hides the list, shows the progress panel and resets the total to zero. It then sets the text
     * and click target of the two selector buttons for the current period. The listener on
     * spinnerRight is replaced on every call, so it opens the dialog for the active period.
     */
    private void prepareViews() {
        listReport.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        textTotal.setText(currency.format(0.0));
        if (type != REPORT_BY_YEAR && isAllYears) {
            year = functions.getYearInteger(functions.getDate());
        }
        switch (period) {
            case REPORT_BY_DAY:
                // Mostrar solo un botón.
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(functions.getDateToDisplay(dateReport));
                // Control 0 edits dateReport, and a pick rebuilds the report at once.
                spinnerRight.setOnClickListener(view -> showDialogCalendar(spinnerRight, 0));
                break;
            case REPORT_BY_PERIOD:
                // Shows both bounds joined by the 'to' string, as start, 'to', end.
                String periodRange = functions.getDateToDisplay(datePeriod1) + " " + context.getString(R.string.to) + " " + functions.getDateToDisplay(datePeriod2);
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(periodRange);
                // The range dialog rebuilds the report only on OK, after both bounds have been
                // picked.
                spinnerRight.setOnClickListener(view -> showDialogSelectPeriod());
                break;
            case REPORT_BY_WEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                // The week label depends on the year, so after the year changes the next
                // prepareViews recomputes it.
                spinnerLeft.setText(functions.getWeekPeriod(week, year));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> showDialogWeeks(spinnerLeft));
                // false means the year list offers no 'all' entry for the week, fortnight and
                // month reports.
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight, false));
                break;
            case REPORT_BY_BIWEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                // getBiweek maps the 1-based number to a label from the list for the current year.
                spinnerLeft.setText(getBiweek(biweek));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> showDialogBiweeks(spinnerLeft));
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight, false));
                break;
            case REPORT_BY_MONTH:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> showDialogMonths(spinnerLeft));
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight, false));
                break;
            case REPORT_BY_YEAR:
                // Se muestra dialogo de selección con opción de mostrar todos.
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                // When isAllYears is set, the 'all' text replaces the year number.
                String yearStr = (isAllYears ? context.getString(R.string.all) : String.valueOf(year));
                spinnerRight.setText(yearStr);
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight, true));
                break;
        }
        // Selectors and buttons stay disabled while a build runs. updateViews enables them again.
        setEnableControls(false);
    }

    /**
     * Runs on the worker thread. It builds whereCursor, whereSum, the sheet name and the graph
     * title for the current period. It then reads the matching movements, folds them into one row
     * per category with a count and a converted amount, sorts the rows and saves the settings.
     */
    private void createReport() {
        // Establecer la consulta según el período.
        String sign = getSign();
        // Starts from the account filter, and each case below appends its conditions with a
        // leading AND.
        whereCursor = database.getSqlAccounts() + " ";
        switch (period) {
            case REPORT_BY_DAY:
                sheetName = context.getString(R.string.report_title_per_day);
                titleGraph = sheetName + " - " + functions.getDateToDisplay(dateReport);
                whereCursor += "AND date='" + dateReport + "' AND sign='" + sign + "'";
                // whereSum leaves out the account filter and the sign, because getSum receives the
                // sign as its own argument.
                whereSum = "date='" + dateReport + "'";
                break;
            case REPORT_BY_PERIOD:
                sheetName = context.getString(R.string.report_title_by_period);
                titleGraph = sheetName + " - " + functions.getDateToDisplay(datePeriod1) + " " + context.getString(R.string.to) + " " + functions.getDateToDisplay(datePeriod2);
                // The range covers whole days: the first date from 00:00:00 and the second to
                // 23:59:59, and BETWEEN includes both ends of the date_idx strings.
                String startDate = functions.getDateIdx(datePeriod1, "00:00:00");
                String endDate = functions.getDateIdx(datePeriod2, "23:59:59");
                whereCursor += "AND date_idx BETWEEN '" + startDate + "' AND '" + endDate + "' AND sign='" + sign + "'";
                whereSum = "date_idx BETWEEN '" + startDate + "' AND '" + endDate + "'";
                break;
            case REPORT_BY_WEEK:
                sheetName = context.getString(R.string.report_title_weekly);
                titleGraph = sheetName + " - " + functions.getWeekPeriod(week, year) + " " + year;
                // The values are quoted, so they are written into the SQL as text, for example
                // week='7'.
                whereCursor += "AND week='" + week + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum = "week='" + week + "' AND year='" + year + "'";
                break;
            case REPORT_BY_BIWEEK:
                sheetName = context.getString(R.string.report_title_biweekly);
                titleGraph = sheetName + " - " + getBiweek(biweek) + " " + year;
                // The biweek value is compared against the fortnight column.
                whereCursor += "AND fortnight='" + biweek + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum = "fortnight='" + biweek + "' AND year='" + year + "'";
                break;
            case REPORT_BY_MONTH:
                sheetName = context.getString(R.string.report_title_monthly);
                titleGraph = sheetName + " - " + nameMonth + " " + year;
                whereCursor += "AND month='" + month + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum = "month='" + month + "' AND year='" + year + "'";
                break;
            case REPORT_BY_YEAR:
                sheetName = context.getString(R.string.report_title_yearly);
                if (isAllYears) {
                    // year<>'*' matches every row whose year is not null and not '*', so all years
                    // are included.
                    whereCursor += "AND year<>'*' AND sign='" + sign + "'";
                    whereSum = "year<>'*'";
                    titleGraph = sheetName + " - " + context.getString(R.string.year_all);
                } else {
                    whereCursor += "AND year='" + year + "' AND sign='" + sign + "'";
                    whereSum = "year='" + year + "'";
                    titleGraph = sheetName + " - " + year;
                }
                break;
        }
        // Cleared before the rows are folded in, so each run starts from an empty list and a zero
        // total.
        listModelReportCategory.clear();
        totalAmount = 0D;
        // Stored in the field because isTransfer, getString and getAmount read the current row
        // from it. The empty order does not matter here, since sortList reorders the aggregated
        // rows.
        cursor = getCursor(whereCursor, "");
        // Suma total de la consulta.
        double periodTotal = getSum(whereSum, sign);
        if (cursor.moveToFirst()) {
            do {
                // isTransfer, account and amount are all read from the same current row before
                // moveToNext advances the cursor.
                boolean isTransfer = isTransfer();
                String accountName = getString("account");
                updateList(getString("category"), sign, accountName, getAmountExChange(accountName), periodTotal, isTransfer);
            } while (cursor.moveToNext());
        }
        // Ordenar de acuerdo al valor.
        sortList();
        cursor.close();
        // Guardar valores en el objeto de preferencias.
        saveChanges();
    }

    /**
     * Main thread only. It enables the controls, shows the list, and sets the buttons, the total
     * and the currency note from the aggregated list. An empty list disables graph, export and
     * order and shows a zero total.
     */
    private void updateViews() {
        setEnableControls(true);
        updateButtonOrder();
        layoutProgress.setVisibility(View.GONE);
        listReport.setVisibility(View.VISIBLE);
        if (!listModelReportCategory.isEmpty()) {
            buttonGraph.setEnabled(true);
            buttonExport.setEnabled(true);
            buttonOrder.setEnabled(true);
            textTotal.setText(currency.format(totalAmount));
            if (currency.isCurrencyHidden()) {
                String text = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(text);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }
        } else {
            buttonGraph.setEnabled(false);
            buttonExport.setEnabled(false);
            buttonOrder.setEnabled(false);
            // Mostrar totales en ceros.
            textTotal.setText(currency.format(0.00));
            textCurrencyUsed.setVisibility(View.GONE);
        }
        // A new adapter is created on each update, over the same list object.
        listReport.setAdapter(new AdapterReportsByCategory(context, database, currency, functions.isTablet(), listModelReportCategory));
    }

    private void updateButtonOrder() {
        int image = (order == ORDER_DESCENDING) ? R.drawable.order_descending : R.drawable.order_ascending;
        buttonOrder.setImageResource(image);
    }

    /**
     * The list is preselected with the current type. A choice rebuilds the report at once and is
     * saved by saveChanges at the end of that build.
     */
    private void showDialogTypes() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = functions.createListToChoose(dialog, listTypes.get(type), listTypes);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            spinnerType.setText(listTypes.get(position));
            type = position;
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * The chosen position becomes period, so it must line up with the REPORT_BY_* constants.
     * prepareViews then switches the selector buttons for the new period.
     */
    private void showDialogPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = functions.createListToChoose(dialog, listPeriods.get(period), listPeriods);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            spinnerPeriod.setText(listPeriods.get(position));
            period = position;
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * Adds the amount to the grand total, then either starts a row with count 1 or adds to the
     * existing row for the category. For example, Food 10, Rent 500, Food 5 give Food 15 with
     * count 2, Rent 500 with count 1 and a total of 515. A merged row keeps the account, sign and
     * transfer flag of the first movement seen.
     */
    private void updateList(String category, String sign, String account, double amount, double periodTotal, boolean isTransfer) {
        totalAmount += amount;
        int position = search(category, listModelReportCategory);
        if (position == -1) {
            Log.i(TAG, category + ", " + amount + " " + sign);
            listModelReportCategory.add(new ModelReportCategory(category, sign, account, amount, periodTotal, 1, isTransfer));
        } else {
            ModelReportCategory item = listModelReportCategory.get(position);
            // Buscar el valor ya almacenado
            int counter = item.getCounter();
            // Incrementar contador
            counter++;
            // Incrementar cantidad ya almacenada
            amount += item.getAmount();
            // Actualizar datos de la lista.
            item.setAmount(amount);
            item.setCounter(counter);
            listModelReportCategory.set(position, item);
        }
    }

    /*
        Función que ordena la lista por su valor
     */
    private void sortList() {
        // Agregar el contador al título.
        if (!listModelReportCategory.isEmpty()) {
            // Each title gets its movement count, for example 'Food (2)'. The bare category stays
            // in its own field for search and the detail query.
            for (int i = 0; i < listModelReportCategory.size(); i++) {
                ModelReportCategory item = listModelReportCategory.get(i);
                String newTitle = item.getCategory() + " (" + item.getCounter() + ")";
                item.setTitle(newTitle);
            }
        }
        // Y ordenar según el orden elegido.
        if (order == ORDER_ASCENDING) {
            // Double.compare orders by amount. Collections.sort is stable, so rows with equal
            // amounts keep their insertion order.
            Collections.sort(listModelReportCategory, (item1, item2) ->
                    Double.compare(item1.getAmount(), item2.getAmount()));
        } else {
            // Swapping the arguments reverses the comparison, which puts the largest amount first.
            Collections.sort(listModelReportCategory, (item1, item2) ->
                    Double.compare(item2.getAmount(), item1.getAmount()));
        }
    }

    /**
     * Exact, case-sensitive comparison on the category. It returns the first matching index, or -1
     * when no row matches.
     */
    private static int search(String value, List<ModelReportCategory> list) {
        for (int i = 0; i < list.size(); i++) {
            ModelReportCategory item = list.get(i);
            if (item.getCategory().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the current row's amount and returns it unchanged when account_selection is one
     * account or when the account's currency equals the app's ISO code. Otherwise it multiplies
     * the amount by the account's stored rate, so 20 at a rate of 1.5 gives 30.
     */
    private double getAmountExChange(String account) {
        // Recuperar la cantidad convertida a la moneda de la app
        int selection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        String accountCurrency = database.getISOCodeFromAccount(account);
        double amount = getAmount();
        double exChange;
        if (selection == SELECTION_ONE_ACCOUNT || appIsoCode.equals(accountCurrency)) {
            exChange = amount;
        } else {
            double rate = database.getRateFromAccount(account);
            exChange = amount * rate;
        }
        return exChange;
    }

    /**
     * The list is built for the current year. Positions are 0-based and weeks are 1-based, so
     * position 3 selects week 4.
     */
    private void showDialogWeeks(Button button) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getWeekList(year);
        ListView listView = functions.createListToChoose(dialog, button.getText().toString(), list);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            week = position + 1;
            button.setText(list.get(position));
            // The rebuild is queued before the dialog closes. Both steps run on the main thread,
            // one after the other.
            updateOnBackground();
            dialog.dismiss();
        });
    }

    /**
     * Same mapping as for weeks: position 0 becomes fortnight 1, using the list for the current
     * year.
     */
    private void showDialogBiweeks(Button button) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getBiweekList(year);
        ListView listView = functions.createListToChoose(dialog, button.getText().toString(), list);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            biweek = position + 1;
            button.setText(list.get(position));
            updateOnBackground();
            dialog.dismiss();
        });
    }

    /**
     * Turns a 1-based fortnight number into its label for the current year. Numbers out of range
     * fall back to the first label: 0 gives position -1 and returns list.get(0), and so does any
     * number past the list size.
     */
    private String getBiweek(int period) {
        List<String> list = functions.getBiweekList(year);
        int position = period - 1;
        return (position > 0 && position < list.size()) ? list.get(position) : list.get(0);
    }

    /**
     * Position 0 of R.array.months becomes month 1. nameMonth and the button text are set from the
     * same entry.
     */
    private void showDialogMonths(Button button) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getListFromResource(R.array.months);
        ListView listView = functions.createListToChoose(dialog, button.getText().toString(), list);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            month = position + 1;
            nameMonth = list.get(position);
            button.setText(nameMonth);
            updateOnBackground();
            dialog.dismiss();
        });
    }

    /**
     * Offers the database's years in descending order, plus 'all' when showAll is set. Picking
     * 'all' sets isAllYears and leaves year as it was. Picking a year parses it into year.
     */
    private void showDialogYears(Button button, boolean showAll) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = database.getYears("DESC");
        if (showAll) {
            // Appended after the years, so 'all' is the last entry.
            list.add(context.getString(R.string.all));
        }
        ListView listView = functions.createListToChoose(dialog, button.getText().toString(), list);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            String value = list.get(position);
            button.setText(value);
            // The pick is matched by its displayed text against the same 'all' resource string
            // that was added to the list.
            isAllYears = value.equals(context.getString(R.string.all));
            if (!isAllYears) {
                year = functions.strToInt(value);
            }
            updateOnBackground();
            dialog.dismiss();
        });
    }

    /**
     * Calendar picks for the two bounds only update datePeriod1 and datePeriod2. Nothing is
     * rebuilt until OK. Cancel closes without a rebuild but keeps any dates already picked, and
     * the next build uses them.
     */
    private void showDialogSelectPeriod() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_period, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView spinnerDate1 = customDialog.setSpinnerDialog(R.id.spinnerDate1);
        TextView spinnerDate2 = customDialog.setSpinnerDialog(R.id.spinnerDate2);
        spinnerDate1.setText(functions.getDateToDisplay(datePeriod1));
        spinnerDate2.setText(functions.getDateToDisplay(datePeriod2));
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        // Funcionalidad a botones
        spinnerDate1.setOnClickListener(view -> showDialogCalendar(spinnerDate1, 1));
        spinnerDate2.setOnClickListener(view -> showDialogCalendar(spinnerDate2, 2));
        buttonOk.setOnClickListener(view -> {
            // Actualizar la consulta, los totales y la lista
            updateOnBackground();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * The dialog opens its own cursor, ordered by date_idx, and closes it when the dialog is
     * dismissed, by the Close button, back or a tap outside. Tapping a record marks the dialog as
     * edited, and the Close button then rebuilds the main report.
     */
    private void showDialogDetail(String category, double amount) {
        // Reset for each dialog, so edits made in an earlier dialog do not trigger a rebuild.
        isEdited = false;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listView = customDialog.setListViewDialog(R.id.listDetail);
        TextView textAmount = customDialog.setTotalText(R.id.textTotal);
        Button buttonFile = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // Mostrar valores de los registros, edición de los mismos al pulsar sobre ellos.
        textAmount.setText(currency.format(amount));
        TextView text = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            String textCurrency = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
            text.setText(textCurrency);
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
        // Escapar comillas simples del nombre de la categoría para la consulta SQL.
        String safeCategory = category.replace("'", "''");
        String wherePeriod = whereSum;
        whereSum += " AND category='" + safeCategory + "'";
        String whereAndCategory = whereCursor + " AND category='" + safeCategory + "'";
        // Ordena por fecha. getCursor saves whereSum with the category; the period filter is then restored.
        Cursor cursor = getCursor(whereAndCategory, "date_idx");
        whereSum = wherePeriod;
        // This local cursor shadows the field, so closing it leaves the report cursor untouched.
        dialog.setOnDismissListener(d -> cursor.close());
        // The adapter reads rows from the open cursor, so that cursor must stay open for as long
        // as the dialog is shown.
        AdapterList adapter = new AdapterList(context, cursor, database, functions, currency, TEXT_SMALL, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Set before the menu opens, so any tap counts as an edit, even when the menu is then
            // cancelled.
            isEdited = true;
            MenuRecords menu = new MenuRecords(context, adapter);
            // Passes the record id from the tapped row and the sign of the current report type.
            menu.setValues(id, getSign());
            menu.setTotal(textAmount);
            menu.showDialog(view);
        });
        // With no matching records, the export button stays disabled.
        if (cursor.getCount() == 0) {
            buttonFile.setEnabled(false);
        }
        buttonFile.setOnClickListener(view -> {
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromMovementList(cursor);
        });
        buttonClose.setOnClickListener(view -> {
            if (isEdited) {
                updateOnBackground();
            }
            dialog.dismiss();
        });
    }

    /**
     * These three helpers read the current row of the report cursor field. They are valid only
     * while createReport iterates over it.
     */
    private boolean isTransfer() {
        return database.getBoolean(cursor, "transfer");
    }

    private String getString(String columnName) {
        return database.getString(cursor, columnName);
    }

    private double getAmount() {
        return database.getDouble(cursor, "amount");
    }

    /**
     * Writes the sum filter, this cursor's filter and its order column to preferences on every
     * call, including the narrower filter from the detail dialog. The SQL from getSqlTransfer is
     * appended after the filter. An empty orderBy leaves the order unspecified.
     */
    private Cursor getCursor(String where, String orderBy) {
        // getSum appends the same transfers setting, so the rows and the period total follow one
        // rule for transfers.
        String sqlTransfer = functions.getSqlTransfer("transfers_reports_by_category");
        preferences.edit().putString("sum_where", whereSum).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", orderBy).apply();
        return database.getCursorWhere("table_movements", "*", where + " " + sqlTransfer, orderBy);
    }

    /**
     * Returns the multi-currency sum for the sign over whereTotal plus the transfer SQL. The third
     * argument is a label made from the class's simple name.
     */
    private double getSum(String whereTotal, String sign) {
        String sqlTransfer = functions.getSqlTransfer("transfers_reports_by_category");
        return database.getSumMultiCurrency(sign, whereTotal + " " + sqlTransfer, getClass().getSimpleName() + " (935)");
    }

    /**
     * Only type 0 gives '+'; any other type gives '-'.
     */
    private String getSign() {
        return (type == 0) ? "+" : "-";
    }

    /**
     * Runs on the worker thread at the end of each build. apply writes the values in the
     * background.
     */
    private void saveChanges() {
        // Guardar configuración del usuario.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("report_category_type", type);
        editor.putInt("report_category_period", period);
        editor.putString("report_category_date", dateReport);
        editor.putInt("report_category_week_number", week);
        editor.putInt("report_category_biweek_number", biweek);
        editor.putString("report_category_month_name", nameMonth);
        editor.putInt("report_category_month_number", month);
        editor.putInt("report_category_year_number", year);
        // Rango de fecha para consulta por período especificado por el usuario.
        editor.putString("report_category_period_1", datePeriod1);
        editor.putString("report_category_period_2", datePeriod2);
        editor.putBoolean("report_category_all_years", isAllYears);
        // Guardar cambios
        editor.apply();
    }

    // Métodos Getter
    public static List<String> getListCategories() {
        // These getters return the live static lists, not copies. The lists hold whatever the last
        // updateListToExport wrote.
        return listCategories;
    }

    public static List<String> getListLabels() {
        return listLabels;
    }

    public static List<Double> getListAmounts() {
        return listAmounts;
    }

    /**
     * Rebuilds the static graph lists and the export rows from the aggregated list in its current
     * sort order, numbering rows from 1. For example, a first row Food with count 2 and amount 15
     * becomes number 1, 'Food (2)' and the formatted 15.
     */
    private void updateListToExport() {
        listCategories.clear();
        listLabels.clear();
        listAmounts.clear();
        listExport.clear();
        listCSV.clear();
        for (int i = 0; i < listModelReportCategory.size(); i++) {
            ModelReportCategory item = listModelReportCategory.get(i);
            listCategories.add(item.getCategory());
            // Labels hold the formatted amounts, while listAmounts keeps the raw doubles in the
            // same order.
            listLabels.add(currency.format(item.getAmount()));
            listAmounts.add(item.getAmount());
            listExport.add(new ModelExport(i + 1, item.getCategory() + " (" + item.getCounter() + ")", item.getAmount()));
            listCSV.add(convertToArray(String.valueOf(i + 1), item.getCategory() + " (" + item.getCounter() + ")", currency.format(item.getAmount())));
        }
    }

    /**
     * The column order is number, then category title, then amount.
     */
    private String[] convertToArray(String num, String category, String amount) {
        return new String[]{num, category, amount};
    }

    /**
     * Sets nameMonth only when month is between 1 and 12. Any other value leaves nameMonth as it
     * was.
     */
    private void updateNameMonth() {
        List<String> list = functions.getListFromResource(R.array.months);
        try {
            int position = month - 1;
            if (position >= 0 && position <= 11) {
                nameMonth = list.get(position);
            }
        } catch (NumberFormatException er) {
            Log.i(TAG, "Error: " + er.getMessage());
            nameMonth = list.get(0);
            month = 1;
        }
    }

    /**
     * The selector buttons are null-checked; export and graph are not. updateViews disables graph
     * and export again when the list is empty.
     */
    private void setEnableControls(boolean enabled) {
        if (spinnerType != null) {
            spinnerType.setEnabled(enabled);
        }
        if (spinnerPeriod != null) {
            spinnerPeriod.setEnabled(enabled);
        }
        if (spinnerLeft != null) {
            spinnerLeft.setEnabled(enabled);
        }
        if (spinnerRight != null) {
            spinnerRight.setEnabled(enabled);
        }
        buttonExport.setEnabled(enabled);
        buttonGraph.setEnabled(enabled);
    }

    // controlID: 0 = fecha del reporte, 1 = inicio del período, 2 = fin del período.
    private void showDialogCalendar(TextView textView, int controlID) {
        String dateToShow = dateReport;
        switch (controlID) {
            case 1 -> dateToShow = datePeriod1;
            case 2 -> dateToShow = datePeriod2;
        }
        DialogCalendar dialogCalendar = DialogCalendar.newInstance(context, dateToShow, dateInfo -> {
            if (!dateInfo.isEmpty()) {
                textView.setText(functions.getDateToDisplay(dateInfo));
                switch (controlID) {
                    case 0 -> {
                        dateReport = dateInfo;
                        updateOnBackground();
                    }
                    case 1 -> datePeriod1 = dateInfo;
                    case 2 -> datePeriod2 = dateInfo;
                }
            }
        });
        // getParentFragmentManager requires the fragment to be attached at this point.
        FragmentManager fragmentManager = getParentFragmentManager();
        dialogCalendar.show(fragmentManager, "DIALOG_FRAGMENT_CALENDAR");
    }
}
