/*
 * Shows one month of movements for the selected accounts, either as a 6 by 7 grid of day cells or
 * as a list of daily rows, each with income, expense and a running balance. onCreateView loads the
 * saved settings, binds the 42 cells through createCalendar and then calls update, which clears
 * the cells and listModelCalendar, fills both day by day in readDatabase, draws them, adjusts the
 * controls and saves the settings again. The export buffers listCSV and listExport are shared.
 * They are rebuilt by createListToExport for the month share and by createDetailsFromCell for a
 * single day, so each export must rebuild them just before it runs. Tapping a cell or a list row
 * opens a detail dialog whose record edits reload the month when it is closed with its button.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterCalendar;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileShare;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelCalendar;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelCell;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentAgenda extends Fragment {

    /**
     * The 42 grid cells in row-major order (r1c1, r1c2 … r6c7), so index i sits in column i % 7.
     * The list is filled once by createCalendar and then reused; update only clears its contents.
     */
    private final List<ModelCell> listModelCell = new ArrayList<>();
    /**
     * One entry per day of the displayed month in day order, rebuilt on every update. It backs the
     * list view, so a list position is also an index here.
     */
    private final List<ModelCalendar> listModelCalendar = new ArrayList<>();
    /**
     * Export rows as formatted strings. They are shared between the month share and the day-detail
     * export, so their content is whatever the last builder left.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    /**
     * The same rows as ModelExport objects, built in step with listCSV so both lists always have
     * the same length and order.
     */
    private final List<ModelExport> listExport = new ArrayList<>();
    private Context context;
    private Activity activity;
    private Database database;
    private Currency currency;
    private CustomDialog customDialog;
    private Functions functions;
    private View view;
    private LinearLayout layoutProgress;
    private LinearLayout layoutList;
    private LinearLayout layoutCalendar;
    private ListView listBalance;
    private TextView textMonth;
    private ImageButton imageList;
    private ImageButton imageShare;
    private ImageButton imageIncome;
    private ImageButton imageExpense;
    private Button spinnerCategories;
    private AdapterCalendar adapter;

    /**
     * Set when a record in the list-row dialog is tapped. Its close button then reloads the month
     * so balances reflect any edit.
     */
    private boolean isListEdited;
    /**
     * Same role as isListEdited, for the dialog opened from a calendar cell.
     */
    private boolean isCellEdited;
    private Theme theme;
    private SharedPreferences preferences;

    // Variables segun las preferencias de usuario
    private String selectedAccount;
    /**
     * Persisted month name. Only the month dialog changes it; go() and updateNameMonth leave it as
     * it is.
     */
    private String calendarMonthName;
    /**
     * "*" for both types, "+" for income only, "-" for expense only. updateControls recomputes it,
     * and it limits the category list in showDialogCategories.
     */
    private String calendarSign;
    private int calendarYear;
    /**
     * One-based month (1 to 12). Calendar's zero-based month is derived from it in readDatabase.
     */
    private int calendarMonth;
    private int calendarStyle;
    /**
     * Holds the text of R.string.all when no category filter applies. Any other value adds a
     * category condition to the day queries.
     */
    private String calendarCategory;
    private boolean showIncome;
    private boolean showExpense;

    private static final int STYLE_CALENDAR = 0;
    private static final int STYLE_LINEAR = 1;

    /**
     * Text size flag passed to AdapterList for the detail dialogs.
     */
    private static final int TEXT_SMALL = 0;

    private static final String TAG = "MY_CALENDAR";

    private static final int AGENDA_GO_LEFT = 0;
    private static final int AGENDA_GO_RIGHT = 1;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must be an Activity, or this cast throws ClassCastException. The
        // Activity is later used to get the inflater for the calendar cells.
        activity = (Activity) context;
        this.context = context;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_agenda, container, false);
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        theme = new Theme(context, view);
        database = new Database(context);

        selectedAccount = functions.getSelectedAccounts(database);
        preferences = functions.getSharedPreferences();

        // Cargar preferencias del usuario
        calendarMonthName = preferences.getString("agenda_name_month", functions.getMonthName(functions.getDate()));
        calendarMonth = preferences.getInt("agenda_number_month", functions.getMonthInteger(functions.getDate()));
        calendarYear = preferences.getInt("agenda_number_year", functions.getYearInteger(functions.getDate()));
        calendarSign = preferences.getString("agenda_sign", "*");
        calendarStyle = preferences.getInt("agenda_type", STYLE_CALENDAR);
        showExpense = preferences.getBoolean("agenda_show_expense", true);
        showIncome = preferences.getBoolean("agenda_show_income", true);
        calendarCategory = preferences.getString("agenda_category", context.getString(R.string.all));

        //Reiniciar la primera y la última fecha con movimientos
        preferences.edit().putString("first_date", "").apply();
        preferences.edit().putString("last_date", "").apply();

        theme.setTextView(R.id.textAccountName).setText(selectedAccount);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);

        theme.setLayoutMain(R.id.layoutMain);
        layoutCalendar = view.findViewById(R.id.layoutCalendar);
        layoutList = view.findViewById(R.id.layoutList);

        LinearLayout sectionTools;
        sectionTools = view.findViewById(R.id.layoutToolBar);
        sectionTools.setBackgroundResource(theme.getToolBarBackground());

        listBalance = view.findViewById(R.id.listBalances);
        // Positions line up with listModelCalendar because the list adapter is built from that
        // list in updateCalendar. The day's running balance is passed as the dialog total.
        listBalance.setOnItemClickListener((parent, view, position, id) -> {
            ModelCalendar rowBalance = listModelCalendar.get(position);
            showDialogDetailFromList(rowBalance.getDate(), rowBalance.getDayBalance());
        });

        // Cargar controles
        ImageButton imageBack = theme.setHeaderImageButton(R.id.buttonLeft);
        ImageButton imageForward = theme.setHeaderImageButton(R.id.buttonRight);
        textMonth = theme.setCellSunday(R.id.textMonth);
        imageList = view.findViewById(R.id.imageList);
        imageShare = view.findViewById(R.id.imageShare);
        imageIncome = view.findViewById(R.id.imageIncome);
        imageExpense = view.findViewById(R.id.imageExpense);
        spinnerCategories = theme.setSpinner(R.id.spinnerCategories);

        // Cargar imágenes
        imageList.setImageResource(theme.getAgendaList());
        imageShare.setImageResource(theme.getShare());
        spinnerCategories.setText(calendarCategory);

        // Click en los botones para ir adelante y atrás
        imageBack.setOnClickListener(v -> go(AGENDA_GO_LEFT));
        imageForward.setOnClickListener(v -> go(AGENDA_GO_RIGHT));
        textMonth.setOnClickListener(v -> showDialogMonths());
        imageList.setOnClickListener(v -> {
            // Only switches which layout and buttons are visible. No data is reloaded, because
            // both views are filled by the same update.
            calendarStyle = (calendarStyle == STYLE_CALENDAR) ? STYLE_LINEAR : STYLE_CALENDAR;
            updateControls();
            saveChanges();
        });
        imageShare.setOnClickListener(v -> {
            // The buffers are rebuilt from the month's rows first, because an earlier day-detail
            // dialog may have left one day's records in them.
            createListToExport();
            new FileShare(context).setFileExcelFromAgenda(textMonth.getText().
                    toString(), listCSV, listExport);
        });
        // A category filter belongs to one sign, so changing the signs shown clears it.
        imageIncome.setOnClickListener(v -> {
            showIncome = !showIncome;
            calendarCategory = context.getString(R.string.all);
            update();
        });
        imageExpense.setOnClickListener(v -> {
            showExpense = !showExpense;
            calendarCategory = context.getString(R.string.all);
            update();
        });
        spinnerCategories.setOnClickListener(v -> showDialogCategories());

        // createCalendar must run first: readDatabase and updateCalendar work on the cells it adds
        // and binds to views.
        createCalendar();
        update();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context); //Analytics
    }


    /**
     * Actualizar el calendario
     */
    private void update() {
        // Cells and rows are cleared before reading so nothing from the previous month survives.
        // updateControls runs after the calendar is made visible, because in list style it hides
        // the calendar again and it sets the income/expense visibility on the freshly filled
        // cells.
        layoutCalendar.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        for (ModelCell rowCell : listModelCell) {
            rowCell.clear();
        }
        listModelCalendar.clear();
        updateNameMonth();
        readDatabase();
        layoutCalendar.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
        updateCalendar();
        updateControls();
        saveChanges();
    }


    /**
     * Procesar los datos del calendario
     */
    private void readDatabase() {

        // Fecha actual
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so a stored 3 (March) becomes 2 here. Later lines add 1
        // back when building date strings.
        int currentMonth = calendarMonth - 1;
        int currentYear = calendarYear;
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        int todayMonth = calendar.get(Calendar.MONTH);
        int todayYear = calendar.get(Calendar.YEAR);

        // Calcular días
        calendar.set(currentYear, currentMonth, 1);
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = calendar.get(Calendar.DAY_OF_WEEK);// indica el dia de la semana del dia 1 del mes (Domingo = 1)
        // Cell i gets day 1 at the first index where i + start >= firstDay. With Sunday first and
        // a month starting on Wednesday (firstDay 4), i = 3, the fourth column.
        int start = 1; //Indica que la primera celda es el domingo

        // Indica que el primer día de la semana es el lunes
        if (preferences.getString("week_start_day", "sunday").equals("monday")) {
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            if (firstDay == Calendar.SUNDAY) { // Si el primer día del mes cae Domingo, la primera celda en Lunes
                start = -5;   // Para que el día 1 caiga en domingo
            } else {
                start = 2;  // La numeración para que domingo sea 8
            }
        }

        // day only advances on filled cells, and filling stops after maxDays. Trailing cells keep
        // the cleared state.
        int day = 1;
        // The running balance opens with everything before this month. With an opening 100, a
        // first day with income 50 and expense 20 shows 130, and each later day builds on the
        // previous one.
        double balance = getRemaining(); // Balance inicial
        double dayIncome, dayExpense;
        // Nota: En esta instruccion debe ser i = 0 y nunca i = 1
        for (int i = 0; i < listModelCell.size(); i++) {
            ModelCell rowCell = listModelCell.get(i);
            if (i + start >= firstDay && day <= maxDays) {
                // Dates are built as two-digit day and month plus year, for example 05/03/2024,
                // and matched literally against the stored date column. Each day costs two sum
                // queries.
                String date = functions.doubleDigit(day) + "/" + functions.doubleDigit(currentMonth + 1) + "/" + currentYear; //Fecha del calendario
                dayIncome = getSum("+", getSql(date));// Ingreso de ese dia
                dayExpense = getSum("-", getSql(date));// Egreso de ese dia
                balance = (balance + dayIncome) - dayExpense;// Balance del dia
                // The calendar is moved to this day only so its weekday can be checked below.
                calendar.set(currentYear, currentMonth, day);
                rowCell.setCellData(date, day, dayIncome, dayExpense, balance);
                rowCell.setCalendarDay(true);
                // Sunday is detected from DAY_OF_WEEK, whatever first day of the week was set.
                // Only the columns move with the Monday setting.
                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    rowCell.setSunday(true);
                }
                // Today is marked only when day, month and year all match the device date, so
                // other months never show a today cell.
                if (day == todayDay && currentMonth == todayMonth && currentYear == todayYear) {
                    rowCell.setToday(true);
                }
                // Created with day 0. updateCalendar numbers the rows afterwards by their
                // position.
                ModelCalendar modelRow = new ModelCalendar(selectedAccount, calendarCategory, date, 0, currentMonth, currentYear, dayIncome, dayExpense, balance);
                listModelCalendar.add(modelRow);
                // adapter is null until the first updateCalendar. Later it is the one from the
                // previous update, which updateCalendar replaces at the end.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                day++;
            }
        }
    }

    /**
     * Builds the WHERE fragment for one day. Outside "all", the category is added with single
     * quotes doubled for the SQL literal, so Kid's becomes 'Kid''s'.
     */
    private String getSql(String date) {
        String sql = "date='" + date + "'";
        if (!calendarCategory.equals(context.getString(R.string.all))) {
            sql = sql + " AND category='" + calendarCategory.replace("'", "''") + "'";
        }
        return sql;
    }

    /**
     * Actualizar fechas y valores del calendario
     */
    private void updateCalendar() {
        // Styles are applied in order normal, Sunday, today, so a today cell that falls on a
        // Sunday ends up with the today style.
        for (ModelCell rowCell : listModelCell) {
            if (rowCell.isCalendarDay()) {
                rowCell.setCellNormal(); // Celda normal
                if (rowCell.isSunday()) {
                    rowCell.setCellSunday(); // Celda domingo
                }
                if (rowCell.isToday()) {
                    rowCell.setCellToday(); // Celda de hoy
                }
                String day = String.valueOf(rowCell.getDay()); // Día
                String income;
                String expense;
                // Zero income or expense is shown blank, while the balance is always shown, even
                // when it is zero or negative.
                income = (rowCell.getIncome() > 0) ? (currency.format(rowCell.getIncome())) : ("");// Ingreso
                expense = (rowCell.getExpense() > 0) ? (currency.format(rowCell.getExpense())) : ("");// Egreso
                String balance = currency.format(rowCell.getBalance()); // Balance
                rowCell.updateCellData(day, income, expense, balance);
            } else {
                // Cells outside the month get the unused style and blank texts.
                rowCell.setCellUnused(); // Celda no usada
                rowCell.updateCellData("", "", "", "");
            }
        }
        // Rows were added one per day starting from day 1, so numbering by position gives each row
        // its day of the month.
        int day = 0;
        for (ModelCalendar rowBalance : listModelCalendar) {
            day = day + 1;
            rowBalance.setDay(day);
        }

        // A new adapter is built on every call over the freshly filled listModelCalendar.
        adapter = new AdapterCalendar(context, functions, currency, listModelCalendar);
        listBalance.setAdapter(adapter);
    }

    /**
     * Ir hacia adelante o atrás
     */
    private void go(int value) {

        //Boton izquierda
        if (value == AGENDA_GO_LEFT) {
            if (calendarMonth > 1) {
                calendarMonth = calendarMonth - 1;
            } else {
                calendarMonth = 12;
                calendarYear = calendarYear - 1;
            }
            updateNameMonth();
            update();
        }

        //Boton derecha
        if (value == AGENDA_GO_RIGHT) {
            if (calendarMonth < 12) {
                calendarMonth = calendarMonth + 1;
            } else {
                calendarMonth = 1;
                calendarYear = calendarYear + 1;
            }
            updateNameMonth();
            update();
        }
    }


    /**
     * Obtener el restante para el primer día del mes
     */
    private double getRemaining() {

        // Year strings are parsed to int. Their order does not matter, because every year before
        // calendarYear is summed.
        List<String> listYears = database.getYears("DESC");

        // Cantidad de años con movimientos guardados
        int cantidadAnios = listYears.size();

        // Inicializar variables
        double incomeTotal = 0;
        double expensesTotal = 0;
        double incomeMonth;
        double expensesMonth;

        // Años anteriores
        if (cantidadAnios > 0) {
            for (int i = 0; i < listYears.size(); i++) {
                int year = functions.strToInt(listYears.get(i));
                if (year < calendarYear) {// Años anteriores al año seleccionado
                    incomeTotal = incomeTotal + getSum("+", "year='" + year + "'");
                    expensesTotal = expensesTotal + getSum("-", "year='" + year + "'");
                }
            }
        }

        // Meses anteriores en el mismo año
        for (int i = 1; i <= 12; i++) {
            if (i < calendarMonth) {// Meses anteriores al mes seleccionado
                incomeMonth = getSum("+", "year='" + calendarYear + "' AND month='" + i + "'");
                incomeTotal = incomeTotal + incomeMonth;
                expensesMonth = getSum("-", "year='" + calendarYear + "' AND month='" + i + "'");
                expensesTotal = expensesTotal + expensesMonth;
            }
        }

        double remaining = incomeTotal - expensesTotal;

        double initialBalance = database.getInitialBalance();

        return remaining + initialBalance;
    }


    /**
     * Definir suma de balance
     */
    private double getSum(String sign, String where) {
        return database.getSumMultiCurrency(sign, where, this.getClass().getSimpleName() + " (664)");
    }


    /**
     * Abrir diálogo con los detalles de la celda del calendario tocada
     */
    private void showDialogDetailFromCell(String date, double total) {
        isCellEdited = false;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listDetail = customDialog.setListViewDialog(R.id.listDetail);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        textTotal.setText(currency.format(total));

        //Si la moneda está oculta, indicar en el diálogo la moneda usada
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        // With the currency symbol hidden, the dialog states the ISO code so amounts are not
        // ambiguous.
        if (currency.isCurrencyHidden()) {
            String currencyUsed = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
            textCurrencyUsed.setText(currencyUsed);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        // Building this cursor also refills listCSV and listExport with the day's records, which
        // the export button below sends.
        Cursor cursor = createDetailsFromCell(date);
        AdapterList adapter = new AdapterList(context, cursor, database, functions, currency, TEXT_SMALL, true);
        listDetail.setAdapter(adapter);
        listDetail.setOnItemClickListener((parent, view, position, id) -> {
            isCellEdited = true;
            editRecords(view, adapter, id, textTotal);
        });
        // The cursor is closed on dismiss, however the dialog ends. The adapter and the export
        // both rely on it staying open until then.
        dialog.setOnDismissListener(d -> cursor.close());

        // An empty day disables the export, so an empty file is never shared from here.
        if (cursor.getCount() == 0) {
            buttonExport.setEnabled(false);
        }

        buttonExport.setOnClickListener(v -> {
            String completeDate = functions.getCompleteDate(date);
            new FileShare(context).setFileExcelAgendaDetail2(completeDate, listCSV, listExport);
        });

        buttonClose.setOnClickListener(v -> {
            if (isCellEdited) {
                update();
            }
            dialog.dismiss();
        });
    }


    /**
     * Crear lista de datos para exportar a Excel
     */
    private void createListToExport() {
        listCSV.clear();
        listExport.clear();
        for (int i = 0; i < listModelCalendar.size(); i++) {
            ModelCalendar rowModelCalendar = listModelCalendar.get(i);
            String[] row = convertToArray(rowModelCalendar.getDay(), rowModelCalendar.getDayIncome(), rowModelCalendar.getDayExpense(), rowModelCalendar.getDayBalance());
            ModelExport rowModelExport = new ModelExport(rowModelCalendar.getDay(), rowModelCalendar.getDayIncome(),
                    rowModelCalendar.getDayExpense(), rowModelCalendar.getDayBalance());
            listExport.add(rowModelExport);
            listCSV.add(row);
        }
    }

    private String[] convertToArray(int dayNumber, double dayIncome, double dayExpense, double dayBalance) {
        return new String[]{String.valueOf(dayNumber), currency.format(dayIncome), currency.format(dayExpense), currency.format(dayBalance)};
    }


    /**
     * Obtener los detalles del día seleccionado en el calendario
     */
    private Cursor createDetailsFromCell(String date) {
        listCSV.clear();
        listExport.clear();
        String name = "table_movements";
        String fields = "*";
        Cursor cursor = database.getCursorWhere(name, fields, database.getSqlAccounts(), "");
        // The first cursor is closed and replaced whenever at least one type is shown. While rows
        // are read, listCSV and listExport are rebuilt for this day's export.
        if (showIncome || showExpense) {
            cursor.close();
            cursor = getCursor(date);
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    i = i + 1;
                    String dateData = database.getString(cursor, "date");
                    String time = database.getString(cursor, "time");
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    String sign = database.getString(cursor, "sign");
                    String comment = database.getString(cursor, "detail");
                    double amount = database.getDouble(cursor, "amount");
                    // A row with amount 25 and sign "-" gives income 0, expense 25 and a shown
                    // amount of -25. A "+" row keeps its amount positive. i numbers the exported
                    // rows from 1.
                    double income = (sign.equals("+")) ? (amount) : (0);//Ingreso
                    double expense = (sign.equals("-")) ? (amount) : (0);//Egreso
                    amount = (sign.equals("+")) ? (amount) : (amount * -1);//Importe
                    String[] row = addRow(i, dateData, time, account, category, amount, comment);
                    ModelExport rowModelExport = new ModelExport(i, dateData, time, account, category, comment, income, expense);
                    listCSV.add(row);
                    listExport.add(rowModelExport);
                } while (cursor.moveToNext());
            }
        }
        // With neither type shown, the cursor is replaced by one filtered on month='0', and the
        // export buffers stay empty.
        if (!showIncome && !showExpense) {
            cursor.close();
            cursor = database.getCursorWhere(name, fields, "month='0'", "");
        }
        return cursor;
    }

    private String[] addRow(int id, String date, String time, String account, String category, double amount, String comment) {
        return new String[]{String.valueOf(id), date, time, account, category, currency.format(amount), comment};
    }

    /**
     * The sign is read from preferences, which saveChanges wrote from calendarSign after the last
     * updateControls. With "*" no sign or category condition is added, even if a category is
     * stored.
     */
    private Cursor getCursor(String date) {
        String sign = preferences.getString("agenda_sign", "*");
        String where = database.getSqlAccounts() + " AND date='" + date + "'";
        if (!sign.equals("*")) {
            if (calendarCategory.equals(context.getString(R.string.all))) {
                where = where + " AND sign='" + sign + "'";
            } else {
                where = where + " AND sign='" + sign + "' AND category= '" + calendarCategory.replace("'", "''") + "'";
            }
        }

        //Guardar consulta en preferencias
        preferences.edit().putString("sum_where", "").apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "sign").apply();

        // Ordering by sign puts "+" rows before "-" rows, since '+' sorts before '-'.
        return database.getCursorWhere("table_movements", "*", where, "sign");
    }

    /**
     * Keeps at most the first three characters, so "Monday" becomes "Mon" and shorter names are
     * unchanged.
     */
    private String shortDay(String day) {
        if (day.length() >= 3) {
            day = day.substring(0, 3);
        }
        return day;
    }


    /**
     * Actualizar nombre del mes y año actual
     */
    private void updateNameMonth() {
        String monthName = "";
        if (calendarMonth >= 1 && calendarMonth <= 12) {
            monthName = functions.getElementFromResource(calendarMonth - 1, R.array.months);
            monthName = monthName + ", " + calendarYear;
        }
        Log.i(TAG, "month: " + monthName);
        textMonth.setText(monthName);
    }


    /**
     * Cargar mes y año predeterminado
     */
    private void showDialogMonths() {
        String monthShown = textMonth.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listMonths = getMonths();
        ListView listView = functions.createListToChoose(dialog, monthShown, listMonths);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            calendarMonth = (position + 1);// El mes de Enero es 1, Febrero 2, etc.
            calendarMonthName = listMonths.get(position);
            String monthChosen = calendarMonthName + ", " + calendarYear;
            textMonth.setText(monthChosen);
            update();
            dialog.dismiss();
        });
    }

    private ArrayList<String> getMonths() {
        String[] months = getResources().getStringArray(R.array.months);
        ArrayList<String> listMonths = new ArrayList<>();
        Collections.addAll(listMonths, months);
        return listMonths;
    }


    /**
     * Abrir diálogo para filtrar por categoría
     */
    private void showDialogCategories() {
        String account = database.getFirstSelectedAccount();
        List<ModelCategories> listCategories = database.getListRowCategories(calendarCategory, calendarSign, account, true);
        if (!listCategories.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView list = customDialog.setListViewDialog(R.id.listView);
            AdapterListCategories adapter = new AdapterListCategories(context, functions.isTablet(), listCategories);
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, view, position, id) -> {
                calendarCategory = listCategories.get(position).getCategory();
                spinnerCategories.setText(calendarCategory);
                update();
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogCreateCategories(selectedAccount);
        }
    }


    /**
     * Actualizar visibilidad de controles segun las opciones del usuario
     */
    private void updateControls() {
        // The sign is reset on every call. It is narrowed again below only when exactly one of
        // income or expense is shown. If both are hidden, the sign stays "*", the category picker
        // stays disabled, and show() is not called.
        calendarSign = ("*"); // sign = * (mostrar Ingresos y Egresos)
        imageIncome.setImageResource(theme.getIncomeDisabled());
        imageExpense.setImageResource(theme.getExpenseDisabled());
        spinnerCategories.setText(calendarCategory);
        spinnerCategories.setEnabled(false);

        // Calendar style shows the grid and the type and category controls. List style shows the
        // daily list and the share button, and only hides the type and category controls.
        if (calendarStyle == STYLE_CALENDAR) {
            imageList.setImageResource(theme.getAgendaList()); //Actualizar imagen del botón
            layoutList.setVisibility(View.INVISIBLE); //Layout con la lista detallada
            layoutCalendar.setVisibility(View.VISIBLE);//Layout con el calendario
            imageShare.setVisibility(View.GONE);
            imageIncome.setVisibility(View.VISIBLE);
            imageExpense.setVisibility(View.VISIBLE);
            spinnerCategories.setVisibility(View.VISIBLE);
        } else {
            imageList.setImageResource(theme.getAgenda()); //Actualizar imagen del botón
            layoutList.setVisibility(View.VISIBLE); //Layout con la lista detallada
            layoutCalendar.setVisibility(View.GONE);//Layout con el calendario
            imageShare.setVisibility(View.VISIBLE);
            imageIncome.setVisibility(View.INVISIBLE);
            imageExpense.setVisibility(View.INVISIBLE);
            spinnerCategories.setVisibility(View.INVISIBLE);
        }

        if (showIncome && showExpense) { //Si se muestran Ingresos y Egresos
            imageIncome.setImageResource(theme.getIncomeEnabled());
            imageExpense.setImageResource(theme.getExpenseEnabled());
            show(View.VISIBLE, View.VISIBLE);
        } else {
            // These two checks cannot both pass here, because the case with both types shown was
            // handled above.
            if (showIncome) { //Si solo se muestran Ingresos calendarSign = "+"
                calendarSign = "+";
                imageIncome.setImageResource(theme.getIncomeEnabled());
                spinnerCategories.setEnabled(true);
                show(View.VISIBLE, View.INVISIBLE);
            }
            if (showExpense) { //Si solo se muestran Egresos calendarSign = "-"
                calendarSign = "-";
                imageExpense.setImageResource(theme.getExpenseEnabled());
                spinnerCategories.setEnabled(true);
                show(View.INVISIBLE, View.VISIBLE);
            }
        }
    }

    /**
     * Applies the same visibility to all 42 cells, including unused ones.
     */
    private void show(int income, int expense) {
        for (ModelCell rowCell : listModelCell) {
            rowCell.showIncome(income);
            rowCell.showExpense(expense);
        }
    }


    /**
     * Abrir diálogo con los detalles de la fecha seleccionada
     */
    private void showDialogDetailFromList(String date, double total) {
        isListEdited = false;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listDetails = customDialog.setListViewDialog(R.id.listDetail);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        textTotal.setText(currency.format(total));
        String where = database.getSqlAccounts() + " AND date='" + date + "'";
        Cursor cursor = database.getCursorWhere("table_movements", "*", where, "");
        AdapterList adapter = new AdapterList(context, cursor, database, functions, currency, TEXT_SMALL, true);
        listDetails.setAdapter(adapter);
        listDetails.setOnItemClickListener((parent, view, position, id) -> {
            isListEdited = true;
            editRecords(view, adapter, id, textTotal);
        });
        if (cursor.getCount() == 0) {
            buttonExport.setEnabled(false);
        }
        // The export uses the dialog's own cursor, which is closed when the dialog is dismissed.
        buttonExport.setOnClickListener(v -> new FileShare(context).setFileExcelAgendaDetail1(functions.getCompleteDate(date), cursor));
        buttonClose.setOnClickListener(v -> {
            if (isListEdited) {
                update();
            }
            dialog.dismiss();
        });
        dialog.setOnDismissListener(d -> cursor.close());
    }


    /**
     * Abrir menú para editar registros
     */
    private void editRecords(View view, AdapterList adapter, long id, TextView textTotal) {
        MenuRecords menuRecords = new MenuRecords(context, adapter);
        menuRecords.setValues(id, "*");
        menuRecords.setTotal(textTotal); //Actualizar total al editar desde el diálogo
        menuRecords.showDialog(view);
    }


    /**
     * Cargar celdas del calendario
     */
    private void createCalendar() {
        // Crear las celdas del calendario
        for (int r = 1; r <= 6; r++) {
            for (int c = 1; c <= 7; c++) {
                String row = "r" + r + "c" + c;
                int cell = getResource(row);
                ModelCell modelCell = new ModelCell(cell);
                listModelCell.add(modelCell);
            }
        }

        TextView sun = theme.setHeaderText(R.id.h1);
        TextView mon = theme.setHeaderText(R.id.h2);
        TextView tue = theme.setHeaderText(R.id.h3);
        TextView wed = theme.setHeaderText(R.id.h4);
        TextView thu = theme.setHeaderText(R.id.h5);
        TextView fri = theme.setHeaderText(R.id.h6);
        TextView sat = theme.setHeaderText(R.id.h7);
        List<String> listDays = functions.getListFromResource(R.array.week_days);
        // In Sunday mode week_days[0] labels the first column. In Monday mode the labels rotate by
        // one, so the first column gets entry 1 and the last gets entry 0, matching the cell shift
        // in readDatabase.
        if (preferences.getString("week_start_day", "sunday").equals("monday")) {
            sun.setText(shortDay(listDays.get(1)));
            mon.setText(shortDay(listDays.get(2)));
            tue.setText(shortDay(listDays.get(3)));
            wed.setText(shortDay(listDays.get(4)));
            thu.setText(shortDay(listDays.get(5)));
            fri.setText(shortDay(listDays.get(6)));
            sat.setText(shortDay(listDays.get(0)));
        } else {
            sun.setText(shortDay(listDays.get(0)));
            mon.setText(shortDay(listDays.get(1)));
            tue.setText(shortDay(listDays.get(2)));
            wed.setText(shortDay(listDays.get(3)));
            thu.setText(shortDay(listDays.get(4)));
            fri.setText(shortDay(listDays.get(5)));
            sat.setText(shortDay(listDays.get(6)));
        }
        theme.setHeaderText(R.id.head1);
        theme.setHeaderText(R.id.head2);
        theme.setHeaderText(R.id.head3);
        theme.setHeaderText(R.id.head4);

        // Each cell inflates its own cell_agenda view into its container. A tap passes the date
        // and running balance the cell holds at that moment.
        for (ModelCell rowCell : listModelCell) {
            ViewGroup groupOuter = view.findViewById(rowCell.getId());
            View viewInner = activity.getLayoutInflater().inflate(R.layout.cell_agenda, groupOuter, false);
            rowCell.setCellView(context, groupOuter, viewInner);

            //Click en cada celda del calendario
            rowCell.getLayoutCell().setOnClickListener(v -> showDialogDetailFromCell(rowCell.getDate(), rowCell.getBalance()));
        }
    }

    /**
     * getIdentifier looks the id up by name and returns 0 when no id of that name exists in this
     * package.
     */
    private int getResource(String id) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(id, "id", packageName);
    }


    /**
     * Guardar cambios en preferencias
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("agenda_number_month", calendarMonth);
        editor.putInt("agenda_number_year", calendarYear);
        editor.putString("agenda_name_month", calendarMonthName);
        editor.putString("agenda_sign", calendarSign);
        editor.putInt("agenda_type", calendarStyle);
        editor.putBoolean("agenda_show_expense", showExpense);
        editor.putBoolean("agenda_show_income", showIncome);
        editor.putString("agenda_category", calendarCategory);
        editor.apply();
    }
}
