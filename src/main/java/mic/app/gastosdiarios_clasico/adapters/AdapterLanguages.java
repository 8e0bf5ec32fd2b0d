/*
 * Shows each language as a text-only row of its value, at phone text size; the selected language
 * is drawn bold with a check mark.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelLanguage;

public class AdapterLanguages extends AdapterRows<ModelLanguage> {

    public AdapterLanguages(Context context, List<ModelLanguage> list) {
        super(context, false, list);
    }

    @Override
    void bind(View view, ModelLanguage item) {
        setRow(view, 0, item.getValue(), item.isSelected());
    }
}
