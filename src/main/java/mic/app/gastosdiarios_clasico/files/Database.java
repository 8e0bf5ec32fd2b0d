/*
 * Defines the app's SQLite schema as a table of column definitions. It provides typed read and
 * write helpers for accounts, movements, categories, budgets, scheduled operations, currencies and
 * preferences. All instances share one static SQLiteOpenHelper, which is rebuilt only when the
 * application context changes. db() opens or reuses that helper's writable connection, so
 * closeDatabase from any instance closes it for all, and the next call reopens it. Writes go
 * through save, where id 0 inserts a row and any other id updates that row.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Data access over one SQLite database. Every instance shares one open helper (one connection),
 * so it can be used from worker threads; steps that read and then write take a common lock.
 * SQL fragments given by callers are used as they come; values go in as parameters.
 */
public class Database {

    private static final String TAG = "DATABASE";
    public static final String DATABASE_NAME = "database.db";
    /**
     * Columns added to TABLES reach existing databases through verifyColumns, which compares the
     * live columns with that list; this version only decides when onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 1;

    // Table name, then its columns; every table also has "_id INTEGER PRIMARY KEY".
    private static final String[][] TABLES = {
            {"table_accounts", "account TEXT DEFAULT ''", "iso_code TEXT DEFAULT ''", "rate REAL DEFAULT 0",
                    "initial_balance REAL DEFAULT 0", "selected INTEGER DEFAULT 0", "icon TEXT DEFAULT ''"},
            {"table_automatics", "title TEXT DEFAULT ''", "period INTEGER DEFAULT 0", "repeat INTEGER DEFAULT 0",
                    "each INTEGER DEFAULT 0", "enabled INTEGER DEFAULT 0", "account TEXT DEFAULT ''",
                    "category TEXT DEFAULT ''", "amount REAL DEFAULT 0", "sign TEXT DEFAULT ''",
                    "detail TEXT DEFAULT ''", "code TEXT DEFAULT ''", "initial_date TEXT DEFAULT ''",
                    "next_date TEXT DEFAULT ''", "counter INTEGER DEFAULT 0"},
            {"table_budgets", "account TEXT DEFAULT ''", "category TEXT DEFAULT ''", "period INTEGER DEFAULT 0",
                    "amount REAL DEFAULT 0", "budget REAL DEFAULT 0"},
            {"table_cardviews"},
            {"table_categories", "category TEXT DEFAULT ''", "sign TEXT DEFAULT ''", "account TEXT DEFAULT ''",
                    "icon TEXT DEFAULT ''"},
            {"table_currencies", "iso_code TEXT DEFAULT ''", "symbol TEXT DEFAULT ''", "selected INTEGER DEFAULT 0",
                    "name TEXT DEFAULT ''"},
            {"table_movements", "account TEXT DEFAULT ''", "category TEXT DEFAULT ''", "amount REAL DEFAULT 0",
                    "sign TEXT DEFAULT ''", "detail TEXT DEFAULT ''", "date TEXT DEFAULT ''", "time TEXT DEFAULT ''",
                    "iso_code TEXT DEFAULT ''", "date_idx TEXT DEFAULT ''", "transfer INTEGER DEFAULT 0",
                    "confirmed INTEGER DEFAULT 0", "picture TEXT DEFAULT ''", "code TEXT DEFAULT ''",
                    "year INTEGER DEFAULT 0", "month INTEGER DEFAULT 0", "week INTEGER DEFAULT 0",
                    "fortnight INTEGER DEFAULT 0"},
            {"table_preferences", "key TEXT DEFAULT ''", "value TEXT DEFAULT ''"},
            {"table_records"}
    };

    /**
     * Pairs of ISO code and symbol, inserted in this order by createCurrencies, each starting
     * unselected.
     */
    public static final String[][] CURRENCIES = {
            {"USD", "$"}, {"EUR", "€"}, {"GBP", "£"}, {"JPY", "¥"}, {"CNY", "¥"}, {"INR", "₹"}, {"CAD", "$"},
            {"MXN", "$"}, {"BRL", "R$"}, {"ARS", "$"}, {"COP", "$"}, {"CLP", "$"}, {"PEN", "S/"}
    };

    /**
     * Guards replacing and closing the helper, and the methods whose several statements must run
     * as one step.
     */
    private static final Object LOCK = new Object();
    /**
     * volatile, so a helper set by one thread's constructor is seen by db() in another thread.
     */
    private static volatile Helper helper;
    /**
     * Compared by identity with the application context to decide whether the helper must be
     * rebuilt.
     */
    private static Context helperContext;

