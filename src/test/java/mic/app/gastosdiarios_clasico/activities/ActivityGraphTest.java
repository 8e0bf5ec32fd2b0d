/*
 * Checks that the two report sections pass their figures to ActivityGraph. The test seeds four
 * movements in 2023 and opens the date report. It picks monthly expenses through the spinners'
 * list dialogs, then follows the graph button's intent into a built ActivityGraph. That chart is
 * laid out and drawn before its labels and value lists are read. After going back home, it repeats
 * the path through the category report for January.
 */
package mic.app.gastosdiarios_clasico.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios_clasico.AppRun;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

@RunWith(RobolectricTestRunner.class)
public class ActivityGraphTest {

    private ActivityMain activity;
    private View view;

    private void pick(int id, int position) {
        view.findViewById(id).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, position, position);
        // Idles the main looper in 10 ms steps, at most 500 times, while the progress layout is
        // visible, so the report is recomputed before the next step.
        for (int i = 0; i < 500 && view.findViewById(R.id.layoutProgress).getVisibility() == View.VISIBLE; i++) {
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
            AppRun.idle();
        }
    }

    // Presses the report's graph button and opens the activity it starts.
    private ActivityGraph openGraph() {
        view.findViewById(R.id.buttonGraph).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGraph.class.getName(), intent.getComponent().getClassName());
        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup().get();
        // Gives the chart a 600x400 size and draws it once onto an offscreen bitmap before its
        // fields are checked.
        graph.chart.layout(0, 0, 600, 400);
        graph.chart.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        return graph;
    }

    private String title(ActivityGraph graph) {
        return ((TextView) graph.findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void reportsOpenTheGraphWithTheirValues() {
        // The licence comes before launch so that the report by category, a licensed section,
        // opens later instead of the licence dialog.
        AppRun.licence();
        activity = AppRun.launch();
        Database database = new Database(activity);
        // Rows hold category, amount, sign and date: one income of 100, expenses of 30 and 60 in
        // January and one expense of 50 in March.
        String[][] movements = {{"Salary", "100", "+", "10/01/2023"}, {"Food", "30", "-", "12/01/2023"},
                {"Rent", "60", "-", "25/01/2023"}, {"Rent", "50", "-", "15/03/2023"}};
        for (String[] m : movements) {
            // Each movement gets a unique date index built from its date and time.
            database.writeMovement(0, "Cash", m[0], m[1], m[2], "", m[3], "10:00 am",
                    database.getUniqueDateIdx(m[3], "10:00 am"), "", "", true, false);
        }

        view = AppRun.open(activity, R.id.buttonReportsByDate).requireView();
        pick(R.id.spinnerType, 2);
        pick(R.id.spinnerRight, 0); // expenses by month of 2023
        ActivityGraph graph = openGraph();
        assertEquals(activity.getString(R.string.report_title_monthly) + " - 2023", title(graph));
        // Only January and March have movements, so only they are labelled; January's expenses sum
        // to 30 + 60 = 90 and March's to 50.
        assertEquals(Arrays.asList("January", "March"), graph.chart.labels);
        assertEquals(Arrays.asList(0.0, 0.0), graph.chart.values);
        assertEquals(Arrays.asList(90.0, 50.0), graph.chart.expenses);

        // Going back returns home before the second section opens.
        activity.onBackPressed();
        AppRun.idle();
        view = AppRun.open(activity, R.id.buttonReportsByCategory).requireView();
        pick(R.id.spinnerRight, 0); // 2023
        pick(R.id.spinnerLeft, 0); // expenses of January
        graph = openGraph();
        assertEquals(activity.getString(R.string.report_title_monthly) + " - January 2023", title(graph));
        // January's expenses per category are Food 30 and Rent 60; the March rent falls outside
        // the month, and this graph has no separate expense series.
        assertEquals(Arrays.asList(30.0, 60.0), graph.chart.values);
        assertNull(graph.chart.expenses);
        assertTrue(graph.chart.labels.get(0).startsWith("Food"));
    }
}
