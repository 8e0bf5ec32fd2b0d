/*
 * Drives the report that totals movements per period through the real home screen under
 * Robolectric. It seeds the same six movements as the category report test: in January 2023 an
 * income of 100 and expenses of Food 30 and 20 and Rent 60, then Rent 50 in March 2023 and Food 40
 * in June 2024. The report opens on monthly rows of both income and expenses for the current year.
 * Tests change year, period, type and order through pick, or dates through pickDate, and wait for
 * each rebuild with report. The detail dialog, the ad rows and the CSV export are checked against
 * the same data.
 */
package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import com.google.android.gms.ads.AdView;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.utils.Currency;

@RunWith(RobolectricTestRunner.class)
public class FragmentReportByDateTest {

    private ActivityMain activity;
    private Database database;
    private Currency currency;
    private View view;

    @Before
    public void setUp() {
        activity = AppRun.launch();
        database = new Database(activity);
        currency = new Currency(activity);
        add("Salary", "100", "+", "10/01/2023");
        add("Food", "30", "-", "12/01/2023");
        add("Food", "20", "-", "20/01/2023");
        add("Rent", "60", "-", "25/01/2023");
        add("Rent", "50", "-", "15/03/2023");
        add("Food", "40", "-", "05/06/2024");
    }

    private void add(String category, String amount, String sign, String date) {
        // Every seeded row uses account Cash, time 10:00 am and an index from getUniqueDateIdx for
        // its date and time.
        database.writeMovement(0, "Cash", category, amount, sign, "", date, "10:00 am",
                database.getUniqueDateIdx(date, "10:00 am"), "", "", true, false);
    }

    // Opens the report from the home menu: the monthly report of both signs for the current year.
    private ListView open() {
        view = AppRun.<FragmentReportByDate>open(activity, R.id.buttonReportsByDate).requireView();
        return report();
    }

    // Waits for the worker thread and the views it updates.
    private ListView report() {
        // At most 500 rounds of 10 ms, about five seconds, before the list is returned anyway.
        for (int i = 0; i < 500 && view.findViewById(R.id.layoutProgress).getVisibility() == View.VISIBLE; i++) {
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
            AppRun.idle();
        }
        return view.findViewById(R.id.listReport);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row from its current data.
        return list.getAdapter().getView(position, null, list);
    }

    // Clicks a selector and picks a position of the list dialog it opens (years run descending).
    private ListView pick(int id, int position) {
        view.findViewById(id).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(null, position, position);
        return report();
    }

