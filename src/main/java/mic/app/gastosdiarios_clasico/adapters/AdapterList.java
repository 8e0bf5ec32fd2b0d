/*
 * Binds movement cursor rows into row_movement. newView inflates a row and fixes its text sizes
 * and category visibility, since both depend only on constructor settings and carry over when the
 * row is recycled. bindView then fills the account, date, time, detail and signed amount through
 * Database, Functions and Currency, so every value it sets must be set again on each bind.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Functions;

/**
 * Rows of table_movements; the item id is the movement _id. textSize 0 is small and 1 medium.
 * showCategory is false for the movements of one frequent record, which all share the same
 * category and detail, so their rows show only account, date, time and amount.
 */
public class AdapterList extends CursorAdapter {

    private final Database database;
    private final Functions functions;
    private final Currency currency;
    private final int textSize;
    private final boolean showCategory;

    public AdapterList(Context context, Cursor cursor, Database database, Functions functions,
                       Currency currency, int textSize, boolean showCategory) {
        super(context, cursor, 0);
        this.database = database;
        this.functions = functions;
        this.currency = currency;
        this.textSize = textSize;
        this.showCategory = showCategory;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_movement, parent, false);
        // textSize 0 gives 14 sp and any other value gives 16 sp; the date and detail lines are 2
        // sp smaller, for example 12 sp for small.
        int size = textSize == 0 ? 14 : 16;
        setSize(view, R.id.textCategory, size);
        setSize(view, R.id.textAmount, size);
        setSize(view, R.id.textDate, size - 2);
        setSize(view, R.id.textDetail, size - 2);
        // Hiding the icon and category text here lets bindView skip them entirely when
        // showCategory is false.
        int visibility = showCategory ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.imageCategory).setVisibility(visibility);
        view.findViewById(R.id.textCategory).setVisibility(visibility);
        return view;
    }

    private void setSize(View view, int id, int size) {
        ((TextView) view.findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        String sign = database.getString(cursor, "sign");
        String detail = database.getString(cursor, "detail");

        // Without categories, the icon and category text are left unbound because newView already
        // hid them.
        if (showCategory) {
            ImageView imageCategory = view.findViewById(R.id.imageCategory);
            imageCategory.setImageResource(database.getCategoryIcon(category, sign, account,
                    database.getBoolean(cursor, "transfer")));
            ((TextView) view.findViewById(R.id.textCategory)).setText(category);
        }

        TextView textDate = view.findViewById(R.id.textDate);
        // Account, display date and display time are joined on one line, each separated by two
        // spaces.
        textDate.setText(account + "  " + functions.getDateToDisplay(database.getString(cursor, "date"))
                + "  " + functions.getTimeToDisplay(database.getString(cursor, "time")));

        TextView textDetail = view.findViewById(R.id.textDetail);
        textDetail.setText(detail);
        // The detail shows only when categories are shown and the detail is non-empty. Visibility
        // is set on every bind because a recycled row may have shown a detail before.
        textDetail.setVisibility(showCategory && !detail.isEmpty() ? View.VISIBLE : View.GONE);

        TextView textAmount = view.findViewById(R.id.textAmount);
        textAmount.setText(currency.format(database.getDouble(cursor, "amount")));
        // Sign "+" is income and drawn green; any other sign is drawn red.
        textAmount.setTextColor(sign.equals("+") ? AdapterReports.GREEN : AdapterReports.RED);
    }
}
