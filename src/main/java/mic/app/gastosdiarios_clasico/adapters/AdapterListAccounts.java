package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelAccounts;

/**
 * Also draws the "multiple selection" and "all accounts" rows that Database adds to the list.
 */
public class AdapterListAccounts extends AdapterRows<ModelAccounts> {

    public AdapterListAccounts(Context context, boolean isTablet, List<ModelAccounts> list) {
        super(context, isTablet, list);
    }

    @Override
    void bind(View view, ModelAccounts item) {
        setRow(view, item.getResource(), item.getAccount(), item.isSelected());
    }
}
