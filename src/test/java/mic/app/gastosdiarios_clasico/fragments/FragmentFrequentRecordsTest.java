package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Scheduler;

@RunWith(RobolectricTestRunner.class)
public class FragmentFrequentRecordsTest {

    private FragmentActivity activity;
    private FragmentFrequentRecords fragment;
    private Database database;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        database = new Database(activity);
    }

    private void showFragment() {
        fragment = new FragmentFrequentRecords();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
    }

    private Dialog latest() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private int movements(String code) {
        Cursor cursor = database.getCursorWhere("table_movements", "*", "code='" + code + "'", "");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void deletingCreatedRecordsDeactivatesTheOperation() {
        Functions functions = new Functions(activity);
        String code = functions.createCode();
        String start = "01/01/" + (functions.getYearInteger(functions.getDate()) - 1);
        database.writeAutomatic(0, "Rent", 3, 0, 1, true, "Cash", "Home", 300, "-", "", code, start, start);
        new Scheduler(activity).runOne(code);
        assertTrue(movements(code) >= 12);

        showFragment();
        ListView list = fragment.requireView().findViewById(R.id.listOperations);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ListView menu = latest().findViewById(R.id.listView);
        menu.performItemClick(null, 2, 2); // view created records
        latest().findViewById(R.id.buttonDeleteAll).performClick();
        latest().findViewById(R.id.buttonOk).performClick();

        assertEquals(0, movements(code));
        Cursor cursor = database.getCursorWhere("table_automatics", "*", "code='" + code + "'", "_id");
        assertTrue(cursor.moveToFirst());
        assertFalse(database.getBoolean(cursor, "enabled"));
        cursor.close();
    }

    @Test
    public void savingWithoutAmountShowsAttentionAndWritesNothing() {
        showFragment();
        fragment.requireView().findViewById(R.id.buttonNewOperation).performClick();
        Dialog edit = latest();
        edit.findViewById(R.id.buttonSave).performClick();

        TextView message = latest().findViewById(R.id.textLine1);
        assertEquals(activity.getString(R.string.message_attention_01), message.getText().toString());
        assertTrue(edit.isShowing());
        assertEquals(0, database.getLastId("table_automatics"));
    }
}
