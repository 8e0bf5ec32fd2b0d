/*
 * Drives the movement list's share flow through the UI on a fresh launch and checks what it writes
 * to the temporary folder: CSV lines, XLS cells, the contents after a row is deleted, and the
 * attention dialog for an empty list. The static helpers add two movements, fetch the latest
 * dialog, open sharing and press Send, and FileShareSendTest reuses them. Without a licence,
 * sending stops at a gate dialog.
 */
package mic.app.gastosdiarios_clasico.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

    private ActivityMain activity;
    private String date;

    @Before
    public void setUp() {
        activity = AppRun.launch();
        // Clearing these means a later getNextStartedActivity sees only what the share flow
        // starts.
        shadowOf(activity).clearNextStartedActivities(); // the first run's intro
        date = new Functions(activity).getDate();
    }

    static void addMovements(ActivityMain activity, String date) {
        Database database = new Database(activity);
        // One 12.5 expense at 1:30 pm and one income of 100 at 9:00 am, both on the same date. The
        // exports list the 9:00 am income first, numbered 1.
        database.writeMovement(0, "Cash", "Food", "12.5", "-", "lunch", date, "01:30 pm",
                database.getUniqueDateIdx(date, "01:30 pm"), "", "", true, false);
        database.writeMovement(0, "Cash", "Salary", "100", "+", "pay", date, "09:00 am",
                database.getUniqueDateIdx(date, "09:00 am"), "", "", true, false);
    }

    static Dialog latest() {
        // Idling first lets any posted dialog show before the latest one is read.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    // Opens the movement list from home and presses its share button.
    static Dialog share(ActivityMain activity) {
        AppRun.open(activity, R.id.buttonMovementList).requireView().findViewById(R.id.imageShare).performClick();
        return latest();
    }

    // Shares the movement list (picking CSV in the format list when asked) and presses Send; returns the file written.
    static File export(ActivityMain activity, boolean csv) {
        return send(activity, share(activity), csv);
    }

    static File send(ActivityMain activity, Dialog dialog, boolean csv) {
        if (csv) {
            // The format list is opened from the spinner, and position 1 is CSV. Without this step
            // the default is XLS.
            dialog.findViewById(R.id.spinnerFormat).performClick();
            ((ListView) latest().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        }
        // The name is read before Send, and the returned File is rebuilt from the temporary folder
        // plus that name.
        String name = ((TextView) dialog.findViewById(R.id.textFileName)).getText().toString();
        dialog.findViewById(R.id.buttonSend).performClick();
        return new File(new FileManager(activity).getFolderTemporary(), name);
    }

    @Test
    public void csvHasTheHeaderAndOneLinePerMovementAndSendingNeedsTheLicence() throws Exception {
        addMovements(activity, date);
        File file = export(activity, true);
        assertTrue(file.getName().endsWith(".csv"));
        assertEquals("text/csv", new Functions(activity).getSharedPreferences().getString("file_mime_type", null));
        List<String> lines = Files.readAllLines(file.toPath());

        assertEquals(5, lines.size()); // title, blank line, header, two movements
        assertEquals(activity.getString(R.string.title_movements), lines.get(0));
        // indexOf("Salary") + 8 takes in Salary", so this checks number, date, time, account and
        // category.
        assertEquals("\"1\",\"" + date + "\",\"09:00 am\",\"Cash\",\"Salary\",", lines.get(3).substring(0, lines.get(3).indexOf("Salary") + 8));
        // The income row ends with an empty expense field, the detail pay and a trailing comma;
        // the last 9 characters cover exactly that.
        assertEquals("\"\",\"pay\",", lines.get(3).substring(lines.get(3).length() - 9));
        // indexOf("Food") + 9 takes in Food","", which shows the income column empty on an expense
        // row.
        assertEquals("\"2\",\"" + date + "\",\"01:30 pm\",\"Cash\",\"Food\",\"\",", lines.get(4).substring(0, lines.get(4).indexOf("Food") + 9));

        // Without a licence the file is not sent: the video that would unlock it never loads.
        Dialog gate = latest();
        // No video loads here, so the unlock link stays disabled, and clicking it starts no
        // activity.
        assertFalse(gate.findViewById(R.id.textWatchVideo).isEnabled());
        gate.findViewById(R.id.textWatchVideo).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void xlsHasTheTitleHeaderAndOneRowPerMovement() throws Exception {
        addMovements(activity, date);
        Sheet sheet = Workbook.getWorkbook(export(activity, false)).getSheet(0);

        assertEquals(5, sheet.getRows());
        assertEquals(activity.getString(R.string.title_movements), sheet.getCell(0, 0).getContents());
        // Column 5 holds income, column 6 expense and column 7 detail, with amounts shown to two
        // decimals, so 12.5 becomes 12.50.
        assertEquals(new Functions(activity).getHeader(R.string.add_income), sheet.getCell(5, 2).getContents());
        assertEquals(date, sheet.getCell(1, 3).getContents());
        assertEquals("100.00", sheet.getCell(5, 3).getContents());
        assertEquals("", sheet.getCell(6, 3).getContents());
        assertEquals("12.50", sheet.getCell(6, 4).getContents());
        assertEquals("lunch", sheet.getCell(7, 4).getContents());
    }

    @Test
    public void exportAfterARowMenuDeleteHoldsTheRemainingRows() throws Exception {
        addMovements(activity, date);
        View list = AppRun.open(activity, R.id.buttonMovementList).requireView();
        ListView listView = list.findViewById(R.id.listMovements);
        // Row 0 is the 9:00 am income, so deleting it through popup item 2 and confirming with OK
        // leaves only the Food expense.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2)); // delete
        latest().findViewById(R.id.buttonOk).performClick();
        // Two seconds of looper time let the deletion and the list refresh finish before sharing
        // again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // The list is already open, so share is pressed on the same view rather than through
        // share, which would open the list again from home.
        list.findViewById(R.id.imageShare).performClick();
        List<String> lines = Files.readAllLines(send(activity, latest(), true).toPath());
        assertEquals(4, lines.size()); // title, blank line, header, the movement left
        assertTrue(lines.get(3), lines.get(3).contains("\"Food\""));
    }

    @Test
    public void anEmptyListShowsTheAttentionDialog() {
        // With no movements, pressing share shows the attention message instead of the format
        // dialog.
        TextView title = share(activity).findViewById(R.id.textLine1);
        assertEquals(activity.getString(R.string.message_attention_23), title.getText().toString());
    }
}
