/*
 * Builds a spreadsheet-style export (XLS or CSV) from movement cursors or from rows that reports
 * and the agenda have already prepared, then lets the user pick a format and a destination in a
 * share dialog. Each public entry point fills the shared fields (format, from, title, fileName,
 * headers, listExport, listCSV), calls setFileExcel to derive the two file paths, and then opens
 * showDialogShare. Pressing Send writes the file into the temporary folder through wasFileCreated,
 * checks the license, and then either calls sendFile or offers a rewarded ad whose reward also
 * calls sendFile. sendFile routes the temporary file to the device folder, the mail server,
 * Dropbox, Drive or an app chooser. Format and destination choices are kept in SharedPreferences
 * through saveChanges, so the next export starts from them.
 */
package mic.app.gastosdiarios_clasico.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.ads.RewardedManager;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.google.DriveV3;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.server.ServerApi;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

public class FileShare {
    private static final String TAG = "FILE_SHARE";
    /**
     * These from codes are handed to FileXLS.create together with the temporary file; several
     * entry points share MOVEMENT_LIST because they export the same eight movement columns.
     */
    private static final int MOVEMENT_LIST = 0;
    private static final int REPORT_BY_CATEGORY = 1;
    private static final int REPORT_BY_DATE = 2;
    private static final int REPORT_BY_DATE_DAY = 3;
    private static final int AGENDA = 4;
    /**
     * Sent to DriveV3 as the drive_action extra when uploading.
     */
    private static final int UPLOAD_FILE = 0;
    private final Context context;
    private final Activity activity;
    private final Database database;
    private final Functions functions;
    private final CustomDialog customDialog;
    private final SharedPreferences preferences;
    private final File folderDocuments;
    private final File folderTemporary;
    private final FileManager fileManager;
    /**
     * Both files carry the same fileName: the export is always written to fileTemporary, and it is
     * copied to fileDocument only when sharing to the device.
     */
    private File fileDocument;
    private File fileTemporary;
    /**
     * Set to true by setFileExcel. It decides whether the format list offers XLS/CSV or
     * SQLITE/STRING, how a format change renames the file, and which preference key saveChanges
     * writes.
     */
    private boolean isFileToExport;
    private TextView textFileName;
    private TextView spinnerSendTo;
    private TextView spinnerFormat;
    private ImageView imageFormat;
    private ImageView imageShare;
    private String sendTo;
    private String fileName;
    private String format;
    private String subtitle;
    private String title;
    private List<String> listHeaders;
    /**
     * listCSV feeds createFileCSV as already formatted strings, while listExport feeds FileXLS
     * with numeric income and expense; both describe the same rows in the same order.
     */
    private List<String[]> listCSV;
    private List<ModelExport> listExport;
    private int from;
    /**
     * These values must match the order of the items in showDialogShareList, because a click
     * stores the clicked position directly into shareWay; position 4 ("others") matches no
     * constant and reaches the default branches.
     */
    private static final int SHARE_DEVICE = 0;
    private static final int SHARE_MAIL = 1;
    private static final int SHARE_DROPBOX = 2;
    private static final int SHARE_DRIVE = 3;
    private int shareWay;
    private final SetAnalytics analytics;

    /**
     * The context is cast to Activity, so it must be one; the activity is needed to run the
     * transition animations after starting the mail, Drive and license screens.
     */
    public FileShare(Context context) {
        this.listCSV = new ArrayList<>();
        this.listExport = new ArrayList<>();
        this.subtitle = "";
        this.context = context;
        this.activity = (Activity) context;
        this.database = new Database(context);
        this.functions = new Functions(context);
        this.customDialog = new CustomDialog(context);
        this.preferences = functions.getSharedPreferences();
        this.sendTo = preferences.getString("share_send_to", context.getString(R.string.device));
        this.shareWay = preferences.getInt("share_way", SHARE_DEVICE);
        this.fileManager = new FileManager(context);
        this.folderDocuments = fileManager.getFolderDocuments();
        this.folderTemporary = fileManager.getFolderTemporary();
        this.analytics = new SetAnalytics(context);
        // A stored destination of "Gmail" is shown under the current localized email label
        // instead; shareWay is read separately, so routing does not depend on this text.
        if (sendTo.equals("Gmail"))
            sendTo = context.getString(R.string.email);
    }

