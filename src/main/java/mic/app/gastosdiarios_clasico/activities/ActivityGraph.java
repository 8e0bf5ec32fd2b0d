/*
 * Reads the kind of report last shown and its title from preferences, copies that report's static
 * lists, and passes them to the inner Chart view inside a scroller. The pie gets a vertical
 * scroller; the bars get a horizontal one, because their width grows with the number of labels.
 * Chart picks its size and drawing by whether an expense list is present, so the null passed for
 * the category report is what selects the pie.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios_clasico.fragments.FragmentReportByDate;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Chart of the last report shown: bars of income and expense by period for the report by date,
 * shares of each category for the report by category. The title and the kind of report come from
 * the preferences written by the report; the values from its static lists.
 */
public class ActivityGraph extends Activity {

    /**
     * Bar colours for income and expense, also used for the two legend lines above the bars.
     */
    private static final int INCOME = Color.rgb(46, 125, 50);
    private static final int EXPENSE = Color.rgb(198, 40, 40);
    /**
     * Pie slice colours, reused in a cycle once there are more than eight categories.
     */
    private static final int[] COLORS = {0xFF1565C0, 0xFFC62828, 0xFF2E7D32, 0xFFF9A825,
            0xFF6A1B9A, 0xFF00838F, 0xFFEF6C00, 0xFF5D4037};

    Chart chart;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_graph);
        SharedPreferences preferences = new Functions(this).getSharedPreferences();

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        ImageView imageTitle = theme.setToolbarImage(R.id.imageTitle);
        imageTitle.setImageResource(theme.getImageToolBar());
        imageTitle.setOnClickListener(v -> onBackPressed());
        theme.setToolbarTitle(R.id.textTitle).setText(preferences.getString("report_title_graph", ""));

        ViewGroup scroll;
        if (preferences.getString("report_type_graph", "").equals("reports_by_category")) {
            List<String> categories = FragmentReportByCategory.getListCategories();
            List<String> amounts = FragmentReportByCategory.getListLabels();
            // Copied into a new list so the chart keeps its own values.
            List<Double> values = new ArrayList<>(FragmentReportByCategory.getListAmounts());
            // The sum of all amounts is the base for each percentage.
            double total = 0;
            for (double value : values) total += value;
            List<String> labels = new ArrayList<>();
            // categories, amounts and values are read at the same index, so they must be the same
            // length and order.
            for (int i = 0; i < values.size(); i++) {
                // Joins the category, its formatted amount and its share to one decimal place.
                // Example: amounts 30 and 70 give a total of 100, so the first line ends in "(30.0
                // %)".
                labels.add(String.format(Locale.getDefault(), "%s  %s  (%.1f %%)",
                        categories.get(i), amounts.get(i), values.get(i) * 100 / total));
            }
            // A null expense list selects the pie layout in Chart.
            chart = new Chart(this, labels, values, null);
            scroll = new ScrollView(this);
        } else {
            // Labels, incomes and expenses are matched by index, giving one pair of bars per
            // label.
            chart = new Chart(this, new ArrayList<>(FragmentReportByDate.getListLabels()),
                    new ArrayList<>(FragmentReportByDate.getListIncomes()),
                    new ArrayList<>(FragmentReportByDate.getListExpenses()));
            scroll = new HorizontalScrollView(this);
        }
        scroll.addView(chart);
        ((ViewGroup) findViewById(R.id.layoutGraph)).addView(scroll);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, so the right_in/right_out animations apply to
        // this exit.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * With expenses: a pair of bars (values as incomes, expenses) over each label. Without: a pie
     * of the values with one legend line per label.
     */
    static class Chart extends View {

        final List<String> labels;
        final List<Double> values;
        final List<Double> expenses;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Screen density, which turns every dp size below into pixels.
         */
        private final float dp;

        Chart(Context context, List<String> labels, List<Double> values, List<Double> expenses) {
            super(context);
            this.labels = labels;
            this.values = values;
            this.expenses = expenses;
            dp = context.getResources().getDisplayMetrics().density;
            paint.setTextSize(12 * dp);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            if (expenses == null) {
                // The pie uses a square area of at most 280 dp, plus one 24 dp line per label and
                // one extra. Example: width 1000 px at density 2.625 caps the square at 735 px;
                // five labels add 6 × 63 = 378 px, for a height of 1113.
                height = (int) (Math.min(width, 280 * dp) + (labels.size() + 1) * 24 * dp);
            } else {
                // Bars get at least 64 dp per label and can grow wider than the screen so the
                // horizontal scroller can pan. Example: 20 labels at density 2 need 2560 px.
                width = Math.max(width, (int) (labels.size() * 64 * dp));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (expenses == null) drawPie(canvas);
            else drawBars(canvas);
        }

        private void drawBars(Canvas canvas) {
            // The tallest value from either list scales every bar, so that bar reaches the top
            // line.
            double max = 0;
            for (int i = 0; i < labels.size(); i++) {
                max = Math.max(max, Math.max(values.get(i), expenses.get(i)));
            }
            // 48 dp at the top is kept for the two legend lines, and 24 dp at the bottom for the
            // labels.
            float top = 48 * dp;
            float base = getHeight() - 24 * dp;
            float group = getWidth() / (float) labels.size();
            // Each label gets an equal slot, and its two bars of 40% each start 10% in. Example: a
            // 640 px slot gives bars of 256 px, income from 64 to 320 and expense from 320 to 576.
            float bar = group * 0.4f;

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(INCOME);
            canvas.drawText(getContext().getString(R.string.income), 8 * dp, 16 * dp, paint);
            paint.setColor(EXPENSE);
            canvas.drawText(getContext().getString(R.string.expense), 8 * dp, 34 * dp, paint);

            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < labels.size(); i++) {
                float x = i * group + group * 0.1f;
                paint.setColor(INCOME);
                // Bar height is the value's share of max, applied to the space between base and
                // top and drawn up from base.
                canvas.drawRect(x, base - (float) (values.get(i) / max) * (base - top), x + bar, base, paint);
                paint.setColor(EXPENSE);
                canvas.drawRect(x + bar, base - (float) (expenses.get(i) / max) * (base - top),
                        x + 2 * bar, base, paint);
                paint.setColor(Color.DKGRAY);
                // The label is centred under its slot, 8 dp above the bottom edge and inside the
                // space kept below base.
                canvas.drawText(labels.get(i), i * group + group / 2, getHeight() - 8 * dp, paint);
            }
        }

        private void drawPie(Canvas canvas) {
            double total = 0;
            for (double value : values) total += value;
            // The pie fits a square of at most 280 dp, centred horizontally and inset by 8 dp. The
            // legend starts below it.
            float size = Math.min(getWidth(), 280 * dp);
            RectF oval = new RectF((getWidth() - size) / 2 + 8 * dp, 8 * dp,
                    (getWidth() + size) / 2 - 8 * dp, size - 8 * dp);
            // -90 degrees puts the first slice at twelve o'clock. Each sweep is the value's share
            // of 360, so the slices follow each other clockwise and together close the circle.
            float start = -90;
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < values.size(); i++) {
                float sweep = (float) (values.get(i) / total * 360);
                paint.setColor(COLORS[i % COLORS.length]);
                canvas.drawArc(oval, start, sweep, true, paint);
                start += sweep;
                // Legend lines sit 24 dp apart below the pie. Each swatch is drawn in the slice
                // colour before the paint switches to grey for the text.
                float y = size + (i + 1) * 24 * dp;
                canvas.drawRect(8 * dp, y - 12 * dp, 20 * dp, y, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(labels.get(i), 28 * dp, y, paint);
            }
        }
    }
}
