/*
 * Binds each frequent-record cursor row into row_frequent_record. bindView reads sign, enabled,
 * period, title, next_date and amount through Database and sets the sign icon, title, period text,
 * formatted amount and switch image. The period names are loaded once, in the constructor, from
 * the frequent_list string array. The amount uses the green and red colours that AdapterReports
 * shares.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Rows of table_automatics; the item id is the operation _id. Each row shows the title, the
 * period with the next date of an enabled operation, the amount coloured by sign and the switch.
 */
public class AdapterFrequentRecords extends CursorAdapter {

    private final Database database;
    private final Functions functions;
    private final Currency currency;
    private final List<String> periods;

    public AdapterFrequentRecords(Context context, Cursor cursor, Database database, Functions functions) {
        super(context, cursor, 0);
        this.database = database;
        this.functions = functions;
        this.currency = new Currency(context);
        // The cursor's period column is used as an index into this list of names.
        this.periods = functions.getListFromResource(R.array.frequent_list);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_frequent_record, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String sign = database.getString(cursor, "sign");
        boolean enabled = database.getBoolean(cursor, "enabled");
        int period = database.getInteger(cursor, "period");

        ((ImageView) view.findViewById(R.id.imageSign)).setImageResource(sign.equals("+") ?
                R.drawable.sign_small_income : R.drawable.sign_small_expense);
        ((TextView) view.findViewById(R.id.textTitle)).setText(database.getString(cursor, "title"));

        // A period outside the list, such as -1 or a value past its end, shows an empty label
        // instead of throwing.
        String text = (period >= 0 && period < periods.size()) ? periods.get(period) : "";
        // Only enabled records append their next date, giving the period name, two spaces and the
        // display form of next_date.
        if (enabled) text += "  " + functions.getDateToDisplay(database.getString(cursor, "next_date"));
        ((TextView) view.findViewById(R.id.textPeriod)).setText(text);

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(database.getDouble(cursor, "amount")));
        // Any sign other than "+" is treated as an expense and drawn red.
        textAmount.setTextColor(sign.equals("+") ? AdapterReports.GREEN : AdapterReports.RED);

        ((ImageView) view.findViewById(R.id.imageSwitch)).setImageResource(enabled ?
                R.drawable.switch_on_small : R.drawable.switch_off_small);
    }
}