    /**
     * Exports every row of a movement cursor. The name is the list label, "_", a timestamp and the
     * lowercased format, e.g. ".xls". getListExport puts the cursor back at its starting position,
     * so getListCSV can walk it again from the first row. The lists must be filled before
     * setFileExcel and showDialogShare, because the dialog displays fileName and format right
     * away, and the file is built from these lists when Send is pressed.
     */
    public void setFileExcelFromMovementList(Cursor cursor) {
        this.format = preferences.getString("share_format", "XLS");
        this.from = MOVEMENT_LIST;
        this.title = context.getString(R.string.title_movements);
        this.fileName = context.getString(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = getHeaders();
        this.listExport = getListExport(cursor);
        this.listCSV = getListCSV(cursor);
        analytics.setTracker("file_from_list", "export_file_category");
        setFileExcel();
        showDialogShare();
    }

    /**
     * Type 0 builds a per-day layout: column 1 becomes category and a description column is
     * appended, giving ["", category, income, expense, description] with from REPORT_BY_DATE_DAY.
     * Any other type keeps ["", period, income, expense] with REPORT_BY_DATE.
     */
    public void setFileExcelFromReportByDate(String title, int type, List<String[]> listCSV, List<ModelExport> listExport) {
        List<String> listHeaders = new ArrayList<>(Arrays.asList("", getHeader(R.string.add_period), getHeader(R.string.add_income), getHeader(R.string.add_expense)));
        if (type != 0) {
            this.from = REPORT_BY_DATE;
        } else {
            listHeaders.set(1, getHeader(R.string.add_category));
            listHeaders.add(getHeader(R.string.add_description));
            this.from = REPORT_BY_DATE_DAY;
        }
        this.format = preferences.getString("share_format", "XLS");
        this.title = title;
        this.fileName = context.getString(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = listHeaders;
        this.listExport = listExport;
        this.listCSV = listCSV;
        analytics.setTracker("file_from_reports_by_date", "export_file_category");
        setFileExcel();
        showDialogShare();
    }

    /**
     * Category reports export three columns: a blank row-number column, category and amount.
     */
    public void setFileExcelFromReportByCategory(String title, List<String[]> listCSV, List<ModelExport> listExport) {
        this.format = preferences.getString("share_format", "XLS");
        this.from = REPORT_BY_CATEGORY;
        this.title = title;
        this.fileName = context.getString(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = new ArrayList<>(Arrays.asList("", getHeader(R.string.add_category), getHeader(R.string.add_amount)));
        this.listExport = listExport;
        this.listCSV = listCSV;
        analytics.setTracker("file_from_reports_by_category", "export_file_category");
        setFileExcel();
        showDialogShare();
    }

    /**
     * Only the agenda entry points set subtitle; the others keep whatever this instance last held,
     * which starts as "".
     */
    public void setFileExcelFromAgenda(String subtitle, List<String[]> listCSV, List<ModelExport> listExport) {
        this.format = preferences.getString("share_format", "XLS");
        this.from = AGENDA;
        this.title = context.getString(R.string.title_agenda);
        this.subtitle = subtitle;
        this.fileName = context.getString(R.string.month) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = new ArrayList<>(Arrays.asList(getHeader(R.string.day), getHeader(R.string.add_income), getHeader(R.string.add_expense), getHeader(R.string.add_balance)));
        this.listExport = listExport;
        this.listCSV = listCSV;
        analytics.setTracker("file_from_agenda", "export_file_category");
        setFileExcel();
        showDialogShare();
    }

    /**
     * Same export as the movement list, but it takes the agenda title with a detail suffix plus a
     * subtitle; the cursor is read twice, as in setFileExcelFromMovementList.
     */
    public void setFileExcelAgendaDetail1(String subtitle, Cursor cursor) {
        this.format = preferences.getString("share_format", "XLS");
        this.from = MOVEMENT_LIST;
        this.title = context.getString(R.string.title_agenda) + " (" + context.getString(R.string.detail) + ")";
        this.subtitle = subtitle;
        this.fileName = context.getString(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = getHeaders();
        this.listExport = getListExport(cursor);
        this.listCSV = getListCSV(cursor);
        analytics.setTracker("file_from_agenda_detail_1", "export_file_category");
        setFileExcel();
        showDialogShare();
    }

    /**
     * Same layout as setFileExcelAgendaDetail1, but the caller passes rows it has already built
     * instead of a cursor.
     */
    public void setFileExcelAgendaDetail2(String subtitle, List<String[]> listCSV, List<ModelExport> listExport) {
        this.format = preferences.getString("share_format", "XLS");
        this.from = MOVEMENT_LIST;
        this.title = context.getString(R.string.title_agenda) + " (" + context.getString(R.string.detail) + ")";
        this.subtitle = subtitle;
        this.fileName = context.getString(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = getHeaders();
        this.listExport = listExport;
        this.listCSV = listCSV;
        analytics.setTracker("file_from_agenda_detail_2", "export_file_category");
        setFileExcel();
        showDialogShare();
    }

    /**
     * Recomputes both paths from the current fileName, so it has to run again after any rename;
     * updateFileFormat does this in export mode.
     */
    private void setFileExcel() {
        fileDocument = new File(folderDocuments, fileName);
        fileTemporary = new File(folderTemporary, fileName);
        isFileToExport = true;
        // updateFileFormat calls this method for either format, so the MIME type follows it.
        preferences.edit().putString("file_mime_type", format.equals("CSV") ? "text/csv" : "application/vnd.ms-excel").apply();
    }

    /**
     * Eight columns. The first header is blank because that column holds the running row number
     * that getListCSV and getListExport write.
     */
    private List<String> getHeaders() {
        List<String> list = new ArrayList<>();
        list.add("");
        list.add(getHeader(R.string.add_date));
        list.add(getHeader(R.string.add_time));
        list.add(getHeader(R.string.add_account));
        list.add(getHeader(R.string.add_category));
        list.add(getHeader(R.string.add_income));
        list.add(getHeader(R.string.add_expense));
        list.add(getHeader(R.string.add_description));
        return list;
    }

    /**
     * Walks the cursor from its first row and builds one eight-field string row per movement:
     * counter, date, time, account, category, income, expense, detail. The amount is formatted by
     * Currency and placed in the income column only when sign is "+"; every other sign goes to
     * expense. For example, sign "-" with amount 12.5 fills field 6 and leaves field 5 "".
     */
    private List<String[]> getListCSV(Cursor cursor) {
        Currency currency = new Currency(context);
        List<String[]> list = new ArrayList<>();
        // Row numbers start at 1 and grow by one per row read.
        int i = 1;
        try {
            if (cursor.moveToFirst())
                do {
                    String sign = database.getString(cursor, "sign");
                    String amount = currency.format(database.getDouble(cursor, "amount"));
                    String[] array = {String.valueOf(i), database.getString(cursor, "date"), database.getString(cursor, "time"), database.getString(cursor, "account"), database.getString(cursor, "category"), "", "", database.getString(cursor, "detail")};
                    if (sign.equals("+"))
                        array[5] = amount;
                    else
                        array[6] = amount;
                    list.add(array);
                    i++;
                } while (cursor.moveToNext());
        } catch (StaleDataException | IllegalStateException e) {
            customDialog.showDialog(R.string.message_error_try_again, e.getMessage(), R.layout.dialog_attention);
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return list;
    }

    /**
     * Reads the same columns as getListCSV but keeps the raw doubles. Exactly one of income or
     * expense carries the amount, and the other stays 0, for FileXLS to lay out.
     */
    private List<ModelExport> getListExport(Cursor cursor) {
        List<ModelExport> list = new ArrayList<>();
        int i = 1;
        try {
            // Stored before moveToFirst so that the position can be restored after the walk.
            int position = cursor.getPosition();
            if (cursor.moveToFirst())
                do {
                    String date = database.getString(cursor, "date");
                    String time = database.getString(cursor, "time");
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    String sign = database.getString(cursor, "sign");
                    double amount = database.getDouble(cursor, "amount");
                    String detail = database.getString(cursor, "detail");
                    double income = 0, expense = 0;
                    if (sign.equals("+"))
                        income = amount;
                    else
                        expense = amount;
                    list.add(new ModelExport(i, date, time, account, category, detail, income, expense));
                    i++;
                } while (cursor.moveToNext());
            // restore the cursor to where it was before reading
            cursor.moveToPosition(position);
        } catch (StaleDataException | IllegalStateException e) {
            customDialog.showDialog(R.string.message_error_try_again, e.getMessage(), R.layout.dialog_attention);
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return list;
    }

    /**
     * Opens the share dialog with the current file name, format icon and destination icon. A
     * format outside the four names leaves the icon resource at 0. Tapping the destination or
     * format views opens picker dialogs that update the same fields in place.
     */
    private void showDialogShare() {
        int formatResource = 0;
        if (format.equals("XLS")) {
            formatResource = R.drawable.file_xls;
        }
        if (format.equals("CSV")) {
            formatResource = R.drawable.file_csv;
        }
        if (format.equals("SQLITE")) {
            formatResource = R.drawable.database;
        }
        if (format.equals("STRING")) {
            formatResource = R.drawable.file_string;
        }
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_share, true);
        this.customDialog.setTextDialog(R.id.text1);
        this.customDialog.setTextDialog(R.id.text2);
        this.customDialog.setTextDialog(R.id.text3);
        textFileName = dialog.findViewById(R.id.textFileName);
        spinnerSendTo = customDialog.setSpinnerDialog(R.id.spinnerSendTo);
        spinnerFormat = customDialog.setSpinnerDialog(R.id.spinnerFormat);
        imageFormat = dialog.findViewById(R.id.imageFile);
        imageShare = dialog.findViewById(R.id.imageShare);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        spinnerSendTo.setText(sendTo);
        spinnerFormat.setText(format);
        textFileName.setText(fileName);
        imageFormat.setImageResource(formatResource);
        imageShare.setImageResource(getShareResource());
        spinnerSendTo.setOnClickListener(view -> showDialogShareList());
        imageFormat.setOnClickListener(view -> showDialogFormats());
        spinnerFormat.setOnClickListener(view -> showDialogFormats());
        imageShare.setOnClickListener(view -> showDialogShareList());
        // The file is written only when Send is pressed, so it reflects any format change made in
        // the dialog. If writing fails, nothing is sent and a dialog has already reported the
        // problem. The share dialog is dismissed in every case.
        buttonSend.setOnClickListener(view -> {
            if (wasFileCreated()) {
                PurchaseManager purchaseManager = new PurchaseManager(context);
                // Unlicensed users get the license dialog. Its rewarded-ad path calls sendFile
                // later on the file that has already been written.
                if (purchaseManager.isLicensed()) {
                    sendFile();
                } else {
                    showDialogLicenseRequired();
                }
            }
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Export mode offers only XLS and CSV, and the other mode offers only SQLITE and STRING. The
     * picked text becomes the new format string that the rest of the class compares against.
     */
    private void showDialogFormats() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<ModelImageText> list = new ArrayList<>();
        if (!isFileToExport) {
            list.add(new ModelImageText("SQLITE", R.drawable.database));
            list.add(new ModelImageText("STRING", R.drawable.file_string));
        } else {
            list.add(new ModelImageText("XLS", R.drawable.file_xls));
            list.add(new ModelImageText("CSV", R.drawable.file_csv));
        }
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, false));
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            ModelImageText imageText = list.get(position);
            updateFileFormat(imageText.getText(), imageText.getResource());
            dialog.dismiss();
        });
    }

    /**
     * In export mode the text up to and including the last dot is kept and only the extension
     * changes, e.g. "Report_123.xls" becomes "Report_123.csv", and setFileExcel also updates the
     * paths and the stored MIME type. Otherwise the name is fixed to "database." plus the format,
     * e.g. "database.sqlite", and the paths are rebuilt here. The visible fields are refreshed and
     * the choice is persisted.
     */
    private void updateFileFormat(String format, int resource) {
        this.format = format;
        if (isFileToExport) {
            this.fileName = fileName.substring(0, fileName.lastIndexOf('.') + 1) + this.format.toLowerCase();
            setFileExcel();
        } else {
            this.fileName = "database." + this.format.toLowerCase();
            this.fileDocument = new File(folderDocuments, fileName);
            this.fileTemporary = new File(folderTemporary, fileName);
        }
        textFileName.setText(fileName);
        spinnerFormat.setText(this.format);
        imageFormat.setImageResource(resource);
        saveChanges();
    }

    /**
     * Lists five destinations whose order maps onto the SHARE_* constants. The label text is kept
     * in sendTo only for display and preferences, while the position in shareWay decides the route
     * in sendFile.
     */
    private void showDialogShareList() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(context.getString(R.string.device), R.drawable.cellphone_medium));
        list.add(new ModelImageText(context.getString(R.string.email), R.drawable.email_medium));
        list.add(new ModelImageText(context.getString(R.string.dropbox), R.drawable.dropbox_medium));
        list.add(new ModelImageText(context.getString(R.string.drive), R.drawable.drive_medium));
        list.add(new ModelImageText(context.getString(R.string.others), R.drawable.question_medium));
        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, false));
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            shareWay = position;
            ModelImageText imageText = list.get(position);
            imageShare.setImageResource(imageText.getResource());
            sendTo = imageText.getText();
            spinnerSendTo.setText(sendTo);
            saveChanges();
            dialog.dismiss();
        });
    }

    /**
     * The format is saved under share_format in export mode and under backup_format otherwise, so
     * export and backup choices are remembered apart; the file name, destination label and route
     * are saved as well.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("share_file_name", fileName);
        editor.putString("share_send_to", sendTo);
        editor.putInt("share_way", shareWay);
        editor.putString(isFileToExport ? "share_format" : "backup_format", format);
        editor.apply();
    }

    /**
     * Picks the large destination icon for the dialog; shareWay 4 ("others") or any unknown value
     * shows the question icon.
     */
    private int getShareResource() {
        switch (shareWay) {
            case SHARE_DEVICE:
                return R.drawable.cellphone;
            case SHARE_MAIL:
                return R.drawable.email_big;
            case SHARE_DROPBOX:
                return R.drawable.dropbox;
            case SHARE_DRIVE:
                return R.drawable.drive;
            default:
                return R.drawable.icon_question;
        }
    }

    /**
     * Assumes wasFileCreated has already written fileTemporary. The default case (the "others"
     * choice) hands only the file name to AppChooser.
     */
    private void sendFile() {
        switch (shareWay) {
            case SHARE_DEVICE:
                saveTempFile();
                break;
            case SHARE_MAIL:
                sendMailByServer();
                break;
            case SHARE_DROPBOX:
                uploadToDropbox();
                break;
            case SHARE_DRIVE:
                uploadToDrive();
                break;
            default:
                new AppChooser(context).open(fileName);
        }
    }

    /**
     * Copies the temporary file into the documents folder, then shows a success or an attention
     * dialog, each with the destination path.
     */
    private void saveTempFile() {
        analytics.setTracker("cellphone", "export_file_to");
        if (fileManager.copyFile(fileTemporary, fileDocument)) {
            customDialog.showDialog(R.string.message_information_04, fileDocument.toString(), R.layout.dialog_information);
        } else {
            customDialog.showDialog(R.string.message_attention_21, fileDocument.toString(), R.layout.dialog_attention);
        }
    }

    /**
     * Returns false as soon as a folder check fails, after showing the reason. mkdir creates only
     * the last folder level, so it fails when the parent is missing. In export mode only XLS or
     * CSV produce a file; in the other mode only STRING does, and SQLITE returns true without
     * writing anything here.
     */
    private boolean wasFileCreated() {
        boolean wasFileCreated = true;
        if (isFileToExport) {
            // An existing but read-only documents folder is reported with its own message,
            // separate from a folder that cannot be created.
            if (folderDocuments.exists() && !folderDocuments.canWrite()) {
                customDialog.showDialog(R.string.message_attention_07, context.getString(R.string.message_information_18), R.layout.dialog_attention);
                return false;
            }
            if (!folderDocuments.exists() && !folderDocuments.mkdir()) {
                customDialog.showDialog(R.string.message_attention_05, folderDocuments.getAbsolutePath(), R.layout.dialog_attention);
                return false;
            }
            if (!folderTemporary.exists() && !folderTemporary.mkdir()) {
                customDialog.showDialog(R.string.message_attention_05, folderTemporary.getAbsolutePath(), R.layout.dialog_attention);
                return false;
            }
            if (format.equals("XLS")) {
                wasFileCreated = new FileXLS(context, title, subtitle, listExport, listHeaders).create(fileTemporary, from);
            }
            if (format.equals("CSV")) {
                wasFileCreated = createFileCSV();
            }
        } else if (format.equals("STRING")) {
            wasFileCreated = createFileString();
        }
        return wasFileCreated;
    }

    /**
     * Dumps a fixed set of nine tables into one UTF-8 text file. If createNewFile returns false
     * because the file already exists, nothing is written and the method still returns true. Only
     * an IOException makes it show a dialog and return false.
     */
    private boolean createFileString() {
        Log.i(TAG, "createFileString()");
        try {
            if (fileTemporary.createNewFile()) {
                FileOutputStream fileOutputStream = new FileOutputStream(fileTemporary);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, Charset.forName("UTF-8"));
                List<String> listTables = new ArrayList<>();
                listTables.add("table_accounts");
                listTables.add("table_automatics");
                listTables.add("table_budgets");
                listTables.add("table_cardviews");
                listTables.add("table_categories");
                listTables.add("table_currencies");
                listTables.add("table_movements");
                listTables.add("table_preferences");
                listTables.add("table_records");
                for (int i = 0; i < listTables.size(); i++) {
                    String tableName = listTables.get(i);
                    Log.i(TAG, "[" + tableName + "]");
                    // Four tables get a fixed sort order, so their output is stable; the other
                    // tables come out in whatever order the query returns.
                    String sql = "SELECT * FROM " + tableName;
                    if (tableName.equals("table_accounts"))
                        sql += " ORDER BY account";
                    if (tableName.equals("table_categories"))
                        sql += " ORDER BY category";
                    if (tableName.equals("table_currencies"))
                        sql += " ORDER BY iso_code";
                    if (tableName.equals("table_movements"))
                        sql += " ORDER BY date_idx";
                    Cursor cursor = database.getCursor(sql);
                    String columnNames = getColumnNames(cursor);
                    // Each table becomes a section: a header like "[table_accounts=col1;col2]",
                    // one ";"-separated line per row, then "[end]" and a blank line, all with CRLF
                    // line endings.
                    outputStreamWriter.append("[" + tableName + "=" + columnNames + "]").append("\r\n");
                    if (cursor.moveToFirst()) {
                        do {
                            outputStreamWriter.append(getLine(cursor));
                            outputStreamWriter.append("\r\n");
                        } while (cursor.moveToNext());
                    }
                    outputStreamWriter.append("[end]");
                    outputStreamWriter.append("\r\n").append("\r\n");
                    // Each table's cursor is closed after its section, so only one is open at a
                    // time.
                    cursor.close();
                }
                outputStreamWriter.flush();
                outputStreamWriter.close();
                fileOutputStream.close();
            }
            return true;
        } catch (IOException e) {
            customDialog.showDialog(R.string.message_attention_21, fileName, R.layout.dialog_attention);
        }
        return false;
    }

    /**
     * Joins the column names with ";" and drops the final separator, e.g. "_id;account;" becomes
     * "_id;account".
     */
    private String getColumnNames(Cursor cursor) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            stringBuilder.append(cursor.getColumnName(i)).append(";");
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Builds one ";"-separated line for the current row. Float columns are read again through
     * getDouble so that String.valueOf gives the double's text. Semicolons inside a value become
     * spaces so they cannot split a field, and apostrophes become "*", e.g. "a;b's" is written as
     * "a b*s". A null value is appended as the text "null".
     */
    private String getLine(Cursor cursor) {
        StringBuilder stringBuilder = new StringBuilder();
        String value;
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            value = cursor.getString(i);
            if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT)
                value = String.valueOf(cursor.getDouble(i));
            if (value != null && !value.isEmpty()) {
                if (value.contains(";")) {
                    value = value.replaceAll(";", " ");
                }
                if (value.contains("'")) {
                    value = value.replaceAll("'", "*");
                }
            }
            stringBuilder.append(value).append(";");
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Same createNewFile rule as createFileString: an existing file is left as it is and true is
     * returned. String.valueOf turns a null field into "null" before quoting, and a value such as
     * He said "hi" is written as "He said ""hi""",.
     */
    private boolean createFileCSV() {
        try {
            if (fileTemporary.createNewFile()) {
                FileOutputStream fileOutputStream = new FileOutputStream(fileTemporary);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, Charset.forName("UTF-8"));
                // The CSV starts with the title and a blank line. Each header and value is wrapped
                // in double quotes, with its own quotes doubled, and followed by a comma, so every
                // line ends with a trailing comma.
                outputStreamWriter.append(title).append("\r\n").append("\r\n");
                for (String header : listHeaders) {
                    outputStreamWriter.append("\"" + header.replace("\"", "\"\"") + "\"").append(',');
                }
                outputStreamWriter.append("\r\n");
                for (int i = 0; i < listCSV.size(); i++) {
                    for (String item : listCSV.get(i)) {
                        outputStreamWriter.append("\"" + String.valueOf(item).replace("\"", "\"\"") + "\"").append(',');
                    }
                    outputStreamWriter.append("\r\n");
                }
                outputStreamWriter.flush();
                outputStreamWriter.close();
                fileOutputStream.close();
            }
            return true;
        } catch (IOException e) {
            customDialog.showDialog(R.string.message_attention_21, fileName, R.layout.dialog_attention);
        }
        return false;
    }

    /**
     * The mail server screen gets only the temporary file's absolute path plus the SEND_MAIL
     * action; the message is sent from that activity.
     */
    private void sendMailByServer() {
        analytics.setTracker("mail_server", "export_file_to");
        Intent intent = new Intent(context, ServerApi.class);
        intent.putExtra("server_action", ServerApi.SEND_MAIL);
        intent.putExtra("server_file_path", fileTemporary.getAbsolutePath());
        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Starts the Dropbox upload of the temporary file directly, without opening another screen
     * from this class.
     */
    private void uploadToDropbox() {
        analytics.setTracker("dropbox", "export_file_to");
        new DropboxV2(context).startUploadFile(fileTemporary);
    }

    /**
     * DriveV3 gets the bare file name for the remote copy and the absolute path to read from,
     * along with the upload action code.
     */
    private void uploadToDrive() {
        analytics.setTracker("google_drive", "export_file_to");
        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("file_drive", fileTemporary.getName());
        intent.putExtra("file_path", fileTemporary.getAbsolutePath());
        intent.putExtra("drive_action", UPLOAD_FILE);
        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Builds the timestamp part of the file name: the year, then month (Calendar.MONTH is
     * zero-based, hence the +1), day, hour, minute and second, each passed through
     * functions.doubleDigit. Calendar.HOUR is the 12-hour field (0 to 11), so 15:00 and 03:00 give
     * the same hour value, 3.
     */
    private String getDateTimeName() {
        Calendar calendar = Calendar.getInstance();
        return String.valueOf(calendar.get(Calendar.YEAR)) +
                functions.doubleDigit(calendar.get(Calendar.MONTH) + 1) +
                functions.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH)) +
                functions.doubleDigit(calendar.get(Calendar.HOUR)) +
                functions.doubleDigit(calendar.get(Calendar.MINUTE)) +
                functions.doubleDigit(calendar.get(Calendar.SECOND));
    }

    private String getHeader(int resource) {
        return functions.getHeader(resource);
    }

    /**
     * Offers two ways past the license check: buying a license, or watching a rewarded ad. The
     * watch link starts disabled with a progress message; RewardedManager gets that view and the
     * benefits text colour when the ad is requested. Earning the reward calls sendFile on the file
     * that is already written; otherwise an information dialog is shown.
     */
    private void showDialogLicenseRequired() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_require, false);
        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);
        TextView textBenefits = dialog.findViewById(R.id.textBenefits);
        TextView textWatchVideo = dialog.findViewById(R.id.textWatchVideo);
        textWatchVideo.setText(R.string.message_progress_07);
        textWatchVideo.setEnabled(false);
        RewardedManager rewardedManager = new RewardedManager(context, rewardedEarned -> {
            if (rewardedEarned) {
                sendFile();
            } else {
                customDialog.showDialog(R.string.rewarded_not_seen_2, "", R.layout.dialog_information);
            }
        });
        rewardedManager.requestRewardedAd(R.string.id_rewarded_export_file, textWatchVideo, textBenefits.getCurrentTextColor());
        // Both links dismiss this dialog before acting, so it does not stay open behind the
        // purchase screen or the ad.
        textBenefits.setOnClickListener(view -> {
            dialog.dismiss();
            activity.startActivity(new Intent(context, ActivityLicensePurchase.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });
        textWatchVideo.setOnClickListener(view -> {
            dialog.dismiss();
            rewardedManager.showRewardedAd();
        });
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(view -> dialog.dismiss());
    }
}
