/*
 * Runs Database against the Robolectric application context. Each test starts from seeded
 * currencies with USD as the home ISO code, then adds accounts and movements through two helpers.
 * The tests check first-run seeding, the SQL filter built from selected accounts, sums converted
 * by account rate, insert versus update in writeMovement, unique date keys and the year list.
 */
package mic.app.gastosdiarios_clasico.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Context context;
    private Database database;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        database = new Database(context);
        database.createCurrencies();
        // The home code decides which accounts need no conversion in getSumMultiCurrency, and the
        // seeded cash account takes it as its ISO code.
        database.setISOCode("USD");
    }

    // Adds an account directly: the class itself only seeds the cash account.
    private void addAccount(String name, String isoCode, double rate, boolean selected) {
        // Opening with OPEN_READWRITE alone does not create a missing file, so the class has to
        // have created the database before the raw open below.
        database.getCount("table_accounts", "rows"); // creates the file first
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(Database.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // Bound arguments let a name holding a quote, such as O'Brien, go in unchanged, and
        // selected is stored as 1 or 0.
        db.execSQL("INSERT INTO table_accounts (account, iso_code, rate, selected) VALUES (?, ?, ?, ?)",
                new Object[]{name, isoCode, rate, selected ? 1 : 0});
        db.close();
    }

    private void addMovement(String account, String sign, String amount, String date) {
        // An id of 0 inserts a row. The key comes from getUniqueDateIdx, so several movements on
        // one date at the fixed 10:00 am never share a key.
        database.writeMovement(0, account, "Food", amount, sign, "", date, "10:00 am",
                database.getUniqueDateIdx(date, "10:00 am"), "", "", true, false);
    }

    @Test
    public void firstRunSeedsAccountCategoriesBudgetAndCurrencies() {
        database.createCategories("Cash");
        database.createAccounts(true);
        database.createBudgets();

        assertTrue(database.existAccount("Cash"));
        assertEquals("Cash", database.getFirstSelectedAccount());
        assertTrue(database.getCategories("Cash", "-").contains("Food"));
        assertFalse(database.getCategories("Cash", "+").isEmpty() || database.isTableEmpty("table_budgets"));
        assertEquals("USD", database.getISOCode());
        assertEquals("USD", database.getISOCodeFromAccount("Cash"));
    }

    @Test
    public void sqlAccountsKeepsOnlySelectedAccounts() {
        addAccount("A", "USD", 0, true);
        addAccount("B", "USD", 0, false);
        addAccount("O'Brien", "USD", 0, true);
        // Account B is left out because it is unselected, and the quote in O'Brien is doubled
        // inside the SQL literal.
        assertEquals("(account='A' OR account='O''Brien')", database.getSqlAccounts());

        addMovement("A", "-", "1", "05/03/2024");
        addMovement("B", "-", "2", "05/03/2024");
        // The filter keeps A's movement and drops B's, which gives a count of 1.
        Cursor cursor = database.getCursorWhere("table_movements", "*", database.getSqlAccounts(), "");
        assertEquals(1, cursor.getCount());
        cursor.close();

        database.unSelectAllAccounts();
        // With no account selected, the filter becomes account <> '*' rather than an empty
        // condition.
        assertEquals("(account <> '*')", database.getSqlAccounts());
    }

    @Test
    public void sumMultiCurrencyConvertsByAccountRate() {
        addAccount("Dollars", "USD", 5, true);
        addAccount("Euros", "EUR", 2, true);
        addMovement("Dollars", "-", "10", "05/03/2024");
        addMovement("Euros", "-", "5", "06/03/2024");
        addMovement("Euros", "+", "100", "06/03/2024");
        addMovement("Euros", "-", "7", "06/03/2023");

        // Same ISO code: no conversion; EUR account: 5 x 2.
        assertEquals(20, database.getSumMultiCurrency("-", "year='2024'", "test"), 0.001);
        // Without a filter, the 2023 expense of 7 EUR is added as 7 x 2 = 14, so the total is 20 +
        // 14 = 34.
        assertEquals(34, database.getSumMultiCurrency("-", "", "test"), 0.001);
        // An empty sign counts both signs: 10 + 5 x 2 + 100 x 2 = 220. The 2023 movement is
        // excluded by the year.
        assertEquals(220, database.getSumMultiCurrency("", "year='2024' AND transfer='0'", "test"), 0.001);
    }

    @Test
    public void writeMovementInsertsForZeroAndUpdatesOtherwise() {
        database.createAccounts(true);
        // No ISO code or date parts are passed. The row gets USD from the Cash account, and its
        // year, month, fortnight and week are derived from the date 20/03/2024.
        database.writeMovement(0, "Cash", "Food", "12.5", "-", "lunch", "20/03/2024", "01:30 pm",
                "20240320133000", "", "", true, false);
        Cursor cursor = database.getCursor("SELECT * FROM table_movements");
        assertTrue(cursor.moveToFirst());
        int id = database.getInteger(cursor, "_id");
        assertEquals("USD", database.getString(cursor, "iso_code"));
        assertEquals(2024, database.getInteger(cursor, "year"));
        assertEquals(3, database.getInteger(cursor, "month"));
        assertEquals(6, database.getInteger(cursor, "fortnight"));
        assertEquals(12, database.getInteger(cursor, "week"));
        cursor.close();

        // Passing the existing _id rewrites that row instead of adding one, so March still holds
        // one row and its amount becomes 20.
        database.writeMovement(id, "Cash", "Food", "20", "-", "dinner", "20/03/2024", "08:00 pm",
                "20240320200000", "", "", true, false);
        cursor = database.getCursor("SELECT * FROM table_movements WHERE month='3' AND year='2024'");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(20, database.getDouble(cursor, "amount"), 0.001);
        cursor.close();
    }

    @Test
    public void uniqueDateIdxSkipsTakenKeysAndYearsAreOrdered() {
        // A 24-hour time carries its seconds, so the first key is known.
        assertEquals("20240305133059", database.getUniqueDateIdx("05/03/2024", "13:30:59"));
        database.writeMovement(0, "Cash", "Food", "1", "-", "", "05/03/2024", "01:30 pm",
                "20240305133059", "", "", true, false);
        // Once the key is taken, the next free one is one second later: 13:30:59 becomes 13:31:00,
        // with the seconds rolling into the minutes.
        assertEquals("20240305133100", database.getUniqueDateIdx("05/03/2024", "13:30:59"));

        addMovement("Cash", "-", "1", "01/01/2023");
        addMovement("Cash", "+", "1", "01/01/2022");
        // The years come distinct from the movements, sorted in the direction given.
        assertEquals(Arrays.asList("2022", "2023", "2024"), database.getYears("ASC"));
        assertEquals(Arrays.asList("2024", "2023", "2022"), database.getYears("DESC"));
    }
}
