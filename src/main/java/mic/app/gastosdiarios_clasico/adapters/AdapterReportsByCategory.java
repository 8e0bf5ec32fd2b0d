/*
 * Fills each row_report row of the report by category from a ModelReportCategory. It shows the
 * category icon from Database, the title, a one-decimal percentage and the amount coloured by
 * sign, and it hides the expense and balance columns. getAd returns null for every item, so no row
 * of this report is an ad row.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelReportCategory;
import mic.app.gastosdiarios_clasico.utils.Currency;

/**
 * Rows of the report by category: icon, "Category (count)", its share of the period total and
 * its amount.
 */
public class AdapterReportsByCategory extends AdapterReports<ModelReportCategory> {

    private final Database database;

    public AdapterReportsByCategory(Context context, Database database, Currency currency,
                                    boolean isTablet, List<ModelReportCategory> list) {
        super(context, currency, isTablet, list);
        this.database = database;
    }

    @Override
    AdView getAd(ModelReportCategory item) {
        return null;
    }

    @Override
    void bind(View view, ModelReportCategory item) {
        ImageView imageIcon = view.findViewById(R.id.imageReportIcon);
        imageIcon.setImageResource(database.getCategoryIcon(item.getCategory(), item.getSign(),
                item.getAccount(), item.isTransfer()));
        imageIcon.setVisibility(View.VISIBLE);
        // Share is the amount as a percentage of the total; for example, 25 of 200 gives 12.5,
        // shown as "12.5 %" in the default locale's number format. A zero or negative total gives
        // 0 instead of dividing.
        double share = (item.getTotal() > 0) ? item.getAmount() * 100 / item.getTotal() : 0;
        setText(view, R.id.textReportTitle, item.getTitle(), 0);
        setText(view, R.id.textReportDetail, String.format(Locale.getDefault(), "%.1f %%", share), 0);
        setText(view, R.id.textReportIncome, currency.format(item.getAmount()), signColor(item.getSign()));
        // Passing null makes setText hide the expense and balance columns, which this report does
        // not use.
        setText(view, R.id.textReportExpense, null, 0);
        setText(view, R.id.textReportBalance, null, 0);
    }
}
