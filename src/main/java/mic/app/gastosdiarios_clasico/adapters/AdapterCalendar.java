package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelCalendar;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Agenda list style: one row per day of the month with its income, expense and running balance,
 * in the columns of the list header (day, income, expense, balance).
 */
public class AdapterCalendar extends BaseAdapter {

    private final Context context;
    private final Currency currency;
    private final List<ModelCalendar> list;

    public AdapterCalendar(Context context, Functions functions, Currency currency, List<ModelCalendar> list) {
        this.context = context;
        this.currency = currency;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ModelCalendar getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_calendar, parent, false);
        }
        ModelCalendar row = list.get(position);
        ((TextView) view.findViewById(R.id.textDay)).setText(String.valueOf(row.getDay()));
        setAmount(view, R.id.textIncome, row.getDayIncome(), AdapterReports.GREEN);
        setAmount(view, R.id.textExpense, row.getDayExpense(), AdapterReports.RED);
        ((TextView) view.findViewById(R.id.textBalance)).setText(currency.format(row.getDayBalance()));
        return view;
    }

    // Days without income or expense leave that column empty, as the calendar cells do.
    private void setAmount(View view, int id, double amount, int color) {
        TextView text = view.findViewById(id);
        text.setText(amount > 0 ? currency.format(amount) : "");
        text.setTextColor(color);
    }
}
