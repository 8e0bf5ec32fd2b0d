package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Currency;

/**
 * List adapter of report rows (row_report). An item that carries an AdView is shown as that ad;
 * the reports reuse three AdViews, so an ad is moved out of the row that held it before.
 */
abstract class AdapterReports<T> extends BaseAdapter {

    static final int GREEN = Color.rgb(46, 125, 50);
    static final int RED = Color.rgb(198, 40, 40);
    static final int BLUE = Color.rgb(21, 101, 192);

    final Context context;
    final Currency currency;
    private final boolean isTablet;
    private final List<T> list;

    AdapterReports(Context context, Currency currency, boolean isTablet, List<T> list) {
        this.context = context;
        this.currency = currency;
        this.isTablet = isTablet;
        this.list = list;
    }

    /**
     * The ad of an ad row, null for a data row.
     */
    abstract AdView getAd(T item);

    abstract void bind(View view, T item);

    /**
     * Shows text in the row's view id with the given colour (0 keeps it); null or empty hides it.
     */
    TextView setText(View view, int id, String text, int color) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        if (color != 0) textView.setTextColor(color);
        return textView;
    }

    static int signColor(String sign) {
        return sign.equals("+") ? GREEN : RED;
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getAd(list.get(position)) == null ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // Ad rows open no detail.
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        T item = list.get(position);
        AdView ad = getAd(item);
        if (ad != null) {
            FrameLayout frame = (view != null) ? (FrameLayout) view : new FrameLayout(context);
            if (ad.getParent() != frame) {
                frame.removeAllViews();
                if (ad.getParent() != null) ((ViewGroup) ad.getParent()).removeView(ad);
                frame.addView(ad);
            }
            return frame;
        }
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_report, parent, false);
            int size = isTablet ? 18 : 15;
            int[] ids = {R.id.textReportTitle, R.id.textReportIncome, R.id.textReportExpense, R.id.textReportBalance, R.id.textReportDetail};
            for (int id : ids) {
                ((TextView) view.findViewById(id)).setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        id == R.id.textReportDetail ? size - 2 : size);
            }
        }
        bind(view, item);
        return view;
    }
}
