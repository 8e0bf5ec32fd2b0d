/*
 * Shows each category as a row with its icon resource and name, drawn bold with a check mark when
 * checked; the text size follows isTablet.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelCategories;

public class AdapterListCategories extends AdapterRows<ModelCategories> {

    public AdapterListCategories(Context context, boolean isTablet, List<ModelCategories> list) {
        super(context, isTablet, list);
    }

    @Override
    void bind(View view, ModelCategories item) {
        setRow(view, item.getResource(), item.getCategory(), item.isChecked());
    }
}
