package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios_clasico.activities.ActivityStore;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.models.ModelFragment;
import mic.app.gastosdiarios_clasico.utils.BalanceView;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Home menu screen. On a landscape tablet each section opens in R.id.frameContainer while this
 * menu stays and keeps the chosen entry highlighted. Elsewhere the section is added there and this
 * fragment is removed. The host activity must implement both listener interfaces.
 */
public class FragmentHome extends Fragment {

    //--------------------------------------------------------------------------- Constantes globales
    private static final String TAG = "FRAGMENT_HOME";

    /**
     * Section ids run from 1 to 10 and are used directly as indexes. listLayout.get(section - 1)
     * needs the addLayout calls in this same order. listTitles.get(section) needs the home entry
     * at index 0. Renumbering or reordering one of the three breaks the others.
     */
    private static final int FRAGMENT_ADD_INCOME = 1;
    private static final int FRAGMENT_ADD_EXPENSES = 2;
    private static final int FRAGMENT_MOVEMENT_LIST = 3;
    private static final int FRAGMENT_REPORTS_BY_DATE = 4;
    private static final int FRAGMENT_REPORTS_BY_CATEGORY = 5;
    private static final int FRAGMENT_AGENDA = 6;
    private static final int FRAGMENT_BUDGETS = 7;
    private static final int FRAGMENT_ACCOUNTS = 8;
    private static final int FRAGMENT_FREQUENT_RECORDS = 9;
    private static final int FRAGMENT_SETTINGS = 10;

