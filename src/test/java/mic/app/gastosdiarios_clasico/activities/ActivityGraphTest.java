package mic.app.gastosdiarios_clasico.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByDate;
import mic.app.gastosdiarios_clasico.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class ActivityGraphTest {

    private FragmentActivity activity;

    // Shows the report, presses its graph button and opens the activity it starts.
    private ActivityGraph openGraph(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        View view = fragment.requireView();
        for (int i = 0; i < 500 && view.findViewById(R.id.layoutProgress).getVisibility() == View.VISIBLE; i++) {
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
            shadowOf(Looper.getMainLooper()).idle();
        }
        view.findViewById(R.id.buttonGraph).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGraph.class.getName(), intent.getComponent().getClassName());
        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup().get();
        graph.chart.layout(0, 0, 600, 400);
        graph.chart.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        return graph;
    }

    private String title(ActivityGraph graph) {
        return ((TextView) graph.findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void reportsOpenTheGraphWithTheirValues() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Database database = new Database(activity);
        String[][] movements = {{"Salary", "100", "+", "10/01/2023"}, {"Food", "30", "-", "12/01/2023"},
                {"Rent", "60", "-", "25/01/2023"}, {"Rent", "50", "-", "15/03/2023"}};
        for (String[] m : movements) {
            database.writeMovement(0, "Cash", m[0], m[1], m[2], "", m[3], "10:00 am",
                    database.getUniqueDateIdx(m[3], "10:00 am"), "", "", true, false);
        }
        new Functions(activity).getSharedPreferences().edit().putInt("report_date_type", 2).putInt("report_date_period", 5)
                .putInt("report_date_year_number", 2023).putInt("report_category_period", 4)
                .putInt("report_category_month_number", 1).putInt("report_category_year_number", 2023).commit();

        ActivityGraph graph = openGraph(new FragmentReportByDate()); // expenses by month
        assertEquals(activity.getString(R.string.report_title_monthly) + " - 2023", title(graph));
        assertEquals(Arrays.asList("January", "March"), graph.chart.labels);
        assertEquals(Arrays.asList(0.0, 0.0), graph.chart.values);
        assertEquals(Arrays.asList(90.0, 50.0), graph.chart.expenses);

        graph = openGraph(new FragmentReportByCategory());
        assertEquals(activity.getString(R.string.report_title_monthly) + " - January 2023", title(graph));
        assertEquals(Arrays.asList(60.0, 30.0), graph.chart.values);
        assertNull(graph.chart.expenses);
        assertTrue(graph.chart.labels.get(0).startsWith("Rent"));
    }
}
