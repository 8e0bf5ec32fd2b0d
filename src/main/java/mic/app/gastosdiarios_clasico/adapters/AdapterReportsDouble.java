/*
 * Fills each row_report row of the income and expense report from a ModelReportDouble. The detail
 * line is hidden, income is green, expense is red, and their difference is blue.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelReportDouble;
import mic.app.gastosdiarios_clasico.utils.Currency;

/**
 * Rows of the income and expense report: title, income, expense and balance.
 */
public class AdapterReportsDouble extends AdapterReports<ModelReportDouble> {

    public AdapterReportsDouble(Context context, Currency currency, boolean isTablet,
                                List<ModelReportDouble> list) {
        super(context, currency, isTablet, list);
    }

    @Override
    AdView getAd(ModelReportDouble item) {
        // A model that carries an AdView becomes an ad row in the base adapter, and bind is then
        // not called for it.
        return item.getAdView();
    }

    @Override
    void bind(View view, ModelReportDouble item) {
        setText(view, R.id.textReportTitle, item.getTitle(), 0);
        setText(view, R.id.textReportDetail, null, 0);
        setText(view, R.id.textReportIncome, currency.format(item.getIncome()), GREEN);
        setText(view, R.id.textReportExpense, currency.format(item.getExpense()), RED);
        // The balance is computed here rather than stored; for example, income 500 and expense 320
        // give 180.
        setText(view, R.id.textReportBalance, currency.format(item.getIncome() - item.getExpense()), BLUE);
    }
}