    private void pickDate(int year, int month, int day) {
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Takes months from 1 to 12 and passes them zero-based, as DatePickerDialog expects.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void monthlyReportGivesOneRowPerMonthAndAnEmptyYearNone() {
        // None of the seeded movements fall in the current year, so there are no rows and the
        // graph button is disabled.
        assertEquals(0, open().getCount()); // this year has no movements
        assertFalse(view.findViewById(R.id.buttonGraph).isEnabled());

        ListView list = pick(R.id.spinnerRight, 1); // 2023
        // 2023 has movements only in January and March, one row each.
        assertEquals(2, list.getCount());
        View january = row(list, 0);
        assertEquals("January", text(january, R.id.textReportTitle));
        assertEquals(currency.format(100), text(january, R.id.textReportIncome));
        assertEquals(currency.format(110), text(january, R.id.textReportExpense));
        // January's balance is income 100 less expenses 110, giving -10; March has only the 50
        // expense, so the next row shows -50.
        assertEquals(currency.format(-10), text(january, R.id.textReportBalance));
        assertEquals(currency.format(-50), text(row(list, 1), R.id.textReportBalance));
        // The year's expense total is 110 + 50 = 160.
        assertEquals(currency.format(160), ((TextView) view.findViewById(R.id.textExpense)).getText().toString());
        assertTrue(view.findViewById(R.id.buttonGraph).isEnabled());
    }

    @Test
    public void orderTypeAndPeriodPickersRebuildTheReport() {
        open();
        pick(R.id.spinnerRight, 1); // 2023
        // One tap on order puts the later month first.
        view.findViewById(R.id.buttonOrder).performClick();
        assertEquals("March", text(row(report(), 0), R.id.textReportTitle));
        // In this report position 4 of the period list is fortnights; the positions differ from
        // those in the category report.
        ListView list = pick(R.id.spinnerPeriod, 4); // fortnights
        // The fortnights holding movements are January 1-15, January 16-31 and March 1-15.
        assertEquals(3, list.getCount());
        assertEquals("January (16-31)", text(row(list, 1), R.id.textReportTitle));
        // January 16-31 holds the Food 20 of the 20th and the Rent 60 of the 25th, which add up to
        // 80.
        assertEquals(currency.format(80), text(row(list, 1), R.id.textReportExpense));
        // The annual rows are not limited to the picked year: a row for 2024 appears while 2023 is
        // selected.
        assertEquals("2024", text(row(pick(R.id.spinnerPeriod, 6), 1), R.id.textReportTitle)); // annual
        pick(R.id.spinnerType, 2); // expense only
        // Expenses fall on 12, 20 and 25 January and on 15 March 2023, each in a different week,
        // which gives four rows.
        assertEquals(4, pick(R.id.spinnerPeriod, 3).getCount()); // weekly: four weeks with expenses
        pick(R.id.spinnerPeriod, 2); // daily
        // Daily rows of January 2023 are the three days with expenses.
        assertEquals(3, pick(R.id.spinnerLeft, 0).getCount()); // January
    }

    @Test
    public void dayAndRangePickersReportTheirDates() {
        open();
        pick(R.id.spinnerPeriod, 0);
        view.findViewById(R.id.spinnerRight).performClick();
        // 12 January 2023 has only the Food 30 expense, so a single row results.
        pickDate(2023, 1, 12);
        ListView list = report();
        assertEquals(1, list.getCount());
        assertEquals("Food", text(row(list, 0), R.id.textReportTitle));
        // The graph button is disabled for this one-row day report.
        assertFalse(view.findViewById(R.id.buttonGraph).isEnabled());

        pick(R.id.spinnerPeriod, 1);
        view.findViewById(R.id.spinnerRight).performClick();
        Dialog period = ShadowDialog.getLatestDialog();
        period.findViewById(R.id.spinnerDate1).performClick();
        pickDate(2023, 1, 11);
        period.findViewById(R.id.spinnerDate2).performClick();
        // The range from 11 to 20 January leaves out the income of the 10th and the Rent of the
        // 25th.
        pickDate(2023, 1, 20);
        period.findViewById(R.id.buttonOk).performClick();
        assertEquals(2, report().getCount()); // 12/01 and 20/01
    }

    @Test
    public void rowMenuDeletesFromTheDetailAndTheReportFollows() {
        open();
        // Position 2 of the type list keeps expenses only, so the January row holds 30 + 20 + 60 =
        // 110.
        pick(R.id.spinnerType, 2);
        ListView list = pick(R.id.spinnerRight, 1); // expenses of 2023: January 110
        list.performItemClick(row(list, 0), 0, 0);
        Dialog detail = ShadowDialog.getLatestDialog();
        ListView records = detail.findViewById(R.id.listDetail);
        // January's detail lists its three expense records.
        assertEquals(3, records.getCount());
        records.performItemClick(records.getAdapter().getView(0, null, records), 0, records.getAdapter().getItemId(0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The third menu item deletes the record once the confirmation dialog answered next is
        // accepted.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2)); // delete
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, records.getCount());
        // Two records remain, totalling 80, so the deleted first record is the 30.
        assertEquals(currency.format(80), ((TextView) detail.findViewById(R.id.textTotal)).getText().toString());
        detail.findViewById(R.id.buttonClose).performClick();
        // In expense-only mode the row's amount is read from the income column, and it follows the
        // deletion down to 80.
        assertEquals(currency.format(80), text(row(report(), 0), R.id.textReportIncome));
    }

    @Test
    public void anAdRowFollowsEveryTenRowsAndStaysEmpty() {
        // Adds eleven expenses of 1, one on each day from 1 to 11 January 2024; Locale.US keeps
        // the digits of the date ASCII.
        for (int day = 1; day <= 11; day++) {
            add("Food", "1", "-", String.format(Locale.US, "%02d/01/2024", day));
        }
        open();
        pick(R.id.spinnerPeriod, 2); // daily
        pick(R.id.spinnerRight, 0); // 2024
        ListView list = pick(R.id.spinnerLeft, 0); // January
        // Eleven day rows plus the one ad row placed after the tenth give 12.
        assertEquals(12, list.getCount());
        // Position 10, the eleventh item, wraps an AdView as its first child.
        View ad = ((ViewGroup) row(list, 10)).getChildAt(0);
        assertTrue(ad instanceof AdView);
        // No ad is loaded under the test, so the AdView has no children.
        assertEquals(0, ((ViewGroup) ad).getChildCount());
    }

    @Test
    public void exportWritesOneLinePerRow() throws Exception {
        open();
        pick(R.id.spinnerRight, 1); // 2023
        view.findViewById(R.id.buttonExport).performClick();
        ShadowLooper.idleMainLooper();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.spinnerFormat).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1); // CSV
        String name = ((TextView) share.findViewById(R.id.textFileName)).getText().toString();
        share.findViewById(R.id.buttonSend).performClick();
        List<String> lines = Files.readAllLines(new File(new FileManager(activity).getFolderTemporary(), name).toPath());
        assertEquals(5, lines.size()); // title, blank line, header, two months
        // Index 3 is January, the first month row: its number, title and income of 100 come as
        // quoted fields.
        assertTrue(lines.get(3).startsWith("\"1\",\"January\",\"" + currency.format(100)));
    }
}
