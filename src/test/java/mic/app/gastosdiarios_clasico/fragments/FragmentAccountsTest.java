/*
 * Drives the account balances screen through its own buttons and dialogs under Robolectric, then
 * reads the balances back from the list rows and from the movement table. setUp launches the main
 * activity, opens the screen, and keeps both its view and a Database built on the same activity.
 * newAccount and transfer each click a button, wait for the dialog that the click posts, type into
 * it and press save. balance builds the row at a position from the adapter, so every check follows
 * the actions that came before it on the one screen.
 */
package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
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

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;

@RunWith(RobolectricTestRunner.class)
public class FragmentAccountsTest {

    private Database database;
    private View view;

    @Before
    public void setUp() {
        // The first run seeds the account Cash and the currencies, with USD as the app's currency.
        AppRun.licence();
        ActivityMain activity = AppRun.launch();
        database = new Database(activity);
        view = AppRun.open(activity, R.id.buttonAccountBalances).requireView();
    }

    private Dialog latestDialog() {
        // Runs the work posted on the main looper first, so the dialog opened by the preceding
        // click exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    // Accounts are listed by name: Bank before Cash.
    private String balance(int position) {
        ListView list = view.findViewById(R.id.listAccounts);
        // Builds a fresh row view from the adapter, so the text reflects the adapter's current
        // data rather than a row laid out earlier.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textBalance)).getText().toString();
    }

    private void newAccount(String name, String initialBalance) {
        view.findViewById(R.id.buttonNewAccount).performClick();
        Dialog dialog = latestDialog();
        type(dialog, R.id.editName, name);
        type(dialog, R.id.editInitialBalance, initialBalance);
        dialog.findViewById(R.id.buttonSave).performClick();
    }

    private void transfer(String amount) {
        view.findViewById(R.id.buttonTransfer).performClick();
        Dialog dialog = latestDialog();
        type(dialog, R.id.editAmount, amount);
        dialog.findViewById(R.id.buttonSave).performClick();
    }

    @Test
    public void newAccountAppearsWithItsInitialBalance() {
        newAccount("Bank", "250");
        ListView list = view.findViewById(R.id.listAccounts);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("250.00", balance(0));
        assertEquals("0.00", balance(1));

        newAccount("Cash", "1");
        // A second account named Cash, the seeded name, leaves the count at 2, so the duplicate is
        // not added.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void transferMovesTheAmountBetweenBalances() {
        newAccount("Bank", "250");
        // No accounts are chosen in the dialog, and the amount goes from the first row (Bank) to
        // the second (Cash): 250 - 40 = 210 and 0 + 40 = 40.
        transfer("40");
        assertEquals("210.00", balance(0));
        assertEquals("40.00", balance(1));

        // The transfer is stored as two rows flagged transfer, one per sign, read in sign order;
        // the test requires both to carry the same date_idx.
        Cursor cursor = database.getCursorWhere("table_movements", "*", "transfer='1'", "sign");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        String dateIdx = database.getString(cursor, "date_idx");
        cursor.moveToNext();
        assertEquals(dateIdx, database.getString(cursor, "date_idx"));
        cursor.close();
    }

    @Test
    public void transferToAnotherCurrencyConvertsByTheRates() {
        // Id 0 adds Bank straight to the database as an EUR account with rate 2 and balance 0,
        // skipping the dialog.
        database.writeAccount(0, "", "Bank", "acc_bank", "EUR", 2, 0);
        transfer("40");
        // 40 EUR leave Bank; at 1 EUR = 2 USD, Cash receives 80 USD.
        assertEquals("-40 EUR", balance(0));
        assertEquals("80.00", balance(1));
    }
}
