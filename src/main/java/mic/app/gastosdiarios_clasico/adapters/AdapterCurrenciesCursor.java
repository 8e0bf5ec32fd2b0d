/*
 * Binds the rows of a currencies cursor into the row_image_text layout. newView inflates each row
 * with its icon hidden, and bindView fills it from the iso_code, symbol and selected columns,
 * which it reads through Database.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Rows of table_currencies (ISO code and symbol); the currency in use is marked.
 */
public class AdapterCurrenciesCursor extends CursorAdapter {

    private final Database database;

    public AdapterCurrenciesCursor(Context context, Cursor cursor, Database database) {
        super(context, cursor, 0);
        this.database = database;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_image_text, parent, false);
        // The icon is hidden once here because bindView never touches it, so recycled rows keep it
        // hidden.
        view.findViewById(R.id.imageIcon).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        boolean selected = database.getBoolean(cursor, "selected");
        TextView textRow = view.findViewById(R.id.textRow);
        textRow.setText(database.getString(cursor, "iso_code") + "  " + database.getString(cursor, "symbol"));
        // Typeface and the end check mark are set on both branches, so a recycled row that showed
        // the selected currency loses its bold and check when it is rebound to another one.
        textRow.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        textRow.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                selected ? android.R.drawable.checkbox_on_background : 0, 0);
    }
}
