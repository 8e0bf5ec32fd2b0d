/*
 * Checks the date and time helpers of Functions on fixed dates. It covers week, fortnight and
 * month numbers, month lengths, day names, the sortable date index and 12- and 24-hour
 * conversions. It also checks the list dialog that marks the current choice.
 */
package mic.app.gastosdiarios_clasico.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;

/**
 * The date and time rules that the reports, filters and stored keys rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    private final Functions functions = new Functions(RuntimeEnvironment.getApplication());

    @Test
    public void weeksStartOnMondayAndFortnightsSplitAfterTheFifteenth() {
        // Weeks start on Monday: Sunday 5 January 2025 falls in week 1 and Monday 6 January in
        // week 2.
        assertEquals(1, functions.getWeekInteger("05/01/2025"));
        assertEquals(2, functions.getWeekInteger("06/01/2025"));
        // Monday 2 January 2017 is week 1 although Sunday 1 January comes before it, and Monday 26
        // December 2022 is week 52.
        assertEquals(1, functions.getWeekInteger("02/01/2017"));
        assertEquals(52, functions.getWeekInteger("26/12/2022"));

        // Each month has two fortnights, days 1-15 and then 16 to the end, so February's are
        // numbers 3 and 4.
        assertEquals(1, functions.getBiweekInteger("10/01/2024"));
        assertEquals(3, functions.getBiweekInteger("15/02/2024"));
        assertEquals(4, functions.getBiweekInteger("16/02/2024"));
        assertEquals(3, functions.getMonthInteger("20/03/2024"));
        // 2024 is a leap year, so February has 29 days; in 2023 it has 28.
        assertEquals(29, functions.getLastDayOfMonth("10/02/2024"));
        assertEquals(28, functions.getLastDayOfMonth("10/02/2023"));

        assertEquals(52, functions.getMaxWeeksOfYear(2024));
        // Day 2 is Monday, as in java.util.Calendar numbering.
        assertEquals("Monday", functions.getDayName(2));
        // Parsing the text and formatting it back gives the same dd/MM/yyyy string.
        assertEquals("05/03/2024", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(functions.strToDate("05/03/2024")));
    }

    @Test
    public void dateIdxTurnsTwelveHourTimesIntoTwentyFourHours() {
        // The index reads yyyyMMddHHmmss, and a 24-hour time with seconds passes through
        // unchanged.
        assertEquals("20240305073015", functions.getDateIdx("05/03/2024", "07:30:15"));
        // 12 am maps to hour 00 while 12 pm stays 12; only the prefix is checked for 12-hour
        // input.
        assertTrue(functions.getDateIdx("05/03/2024", "12:05 am").startsWith("202403050005"));
        assertTrue(functions.getDateIdx("05/03/2024", "12:05 pm").startsWith("202403051205"));
        assertTrue(functions.getDateIdx("05/03/2024", "07:30 pm").startsWith("202403051930"));
    }

    @Test
    public void timesConvertBetweenTwelveAndTwentyFourHours() {
        assertEquals("02:05 pm", functions.time24to12("14:05"));
        // Noon converts to 12:00 pm.
        assertEquals("12:00 pm", functions.time24to12("12:00"));
        assertEquals("09:10 am", functions.time24to12("09:10"));
        String hrs = functions.getHrs();
        // A one-digit hour is accepted and padded, and each result carries the hrs suffix.
        assertEquals("19:05 " + hrs, functions.time12to24("7:05 pm"));
        assertEquals("00:30 " + hrs, functions.time12to24("12:30 am"));
        assertEquals("12:30 " + hrs, functions.time12to24("12:30 pm"));
    }

    @Test
    public void listToChooseMarksTheChosenItem() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Dialog dialog = new CustomDialog(activity).buildDialog(R.layout.dialog_listview, true);
        // The list is built inside the dialog from plain strings, with B passed as the current
        // choice.
        ListView list = new Functions(activity).createListToChoose(dialog, "B", Arrays.asList("A", "B", "C"));

        // Only the item equal to the choice is marked.
        assertFalse(((ModelSimpleText) list.getAdapter().getItem(0)).isSelected());
        assertTrue(((ModelSimpleText) list.getAdapter().getItem(1)).isSelected());
        assertFalse(((ModelSimpleText) list.getAdapter().getItem(2)).isSelected());
    }
}
