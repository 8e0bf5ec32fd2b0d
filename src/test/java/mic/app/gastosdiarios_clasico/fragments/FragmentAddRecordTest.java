/*
 * Exercises adding, listing, editing, copying and deleting movement records through the home
 * screen buttons, and checks both the views and the rows in table_movements. setUp launches the
 * main activity without calling AppRun.licence. addScreen and addRecord fill in and save the add
 * screen, movements reads the stored rows ordered by _id, and rowMenu and editFirstRow act on the
 * first row of the movement list. Edits run in an ActivityEditRecords built from the intent that
 * the main activity tried to start, so its save writes to the database the test reads. Totals
 * appear later than the list, so the tests poll the looper for them.
 */
package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditRecords;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class FragmentAddRecordTest {

    private ActivityMain activity;
    private Database database;

    @Before
    public void setUp() {
        // Unlike the other screen tests, there is no AppRun.licence() call here;
        // galleryNeedsLicence relies on that.
        activity = AppRun.launch();
        database = new Database(activity);
    }

    private Dialog latestDialog() {
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    private Cursor movements() {
        // An empty where clause selects every row, and ordering by _id puts the oldest record
        // first, with the cursor left on it.
        Cursor cursor = database.getCursorWhere("table_movements", "*", "", "_id");
        cursor.moveToFirst();
        return cursor;
    }

    /** Opens the add screen from the home button, picks the first category and fills the amount and detail. */
    private View addScreen(int button, String amount, String detail) {
        View view = AppRun.open(activity, button).requireView();
        // Opens the category chooser dialog; the next line picks its first entry, whose name
        // addRecord later reads back from the spinner text.
        view.findViewById(R.id.spinnerCategory).performClick();
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ((EditText) view.findViewById(R.id.editAmount)).setText(amount);
        ((EditText) view.findViewById(R.id.editDetail)).setText(detail);
        return view;
    }

    /** Adds a record from home, saves it and goes back home; returns its category. */
    private String addRecord(int button, String amount, String detail) {
        View view = addScreen(button, amount, detail);
        view.findViewById(R.id.buttonSave).performClick();
        // Goes back home so the next open from a home button starts there, and idles so the
        // navigation finishes before the spinner text is read.
        activity.onBackPressed();
        AppRun.idle();
        return ((TextView) view.findViewById(R.id.spinnerCategory)).getText().toString();
    }

    private String balance(View list) throws InterruptedException {
        TextView text = list.findViewById(R.id.textBalance);
        // Polls up to 200 times, 10 ms apart (about 2 s), until the total is non-empty, because
        // reading it at once could return an empty string; if it never fills, "" comes back and
        // the caller's assertion fails.
        for (int i = 0; i < 200 && text.getText().length() == 0; i++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        return text.getText().toString();
    }

    private void rowMenu(View list, int titleRes) {
        ListView listView = list.findViewById(R.id.listMovements);
        // Clicking row 0 with its own view and id opens the row's popup menu, which is then taken
        // from the shadow.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Items are matched by their localized title, so callers choose an action by string
            // resource rather than by its position in the menu.
            if (item.getTitle().toString().equals(activity.getString(titleRes))) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
    }

    /** Edit (or copy) of the first row of the movement list opened from home, saved with a new amount. */
    private ActivityEditRecords editFirstRow(View list, int titleRes, String amount) {
        rowMenu(list, titleRes);
        // Under Robolectric a started activity is only recorded, so the test takes that intent and
        // builds ActivityEditRecords itself, running its lifecycle with setup().
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityEditRecords edit = Robolectric.buildActivity(ActivityEditRecords.class, intent).setup().get();
        // A null amount opens the screen without changing or saving anything, so the caller can
        // work on the untouched record.
        if (amount != null) {
            ((EditText) edit.findViewById(R.id.editAmount)).setText(amount);
            edit.findViewById(R.id.buttonSave).performClick();
        }
        return edit;
    }

    @Test
    public void addedRecordsAreStoredAndListedWithTheirTotals() throws InterruptedException {
        String category = addRecord(R.id.buttonAddExpenses, "12.5", "Lunch");

        Cursor cursor = movements();
        assertEquals(1, cursor.getCount());
        // An expense is stored with sign '-' and the amount as typed, a positive 12.5.
        assertEquals("-", database.getString(cursor, "sign"));
        assertEquals(12.5, database.getDouble(cursor, "amount"), 0);
        assertEquals(category, database.getString(cursor, "category"));
        assertEquals("Lunch", database.getString(cursor, "detail"));
        cursor.close();

        addRecord(R.id.buttonAddIncome, "100", "Salary");
        View list = AppRun.open(activity, R.id.buttonMovementList).requireView();
        ListView listView = list.findViewById(R.id.listMovements);
        assertEquals(2, listView.getAdapter().getCount());
        // Income minus expense, 100 - 12.5 = 87.5, formatted by the app's Currency so the text
        // matches the screen's format.
        assertEquals(new Currency(activity).format(87.5), balance(list));

        list.findViewById(R.id.imageIncome).performClick(); // expenses only
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(new Currency(activity).format(12.5), balance(list));

        list.findViewById(R.id.imageSearch).performClick();
        list.findViewById(R.id.imageCancel).performClick(); // back from search: still expenses only
        assertEquals(1, listView.getAdapter().getCount());
        TextView total = list.findViewById(R.id.textBalance); // shown once the sums queued by search and its cancel are done
        // Waits for the expected value rather than for any text, because the field can already
        // hold an earlier total; it gives up after 300 tries of 10 ms.
        for (int i = 0; i < 300 && !total.getText().toString().equals(new Currency(activity).format(12.5)); i++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        assertEquals(new Currency(activity).format(12.5), total.getText().toString());
    }

    @Test
    public void invalidAmountShowsAttentionAndWritesNothing() {
        View view = addScreen(R.id.buttonAddExpenses, "", "Lunch");
        // An empty amount, zero and a negative number are each rejected with the same attention
        // message, and the dialog is fetched afresh for each attempt.
        for (String amount : new String[]{"", "0.00", "-3"}) {
            ((EditText) view.findViewById(R.id.editAmount)).setText(amount);
            view.findViewById(R.id.buttonSave).performClick();
            TextView line1 = latestDialog().findViewById(R.id.textLine1);
            assertEquals(activity.getString(R.string.message_attention_01), line1.getText().toString());
        }
        // None of the three saves reached the database.
        assertEquals(0, movements().getCount());
    }

    @Test
    public void rowMenuEditsCopiesAndDeletes() {
        addRecord(R.id.buttonAddExpenses, "12.5", "Lunch");
        // Keeps the record's id to show below that editing updates the row in place instead of
        // inserting a new one.
        long id = database.getInteger(movements(), "_id");
        View list = AppRun.open(activity, R.id.buttonMovementList).requireView();

        ActivityEditRecords edit = editFirstRow(list, R.string.edit, "20");
        // The edit screen titles itself with the edit string and shows an icon beside it.
        assertEquals(activity.getString(R.string.edit), ((TextView) edit.findViewById(R.id.textTitle)).getText().toString());
        assertNotNull(((ImageView) edit.findViewById(R.id.imageTitle)).getDrawable());
        Cursor cursor = movements();
        assertEquals(1, cursor.getCount());
        assertEquals(id, database.getInteger(cursor, "_id"));
        assertEquals(20, database.getDouble(cursor, "amount"), 0);

        // Copying from the row menu and saving with 7 inserts a second row, and the edited row
        // keeps its 20.
        editFirstRow(list, R.string.dialog_copy_expense, "7");
        assertEquals(2, movements().getCount());

        rowMenu(list, R.string.delete);
        latestDialog().findViewById(R.id.buttonOk).performClick();
        // Advances the main looper clock by two seconds, so that work posted with a delay after
        // the confirmation runs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        cursor = movements();
        assertEquals(1, cursor.getCount());
        // The row left is the 7 copy, so the first list row, the one deleted, was the edited 20
        // record.
        assertEquals(7, database.getDouble(cursor, "amount"), 0);
    }

    @Test
    public void editingATransferChangesBothRows() {
        Functions functions = new Functions(activity);
        String date = functions.getDate(), time = functions.getTime();
        String dateIdx = database.getUniqueDateIdx(date, time);
        // The two rows have opposite signs, share one dateIdx and have the last flag set, unlike
        // the plain records written in the other tests.
        database.writeMovement(0, "Cash", "Transfer", "50", "-", "", date, time, dateIdx, "", "", true, true);
        database.writeMovement(0, "Cash", "Transfer", "50", "+", "", date, time, dateIdx, "", "", true, true);

        editFirstRow(AppRun.open(activity, R.id.buttonMovementList).requireView(), R.string.edit, "60");

        Cursor cursor = movements();
        assertEquals(2, cursor.getCount());
        // Editing only the first row to 60 must change both rows of the pair; do-while works
        // because movements() has already moved to the first row.
        do {
            assertEquals(60, database.getDouble(cursor, "amount"), 0);
        } while (cursor.moveToNext());
    }

    @Test
    public void storedPhotoIsViewedAndRemoved() {
        Functions functions = new Functions(activity);
        String date = functions.getDate(), time = functions.getTime();
        // The picture column holds only a file name, and the photo dialog shows that same name.
        database.writeMovement(0, "Cash", "Food", "5", "-", "", date, time,
                database.getUniqueDateIdx(date, time), "20240101_120000.jpg", "", true, false);
        ActivityEditRecords edit = editFirstRow(AppRun.open(activity, R.id.buttonMovementList).requireView(), R.string.edit, null);

        edit.findViewById(R.id.imageView01).performClick();
        Dialog dialog = latestDialog();
        assertEquals("20240101_120000.jpg", ((TextView) dialog.findViewById(R.id.textFileName)).getText().toString());
        // The deletion made in the dialog is stored only when the edit screen is saved.
        dialog.findViewById(R.id.buttonDelete).performClick();
        edit.findViewById(R.id.buttonSave).performClick();
        assertEquals("", database.getString(movements(), "picture"));
    }

    @Test
    public void galleryNeedsLicence() {
        AppRun.open(activity, R.id.buttonAddExpenses).requireView().findViewById(R.id.buttonGallery).performClick();
        // Without a licence, the gallery button opens a dialog that contains the benefits text.
        assertNotNull(latestDialog().findViewById(R.id.textBenefits));
    }
}
