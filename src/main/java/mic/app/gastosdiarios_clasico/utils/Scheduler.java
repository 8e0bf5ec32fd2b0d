/*
 * Turns the enabled rows of table_automatics into movements up to today. execute collects the
 * codes and calls runOne for each one. runOne reads the row and walks the occurrences from
 * getFirst using next. It writes the occurrences on or after next_date that have no movement yet,
 * then stores the new next_date and counter. getMatches and getFinalDate walk the same sequence
 * without writing.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Writes the due movements of the operations of table_automatics. Occurrences start at the first
 * date on or after initial_date that fits the period: daily and every two weeks from that date
 * itself, weekly on the weekday `each` (1 Sunday ... 7 Saturday), monthly kinds on day `each`
 * (the last day in shorter months). next_date keeps the first occurrence not written yet and
 * counter how many were written, so running again writes nothing twice.
 */
public class Scheduler {

    /**
     * Periods from PERIOD_MONTHLY up are month steps in getFirst; in next, any value not listed
     * steps six months.
     */
    private static final int PERIOD_DAILY = 0;
    private static final int PERIOD_WEEKLY = 1;
    private static final int PERIOD_BIWEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;
    private static final int PERIOD_BIMONTHLY = 4;
    private static final int PERIOD_QUARTERLY = 5;

    private final Database database;
    private final Functions functions;

    public Scheduler(Context context) {
        database = new Database(context);
        functions = new Functions(context);
    }

    public void execute() {
        List<String> codes = new ArrayList<>();
        // All codes are read and the cursor is closed before runOne, which opens its own cursor
        // and writes.
        Cursor cursor = database.getCursorOrder("table_automatics", "*", "_id");
        while (cursor.moveToNext()) {
            if (database.getBoolean(cursor, "enabled")) codes.add(database.getString(cursor, "code"));
        }
        cursor.close();
        for (String code : codes) runOne(code);
    }

    public void runOne(String code) {
        Cursor cursor = database.getCursorOrder("table_automatics", "*", "_id");
        boolean found = false;
        while (!found && cursor.moveToNext()) found = database.getString(cursor, "code").equals(code);
        // An unknown or disabled code returns without writing anything or updating the row.
        if (!found || !database.getBoolean(cursor, "enabled")) {
            cursor.close();
            return;
        }
        String initialDate = database.getString(cursor, "initial_date");
        String nextDate = database.getString(cursor, "next_date");
        int period = database.getInteger(cursor, "period");
        int each = database.getInteger(cursor, "each");
        int repeat = database.getInteger(cursor, "repeat");
        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        // The amount is passed on as text, so 12.5 becomes "12.5".
        String amount = String.valueOf(database.getDouble(cursor, "amount"));
        String sign = database.getString(cursor, "sign");
        String detail = database.getString(cursor, "detail");
        cursor.close();

        // Counts from the initial date, so an edited operation (next_date set back to its
        // initial date) skips the movements it already wrote.
        long today = toNumber(functions.getDate());
        // An empty next_date gives 0, so every occurrence up to today is a candidate.
        long pending = nextDate.isEmpty() ? 0 : toNumber(nextDate);
        int counter = 0;
        Calendar date = getFirst(initialDate, period, each);
        // Dates are compared as yyyymmdd numbers. A repeat of 0 means no limit; otherwise at most
        // repeat occurrences are counted, whether written or not.
        while (toNumber(date) <= today && (repeat == 0 || counter < repeat)) {
            String text = toText(date);
            // existMovement blocks a second movement for the same code and date, even when
            // next_date lags behind.
            if (toNumber(date) >= pending && !database.existMovement(code, text)) {
                String time = functions.getTime();
                database.writeMovement(0, account, category, amount, sign, detail, text, time,
                        database.getUniqueDateIdx(text, time), "", code, true, false);
            }
            counter++;
            next(date, period, each);
        }
        // date is now the first occurrence after today or past the repeat limit, and counter holds
        // how many occurrences were counted.
        database.updateAutomatic(code, toText(date), counter);
    }

