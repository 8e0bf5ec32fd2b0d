/*
 * Robolectric tests that drive ActivityMain through AppRun the way a user would, with native
 * graphics so that the home screen can be drawn to a bitmap. They cover the first-run seeding, the
 * start-up jobs, the balance widget refresh and navigation from the home buttons and back. They
 * also cover the licensed sections, the lock screen's password mail and fingerprint prompt, the
 * simple screen's cash account, the toolbar image, the double-back exit and the currency dialog.
 * The small private helpers only forward to AppRun.
 */
package mic.app.gastosdiarios_clasico.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.fragments.FragmentAccounts;
import mic.app.gastosdiarios_clasico.fragments.FragmentAddRecord;
import mic.app.gastosdiarios_clasico.fragments.FragmentAgenda;
import mic.app.gastosdiarios_clasico.fragments.FragmentBudgets;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios_clasico.fragments.FragmentFrequentRecords;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByDate;
import mic.app.gastosdiarios_clasico.fragments.FragmentSettings;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.widgets.WidgetBalance;
import mic.app.gastosdiarios_clasico.fragments.FragmentHome;
import mic.app.gastosdiarios_clasico.fragments.FragmentMovementList;

/**
 * The app as a user starts it: ActivityMain is the launcher. start() is also the README's start
 * command: it leaves a picture of the home screen in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    /**
     * Each call builds a new ActivityMain; tests that call it twice get two activities over the
     * same database and preferences.
     */
    private static ActivityMain launch() {
        return AppRun.launch();
    }

    private static Fragment home(ActivityMain activity) {
        return AppRun.section(activity);
    }

    private static void click(ActivityMain activity, int id) {
        AppRun.click(activity, id);
    }

    @Test
    public void start() throws Exception {
        ActivityMain activity = launch();
        assertTrue(home(activity) instanceof FragmentHome);

        // The first run seeded the tables.
        Database database = new Database(activity);
        // The table name is the assertion message, so a failure names the table that was not
        // seeded.
        for (String table : new String[]{"table_categories", "table_accounts", "table_budgets", "table_currencies"})
            assertFalse(table, database.isTableEmpty(table));

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on launch having already
        // laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target is created if it is missing;
        // quality 100 does not affect PNG, which is lossless.
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startUpRunsTheSchedulerTheAutomaticBackupAndTheLocation() {
        Context context = RuntimeEnvironment.getApplication();
        Functions functions = new Functions(context);
        String today = functions.getDate();
        Database database = new Database(context);
        // An automatic record dated today, so start-up has exactly one due movement to book.
        database.writeAutomatic(0, "Rent", 0, 0, 0, true, "Cash", "Food", 10, "-", "", "op1", today, today);
        // The stored weekly backup mark is one week behind today's week number, so start-up sees a
        // weekly backup as due; for example, in week 10 the value 9 is stored.
        functions.getSharedPreferences().edit().putBoolean("update_numeric_preferences", true)
                .putInt("automatic_backup_weekly", functions.getWeekInteger(today) - 1).apply();

        launch();
        // One movement and one backup show that each job ran once during launch.
        assertEquals(1, database.getCount("table_movements", "rows"));
        assertEquals(1, new BackupManager(context).createListBackups(false).size());
        assertEquals(Locale.getDefault().getCountry(),
                functions.getSharedPreferences().getString("user_country_code", null));
    }

    @Test
    public void resumeRefreshesAPlacedBalanceWidget() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Places one WidgetBalance with its layout, so launch finds a placed widget to refresh.
        int id = widgets.createWidget(WidgetBalance.class, R.layout.widget_balance);
        new Database(context).writeMovement(0, "Cash", "Food", "7.00", "+", "", new Functions(context).getDate(),
                "10:00 am", "20240101100000", "", "", true, false);

        launch();
        TextView balance = widgets.getViewFor(id).findViewById(R.id.textBalance);
        // With the 7.00 income as the only movement, the widget must show 7 as Currency formats
        // it.
        assertEquals(new Currency(context).format(7), balance.getText().toString());
    }

    @Test
    public void everyHomeButtonOpensItsSectionAndBackReturnsHome() {
        ActivityMain activity = launch();
        // buttons and sections are parallel arrays, where index i of one belongs to index i of the
        // other; both add buttons open FragmentAddRecord.
        int[] buttons = {R.id.buttonAddIncome, R.id.buttonAddExpenses, R.id.buttonMovementList,
                R.id.buttonReportsByDate, R.id.buttonFrequentRecords, R.id.buttonSettings};
        Class<?>[] sections = {FragmentAddRecord.class, FragmentAddRecord.class, FragmentMovementList.class,
                FragmentReportByDate.class, FragmentFrequentRecords.class, FragmentSettings.class};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            assertTrue(sections[i].getSimpleName(), sections[i].isInstance(home(activity)));
            // The looper is idled after each back so the fragment pop finishes before home is
            // checked.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(home(activity) instanceof FragmentHome);
        }
    }

    @Test
    public void licensedSectionsShowTheLicenceDialogWhenUnlicensedAndOpenWithALicence() {
        ActivityMain activity = launch();
        int[] buttons = {R.id.buttonAgenda, R.id.buttonReportsByCategory, R.id.buttonBudgets, R.id.buttonAccountBalances};
        for (int id : buttons) {
            // Clearing earlier dialogs means that getLatestDialog below can only return the dialog
            // this click opened.
            ShadowDialog.reset();
            // Without a licence, open still switches to the full screen, but the click keeps home
            // in place and shows the dialog that lists the benefits.
            assertTrue(AppRun.open(activity, id) instanceof FragmentHome);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits));
        }

        AppRun.licence();
        Class<?>[] sections = {FragmentAgenda.class, FragmentReportByCategory.class, FragmentBudgets.class, FragmentAccounts.class};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh launch after the licence is installed, so each section is opened from a new
            // home screen.
            activity = launch();
            assertTrue(sections[i].getSimpleName(), sections[i].isInstance(AppRun.open(activity, buttons[i])));
        }
    }

    @Test
    public void forgottenPasswordIsMailedToTheAddressSavedWithIt() throws Exception {
        StubServerProcess server = new StubServerProcess();
        SharedPreferences preferences = new Functions(RuntimeEnvironment.getApplication()).getSharedPreferences();
        // A password with password_enabled makes launch show the lock dialog, which is the latest
        // dialog right after launch.
        preferences.edit().putString("server_url", server.url).putBoolean("password_enabled", true)
                .putString("password", "secret").apply();
        ActivityMain activity = launch();
        Dialog lock = ShadowDialog.getLatestDialog();
        lock.findViewById(R.id.textForgot).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        // Without password_email, Forgot shows a message instead of sending anything.
        assertEquals(activity.getString(R.string.password_no_email), message.getText().toString());

        preferences.edit().putString("password_email", "me@example.com").apply();
        // Clears earlier started intents, so the next one is the mail request; the test builds
        // ServerApi from it because Robolectric only records started activities.
        shadowOf(activity).clearNextStartedActivities();
        lock.findViewById(R.id.textForgot).performClick();
        Robolectric.buildActivity(ServerApi.class, shadowOf(activity).getNextStartedActivity()).setup();
        File mail = server.store.resolve("mail/password.txt").toFile();
        // The stub writes the mail body to mail/password.txt and prints one line to its output;
        // the body must hold the stored password, and the lock dialog stays open.
        StubServerProcess.waitFor(mail::exists);
        assertTrue(mail.exists());
        assertEquals("mail to me@example.com: password.txt", server.out.readLine());
        assertEquals("secret", new String(Files.readAllBytes(mail.toPath())));
        assertTrue(lock.isShowing());
        server.stop();
    }

    @Test
    public void fingerprintPromptIsOfferedFirstWhereTheDeviceHasASensor() {
        Context context = RuntimeEnvironment.getApplication();
        new Functions(context).getSharedPreferences().edit().putBoolean("password_enabled", true)
                .putString("password", "secret").putBoolean("password_biometric", true).apply();
        // With password_biometric on and the default shadow reporting a sensor, launch adds the
        // BiometricFragment and still shows the password dialog.
        assertNotNull(launch().getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Without a sensor only the password is asked.
        ShadowBiometricManager sensor = Shadow.extract(context.getSystemService(BiometricManager.class));
        // Applies to the next launch, which must then show only the password dialog.
        sensor.setCanAuthenticate(false);
        ActivityMain activity = launch();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.editPassword));
    }

    @Test
    public void simpleScreenShowsAndBooksTheCashAccount() throws Exception {
        AppRun.licence();
        Context context = RuntimeEnvironment.getApplication();
        Database database = new Database(context);
        // A second account in USD with an income of 45, which the full screen selects at row 1 of
        // the account list.
        database.writeAccount(0, "", "Savings", "acc_savings", "USD", 1, 0);
        database.writeMovement(0, "Savings", "Salary", "45", "+", "", new Functions(context).getDate(), "10:00 am",
                "20240101100000", "", "", true, false);
        ActivityMain activity = launch();
        // open switches to the full screen first, then clicks the account spinner, which brings up
        // its list dialog.
        AppRun.open(activity, R.id.spinnerSelectedAccount); // in the full screen
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1); // Savings
        click(activity, R.id.imageCertificate); // simple screen
        // OK confirms the switch back to the simple screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        ViewGroup balance = activity.findViewById(R.id.frameBalanceBottom);
        String cash = new Currency(context).format(0);
        // Polls up to 100 times, 20 ms apart, until the first balance line ends with 0 as Currency
        // formats it, which shows that Cash replaced Savings and its 45.
        for (int i = 0; i < 100 && !((TextView) balance.getChildAt(0)).getText().toString().endsWith(cash); i++) {
            Thread.sleep(20);
            AppRun.idle();
        }
        assertTrue(((TextView) balance.getChildAt(0)).getText().toString().endsWith(cash));
        click(activity, R.id.buttonAddExpenses);
        View add = home(activity).requireView();
        // The add-expense form also preselects Cash, named by the cash string resource.
        assertEquals(context.getString(R.string.cash), ((TextView) add.findViewById(R.id.spinnerAccount)).getText().toString());
    }

    @Test
    public void toolbarImageLeavesOnlyHomeInThePane() {
        ActivityMain activity = launch();
        click(activity, R.id.buttonMovementList);
        click(activity, R.id.imageApp);
        // Only one fragment remains, so the movement list was removed and not just hidden.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(home(activity) instanceof FragmentHome);
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void toolbarImageOnALandscapeTablet() {
        ActivityMain activity = launch();
        click(activity, R.id.imageApp);
        assertTrue(home(activity) instanceof FragmentHome);
    }

    @Test
    public void twoBacksWithinTwoSecondsExit() {
        ActivityMain activity = launch();
        // The first back only arms the exit; after 3 s of idling the two-second window has passed,
        // so the next back arms it again, and a third back right after it finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currencyDialogStaysUntilACurrencyIsChosen() {
        Database database = new Database(RuntimeEnvironment.getApplication());
        // Seeding the currencies and then unselecting them all leaves none chosen, which makes
        // launch show the currency dialog.
        database.createCurrencies();
        database.unSelectAllCurrencies();
        ActivityMain activity = launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.spinnerCurrency));
        // Neither back nor OK without a currency closes the dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        Button ok = dialog.findViewById(R.id.buttonOk);
        ok.performClick();
        assertTrue(dialog.isShowing());

        ((Button) dialog.findViewById(R.id.spinnerCurrency)).setText("EUR");
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("EUR", database.getISOCode());
    }
}
