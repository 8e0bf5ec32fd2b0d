/*
 * Checks frequent operations, which are stored in table_automatics and create movements in
 * table_movements tagged with the operation's code. Each test writes its data through a Database
 * built on the Robolectric application before AppRun.launch, so whatever the app does at start
 * already sees it. The screen is opened as a FragmentFrequentRecords and its rows and dialogs are
 * clicked. Results are then read back from the two tables, and latest idles the looper before it
 * fetches the newest dialog.
 */
package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class FragmentFrequentRecordsTest {

    /**
     * Built on the application rather than on an activity, so it can be used before any activity
     * is launched.
     */
    private final Database database = new Database(RuntimeEnvironment.getApplication());

    private Dialog latest() {
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    private int movements(String code) {
        // Counts the movements that carry an operation's code, and closes the cursor so that each
        // count leaves nothing open.
        Cursor cursor = database.getCursorWhere("table_movements", "*", "code='" + code + "'", "");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void deletingCreatedRecordsDeactivatesTheOperation() {
        // A monthly operation from last January; the start of the app runs it.
        Functions functions = new Functions(RuntimeEnvironment.getApplication());
        String code = functions.createCode();
        // Uses day 1 of January of the year before the current one, so the monthly schedule has at
        // least a full year of months due.
        String start = "01/01/" + (functions.getYearInteger(functions.getDate()) - 1);
        database.writeAutomatic(0, "Rent", 3, 0, 1, true, "Cash", "Home", 300, "-", "", code, start, start);
        ActivityMain activity = AppRun.launch();
        // The twelve months of the previous year alone give 12 movements, hence at least 12; any
        // more depend on the current date.
        assertTrue(movements(code) >= 12);

        FragmentFrequentRecords fragment = AppRun.open(activity, R.id.buttonFrequentRecords);
        ListView list = fragment.requireView().findViewById(R.id.listOperations);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ListView menu = latest().findViewById(R.id.listView);
        menu.performItemClick(null, 2, 2); // view created records
        // Delete all, then confirm with OK, each in the newest dialog.
        latest().findViewById(R.id.buttonDeleteAll).performClick();
        latest().findViewById(R.id.buttonOk).performClick();

        // Removing every created record leaves the operation in its table but disabled.
        assertEquals(0, movements(code));
        Cursor cursor = database.getCursorWhere("table_automatics", "*", "code='" + code + "'", "_id");
        assertTrue(cursor.moveToFirst());
        assertFalse(database.getBoolean(cursor, "enabled"));
        cursor.close();
    }

    @Test
    public void savingWithoutAmountOrCategoryShowsAttentionAndWritesNothing() {
        ActivityMain activity = AppRun.launch();
        FragmentFrequentRecords fragment = AppRun.open(activity, R.id.buttonFrequentRecords);
        fragment.requireView().findViewById(R.id.buttonNewOperation).performClick();
        Dialog edit = latest();
        edit.findViewById(R.id.buttonSave).performClick();

        // Saving the empty form fails first on the amount.
        TextView message = latest().findViewById(R.id.textLine1);
        assertEquals(activity.getString(R.string.message_attention_01), message.getText().toString());
        ((EditText) edit.findViewById(R.id.editAmount)).setText("20");
        // With an amount but still no category, the second message appears and the dialog stays
        // open.
        edit.findViewById(R.id.buttonSave).performClick();
        message = latest().findViewById(R.id.textLine1);
        assertEquals(activity.getString(R.string.message_attention_02), message.getText().toString());
        assertTrue(edit.isShowing());
        // No row was written, so the table's last id stays 0.
        assertEquals(0, database.getLastId("table_automatics"));
    }

    @Test
    public void changedFrequencyTakesTheDayItShows() {
        // Monthly on day 15 from Friday 15/03/2024, stored disabled.
        database.writeAutomatic(0, "Gym", 3, 0, 15, false, "Cash", "Home", 30, "-", "",
                new Functions(RuntimeEnvironment.getApplication()).createCode(), "15/03/2024", "15/03/2024");
        // Launched after the write, so the list shows the disabled Gym operation as its first row.
        ActivityMain activity = AppRun.launch();
        FragmentFrequentRecords fragment = AppRun.open(activity, R.id.buttonFrequentRecords);
        ListView list = fragment.requireView().findViewById(R.id.listOperations);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ((ListView) latest().findViewById(R.id.listView)).performItemClick(null, 0, 0); // edit
        Dialog edit = latest();
        // Opens the frequency chooser; the next line picks position 1, weekly.
        edit.findViewById(R.id.spinnerFrequent).performClick();
        ((ListView) latest().findViewById(R.id.listView)).performItemClick(null, 1, 1); // weekly
        // After the switch to weekly, the day chooser shows entry 5 of week_days, which comes from
        // the start date and not from the monthly day 15.
        assertEquals(activity.getResources().getStringArray(R.array.week_days)[5],
                ((TextView) edit.findViewById(R.id.spinnerEach)).getText().toString());
        edit.findViewById(R.id.buttonSave).performClick();

        Cursor cursor = database.getCursorWhere("table_automatics", "*", "title='Gym'", "_id");
        assertTrue(cursor.moveToFirst());
        // Period 1 is stored for the weekly choice, and the shown day is saved as each 6, one
        // above its array index.
        assertEquals(1, database.getInteger(cursor, "period"));
        assertEquals(6, database.getInteger(cursor, "each")); // Friday
        cursor.close();
    }
}
