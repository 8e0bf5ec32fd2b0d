package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Rows of table_budgets; the item id is the budget _id. Each row shows the category, the account
 * with the period, and the amount spent (column amount) against the limit (column budget).
 */
public class AdapterBudgets extends CursorAdapter {

    private final Database database;
    private final Currency currency;
    private final List<String> periods;

    public AdapterBudgets(Context context, Cursor cursor, Database database, Functions functions) {
        super(context, cursor, 0);
        this.database = database;
        this.currency = new Currency(context);
        // The stored period is a position in reports_03 without its second entry (by period).
        this.periods = functions.getListFromResource(R.array.reports_03);
        this.periods.remove(1);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_budget, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int period = database.getInteger(cursor, "period");
        double spent = database.getDouble(cursor, "amount");
        double budget = database.getDouble(cursor, "budget");

        ((TextView) view.findViewById(R.id.textCategory)).setText(database.getString(cursor, "category"));
        String detail = database.getString(cursor, "account");
        if (period >= 0 && period < periods.size()) detail += "  " + periods.get(period);
        ((TextView) view.findViewById(R.id.textDetail)).setText(detail);

        TextView textSpent = view.findViewById(R.id.textSpent);
        textSpent.setText(currency.format(spent) + " / " + currency.format(budget));
        new Theme(context, view).setProgressBudget(textSpent, view.findViewById(R.id.progressBudget), spent, budget);
    }
}
