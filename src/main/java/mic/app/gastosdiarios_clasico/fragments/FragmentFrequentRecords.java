package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFrequentRecords;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterList;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.AdapterListCategories;
import mic.app.gastosdiarios_clasico.ads.InterstitialManager;
import mic.app.gastosdiarios_clasico.dialogs.DialogCalendar;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelCategories;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.MenuRecords;
import mic.app.gastosdiarios_clasico.utils.Scheduler;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Lists the rows of table_automatics and lets the user create, edit, delete and reactivate them.
 * Saving an enabled one generates its movements on a worker thread.
 */
public class FragmentFrequentRecords extends Fragment {

	private static final String TAG = "SCHEDULE_RECORDS";

	private Context context;
	private SharedPreferences preferences;
	private Theme theme;
	private CustomDialog customDialog;
	private Functions functions;
	private SetAnalytics analytics;
	private Scheduler scheduler;
	private Database database;
	private InterstitialManager interstitialManager;
	private AdapterFrequentRecords adapter;
	private Cursor cursor;

	// Constantes
	private static final int PERIOD_WEEKLY = 1;
	/**
	 * Period values are positions in R.array.frequent_list. showDialogFrequents stores the clicked
	 * position and getTextFrequent reads it back, so reordering that array changes stored
	 * meanings. Positions 0 and 2 have no constant here; updateDialog hides the "each" row for
	 * them.
	 */
	private static final int PERIOD_MONTHLY = 3;
	private static final int PERIOD_BIMONTHLY = 4;
	private static final int PERIOD_QUARTERLY = 5;
	private static final int PERIOD_BIANNUAL = 6;
	// Variables temporales de trabajo
	private int pointer; // id registro seleccionado
	private boolean isEnabled;
	private String sign;
	private String initialDate;
	private String finalDate;
	private String nextDate;
	private int period;
	private int repeat;
	private int each;
	private String code;
	private boolean success;
	private int createdRecords;
	// Cuadro de dialogo
	private TextView textTitle;
	private ImageButton imageIncome;
	private ImageButton imageExpense;
	private Button spinnerFrequent;
	private Button spinnerStartDate;
	private LinearLayout layoutEach;
	private Button spinnerRepeat;
	private Button spinnerEach;
	private EditText editAmount;
	private Button spinnerAccount;
	private Button spinnerCategory;
	private EditText editDetail;
	// Cuadro dialogo agregar operacion programada terminada (constantes)
	private boolean isMaximum;

