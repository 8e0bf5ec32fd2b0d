/*
 * Base for list adapters that show a List as row_image_text rows. getView inflates a row only when
 * no recycled view is given, then hands it to the subclass's bind, which fills it through setRow.
 * The item count and items are read from the list reference given to the constructor.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;

/**
 * List adapter whose rows (row_image_text) show an optional icon and a text, marked when selected.
 */
abstract class AdapterRows<T> extends BaseAdapter {

    final Context context;
    private final boolean isTablet;
    private final List<T> list;

    AdapterRows(Context context, boolean isTablet, List<T> list) {
        this.context = context;
        this.isTablet = isTablet;
        this.list = list;
    }

    /**
     * Fills the row of item through setRow.
     */
    abstract void bind(View view, T item);

    /**
     * An icon of 0 hides the image, and selected draws the text bold with the system check mark at
     * its end. Every property is set on each call, so a recycled row never keeps the look of its
     * previous item.
     */
    void setRow(View view, int icon, CharSequence text, boolean selected) {
        ImageView imageIcon = view.findViewById(R.id.imageIcon);
        imageIcon.setImageResource(icon);
        imageIcon.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);

        TextView textRow = view.findViewById(R.id.textRow);
        textRow.setText(text);
        // Tablets get 20 sp text and phones 16 sp.
        textRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 20 : 16);
        textRow.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        textRow.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                selected ? android.R.drawable.checkbox_on_background : 0, 0);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, not an id taken from the item.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is reused as-is and refilled by bind.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_image_text, parent, false);
        }
        bind(view, list.get(position));
        return view;
    }
}
