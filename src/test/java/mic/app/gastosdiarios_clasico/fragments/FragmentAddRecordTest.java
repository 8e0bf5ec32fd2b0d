package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditRecords;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class FragmentAddRecordTest {

    /** A host that counts the balance refreshes the add screen asks for. */
    public static class Host extends FragmentActivity implements FragmentAddRecord.OnChangeBalanceListener {
        int updates;

        @Override
        public void updateBalance() {
            updates++;
        }
    }

    private Host activity;
    private Database database;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
        database = new Database(activity);
        database.createAccounts(true);
        database.createCategories(activity.getString(R.string.cash));
    }

    private View show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    private Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private Cursor movements() {
        Cursor cursor = database.getCursorWhere("table_movements", "*", "", "_id");
        cursor.moveToFirst();
        return cursor;
    }

    /** Fills the add form (1 expense, 0 income; first category) and saves it; returns the category. */
    private String addRecord(int type, String amount, String detail) {
        new Functions(activity).getSharedPreferences().edit().putInt("edit_fragment", type).apply();
        View view = show(new FragmentAddRecord());
        ((EditText) view.findViewById(R.id.editAmount)).setText(amount);
        view.findViewById(R.id.spinnerCategory).performClick();
        ListView list = latestDialog().findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        ((EditText) view.findViewById(R.id.editDetail)).setText(detail);
        view.findViewById(R.id.buttonSave).performClick();
        return ((TextView) view.findViewById(R.id.spinnerCategory)).getText().toString();
    }

    private String balance(View list) throws InterruptedException {
        TextView text = list.findViewById(R.id.textBalance);
        for (int i = 0; i < 200 && text.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    private void rowMenu(View list, int row, int titleRes) {
        ListView listView = list.findViewById(R.id.listMovements);
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row,
                listView.getAdapter().getItemId(row));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(activity.getString(titleRes))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
    }

    private void saveInEditScreen(Intent intent, String amount) {
        ActivityEditRecords edit = Robolectric.buildActivity(ActivityEditRecords.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.editAmount)).setText(amount);
        edit.findViewById(R.id.buttonSave).performClick();
    }

    @Test
    public void addedRecordsAreStoredAndListedWithTheirTotals() throws InterruptedException {
        String category = addRecord(1, "12.5", "Lunch");

        Cursor cursor = movements();
        assertEquals(1, cursor.getCount());
        assertEquals("-", database.getString(cursor, "sign"));
        assertEquals(12.5, database.getDouble(cursor, "amount"), 0);
        assertEquals(category, database.getString(cursor, "category"));
        assertEquals("Lunch", database.getString(cursor, "detail"));
        cursor.close();

        addRecord(0, "100", "Salary");
        assertEquals(2, activity.updates);
        View list = show(new FragmentMovementList());
        ListView listView = list.findViewById(R.id.listMovements);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals(new Currency(activity).format(87.5), balance(list));

        list.findViewById(R.id.imageIncome).performClick(); // expenses only
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(new Currency(activity).format(12.5), balance(list));
    }

    @Test
    public void invalidAmountShowsAttentionAndWritesNothing() {
        for (String amount : new String[]{"", "0.00", "-3"}) {
            addRecord(1, amount, "Lunch");
            TextView line1 = latestDialog().findViewById(R.id.textLine1);
            assertEquals(activity.getString(R.string.message_attention_01), line1.getText().toString());
        }
        assertEquals(0, movements().getCount());
    }

    @Test
    public void rowMenuEditsCopiesAndDeletes() throws InterruptedException {
        addRecord(1, "12.5", "Lunch");
        long id = database.getInteger(movements(), "_id");
        View list = show(new FragmentMovementList());

        rowMenu(list, 0, R.string.edit);
        saveInEditScreen(shadowOf(activity).getNextStartedActivity(), "20");
        Cursor cursor = movements();
        assertEquals(1, cursor.getCount());
        assertEquals(id, database.getInteger(cursor, "_id"));
        assertEquals(20, database.getDouble(cursor, "amount"), 0);

        rowMenu(list, 0, R.string.dialog_copy_expense);
        saveInEditScreen(shadowOf(activity).getNextStartedActivity(), "7");
        assertEquals(2, movements().getCount());

        rowMenu(list, 0, R.string.delete);
        latestDialog().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        cursor = movements();
        assertEquals(1, cursor.getCount());
        assertEquals(7, database.getDouble(cursor, "amount"), 0);
    }

    @Test
    public void editingATransferChangesBothRows() {
        Functions functions = new Functions(activity);
        String date = functions.getDate(), time = functions.getTime();
        String dateIdx = database.getUniqueDateIdx(date, time);
        database.writeMovement(0, "Cash", "Transfer", "50", "-", "", date, time, dateIdx, "", "", true, true);
        database.writeMovement(0, "Cash", "Transfer", "50", "+", "", date, time, dateIdx, "", "", true, true);

        long id = database.getLastId("table_movements");
        saveInEditScreen(new Intent(activity, ActivityEditRecords.class).putExtra("id", id), "60");

        Cursor cursor = movements();
        do {
            assertEquals(60, database.getDouble(cursor, "amount"), 0);
        } while (cursor.moveToNext());
    }

    @Test
    public void storedPhotoIsViewedAndRemoved() {
        Functions functions = new Functions(activity);
        String date = functions.getDate(), time = functions.getTime();
        database.writeMovement(0, "Cash", "Food", "5", "-", "", date, time,
                database.getUniqueDateIdx(date, time), "20240101_120000.jpg", "", true, false);
        long id = database.getLastId("table_movements");
        ActivityEditRecords edit = Robolectric.buildActivity(ActivityEditRecords.class,
                new Intent(activity, ActivityEditRecords.class).putExtra("id", id)).setup().get();

        edit.findViewById(R.id.imageView01).performClick();
        Dialog dialog = latestDialog();
        assertEquals("20240101_120000.jpg", ((TextView) dialog.findViewById(R.id.textFileName)).getText().toString());
        dialog.findViewById(R.id.buttonDelete).performClick();
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals("", database.getString(movements(), "picture"));
    }

    @Test
    public void galleryNeedsLicence() {
        View view = show(new FragmentAddRecord());
        view.findViewById(R.id.buttonGallery).performClick();
        assertNotNull(latestDialog().findViewById(R.id.textBenefits));
    }
}
