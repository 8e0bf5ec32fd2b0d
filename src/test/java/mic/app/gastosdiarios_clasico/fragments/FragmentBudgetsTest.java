/*
 * Checks the budgets screen, where each budget row shows the amount spent against the budget for
 * an account, a category and a month. setUp adds a second USD account and sets the screen's month
 * preference to March 2024. It also writes expenses and one income spread over accounts,
 * categories, February and March, all before any screen opens. Tests call show after adding their
 * own data and waitForUpdate after each action that changes the list, because the sums arrive
 * asynchronously. row, spent and openMenu then find rows by category name and act on them.
 */
package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class FragmentBudgetsTest {

    private ActivityMain activity;
    private Database database;
    private View view;
    private ListView list;

    // The first run seeds the account Cash with its categories and the monthly budget of all
    // accounts and categories (1000).
    @Before
    public void setUp() {
        AppRun.licence();
        activity = AppRun.launch();
        database = new Database(activity);
        // Id 0 adds Bank as a second account with rate 1 in the app's currency, so its expense
        // counts at face value in the all-accounts budget.
        database.writeAccount(0, "", "Bank", "acc_bank", "USD", 1, 0);
        new Functions(activity).getSharedPreferences().edit()
                .putInt("budget_number_month", 3).putInt("budget_number_year", 2024).apply();
        // Of these, the March expenses are Cash Food 30 and 12, Cash Rent 7 and Bank Food 11; the
        // 100 is income and the 5 falls in February.
        move("Cash", "Food", "-", "30", "05/03/2024");
        move("Cash", "Food", "-", "12", "20/03/2024");
        move("Cash", "Food", "+", "100", "06/03/2024");
        move("Cash", "Rent", "-", "7", "07/03/2024");
        move("Bank", "Food", "-", "11", "08/03/2024");
        move("Cash", "Food", "-", "5", "10/02/2024");
    }

    private void move(String account, String category, String sign, String amount, String date) {
        database.writeMovement(0, account, category, amount, sign, "", date, "09:00 am",
                database.getUniqueDateIdx(date, "09:00 am"), "", "", true, false);
    }

    private void show() {
        view = AppRun.open(activity, R.id.buttonBudgets).requireView();
        list = view.findViewById(R.id.listBudgets);
        waitForUpdate();
    }

    // The sums are read on a worker thread that posts the result to the main looper.
    private void waitForUpdate() {
        // Tries up to 500 times, 10 ms apart (about 5 s), taking a visible list as the sign that
        // the posted result was applied; if the list never shows, the loop ends quietly and the
        // assertions that follow fail.
        for (int i = 0; i < 500; i++) {
            AppRun.idle();
            if (list.getVisibility() == View.VISIBLE) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, so the helper needs no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    private Dialog latestDialog() {
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    // The row of the budget of that category; -1 when there is none.
    private int row(String category) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on the category text of a freshly built row view, so the first
            // budget with that name wins.
            if (text(list.getAdapter().getView(i, null, list), R.id.textCategory).equals(category)) return i;
        }
        return -1;
    }

    private String spent(String category) {
        return text(list.getAdapter().getView(row(category), null, list), R.id.textSpent);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // The list may bind its rows again while the menu is up; the last one is bound last.
    private void openMenu(int position, int option) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, option, option);
    }

    @Test
    public void spentFollowsTheExpensesOfAccountCategoryAndPeriod() {
        // A Cash/Food budget of 100 with period 3, the value the new-budget test expects the
        // dialog to store.
        database.writeBudget(0, "Cash", "Food", 3, 0, 100, "", "", false);
        show();
        // Only the Cash Food expenses of March count, 30 + 12 = 42; the Bank 11, the February 5
        // and the 100 income are left out.
        assertEquals("42.00 / 100.00", spent("Food"));
        // The seeded budget stays monthly: every expense of March 2024, of all accounts and categories.
        assertEquals("60.00 / 1,000.00", spent("All categories"));
        // All categories spent 30 + 12 + 7 + 11 = 60, and the total adds up the spent column, 42 +
        // 60 = 102.
        assertEquals("102.00", text(view, R.id.textTotal));

        view.findViewById(R.id.buttonLeft).performClick();
        waitForUpdate();
        // Going back to February leaves only the 5 Cash Food expense.
        assertEquals("5.00 / 100.00", spent("Food"));
    }

    @Test
    public void newBudgetDetailListsItsSpentMovementsThenDelete() {
        // Uses the first expense category of Cash, so the 9 expense falls into the budget about to
        // be created.
        String category = database.getCategories("Cash", "-").get(0);
        move("Cash", category, "-", "9", "15/03/2024");
        show();

        view.findViewById(R.id.buttonNewBudget).performClick();
        Dialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.editAmount)).setText("200");
        // Opens the category chooser; its first entry is the category read at the top of the test.
        edit.findViewById(R.id.spinnerCategory).performClick();
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        edit.findViewById(R.id.buttonSave).performClick();
        waitForUpdate();

        // Looks the new budget up by category name to check the period the dialog stored.
        Cursor cursor = database.getCursorWhere("table_budgets", "*", "category='" + category + "'", "");
        assertTrue(cursor.moveToFirst());
        assertEquals(3, database.getInteger(cursor, "period"));
        cursor.close();
        // Only the 9 expense of March matches the new budget.
        assertEquals("9.00 / 200.00", spent(category));

        // Menu option 2 lists the movements behind the spent amount, here the single 9 expense.
        openMenu(row(category), 2);
        assertEquals(1, ((ListView) latestDialog().findViewById(R.id.listDetail)).getAdapter().getCount());

        // Option 1 deletes after an OK confirmation; the looper time lets the delayed work run
        // before the list is read again.
        openMenu(row(category), 1);
        latestDialog().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForUpdate();
        // No row with that category is left.
        assertEquals(-1, row(category));
    }

    @Test
    public void editAndDetailOfAnEarlierRowKeepToThatBudget() {
        database.writeBudget(0, "Cash", "Food", 3, 0, 100, "", "", false);
        show();
        // Option 0 opens the edit dialog, which must hold the All categories budget even though
        // openMenu binds the last row after the click.
        openMenu(row("All categories"), 0);
        Dialog edit = latestDialog();
        assertEquals("All categories", ((TextView) edit.findViewById(R.id.spinnerCategory)).getText().toString());
        edit.findViewById(R.id.buttonSave).performClick();
        waitForUpdate();
        // Saving without changes keeps both sums as before, 60 and 42.
        assertEquals("60.00 / 1,000.00", spent("All categories"));
        assertEquals("42.00 / 100.00", spent("Food"));

        openMenu(row("All categories"), 2);
        // The All categories detail lists each March expense of every account, 30, 12, 7 and 11,
        // which makes four rows.
        assertEquals(4, ((ListView) latestDialog().findViewById(R.id.listDetail)).getAdapter().getCount());
    }
}
