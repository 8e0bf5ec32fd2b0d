/*
 * Packs the local database into one JSON import request for the server. getParamsDatabase drives
 * the work: it calls getJsonTable for five tables and getJsonCounters for their row counts, then
 * wraps both with the request type, server and subscription id. getJsonTable reads every row with
 * a raw SELECT, and turns each column into a trimmed string keyed by the column name. Money
 * columns are re-rendered by formatDouble. Movements are limited to the account filter built by
 * getSqlAccounts.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import mic.app.gastosdiarios_clasico.files.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateJsonDatabase {

    private static final String TAG = "SERVER_RESPONSE";
    private final Database database;

    /**
     * Package-private, so only classes in this package can build it; each instance opens its own
     * Database helper.
     */
    CreateJsonDatabase(Context context) {
        database = new Database(context);
    }

    public JSONObject getParamsDatabase(int fkSubscription, String email) {
        Log.i(TAG, "getJsonDatabase()");

        // The array always holds five entries in this fixed order; a table with no rows still adds
        // an empty object.
        JSONArray jaData = new JSONArray();
        jaData.put(getJsonTable("table_accounts"));
        jaData.put(getJsonTable("table_automatics"));
        jaData.put(getJsonTable("table_categories"));
        jaData.put(getJsonTable("table_budgets"));
        jaData.put(getJsonTable("table_movements"));

        JSONObject json = new JSONObject();

        // If a put fails, the partly filled object is still returned, so the caller gets no error
        // signal.
        try {
            json.put("type_request", "json_import");
            json.put("server", "MAIN");
            json.put("fk_subscription", fkSubscription);

            json.put("counters", getJsonCounters(fkSubscription, email));
            json.put("data", jaData);

        } catch (JSONException e) {
            Log.e(TAG, "getParamsDatabase() " + e.getMessage());
        }

        return json;
    }

    /**
     * On any JSONException this returns an empty object rather than a partial one, so the counters
     * are all or nothing.
     */
    private JSONObject getJsonCounters(int fkSubscription, String email) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("version", "V2");
            json.put("fk_subscription", fkSubscription);

            json.put("count_accounts", getCount("table_accounts"));
            json.put("count_automatics", getCount("table_automatics"));
            json.put("count_budgets", getCount("table_budgets"));
            json.put("count_categories", getCount("table_categories"));
            json.put("count_movements", getCount("table_movements"));

        } catch (JSONException e) {
            Log.e(TAG, "getJsonCounters()" + e.getMessage());
            return new JSONObject();
        }

        return json;
    }

    private int getCount(String table) {
        return database.getCount(table, "rows");
    }

    private JSONObject getJsonTable(String table) {
        Log.i(TAG, "getJsonTable() " + table);

        // "1" makes the WHERE clause always true, so every table except table_movements is read in
        // full.
        String where = "1";
        if (table.equals("table_movements")) {
            where = getSqlAccounts();
        }

        // The table name is concatenated straight into the SQL, which only works because callers
        // pass the fixed literals from getParamsDatabase.
        Cursor cursor = database.getCursor("SELECT * FROM "+table+" WHERE "+where);
        String value;
        JSONArray jArray = new JSONArray();
        JSONObject json;
        // moveToFirst is false on an empty result, so the loop is skipped and jArray stays empty.
        if (cursor.moveToFirst()) {
            do {
                /* All the rows of the Cursor are filled in -> json */
                json = new JSONObject();
                /* loop and build json  */
                int columncount = cursor.getColumnCount();
                for (int i = 0; i < columncount; i++) {
                    /* putting data into json */
                    value = cursor.getString(i);

                    String column = cursor.getColumnName(i);
                    // Money columns that hold a value are read as doubles and re-rendered, so they
                    // always carry six decimals with a '.' separator.
                    if (isDouble(column) && value != null) {
                        // For example, 12.5 becomes "12.500000" and 0.1234567 becomes "0.123457".
                        value = formatDouble(cursor.getDouble(i));
                    }

                    // org.json drops the key when put gets a null value, so NULL columns are
                    // absent from the row object rather than sent as null.
                    insert(column, value, json);

                }
                jArray.put(json);
            } while (cursor.moveToNext());
        }

        cursor.close();

        /* create json object */
        json = new JSONObject();
        // An empty table yields {} with no "table" key, and the server receives that in its slot.
        if (jArray.length() > 0) {
            /* add jsonArray to JSONObject only if jArray have elements */
            try {
                json.put("table", table);
                json.put("data", jArray);
            } catch (JSONException e) {
                Log.e(TAG, "getJsonTable(): " + e.getMessage());
            }
        }

        return json;
    }

    private boolean isDouble(String column) {
        return (column.equals("amount") ||
                column.equals("initial_balance") ||
                column.equals("positive_max") ||
                column.equals("negative_max"));
    }

    private void insert(String column, String value, JSONObject json) {
        try {
            if (value != null) {
                value = value.trim();
            }

            json.put(column, value);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to insert: " + value + " in key: " + column + "\n", e);
        }
    }

    private String formatDouble(Double value) {
        // Symbols start from the default locale, and only the decimal separator is forced to '.',
        // so a locale using ',' still produces "3.500000".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');

        // The six required zeros fix the output at exactly six decimals, and the pattern has no
        // grouping, so 1234567.891 gives "1234567.891000".
        DecimalFormat df = new DecimalFormat("###0.000000", symbols);
        df.setMaximumFractionDigits(6);

        return df.format(value);
    }

    /**
     * Builds a parenthesized SQL condition on the account column. With no accounts it is "(account
     * <> '*')". With accounts Cash and Bank it is "(account='Cash' OR account='Bank')".
     */
    public String getSqlAccounts() {
        StringBuilder accounts = new StringBuilder("account <> '*'");
        List<String> listAccounts = database.getListAccounts();

        if (!listAccounts.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String account :  listAccounts) {
                // escape quotes so account names can't break the SQL literal
                builder.append("account=")
                        .append("'")
                        .append(String.valueOf(account).replace("'", "''"))
                        .append("'")
                        .append(" OR ");
            }

            // Removes the final " OR " (4 characters) left by the loop.
            String text = builder.substring(0, builder.length() - 4);
            accounts = new StringBuilder(text);
        }

        return "("+accounts+")";
    }

}
