/*
 * Fills two header frames on the home screen with totals from the database. The constructor takes
 * the header text color from Theme and calls update at once. update sums on a worker thread and
 * hands the three numbers to draw on the UI thread. draw rebuilds both frames from scratch, so
 * update can be called again at any time to refresh them.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Balance of the selected accounts on the home screen: income and expense in the top frame, the
 * balance (initial balances + income - expense) in the bottom frame.
 */
public class BalanceView {

    private static final String TAG = "BALANCE_VIEW";

    private final Activity activity;
    private final Context context;
    private final ViewGroup frameTop;
    private final ViewGroup frameBottom;
    private final Database database;
    private final Functions functions;
    private final int textColor;

    public BalanceView(Activity activity, Context context, ViewGroup frameTop, ViewGroup frameBottom) {
        this.activity = activity;
        this.context = context;
        this.frameTop = frameTop;
        this.frameBottom = frameBottom;
        database = new Database(context);
        functions = new Functions(context);
        textColor = new Theme(context, frameTop).getHeaderTextColor();
        update();
    }

    /**
     * Sums on a worker thread, then redraws both frames on the main thread.
     */
    public void update() {
        new Thread(() -> {
            double income = database.getSumMultiCurrency("+", "", TAG);
            double expense = database.getSumMultiCurrency("-", "", TAG);
            // Example: initial balances of 100, income of 50 and expense of 30 give a balance of
            // 100 + 50 - 30 = 120.
            double balance = database.getInitialBalance() + income - expense;
            // Views may only be changed on the main thread, so draw is posted back through the
            // activity.
            activity.runOnUiThread(() -> draw(income, expense, balance));
        }).start();
    }

    private void draw(double income, double expense, double balance) {
        Currency currency = new Currency(context);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each label gets width 0 and weight 1, so income and expense split the row into equal
        // halves.
        row.addView(createText(context.getString(R.string.income) + ": " + currency.format(income), 14),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(createText(context.getString(R.string.expense) + ": " + currency.format(expense), 14),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Old views are removed first so that repeated updates replace the row instead of adding
        // another one.
        frameTop.removeAllViews();
        frameTop.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView textBalance = createText(functions.getHeader(R.string.add_balance) + ": " + currency.format(balance), 20);
        textBalance.setTypeface(Typeface.DEFAULT_BOLD);
        frameBottom.removeAllViews();
        frameBottom.addView(textBalance, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextView createText(String text, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        // setTextSize with one argument uses sp, so the 14 and 20 sizes follow the user's font
        // scale.
        textView.setTextSize(sizeSp);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(textColor);
        textView.setPadding(0, functions.getPix(4), 0, functions.getPix(4));
        return textView;
    }
}
