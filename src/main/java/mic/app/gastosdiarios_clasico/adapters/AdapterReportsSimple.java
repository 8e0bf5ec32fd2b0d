/*
 * Fills each row_report row of a single-sign report from a ModelReportSimple: the concept as
 * title, an account-and-detail line, and the amount coloured by sign, with the expense and balance
 * columns hidden. Models that carry an AdView become ad rows in the base adapter.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelReportSimple;
import mic.app.gastosdiarios_clasico.utils.Currency;

/**
 * Rows of a report with one sign: concept and amount; rows of the by-day report also show their
 * account and detail. gravity aligns the concept.
 */
public class AdapterReportsSimple extends AdapterReports<ModelReportSimple> {

    private final int gravity;

    public AdapterReportsSimple(Context context, Currency currency, boolean isTablet,
                                List<ModelReportSimple> list, int gravity) {
        super(context, currency, isTablet, list);
        this.gravity = gravity;
    }

    @Override
    AdView getAd(ModelReportSimple item) {
        return item.getAdView();
    }

    @Override
    void bind(View view, ModelReportSimple item) {
        // Gravity is set on every bind because the view may be recycled, and CENTER_VERTICAL is
        // always added to the horizontal alignment that was passed in.
        setText(view, R.id.textReportTitle, item.getConcept(), 0).setGravity(gravity | Gravity.CENTER_VERTICAL);
        // Account and detail are joined by two spaces and trimmed. When both are empty the line is
        // empty and setText hides it; with only one, for example "Cash" and "", no stray spaces
        // remain ("Cash").
        setText(view, R.id.textReportDetail, (item.getAccount() + "  " + item.getDetail()).trim(), 0);
        setText(view, R.id.textReportIncome, currency.format(item.getAmount()), signColor(item.getSign()));
        setText(view, R.id.textReportExpense, null, 0);
        setText(view, R.id.textReportBalance, null, 0);
    }
}
