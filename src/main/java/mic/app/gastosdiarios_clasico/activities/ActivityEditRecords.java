/*
 * Edits a stored movement, or a copy of it, and writes it back to the database. onCreate builds
 * and themes the views, wires every click, starts the banner and then calls updateView. updateView
 * reads the "id" and "copy_record" extras, loads that row from table_movements into the fields and
 * widgets, or shows an error dialog that closes the screen. saveMovement later reads the widgets
 * together with the fields kept from the row, validates them and saves through updateTransfer or
 * writeMovement before finishing. Photo capture goes through CapturePhotos, whose permission and
 * picker results come back through onRequestPermissionsResult and onActivityResult.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.ads.BannerManager;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalculator;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.CapturePhotos;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelPhoto;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityEditRecords extends FragmentActivity {
    private final static String TAG = "ACTIVITY_EDIT_RECORDS";

    private CapturePhotos capture;
    private Database database;
    private CustomDialog customDialog;
    private Functions functions;
    private BannerManager bannerManager;
    private SharedPreferences preferences;

    private Button spinnerAccount, spinnerCategory, spinnerDate, spinnerTime, buttonCategories;
    private RelativeLayout relativeLayoutPhotos;
    private EditText editAmount, editDetail;
    private TextView textAdd;
    private ImageView imageAmount;

    /**
     * Values loaded from the row in updateView and reused by saveMovement; sign "+" marks income
     * and any other value expense, as setTypeAdd shows, while date changes only through the
     * calendar dialog.
     */
    private String account;
    private String category;
    private String sign;
    private String detail;
    private String date;
    private String isoCode;
    private String dateIdx;

    /**
     * Row key from the "id" extra; it stays 0 when the extra is missing and is set to 0 when
     * copying, and saveMovement passes it to writeMovement cast to int.
     */
    private long id;

    /**
     * Both flags come from the row; isTransfer locks the account, category and date spinners,
     * hides the photo buttons and sends saves through updateTransfer.
     */
    private boolean isTransfer;
    private boolean isConfirmed;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        //Inflate Layout
        setContentView(R.layout.activity_edit_records);
        //Initialize object
        capture = new CapturePhotos(this);
        database = new Database(this);
        customDialog = new CustomDialog(this);
        functions = new Functions(this);

        // Default account only; updateView replaces it with the row's account when the row is
        // found.
        account = getSelectedAccount();

        // Must be set before updateView runs, because setAccount and setTypeAdd write to these
        // preferences.
        preferences = functions.getSharedPreferences();

        View view = findViewById(android.R.id.content);
        Theme theme = new Theme(this, view);
        theme.setToolbarImage(R.id.imageTitle).setImageResource(theme.getImageToolBar());
        theme.setToolbarTitle(R.id.textTitle);

        relativeLayoutPhotos = findViewById(R.id.relativeLayoutPhotos);

        theme.setLayoutMain(R.id.layoutMain);
        theme.setScrollMain(R.id.scrollMain);
        textAdd = theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);
        theme.setTextView(R.id.text03);
        theme.setTextView(R.id.text04);

        FrameLayout layoutBanner = findViewById(R.id.layoutBanner);
        layoutBanner.setBackgroundResource(theme.getBackgroundColor());
        layoutBanner.setVisibility(View.GONE);
        ImageView imageCalculator = findViewById(R.id.imageCalculator);
        imageAmount = findViewById(R.id.imageAmount);
        imageAmount.setImageResource(R.drawable.cristal_add_expense);
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        spinnerDate = theme.setSpinner(R.id.spinnerDate);
        spinnerTime = theme.setSpinner(R.id.spinnerTime);
        // Photo views are bound here, before updateView calls capture.loadPhotos, which fills
        // them.
        capture.setPhotoViews(view);
        theme.setImageButton(R.id.buttonCamera).setOnClickListener(v -> capture.takePhotoFromCamera());

        theme.setImageButton(R.id.buttonGallery).setOnClickListener(v -> capture.takePhotoFromGallery());
        //Establecer evento click al icono de cerrar ventana
        ImageButton imageTitle = findViewById(R.id.imageTitle);
        //Event click
        imageTitle.setOnClickListener(v -> onBackPressed());
        //Event click to imageCalculator
        imageCalculator.setOnClickListener(v -> showDialogCalculator());
        //Event click to spinnerCategory
        spinnerCategory.setOnClickListener(v -> showDialogCategories());
        //Event click to spinnerAccounts
        spinnerAccount.setOnClickListener(v -> showDialogAccounts());
        //Establecer el evento click al Spinner DatePicker
        spinnerDate.setOnClickListener(v -> showDialogCalendar());
        //Establecer el evento click al Spinner TimePicker
        spinnerTime.setOnClickListener(v -> customDialog.showDialogTime(spinnerTime));
        //Initialize button
        buttonCategories = theme.setButton(R.id.buttonCategories);
        //Event click
        buttonCategories.setOnClickListener(v -> editCategories());
        //Initialize button save
        theme.setButton(R.id.buttonSave).setOnClickListener(v -> saveMovement());
        //Inicializar la clase para el Banner
        bannerManager = new BannerManager(this);
        // The banner layout was hidden above; the banner uses the id for this screen.
        bannerManager.initializeAdMob();
        bannerManager.setBanner(R.string.id_banner_edit);
        //Update view
        updateView();
    }

    /**
     * Fills the form from the movement named by the Intent, and turns the screen into a copy or a
     * locked transfer editor when the row asks for it.
     */
    private void updateView() {
        Intent intent = getIntent();
        //Recoger los datos pasados en el Intent
        boolean isCopyRecord = intent.getBooleanExtra("copy_record", false);

        // A missing extra gives 0, which fails the check below and leads to the error dialog.
        id = intent.getLongExtra("id", 0);

        String sqlId = "SELECT * FROM table_movements WHERE _id = '" + id + "'";
        Cursor cursor = database.getCursor(sqlId);

        Log.i(TAG, "id: " + id);

        // Both a non-positive id and an id with no matching row take the else branch; the cursor
        // is closed after either branch.
        if (id > 0L && cursor.moveToFirst()) {
            Currency currency = new Currency(this);

            Log.i(TAG, "sql: " + sqlId);

            category = database.getString(cursor, "category");
            account = database.getString(cursor, "account");
            double amount = database.getDouble(cursor, "amount");
            sign = database.getString(cursor, "sign");
            detail = database.getString(cursor, "detail");
            date = database.getString(cursor, "date");
            String timeApp = database.getString(cursor, "time");
            isoCode = database.getString(cursor, "iso_code");
            dateIdx = database.getString(cursor, "date_idx");
            isTransfer = database.getBoolean(cursor, "transfer");
            isConfirmed = database.getBoolean(cursor, "confirmed");

            int resAccount = database.getAccountIcon(account);
            int resIcon = database.getCategoryIcon(category, sign, account, isTransfer);
            // Photos are loaded before the copy check, so a copy starts with the same photo list
            // as the row it came from.
            List<ModelPhoto> listPhotos = getPhotos(cursor);

            capture.setPhotos(listPhotos);
            //Cargar las imágenes guardadas en la base de datos
            capture.loadPhotos();
            //Comprobar si debemos hacer la copia
            if (isCopyRecord) {
                //Asignar el valor cero a id
                id = 0;
                //Poner el título correspondiente
                ((TextView) findViewById(R.id.textTitle)).setText(sign.equals("+") ? R.string.dialog_copy_income : R.string.dialog_copy_expense);
            }
            //Comprobar si es una transferencia
            if (isTransfer) {
                //Ocultar el botón para añadir imágenes
                relativeLayoutPhotos.setVisibility(View.GONE);
                //Evento click al widget Spinner para categorías
                spinnerCategory.setOnClickListener(v -> showDialogMessage());
                //Evento click al widget Spinner para cuentas
                spinnerAccount.setOnClickListener(v -> showDialogMessage());
                //Evento click al widget Spinner para la fecha
                spinnerDate.setOnClickListener(v -> showDialogMessage());
            }
            //Actualizamos los widgets con los datos recuperados
            setAccount(account, resAccount);
            //Set category
            setCategory(category, resIcon, R.color.black);
            //Actualizar la ventana correspondiente al tipo de transacción
            setTypeAdd(sign, textAdd, imageAmount, buttonCategories);
            // setAccount above resets the category spinner to its placeholder, which is why
            // setCategory has to run after it; the account and category text set here repeats what
            // those calls already showed.
            editAmount.setText(currency.roundDouble(amount));
            spinnerAccount.setText(account);
            spinnerCategory.setText(category);
            editDetail.setText(detail);
            spinnerDate.setText(functions.getDateToDisplay(date));
            spinnerTime.setText(functions.getTimeToDisplay(timeApp));
        } else {
            // The dialog's only button finishes the activity, so nothing can be saved without a
            // loaded row.
            showDialogError();
        }
        cursor.close();
    }

    /**
     * Checks in order: a bad or zero amount, then the placeholder category, then text that is not
     * a number. Only when all pass does it save, show a toast and finish.
     */
    private void saveMovement() {
        boolean isToast = false;

        String defaultCategory = getString(R.string.spinner_category);
        String amount = editAmount.getText().toString();
        String timeToEng = functions.getTimeApp(spinnerTime.getText().toString());

        // The account and category come from the spinner text, so the last dialog selection or the
        // row's own values are what get saved.
        account = spinnerAccount.getText().toString();
        category = spinnerCategory.getText().toString();
        detail = editDetail.getText().toString();

        // An empty, negative or zero amount ("0.00" too) is rejected; text that is no number
        // reaches the number check.
        if (amount.equals("") || amount.contains("-")
                || (!functions.isNotValidDouble(amount) && functions.strToDouble(amount) == 0)) {
            customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
        } else if (category.equals(defaultCategory)) {
            customDialog.showDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
        } else if (functions.isNotValidDouble(amount)) {
            String comma = getString(R.string.message_attention_46);
            customDialog.showDialog(R.string.message_attention_01, comma, R.layout.dialog_attention);
        } else {
            isToast = true;
        }
        // Computed even when validation failed, but used only when isToast is true.
        String newAmount = functions.getFormattedValue(amount);
        if (isToast) {
            if (isTransfer) {
                // Transfers keep the stored date, date_idx and iso_code and save only amount,
                // detail and time; the spinner account and category and any photos are not passed.
                database.updateTransfer(newAmount, detail, date, timeToEng, dateIdx, isoCode);
                Log.i(TAG, "update transfer: " + dateIdx);
            } else {
                // A fresh date index is built from the current date and the time from the spinner.
                // Temporary photos are saved before getPhotoNames so the saved names include them;
                // the spinner text has already been turned back into stored form by getTimeApp.
                String uniqueDateIdx = database.getUniqueDateIdx(date, timeToEng);
                capture.saveTempPhotos();
                database.writeMovement((int) id, account, category, newAmount, sign, detail, date, timeToEng, uniqueDateIdx, capture.getPhotoNames(), "", isConfirmed, isTransfer);
            }
            functions.toast(R.string.message_toast_01);
            finish();
        }
    }

    /**
     * Splits the row's "picture" column with stringToList and wraps each entry in a ModelPhoto, so
     * an entry order change in the column changes display order.
     */
    private List<ModelPhoto> getPhotos(Cursor cursor) {
        String pictures = database.getString(cursor, "picture");
        List<String> listPhotos = functions.stringToList(pictures);
        List<ModelPhoto> photos = new ArrayList<>();
        for (String uri : listPhotos) {
            photos.add(new ModelPhoto(uri));
        }
        return photos;
    }

    /**
     * When the first selected account is the "all" entry, the first listed account is used, or the
     * cash name when no accounts exist.
     */
    private String getSelectedAccount() {
        String account = database.getFirstSelectedAccount();
        //Comprobar si el nombre de la cuenta es 'Todas'
        if (account.equals(getString(R.string.all))) {
            List<String> list = database.getListAccounts();
            //Obtener el nombre de la primera cuenta o la cuenta por defecto
            account = !list.isEmpty() ? list.get(0) : getString(R.string.cash);
        }
        return account;
    }

    private void showDialogAccounts() {
        // The list is built before the licence check; only licensed users get the picker, and
        // others see the licence dialog.
        List<ModelAccounts> listArray = database.getListRowAccounts(account);
        PurchaseManager purchaseManager = new PurchaseManager(this);
        if (purchaseManager.isLicensed()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterListAccounts(this, functions.isTablet(), listArray));
            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                ModelAccounts accounts = listArray.get(i);
                // The field is updated as well as the spinner, because showDialogCategories and
                // editCategories read the field to filter by account.
                account = accounts.getAccount();
                setAccount(accounts.getAccount(), accounts.getResource());
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogLicenseRequired();
        }
    }

    /**
     * Offers categories for the current sign and account, with the spinner text passed as the
     * current choice; an empty list leads to the create-categories dialog for that account
     * instead.
     */
    private void showDialogCategories() {
        String category = spinnerCategory.getText().toString();
        List<ModelCategories> categoriesList = database.getListRowCategories(category, sign, account, false);
        //Comprobar que la lista no esté vacía
        if (!categoriesList.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterListCategories(this, functions.isTablet(), categoriesList));
            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                ModelCategories categories = categoriesList.get(i);
                // Only the spinner changes here; saveMovement reads the category from the spinner
                // text.
                setCategory(categories.getCategory(), categories.getResource(), R.color.black);
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogCreateCategories(account);
        }
    }

    private void showDialogCalculator() {
        // The calculator opens with the amount text, and an empty result leaves the amount
        // unchanged.
        String textToDecode = editAmount.getText().toString();
        DialogCalculator dialog = DialogCalculator.newInstance(this, textToDecode, text -> {
            if (!text.isEmpty()) {
                editAmount.setText(text);
            }
        });
        //Mostrar la calculadora
        dialog.show(getSupportFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    private void showDialogCalendar() {
        // The calendar opens on the stored date; a non-empty result updates the field used when
        // saving as well as the displayed date.
        DialogCalendar dialog = DialogCalendar.newInstance(this, date, text -> {
            if (!text.isEmpty()) {
                date = text;
                spinnerDate.setText(functions.getDateToDisplay(date));
            }
        });
        //Mostrar el calendario
        dialog.show(getSupportFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    private void showDialogError() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, true);
        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        textLine1.setText(R.string.message_error_try_again);
        // The second line shows the id that failed to load, which is 0 when the extra was missing.
        textLine2.setText("id = " + id);
        // Initialize text button
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setText(R.string.button_close);
        // Event click button
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
    }

    private void showDialogMessage() {
        String message = getString(R.string.message_transfer_02);
        customDialog.showDialog(R.string.message_transfer_01, message, R.layout.dialog_attention);
    }

    private void setAccount(String text, int iconResource) {

        // The chosen account name is stored in "account_name", the account icon goes on the left
        // and a drop-down arrow on the right.
        preferences.edit().putString("account_name", text).apply();
        spinnerAccount.setText(text);

        spinnerAccount.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, R.drawable.down_simple, 0);
        //Resetear el widget spinnerCategory
        resetSpinnerCategory();
    }

    /**
     * Text and color are set first, so a missing icon resource only logs and leaves the text in
     * place.
     */
    private void setCategory(String text, int iconResource, int textColorResource) {
        spinnerCategory.setText(text);
        spinnerCategory.setTextColor(getResources().getColor(textColorResource));
        try {
            spinnerCategory.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, R.drawable.down_simple, 0);
        } catch (Resources.NotFoundException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    private void resetSpinnerCategory() {
        // The placeholder text matches defaultCategory in saveMovement, so saving is refused until
        // a category is picked again after an account change.
        setCategory(getString(R.string.spinner_category), R.drawable.category_empty, R.color.grey_600);
    }

    private void editCategories() {
        // ActivityEditCategories is opened with the current account name and the hide_tab_layout
        // flag stored in preferences beforehand.
        preferences.edit().putString("account_name", account).apply();
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        startActivity(new Intent(this, ActivityEditCategories.class));
        //Add transition between Activities
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * A sign of "+" sets the income button, image and label and stores 0 in
     * "fragment_categories_list"; any other sign gets the expense versions and 1.
     */
    private void setTypeAdd(String sign, TextView textView, ImageView imageView, Button button) {

        if (sign.equals("+")) {
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_income, 0, 0, 0);
            button.setText(R.string.dialog_categories_income);
            imageView.setImageResource(R.drawable.cristal_add_income);
            textView.setText(R.string.add_income);
            preferences.edit().putInt("fragment_categories_list", 0).apply();
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.categories_expense, 0, 0, 0);
            button.setText(R.string.dialog_categories_expense);
            imageView.setImageResource(R.drawable.cristal_add_expense);
            textView.setText(R.string.add_expense);
            preferences.edit().putInt("fragment_categories_list", 1).apply();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right transition runs on every back path, including the title icon and the
        // hardware key.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // The back key is sent through onBackPressed for the same transition; other keys do
        // nothing here and the method always returns false.
        if (key == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "requestCode: " + requestCode);
        // On denial, the permission dialog gets REQUEST_CAMERA or REQUEST_GALLERY, the same codes
        // onActivityResult handles. An empty grantResults is not treated as a denial and continues
        // to the intent.
        switch (requestCode) {
            case CapturePhotos.REQUEST_PERMISSION_CAMERA:
                //Permiso de cámara
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.showDialogPermission(CapturePhotos.REQUEST_CAMERA);
                } else {
                    // A grant, or an empty result, goes straight to the camera intent.
                    capture.dispatchIntentCamera();
                }
                break;
            case CapturePhotos.REQUEST_PERMISSION_GALLERY:
                //Permiso de galería
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    customDialog.showDialogPermission(CapturePhotos.REQUEST_GALLERY);
                } else {
                    // As with the camera, a grant or an empty result opens the gallery picker.
                    capture.dispatchIntentGallery();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult()");
        // Cancelled or failed results are ignored, and request codes other than the camera and
        // gallery ones are dropped.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CapturePhotos.REQUEST_CAMERA:
                    //Foto tomada con la cámara
                    capture.attendImageFromCamera();
                    break;
                case CapturePhotos.REQUEST_GALLERY:
                    //Imagen elegida de la galería
                    capture.attendImageFromGallery(data);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Actualizar el Banner
        bannerManager.setResume();
        // Banner resume and analytics both run on each return to the screen, not only on first
        // start.
        new SetAnalytics(this);
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause, mirroring onDestroy where it is destroyed
        // before super.onDestroy.
        bannerManager.setPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        //Metodo destroy para el Banner
        bannerManager.setDestroy();
        super.onDestroy();
    }
}
