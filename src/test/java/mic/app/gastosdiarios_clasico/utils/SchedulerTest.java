/*
 * Robolectric tests for the scheduler that turns saved automatic operations into movements. Each
 * test saves one operation, runs the scheduler more than once, then reads the movements back by
 * the operation's code. The count and dates are checked against a count derived from today's date,
 * and the scheduler's getMatches(), getFinalDate() and stored counter and next_date against the
 * same numbers.
 */
package mic.app.gastosdiarios_clasico.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdiarios_clasico.files.Database;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    private Database database;
    private Functions functions;
    private Scheduler scheduler;

    /**
     * A fresh database, helper and scheduler are built for each test, all on the one Robolectric
     * application context.
     */
    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        database = new Database(context);
        functions = new Functions(context);
        scheduler = new Scheduler(context);
    }

    /**
     * Builds day/month/year; MONTH is zero-based, hence the +1 (March is 2 and is written as 3).
     */
    private String text(Calendar c) {
        return functions.doubleDigit(c.get(Calendar.DAY_OF_MONTH)) + "/"
                + functions.doubleDigit(c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    /**
     * Saves an operation of 12.5 with sign "-" under a fresh code and returns that code, which
     * every later lookup filters on.
     */
    private String save(int period, int repeat, int each, String initialDate) {
        String code = functions.createCode();
        database.writeAutomatic(0, "Test", period, repeat, each, true, "Cash", "Food", 12.5, "-",
                "detail", code, initialDate, initialDate);
        return code;
    }

    private List<String> movementDates(String code) {
        List<String> dates = new ArrayList<>();
        // Rows are sorted by date_idx; the monthly test walks this list in that order, one month
        // per entry.
        Cursor cursor = database.getCursorWhere("table_movements", "*", "code='" + code + "'", "date_idx");
        while (cursor.moveToNext()) {
            dates.add(database.getString(cursor, "date"));
            // Every movement must carry the amount and sign given in save().
            assertEquals(12.5, database.getDouble(cursor, "amount"), 0.001);
            assertEquals("-", database.getString(cursor, "sign"));
        }
        cursor.close();
        return dates;
    }

    private Cursor operation(String code) {
        Cursor cursor = database.getCursorWhere("table_automatics", "*", "code='" + code + "'", "_id");
        // The cursor is left on the first row so callers can read columns at once; callers close
        // it.
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void monthlyWritesOneMovementPerMonthOnlyOnce() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -3);
        start.set(Calendar.DAY_OF_MONTH, 5);
        String code = save(3, 0, 5, text(start));
        // The start is the 5th, three months back, with each=5, so this month's 5th counts only
        // once today reaches it: today 10 June gives 5 March, April, May and June, 4; today 3 June
        // gives 3.
        int expected = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 5 ? 4 : 3;

        // Two passes and a runOne on one code must still leave one movement per month.
        scheduler.execute();
        scheduler.execute();
        scheduler.runOne(code);

        List<String> dates = movementDates(code);
        assertEquals(expected, dates.size());
        // Advanced once per date, so after the loop it is one month past the last movement, the
        // value next_date and getFinalDate must hold.
        Calendar month = (Calendar) start.clone();
        for (String date : dates) {
            assertEquals(text(month), date);
            month.add(Calendar.MONTH, 1);
        }
        assertEquals(expected, scheduler.getMatches(text(start), 3, 5, 0));
        Cursor cursor = operation(code);
        assertEquals(expected, database.getInteger(cursor, "counter"));
        assertEquals(text(month), database.getString(cursor, "next_date"));
        assertEquals(text(month), scheduler.getFinalDate(text(start), 3, 5));
        cursor.close();
    }

    @Test
    public void weeklyHonoursItsWeekday() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -30);
        String code = save(1, 0, Calendar.WEDNESDAY, text(start));
        // Counts the Wednesdays from start through today; the 31 days inclusive hold four or five.
        int expected = 0;
        for (Calendar c = (Calendar) start.clone(); !c.after(Calendar.getInstance()); c.add(Calendar.DAY_OF_MONTH, 1)) {
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) expected++;
        }

        // The reverse order of the monthly test, so neither order may write a movement twice.
        scheduler.runOne(code);
        scheduler.execute();

        List<String> dates = movementDates(code);
        assertEquals(expected, dates.size());
        for (String date : dates) assertEquals(Calendar.WEDNESDAY, weekday(date));
        String next = scheduler.getFinalDate(text(start), 1, Calendar.WEDNESDAY);
        assertEquals(Calendar.WEDNESDAY, weekday(next));
        // The next date must be strictly after today, so a Wednesday today is already written.
        assertTrue(functions.strToDate(next).after(functions.strToDate(functions.getDate())));
    }

    private int weekday(String date) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time so only year, month and day decide the weekday.
        c.clear();
        c.set(functions.getYearInteger(date), functions.getMonthInteger(date) - 1, functions.getDayInteger(date));
        return c.get(Calendar.DAY_OF_WEEK);
    }

    @Test
    public void repeatTwoStopsAfterTwo() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -10);
        // Ten days back with repeat 2: only two movements may exist after both passes, the first
        // on the start date.
        String code = save(0, 2, 0, text(start));

        scheduler.runOne(code);
        scheduler.execute();

        List<String> dates = movementDates(code);
        assertEquals(2, dates.size());
        assertEquals(text(start), dates.get(0));
        assertEquals(2, scheduler.getMatches(text(start), 0, 0, 2));
        Cursor cursor = operation(code);
        assertEquals(2, database.getInteger(cursor, "counter"));
        cursor.close();
    }
}