    /**
     * Stored under the "account_selection" preference. It decides whether the account button shows
     * the account's own icon or the generic cards icon.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    //------------------------------------------------------------------------------ Variables

    private final List<ModelFragment> listTitles = new ArrayList<>();
    private final List<LinearLayout> listLayout = new ArrayList<>();

    private Activity activity;
    private Context context;
    private View view;
    private int currentFragment;

    private LinearLayout layoutAddIncome;
    private LinearLayout layoutAddExpenses;
    private LinearLayout layoutReportsByCategory;
    private LinearLayout layoutAgenda;
    private LinearLayout layoutBudgets;
    private LinearLayout layoutAccounts;
    private ImageButton imageCertificate;
    private AnimationDrawable animationDrawable;

    private RelativeLayout layoutMyBanner;

    //-------------------------------------------------------------------------------- Clases

    private CustomDialog customDialog;
    private Database database;
    private Functions functions;
    private BalanceView balanceView;
    private SharedPreferences preferences;
    private PurchaseManager purchaseManager;

    //------------------------------------------------------------------ Clases auxiliares

    private Button spinnerSelectedAccount;
    private Button buttonAccounts;
    private Button buttonAddIncome;
    private Button buttonAddExpenses;
    private Button buttonMovementList;
    private Button buttonReportsByDate;
    private Button buttonReportsByCategory;
    private Button buttonAgenda;
    private Button buttonBudgets;
    private Button buttonFrequentRecords;
    private Button buttonSettings;

    private String selectedAccount;

    //--------------------------------------------------------------------------- Clases Listener

    private OnChangeToolbarListener listenerToolbar;
    private OnChangeFragmentListener listenerFragment;

    //----------------------------------------------------------------------------------- Interfaces

    public interface OnChangeToolbarListener {
        void setToolBar(int idTitle, Boolean existMenu);
    }

    public interface OnChangeFragmentListener {
        void setFragment(int index);
    }

    //----------------------------------------------------------------------------------- onAttach

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException at attach time if the host does not implement the
        // interfaces.
        activity = (Activity) context;
        this.context = context;
        listenerToolbar = (OnChangeToolbarListener) context;
        listenerFragment = (OnChangeFragmentListener) context;
    }

    //---------------------------------------------------------------------------- Inicializar clases

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Framelayout.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        // Clases.
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        // Variables.
        preferences = functions.getSharedPreferences();
        purchaseManager = new PurchaseManager(context);
        Theme theme = new Theme(context, view);
        // The button and the selection must be ready before updateTextAccount runs below, because
        // it writes into spinnerSelectedAccount.
        selectedAccount = functions.getSelectedAccounts(database);
        // Layouts.
        layoutMyBanner = view.findViewById(R.id.layoutMyBanner);
        layoutMyBanner.setOnClickListener(view -> {
            startActivity(new Intent(activity, ActivityLicenseRegister.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });
        // Fondo de pantalla según el tema seleccionado.
        ScrollView layoutMain = view.findViewById(R.id.scrollMain);
        layoutMain.setBackgroundResource(theme.getBackgroundResource());
        // Buttons
        spinnerSelectedAccount = theme.setSpinner(R.id.spinnerSelectedAccount);
        buttonAddIncome = theme.setButton(R.id.buttonAddIncome);
        buttonAddExpenses = theme.setButton(R.id.buttonAddExpenses);
        buttonMovementList = theme.setButton(R.id.buttonMovementList);
        buttonAgenda = theme.setButton(R.id.buttonAgenda);
        buttonReportsByDate = theme.setButton(R.id.buttonReportsByDate);
        buttonReportsByCategory = theme.setButton(R.id.buttonReportsByCategory);
        buttonSettings = theme.setButton(R.id.buttonSettings);
        buttonAccounts = theme.setButton(R.id.buttonAccountBalances);
        buttonFrequentRecords = theme.setButton(R.id.buttonFrequentRecords);
        buttonBudgets= theme.setButton(R.id.buttonBudgets);
        // Listener de las opciones.
        spinnerSelectedAccount.setOnClickListener(view -> showDialogAccounts());
        buttonAddIncome.setOnClickListener(v -> displayFragment(FRAGMENT_ADD_INCOME));
        buttonAddExpenses.setOnClickListener(v -> displayFragment(FRAGMENT_ADD_EXPENSES));
        buttonMovementList.setOnClickListener(v -> displayFragment(FRAGMENT_MOVEMENT_LIST));
        buttonAgenda.setOnClickListener(view -> displayFragment(FRAGMENT_AGENDA));
        buttonReportsByDate.setOnClickListener(v -> displayFragment(FRAGMENT_REPORTS_BY_DATE));
        buttonReportsByCategory.setOnClickListener(v -> displayFragment(FRAGMENT_REPORTS_BY_CATEGORY));
        buttonSettings.setOnClickListener(v -> displayFragment(FRAGMENT_SETTINGS));
        buttonAccounts.setOnClickListener(v -> displayFragment(FRAGMENT_ACCOUNTS));
        buttonFrequentRecords.setOnClickListener(v -> displayFragment(FRAGMENT_FREQUENT_RECORDS));
        buttonBudgets.setOnClickListener(v -> displayFragment(FRAGMENT_BUDGETS));
        // Layouts para dibujar los submenu en dispositivos tabletas y vertical.
        layoutAddIncome = addLayout(R.id.layoutAddIncome);
        layoutAddExpenses = addLayout(R.id.layoutAddExpenses);
        addLayout(R.id.layoutMovementList);
        addLayout(R.id.layoutReportsByDate);
        layoutReportsByCategory = addLayout(R.id.layoutReportsByCategory);
        layoutAgenda = addLayout(R.id.layoutAgenda);
        layoutBudgets = addLayout(R.id.layoutBudgets);
        layoutAccounts = addLayout(R.id.layoutAccounts);
        addLayout(R.id.layoutFrequentRecords);
        addLayout(R.id.layoutSettings);
        // Asociar la imagen al drawable con la animación.
        animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.anime_button_pro);
        // Image
        imageCertificate = view.findViewById(R.id.imageCertificate);
        ImageButton imageStore = view.findViewById(R.id.imageStore);
        ImageButton imageAbout = view.findViewById(R.id.imageAbout);
        ImageButton imageQuit = view.findViewById(R.id.imageQuit);
        // Listener.
        imageCertificate.setOnClickListener(v -> showDialogChangeMode());
        imageStore.setOnClickListener(view -> startActivityIconStore());
        imageAbout.setOnClickListener(v -> customDialog.showDialogAbout());
        imageQuit.setOnClickListener(v -> showDialogExit());
        // Metodos
        setListTitles(); // Preparar los titulos de los fragment.
        updateTextAccount(selectedAccount);// Actualizar la cuenta actual.
        // Vista de los saldos.
        ViewGroup frameBalanceTop = view.findViewById(R.id.frameBalanceTop);
        ViewGroup frameBalanceBottom = view.findViewById(R.id.frameBalanceBottom);
        // Asignar a la vista global y mostrar el saldo.
        balanceView = new BalanceView(activity, context, frameBalanceTop, frameBalanceBottom);
        // Pintar los item que esten seleccionados en el layout.
        if (functions.isTabletLandscape()) {
            // Recuperar el valor de un int.
            currentFragment = preferences.getInt("current_fragment", 0);
            if (currentFragment >= FRAGMENT_ADD_INCOME &&
                currentFragment <= FRAGMENT_SETTINGS) {
                setActiveLayout(currentFragment);
            }
        }
        // Reiniciar los contadores de anuncios.
        resetAdsCounters();
        // Mostrar el dialog para recuperar los datos de la ultima copia de seguridad.
        showDialogRecoverBackupsOnDevice();
        return view;
    }

    //-------------------------------------------------------------------------------- onStart

    @Override
    public void onStart() {
        super.onStart();
        // Actualizar el modo de pantalla (Pro o simple).
        updateScreenMode();
        // Mostrar los contenedores del menu con una animacion.
        startHomeAnimation();
    }

    //-------------------------------------------------------------------------------- onResume

    @Override
    public void onResume() {
        super.onResume();

        String userEmail = new PurchaseManager(context).getUserEmail();
        boolean existPro = preferences.getBoolean("saved_on_server", false);

        // The banner is only ever made visible here. All conditions must hold: license package
        // present, no user email, not saved on server, and one of the listed license versions.
        if (functions.existPackageLicence() &&
                userEmail.isEmpty() &&
                !existPro &&
                (functions.licenseVersion("1.6.20") ||
                        functions.licenseVersion("1.6.21") ||
                        functions.licenseVersion("1.6.22") ||
                        functions.licenseVersion("1.6.23") ||
                        functions.licenseVersion("1.6.24") ||
                        functions.licenseVersion("1.6.25"))) {

            layoutMyBanner.setVisibility(View.VISIBLE);
        }

        Button buttonPro = view.findViewById(R.id.buttonGetPro);
        buttonPro.setOnClickListener(view -> startActivityProLicense());

        // Rechecked on every resume, so the purchase button disappears as soon as a license is
        // active after returning from the purchase screen.
        if (purchaseManager.isLicensed()) {
            buttonPro.setVisibility(View.GONE);
        } else {
            buttonPro.setVisibility(View.VISIBLE);
        }

        // Ocultar el teclado.
        hideKeyboard();
        // Configurar el toolbar.
        listenerToolbar.setToolBar(R.string.app_folder_old, true);
        // Analytics tracker.
        new SetAnalytics(context);
    }

    //----------------------------------------------------------------------------- Seleccionar cuentas

    private void showDialogAccounts() {
        // Without a license the account list never opens and the current selection stays as it is.
        if (purchaseManager.isLicensed()) {
            // Obtener la lista de cuentas.
            final List<ModelAccounts> listRowAccounts = functions.getListRowAccounts(database);
            // Construir el dialog.
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            final ListView listView = customDialog.setListViewDialog(R.id.listView);
            // Creamos un objeto del adaptador y le pasamos como parametro la lista
            // de cuentas que se va a mostrar en el spinner.
            AdapterListAccounts adapter = new AdapterListAccounts(context, functions.isTablet(), listRowAccounts);
            listView.setAdapter(adapter);
            // Listener.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // Cerrar el dialog.
                dialog.dismiss();
                // Seleccionar la ultima fila en el listview (Todas las cuentas).
                if (position == listRowAccounts.size() - 1) {
                    // El 3 corresponde a SELECTION_ALL_ACCOUNTS.
                    saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                    // Actualiza las cuentas para que todas esten seleccionadas.
                    database.selectAllAccounts();
                    // Actualizar la vista sin seleccionar una cuenta concreta.
                    setAccount("");
                }
                // Seleccionar la penultima fila en el listview (Selecion multiple).
                else if (position == listRowAccounts.size() - 2) {
                    // The multiple mode is saved before the dialog opens. The dialog cannot be
                    // cancelled, so the user leaves only through OK with at least one account
                    // selected.
                    saveAccountSelection(SELECTION_MULTIPLE);
                    // Mostrar un dialog para seleccionar multiples cuentas.
                    showDialogMultiSelection();
                }
                // Seleccionar una cuenta.
                else {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                    // Obtenemos la fila que selecciono el usuario.
                    ModelAccounts rowAccounts = listRowAccounts.get(position);
                    // Obtenemos el nombre de la cuenta.
                    String account = rowAccounts.getAccount();
                    // Seleccionar la cuenta en la base de datos.
                    setAccount(account);
                }

                // En tableta horizontal se recarga el fragment actual.
                if (functions.isTabletLandscape()) {
                    // If no section has been opened yet, currentFragment is 0. The host is still
                    // told setFragment(0), but no transaction is made.
                    displayFragment(currentFragment);
                }
            });
        } else {
            // Se requiere licencia para elegir otra cuenta.
            customDialog.showDialogLicenseRequired();
        }
    }

    /**
     * An empty name leaves the account selection in the database untouched and only refreshes the
     * label and balance. A name clears every selection and then selects just that account.
     */
    private void setAccount(String account) {
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            // Selecionar la cuenta a consultar.
            database.selectAccount(account);
        }
        // Obtener las cuentas seleccionadas.
        selectedAccount = functions.getSelectedAccounts(database);
        // Actualizar la vista del saldo.
        updateTextAccount(selectedAccount);
        balanceView.update();
    }

    public void updateBalance() {
        balanceView.update();
    }

    private void updateTextAccount(String account) {
        // Names at or above the limit are cut and get "...". For example, with a limit of 10,
        // "Credit card Visa" (16) shows "Credit car...". A name exactly 10 long also gets the
        // suffix.
        if (account.length() >= functions.getMaxLength()) {
            String shortAccount = account.substring(0, functions.getMaxLength()) + "...";
            spinnerSelectedAccount.setText(shortAccount);
        } else {
            spinnerSelectedAccount.setText(account);
        }

        int icon = database.getAccountIcon(account);
        // In multiple or all-accounts mode the icon of a single account would mislead, so the
        // generic cards icon replaces it.
        if (getAccountSelection() != SELECTION_ONE_ACCOUNT) {
            icon = R.drawable.acc_cards;
        }

        spinnerSelectedAccount.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.down_simple, 0);
    }

    private void saveAccountSelection(int selection) {
        // apply() writes asynchronously, but an in-memory read right after already sees the new
        // value.
        preferences.edit().putInt("account_selection", selection).apply();
    }

    private int getAccountSelection() {
        // Defaults to one-account mode when nothing has been saved yet.
        return preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
    }

    //---------------------------------------> Seleccionar multiple cuentas

    private void showDialogMultiSelection() {
        // Obtenemos el las cuentas.
        final List<ModelAccounts> listRowAccounts = database.getListRowAccounts(false, false);
        // Mostrar un dialog con multi opciones.
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_accounts, true);
        // Bind view añadiendo el tipo de fondo.
        final ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterListAccounts adapter = new AdapterListAccounts(context, functions.isTablet(), listRowAccounts);
        dialog.setCancelable(false);
        listView.setAdapter(adapter);
        // Opciones del listview
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Obtenemos el tipo de cuenta.
            ModelAccounts rowAccounts = listRowAccounts.get(position);
            // Obtenemos el nombre de la cuenta seleccionada.
            String account = rowAccounts.getAccount();
            // Each tap changes the selection in the database at once, not on OK. The row flag is
            // flipped too so the adapter redraws the check state.
            if (rowAccounts.isSelected()) {
                // Cambiamos la seleccion en la base de datos.
                database.unSelectAccount(account);
                // Cambiamos el icono que nos indica si esta seleccionado o no.
                rowAccounts.setSelected(false);
            } else {
                // Cambiamos la seleccion en la base de datos.
                database.selectAccount(account);
                // Cambiamos el icono que nos indica si esta seleccionado o no.
                rowAccounts.setSelected(true);
            }
            // Actualizamos el estado del listview
            listRowAccounts.set(position, rowAccounts);
            adapter.notifyDataSetChanged();
        });
        // Listener.
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> {
            // Obtenemos el listado de cuentas seleccionada.
            List<String> listSelectedAccounts = database.getListSelectedAccounts();

            // Closing with nothing selected is refused with a warning, and the dialog stays open.
            if (listSelectedAccounts.isEmpty()) {
                customDialog.showDialog(R.string.message_attention_37, "", R.layout.dialog_attention);

            // Si la lista de cuentas tiene solo un registro, se le cambiamos el estado
            // al preferences para usar este metodo para consultas.
            } else {
                // With exactly one selected account the mode goes back to single-account so the
                // icon matches. With two or more, the multiple mode saved earlier is kept.
                if (listSelectedAccounts.size() == 1) {
                    // Salvar el estado seleccionado. El 1 indica que la opcion es para
                    // seleccionar una cuenta.
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }
                // The empty name keeps the selection built in this dialog and only refreshes the
                // view.
                setAccount("");
                // Cerrar el dialog.
                dialog.dismiss();
            }
        });
    }

    //----------------------------------------------------------------------- Lanzar fragmen tablet

    private void displayFragment(int section) {
        // Actualizar el fragment para pasar el custom toolbar.
        listenerFragment.setFragment(section);

        // Validar si el fragment requiere licencia para mostrarse.
        Boolean licenseRequired = (section == FRAGMENT_ACCOUNTS) ||
                (section == FRAGMENT_BUDGETS) ||
                (section == FRAGMENT_REPORTS_BY_CATEGORY) ||
                (section == FRAGMENT_AGENDA);

        // El usuario utiliza la version free.
        if (!purchaseManager.isLicensed() && licenseRequired) {
            // Activar el dialog para informar al usuario que se requiere una licencia.
            customDialog.showDialogLicenseRequired();

        // Mostrar el formulario.
        } else {
            // Seleccionar el infragment.
            Fragment fragment = null;
            // Income and expense share FragmentAddRecord. They differ only by "edit_fragment",
            // which is 0 for income and 1 for expense and is written before the transaction is
            // committed.
            switch (section) {
                case FRAGMENT_ADD_INCOME:
                    fragment = new FragmentAddRecord();
                    preferences.edit().putInt("edit_fragment", 0).apply();
                    break;
                case FRAGMENT_ADD_EXPENSES:
                    fragment = new FragmentAddRecord();
                    preferences.edit().putInt("edit_fragment", 1).apply();
                    break;
                case FRAGMENT_MOVEMENT_LIST:
                    fragment = new FragmentMovementList();
                    break;
                case FRAGMENT_REPORTS_BY_DATE:
                    fragment = new FragmentReportByDate();
                    break;
                case FRAGMENT_REPORTS_BY_CATEGORY:
                    fragment = new FragmentReportByCategory();
                    break;
                case FRAGMENT_AGENDA:
                    fragment = new FragmentAgenda();
                    break;
                case FRAGMENT_BUDGETS:
                    fragment = new FragmentBudgets();
                    break;
                case FRAGMENT_ACCOUNTS:
                    fragment = new FragmentAccounts();
                    break;
                case FRAGMENT_FREQUENT_RECORDS:
                    fragment = new FragmentFrequentRecords();
                    break;
                case FRAGMENT_SETTINGS:
                    fragment = new FragmentSettings();
                    break;
            }
            // Actualizar la clase FragmenTransiction para asignar el nuevo fragment.
            if (section >= FRAGMENT_ADD_INCOME && section <= FRAGMENT_SETTINGS) {
                // Marcar con un color de fondo al seleccionar una opcion del menu.
                setActiveLayout(section);
                // Remembered both here and in preferences. The field lets an account change reload
                // the open section. The preference restores the highlight when the view is
                // rebuilt.
                currentFragment = section;
                // Salver en preferencias el ultimo fragment que estuvo activo.
                preferences.edit().putInt("current_fragment", section).apply();
                // Obtener la clase para manejar los paguinables.
                FragmentTransaction fragmentTransaction = Objects.requireNonNull(getParentFragmentManager()).beginTransaction();
                // Version para tableta, modo horizontal.
                if (functions.isTabletLandscape()) {
                    listenerToolbar.setToolBar(R.string.app_folder_old, true);
                    // Replace swaps only the section pane, and this menu fragment stays on screen.
                    fragmentTransaction.replace(R.id.frameContainer, fragment);
                }
                // Version para Smarphone.
                else {
                    // Obtenemos los datos.
                    ModelFragment modelFragment = listTitles.get(section);
                    // Actualizar el Toolbar con el titulo.
                    listenerToolbar.setToolBar(modelFragment.getTitle(), false);
                    // Cargar el fragment.
                    fragmentTransaction.add(R.id.frameContainer, fragment, modelFragment.getTag());
                    fragmentTransaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                    // On a phone the menu gives way completely to the section fragment.
                    fragmentTransaction.remove(this);
                    fragmentTransaction.show(fragment);
                }

                // Commits even after the activity state has been saved. In that case the change
                // may be lost if the activity is restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    //---------------------------------------------------------------------- Layout activo en el menu

    private void setActiveLayout(int section) {
        // Quitar el color de fondo anterior.
        for (int i = 0; i < listLayout.size(); i++) {
            // Clears every entry so that only one entry is ever highlighted.
            listLayout.get(i).setBackgroundColor(Color.TRANSPARENT);
        }
        // Pintar el menu con el tipo de color amarillo.
        LinearLayout layout = listLayout.get(section - 1);
        // Precondition: section is in 1..10, otherwise get() throws IndexOutOfBoundsException.
        layout.setBackgroundColor(Color.rgb(234, 165, 72));
    }

    /**
     * Registers the layout in listLayout in call order and starts it with no highlight.
     */
    private LinearLayout addLayout(int idLayout) {
        LinearLayout layout = view.findViewById(idLayout);
        layout.setBackgroundColor(Color.TRANSPARENT);
        listLayout.add(layout);

        return layout;
    }

    //------------------------------------------------------------------------ Animacion del layout

    private void startHomeAnimation() {
        Animation animTranLeftToRight_400 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_400);
        Animation animTranLeftToRight_350 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_350);
        Animation animTranLeftToRight_300 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_300);
        Animation animTranLeftToRight_250 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_250);
        Animation animTranLeftToRight_200 = AnimationUtils.loadAnimation(context, R.anim.button_left_to_right_200);
        Animation animTranRightToLeft_400 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_400);
        Animation animTranRightToLeft_350 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_350);
        Animation animTranRightToLeft_300 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_300);
        Animation animTranRightToLeft_250 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_250);
        Animation animTranRightToLeft_200 = AnimationUtils.loadAnimation(context, R.anim.button_right_to_left_200);
        // Start animation.
        buttonAddIncome.startAnimation(animTranLeftToRight_200);
        buttonAddExpenses.startAnimation(animTranRightToLeft_200);
        buttonMovementList.startAnimation(animTranLeftToRight_250);
        buttonReportsByDate.startAnimation(animTranRightToLeft_250);
        buttonAgenda.startAnimation(animTranLeftToRight_300);
        buttonReportsByCategory.startAnimation(animTranRightToLeft_300);
        buttonBudgets.startAnimation(animTranLeftToRight_350);
        buttonAccounts.startAnimation(animTranRightToLeft_350);
        buttonFrequentRecords.startAnimation(animTranLeftToRight_400);
        buttonSettings.startAnimation(animTranRightToLeft_400);

        Log.i(TAG, "Start home animation");
    }

    //--------------------------------------------------------------------------------------- Salir

    private void showDialogExit() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_exit);

        buttonOk.setOnClickListener(view -> {
            // Cerrar la base de datos.
            database.closeDatabase();
            // Cerrar el dialog.
            dialog.dismiss();
            // Destruir la activy
            activity.finish();
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    //---------------------------------------------------------------------------------- Cambiar modo

    private void showDialogChangeMode() {
        // The message depends on the current mode, so it asks about switching to the other one.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Si el mode Pro esta activo es por que se desea cambiar a modo simple.
        if (functions.isScreenPRO()) {
            textBody.setText(R.string.message_change_free_mode);
        } else {
            textBody.setText(R.string.message_change_pro_mode);
        }
        // Listener.
        buttonOk.setOnClickListener(view -> {
            changeScreenMode();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void changeScreenMode() {
        // The stored flag is flipped first, because updateScreenMode reads it back.
        functions.setScreenPRO(!functions.isScreenPRO());
        updateScreenMode();
    }

    private void updateScreenMode() {
        String account;
        if (functions.isScreenPRO()) {
            spinnerSelectedAccount.setVisibility(View.VISIBLE);
            imageCertificate.setImageResource(R.drawable.circular_button_pro);
        } else {
            // Simple mode works only on the cash account. If it exists, it becomes the one selected
            // account, which the balance and the add screen read. If it does not, the previous
            // selection stays.
            account = context.getString(R.string.cash);
            spinnerSelectedAccount.setVisibility(View.GONE);
            imageCertificate.setImageResource(R.drawable.circular_button_free);
            // Verificar si existe la cuenta en efectivo.
            if (database.existAccount(account)) {
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                setAccount(account);
            }
        }

        // Animacion si hay una licencia.
        if (purchaseManager.isLicensed() && !functions.isScreenPRO()) {
            // The animated drawable replaces the static free-mode image only when a license exists
            // and the screen is in simple mode.
            imageCertificate.setImageDrawable(animationDrawable);
            animationDrawable.start();
        }

        // These four entries are the ones displayFragment puts behind a license. Each copies the
        // size of the add income or add expense row beside it.
        changeLayoutHeight(layoutAgenda, layoutAddIncome);
        changeLayoutHeight(layoutReportsByCategory, layoutAddExpenses);
        changeLayoutHeight(layoutBudgets, layoutAddIncome);
        changeLayoutHeight(layoutAccounts, layoutAddExpenses);
    }

    /**
     * In pro mode layout1 copies layout2's height and margins. In simple mode it collapses to
     * height 0 with no margins, which hides the entry.
     */
    private void changeLayoutHeight(LinearLayout layout1, LinearLayout layout2) {
        // Obtener los parametros del layout seleccionado.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) layout1.getLayoutParams();
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) layout2.getLayoutParams();
        // Si el modo Pro esta activo se cambia el tamaño del botton.
        if (functions.isScreenPRO()) {
            params1.height = params2.height;
            params1.setMargins(params2.leftMargin, params2.topMargin, params2.rightMargin, params2.bottomMargin);
        } else {
            params1.height = 0;
            params1.setMargins(0, 0, 0, 0);
        }
        // Finalmente actualizar el tipo de parametros que tiene el layout.
        layout1.setLayoutParams(params1);
    }

    // El titulo de cada fragment y el TAG que se utiliza para definir cuando
    // esta activo.
    private void setListTitles() {
        // Index 0 is the home title, so index n matches FRAGMENT_* value n. The tag is what the
        // added fragment is registered under on a phone.
        listTitles.add(new ModelFragment(R.string.app_folder_old, TAG));
        listTitles.add(new ModelFragment(R.string.title_add_income, "FRAGMENT_ADD_INCOME"));
        listTitles.add(new ModelFragment(R.string.title_add_expense, "FRAGMENT_ADD_EXPENSE"));
        listTitles.add(new ModelFragment(R.string.title_movements, "FRAGMENT_MOVEMENT_LIST"));
        listTitles.add(new ModelFragment(R.string.title_report_by_date, "FRAGMENT_REPORT_BY_DATE"));
        listTitles.add(new ModelFragment(R.string.title_report_by_category, "FRAGMENT_REPORT_BY_CATEGORY"));
        listTitles.add(new ModelFragment(R.string.title_agenda, "FRAGMENT_AGENDA"));
        listTitles.add(new ModelFragment(R.string.title_budgets, "FRAGMENT_BUDGETS"));
        listTitles.add(new ModelFragment(R.string.title_accounts, "FRAGMENT_ACCOUNTS"));
        listTitles.add(new ModelFragment(R.string.title_frequent_records, "FRAGMENT_FREQUENT_RECORDS"));
        listTitles.add(new ModelFragment(R.string.title_settings, "FRAGMENT_SETTINGS"));
    }

    //-------------------------------------------------------------------------- Starte activities

    private void startActivityIconStore() {
        // Abrir la tienda de iconos.
        Intent intent = new Intent(context, ActivityStore.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    private void startActivityProLicense() {
        startActivity(new Intent(context, ActivityLicensePurchase.class));
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    //---------------------------------------------------------------------------- Ocultar el teclado

    private void hideKeyboard() {
        // Cerrar el teclado
        View view = activity.getCurrentFocus();
        // Nothing to hide when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    //------------------------------------------------------------------------ Resetear los anuncios

    private void resetAdsCounters() {
        // Inicializar el counter de anuncios intersticiales
        preferences.edit().putInt("interstitial_counter", 0).apply();
        // Interstitial state is cleared together with the counter, so no pending show flag
        // survives a rebuild.
        preferences.edit().putBoolean("interstitial_show", false).apply();
    }

    //-------------------------------------------------------------------- Recuperar datos copia backup

    private void showDialogRecoverBackupsOnDevice() {
        // Solo si no se marco el checkbox para no volver a mostrarlo.
        if (preferences.getBoolean("show_recover_data", true)) {
            // Obtener la clase para manejar los backups.
            BackupManager backupManager = new BackupManager(context);
            // Obtenemos la lista de copias de seguridad.
            List<ModelFileBackup> listFiles = backupManager.createListBackups(false);
            // Verificar que se haya hecho al menos una copia de seguridad y que
            // la tabla de movimientos este vacia.
            if (!listFiles.isEmpty() && database.isTableEmpty("table_movements")) {
                // Mostrar un dialog para recuperar los datos.
                Dialog dialog = customDialog.buildDialog(R.layout.dialog_recover_data, true);
                Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
                Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

                // CheckBox.
                CheckBox checkBox = customDialog.setCheckBoxDialog(R.id.checkDontShow);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        preferences.edit().putBoolean("show_recover_data", false).apply();
                    }
                });
                // Listener.
                // Restaurar la copia de seguridad.
                buttonOk.setOnClickListener(view -> {
                    // Always restores the first entry of the list returned by createListBackups.
                    String fileName = listFiles.get(0).getFileName();
                    // Restaurar la primera copia de seguridad de la lista.
                    if (backupManager.restoreBackup(fileName)) {
                        // Mostrar un mesaje informando al usuario.
                        functions.toast(R.string.message_information_02);
                        // Actualizar el balance de la base de datos.
                        balanceView.update();
                    }
                    // Cerrar el dialog.
                    dialog.dismiss();
                });
                // Cancelar.
                buttonCancel.setOnClickListener(v -> dialog.dismiss());
            }
        }
    }

    //----------------------------------------------------------------------------- ICONPACK Streaming

    private void showDialogIconPackStreaming() {
        boolean existPrometion = preferences.getBoolean("showed_dialog_streaming", false);
        boolean hasIcons = preferences.getBoolean("has_icons", false);

        if (!existPrometion && hasIcons) {
            // Salvar en el SharedPreference, para validar que ya se mostro el mensaje la primera vez
            preferences.edit().putBoolean("showed_dialog_streaming", true).apply();
            // Mostrar un dialog con la promocion
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_promotion, false);
            TextView textPromotion = customDialog.setTextDialog(R.id.text1);
            Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

            buttonClose.setOnClickListener(view -> {
                // Abrir la tienda de iconos.
                startActivityIconStore();
                // Close the dialog.
                dialog.dismiss();
            });
        }
    }
}
