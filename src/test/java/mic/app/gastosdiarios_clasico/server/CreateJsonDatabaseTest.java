/*
 * Builds the import request from a database seeded with the default categories, accounts and
 * budgets plus one expense, then checks its counters and its data. The request holds a type,
 * counters per table and a data array of five table entries in a fixed order, with accounts first
 * and movements fifth. A table without rows appears in that array as an empty object.
 */
package mic.app.gastosdiarios_clasico.server;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mic.app.gastosdiarios_clasico.files.Database;

@RunWith(RobolectricTestRunner.class)
public class CreateJsonDatabaseTest {

    @Test
    public void paramsHoldSeededRowsAndCounters() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Database database = new Database(context);
        database.createCategories("Cash");
        database.createAccounts(true);
        database.createBudgets();
        // The detail has spaces at both ends and the amount one decimal, so the test shows how
        // both are written out.
        database.writeMovement(0, "Cash", "Food", "12.5", "-", " lunch ", "05/03/2024", "01:30 pm",
                "20240305133000", "", "", true, false);

        JSONObject json = new CreateJsonDatabase(context).getParamsDatabase(7, "user@mail.com");

        assertEquals("json_import", json.getString("type_request"));
        JSONObject counters = json.getJSONObject("counters");
        assertEquals(1, counters.getInt("count_accounts"));
        assertEquals(database.getCount("table_categories", "rows"), counters.getInt("count_categories"));
        assertEquals(1, counters.getInt("count_movements"));

        JSONArray data = json.getJSONArray("data");
        // The array has five entries whether or not each table has rows.
        assertEquals(5, data.length());
        JSONObject account = data.getJSONObject(0).getJSONArray("data").getJSONObject(0);
        assertEquals("table_accounts", data.getJSONObject(0).getString("table"));
        assertEquals("Cash", account.getString("account"));
        // Amounts are written with six decimals: 0 as 0.000000 and 12.5 as 12.500000.
        assertEquals("0.000000", account.getString("initial_balance"));
        assertEquals(0, data.getJSONObject(1).length()); // no automatics: empty object
        JSONObject movement = data.getJSONObject(4).getJSONArray("data").getJSONObject(0);
        assertEquals("12.500000", movement.getString("amount"));
        // The detail is written trimmed.
        assertEquals("lunch", movement.getString("detail"));
    }
}
