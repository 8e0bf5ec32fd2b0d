/*
 * Shows each currency as a text-only row reading ISO code, two spaces and symbol, at phone text
 * size; the selected currency is drawn bold with a check mark at the end.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelCurrency;

public class AdapterCurrencies extends AdapterRows<ModelCurrency> {

    public AdapterCurrencies(Context context, List<ModelCurrency> list) {
        super(context, false, list);
    }

    @Override
    void bind(View view, ModelCurrency item) {
        setRow(view, 0, item.getIsoCode() + "  " + item.getSymbol(), item.isSelected());
    }
}
