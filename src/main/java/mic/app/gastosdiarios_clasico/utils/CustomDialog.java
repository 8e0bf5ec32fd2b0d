/*
 * Creates Dialog windows with a rounded white background at 90 percent of the screen width, and
 * applies theme colors to the views that callers fetch from them. buildDialog stores both the
 * dialog and a Theme bound to its window, and every set...Dialog helper works through that pair.
 * Calling a helper before buildDialog therefore throws a NullPointerException, and after another
 * build the helpers reach the newer dialog. The show... methods are ready-made dialogs built on
 * buildDialog; those that cast the context need an Activity.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityEditCategories;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.files.CapturePhotos;

/**
 * Builds themed dialogs. The last dialog built is the current one: the set...Dialog(id) helpers
 * find their views in it.
 */
public class CustomDialog {

    private final Context context;
    private final Functions functions;
    private Dialog dialog;
    private Theme theme;

    public CustomDialog(Context context) {
        this.context = context;
        this.functions = new Functions(context);
    }

    /**
     * Shows the layout in a new dialog and keeps it as the current one.
     */
    public Dialog buildDialog(int layout, boolean cancelOnTouchOutside) {
        dialog = new Dialog(context);
        // The title feature must be removed before setContentView, because requesting a window
        // feature after content is added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);

        Window window = Objects.requireNonNull(dialog.getWindow());
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(functions.getPix(8));
        window.setBackgroundDrawable(background);

        // The width is set after show; in integer math a 1080 px wide screen gives 1080 * 9 / 10 =
        // 972 px.
        dialog.show();
        int width = context.getResources().getDisplayMetrics().widthPixels;
        window.setLayout(width * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Theme is bound to the decor view, so it can find any view of the layout just set.
        theme = new Theme(context, window.getDecorView());
        return dialog;
    }

    public TextView setTextDialog(int id) {
        return theme.setTextView(id);
    }

    public TextView setTitleDialog(int id) {
        return theme.setHeaderText(id);
    }

    public Button setButtonDialog(int id) {
        return theme.setButton(id);
    }

    public Button setSpinnerDialog(int id) {
        return theme.setSpinner(id);
    }

    public ListView setListViewDialog(int id) {
        return theme.setListView(id);
    }

    public TextView setTotalText(int id) {
        return theme.setTotalText(id);
    }

    public EditText setEditDialog(int id) {
        return theme.setEditText(id);
    }

    /**
     * Images, check boxes and radio buttons are looked up directly in the current dialog, not
     * through Theme.
     */
    public ImageView setImageDialog(int id) {
        return dialog.findViewById(id);
    }

    public CheckBox setCheckBoxDialog(int id) {
        return compound(dialog.findViewById(id));
    }

    public RadioButton setRadioButtonDialog(int id) {
        return compound(dialog.findViewById(id));
    }

    /**
     * Generic, so one helper gives both CheckBox and RadioButton the theme's text color and accent
     * tint and returns the caller's own type.
     */
    private <T extends CompoundButton> T compound(T view) {
        view.setTextColor(theme.getTextColor());
        view.setButtonTintList(ColorStateList.valueOf(theme.getAccentColor()));
        return view;
    }

    /**
     * One-button message on dialog_attention or dialog_information.
     */
    public void showDialog(int title, String message, int layout) {
        // The local dialog is captured by the listener, so OK dismisses this dialog even if a
        // later build replaces the field.
        Dialog dialog = buildDialog(layout, true);
        setTextDialog(R.id.textLine1).setText(title);
        setTextDialog(R.id.textLine2).setText(message);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> dialog.dismiss());
    }

    public void showDialogAbout() {
        String message = functions.getAppNameAndVersion() + "\n" + context.getString(R.string.support_email);
        showDialog(R.string.dialog_about, message, R.layout.dialog_information);
    }

    /**
     * The rewarded video of the export and photo copies unlocks one action; here there is none, so
     * only the way to the license remains.
     */
    public void showDialogLicenseRequired() {
        Activity activity = (Activity) context;
        Dialog dialog = buildDialog(R.layout.dialog_license_require, false);
        // The returned views are not used; these two calls only apply the theme styling to the
        // message texts.
        setTextDialog(R.id.textMessage1);
        setTextDialog(R.id.textMessage2);
        // The video option is hidden, which leaves only the benefits link and the close button.
        dialog.findViewById(R.id.textWatchVideo).setVisibility(View.GONE);
        dialog.findViewById(R.id.textBenefits).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(context, ActivityLicensePurchase.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });
        setButtonDialog(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Offers to open the categories editor for the account (pref "account_name").
     */
    public void showDialogCreateCategories(String account) {
        Activity activity = (Activity) context;
        Dialog dialog = buildDialog(R.layout.dialog_confirm, true);
        String message = context.getString(R.string.title_categories) + ": " + account + "\n\n"
                + context.getString(R.string.settings_categories);
        setTextDialog(R.id.textBody).setText(message);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            // Both prefs are written before the editor starts: account_name gets this account and
            // hide_tab_layout is reset to false.
            functions.getSharedPreferences().edit()
                    .putString("account_name", account)
                    .putBoolean("hide_tab_layout", false)
                    .apply();
            dialog.dismiss();
            activity.startActivity(new Intent(context, ActivityEditCategories.class));
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });
        setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Explains a denied permission (1001 camera, 1002 gallery) and offers the app settings.
     */
    public void showDialogPermission(int requestCode) {
        Dialog dialog = buildDialog(R.layout.dialog_confirm, true);
        // Any request code other than CapturePhotos.REQUEST_CAMERA gets the gallery message.
        setTextDialog(R.id.textBody).setText(requestCode == CapturePhotos.REQUEST_CAMERA
                ? R.string.message_permission_camera : R.string.message_permission_gallery);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            // Opens the system details screen for this app's package, where the user can grant the
            // denied permission.
            context.startActivity(intent);
        });
        setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Time picker that writes the chosen time into target in display form.
     */
    public void showDialogTime(Button target) {
        // The parsing expects text from getTimeApp with two-digit hours at positions 0-1 and
        // minutes at 3-4, ending in "pm" for afternoon in 12-hour form; shorter text makes
        // substring throw.
        String time = functions.getTimeApp(target.getText().toString());
        int hour = functions.strToInt(time.substring(0, 2));
        int minute = functions.strToInt(time.substring(3, 5));
        boolean isPm = time.endsWith("pm");
        // Converts 12-hour to 24-hour time: 12:xx am becomes hour 0, 1-11 pm gain 12 (07:15 pm
        // becomes 19:15), and 12 pm stays 12.
        if (!isPm && hour == 12) hour = 0;
        if (isPm && hour != 12) hour += 12;

        // The picker follows the app's 24-hour setting, and the chosen hour and minute go back
        // into target formatted by getTime.
        new TimePickerDialog(context, (view, h, m) -> target.setText(functions.getTime(h, m)),
                hour, minute, functions.is24HoursMode()).show();
    }
}