    /**
     * Walks like runOne without writing, so the result equals the counter runOne would store.
     */
    public int getMatches(String initialDate, int period, int each, int repeat) {
        long today = toNumber(functions.getDate());
        int matches = 0;
        Calendar date = getFirst(initialDate, period, each);
        while (toNumber(date) <= today && (repeat == 0 || matches < repeat)) {
            matches++;
            next(date, period, each);
        }
        return matches;
    }

    /**
     * Ignores repeat and returns the first occurrence after today.
     */
    public String getFinalDate(String initialDate, int period, int each) {
        long today = toNumber(functions.getDate());
        Calendar date = getFirst(initialDate, period, each);
        while (toNumber(date) <= today) next(date, period, each);
        return toText(date);
    }

    private Calendar getFirst(String initialDate, int period, int each) {
        // Locale.US gives a Gregorian calendar whatever the device locale, and clear() leaves the
        // time fields at zero, so only the date counts.
        Calendar date = Calendar.getInstance(Locale.US);
        date.clear();
        date.set(functions.getYearInteger(initialDate), functions.getMonthInteger(initialDate) - 1,
                functions.getDayInteger(initialDate));
        if (period == PERIOD_WEEKLY) {
            // A weekday outside 1-7 keeps the weekday of the initial date.
            if (each >= 1 && each <= 7) {
                while (date.get(Calendar.DAY_OF_WEEK) != each) date.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (period >= PERIOD_MONTHLY) {
            // With an initial day of 20 and each 5, setDay gives day 5, which is earlier, so the
            // date moves to day 5 of the next month. With each 25, it stays in the same month.
            int day = date.get(Calendar.DAY_OF_MONTH);
            setDay(date, each);
            if (date.get(Calendar.DAY_OF_MONTH) < day) {
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.MONTH, 1);
                setDay(date, each);
            }
        }
        return date;
    }

    private void next(Calendar date, int period, int each) {
        switch (period) {
            case PERIOD_DAILY:
                date.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case PERIOD_WEEKLY:
                date.add(Calendar.DAY_OF_MONTH, 7);
                break;
            case PERIOD_BIWEEKLY:
                date.add(Calendar.DAY_OF_MONTH, 14);
                break;
            default:
                int months = period == PERIOD_MONTHLY ? 1 : period == PERIOD_BIMONTHLY ? 2 :
                        period == PERIOD_QUARTERLY ? 3 : 6;
                // Stepping from day 1 and then calling setDay brings back `each` every month, so
                // each 31 gives 30 in a 30-day month and 31 again in the next.
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.MONTH, months);
                setDay(date, each);
                break;
        }
    }

    private void setDay(Calendar date, int each) {
        // Clamps each to the range from 1 to the month's last day: each 31 in a 28-day month gives
        // 28, and each 0 gives 1.
        date.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(each,
                date.getActualMaximum(Calendar.DAY_OF_MONTH))));
    }

    private String toText(Calendar date) {
        // Produces dd/MM/yyyy with a two-digit day and month; this is the form passed to
        // existMovement, writeMovement and updateAutomatic.
        return functions.doubleDigit(date.get(Calendar.DAY_OF_MONTH)) + "/"
                + functions.doubleDigit(date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR);
    }

    private long toNumber(Calendar date) {
        // Computes year*10000 + month*100 + day, so month 3, day 5 ends in 0305 and numeric order
        // equals date order.
        return date.get(Calendar.YEAR) * 10000L + (date.get(Calendar.MONTH) + 1) * 100L
                + date.get(Calendar.DAY_OF_MONTH);
    }

    private long toNumber(String date) {
        return functions.getYearInteger(date) * 10000L + functions.getMonthInteger(date) * 100L
                + functions.getDayInteger(date);
    }
}