    private final Context context;
    private final Functions functions;

    /**
     * Opens the database file. On creation and on any version change it runs CREATE TABLE IF NOT
     * EXISTS for every entry of TABLES, so existing tables keep their rows and only missing tables
     * are added; missing columns are left to verifyColumns.
     */
    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String[] table : TABLES) {
                db.execSQL(createSql(table));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }

    private static String createSql(String[] table) {
        // The entry {"table_preferences", "key TEXT DEFAULT ''", "value TEXT DEFAULT ''"} yields
        // CREATE TABLE IF NOT EXISTS table_preferences (_id INTEGER PRIMARY KEY, key TEXT DEFAULT
        // '', value TEXT DEFAULT ''). A one-element entry such as table_cardviews gets only _id.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table[0] + " (_id INTEGER PRIMARY KEY");
        for (int i = 1; i < table.length; i++) {
            sql.append(", ").append(table[i]);
        }
        return sql.append(")").toString();
    }

    public Database(Context context) {
        // The application context is kept so the identity check below sees the same object
        // whichever Activity or Service creates the instance.
        this.context = context.getApplicationContext();
        this.functions = new Functions(this.context);
        synchronized (LOCK) {
            // A new helper is made only when none exists or the stored application context is a
            // different object.
            if (helper == null || helperContext != this.context) {
                helper = new Helper(this.context);
                helperContext = this.context;
            }
        }
    }

    private SQLiteDatabase db() {
        // getWritableDatabase opens the file on first use or after closeDatabase, and otherwise
        // returns the same open connection.
        return helper.getWritableDatabase();
    }

    // ------------------------------------------------------------------------------- generic

    public void closeDatabase() {
        synchronized (LOCK) {
            // Closes the connection shared by every Database instance; the next db() call opens
            // the file again, which BackupManager depends on around its file copies.
            helper.close();
        }
    }

    /**
     * Creates missing tables and adds the columns an older database lacks.
     */
    public void verifyColumns() {
        synchronized (LOCK) {
            SQLiteDatabase db = db();
            for (String[] table : TABLES) {
                db.execSQL(createSql(table));
                List<String> columns = new ArrayList<>();
                try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table[0] + ")", null)) {
                    while (cursor.moveToNext()) {
                        // table_info returns one row per column, and its name column holds the
                        // column's name.
                        columns.add(getString(cursor, "name"));
                    }
                }
                for (int i = 1; i < table.length; i++) {
                    // The first word of a definition is the column name, so "rate REAL DEFAULT 0"
                    // checks for rate. A missing column is added with its full definition, and
                    // rows already present take its DEFAULT value.
                    if (!columns.contains(table[i].split(" ")[0])) {
                        db.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + table[i]);
                    }
                }
            }
        }
    }

    /**
     * Drops every table of the app that is not in the current schema.
     */
    public void verifyDeleteOldTables() {
        synchronized (LOCK) {
            List<String> known = new ArrayList<>();
            for (String[] table : TABLES) {
                known.add(table[0]);
            }
            // Lists user tables only; SQLite's own sqlite_ tables and Android's android_metadata
            // are filtered out so they are never dropped.
            List<String> tables = queryList("SELECT name FROM sqlite_master WHERE type='table' "
                    + "AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'");
            for (String table : tables) {
                if (!known.contains(table)) {
                    Log.i(TAG, "drop " + table);
                    // Dropping deletes the table's rows too, so any table the app still reads has
                    // to be listed in TABLES.
                    db().execSQL("DROP TABLE IF EXISTS " + table);
                }
            }
        }
    }

    public boolean isTableEmpty(String table) {
        // COUNT(*) returns one row even for an empty table, and that value is compared as a
        // double.
        return queryDouble("SELECT COUNT(*) FROM " + table) == 0;
    }

    public boolean isTableExists(String table) {
        return exists("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", table);
    }

    public Cursor getCursor(String sql) {
        // The caller owns the returned cursor and must close it; the connection itself stays
        // shared.
        return db().rawQuery(sql, null);
    }

    public Cursor getCursorWhere(String table, String columns, String where, String orderBy) {
        String sql = "SELECT " + columns + " FROM " + table;
        // A blank where or orderBy is left out, so passing "" for both gives an unfiltered,
        // unordered query.
        if (!where.trim().isEmpty()) {
            sql += " WHERE " + where;
        }
        if (!orderBy.trim().isEmpty()) {
            sql += " ORDER BY " + orderBy;
        }
        return db().rawQuery(sql, null);
    }

    public Cursor getCursorOrder(String table, String columns, String orderBy) {
        // Passes "" as the condition, which getCursorWhere omits.
        return getCursorWhere(table, columns, "", orderBy);
    }

    public String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor, or a NULL value, reads as "".
        return (index < 0 || cursor.isNull(index)) ? "" : cursor.getString(index);
    }

    public double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor gives 0.
        return index < 0 ? 0 : cursor.getDouble(index);
    }

    public int getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    public boolean getBoolean(Cursor cursor, String column) {
        // True only when the value's text is "1", so 0, "" and NULL all read as false.
        return getString(cursor, column).equals("1");
    }

    public int getCount(String table, String alias) {
        try (Cursor cursor = db().rawQuery("SELECT COUNT(*) AS " + alias + " FROM " + table, null)) {
            // The alias names the count column so getInteger can find it by name; no row gives 0.
            return cursor.moveToFirst() ? getInteger(cursor, alias) : 0;
        }
    }

    public int getLastId(String table) {
        // queryDouble gives 0 when no row comes back, and the double result is cut to an int.
        return (int) queryDouble("SELECT MAX(_id) FROM " + table);
    }

    public void delete(String table, String where, String... args) {
        // The where clause uses ? placeholders filled from args; a null where deletes every row.
        db().delete(table, where, args);
    }

    // ------------------------------------------------------------------------------- movements

    /**
     * Sum of the movements of the selected accounts; each account's total is converted by its
     * rate when it has its own currency, different from the app's, and a positive rate.
     */
    public double getSumMultiCurrency(String sign, String where, String callerTag) {
        List<String> args = new ArrayList<>();
        // SELECTED_ACCOUNTS restricts the sum to the selected accounts, or to every account when
        // none is selected.
        String sql = "SELECT account, SUM(amount) FROM table_movements WHERE " + SELECTED_ACCOUNTS;
        // Both "" and "*" leave the sign out, so rows of both signs are added together.
        if (!sign.isEmpty() && !sign.equals("*")) {
            sql += " AND sign=?";
            args.add(sign);
        }
        sql += andWhere(where) + " GROUP BY account";

        String appIsoCode = getISOCode();
        double total = 0;
        // GROUP BY returns one row per account, so each subtotal can be converted with that
        // account's own rate before it is added.
        try (Cursor cursor = db().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                String account = cursor.getString(0);
                double sum = cursor.getDouble(1);
                String isoCode = getISOCodeFromAccount(account);
                double rate = getRateFromAccount(account);
                // With an app currency of USD, an EUR account with rate 1.1 and a sum of 100 adds
                // 110. An account in USD, with no iso_code or with rate 0, adds its sum
                // unconverted.
                if (!isoCode.isEmpty() && !isoCode.equals(appIsoCode) && rate > 0) {
                    sum = sum * rate;
                }
                total += sum;
            }
        }
        Log.i(TAG, "getSumMultiCurrency() " + callerTag + ": " + total);
        return total;
    }

    public double getSum(String sign, String where) {
        // The sign is bound as a parameter, and the caller's condition is appended through
        // andWhere.
        return queryDouble("SELECT SUM(amount) FROM table_movements WHERE sign=?" + andWhere(where), sign);
    }

    // A caller's condition may start with "AND" or with a condition of its own.
    private String andWhere(String where) {
        String text = where.trim();
        if (text.isEmpty()) {
            return "";
        }
        // "AND month=3" becomes " AND month=3", and "month=3 OR month=4" becomes " AND (month=3 OR
        // month=4)", so an OR in a bare condition stays inside the preceding filter.
        return text.toUpperCase(Locale.US).startsWith("AND ") ? " " + text : " AND (" + text + ")";
    }

    public ArrayList<String> getYears(String order) {
        // order is placed after ORDER BY year, so callers pass ASC or DESC; the years come back as
        // text.
        return new ArrayList<>(queryList("SELECT DISTINCT year FROM table_movements ORDER BY year " + order));
    }

    public ArrayList<Integer> getMonths(int year) {
        ArrayList<Integer> months = new ArrayList<>();
        for (String month : queryList("SELECT DISTINCT month FROM table_movements WHERE year=? ORDER BY month",
                String.valueOf(year))) {
            // month is stored as an integer but queryList returns text, so each value is converted
            // back here.
            months.add(functions.strToInt(month));
        }
        return months;
    }

    /**
     * The date_idx of date and time; while a movement already has it, one second later.
     */
    public String getUniqueDateIdx(String date, String time) {
        synchronized (LOCK) {
            // The index is parsed below as yyyyMMddHHmmss; updateTransfer uses this value to find
            // every row of one transfer.
            String dateIdx = functions.getDateIdx(date, time);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // UTC has no daylight-saving gaps, so adding 1000 ms and formatting again moves
            // exactly one second forward. The carry goes into minutes, hours and days, so a value
            // ending in 235959 rolls to 000000 of the next day.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // If the rows ending in 120000 and 120001 already exist, a request for 120000
                // returns the value ending in 120002.
                while (exists("SELECT 1 FROM table_movements WHERE date_idx=?", dateIdx)) {
                    Date next = new Date(format.parse(dateIdx).getTime() + 1000);
                    dateIdx = format.format(next);
                }
            } catch (ParseException e) {
                Log.e(TAG, "getUniqueDateIdx() " + e.getMessage());
            }
            return dateIdx;
        }
    }

    public void writeMovement(int id, String account, String category, String amount, String sign, String detail,
                              String date, String time, String dateIdx, String picture, String code,
                              boolean confirmed, boolean transfer) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("amount", functions.strToDouble(amount));
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("date", date);
        values.put("time", time);
        // The movement takes its currency from its account at the time it is written.
        values.put("iso_code", getISOCodeFromAccount(account));
        values.put("date_idx", dateIdx);
        values.put("transfer", transfer ? 1 : 0);
        values.put("confirmed", confirmed ? 1 : 0);
        values.put("picture", picture);
        values.put("code", code);
        // year, month, week and fortnight are derived from date, so filters and getYears and
        // getMonths can work on integer columns.
        values.put("year", functions.getYearInteger(date));
        values.put("month", functions.getMonthInteger(date));
        values.put("week", functions.getWeekInteger(date));
        values.put("fortnight", functions.getBiweekInteger(date));
        // id 0 inserts a new movement; any other id overwrites every listed column of that row.
        save("table_movements", id, values);
    }

    /**
     * The rows of one transfer share its date_idx. Detail and time change on all of them; the
     * amount only on the rows in the currency it was typed in. The date cannot change.
     */
    public void updateTransfer(String amount, String detail, String date, String time, String dateIdx, String isoCode) {
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        values.put("time", time);
        // The first update covers every transfer row with this date_idx, whatever its currency.
        db().update("table_movements", values, "date_idx=? AND transfer=1", new String[]{dateIdx});

        values = new ContentValues();
        values.put("amount", functions.strToDouble(amount));
        // The second update covers only rows whose iso_code matches. For a transfer from a USD
        // account to an EUR account typed in USD, the USD row's amount changes and the EUR row
        // keeps its amount.
        db().update("table_movements", values, "date_idx=? AND transfer=1 AND iso_code=?",
                new String[]{dateIdx, isoCode});
    }

    // ------------------------------------------------------------------------------- accounts

    public void createAccounts(boolean selected) {
        ContentValues values = new ContentValues();
        values.put("account", context.getString(R.string.cash));
        values.put("iso_code", getISOCode());
        // Rate 1 and the app's own currency make getSumMultiCurrency add this account's sums
        // unconverted.
        values.put("rate", 1);
        values.put("initial_balance", 0);
        values.put("selected", selected ? 1 : 0);
        // getIcon resolves this text to the drawable of the same name.
        values.put("icon", "acc_cards");
        db().insert("table_accounts", null, values);
    }

    public boolean existAccount(String account) {
        return exists("SELECT 1 FROM table_accounts WHERE account=?", account);
    }

    public int getAccountIcon(String account) {
        // An empty or unknown icon name falls back to acc_cards.
        return getIcon(queryString("SELECT icon FROM table_accounts WHERE account=?", account), R.drawable.acc_cards);
    }

    public List<String> getListAccounts() {
        return queryList("SELECT account FROM table_accounts ORDER BY account");
    }

    public List<ModelAccounts> getListRowAccounts(String selectedAccount) {
        List<ModelAccounts> list = new ArrayList<>();
        try (Cursor cursor = db().rawQuery("SELECT account, icon FROM table_accounts ORDER BY account", null)) {
            while (cursor.moveToNext()) {
                String account = getString(cursor, "account");
                int icon = getIcon(getString(cursor, "icon"), R.drawable.acc_cards);
                // Marks the row whose name equals selectedAccount; the stored selected column is
                // not read here.
                list.add(new ModelAccounts(account, icon, account.equals(selectedAccount)));
            }
        }
        return list;
    }

    /**
     * The accounts with their selection flag, then optionally a "multiple selection" row and an
     * "all accounts" row, in that order.
     */
    public List<ModelAccounts> getListRowAccounts(boolean addMultiple, boolean addAll) {
        List<ModelAccounts> list = new ArrayList<>();
        try (Cursor cursor = db().rawQuery("SELECT account, icon, selected FROM table_accounts ORDER BY account", null)) {
            while (cursor.moveToNext()) {
                int icon = getIcon(getString(cursor, "icon"), R.drawable.acc_cards);
                list.add(new ModelAccounts(getString(cursor, "account"), icon, getBoolean(cursor, "selected")));
            }
        }
        if (addMultiple) {
            list.add(new ModelAccounts(context.getString(R.string.account_multiple), R.drawable.acc_cards, false));
        }
        if (addAll) {
            list.add(new ModelAccounts(context.getString(R.string.account_all), R.drawable.acc_cards, false));
        }
        return list;
    }

    public List<String> getListSelectedAccounts() {
        return queryList("SELECT account FROM table_accounts WHERE selected=1 ORDER BY account");
    }

    public String getSelectedAccounts() {
        // Two selected accounts give a text such as "Bank, Cash"; none gives "".
        return TextUtils.join(", ", getListSelectedAccounts());
    }

    /**
     * The first selected account, or the "all" text when none is selected.
     */
    public String getFirstSelectedAccount() {
        List<String> list = getListSelectedAccounts();
        return list.isEmpty() ? context.getString(R.string.all) : list.get(0);
    }

    public void selectAccount(String account) {
        setAccountSelected(true, "account=?", account);
    }

    public void unSelectAccount(String account) {
        setAccountSelected(false, "account=?", account);
    }

    public void selectAllAccounts() {
        // A null where updates every account row.
        setAccountSelected(true, null);
    }

    public void unSelectAllAccounts() {
        setAccountSelected(false, null);
    }

    private void setAccountSelected(boolean selected, String where, String... args) {
        ContentValues values = new ContentValues();
        values.put("selected", selected ? 1 : 0);
        db().update("table_accounts", values, where, args);
    }

    // The same rows as getSqlAccounts(), with no values in the SQL.
    private static final String SELECTED_ACCOUNTS = "(account IN (SELECT account FROM table_accounts WHERE selected=1)"
            + " OR (account <> '*' AND NOT EXISTS (SELECT 1 FROM table_accounts WHERE selected=1)))";

    /**
     * "(account='A' OR account='B')" for the selected accounts; "(account <> '*')" when none is.
     */
    public String getSqlAccounts() {
        List<String> list = new ArrayList<>();
        for (String account : getListSelectedAccounts()) {
            // Single quotes are doubled so a name like Kid's card stays one SQL literal.
            list.add("account='" + account.replace("'", "''") + "'");
        }
        // The fallback matches every movement whose account is not '*', as the SELECTED_ACCOUNTS
        // fallback does.
        return list.isEmpty() ? "(account <> '*')" : "(" + TextUtils.join(" OR ", list) + ")";
    }

    public String getISOCodeFromAccount(String account) {
        // Returns "" for an unknown account or a NULL code.
        return queryString("SELECT iso_code FROM table_accounts WHERE account=?", account);
    }

    public double getRateFromAccount(String account) {
        // Returns 0 for an unknown account, and getSumMultiCurrency then leaves that account's sum
        // unconverted.
        return queryDouble("SELECT rate FROM table_accounts WHERE account=?", account);
    }

    public double getInitialBalance() {
        // Adds the initial balances of the selected accounts only, each in its own currency and
        // without conversion.
        return queryDouble("SELECT SUM(initial_balance) FROM table_accounts WHERE selected=1");
    }

    public void updateCurrencyAccounts(String isoCode) {
        ContentValues values = new ContentValues();
        values.put("iso_code", isoCode);
        // Updates every account, whatever code it has now.
        db().update("table_accounts", values, null, null);
    }

    public void updateEmptyCurrencyAccounts(String isoCode) {
        ContentValues values = new ContentValues();
        values.put("iso_code", isoCode);
        // Updates only accounts whose code is NULL or empty; the others keep theirs.
        db().update("table_accounts", values, "iso_code IS NULL OR iso_code=''", null);
    }

    // ------------------------------------------------------------------------------- categories

    public void createCategories(String account) {
        synchronized (LOCK) {
            // Income categories get sign "+" and expense categories "-". The icon column stores
            // the array's name, which getIcon later resolves as a drawable name.
            insertCategories(account, "+", R.array.categories_income, "categories_income");
            insertCategories(account, "-", R.array.categories_expense, "categories_expense");
        }
    }

    private void insertCategories(String account, String sign, int arrayRes, String icon) {
        // Inserts one row per string of the array resource, all for the given account.
        for (String category : context.getResources().getStringArray(arrayRes)) {
            ContentValues values = new ContentValues();
            values.put("category", category);
            values.put("sign", sign);
            values.put("account", account);
            values.put("icon", icon);
            db().insert("table_categories", null, values);
        }
    }

    /**
     * With isFilter false: the categories of that sign stored for the account. With isFilter
     * true: the "all" row, then the categories used by the movements of the selected accounts
     * (sign "*" = both signs); empty when there are none.
     */
    public List<ModelCategories> getListRowCategories(String selectedCategory, String sign, String account,
                                                      boolean isFilter) {
        List<ModelCategories> list = new ArrayList<>();
        Cursor cursor;
        if (isFilter) {
            // In filter mode the categories come from movements. MIN(sign) picks one sign when a
            // category has both, and "+" sorts before "-".
            String sql = "SELECT category, MIN(sign) AS sign FROM table_movements WHERE " + SELECTED_ACCOUNTS;
            String[] args = new String[0];
            if (!sign.equals("*")) {
                sql += " AND sign=?";
                args = new String[]{sign};
            }
            cursor = db().rawQuery(sql + " GROUP BY category ORDER BY category", args);
        } else {
            cursor = db().rawQuery("SELECT category, sign FROM table_categories WHERE sign=? AND account=? "
                    + "ORDER BY category", new String[]{sign, account});
        }
        try {
            while (cursor.moveToNext()) {
                String category = getString(cursor, "category");
                String rowSign = getString(cursor, "sign");
                // Each row is labelled with the account argument, even in filter mode where its
                // movements may belong to several accounts.
                list.add(new ModelCategories(category, rowSign, account,
                        getCategoryIcon(category, rowSign, account, false), category.equals(selectedCategory)));
            }
        } finally {
            cursor.close();
        }
        // The "all" entry goes first, with the requested sign (possibly "*") and the cat_all icon.
        if (isFilter && !list.isEmpty()) {
            String all = context.getString(R.string.all);
            list.add(0, new ModelCategories(all, sign, account, R.drawable.cat_all, all.equals(selectedCategory)));
        }
        return list;
    }

    /**
     * Adds the category when oldCategory is "", else renames oldCategory.
     */
    public void writeCategory(String oldCategory, String category, String sign, String account) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        if (oldCategory.isEmpty()) {
            values.put("sign", sign);
            values.put("account", account);
            db().insert("table_categories", null, values);
        } else {
            // A rename changes only table_categories; movements keep the old category text.
            db().update("table_categories", values, "category=? AND sign=? AND account=?",
                    new String[]{oldCategory, sign, account});
        }
    }

    public void deleteCategory(String category, String sign, String account) {
        db().delete("table_categories", "category=? AND sign=? AND account=?", new String[]{category, sign, account});
    }

    public List<String> getCategories(String account, String sign) {
        return queryList("SELECT category FROM table_categories WHERE account=? AND sign=? ORDER BY category",
                account, sign);
    }

    /**
     * The icon of the category, preferring the row of that account over another account's.
     */
    public int getCategoryIcon(String category, String sign, String account, boolean isTransfer) {
        if (isTransfer) {
            return R.drawable.settings_transfers;
        }
        // ORDER BY (account=?) DESC sorts this account's row (1) before the others (0), so another
        // account's icon is used only when this account has no row.
        String icon = queryString("SELECT icon FROM table_categories WHERE category=? AND sign=? "
                + "ORDER BY (account=?) DESC LIMIT 1", category, sign, account);
        return getIcon(icon, R.drawable.category_empty);
    }

    private int getIcon(String name, int defaultIcon) {
        // getIdentifier returns 0 when no drawable has that name, so an empty or unknown name
        // yields defaultIcon.
        int id = name.isEmpty() ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : defaultIcon;
    }

    // ------------------------------------------------------------------------------- budgets

    public void createBudgets() {
        // Creates one budget covering all accounts and all categories, with period 3, 0 spent and
        // a limit of 1000.
        writeBudget(0, context.getString(R.string.account_all), context.getString(R.string.category_all),
                3, 0, 1000, "", "", false);
        // A new database already uses the current periods, so FragmentBudgets must not lower them.
        writePreference(0, "budget_reduce_period", "true");
    }

    /**
     * Removes the budgets of accounts that no longer exist.
     */
    public void verifyBudgets() {
        // The all-accounts budget has no row in table_accounts, so it is excluded by name and
        // kept.
        db().delete("table_budgets", "account<>? AND account NOT IN (SELECT account FROM table_accounts)",
                new String[]{context.getString(R.string.account_all)});
    }

    /**
     * The two Strings and the boolean have no column; callers pass "", "" and the migration flag.
     */
    public void writeBudget(int id, String account, String category, int period, double amount, double budget,
                            String text1, String text2, boolean isMigration) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("category", category);
        values.put("period", period);
        values.put("amount", amount);
        values.put("budget", budget);
        // id 0 inserts a budget; any other id updates the five stored columns of that row.
        save("table_budgets", id, values);
    }

    public void setTotalSpent(int id, double total) {
        ContentValues values = new ContentValues();
        values.put("amount", total);
        // Changes only the amount column; with id 0 it inserts a row holding only that amount.
        save("table_budgets", id, values);
    }

    // ------------------------------------------------------------------------------- automatics

    public void writeAutomatic(int id, String title, int period, int repeat, int each, boolean enabled,
                               String account, String category, double amount, String sign, String detail,
                               String code, String initialDate, String nextDate) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("period", period);
        values.put("repeat", repeat);
        values.put("each", each);
        values.put("enabled", enabled ? 1 : 0);
        values.put("account", account);
        values.put("category", category);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("code", code);
        values.put("initial_date", initialDate);
        values.put("next_date", nextDate);
        save("table_automatics", id, values);
    }

    public void operationDeactivate(int id) {
        ContentValues values = new ContentValues();
        values.put("enabled", 0);
        // Only enabled changes; next_date and counter are left as they are.
        save("table_automatics", id, values);
    }

    public void operationActivate(int id, String initialDate) {
        ContentValues values = new ContentValues();
        values.put("enabled", 1);
        // Activation restarts the schedule: next_date goes back to the given initial date and the
        // counter to 0.
        values.put("next_date", initialDate);
        values.put("counter", 0);
        save("table_automatics", id, values);
    }

    // Used by Scheduler: the progress of the operation with that code.
    public void updateAutomatic(String code, String nextDate, int counter) {
        ContentValues values = new ContentValues();
        values.put("next_date", nextDate);
        values.put("counter", counter);
        // Matches by code, so every operation row sharing that code is updated.
        db().update("table_automatics", values, "code=?", new String[]{code});
    }

    // Used by Scheduler: whether the operation with that code already wrote a movement on that date.
    public boolean existMovement(String code, String date) {
        return exists("SELECT 1 FROM table_movements WHERE code=? AND date=?", code, date);
    }

    // ------------------------------------------------------------------------------- currencies

    public void createCurrencies() {
        synchronized (LOCK) {
            for (String[] currency : CURRENCIES) {
                // Each pair is inserted with an empty name, and selected takes the column default
                // 0.
                writeCurrency(0, currency[0], currency[1], "");
            }
        }
    }

    public String getISOCode() {
        // LIMIT 1 returns the first selected row when several are selected; none selected gives
        // "".
        return queryString("SELECT iso_code FROM table_currencies WHERE selected=1 LIMIT 1");
    }

    public String getSymbol() {
        return queryString("SELECT symbol FROM table_currencies WHERE selected=1 LIMIT 1");
    }

    public void setISOCode(String isoCode) {
        ContentValues values = new ContentValues();
        values.put("selected", 1);
        // Sets selected on the rows with that code without clearing any other row;
        // unSelectAllCurrencies does the clearing.
        db().update("table_currencies", values, "iso_code=?", new String[]{isoCode});
    }

    public void unSelectAllCurrencies() {
        ContentValues values = new ContentValues();
        values.put("selected", 0);
        db().update("table_currencies", values, null, null);
    }

    public boolean existISOCode(String isoCode) {
        return exists("SELECT 1 FROM table_currencies WHERE iso_code=?", isoCode);
    }

    public boolean existISOCode(String isoCode, int excludeId) {
        // The edited row is skipped, so keeping its own code does not count as a clash.
        return exists("SELECT 1 FROM table_currencies WHERE iso_code=? AND _id<>?", isoCode, String.valueOf(excludeId));
    }

    /**
     * A new currency starts unselected; an edit leaves the selection as it is.
     */
    public void writeCurrency(int id, String isoCode, String symbol, String name) {
        ContentValues values = new ContentValues();
        values.put("iso_code", isoCode);
        values.put("symbol", symbol);
        values.put("name", name);
        save("table_currencies", id, values);
    }

    public List<ModelCurrency> getListRowCurrencies(String isoCode) {
        List<ModelCurrency> list = new ArrayList<>();
        try (Cursor cursor = db().rawQuery("SELECT iso_code, symbol FROM table_currencies ORDER BY iso_code", null)) {
            while (cursor.moveToNext()) {
                String code = getString(cursor, "iso_code");
                list.add(new ModelCurrency(code, getString(cursor, "symbol"), code.equals(isoCode)));
            }
        }
        return list;
    }

    // ------------------------------------------------------------------------------- preferences

    /**
     * Keeps only the row that marks the one-time budget period migration.
     */
    public void cleanTablePreferences() {
        // Rows with any other key are deleted; every row with that key stays.
        db().delete("table_preferences", "key<>?", new String[]{"budget_reduce_period"});
    }

    public void writePreference(int id, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        save("table_preferences", id, values);
    }

    // ------------------------------------------------------------------------------- helpers

    private void save(String table, int id, ContentValues values) {
        // id 0 means a new row. Any other id updates the row with that _id, and an id with no row
        // changes nothing.
        if (id == 0) {
            db().insert(table, null, values);
        } else {
            db().update(table, values, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    private boolean exists(String sql, String... args) {
        try (Cursor cursor = db().rawQuery(sql, args)) {
            // True when the query returns at least one row.
            return cursor.moveToFirst();
        }
    }

    private String queryString(String sql, String... args) {
        try (Cursor cursor = db().rawQuery(sql, args)) {
            // No row, or a NULL first value, gives "".
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getString(0) : "";
        }
    }

    private double queryDouble(String sql, String... args) {
        try (Cursor cursor = db().rawQuery(sql, args)) {
            // No row gives 0.
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }

    private List<String> queryList(String sql, String... args) {
        List<String> list = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                // NULL values become "", so the list never holds null.
                list.add(cursor.isNull(0) ? "" : cursor.getString(0));
            }
        }
        return list;
    }

    // ------------------------------------------------------------------------------- accounts screen

    /**
     * The initial balance of the account plus its incomes minus its expenses, in its own currency.
     */
    public double getAccountBalance(String account) {
        // Incomes ('+') add and every other sign subtracts, and IFNULL lets an account with no
        // movements return its initial balance. An initial balance of 100 with movements of +50
        // and -30 gives 120. An unknown account gives 0.
        return queryDouble("SELECT initial_balance + (SELECT IFNULL(SUM(CASE WHEN sign='+' THEN amount ELSE -amount END), 0)"
                + " FROM table_movements WHERE account=?) FROM table_accounts WHERE account=?", account, account);
    }

    /**
     * id 0 inserts the account; otherwise the row is updated and a new name is carried to the rows
     * of the other tables that name the account.
     */
    public void writeAccount(int id, String oldName, String account, String icon, String isoCode, double rate,
                             double initialBalance) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("icon", icon);
        values.put("iso_code", isoCode);
        values.put("rate", rate);
        values.put("initial_balance", initialBalance);
        // The save and the renames run under the lock, so another locked step never sees the
        // account half renamed.
        synchronized (LOCK) {
            save("table_accounts", id, values);
            // Only an update with a changed name cascades, and oldName must be the stored name for
            // the other rows to match.
            if (id != 0 && !account.equals(oldName)) {
                ContentValues name = new ContentValues();
                name.put("account", account);
                for (String table : new String[]{"table_movements", "table_categories", "table_budgets", "table_automatics"}) {
                    // Each table's account column is rewritten where it equals the old name;
                    // table_currencies and table_preferences have no account column.
                    db().update(table, name, "account=?", new String[]{oldName});
                }
            }
        }
    }
}
