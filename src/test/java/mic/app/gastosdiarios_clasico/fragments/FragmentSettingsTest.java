/*
 * Exercises the settings screen end to end. Each test taps a row of its RecyclerView and answers
 * the dialog or activity that the row opens. It then reads the stored preferences, the database or
 * the views that should follow the change. Rows are found by the position constants of
 * AdapterSettings. Screens started by a row are built from the intent that the main activity
 * recorded. Settings are opened fresh in setUp, and the default locale, which the language test
 * changes, is put back in tearDown.
 */
package mic.app.gastosdiarios_clasico.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.adapters.AdapterSettings;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelLanguage;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class FragmentSettingsTest {

    /**
     * Captured when each test instance is created, before any test changes the locale.
     */
    private final Locale locale = Locale.getDefault();
    private ActivityMain activity;
    private View settings;
    private SharedPreferences preferences;
    private Database database;

    @Before
    public void setUp() {
        activity = AppRun.launch();
        settings = AppRun.open(activity, R.id.buttonSettings).requireView();
        preferences = new Functions(activity).getSharedPreferences();
        database = new Database(activity);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private Dialog latestDialog() {
        // Idles first so that work queued by the preceding click has run before the dialog is
        // fetched.
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the settings row (index = position) and returns the dialog it opened, if any. */
    private Dialog row(int index) {
        AppRun.idle();
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        // When the row starts an activity instead of a dialog, the result is whatever dialog was
        // shown last, and callers ignore it.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        return latestDialog();
    }

    /** Turns the password on in its settings row, types it twice and saves. */
    private void savePassword(String password) {
        Dialog dialog = row(AdapterSettings.PASSWORD);
        // Switches the password on before the two matching entries are typed.
        dialog.findViewById(R.id.textEnabled).performClick();
        ((EditText) dialog.findViewById(R.id.editPassword1)).setText(password);
        ((EditText) dialog.findViewById(R.id.editPassword2)).setText(password);
        dialog.findViewById(R.id.buttonSave).performClick();
    }

    @Test
    public void dateTimeAndWeekChoicesAreStoredAndUsed() {
        Dialog dialog = row(AdapterSettings.DATE_TIME);
        // Picks the third date format, the second time format and the second week start.
        dialog.findViewById(R.id.radioDate3).performClick();
        dialog.findViewById(R.id.radioTime2).performClick();
        dialog.findViewById(R.id.radioWeek2).performClick();

        // The second week choice is stored as monday.
        assertEquals("monday", preferences.getString("week_start_day", ""));
        Functions functions = new Functions(activity);
        String date = functions.getDateToDisplay("05/03/2024");
        // The chosen date format shows 5 March 2024 with the year first and the day last; the
        // actual value is the failure message.
        assertTrue(date, date.startsWith("2024/") && date.endsWith("/05"));
        // The chosen time format is 24-hour with the hrs suffix, so 02:05 pm becomes 14:05.
        assertEquals("14:05 " + activity.getString(R.string.hrs), functions.getTimeToDisplay("02:05 pm"));
    }

    @Test
    public void themeChangeIsStoredAndApplied() {
        TextView title = activity.findViewById(R.id.textTitle);
        // Both colours are read before the change, so the test does not depend on which theme was
        // active.
        int before = ((ColorDrawable) settings.getBackground()).getColor(), titleBefore = title.getCurrentTextColor();
        row(AdapterSettings.THEMES).findViewById(R.id.buttonSolidWhite).performClick();

        assertEquals("solid_white", preferences.getString("color_app", ""));
        // The fragment background and the activity title colour both change as soon as the choice
        // is made.
        assertNotEquals(before, ((ColorDrawable) settings.getBackground()).getColor());
        assertNotEquals(titleBefore, title.getCurrentTextColor());
    }

    @Test
    public void languageChoiceChangesTheLocale() {
        ListView list = row(AdapterSettings.LANGUAGES).findViewById(R.id.listView);
        // Clicks the entry whose code is es, wherever it sits in the list.
        for (int i = 0; i < list.getCount(); i++) {
            if (((ModelLanguage) list.getAdapter().getItem(i)).getCode().equals("es"))
                list.performItemClick(null, i, i);
        }
        assertEquals("es", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The locale is applied to the resources of both the activity and the application.
        assertEquals("es", activity.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        AppRun.idle();
        // After idling, the settings list is still laid out and has a row at the languages
        // position.
        assertNotNull(((RecyclerView) settings.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(AdapterSettings.LANGUAGES));
    }

    @Test
    public void newCategoryIsOfferedWhenAddingAnExpense() {
        row(AdapterSettings.CATEGORIES);
        ActivityEditCategories edit = Robolectric.buildActivity(ActivityEditCategories.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.buttonAddCategory).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editCategory)).setText("Pets");
        dialog.findViewById(R.id.buttonSave).performClick();

        // Back returns to the home screen, where the add expense screen reads the categories
        // again.
        activity.onBackPressed();
        AppRun.idle();
        AppRun.open(activity, R.id.buttonAddExpenses).requireView().findViewById(R.id.spinnerCategory).performClick();
        ListView list = latestDialog().findViewById(R.id.listView);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            offered.add(((ModelCategories) list.getAdapter().getItem(i)).getCategory());
        // The list of offered names is the failure message.
        assertTrue(offered.toString(), offered.contains("Pets"));
    }

    @Test
    public void tappedCurrencyIsTheOneSelected() {
        row(AdapterSettings.CURRENCIES);
        ActivityCurrencyFormat screen = Robolectric.buildActivity(ActivityCurrencyFormat.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.listCurrencies);
        int eur = 0;
        while (!database.getString((Cursor) list.getAdapter().getItem(eur), "iso_code").equals("EUR")) eur++;
        // Tapping a currency opens a menu shown as a list dialog.
        list.performItemClick(list.getAdapter().getView(eur, null, list), eur, list.getAdapter().getItemId(eur));
        // The list scrolls to the selected currency 200 ms after it opens, here while the menu is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((ListView) latestDialog().findViewById(R.id.listView)).performItemClick(null, 2, 2); // select
        // The selection is stored in the database and read back as its ISO code.
        assertEquals("EUR", database.getISOCode());
    }

    @Test
    public void backupRestoresADeletedMovement() {
        Functions functions = new Functions(activity);
        // Writes one movement with today's date and time and a fixed date index.
        database.writeMovement(0, "Cash", "Food", "10", "-", "", functions.getDate(), functions.getTime(),
                "20240101000000", "", "", true, false);
        row(AdapterSettings.DATABASE);
        ActivityDatabase screen = Robolectric.buildActivity(ActivityDatabase.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The backup is taken while the movement exists; deleting every row with _id>0 then
        // empties the table.
        screen.findViewById(R.id.buttonBackup).performClick();
        database.delete("table_movements", "_id>0");

        ListView list = screen.findViewById(R.id.listBackups);
        // Taps the first backup in the list and confirms the restore.
        list.performItemClick(null, 0, 0);
        latestDialog().findViewById(R.id.buttonOk).performClick();
        // A fresh Database instance counts the restored table and finds one row.
        assertEquals(1, new Database(activity).getCursor("SELECT * FROM table_movements").getCount());
    }

    @Test
    public void reminderIsScheduledAtItsTimeAndCancelled() {
        Dialog dialog = row(AdapterSettings.NOTIFICATIONS);
        // One tap raises the hour once before saving.
        dialog.findViewById(R.id.imageHoursUp).performClick();
        dialog.findViewById(R.id.buttonSave).performClick();

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        Calendar calendar = Calendar.getInstance();
        // The next alarm fires at 21:30 local time, and the hour is stored as 21.
        calendar.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(21, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, calendar.get(Calendar.MINUTE));
        assertEquals(21, preferences.getInt("notification_hours", 0));

        dialog = row(AdapterSettings.NOTIFICATIONS);
        // The switch turns reminders off; saving then leaves no alarm scheduled and stores
        // notifications_enabled as false.
        dialog.findViewById(R.id.imageSwitch).performClick();
        dialog.findViewById(R.id.buttonSave).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(preferences.getBoolean("notifications_enabled", true));
    }

    @Test
    public void passwordIsAskedAtEachStartUntilTurnedOff() {
        savePassword("secret");

        // A new launch of the main activity asks for the saved password in a lock dialog.
        AppRun.launch();
        Dialog lock = latestDialog();
        EditText password = lock.findViewById(R.id.editPassword);
        password.setText("wrong");
        lock.findViewById(R.id.buttonOk).performClick();
        // A wrong entry shows a message dialog and leaves the lock open.
        assertEquals(activity.getString(R.string.password_wrong), ((TextView) latestDialog().findViewById(R.id.textLine1)).getText().toString());
        assertTrue(lock.isShowing());
        password.setText("secret");
        lock.findViewById(R.id.buttonOk).performClick();
        assertFalse(lock.isShowing());

        ActivityMain locked = AppRun.launch();
        // Backing out of the lock finishes the activity.
        latestDialog().onBackPressed();
        AppRun.idle();
        assertTrue(locked.isFinishing());

        Dialog dialog = row(AdapterSettings.PASSWORD);
        // With the password turned off, the next launch shows no lock, so the latest dialog has no
        // password field.
        dialog.findViewById(R.id.textDisabled).performClick();
        dialog.findViewById(R.id.buttonSave).performClick();
        AppRun.launch();
        assertNull(latestDialog().findViewById(R.id.editPassword));
    }

    @Test
    public void passwordWithASpaceIsRefused() {
        // The space is refused before anything is stored: a message dialog appears, and neither
        // the password nor its enabled flag is saved.
        savePassword("a b");

        TextView line1 = latestDialog().findViewById(R.id.textLine1);
        assertEquals(activity.getString(R.string.message_attention_08), line1.getText().toString());
        assertFalse(preferences.contains("password"));
        assertFalse(preferences.getBoolean("password_enabled", false));
    }
}
