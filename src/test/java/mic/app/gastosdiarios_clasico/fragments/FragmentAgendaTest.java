/*
 * Checks the agenda screen, which shows each day of a month with its income, expense and running
 * balance, either as a grid of cells or as a list. setUp gives the seeded Cash account a 50
 * balance and writes one February and two March 2024 movements. It also sets the month and year
 * preferences before opening the screen, so every test starts on March 2024. Cells are found by
 * resource name, and the dialogs and popups that clicks open are read from Robolectric's shadows
 * after the main looper is idled.
 */
package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class FragmentAgendaTest {

    private ActivityMain activity;
    private Database database;
    private View view;

    @Before
    public void setUp() {
        // The first run seeds the selected account Cash (id 1), here given an initial balance.
        AppRun.licence();
        activity = AppRun.launch();
        database = new Database(activity);
        // Id 1 rewrites the seeded row rather than adding an account, and the last argument is the
        // 50 that every running balance starts from.
        database.writeAccount(1, "Cash", "Cash", "acc_cards", "USD", 1, 50);
        // Each row is date, sign and amount: +100 on 10 February, then +20 and -5 on 5 March.
        for (String[] row : new String[][]{{"10/02/2024", "+", "100"}, {"05/03/2024", "+", "20"}, {"05/03/2024", "-", "5"}}) {
            database.writeMovement(0, "Cash", "Food", row[2], row[1], "", row[0], "09:00 am",
                    database.getUniqueDateIdx(row[0], "09:00 am"), "", "", true, false);
        }
        // Written before the screen opens, so the agenda opens on month 3 of 2024.
        new Functions(activity).getSharedPreferences().edit()
                .putInt("agenda_number_month", 3).putInt("agenda_number_year", 2024).apply();
        view = AppRun.open(activity, R.id.buttonAgenda).requireView();
    }

    private Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    // March 2024 starts on a Friday, so with Sunday first day 5 is in row 2, column 3.
    private View cell(String name) {
        // Resolves the view id from its name at runtime, for example r2c3 for row 2, column 3.
        return view.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void dayCellShowsIncomeExpenseAndRunningBalance() {
        View day5 = cell("r2c3");
        assertEquals("5", text(day5, R.id.textDay));
        assertEquals("20.00", text(day5, R.id.textIncome));
        assertEquals("5.00", text(day5, R.id.textExpense));
        // 50 initial balance + 100 in February + 20 - 5
        assertEquals("165.00", text(day5, R.id.textBalance));
        // Day 6 has no movements, so its income is blank rather than 0.00 and the balance carries
        // over as 165.00.
        assertEquals("", text(cell("r2c4"), R.id.textIncome));
        assertEquals("165.00", text(cell("r2c4"), R.id.textBalance));
    }

    @Test
    public void listStyleFollowsMonthNavigationAndExports() {
        view.findViewById(R.id.imageList).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutList).getVisibility());
        ListView list = view.findViewById(R.id.listBalances);
        // The list has one row per day of the month, 31 for March, and position 4 is day 5.
        assertEquals(31, list.getAdapter().getCount());
        assertEquals("165.00", text(list.getAdapter().getView(4, null, list), R.id.textBalance));

        view.findViewById(R.id.buttonLeft).performClick();
        assertEquals("February, 2024", text(view, R.id.textMonth));
        // February 2024 is a leap month, so there are 29 rows; on day 10 the balance is 50 + 100 =
        // 150.
        assertEquals(29, list.getAdapter().getCount());
        View day10 = list.getAdapter().getView(9, null, list);
        assertEquals("100.00", text(day10, R.id.textIncome));
        assertEquals("150.00", text(day10, R.id.textBalance));

        view.findViewById(R.id.imageShare).performClick();
        // Sharing opens a dialog with a send button, and only the presence of that button is
        // checked.
        assertNotNull(latestDialog().findViewById(R.id.buttonSend));
    }

    @Test
    public void deletingFromTheDayDetailRecomputesTheCell() {
        cell("r2c3").findViewById(R.id.layoutCell).performClick();
        Dialog detail = latestDialog();
        ListView list = detail.findViewById(R.id.listDetail);
        assertEquals(2, list.getAdapter().getCount());
        // Ordered by sign: the expense is the second row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The last popup item is taken as delete; the OK in the confirmation then posts work that
        // needs two seconds of looper time to run.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(menu.size() - 1));
        latestDialog().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The detail list refreshes while it is still open, dropping from 2 rows to 1.
        assertEquals(1, list.getAdapter().getCount());

        detail.findViewById(R.id.buttonClose).performClick();
        assertEquals("", text(cell("r2c3"), R.id.textExpense));
        // Closing the detail recomputes the cell: with the 5 expense gone, 50 + 100 + 20 = 170,
        // and the expense field is blank.
        assertEquals("170.00", text(cell("r2c3"), R.id.textBalance));
    }

    @Test
    public void chosenExpenseCategoryKeepsFilteringAcrossMonths() {
        database.writeMovement(0, "Cash", "Rent", "3", "-", "", "05/03/2024", "10:00 am",
                database.getUniqueDateIdx("05/03/2024", "10:00 am"), "", "", true, false);
        view.findViewById(R.id.imageIncome).performClick();
        // With income hidden, day 5 shows its expenses, Food 5 + Rent 3 = 8.
        assertEquals("8.00", text(cell("r2c3"), R.id.textExpense));

        view.findViewById(R.id.spinnerCategories).performClick();
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1); // All, Food, Rent
        view.findViewById(R.id.buttonRight).performClick();
        // Moving forward a month and back must keep the Food filter, so day 5 shows only the 5
        // Food expense.
        view.findViewById(R.id.buttonLeft).performClick();
        assertEquals("Food", text(view, R.id.spinnerCategories));
        assertEquals("5.00", text(cell("r2c3"), R.id.textExpense));
    }
}
