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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class FragmentBudgetsTest {

    private FragmentActivity activity;
    private Database database;
    private View view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        database = new Database(activity);
        database.createAccounts(true);
        database.writeAccount(0, "", "Bank", "acc_bank", "", 1, 0);
        database.writePreference(0, "budget_reduce_period", "true");
        new Functions(activity).getSharedPreferences().edit()
                .putInt("budget_number_month", 3).putInt("budget_number_year", 2024).apply();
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
        FragmentBudgets fragment = new FragmentBudgets();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        view = fragment.requireView();
        waitForUpdate();
    }

    // The sums are read on a worker thread that posts the result to the main looper.
    private void waitForUpdate() {
        View list = view.findViewById(R.id.listBudgets);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getVisibility() == View.VISIBLE) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void openMenu(int option) {
        ListView list = view.findViewById(R.id.listBudgets);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, option, option);
    }

    @Test
    public void spentFollowsTheExpensesOfAccountCategoryAndPeriod() {
        database.writeBudget(0, "Cash", "Food", 3, 0, 100, "", "", false);
        show();
        assertEquals("42.00", text(R.id.textTotal));
        assertEquals("100.00", text(R.id.textBudget));
        assertEquals(42, ((ProgressBar) view.findViewById(R.id.progressBudget)).getProgress());

        view.findViewById(R.id.buttonLeft).performClick();
        waitForUpdate();
        assertEquals("5.00", text(R.id.textTotal));
    }

    @Test
    public void seededBudgetKeepsItsMonthlyPeriod() {
        database.delete("table_preferences", "");
        database.createBudgets();
        show();
        Cursor cursor = database.getCursorOrder("table_budgets", "*", "_id");
        assertTrue(cursor.moveToFirst());
        assertEquals(3, database.getInteger(cursor, "period"));
        cursor.close();
        // Every expense of March 2024, of all accounts and categories.
        assertEquals("60.00", text(R.id.textTotal));
    }

    @Test
    public void newBudgetDetailListsItsSpentMovementsThenDelete() {
        database.createCategories("Cash");
        String category = database.getCategories("Cash", "-").get(0);
        move("Cash", category, "-", "9", "15/03/2024");
        show();

        view.findViewById(R.id.buttonNewBudget).performClick();
        Dialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.editAmount)).setText("200");
        edit.findViewById(R.id.spinnerCategory).performClick();
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        edit.findViewById(R.id.buttonSave).performClick();
        waitForUpdate();

        Cursor cursor = database.getCursorOrder("table_budgets", "*", "_id");
        assertTrue(cursor.moveToFirst());
        assertEquals(category, database.getString(cursor, "category"));
        assertEquals(3, database.getInteger(cursor, "period"));
        assertEquals(9, database.getDouble(cursor, "amount"), 0.001);
        cursor.close();

        openMenu(2);
        assertEquals(1, ((ListView) latestDialog().findViewById(R.id.listDetail)).getAdapter().getCount());

        openMenu(1);
        latestDialog().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(database.isTableEmpty("table_budgets"));
    }
}