	@Override public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// All helpers created in onCreateView are built with this context.
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Obtiene layout
		View view = inflater.inflate(R.layout.fragment_frequent_records, container, false);
		// Funciones globales
		functions = new Functions(context);
		scheduler = new Scheduler(context);
		customDialog = new CustomDialog(context);
		database = new Database(context);
		// -------------------------------------------------------------------------------------------------------
		// Instancia objetos
		preferences = functions.getSharedPreferences();
		// Clase tema
		theme = new Theme(context, view);
		// Layout principal
		theme.setLayoutMain(R.id.layoutMain);
		// Botón nueva operación
		theme.setButton(R.id.buttonNewOperation).setOnClickListener(v -> showDialogEdit(true));
		// Base de datos
		cursor = database.getCursorOrder("table_automatics", "*", "_id");
		// Lista de operaciones
		adapter = new AdapterFrequentRecords(context, cursor, database, functions);
		ListView listOperations = theme.setListView(R.id.listOperations);
		listOperations.setAdapter(adapter);
		// Clic en un item
		listOperations.setOnItemClickListener((parent, v, position, itemId) ->
				showDialogMenu(v, position, itemId));
		// Anuncios
		interstitialManager = new InterstitialManager(context);
		// Requested up front so it can be shown later by updateAdapter.
		interstitialManager.requestNewInterstitial(R.string.id_interstitial_frequent_records);
		return view;
	}

	@Override public void onResume() {
		super.onResume();
		// Analytics
		analytics = new SetAnalytics(context);
	}


	// -------------------------------------------------------------------------------------------------
	// Destrucción
	// -------------------------------------------------------------------------------------------------

	@Override public void onDestroy() {
		super.onDestroy();
		// Closes the most recent cursor assigned by updateAdapter.
		if (cursor != null) cursor.close();
	}

	// -------------------------------------------------------------------------------------------------
	// Menu
	// -------------------------------------------------------------------------------------------------

	private void showDialogMenu(View v, int row, long itemId) {
		// The adapter's item id becomes the row id used later by delete, deactivate, activate and
		// writeAutomatic.
		pointer = (int) itemId;
		// Construye un cuadro de dialogo utilizando un layout personalizado
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
		// Instancia un listview y la prepara
		List<ModelImageText> listActions = functions.getListActions(false);
		listActions.add(new ModelImageText(R.drawable.option_details,
				R.string.operations_menu_02));
		listActions.add(new ModelImageText(R.drawable.option_change_icon,
				R.string.operations_menu_03));
		ListView listView = customDialog.setListViewDialog(R.id.listView);
		AdapterImageText adapter = new AdapterImageText(context, functions.isTablet(), listActions,
				true);
		listView.setAdapter(adapter);
		// Itemclick
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// Edit, the created records and reactivate read the tapped operation from the shared
			// cursor, which the list may have moved to another row while binding it since the tap.
			cursor.moveToPosition(row);
			// The position indexes listActions as built above, so the OPERATION_* values must
			// follow that order. Adding or reordering entries changes which action runs.
			switch (position) {
				case OPERATION_EDIT:
					showDialogEdit(false);
					break;
				case OPERATION_DELETE:
					showDialogDelete(v);
					break;
				case OPERATION_RECORDS_VIEW:
					menuCreatedRecords();
					break;
				case OPERATION_RESET:
					showDialogReactivate();
					break;
			}
			dialog.dismiss();
		});
	}

	/**
	 * List positions in the menu built by showDialogMenu, not database values.
	 */
	private static final int OPERATION_EDIT = 0;
	private static final int OPERATION_DELETE = 1;
	private static final int OPERATION_RECORDS_VIEW = 2;
	private static final int OPERATION_RESET = 3;

	// -------------------------------------------------------------------------------------------------
	// Cuadro de dialogo editar operacion repetitiva
	// -------------------------------------------------------------------------------------------------

	private void showDialogEdit(boolean isNewRecord) {

		// Construye un cuadro de dialogo utilizando un layout personalizado
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_frequent_record, true);
		// Layout principal
		RelativeLayout layoutTitle = dialog.findViewById(R.id.layoutTitle);
		layoutTitle.setBackgroundResource(theme.getBackgroundColor());
		// Imagen switch
		ImageView switchActive = customDialog.setImageDialog(R.id.imageSwitch);
		// Titulo
		textTitle = customDialog.setTitleDialog(R.id.titleDialog);
		// Labels
		customDialog.setTextDialog(R.id.text1);
		customDialog.setTextDialog(R.id.text2);
		customDialog.setTextDialog(R.id.text3);
		customDialog.setTextDialog(R.id.text4);
		customDialog.setTextDialog(R.id.text5);
		customDialog.setTextDialog(R.id.text6);
		// Botones de selección
		imageIncome = dialog.findViewById(R.id.imageIncome);
		imageExpense = dialog.findViewById(R.id.imageExpense);
		// Layout 'Cada...'
		layoutEach = dialog.findViewById(R.id.layoutEach);
		// Spinners
		spinnerFrequent = customDialog.setSpinnerDialog(R.id.spinnerFrequent);
		spinnerStartDate = customDialog.setSpinnerDialog(R.id.spinnerStartDate);
		spinnerRepeat = customDialog.setSpinnerDialog(R.id.spinnerRepeat);
		spinnerEach = customDialog.setSpinnerDialog(R.id.spinnerEach);
		// Edit text
		editAmount = customDialog.setEditDialog(R.id.editAmount);
		spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
		spinnerCategory = customDialog.setSpinnerDialog(R.id.spinnerCategory);
		editDetail = customDialog.setEditDialog(R.id.editDetail);
		// Botones
		Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
		Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
		// Layout bloquea cuentas
		LinearLayout layoutAccount = dialog.findViewById(R.id.layoutAccount);
		// Without the PRO screen the account row is hidden, so the preselected account is kept.
		if (!functions.isScreenPRO()) layoutAccount.setVisibility(View.GONE);
		if (isNewRecord) {
			// Título de la nueva operación
			int newId = database.getLastId("table_automatics") + 1;
			String operationTitle = context.getString(R.string.operations_title) + " " + newId;
			textTitle.setText(operationTitle);
			// Obtiene la fecha actual
			initialDate = functions.getDate();
			// Obtiene la cuenta seleccionada
			int accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
			// With several or all accounts selected, the first selected account is used as the
			// default.
			if (accountSelection == SELECTION_MULTIPLE ||
					accountSelection == SELECTION_ALL_ACCOUNTS) {
				// Varias cuentas: toma la primera seleccionada
				accountName = database.getFirstSelectedAccount();
			} else {
				accountName = functions.getSelectedAccounts(database);
			}
			// Operación
			pointer = 0;
			isEnabled = false;
			sign = "-";
			period = PERIOD_MONTHLY;
			repeat = 0;
			// New records default to monthly on today's day of the month.
			each = functions.getDayInteger(initialDate);
			code = functions.createCode();
			nextDate = "";
			// Setea el item cada... con la fecha de hoy
			updateTextEach(initialDate);
			// Detalles
			spinnerCategory.setText(functions.getElementFromResource(0,
					R.array.categories_expense));
			editAmount.setText("");
			editDetail.setText("");
			spinnerCategory.setText(R.string.spinner_text);
		} else {
			// Muestra la info que se encuentra en la base de datos
			initialDate = getString("initial_date");
			accountName = getString("account");
			isEnabled = isEnabled();
			sign = getString("sign");
			period = getInteger("period");
			repeat = getInteger("repeat");
			each = getInteger("each");
			code = getString("code");
			nextDate = getString("next_date");
			// Amounts are shown rounded by functions.roundDouble.
			editAmount.setText(functions.roundDouble(database.getDouble(cursor, "amount")));
			editDetail.setText(getString("detail"));
			textTitle.setText(getString("title"));
			updateTextEach(each);
			spinnerCategory.setText(getString("category"));
		}
		// Actualiza los spinners
		spinnerFrequent.setText(getTextFrequent(period));
		spinnerRepeat.setText(getTextRepeat(repeat));
		spinnerStartDate.setText(functions.getDateToDisplay(initialDate));
		spinnerAccount.setText(accountName);
		// Botones switch
		setSwitch(switchActive, isEnabled);
		// Actualiza el cuadro de dialogo
		updateDialog();
		// Si se toca el switch para activar el programador...
		switchActive.setOnClickListener(v -> {
			isEnabled = !isEnabled;
			setSwitch(switchActive, isEnabled);
		});
		// Botones ingreso/egreso
		imageIncome.setOnClickListener(v -> {
			// Categories depend on the sign, so switching income or expense clears the chosen
			// category.
			sign = "+";
			spinnerCategory.setText(R.string.spinner_text);
			updateDialog();
		});
		imageExpense.setOnClickListener(v -> {
			sign = "-";
			spinnerCategory.setText(R.string.spinner_text);
			updateDialog();
		});
		// Menu cada...
		spinnerEach.setOnClickListener(v -> {
			// Other periods have no "each" choice, which matches updateDialog hiding that row.
			switch (period) {
				case PERIOD_WEEKLY:
					showDialogWeeks();
					break;
				case PERIOD_MONTHLY:
				case PERIOD_BIMONTHLY:
				case PERIOD_QUARTERLY:
				case PERIOD_BIANNUAL:
					showDialogDays();
					break;
			}
		});
		// Menu frecuencia
		spinnerFrequent.setOnClickListener(v -> showDialogFrequents());
		// Calendario
		spinnerStartDate.setOnClickListener(v -> showDialogCalendar());
		// Menu repeticiones
		spinnerRepeat.setOnClickListener(v -> showDialogRepetitions());
		// Menu seleccionar cuenta
		spinnerAccount.setOnClickListener(v -> showDialogAccounts());
		// Menu seleccionar categoria
		spinnerCategory.setOnClickListener(v -> showDialogCategories());
		// Botones
		buttonSave.setOnClickListener(v -> saveOperation(dialog));
		buttonCancel.setOnClickListener(v -> dialog.dismiss());
	}

	// -------------------------------------------------------------------------------------------------
	// Selector de fechas
	// -------------------------------------------------------------------------------------------------

	private void showDialogCalendar() {
		DialogCalendar dialog = DialogCalendar.newInstance(context, initialDate,
				dateSelected -> {
					// An empty result keeps the previous start date.
					if (!dateSelected.isEmpty()) {
						this.initialDate = dateSelected;
						spinnerStartDate.setText(functions.getDateToDisplay(dateSelected));
					}
				});
		dialog.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
	}

	private void setSwitch(ImageView imageSwitch, boolean active) {
		int image = active ? R.drawable.switch_on_small : R.drawable.switch_off_small;
		imageSwitch.setImageResource(image);
	}

	// -------------------------------------------------------------------------------------------------
	// Botones del cuadro de dialogo
	// -------------------------------------------------------------------------------------------------

	// Boton guardar
	private void saveOperation(Dialog dialog) {
		// Obtiene los elementos de texto
		String title = textTitle.getText().toString();
		String account = spinnerAccount.getText().toString();
		String category = spinnerCategory.getText().toString();
		String valueText = editAmount.getText().toString();
		double amount = functions.strToDouble(valueText);
		String detail = editDetail.getText().toString();
		// Verifica los datos
		boolean isValid = true;
		// Si el valor ingresado es cero...
		if (amount == 0 || valueText.isEmpty()) {
			isValid = false;
			customDialog.showDialog(R.string.message_attention_01, "",
					R.layout.dialog_attention);
		} else if (category.equals(context.getString(R.string.spinner_text))) {
			isValid = false;
			if (sign.equals("+")) {
				customDialog.showDialog(R.string.message_attention_11, "",
						R.layout.dialog_attention);
			} else {
				customDialog.showDialog(R.string.message_attention_02, "",
						R.layout.dialog_attention);
			}
		}
		// Si los datos son correctos...
		if (isValid) {
			// Analytics
			analytics.setTracker("new_frequent_record", "frequent_records");
			// Guarda la operacion programada
			nextDate = initialDate;
			Log.i(TAG, title + " > initialDate: " + initialDate + ", nextDate: " + nextDate);
			database.writeAutomatic(pointer, title, period, repeat, each, isEnabled,
					account, category, amount, sign, detail, code, initialDate, nextDate);
			// Movements are generated only for enabled operations. A disabled one is just stored.
			if (isEnabled) {
				// Ejecuta la operación
				startOperationOnBackground(code, initialDate, period, each, repeat);
			} else {
				functions.toast(R.string.message_toast_01);
			}
			// Actualiza el cursor y el adapter, luego lo muestra
			updateAdapter();
			dialog.dismiss();
		}
	}

	// -------------------------------------------------------------------------------------------------
	// Cuadro de dialogo confirmar operacion guardada
	// -------------------------------------------------------------------------------------------------

	private void showDialogSaved(String code, String finalDate, int movementsCant, int repeat) {
		// Construye un cuadro de dialogo a partir de un layout
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_operation_saved, false);
		// Elementos
		TextView text1 = customDialog.setTextDialog(R.id.textLine1);
		TextView text2 = customDialog.setTextDialog(R.id.textLine2);
		// Botones
		Button buttonView = customDialog.setButtonDialog(R.id.buttonViewRecords);
		Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
		// Titulo
		TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
		// Imagen
		ImageView imageView = dialog.findViewById(R.id.imageView);
		// Actualiza el titulo y la imagen con los datos
		updateTitle(code, titleDialog, imageView);
		isMaximum = false;
		// Actualiza la información del cuadro de dialogo
		if (movementsCant > 0) {
			// repeat 0 means forever and never reaches a maximum. For example, repeat 3 with 5
			// created movements shows 3 and the maximum text.
			if (movementsCant >= repeat && repeat != 0) {
				text1.setText(getMessage(repeat));
				text2.setText(R.string.operations_maximum);
				isMaximum = true;
			} else {
				text1.setText(getMessage(movementsCant));
				text2.setText(concatenate(finalDate, R.string.operations_next_record));
			}
		} else {
			// No se agregaron movimientos
			buttonView.setEnabled(false);
			text1.setText(R.string.operations_saved_not);
			text2.setText(concatenate(finalDate, R.string.operations_first_record));
		}

		// Boton ver movimientos creados
		buttonView.setOnClickListener(v -> {
			dialog.dismiss();
			showDialogCreatedRecords(code, finalDate);
		});
		// Boton ok
		buttonOk.setOnClickListener(v -> dialog.dismiss());
	}

	private void updateTitle(String code, TextView title, ImageView imageSign) {
		// Takes the first row with this code by _id. If none matches, the title and image keep
		// their layout defaults.
		Cursor cursorFind = database.getCursorWhere("table_automatics", "*", "code='" + code + "'",
				"_id");
		if (cursorFind.moveToFirst()) {
			String titleText = database.getString(cursorFind, "title");
			String sign = database.getString(cursorFind, "sign");
			title.setText(titleText);
			int imageResource = sign.equals("+") ? R.drawable.sign_big_income : R.drawable.
					sign_big_expense;
			imageSign.setImageResource(imageResource);
		}
		cursorFind.close();
	}

	/**
	 * The resource must contain "%1", which is replaced by the count. Without it, indexOf returns
	 * -1 and substring throws. For example, "Saved %1 records" with 4 becomes "Saved 4 records".
	 */
	private String getMessage(int movementsCant) {
		String baseText = context.getString(R.string.operations_saved);
		int pointer = baseText.indexOf("%1");
		String text1 = baseText.substring(0, pointer);
		String text2 = baseText.substring(pointer + 2);
		return text1 + movementsCant + text2;
	}

	private String concatenate(String nextDate, int resourceText) {
		String dateText = functions.getCompleteDate(nextDate);
		return context.getString(resourceText) + "\n" + dateText;
	}

	// -------------------------------------------------------------------------------------------------
	// Actualiza los spinners
	// -------------------------------------------------------------------------------------------------

	private void updateDialog() {
		// Botones
		if (sign.equals("+")) {
			imageIncome.setImageResource(R.drawable.circular_income);
			imageExpense.setImageResource(R.drawable.circular_expense_off);
		} else {
			imageIncome.setImageResource(R.drawable.circular_income_off);
			imageExpense.setImageResource(R.drawable.circular_expense);
		}
		// Oculta o muestra el spinner cada...
		switch (period) {
			case PERIOD_WEEKLY:
			case PERIOD_MONTHLY:
			case PERIOD_BIMONTHLY:
			case PERIOD_QUARTERLY:
			case PERIOD_BIANNUAL:
				layoutEach.setVisibility(View.VISIBLE);
				break;
			default:
				layoutEach.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * each is one-based. Weekly periods index week_days and all others index the 31-day list, so
	 * each 31 gives entry 30. Values outside the list show "?".
	 */
	private void updateTextEach(int each) {
		List<String> list;
		int pointer = each - 1;
		if (period == PERIOD_WEEKLY) list = functions.getListFromResource(R.array.week_days);
		else list = getDays();
		String text = (pointer >= 0 && pointer < list.size()) ? list.get(pointer) : "?";
		spinnerEach.setText(text);
	}

	/**
	 * Assumes the date text is laid out as two-digit day, separator, two-digit month, separator,
	 * four-digit year, so that characters 0-2, 3-5 and 6-10 hold day, month and year. Shorter
	 * strings leave the label and each unchanged. each is set to the day that the label shows.
	 */
	private void updateTextEach(String initialDate) {
		if (initialDate.length() >= 10) {
			int day = functions.strToInt(initialDate.substring(0, 2));
			// Calendar months are zero-based, so a month text of "03" becomes 2.
			int month = functions.strToInt(initialDate.substring(3, 5)) - 1;
			int year = functions.strToInt(initialDate.substring(6, 10));
			// Calendario
			if (period == PERIOD_WEEKLY) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, month, day);
				List<String> list = functions.getListFromResource(R.array.week_days);
				// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so entry 0 of week_days is the
				// label shown for Sunday.
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if (dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY) {
					spinnerEach.setText(list.get(dayOfWeek - 1));
					each = dayOfWeek;
				}
			} else {
				List<String> list = getDays();
				String initialText = context.getString(R.string.day) + " 1";
				// A day of 0 or less falls back to the "day 1" label.
				spinnerEach.setText((day > 0) ? list.get(day - 1) : initialText);
				each = Math.max(day, 1);
			}
		}
	}

	// -------------------------------------------------------------------------------------------------
	// Menu con la frecuencia
	// -------------------------------------------------------------------------------------------------

	// Construye el cuadro de diálogo con la lista de frecuencias
	private void showDialogFrequents() {
		String textCurrent = spinnerFrequent.getText().toString();
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
		List<String> list = functions.getListFromResource(R.array.frequent_list);
		ListView listView = functions.createListToChoose(dialog, textCurrent, list);
		listView.setOnItemClickListener((parent, v, position, itemId) -> {
			// The list position becomes the period directly, so it must line up with the PERIOD_*
			// constants.
			period = position;
			spinnerFrequent.setText(list.get(position));
			// Actualiza el spinner 'Cada...'
			updateTextEach(initialDate);
			updateDialog();
			dialog.dismiss();
		});
	}

	private String getTextFrequent(int pointer) {
		List<String> list = functions.getListFromResource(R.array.frequent_list);
		return list.get(pointer);
	}

	// -------------------------------------------------------------------------------------------------
	// Lista para elegir el día de la semana
	// -------------------------------------------------------------------------------------------------

	// Construye el cuadro de diálogo con la lista de días de la semana
	private void showDialogWeeks() {
		String textCurrent = spinnerEach.getText().toString();
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
		List<String> list = functions.getListFromResource(R.array.week_days);
		ListView listView = functions.createListToChoose(dialog, textCurrent, list);
		listView.setOnItemClickListener((parent, v, position, itemId) -> {
			each = position + 1;
			spinnerEach.setText(list.get(position));
			dialog.dismiss();
		});
	}

	// -------------------------------------------------------------------------------------------------
	// Lista para elegir el día del mes
	// -------------------------------------------------------------------------------------------------

	private List<String> getDays() {
		List<String> list = new ArrayList<>();
		// Always offers 31 days, whatever the month.
		for (int i = 1; i <= 31; i++) {
			list.add(context.getString(R.string.day) + " " + i);
		}
		return list;
	}

	// Construye el cuadro de diálogo con la lista de días del mes
	private void showDialogDays() {
		String textCurrent = spinnerEach.getText().toString();
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
		List<String> list = getDays();
		ListView listView = functions.createListToChoose(dialog, textCurrent, list);
		listView.setOnItemClickListener((parent, v, position, itemId) -> {
			each = position + 1;
			spinnerEach.setText(list.get(position));
			dialog.dismiss();
		});
	}

	// -------------------------------------------------------------------------------------------------
	// Lista que muestra la cantidad de veces que debe repetirse la operación
	// -------------------------------------------------------------------------------------------------

	private String getTextRepeat(int number) {
		// repeat must be between 0 and 50, or list.get throws.
		List<String> list = getRepetitions();
		return list.get(number);
	}

	/**
	 * Index 0 is "forever" and index n means n times, up to 50. The stored repeat is this index,
	 * so it equals the repetition count, and 0 means no limit.
	 */
	private List<String> getRepetitions() {
		List<String> list = new ArrayList<>();
		list.add(context.getString(R.string.forever));
		list.add("1 " + context.getString(R.string.time));
		for (int i = 2; i <= 50; i++) {
			list.add(i + " " + context.getString(R.string.times));
		}
		return list;
	}

	private void showDialogRepetitions() {
		final List<String> list = getRepetitions();
		String textCurrent = spinnerRepeat.getText().toString();
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
		ListView listView = functions.createListToChoose(dialog, textCurrent, list);
		listView.setOnItemClickListener((parent, v, position, itemId) -> {
			repeat = position;
			spinnerRepeat.setText(list.get(position));
			dialog.dismiss();
		});
	}

	// -------------------------------------------------------------------------------------------------
	// Lista para seleccionar la categoría de gasto o ingreso
	// -------------------------------------------------------------------------------------------------

	// Construye el cuadro de diálogo con la lista de categorias
	private void showDialogCategories() {
		String textCurrent = spinnerCategory.getText().toString();
		// Only categories matching the current sign and account are offered. An empty result opens
		// the create-categories dialog instead.
		List<ModelCategories> listCategories = database.getListRowCategories(textCurrent, sign,
				accountName, false);
		if (!listCategories.isEmpty()) {
			// Instancia un objeto para construir un cuadro de dialogo con un listview
			Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
			// Prepara la lista
			ListView listView = customDialog.setListViewDialog(R.id.listView);
			AdapterListCategories adapter = new AdapterListCategories(context,
					functions.isTablet(), listCategories);
			listView.setAdapter(adapter);
			// Itemclick
			listView.setOnItemClickListener((parent, v, position, id) -> {
				ModelCategories itemCategory = listCategories.get(position);
				spinnerCategory.setText(itemCategory.getCategory());
				dialog.dismiss();
			});
		} else {
			customDialog.showDialogCreateCategories(accountName);
		}
	}

	private String accountName;

	// -------------------------------------------------------------------------------------------------
	// Lista para seleccionar la cuenta asociada
	// -------------------------------------------------------------------------------------------------

	// Construye el cuadro de diálogo con la lista de cuentas
	private void showDialogAccounts() {
		List<ModelAccounts> listAccounts = database.getListRowAccounts(accountName);
		// Instancia un objeto de tipo CustomDialog
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
		// Prepara la lista
		ListView listView = customDialog.setListViewDialog(R.id.listView);
		AdapterListAccounts adapter = new AdapterListAccounts(context,
				functions.isTablet(), listAccounts);
		listView.setAdapter(adapter);
		// Itemclick
		listView.setOnItemClickListener((parent, v, position, id) -> {
			ModelAccounts itemAccount = listAccounts.get(position);
			accountName = itemAccount.getAccount();
			// Actualiza el spinner elegir la cuenta
			spinnerAccount.setText(accountName);
			// Obtiene la primera categoría del tipo de cuenta seleccionada
			String firstCategory = getFirstCategory();
			spinnerCategory.setText(firstCategory);
			dialog.dismiss();
		});
	}

	private String getFirstCategory() {
		String category = context.getString(R.string.spinner_text);
		List<String> listCategories = database.getCategories(accountName, sign);
		if (!listCategories.isEmpty()) {
			category = listCategories.get(0);
		} else {
			spinnerCategory.setText(R.string.spinner_text);
		}
		return category;
	}

	// -------------------------------------------------------------------------------------------------
	// Cuadro de dialogo borrar operación repetitiva
	// -------------------------------------------------------------------------------------------------

	private void showDialogDelete(View v) {
		// Crea el cuadro de dialogo utilizando el layout dialog_confirm
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
		// Elementos
		TextView text = customDialog.setTextDialog(R.id.textBody);
		Button button1 = customDialog.setButtonDialog(R.id.buttonOk);
		Button button2 = customDialog.setButtonDialog(R.id.buttonCancel);
		// Texto para mostrar en el cuadro de dialogo
		text.setText(R.string.message_question_05);
		// Texto de los botones
		button1.setText(R.string.button_yes);
		button2.setText(R.string.button_no);
		// Listeners
		button1.setOnClickListener(view -> {
			delete(v);
			dialog.dismiss();
		});
		button2.setOnClickListener(view -> dialog.dismiss());
	}

	private void delete(View view) {
		// Animación de Borrar
		int delay = functions.getAnimationDelay();
		Animation delete = AnimationUtils.loadAnimation(context, R.anim.delete);
		view.startAnimation(delete);
		// Borra la operación luego de la animación
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			// Borra el registro
			database.delete("table_automatics", "_id='" + pointer + "'");
			// Actualiza la lista
			updateAdapter();
			// Muestra una notificación
			functions.toast(R.string.message_toast_02);
		}, delay);
	}

	// -------------------------------------------------------------------------------------------------
	// Métodos get del cursor
	// -------------------------------------------------------------------------------------------------

	private boolean isEnabled() {
		return database.getBoolean(cursor, "enabled");
	}

	private int getInteger(String column) {
		return database.getInteger(cursor, column);
	}

	/**
	 * The three getters read whatever row the shared cursor is currently on; showDialogMenu moves
	 * it to the tapped row before each action.
	 */
	private String getString(String column) {
		return database.getString(cursor, column);
	}

	// -------------------------------------------------------------------------------------------------
	// Rutinas de base de datos
	// -------------------------------------------------------------------------------------------------

	private void updateAdapter() {
		// Replaces the cursor field, so onDestroy closes the latest cursor. Each refresh also
		// tries to show the interstitial requested in onCreateView.
		cursor = database.getCursorOrder("table_automatics", "*", "_id");
		adapter.changeCursor(cursor);
		// Muestra un anuncio intersticial
		interstitialManager.showInterstitial();
	}

	private Cursor getCursorMovements(String code) {
		return database.getCursorWhere("table_movements", "*", "code='" + code + "'", "date_idx");
	}

	// -------------------------------------------------------------------------------------------------
	// Menu movimientos creados
	// -------------------------------------------------------------------------------------------------

	private void menuCreatedRecords() {
		// Obtiene info desde la base de datos
		isEnabled = isEnabled();
		String code = getString("code");
		String nextDate = getString("next_date");
		isMaximum = false;
		int repeat = getInteger("repeat");
		int movementsCant = getInteger("counter");
		// Same rule as in showDialogSaved: a non-zero repeat that the counter has reached marks
		// the operation as finished.
		if (repeat != 0 && (movementsCant >= repeat)) isMaximum = true; // Fin de operación
		showDialogCreatedRecords(code, nextDate);
	}

	private void showDialogCreatedRecords(String code, String nextDate) {
		// Formato de moneda
		Currency currency = new Currency(context);
		// Lista de items (cursor)
		Cursor cursorMovements = getCursorMovements(code);
		AdapterList adapterList = new AdapterList(context, cursorMovements, database, functions,
				currency, TEXT_SMALL, false);
		// Inicializa el cuadro de diálogo
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_schedule, true);
		// Total
		TextView textTotal = customDialog.setTotalText(R.id.textTotal);
		double total = getTotal(cursorMovements);
		textTotal.setText(currency.format(total));
		// Lista
		ListView listView = customDialog.setListViewDialog(R.id.listSchedule);
		listView.setAdapter(adapterList);
		// Botones
		Button buttonDeleteCreatedRecords = customDialog.setButtonDialog(R.id.buttonDeleteAll);
		Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
		// Mensajes
		TextView textMessage = customDialog.setTextDialog(R.id.textInfo);
		boolean isEmpty = (cursorMovements.getCount() == 0);
		textMessage.setText(getInfoMessage(nextDate, isEmpty));
		buttonDeleteCreatedRecords.setEnabled(!isEmpty);
		// Itemclick
		listView.setOnItemClickListener((parent, view, posicion, id) -> {
			// Instancia menu registros creados
			MenuRecords menuRecords = new MenuRecords(context, adapterList);
			menuRecords.setValues(id, "*");
			menuRecords.setTotal(textTotal);
			menuRecords.showDialog(view);
		});
		// Listeners
		buttonDeleteCreatedRecords.setOnClickListener(v -> showDialogDeleteAllCreatedRecords(code,
				listView, buttonDeleteCreatedRecords, textTotal, textMessage));
		buttonClose.setOnClickListener(v -> dialog.dismiss());
		// However the dialog is dismissed, its cursors are closed, the one that delete-all put in
		// the list as well.
		dialog.setOnDismissListener(d -> {
			cursorMovements.close();
			((AdapterList) listView.getAdapter()).getCursor().close();
		});
	}

	/**
	 * Depends on the isEnabled and isMaximum fields, which the caller sets before this is reached.
	 */
	private String getInfoMessage(String nextDate, boolean cursorIsEmpty) {
		String text;
		if (isEnabled) { // Si la operación se encuentra activa...
			if (isMaximum) {
				text = context.getString(R.string.operations_maximum);
			} else {
				int message = cursorIsEmpty ? R.string.operations_first_record :
						R.string.operations_next_record;
				text = concatenate(nextDate, message);
			}
		} else {
			text = context.getString(R.string.operations_inactive);
		}
		return text;
	}

	/**
	 * Sums every amount in the cursor. An empty cursor gives 0. The cursor is rewound to the first
	 * row before it is returned.
	 */
	private double getTotal(Cursor cursorMovements) {
		double total = 0;
		if (cursorMovements.moveToFirst()) {
			do {
				total += database.getDouble(cursorMovements, "amount");
			} while (cursorMovements.moveToNext());
			cursorMovements.moveToFirst();
		}
		return total;
	}

	private void showDialogDeleteAllCreatedRecords(final String code, final ListView listView,
	                                               final Button buttonDeleteCreatedRecords,
	                                               final TextView textTotal,
	                                               final TextView textInfo) {
		// Inicializa el cuadro de diálogo
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
		// Elementos
		TextView text = customDialog.setTextDialog(R.id.textBody);
		Button button1 = customDialog.setButtonDialog(R.id.buttonOk);
		Button button2 = customDialog.setButtonDialog(R.id.buttonCancel);
		// Texto para mostrar en el cuadro de dialogo
		text.setText(R.string.message_question_16);
		// Texto de los botones
		button1.setText(R.string.button_yes);
		button2.setText(R.string.button_no);
		// Listeners
		button1.setOnClickListener(v -> {
			delete(code, listView, buttonDeleteCreatedRecords, textTotal);
			textInfo.setText(R.string.operations_inactive);
			dialog.dismiss();
		});
		button2.setOnClickListener(v -> dialog.dismiss());
	}

	private void delete(String code, ListView listView,
	                    Button buttonDeleteCreatedRecords, TextView textTotal) {
		// Borra los movimientos creados asociados a la operación repetitiva
		database.delete("table_movements", "code='" + code + "'");
		// Operación programada pasa a inactivo
		database.operationDeactivate(pointer);
		// Actualiza el total y la lista de items (cursor)
		Currency currency = new Currency(context);
		textTotal.setText(currency.format(0.0));
		Cursor movementsCursor = getCursorMovements(code);
		AdapterList adapterList = new AdapterList(context, movementsCursor, database, functions,
				currency, TEXT_SMALL, false);
		listView.setAdapter(adapterList);
		buttonDeleteCreatedRecords.setEnabled(false);
		// Actualiza el cursor
		updateAdapter();
	}

	// -------------------------------------------------------------------------------------------------
	// Cuadro de dialogo reactivar operación programada
	// -------------------------------------------------------------------------------------------------

	private void showDialogReactivate() {
		// Crea el cuadro de dialogo utilizando el layout dialog_confirm
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
		// Elementos
		TextView text = customDialog.setTextDialog(R.id.textBody);
		Button button1 = customDialog.setButtonDialog(R.id.buttonOk);
		Button button2 = customDialog.setButtonDialog(R.id.buttonCancel);
		// Texto para mostrar en el cuadro de dialogo
		text.setText(R.string.message_question_18);
		// Texto de los botones
		button1.setText(R.string.button_yes);
		button2.setText(R.string.button_no);
		// Listeners
		button1.setOnClickListener(v -> {
			// Reactiva la operación
			repeatOperationOnBackground();
			dialog.dismiss();
		});
		button2.setOnClickListener(v -> dialog.dismiss());
	}

	// -------------------------------------------------------------------------------------------------
	// Ejecuta la operación programada usando otro thread
	// -------------------------------------------------------------------------------------------------

	public void startOperationOnBackground(final String code, final String initialDate,
	                                       final int period, final int each, final int repeat) {
		ProgressDialog progress = ProgressDialog.show(context,
				context.getString(R.string.dialog_progress),
				context.getString(R.string.message_progress_02));
		// Cannot be cancelled, so the dialog stays up until the posted task dismisses it.
		progress.setCancelable(false); // Evita que se cierre con el botón del dispositivo
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Results go through the createdRecords, finalDate and success fields, which the posted
		// task then reads on the main thread.
		executor.execute(() -> {
			try {
				// runOne writes the movements. The count shown comes separately, from getMatches,
				// which uses only the dates and the period settings.
				scheduler.runOne(code);
				createdRecords = scheduler.getMatches(initialDate, period, each, repeat);
				// Obtiene la fecha donde concluye la operación
				finalDate = scheduler.getFinalDate(initialDate, period, each);
				Log.i(TAG, "createdRecords: " + createdRecords);
				success = true;
			} catch (RuntimeException e) {
				Log.i(TAG, "error: " + e.getMessage());
				success = false;
			}
			// Ejecuta código en el hilo principal
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				progress.dismiss(); // Cierra el diálogo de cargando...
				if (success) {
					functions.toast(R.string.message_toast_01);
					showDialogSaved(code, finalDate, createdRecords, repeat);
					updateAdapter(); // Actualiza la lista
				}
			});
		});
		executor.shutdown();
	}

	public void repeatOperationOnBackground() {
		ProgressDialog progress = ProgressDialog.show(context,
				context.getString(R.string.dialog_progress),
				context.getString(R.string.message_progress_02));
		progress.setCancelable(false); // Evita que se cierre con el botón del dispositivo
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			try {
				// Reads the shared cursor from the worker thread and overwrites the repeat, code
				// and isEnabled fields used by the dialogs.
				Log.i(TAG, "reactivate() - " + getString("title"));
				int period = getInteger("period");
				int each = getInteger("each");
				repeat = getInteger("repeat");
				String initialDate = getString("initial_date");
				code = getString("code"); // Código identificador de la operación
				isEnabled = true;
				// Borra los movimientos generados desde la operación repetitiva
				database.delete("table_movements", "code='" + code + "'");
				// Reactiva la operación desde su fecha inicial
				database.operationActivate(pointer, initialDate);
				// Vuelve a ejecutar la operación programada
				scheduler.runOne(code);
				createdRecords = scheduler.getMatches(initialDate, period, each, repeat);
				// Obtiene la fecha donde concluye la operación
				finalDate = scheduler.getFinalDate(initialDate, period, each);
				Log.i(TAG, "createdRecords: " + createdRecords);
				success = true;
			} catch (RuntimeException e) {
				Log.i(TAG, "error: " + e.getMessage());
				success = false;
			}
			// Ejecuta código en el hilo principal
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				progress.dismiss(); // Cierra el diálogo de cargando...
				if (success) {
					functions.toast(R.string.message_toast_01);
					// code and repeat here are the fields set in the worker above.
					showDialogSaved(code, finalDate, createdRecords, repeat);
					updateAdapter(); // Actualiza la lista
				}
			});
		});
		executor.shutdown();
	}

	// Modo visualización de la lista
	private static final int TEXT_SMALL = 0;

	// Cantidad de cuentas marcadas para ser mostradas
	private static final int SELECTION_ONE_ACCOUNT = 1; // Viene una cuenta seleccionada
	private static final int SELECTION_MULTIPLE = 2; // Hay varias cuentas seleccionadas
	private static final int SELECTION_ALL_ACCOUNTS = 3; // Todas las cuentas seleccionadas

}
