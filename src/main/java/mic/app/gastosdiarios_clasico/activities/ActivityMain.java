/*
 * Hosts the app's main screen. onCreate builds the helpers, checks for a separate license package,
 * seeds preferences and database defaults and loads ads. It then hands file and scheduler work to
 * a background thread, which posts toolbar, fragment and dialog setup back to the main thread. The
 * shared preference "current_fragment" holds one of the FRAGMENT_* values as navigation state,
 * which setToolbarTitle, setFragments, onBackPressed, restoreFragmentHome and updateLastFragment
 * read and write. isTabletLandscape picks the layout: otherwise frameContainer holds either the
 * home menu or one section, while tablet landscape keeps FragmentHome in frameMenu beside the last
 * section. Fragments call back through the listener interfaces to change theme, icon, toolbar
 * title and balance.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.yariksoffice.lingver.Lingver;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterCurrencies;
import mic.app.gastosdiarios_clasico.ads.BannerManager;
import mic.app.gastosdiarios_clasico.ads.InterstitialManager;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.fragments.FragmentAccounts;
import mic.app.gastosdiarios_clasico.fragments.FragmentAddRecord;
import mic.app.gastosdiarios_clasico.fragments.FragmentAgenda;
import mic.app.gastosdiarios_clasico.fragments.FragmentBudgets;
import mic.app.gastosdiarios_clasico.fragments.FragmentFrequentRecords;
import mic.app.gastosdiarios_clasico.fragments.FragmentHome;
import mic.app.gastosdiarios_clasico.fragments.FragmentMovementList;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByDate;
import mic.app.gastosdiarios_clasico.fragments.FragmentSettings;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelCurrency;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.NotificationTools;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.RequestLocationV2;
import mic.app.gastosdiarios_clasico.utils.Scheduler;
import mic.app.gastosdiarios_clasico.utils.Theme;
import mic.app.gastosdiarios_clasico.utils.UpdateManager;
import mic.app.gastosdiarios_clasico.widgets.WidgetHandler;

public class ActivityMain
        extends FragmentActivity implements
        FragmentAddRecord.OnChangeBalanceListener,
        FragmentSettings.OnChangeThemeListener,
        FragmentSettings.OnChangeIconListener,
        FragmentHome.OnChangeToolbarListener,
        FragmentHome.OnChangeFragmentListener {

    /**
     * Static, so code outside this activity can reach it; each onCreate replaces it with one built
     * on the new activity.
     */
    public static IconFactory iconFactory;

    /**
     * Becomes true for 2000 ms after a back press that reaches the exit branch; a second press
     * inside that window finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Written on the background thread in initializeOnBackground and again in
     * onConfigurationChanged; it chooses the branch in setFragments and whether onBackPressed
     * returns to home before exiting.
     */
    private boolean isTabletLandscape;

    private final static String TAG = "ACTIVITY_MAIN";

    private SharedPreferences preferences;
    private Functions functions;
    private Database database;
    private SetAnalytics analytics;
    private UpdateManager updateManager;
    private CustomDialog customDialog;
    private InterstitialManager interstitialManager;
    private BannerManager bannerManager;
    private Theme theme;

    private TextView textTitle;
    private ImageView imageToolbar;

    /**
     * Holds the home fragment last put into frameContainer by restoreFragmentHome or the phone
     * branch of setFragments; onConfigurationChanged removes it before reloading the layout.
     */
    private Fragment fragment;
    /**
     * Set only in the tablet-landscape branch of setFragments; on a phone it stays null, which
     * updateBalance checks for.
     */
    private FragmentHome fragmentHome;

    /**
     * Values stored under "current_fragment"; updateLastFragment maps them back to fragment
     * classes, and -1 is read as no section chosen yet.
     */
    private final static int FRAGMENT_HOME = 0;
    private final static int FRAGMENT_ADD_INCOME = 1;
    private final static int FRAGMENT_ADD_EXPENSES = 2;
    private final static int FRAGMENT_MOVEMENT_LIST = 3;
    private final static int FRAGMENT_REPORTS_BY_DATE = 4;
    private final static int FRAGMENT_REPORTS_BY_CATEGORY = 5;
    private final static int FRAGMENT_AGENDA = 6;
    private final static int FRAGMENT_BUDGETS = 7;
    private final static int FRAGMENT_ACCOUNTS = 8;
    private final static int FRAGMENT_FREQUENT_RECORDS = 9;
    private final static int FRAGMENT_SETTINGS = 10;

    @Override
    protected void onCreate(Bundle bundle) {
        // Order matters below: preferences come from functions, and requestLocation,
        // checkLicenseOnDevice and updateNumericPreferences all read them. openDatabase must run
        // before initializeOnBackground, whose posted block calls verifyCurrency on the database.
        super.onCreate(bundle);

        // requestWindowFeature has to come before setContentView; Android throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        preferences = functions.getSharedPreferences();
        iconFactory = new IconFactory(this);

        // Theme is given the content view of the layout just set, so this must follow
        // setContentView.
        theme = new Theme(this,
                getWindow().getDecorView().findViewById(android.R.id.content));

        analytics = new SetAnalytics(this);
        updateManager = new UpdateManager(this);

        requestLocation();
        // true allows the license update dialog; onResume passes false, so that dialog can only
        // appear while the activity is being created.
        checkLicenseOnDevice(true);
        updateNumericPreferences();
        openDatabase();

        interstitialManager = new InterstitialManager(this);
        // The interstitial is loaded here so that back presses and the home icon can show it
        // later.
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_home);

        bannerManager = new BannerManager(this);
        bannerManager.initializeAdMob();
        bannerManager.setBanner(R.string.id_banner_main);

        // Returns at once; toolbar, fragments and startup dialogs appear only after the background
        // task posts its main-thread block.
        initializeOnBackground();
        new PurchaseManager(this).execute();
        new NotificationTools(this);

        setLocale();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner's resume, pause and destroy calls follow the activity lifecycle, so the ad is
        // only active while the screen is.
        bannerManager.setResume();

        // Runs on every resume without the dialog, which also rewrites "is_pro" each time.
        checkLicenseOnDevice(false);
        setApplicationColor();

        // Home-screen widgets are refreshed only when at least one is active, so their totals
        // match data edited in the app.
        WidgetHandler handler = new WidgetHandler(this, this);
        if (handler.isActiveAny())
            handler.update();
    }

    @Override
    public void onPause() {
        bannerManager.setPause();

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (updateManager != null) {
            updateManager.unregisterListener();
        }
    }

    @Override
    public void onDestroy() {
        bannerManager.setDestroy();

        super.onDestroy();
    }

    /**
     * Opened from the toolbar image. Leaving movements, reports by date, frequent records or
     * settings shows an interstitial first. A fresh FragmentHome is added and the previous
     * occupant of frameContainer removed in one transaction, so the two never stack.
     */
    private void restoreFragmentHome() {
        // Defaults to -1 so that a missing key matches none of the sections and shows no
        // interstitial.
        int lastFragment = preferences.getInt("current_fragment", -1);

        if (lastFragment == FRAGMENT_MOVEMENT_LIST
                || lastFragment == FRAGMENT_REPORTS_BY_DATE
                || lastFragment == FRAGMENT_FREQUENT_RECORDS
                || lastFragment == FRAGMENT_SETTINGS) {

            interstitialManager.showInterstitial();
        }

        // The section on screen gives way to a new home, as FragmentHome does the other way round.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameContainer, fragment = new FragmentHome(), "FRAGMENT_MENU");
        // setCustomAnimations covers only the operations recorded after it, so here it animates
        // the remove and show but not the add above.
        transaction.setCustomAnimations(R.anim.right_in, R.anim.right_out);
        if (current != null)
            transaction.remove(current);
        transaction.show(fragment);
        // commitAllowingStateLoss lets the switch run even after the state has been saved, at the
        // cost of the change being dropped if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Except in tablet landscape, back from any section returns to home through setFragments and
     * does not exit. Example: on home, press at t=0 shows the toast and sets the flag; a press at
     * t=1.5 s finishes the activity; a press at t=2.5 s finds the flag reset and shows the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        // Defaults to FRAGMENT_HOME, unlike the -1 used elsewhere, so a missing key falls straight
        // to the exit logic.
        int currentFragment = preferences.getInt("current_fragment", FRAGMENT_HOME);

        if (!isTabletLandscape) {
            if (currentFragment == FRAGMENT_MOVEMENT_LIST
                    || currentFragment == FRAGMENT_REPORTS_BY_DATE
                    || currentFragment == FRAGMENT_FREQUENT_RECORDS
                    || currentFragment == FRAGMENT_SETTINGS) {

                interstitialManager.showInterstitial();
            }

            if (currentFragment != FRAGMENT_HOME) {
                setFragments();
                return;
            }
        }

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            // The database is closed only on this exit path, after super.onBackPressed has
            // finished the activity.
            database.closeDatabase();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        functions.toast(R.string.message_toast_10);
        // The reset is posted to the main looper, so it runs on the same thread that reads the
        // flag.
        new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * In tablet landscape the home menu goes into frameMenu and updateLastFragment restores the
     * last section into frameContainer. On other screens home replaces the container. Both
     * branches end in setToolbarTitle(app_name, true), which writes FRAGMENT_HOME.
     * updateLastFragment therefore must run before that call, or it would always read home.
     */
    private void setFragments() {
        if (isTabletLandscape) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameMenu, fragmentHome = new FragmentHome(), "FRAGMENT_MENU")
                    .commitAllowingStateLoss();

            // Reads "current_fragment" before setToolbarTitle below overwrites it with
            // FRAGMENT_HOME.
            updateLastFragment();

        } else {
            preferences.edit().putInt("current_fragment", FRAGMENT_HOME).apply();

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameContainer, fragment = new FragmentHome())
                    .commitAllowingStateLoss();
        }

        setToolbarTitle(R.string.app_name, true);
    }

    /**
     * -1 shows a background image instead of a section. FRAGMENT_HOME and any unlisted value match
     * no case and leave frameContainer as it is. Income and expenses both open FragmentAddRecord
     * and write back the same value they read. The local variable shadows the field, so sections
     * placed here are not recorded in it and onConfigurationChanged does not remove them.
     */
    private void updateLastFragment() {
        Fragment fragment = null;
        int currentFragment = preferences.getInt("current_fragment", -1);

        if (currentFragment == -1) {
            findViewById(R.id.frameContainer).setBackgroundResource(R.drawable.accounting);
        }
        else {
            switch (currentFragment) {
                case FRAGMENT_ADD_INCOME:
                    preferences.edit().putInt("current_fragment", FRAGMENT_ADD_INCOME).apply();
                    fragment = new FragmentAddRecord();
                    break;

                case FRAGMENT_ADD_EXPENSES:
                    preferences.edit().putInt("current_fragment", FRAGMENT_ADD_EXPENSES).apply();
                    fragment = new FragmentAddRecord();
                    break;

                case FRAGMENT_MOVEMENT_LIST:
                    fragment = new FragmentMovementList();
                    break;

                case FRAGMENT_REPORTS_BY_DATE:
                    fragment = new FragmentReportByDate();
                    break;

                case FRAGMENT_SETTINGS:
                    fragment = new FragmentSettings();
                    break;

                case FRAGMENT_FREQUENT_RECORDS:
                    fragment = new FragmentFrequentRecords();
                    break;

                case FRAGMENT_REPORTS_BY_CATEGORY:
                    fragment = new FragmentReportByCategory();
                    break;

                case FRAGMENT_AGENDA:
                    fragment = new FragmentAgenda();
                    break;

                case FRAGMENT_ACCOUNTS:
                    fragment = new FragmentAccounts();
                    break;

                case FRAGMENT_BUDGETS:
                    fragment = new FragmentBudgets();
                    break;
            }

            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frameContainer, fragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Caches textTitle and imageToolbar from the current layout, so it must run again after every
     * setContentView; update relies on these fields.
     */
    private void setToolbar() {
        textTitle = theme.setToolbarTitle(R.id.textTitle);
        setToolbarTitle(R.string.app_name, true);

        imageToolbar = theme.setToolbarImage(R.id.imageApp);
        // Tapping the app image always goes back to a new home through restoreFragmentHome.
        imageToolbar.setOnClickListener(view -> restoreFragmentHome());
    }

    /**
     * Called by FragmentHome when a section opens or closes.
     */
    @Override
    public void setToolBar(int text, Boolean iconFragment) {
        setToolbarTitle(text, iconFragment);
    }

    /**
     * With isHome true it records FRAGMENT_HOME and restores the app icon. Otherwise it shows the
     * theme's toolbar image in place of the icon.
     */
    private void setToolbarTitle(int title, boolean isHome) {
        // Looked up by id on each call instead of through textTitle, so this works before
        // setToolbar has run.
        TextView textView = findViewById(R.id.textTitle);
        textView.setText(title);

        // Update current fragment.
        if (isHome) {
            preferences.edit().putInt("current_fragment", FRAGMENT_HOME).apply();
            updateIconApp();

        } else {
            // Add icon back.
            try {
                // imageToolbar stays null until setToolbar has run; the catch logs that case
                // instead of crashing.
                imageToolbar.setImageResource(theme.getImageToolBar());
            } catch (NullPointerException e) {
                Log.e(TAG, "error: " + e.getMessage());
            }
        }
    }

    @Override
    public void updateIcon() {
        updateIconApp();
    }

    private void updateIconApp() {
        ImageView imageView = findViewById(R.id.imageApp);
        imageView.setImageResource(R.drawable.icon_daily_expenses_2);
    }

    /**
     * Called from settings: switches the theme and repaints the cached toolbar views, so
     * setToolbar must have run first.
     */
    @Override
    public void update(String theme) {
        this.theme.setNewTheme(theme);
        textTitle.setTextColor(this.theme.getHeaderTextColor());
        textTitle.setBackgroundResource(this.theme.getToolBarBackground());
        imageToolbar.setImageResource(this.theme.getImageToolBar());
        imageToolbar.setBackgroundResource(this.theme.getToolBarBackground());
    }

    /**
     * When the license package is installed, the update dialog shows only if none of the six
     * licenseVersion checks passes and dialog is true. An installed license also turns off
     * "show_about_pro". Both branches end by writing "is_pro" as false.
     */
    private void checkLicenseOnDevice(boolean dialog) {
        if (functions.existPackageLicence()) {
            if (functions.licenseVersion("1.6.20") || functions.licenseVersion("1.6.21")
                    || functions.licenseVersion("1.6.22") || functions.licenseVersion("1.6.23")
                    || functions.licenseVersion("1.6.24") || functions.licenseVersion("1.6.25"))
                Log.i(TAG, "License is updated!");
            else {
                if (dialog)
                    showDialogLicenseUpdate();
            }

            preferences.edit().putString("show_about_pro", "no").apply();
            Log.i(TAG, "mic.app.gastosdiarios_licencia");

        } else
            Log.i(TAG, "mic.app.gastosdiarios_clasico");

        preferences.edit().putBoolean("is_pro", false).apply();
    }

    private void requestLocation() {
        Log.i(TAG,"RequestLocation()");
        // Once a country code has been saved, later launches skip the location request.
        String countryCode = preferences.getString("user_country_code", "");

        if (countryCode.isEmpty())
            new RequestLocationV2((location, city, country) -> {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user_city", city);
                editor.putString("user_country_code", country);
                editor.apply();
            });
        else
            Log.i(TAG, "country: " + countryCode);
    }

    /**
     * Each link closes the dialog, then tries the store app's URI. If no app handles that URI, it
     * opens the web store page for the same package instead.
     */
    private void showDialogLicenseUpdate() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_update, false);
        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);

        TextView textUpdateApp = dialog.findViewById(R.id.textUpdateApp);
        TextView textUpdateLicense = dialog.findViewById(R.id.textUpdateLicense);

        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textUpdateApp.setOnClickListener(view -> {
            dialog.dismiss();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://" + functions.getPackageApp())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/"
                                + functions.getPackageApp())));
            }
        });

        textUpdateLicense.setOnClickListener(view -> {
            dialog.dismiss();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://" + functions.getPackageLicense())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/"
                                + functions.getPackageLicense())));
            }
        });

        buttonClose.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Removes the home fragment and reloads the layout for the new orientation, then rebuilds the
     * toolbar and fragments. The whole view tree is replaced, so setToolbar must re-cache its
     * views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (fragment != null)
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();

        setContentView(R.layout.activity_main);

        // Landscape sets the flag only on a tablet; a landscape change on a non-tablet leaves the
        // flag as it was, and portrait always clears it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getBoolean(R.bool.isTablet))
                isTabletLandscape = true;
        }
        else
            isTabletLandscape = false;

        setToolbar();
        setFragments();
    }

    /**
     * Sends the theme colour to analytics once per install; the flag is written before the tracker
     * call.
     */
    private void setApplicationColor() {
        if (!preferences.getBoolean("set_analytic_color", false)) {
            preferences.edit().putBoolean("set_analytic_color", true).apply();
            analytics.setTracker(theme.color,"application");
        }
    }

    /**
     * Runs the column, old-table and budget checks first, then seeds whatever is empty. An empty
     * categories table is taken as a fresh install: it seeds categories, accounts and budgets,
     * opens the intro screen, shows a toast and sets the verify flags. Currencies default to USD
     * for the accounts and the stored ISO code.
     */
    private void openDatabase() {
        Log.i(TAG,"openDatabase()");
        database = new Database(this);
        database.verifyColumns();
        database.verifyDeleteOldTables();
        database.verifyBudgets();

        // Verify if database is empty.
        if (database.isTableEmpty("table_categories")) {
            database.createCategories(getString(R.string.cash));
            database.createAccounts(true);
            database.createBudgets();
            startActivity(new Intent(this, ActivityIntro.class));

            // Show a message to the user.
            functions.toast(R.string.message_toast_03);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("verify_accounts", "si");
            editor.putString("verify_categories", "si");
            editor.putBoolean("verify_frequent_records", true);
            editor.putBoolean("update_tables_3", true);
            editor.apply();
        }

        if (database.isTableEmpty("table_accounts"))
            database.createAccounts(false);

        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
            database.updateCurrencyAccounts("USD");
            database.setISOCode("USD");
        }

        // Cleans table_preferences only when it exists, so a database without that table is left
        // alone.
        if (database.isTableExists("table_preferences"))
            database.cleanTablePreferences();
    }

    /**
     * Shows only while "show_activate_pro" is "si", a license is found and the PRO screen is not
     * active.
     */
    private void showDialogActivePRO() {
        boolean showDialog = preferences.getString("show_activate_pro", "si").equals("si");
        boolean isScreenPRO = functions.isScreenPRO();

        if (showDialog && new PurchaseManager(this).isLicensed() && !isScreenPRO) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_detected, false);
            customDialog.setTextDialog(R.id.textInfo);
            Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
            CheckBox checkDontShow = customDialog.setCheckBoxDialog(R.id.checkDontShow);
            customDialog.setTextDialog(R.id.textInfo);

            // Checking the box writes "no" at once; unchecking does not restore "si".
            checkDontShow.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    preferences.edit().putString("show_activate_pro", "no").apply();
            });

            buttonClose.setOnClickListener(view -> dialog.dismiss());
        }
    }

    /**
     * fragmentHome is assigned only in the tablet-landscape branch of setFragments, so this needs
     * that branch to have run first.
     */
    public void update() {
        fragmentHome.updateBalance();
    }

    /**
     * The id is not used; each call only preloads a new interstitial.
     */
    @Override
    public void setFragment(int id) {
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_home);
    }

    /**
     * A single-thread executor runs the scheduler and the file moves and cleanups off the main
     * thread. A RuntimeException there is logged so the UI setup still gets posted. The
     * orientation lock and isTabletLandscape are set from the same thread.
     */
    public void initializeOnBackground() {
        Log.i(TAG, "Opening application Daily Expenses...");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                new Scheduler(this).execute();

                FileManager fileManager = new FileManager(this);
                fileManager.moveToAuthorizedFolders();
                fileManager.cleanFolderBackups();
                fileManager.cleanFolderTemporary();

            } catch (RuntimeException e) {
                Log.i(TAG, "Error: " + e.getMessage());
            }

            // Puts the orientation portrait if it is on a phone.
            if (getResources().getBoolean(R.bool.isPhone))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // User is on a tablet in landscape mode.
            isTabletLandscape = getResources().getBoolean(R.bool.isTablet)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

            // Adding and choosing the layout fragments.
            Handler handler = new Handler(Looper.getMainLooper());
            // The posted block skips all UI work if the activity is already finishing. setToolbar
            // runs before setFragments so the toolbar views exist when titles change.
            handler.post(() -> {
                if (!isFinishing()) {
                    setToolbar();
                    setFragments();
                    bannerManager.setBanner(R.string.id_banner_main);

                    // Show Dialogs.
                    showDialogActivePRO();
                    verifyCurrency();
                    showDialogPassword();

                    new BackupManager(this).createAutomaticBackup();
                }
            });
        });
        // shutdown does not cancel the task already submitted; it lets it finish and then frees
        // the thread.
        executor.shutdown();
    }

    /**
     * An empty ISO code is reported to analytics as "EMPTY" and opens the currency dialog;
     * otherwise the code itself is reported.
     */
    private void verifyCurrency() {
        String isoCode = database.getISOCode();
        if (isoCode.isEmpty()) {
            Log.i(TAG, "Currency is empty!");
            analytics.setTracker("currency", "EMPTY");
            showDialogVerifyCurrency();

        } else {
            Log.i(TAG, "Currency: " + database.getISOCode());
            analytics.setTracker("currency", isoCode);
        }
    }

    /**
     * With "password_enabled" the home stays locked until the password saved in settings is
     * entered, or the fingerprint prompt offered first ("password_biometric") succeeds. Back leaves
     * the app.
     */
    private void showDialogPassword() {
        if (!preferences.getBoolean("password_enabled", false))
            return;

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_enter_password, false);
        // Cancelling the password dialog with back closes the activity, so the home cannot be
        // reached without unlocking.
        dialog.setOnCancelListener(d -> finish());
        customDialog.setTextDialog(R.id.text1);
        EditText editPassword = customDialog.setEditDialog(R.id.editPassword);

        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(view -> {
            // The entered text must equal the saved "password" exactly; any mismatch keeps the
            // dialog open and shows a warning.
            if (editPassword.getText().toString().equals(preferences.getString("password", "")))
                dialog.dismiss();
            else
                customDialog.showDialog(R.string.password_wrong, "", R.layout.dialog_attention);
        });

        // A forgotten password is mailed to the address saved with it.
        customDialog.setTextDialog(R.id.textForgot).setOnClickListener(view -> {
            if (preferences.getString("password_email", "").isEmpty())
                customDialog.showDialog(R.string.password_no_email, "", R.layout.dialog_attention);
            else
                startActivity(new Intent(this, ServerApi.class).putExtra("server_action", ServerApi.SEND_PASSWORD));
        });

        // The fingerprint prompt is offered only when enabled and BIOMETRIC_WEAK is available.
        // Only success is handled, so a failure or the negative button leaves the password dialog
        // open.
        if (preferences.getBoolean("password_biometric", false) && BiometricManager.from(this)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS)
            new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    dialog.dismiss();
                }
            }).authenticate(new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.app_name))
                    .setNegativeButtonText(getString(R.string.dialog_password))
                    .build());
    }

    /**
     * The dialog cannot be cancelled, so a currency must be chosen. The button's text carries the
     * chosen code; while it still shows the spinner placeholder, OK only shows a warning.
     */
    private void showDialogVerifyCurrency() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_verify_currency, true);
        dialog.setCancelable(false);
        customDialog.setTextDialog(R.id.textBody);
        customDialog.setTextDialog(R.id.text1);

        Button dialogButtonSetCurrency = customDialog.setSpinnerDialog(R.id.spinnerCurrency);
        dialogButtonSetCurrency.setOnClickListener(view -> showDialogCurrencies(dialogButtonSetCurrency));

        Button dialogButtonUpdate = customDialog.setButtonDialog(R.id.buttonOk);
        dialogButtonUpdate.setOnClickListener(view -> {
            String selectedCurrency = dialogButtonSetCurrency.getText().toString();

            if (!selectedCurrency.equals(getString(R.string.spinner_text))) {
                database.updateEmptyCurrencyAccounts(selectedCurrency);
                // Saving the ISO code here means verifyCurrency finds it on the next launch and no
                // longer shows this dialog.
                database.setISOCode(selectedCurrency);
                functions.toast(R.string.message_toast_01);
                dialog.dismiss();

            } else
                customDialog.showDialog(R.string.currency_message, "",
                        R.layout.dialog_attention);
        });
    }

    /**
     * Tapping a row writes that row's ISO code into the passed view, which is the button the OK
     * handler in showDialogVerifyCurrency reads.
     */
    private void showDialogCurrencies(TextView txt) {
        List<ModelCurrency> arrayList = database.getListRowCurrencies("XXX");

        Dialog dialogList = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);

        AdapterCurrencies adapterCurrencies = new AdapterCurrencies(this, arrayList);
        listView.setAdapter(adapterCurrencies);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            String isoCode = arrayList.get(i).getIsoCode();
            txt.setText(isoCode);
            dialogList.dismiss();
        });
    }

    /**
     * Runs once per install and seeds the week, month and year keys from today's date. Example: if
     * getMonthInteger returns 3, all six month keys get 3.
     */
    private void updateNumericPreferences() {
        // Update sharedPreferences.
        if (!preferences.getBoolean("update_numeric_preferences", false)) {
            String date = functions.getDate();

            int weekNumber = functions.getWeekInteger(date);
            int monthNumber = functions.getMonthInteger(date);
            int yearNumber = functions.getYearInteger(date);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("update_numeric_preferences", true);
            editor.putInt("automatic_backup_weekly", weekNumber);

            editor.putInt("report_category_month_number", monthNumber);
            editor.putInt("report_date_month_number", monthNumber);
            editor.putInt("trend_month_number", monthNumber);
            editor.putInt("views_month_number", monthNumber);
            editor.putInt("automatic_backup_monthly", monthNumber);
            editor.putInt("list_month_number", monthNumber);

            editor.putInt("list_year_number", yearNumber);
            editor.apply();
        }
    }

    /**
     * An empty saved language follows the system locale; any other value is passed to Lingver as
     * the locale to use.
     */
    private void setLocale() {
        String locale = preferences.getString("application_language", "");

        if (locale.isEmpty())
            Lingver.getInstance().setFollowSystemLocale(this);
        else
            Lingver.getInstance().setLocale(this, locale);
    }

    @Override
    public void updateBalance() {
        // On a phone the home menu is off screen and reads the balance when it is rebuilt.
        if (fragmentHome != null)
            fragmentHome.updateBalance();
    }

    /**
     * Only request code 1501 is handled; any result other than RESULT_OK shows the drive message
     * toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1501) {
            if (resultCode != RESULT_OK)
                Toast.makeText(this, R.string.message_drive_02, Toast.LENGTH_SHORT).show();
        }
    }
}
