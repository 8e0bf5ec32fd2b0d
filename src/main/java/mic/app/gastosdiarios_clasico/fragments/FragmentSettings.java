/*
 * Hosts the settings screen: a RecyclerView of option rows whose taps are turned into an option id
 * and sent either to another activity or to a dialog built through CustomDialog. Most dialogs read
 * their starting values from the shared preferences and keep the user's edits in fields of this
 * fragment while open. They write those edits back either on every change or only when a save
 * button is pressed. The host activity must implement both listener interfaces; they are cast in
 * onAttach and called back after a theme change and after the password settings are saved. The
 * context, activity and helper objects must be set by onAttach and onCreateView before any option
 * is selected, and the analytics tracker is created in onResume.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios_clasico.activities.ActivityDailyExpenses4;
import mic.app.gastosdiarios_clasico.activities.ActivityDatabase;
import mic.app.gastosdiarios_clasico.activities.ActivityDevelopment;
import mic.app.gastosdiarios_clasico.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityHelp;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.adapters.AdapterLanguages;
import mic.app.gastosdiarios_clasico.adapters.AdapterSettings;
import mic.app.gastosdiarios_clasico.adapters.ItemClickSupport;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelLanguage;
import mic.app.gastosdiarios_clasico.utils.AlarmNotification;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.HelpPages;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentSettings extends Fragment {

    /**
     * Resource id passed to updateImageButton to strip the check mark from a theme button;
     * setImageResource with 0 leaves the ImageButton with no drawable.
     */
    private static final int NONE = 0;

    /**
     * Live on/off state of the dialogs' switches. These are fields rather than locals because the
     * click lambdas reassign them, and Java lambdas can only capture effectively final locals.
     * Each dialog that uses them reloads them from the preferences when it opens, so values left
     * over from a cancelled dialog do not carry into the next one.
     */
    private boolean isTransfer01, isTransfer02, isTransfer03, isTransfer04, isTransfer05,
            isNotificationEnabled, isPasswordEnabled, isPasswordBiometric;

    /**
     * Notification time being edited in the notifications dialog, loaded from preferences each
     * time it opens; the arrow handlers wrap hours within 0..23 and minutes within 0..59.
     */
    private int notificationHours, notificationMinutes;

    /**
     * Set in onAttach from the same object as context; the Activity type is needed for
     * overridePendingTransition and for findViewById on the host's own views.
     */
    private Activity activity;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Supplies the option rows; its getIndex maps a row position to the option id that select
     * switches on, and changeLanguage asks it to redraw after a locale change.
     */
    private AdapterSettings adapter;
    private Theme theme;
    private Functions functions;
    private CustomDialog customDialog;
    private SharedPreferences preferences;
    /**
     * Created in onResume and used only by setTheme, so a theme can be reported only after the
     * fragment has been resumed at least once.
     */
    private SetAnalytics analytics;
    /**
     * Gates licensed-only features: the Dropbox option, and every theme color except gradient
     * black, solid black and solid white.
     */
    private PurchaseManager purchaseManager;

    /**
     * Buttons of the most recently opened colors dialog. showDialogChangeColors assigns them
     * before getTheme reads them, so they always refer to the latest dialog, never an earlier one.
     */
    private ImageButton
            buttonGradientBlack,
            buttonGradientBlue,
            buttonGradientGreen,
            buttonGradientPink,
            buttonGradientPurple,
            buttonGradientRed,
            buttonGradientWhite,
            buttonGradientYellow,
            buttonSolidBlack,
            buttonSolidBlue,
            buttonSolidGreen,
            buttonSolidPink,
            buttonSolidPurple,
            buttonSolidRed,
            buttonSolidWhite,
            buttonSolidYellow;

    /**
     * The host activity, cast in onAttach; told the new theme key after setTheme has applied it.
     */
    private OnChangeThemeListener listenerTheme;

    /**
     * The host activity, cast in onAttach; asked to refresh its icon at the end of savePassword.
     */
    private OnChangeIconListener listenerIcon;

    /**
     * Implemented by the host activity; update receives the theme key chosen in the colors dialog,
     * such as gradient_blue or solid_red.
     */
    public interface OnChangeThemeListener {
        void update(String key);
    }

    /**
     * Implemented by the host activity; updateIcon is called at the end of savePassword, except
     * when the password is rejected for being empty or containing a space.
     */
    public interface OnChangeIconListener {
        void updateIcon();
    }

    /**
     * Builds the helpers from the context stored in onAttach, which the fragment lifecycle runs
     * before onCreateView, so none of them is constructed with a null context. It then themes the
     * layout, fills the option list and routes every row tap to select.
     */
    @SuppressLint({"ResourceType", "NotifyDataSetChanged"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* Inflate the layout for this fragment */
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        theme = new Theme(context, view);
        purchaseManager = new PurchaseManager(context);
        // Every preference read and write in this fragment goes through this one object, so all
        // dialogs share the same keys and see each other's changes.
        preferences = functions.getSharedPreferences();

        // Define background color (theme) of the layout
        theme.setLayoutMain(R.id.layoutMain);

        // Generate ListView (RecyclerView)
        adapter = new AdapterSettings(context);
        // The RecyclerView is obtained through Theme rather than findViewById; setTheme obtains it
        // the same way again after a color change.
        recyclerView = theme.setRecyclerView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Tells RecyclerView that adapter changes do not alter its own size, letting it skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);

        // Set onItemClick listener in the ListView
        ItemClickSupport itemClick = ItemClickSupport.addTo(recyclerView);
        // Every tap, header rows included, goes to select, which filters the headers out.
        itemClick.setOnItemClickListener((recyclerView, position, view1) -> select(position));

        return view;
    }

    /**
     * Both casts throw ClassCastException when the host activity lacks either interface, so any
     * activity hosting this fragment must implement OnChangeThemeListener and
     * OnChangeIconListener.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        activity = (Activity) context;
        this.context = context;
        listenerTheme = (OnChangeThemeListener)activity;
        listenerIcon = (OnChangeIconListener)activity;
    }

    /**
     * A new SetAnalytics is built on every resume; setTheme depends on this field being set before
     * any color is chosen.
     */
    @Override
    public void onResume() {
        super.onResume();

        analytics = new SetAnalytics(context);
    }

    /**
     * Maps the tapped row to an option id and runs the matching action. The four header ids are
     * excluded first, so taps on section titles do nothing; an id that matches no case also does
     * nothing.
     */
    private void select(int position) {
        int idOption = adapter.getIndex(position);
        if (idOption != AdapterSettings.HEADER_BASIC && idOption != AdapterSettings.HEADER_APPEARANCE
                && idOption != AdapterSettings.HEADER_SYSTEM && idOption != AdapterSettings.HEADER_OTHERS) {
            switch (idOption) {
                case AdapterSettings.CATEGORIES:
                    optionEditCategories();
                    break;
                case AdapterSettings.CURRENCIES:
                    optionCurrencyFormat();
                    break;
                case AdapterSettings.DATE_TIME:
                    showDialogDateFormat();
                    break;
                case AdapterSettings.TRANSFERS:
                    showDialogTransfers();
                    break;
                case AdapterSettings.THEMES:
                    showDialogChangeColors();
                    break;
                case AdapterSettings.LANGUAGES:
                    showDialogChangeLanguage();
                    break;
                case AdapterSettings.DATABASE:
                    optionDatabase();
                    break;
                case AdapterSettings.PASSWORD:
                    showDialogPassword();
                    break;
                case AdapterSettings.DROPBOX:
                    // Dropbox settings open only with a license; without one, CustomDialog shows
                    // its license-required dialog and no activity starts.
                    if (purchaseManager.isLicensed())
                        optionDropboxSettings();
                    else customDialog.showDialogLicenseRequired();
                    break;
                case AdapterSettings.NOTIFICATIONS:
                    showDialogNotifications();
                    break;
                case AdapterSettings.DAILY_EXPENSES_4:
                    startActivityDailyExpenses4();
                    break;
                case AdapterSettings.CONTACT:
                    // In tablet landscape the contact page is shown in a dialog on top of this
                    // screen rather than in a new activity; HELP below follows the same rule with
                    // its own pair of methods.
                    if (functions.isTabletLandscape())
                        showDialogDevelopment();
                    else startActivityDevelopment();
                    break;
                case AdapterSettings.LICENSE:
                    optionAboutPRO();
                    break;
                case AdapterSettings.RATE_APP:
                    showDialogRateApp();
                    break;
                case AdapterSettings.ABOUT:
                    customDialog.showDialogAbout();
                    break;
                case AdapterSettings.HELP:
                    if (functions.isTabletLandscape())
                        showDialogHelp();
                    else startActivityHelp();
                    break;
                case AdapterSettings.PRIVACY_POLICY:
                    // openLink shows a toast instead of letting the launch fail when no app can
                    // open the address.
                    openLink("https://developer.example/noticeofprivacy/");
                    break;
                case AdapterSettings.TERMS_OF_USE:
                    openLink("https://developer.example/termsandconditions/");
                    break;
            }
        }
    }

    /* EDIT CATEGORIES */
    private void optionEditCategories() {
        // Both preferences are written with apply, which updates the in-memory values at once and
        // saves to disk in the background, so the categories activity started next already reads
        // hide_tab_layout as false and the minus sign.
        preferences.edit().putBoolean("hide_tab_layout", false).apply();
        preferences.edit().putString("fragment_add_sign", "-").apply();
        Intent intent = new Intent(activity, ActivityEditCategories.class);
        startActivity(intent);
        // overridePendingTransition has to follow startActivity to replace the default animation;
        // the other launch methods use the same sideways pair except optionAboutPRO.
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /* CURRENCY FORMAT */
    private void optionCurrencyFormat() {
        Intent intent = new Intent(activity, ActivityCurrencyFormat.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /* SHOW DIALOG DATE FORMAT */
    private void showDialogDateFormat() {
        // Defaults used when nothing is stored: day-first dates, 12-hour time and weeks starting
        // on Sunday. Each change is saved as soon as a radio button is checked, and the close
        // button only dismisses, so there is no way to cancel.
        String date = preferences.getString("date_format", "dd/mm/yyyy");
        String time = preferences.getString("time_format", "12:00 pm");
        String week = preferences.getString("week_start_day", "sunday");

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_date_format, true);

        customDialog.setTitleDialog(R.id.titleDialog2);
        customDialog.setRadioButtonDialog(R.id.radioDate1);
        customDialog.setRadioButtonDialog(R.id.radioDate2);
        customDialog.setRadioButtonDialog(R.id.radioDate3);
        customDialog.setRadioButtonDialog(R.id.radioTime1);
        customDialog.setRadioButtonDialog(R.id.radioTime2);
        customDialog.setRadioButtonDialog(R.id.radioWeek1);
        customDialog.setRadioButtonDialog(R.id.radioWeek2);

        RadioGroup radioDate = dialog.findViewById(R.id.radioDate);
        RadioGroup radioTime = dialog.findViewById(R.id.radioTime);
        RadioGroup radioWeek = dialog.findViewById(R.id.radioWeek);

        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Check date
        if (date.equals("dd/mm/yyyy"))
            radioDate.check(R.id.radioDate1);
        if (date.equals("mm/dd/yyyy"))
            radioDate.check(R.id.radioDate2);
        if (date.equals("yyyy/mm/dd"))
            radioDate.check(R.id.radioDate3);

        // Time
        if (time.equals("12:00 pm"))
            radioTime.check(R.id.radioTime1);
        else if (time.equals("24:00 hrs"))
            radioTime.check(R.id.radioTime2);

        // Week
        if (week.equals("sunday"))
            radioWeek.check(R.id.radioWeek1);
        if (week.equals("monday"))
            radioWeek.check(R.id.radioWeek2);

        /* RadioGroup Listener */
        radioDate.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioDate1:
                    preferences.edit().putString("date_format", "dd/mm/yyyy").apply();
                    break;
                case R.id.radioDate2:
                    preferences.edit().putString("date_format", "mm/dd/yyyy").apply();
                    break;
                case R.id.radioDate3:
                    preferences.edit().putString("date_format", "yyyy/mm/dd").apply();
                    break;
            }
        });

        radioTime.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioTime1:
                    preferences.edit().putString("time_format", "12:00 pm").apply();
                    break;
                case R.id.radioTime2:
                    preferences.edit().putString("time_format", "24:00 hrs").apply();
                    break;
            }

        });

        radioWeek.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioWeek1:
                    preferences.edit().putString("week_start_day", "sunday").apply();
                    break;
                case R.id.radioWeek2:
                    preferences.edit().putString("week_start_day", "monday").apply();
                    break;
            }

        });

        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    /* SHOW DIALOG TRANSFERS */
    private void showDialogTransfers() {
        // Four switches map to boolean preferences that default to true and are saved on every
        // tap. The fifth row is hidden, its flag starts true on every opening, and it has no
        // preference key.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_transfers_config, true);

        customDialog.setTextDialog(R.id.textInfo);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        customDialog.setTextDialog(R.id.text5);

        ImageView
                switchTransfer01,
                switchTransfer02,
                switchTransfer03,
                switchTransfer04,
                switchTransfer05;

        switchTransfer01 = dialog.findViewById(R.id.imageSwitchTransfer01);
        switchTransfer02 = dialog.findViewById(R.id.imageSwitchTransfer02);
        switchTransfer03 = dialog.findViewById(R.id.imageSwitchTransfer03);
        switchTransfer04 = dialog.findViewById(R.id.imageSwitchTransfer04);
        switchTransfer05 = dialog.findViewById(R.id.imageSwitchTransfer05);

        RelativeLayout layoutTransfer05 = dialog.findViewById(R.id.layoutTransfer05);
        layoutTransfer05.setVisibility(View.GONE);

        // With defaults of true, a fresh install shows all four visible switches as on.
        isTransfer01 = preferences.getBoolean("transfers_reports_by_date", true);
        isTransfer02 = preferences.getBoolean("transfers_reports_by_category", true);
        isTransfer03 = preferences.getBoolean("transfers_summaries", true);
        isTransfer04 = preferences.getBoolean("transfers_budgets", true);
        isTransfer05 = true;

        // Set switches
        setSwitch(switchTransfer01, isTransfer01);
        setSwitch(switchTransfer02, isTransfer02);
        setSwitch(switchTransfer03, isTransfer03);
        setSwitch(switchTransfer04, isTransfer04);
        setSwitch(switchTransfer05, isTransfer05);

        // One listener serves the five switches and the close button, telling them apart by view
        // id. Each switch tap flips its field, redraws the image from the new value and, for the
        // first four, writes the matching preference.
        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.imageSwitchTransfer01:
                    isTransfer01 = !isTransfer01;
                    setSwitch(switchTransfer01, isTransfer01);
                    preferences.edit().putBoolean("transfers_reports_by_date", isTransfer01).apply();
                    break;
                case R.id.imageSwitchTransfer02:
                    isTransfer02 = !isTransfer02;
                    setSwitch(switchTransfer02, isTransfer02);
                    preferences.edit().putBoolean("transfers_reports_by_category", isTransfer02).apply();
                    break;
                case R.id.imageSwitchTransfer03:
                    isTransfer03 = !isTransfer03;
                    setSwitch(switchTransfer03, isTransfer03);
                    preferences.edit().putBoolean("transfers_summaries", isTransfer03).apply();
                    break;
                case R.id.imageSwitchTransfer04:
                    isTransfer04 = !isTransfer04;
                    setSwitch(switchTransfer04, isTransfer04);
                    preferences.edit().putBoolean("transfers_budgets", isTransfer04).apply();
                    break;
                case R.id.imageSwitchTransfer05:
                    isTransfer05 = !isTransfer05;
                    setSwitch(switchTransfer05, isTransfer05);
                    break;
                case R.id.buttonClose:
                    dialog.dismiss();
                    break;
            }
        };

        // The close button shares this listener and is attached to it further down, once
        // setButtonDialog has returned it.
        switchTransfer01.setOnClickListener(onClickListener);
        switchTransfer02.setOnClickListener(onClickListener);
        switchTransfer03.setOnClickListener(onClickListener);
        switchTransfer04.setOnClickListener(onClickListener);
        switchTransfer05.setOnClickListener(onClickListener);

        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(onClickListener);
    }

    /**
     * Changes only the drawable; the on/off value itself lives in the caller's field or local
     * flag.
     */
    private void setSwitch(ImageView imageView, boolean isEnabled) {
        imageView.setImageResource(isEnabled ? R.drawable.switch_on_small : R.drawable.switch_off_small);
    }

    /* SHOW DIALOG CHANGE COLORS */
    private void showDialogChangeColors() {
        // Every color button applies its theme and closes the dialog in one step; there is no
        // separate confirm.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_change_colors, true);

        buttonGradientBlack = dialog.findViewById(R.id.buttonGradientBlack);
        buttonGradientBlue = dialog.findViewById(R.id.buttonGradientBlue);
        buttonGradientGreen = dialog.findViewById(R.id.buttonGradientGreen);
        buttonGradientPink = dialog.findViewById(R.id.buttonGradientPink);
        buttonGradientPurple = dialog.findViewById(R.id.buttonGradientPurple);
        buttonGradientRed = dialog.findViewById(R.id.buttonGradientRed);
        buttonGradientWhite = dialog.findViewById(R.id.buttonGradientWhite);
        buttonGradientYellow = dialog.findViewById(R.id.buttonGradientYellow);

        buttonSolidBlack = dialog.findViewById(R.id.buttonSolidBlack);
        buttonSolidBlue = dialog.findViewById(R.id.buttonSolidBlue);
        buttonSolidGreen = dialog.findViewById(R.id.buttonSolidGreen);
        buttonSolidPink = dialog.findViewById(R.id.buttonSolidPink);
        buttonSolidPurple = dialog.findViewById(R.id.buttonSolidPurple);
        buttonSolidRed = dialog.findViewById(R.id.buttonSolidRed);
        buttonSolidWhite = dialog.findViewById(R.id.buttonSolidWhite);
        buttonSolidYellow = dialog.findViewById(R.id.buttonSolidYellow);

        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        /* CLOSE DIALOG */
        buttonClose.setOnClickListener(v -> dialog.dismiss());

        // getTheme must run after the sixteen lookups above, since it reads and writes those same
        // fields.
        getTheme();

        // Set listeners
        buttonGradientBlack.setOnClickListener(v -> {
            setTheme("gradient_black");
            dialog.dismiss();
        });

        buttonGradientBlue.setOnClickListener(v -> {
            setTheme("gradient_blue");
            dialog.dismiss();
        });

        buttonGradientGreen.setOnClickListener(v -> {
            setTheme("gradient_green");
            dialog.dismiss();
        });

        buttonGradientPink.setOnClickListener(v -> {
            setTheme("gradient_pink");
            dialog.dismiss();
        });

        buttonGradientPurple.setOnClickListener(v -> {
            setTheme("gradient_purple");
            dialog.dismiss();
        });

        buttonGradientRed.setOnClickListener(v -> {
            setTheme("gradient_red");
            dialog.dismiss();
        });

        buttonGradientWhite.setOnClickListener(v -> {
            setTheme("gradient_white");
            dialog.dismiss();
        });

        buttonGradientYellow.setOnClickListener(v -> {
            setTheme("gradient_yellow");
            dialog.dismiss();
        });

        buttonSolidBlack.setOnClickListener(v -> {
            setTheme("solid_black");
            dialog.dismiss();
        });

        buttonSolidBlue.setOnClickListener(v -> {
            setTheme("solid_blue");
            dialog.dismiss();
        });

        buttonSolidGreen.setOnClickListener(v -> {
            setTheme("solid_green");
            dialog.dismiss();
        });

        buttonSolidPink.setOnClickListener(v -> {
            setTheme("solid_pink");
            dialog.dismiss();
        });

        buttonSolidPurple.setOnClickListener(v -> {
            setTheme("solid_purple");
            dialog.dismiss();
        });

        buttonSolidRed.setOnClickListener(v -> {
            setTheme("solid_red");
            dialog.dismiss();
        });

        buttonSolidWhite.setOnClickListener(v -> {
            setTheme("solid_white");
            dialog.dismiss();
        });

        buttonSolidYellow.setOnClickListener(v -> {
            setTheme("solid_yellow");
            dialog.dismiss();
        });

        // Without a license only gradient black, solid black and solid white stay usable; the
        // thirteen others show the white_password drawable instead of any check. This block runs
        // after the listeners are set because setOnClickListener makes a view clickable again,
        // which would undo setClickable(false); it also runs after getTheme, so a check on a
        // locked button is replaced.
        if (!purchaseManager.isLicensed()) {
            disableButton(buttonGradientBlue);
            disableButton(buttonGradientGreen);
            disableButton(buttonGradientPink);
            disableButton(buttonGradientPurple);
            disableButton(buttonGradientRed);
            disableButton(buttonGradientWhite);
            disableButton(buttonGradientYellow);
            disableButton(buttonSolidBlue);
            disableButton(buttonSolidGreen);
            disableButton(buttonSolidPink);
            disableButton(buttonSolidPurple);
            disableButton(buttonSolidRed);
            disableButton(buttonSolidYellow);
        }
    }

    /**
     * The click listener stays attached; the button is only made unclickable and given the
     * white_password image.
     */
    private void disableButton(ImageButton imageButton) {
        imageButton.setImageResource(R.drawable.white_password);
        imageButton.setClickable(false);
    }

    /* SET THEME */
    private void setTheme(String theme_color) {
        // Applies a theme key, rebuilds the views that show it, notifies the host and reports the
        // change. The remaining steps all come after setNewTheme, so each of them runs with the
        // new key already applied.
        this.theme.setNewTheme(theme_color);

        FragmentManager fragmentManager = getParentFragmentManager();

        // In tablet landscape the menu fragment is on screen beside this one; detaching and
        // re-attaching it in one transaction recreates its view. commitAllowingStateLoss avoids
        // the IllegalStateException a plain commit throws once the activity state has been saved.
        if (functions.isTabletLandscape()) {
            Fragment fragment = fragmentManager.findFragmentByTag("FRAGMENT_MENU");
            if (fragment != null)
                fragmentManager.beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
        }

        listenerTheme.update(theme_color);

        // Re-applies the theme to this fragment's own layout and list, since this fragment is not
        // detached and recreated here.
        theme.setLayoutMain(R.id.layoutMain);
        recyclerView = theme.setRecyclerView(R.id.recyclerView);

        // The set_analytic_color flag is stored as true before the chosen theme.color is sent to
        // the tracker under the application category.
        preferences.edit().putBoolean("set_analytic_color", true).apply();
        analytics.setTracker(theme.color, "application");
    }

    /* Get colors (theme) */
    private void getTheme() {
        // Clears the image on all sixteen buttons, then puts a check on the one whose key equals
        // the stored color_app, which defaults to gradient_black. Pink, white and yellow variants
        // get check_black; every other color gets check_grey. A stored key matching none of the
        // sixteen leaves every button without a check.
        String colorApp = preferences.getString("color_app", "gradient_black");

        updateImageButton(buttonGradientBlack, NONE);
        updateImageButton(buttonGradientBlue, NONE);
        updateImageButton(buttonGradientGreen, NONE);
        updateImageButton(buttonGradientPink, NONE);
        updateImageButton(buttonGradientPurple, NONE);
        updateImageButton(buttonGradientRed, NONE);
        updateImageButton(buttonGradientWhite, NONE);
        updateImageButton(buttonGradientYellow, NONE);
        updateImageButton(buttonSolidBlack, NONE);
        updateImageButton(buttonSolidBlue, NONE);
        updateImageButton(buttonSolidGreen, NONE);
        updateImageButton(buttonSolidPink, NONE);
        updateImageButton(buttonSolidPurple, NONE);
        updateImageButton(buttonSolidRed, NONE);
        updateImageButton(buttonSolidWhite, NONE);
        updateImageButton(buttonSolidYellow, NONE);

        if (colorApp.equals("gradient_black"))
            updateImageButton(buttonGradientBlack, R.drawable.check_grey);
        if (colorApp.equals("gradient_blue"))
            updateImageButton(buttonGradientBlue, R.drawable.check_grey);
        if (colorApp.equals("gradient_green"))
            updateImageButton(buttonGradientGreen, R.drawable.check_grey);
        if (colorApp.equals("gradient_pink"))
            updateImageButton(buttonGradientPink, R.drawable.check_black);
        if (colorApp.equals("gradient_purple"))
            updateImageButton(buttonGradientPurple, R.drawable.check_grey);
        if (colorApp.equals("gradient_red"))
            updateImageButton(buttonGradientRed, R.drawable.check_grey);
        if (colorApp.equals("gradient_white"))
            updateImageButton(buttonGradientWhite, R.drawable.check_black);
        if (colorApp.equals("gradient_yellow"))
            updateImageButton(buttonGradientYellow, R.drawable.check_black);
        if (colorApp.equals("solid_black"))
            updateImageButton(buttonSolidBlack, R.drawable.check_grey);
        if (colorApp.equals("solid_blue"))
            updateImageButton(buttonSolidBlue, R.drawable.check_grey);
        if (colorApp.equals("solid_green"))
            updateImageButton(buttonSolidGreen, R.drawable.check_grey);
        if (colorApp.equals("solid_pink"))
            updateImageButton(buttonSolidPink, R.drawable.check_black);
        if (colorApp.equals("solid_purple"))
            updateImageButton(buttonSolidPurple, R.drawable.check_grey);
        if (colorApp.equals("solid_red"))
            updateImageButton(buttonSolidRed, R.drawable.check_grey);
        if (colorApp.equals("solid_white"))
            updateImageButton(buttonSolidWhite, R.drawable.check_black);
        if (colorApp.equals("solid_yellow"))
            updateImageButton(buttonSolidYellow, R.drawable.check_black);
    }

    private void updateImageButton(ImageButton imageButton, int drawable) {
        imageButton.setImageResource(drawable);
    }

    /* DROPBOX SETTINGS */
    private void optionDropboxSettings() {
        Intent intent = new Intent(activity, ActivityDropboxSettings.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /* CHANGE LANGUAGE */
    @SuppressLint("NotifyDataSetChanged")
    private void showDialogChangeLanguage() {
        // The click handler indexes the same list that was given to the adapter, so a row position
        // maps directly to the language shown in that row.
        final List<ModelLanguage> languages = getLanguages();

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterLanguages(context, languages));

        /* Get item clicked */
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            changeLanguage(languages.get(position));
            dialog.dismiss();
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void changeLanguage(ModelLanguage language) {
        // The code is stored before the locale changes, so getLanguages marks this entry the next
        // time the dialog opens.
        preferences.edit().putString("application_language", language.getCode()).apply();
        
        // The default entry is recognised by its string resource key, not by its code; it makes
        // Lingver follow the system locale, while any other entry forces its own code.
        if (language.getKey() == R.string.language_default)
            Lingver.getInstance().setFollowSystemLocale(context);
        else Lingver.getInstance().setLocale(context, language.getCode());

        // Redraws the option rows, and the host's title is set again, so both are shown in the new
        // language without recreating the screen.
        adapter.notifyDataSetChanged();

        TextView textTitle = activity.findViewById(R.id.textTitle);
        textTitle.setText(R.string.title_settings);
    }

    /**
     * Builds the dialog list with the default entry pinned first, followed by the thirteen named
     * languages sorted case-insensitively by their display name. Display names are resolved
     * through context.getString when the list is built, so the sorted order follows the language
     * in effect and can change after a switch.
     */
    private List<ModelLanguage> getLanguages() {
        List<ModelLanguage> languages = new ArrayList<>(), languagesAlpha = new ArrayList<>();
        
        addLanguage(languages, "", R.string.language_default);
        
        addLanguage(languagesAlpha, "ca", R.string.language_catalan);
        addLanguage(languagesAlpha, "de", R.string.language_german);
        addLanguage(languagesAlpha, "en", R.string.language_english);
        addLanguage(languagesAlpha, "es", R.string.language_spanish);
        addLanguage(languagesAlpha, "fr", R.string.language_french);
        addLanguage(languagesAlpha, "in", R.string.language_indonesian);
        addLanguage(languagesAlpha, "it", R.string.language_italian);
        addLanguage(languagesAlpha, "ko", R.string.language_korean);
        addLanguage(languagesAlpha, "pt", R.string.language_portuguese);
        addLanguage(languagesAlpha, "ro", R.string.language_romanian);
        addLanguage(languagesAlpha, "ru", R.string.language_russian);
        addLanguage(languagesAlpha, "uk", R.string.language_ukrainian);
        addLanguage(languagesAlpha, "zh", R.string.language_chinese);

        /* Sort list by value */
        Collections.sort(languagesAlpha, (a, b) -> a.getValue().compareToIgnoreCase(b.getValue()));
        languages.addAll(languagesAlpha);

        // Marks each entry whose code equals the stored application_language. The fallback used
        // when nothing is stored is the same code the default entry carries, so a fresh install
        // shows the default entry as selected; a stored code matching no entry leaves none marked.
        String code = preferences.getString("application_language", "");
        Log.i("LANGUAGE_CODE", "code: " + code);
        for (ModelLanguage language : languages) {
            if (code.equals(language.getCode()))
                language.setSelected(true);
        }
        
        return languages;
    }

    private void addLanguage(List<ModelLanguage> list, String code, int key) {
        // Stores the code, the resource key and the key's text resolved now, in the current
        // locale.
        list.add(new ModelLanguage(code, key, context.getString(key)));
    }

    /* OPEN MANAGE DATABASE ACTIVITY */
    private void optionDatabase() {
        Intent intent = new Intent(context, ActivityDatabase.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /* SHOW DIALOG PASSWORD */
    private void showDialogPassword() {
        // Loads the saved state into the fields and the dialog. Nothing is stored until Save;
        // Cancel only dismisses, and the fields keep whatever the dialog left in them until the
        // next opening reloads them.
        isPasswordEnabled = preferences.getBoolean("password_enabled", false);
        isPasswordBiometric = preferences.getBoolean("password_biometric", false);

        // Password
        String password = preferences.getString("password", "");
        String emailPassword = preferences.getString("password_email", "");

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_password, true);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        customDialog.setTextDialog(R.id.text5);

        // Selector background color
        LinearLayout layoutSelector = dialog.findViewById(R.id.layoutSelector);
        layoutSelector.setBackgroundResource(R.color.grey_800);

        TextView textEnabled = theme.setSelector(dialog, R.id.textEnabled);
        TextView textDisabled = theme.setSelector(dialog, R.id.textDisabled);
        EditText editPassword1 = dialog.findViewById(R.id.editPassword1);
        EditText editPassword2 = dialog.findViewById(R.id.editPassword2);
        EditText editEmailPassword = dialog.findViewById(R.id.editEmail);
        ImageView switchBiometric = dialog.findViewById(R.id.imageBiometric);

        Button
                buttonSave = customDialog.setButtonDialog(R.id.buttonSave),
                buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        /* Fill in the saved values */
        editPassword1.setText(password);
        // Both password boxes get the saved password, so pressing Save without editing passes the
        // match check in savePassword.
        editPassword2.setText(password);
        editEmailPassword.setText(emailPassword);

        setSwitch(switchBiometric, isPasswordBiometric);
        // Highlights Enabled or Disabled from the stored flag and sets whether the inputs are
        // editable; when the flag is false it also empties both password boxes.
        updateSelector(isPasswordEnabled, textEnabled, textDisabled, editPassword1, editPassword2, editEmailPassword, switchBiometric);

        // Hide Biometric button if the OS version is lower than Marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dialog.findViewById(R.id.layoutBiometric).setVisibility(View.GONE);
        }

        /* Set listeners */
        textEnabled.setOnClickListener(v -> enableSelector(textEnabled, textDisabled, editPassword1, editPassword2, editEmailPassword, switchBiometric, v));

        textDisabled.setOnClickListener(v -> updateSelector(false, textEnabled, textDisabled, editPassword1, editPassword2, editEmailPassword, switchBiometric));

        // The flag is flipped first; authenticateWithBiometric then checks it and may turn it back
        // off, and it always redraws the switch from the final value.
        switchBiometric.setOnClickListener(v -> {
            isPasswordBiometric = !isPasswordBiometric;
            authenticateWithBiometric(switchBiometric, editPassword1, editPassword2);
        });

        buttonSave.setOnClickListener(v -> savePassword(dialog, editPassword1, editPassword2, editEmailPassword));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Switches the selector to Enabled through updateSelector; the View argument is not read.
     */
    void enableSelector(TextView textEnabled, TextView textDisabled, EditText editPassword1, EditText editPassword2, EditText editEmail, ImageView switchBiometric, View v) {
        updateSelector(true, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric);
    }

    /**
     * Validates and stores the password settings, or clears them when the selector is on Disabled.
     * With protection enabled the password must be non-empty, contain no space and equal the
     * confirmation box. For example "ab cd" has its space at index 2, so indexOf returns 2, which
     * is above -1, and message_attention_08 is shown. Empty or spaced passwords return at once; a
     * mismatch shows message_attention_09 and leaves the dialog open.
     */
    private void savePassword(Dialog dialog, EditText editPassword1, EditText editPassword2, EditText editEmail) {
        String password = editPassword1.getText().toString();
        int position = password.indexOf(" ");

        if (isPasswordEnabled) {
            if (password.equals("")) {
                customDialog.showDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
                return;
            } else if (position > -1) {
                customDialog.showDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
                return;
            } else {
                if (password.equals(editPassword2.getText().toString())) {

                    // All four values go into one editor, so they are applied together.
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putBoolean("password_enabled", true);
                    editor.putBoolean("password_biometric", isPasswordBiometric);
                    editor.putString("password", password);
                    editor.putString("password_email", editEmail.getText().toString());
                    editor.apply();

                    // The confirmation text differs depending on whether biometric unlock was
                    // turned on.
                    int message = isPasswordBiometric ? R.string.biometric_message_02 : R.string.message_information_03;
                    customDialog.showDialog(message, "", R.layout.dialog_information);

                    dialog.dismiss();
                } else {
                    customDialog.showDialog(R.string.message_attention_09, "", R.layout.dialog_attention);
                }
            }
        }
        else {
            // Disabling clears the stored password and email as well as both flags.
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("password_enabled", false);
            editor.putBoolean("password_biometric", false);
            editor.putString("password", "");
            editor.putString("password_email", "");
            editor.apply();

            dialog.dismiss();
        }

        // Reached after a successful save, after a mismatch and after disabling; only the two
        // early returns above skip it.
        listenerIcon.updateIcon();
    }

    /**
     * Drives the Enabled/Disabled selector: sets whether the three inputs can be edited, records
     * the choice in isPasswordEnabled, and moves the highlight. Disabling also empties both
     * password boxes and turns biometric off, so enabling again starts from empty passwords with
     * the biometric switch off, while the email text is kept.
     */
    private void updateSelector(boolean isEnabled, TextView textEnabled, TextView textDisabled, EditText editPass1, EditText editPass2, EditText editEmail, ImageView imageBiometric) {
        editPass1.setEnabled(isEnabled);
        editPass2.setEnabled(isEnabled);
        editEmail.setEnabled(isEnabled);

        isPasswordEnabled = isEnabled;

        if (isEnabled) {
            textEnabled.setBackgroundResource(R.drawable.button_gradient_blue);
            textDisabled.setBackgroundResource(0);
            editPass1.requestFocus();
        }
        else {
            textEnabled.setBackgroundResource(0);
            textDisabled.setBackgroundResource(R.drawable.button_gradient_blue);
            editPass1.setText("");
            editPass2.setText("");
            setSwitch(imageBiometric,false);

            isPasswordBiometric = false;
        }
    }

    /**
     * Only checks anything when the flag was just turned on; turning it off skips straight to
     * redrawing the switch. Both password boxes must hold text, and BiometricManager must report
     * that weak biometric authentication is available. HW_UNAVAILABLE, NO_HARDWARE and
     * NONE_ENROLLED each show their own toast and turn the flag off, and empty password boxes show
     * biometric_message_01 and do the same.
     */
    private void authenticateWithBiometric(ImageView switchBiometric, EditText editPassword1, EditText editPassword2) {

        if (isPasswordBiometric) {
            if (!editPassword1.getText().toString().isEmpty() && !editPassword2.getText().toString().isEmpty()) {
                BiometricManager biometricManager = BiometricManager.from(context);
                // BIOMETRIC_WEAK accepts Class 2 biometrics or stronger, a lower bar than
                // BIOMETRIC_STRONG.
                switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        isPasswordBiometric = true;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        functions.toast(R.string.biometric_error_01);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        functions.toast(R.string.biometric_error_02);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        functions.toast(R.string.biometric_error_03);
                        isPasswordBiometric = false;
                        break;
                }
            }
            else {
                functions.toast(R.string.biometric_message_01);
                isPasswordBiometric = false;
            }
        }

        setSwitch(switchBiometric, isPasswordBiometric);
    }

    /* RATE APP */
    private void showDialogRateApp() {
        // Five star images are animated as the dialog opens; OK sends the user to the app's store
        // listing and Cancel only dismisses.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app, true);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);

        ImageView
                imageStar01 = dialog.findViewById(R.id.imageStar01),
                imageStar02 = dialog.findViewById(R.id.imageStar02),
                imageStar03 = dialog.findViewById(R.id.imageStar03),
                imageStar04 = dialog.findViewById(R.id.imageStar04),
                imageStar05 = dialog.findViewById(R.id.imageStar05);

        startAnimation(imageStar01, imageStar02, imageStar03, imageStar04, imageStar05);

        Button
                buttonOk = customDialog.setButtonDialog(R.id.buttonOk),
                buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setOnClickListener(v -> {
            try {
                // Tries the market scheme first; if no app handles it, ActivityNotFoundException
                // triggers a second attempt with a web address built from the same package value,
                // and the dialog is dismissed after either attempt.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + functions.getPackageApp())));
            }
            catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + functions.getPackageApp())));
            }

            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Loads a separate animation resource for each of the five stars and starts them all at once.
     */
    private void startAnimation(ImageView imageStar01, ImageView imageStar02, ImageView imageStar03, ImageView imageStar04, ImageView imageStar05) {
        imageStar01.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_01));
        imageStar02.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_02));
        imageStar03.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_03));
        imageStar04.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_04));
        imageStar05.startAnimation(AnimationUtils.loadAnimation(context, R.anim.start_animation_05));
    }

    /* ABOUT PRO */
    private void optionAboutPRO() {
        // Uses a bottom-in and fade-out transition instead of the sideways pair used by the other
        // screens.
        Intent intent = new Intent(context, ActivityLicensePurchase.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    /* NOTIFICATIONS */
    private void showDialogNotifications() {
        // Defaults used when nothing is stored: reminders on, at 20:30. The switch and arrows
        // change only the fields and the views; nothing is stored until Save, and Close drops the
        // edits.
        isNotificationEnabled = preferences.getBoolean("notifications_enabled", true);
        notificationHours = preferences.getInt("notification_hours", 20);
        notificationMinutes = preferences.getInt("notification_minutes", 30);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_notifications, true);

        RelativeLayout layoutTitle = dialog.findViewById(R.id.layoutTitle);
        LinearLayout layoutHours = dialog.findViewById(R.id.layoutHours);
        LinearLayout layoutMinutes = dialog.findViewById(R.id.layoutMinutes);

        layoutTitle.setBackgroundResource(theme.getBackgroundColor());
        layoutHours.setBackgroundResource(theme.getRowBackgroundResource());
        layoutMinutes.setBackgroundResource(theme.getRowBackgroundResource());

        ImageView
                imageSwitch = dialog.findViewById(R.id.imageSwitch),
                imageHoursUp = customDialog.setImageDialog(R.id.imageHoursUp),
                imageHoursDown = customDialog.setImageDialog(R.id.imageHoursDown),
                imageMinutesUp = customDialog.setImageDialog(R.id.imageMinutesUp),
                imageMinutesDown = customDialog.setImageDialog(R.id.imageMinutesDown);

        customDialog.setTextDialog(R.id.textPoints);
        customDialog.setTextDialog(R.id.textHrs);

        TextView
                textHours = customDialog.setTextDialog(R.id.textHours),
                textMinutes = customDialog.setTextDialog(R.id.textMinutes);

        Button
                buttonSave = customDialog.setButtonDialog(R.id.buttonSave),
                buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Hour and minute text is black while reminders are on and grey_500 while off; the same
        // pair is applied on opening and on every switch tap.
        int
                colorActive = theme.getColor(R.color.black),
                colorDisabled = theme.getColor(R.color.grey_500);

        if (isNotificationEnabled) {
            imageSwitch.setImageResource(R.drawable.switch_on_small);
            textHours.setTextColor(colorActive);
            textMinutes.setTextColor(colorActive);
        }
        else {
            imageSwitch.setImageResource(R.drawable.switch_off_small);
            textHours.setTextColor(colorDisabled);
            textMinutes.setTextColor(colorDisabled);
        }

        /* Set values in the TextViews */
        textHours.setText(functions.doubleDigit(notificationHours));
        textMinutes.setText(functions.doubleDigit(notificationMinutes));

        imageSwitch.setOnClickListener(v -> {
            isNotificationEnabled = !isNotificationEnabled;

            if (isNotificationEnabled) {
                imageSwitch.setImageResource(R.drawable.switch_on_small);
                textHours.setTextColor(colorActive);
                textMinutes.setTextColor(colorActive);
            }
            else {
                imageSwitch.setImageResource(R.drawable.switch_off_small);
                textHours.setTextColor(colorDisabled);
                textMinutes.setTextColor(colorDisabled);
            }
        });

        imageHoursUp.setOnClickListener(v -> {
            // Wraps upward, 22 to 23 to 0. Because the test is >= rather than ==, a stored value
            // above 23 also goes to 0 on the first press.
            notificationHours = notificationHours >= 23 ? 0 : notificationHours + 1;
            textHours.setText(functions.doubleDigit(notificationHours));
        });

        imageHoursDown.setOnClickListener(v -> {
            // Wraps downward, 1 to 0 to 23; a stored negative value also jumps to 23.
            notificationHours = notificationHours <= 0 ? 23 : notificationHours - 1;
            textHours.setText(functions.doubleDigit(notificationHours));
        });

        imageMinutesUp.setOnClickListener(v -> {
            // Minutes wrap the same way: up from 59 gives 0, and the down arrow below takes 0 to
            // 59.
            notificationMinutes = notificationMinutes >= 59 ? 0 : notificationMinutes + 1;
            textMinutes.setText(functions.doubleDigit(notificationMinutes));
        });

        imageMinutesDown.setOnClickListener(v -> {
            notificationMinutes = notificationMinutes <= 0 ? 59 : notificationMinutes - 1;
            textMinutes.setText(functions.doubleDigit(notificationMinutes));
        });

        buttonSave.setOnClickListener(v -> {
            // When enabled the alarm is set for the chosen time; when disabled the enabled flag is
            // written directly and the alarm is cancelled. In both cases save then receives the
            // time and the flag, so the chosen time is kept even while reminders are off.
            AlarmNotification alarmNotification = new AlarmNotification(context, true);

            if (isNotificationEnabled) {
                // Set Notification
                alarmNotification.set(notificationHours, notificationMinutes);
            }
            else {
                preferences.edit().putBoolean("notifications_enabled", false).apply();
                // Cancel Notification Alarm
                alarmNotification.cancel();
            }

            // Save notification time
            alarmNotification.save(notificationHours, notificationMinutes, isNotificationEnabled);
            dialog.dismiss();
        });

        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    /* DIALOG FOR TABLETS */
    private void showDialogDevelopment() {
        // Inflating with frameContainer as root attaches the contact layout straight into the
        // dialog, and HelpPages fills it; the title is set afterwards to title_contact.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet, false);

        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        ViewGroup frameContainer = dialog.findViewById(R.id.frameContainer);

        View view = activity.getLayoutInflater().inflate(R.layout.fragment_development, frameContainer);
        new HelpPages(activity).setDevelopment(view);

        titleDialog.setText(R.string.title_contact);

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    /* DEVELOPMENT ACTIVITY */
    private void startActivityDevelopment() {
        Intent intent = new Intent(context, ActivityDevelopment.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /* DIALOG FOR TABLETS */
    private void showDialogHelp() {
        // Same pattern as showDialogDevelopment, using the help layout and title_help.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet, false);

        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        ViewGroup frameContainer = dialog.findViewById(R.id.frameContainer);

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_help, frameContainer);

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        new HelpPages(activity).setHelp(view);

        titleDialog.setText(R.string.title_help);
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    private void startActivityDailyExpenses4() {
        Intent intent = new Intent(activity, ActivityDailyExpenses4.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void startActivityHelp() {
        Intent intent = new Intent(context, ActivityHelp.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void openLink(String url) {
        // Opens a web address in whatever app handles ACTION_VIEW; with none installed,
        // startActivity throws ActivityNotFoundException, which becomes a long toast instead of a
        // crash.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_attention_35, Toast.LENGTH_LONG).show();
        }
    }
}
