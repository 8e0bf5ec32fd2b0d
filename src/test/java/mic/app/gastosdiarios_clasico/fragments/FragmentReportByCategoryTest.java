/*
 * Drives the report that totals movements per category through the real home screen under
 * Robolectric. Before each test six movements are seeded: in January 2023 an income of 100 and
 * expenses of Food 30 and 20 and Rent 60, then Rent 50 in March 2023 and Food 40 in June 2024.
 * Each test opens the report and changes it through its selectors, whose list dialogs are answered
 * by pick, or through date pickers answered by pickDate. Every change rebuilds the report while a
 * progress layout is visible, so report must run before any row or total is read.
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

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class FragmentReportByCategoryTest {

    private ActivityMain activity;
    private Database database;
    private Currency currency;
    private View view;

    @Before
    public void setUp() {
        AppRun.licence();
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
        // its date and time; the other arguments are the same for all rows.
        database.writeMovement(0, "Cash", category, amount, sign, "", date, "10:00 am",
                database.getUniqueDateIdx(date, "10:00 am"), "", "", true, false);
    }

    // Opens the report from the home menu: expenses of the current month.
    private ListView open() {
        view = AppRun.<FragmentReportByCategory>open(activity, R.id.buttonReportsByCategory).requireView();
        return report();
    }

    // Opens the report on the expenses of January 2023.
    private ListView openJanuary() {
        open();
        pick(R.id.spinnerRight, 1); // years descending: 2023
        // Position 0 of the left selector is January, and each pick waits for its own rebuild.
        return pick(R.id.spinnerLeft, 0);
    }

    private ListView report() {
        // Polls at most 500 times, sleeping 10 ms and idling the app each round, so it gives up
        // after roughly five seconds and returns the list even if the progress layout is still
        // shown.
        for (int i = 0; i < 500 && view.findViewById(R.id.layoutProgress).getVisibility() == View.VISIBLE; i++) {
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
            AppRun.idle();
        }
        return view.findViewById(R.id.listReport);
    }

    private String text(ListView list, int position, int id) {
        // A null convertView makes the adapter build a new row from its current data rather than
        // reuse one on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private String total() {
        return ((TextView) view.findViewById(R.id.textBalance)).getText().toString();
    }

    private ListView pick(int id, int position) {
        // The click opens a list dialog; the item click needs no row view, only the position,
        // passed again as the id.
        view.findViewById(id).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(null, position, position);
        return report();
    }

    private void pickDate(int day) {
        // Lets the date picker opened by the caller's click be shown before it is fetched.
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 0 is January; the year is always 2023,
        // whatever year the report has picked.
        dialog.updateDate(2023, 0, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sumsEachCategoryOfTheSignInThePeriodAndAnEmptyMonthNone() {
        // The current month holds none of the seeded movements, so the list is empty and the graph
        // button stays disabled.
        assertEquals(0, open().getCount()); // this month has no movements
        assertFalse(view.findViewById(R.id.buttonGraph).isEnabled());

        pick(R.id.spinnerRight, 1); // 2023
        ListView list = pick(R.id.spinnerLeft, 0); // January
        // Only expenses count by default: Food has 30 + 20 = 50 from two movements and Rent 60
        // from one, while the Salary income is left out.
        assertEquals(2, list.getCount());
        assertEquals("Food (2)", text(list, 0, R.id.textReportTitle)); // ascending: smallest first
        assertEquals("Rent (1)", text(list, 1, R.id.textReportTitle));
        assertEquals(currency.format(50), text(list, 0, R.id.textReportIncome));
        // The total is 50 + 60 = 110.
        assertEquals(currency.format(110), total());
        assertTrue(view.findViewById(R.id.buttonGraph).isEnabled());
    }

    @Test
    public void orderTypeAndPeriodPickersRebuildTheReport() throws InterruptedException {
        openJanuary();
        View order = view.findViewById(R.id.buttonOrder);
        // The first tap flips the order and starts a rebuild; the second flips it back, so the
        // next check sees ascending order again.
        order.performClick();
        Thread.sleep(300); // that report is built but not shown yet when the order is tapped again
        order.performClick();
        assertEquals("Food (2)", text(report(), 0, R.id.textReportTitle)); // smallest first
        order.performClick();
        assertEquals("Rent (1)", text(report(), 0, R.id.textReportTitle)); // largest first
        pick(R.id.spinnerPeriod, 2); // weeks of 2023
        // Weeks are listed from 1, so the week number less one is its position; 20 January is
        // alone in its week, as the other January expenses fall on the 12th and the 25th.
        int week = new Functions(activity).getWeekInteger("20/01/2023");
        assertEquals(currency.format(20), text(pick(R.id.spinnerLeft, week - 1), 0, R.id.textReportIncome));
        pick(R.id.spinnerPeriod, 3);
        assertEquals(2, pick(R.id.spinnerLeft, 1).getCount()); // January 16-31: Food and Rent
        // With the order still largest first, the 2023 rows are Rent 60 + 50 = 110 and then Food
        // 50, so row 1 is Food.
        assertEquals(currency.format(50), text(pick(R.id.spinnerPeriod, 5), 1, R.id.textReportIncome)); // 2023
        // Over all years Food gains the 40 from June 2024, giving 90, still below Rent at 110.
        assertEquals(currency.format(90), text(pick(R.id.spinnerRight, 2), 1, R.id.textReportIncome)); // all years
        // Position 0 of the type list shows income, whose only category is Salary.
        assertEquals("Salary (1)", text(pick(R.id.spinnerType, 0), 0, R.id.textReportTitle));
    }

    @Test
    public void dayAndRangePickersReportTheirDates() {
        open();
        // Position 0 of the period list is a single day, chosen by a date picker that the right
        // selector opens.
        pick(R.id.spinnerPeriod, 0);
        view.findViewById(R.id.spinnerRight).performClick();
        pickDate(12); // a day of 2023, while the year picked is this one
        assertEquals("Food (1)", text(report(), 0, R.id.textReportTitle));
        // Food is the only category on 12 January, so it holds 100 percent, formatted with the
        // default locale.
        assertEquals(String.format(Locale.getDefault(), "%.1f %%", 100.0), text(report(), 0, R.id.textReportDetail));
        // Position 1 is a range: its dialog takes a start and an end date from two pickers and
        // applies them on OK.
        pick(R.id.spinnerPeriod, 1);
        view.findViewById(R.id.spinnerRight).performClick();
        Dialog period = ShadowDialog.getLatestDialog();
        period.findViewById(R.id.spinnerDate1).performClick();
        pickDate(13);
        period.findViewById(R.id.spinnerDate2).performClick();
        pickDate(25);
        period.findViewById(R.id.buttonOk).performClick();
        report();
        // From 13 to 25 January the expenses are Food 20 and Rent 60, so the total is 80; the 30
        // spent on the 12th falls outside.
        assertEquals(currency.format(80), total());
    }

    @Test
    public void rowMenuDeletesFromTheDetailAndTheReportFollows() {
        ListView list = openJanuary();
        list.performItemClick(null, 1, 1); // Rent, closed unchanged
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
        list.performItemClick(null, 0, 0); // Food
        Dialog detail = ShadowDialog.getLatestDialog();
        ListView records = detail.findViewById(R.id.listDetail);
        assertEquals(2, records.getCount());
        // Tapping a record opens a popup menu whose third item deletes it once the next
        // confirmation dialog is answered.
        records.performItemClick(records.getAdapter().getView(0, null, records), 0, records.getAdapter().getItemId(0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2)); // delete
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // Idles the main looper for two seconds so that the deletion and the refreshed detail are
        // applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the 20 remains, so the deleted first record is the 30 from 12 January.
        assertEquals(currency.format(20), ((TextView) detail.findViewById(R.id.textTotal)).getText().toString());
        detail.findViewById(R.id.buttonClose).performClick();
        // Closing the detail rebuilds the report, which now counts one Food movement.
        assertEquals("Food (1)", text(report(), 0, R.id.textReportTitle));
    }

    @Test
    public void exportWritesOneLinePerRow() throws Exception {
        openJanuary();
        view.findViewById(R.id.buttonExport).performClick();
        ShadowLooper.idleMainLooper();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.spinnerFormat).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1); // CSV
        // The name is read before sending because the file is then looked up under it in the
        // temporary folder.
        String name = ((TextView) share.findViewById(R.id.textFileName)).getText().toString();
        share.findViewById(R.id.buttonSend).performClick();
        List<String> lines = Files.readAllLines(new File(new FileManager(activity).getFolderTemporary(), name).toPath());
        assertEquals(5, lines.size()); // title, blank line, header, two categories
        // Index 3 is the first category row: its number, title and amount come as quoted fields in
        // that order.
        assertTrue(lines.get(3).startsWith("\"1\",\"Food (2)\",\"" + currency.format(50)));
    }
}
