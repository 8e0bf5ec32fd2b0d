/*
 * Shows each contribution item as a text-only row of the shared row_image_text layout, with no
 * icon, no selection mark and phone-size text.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelContribution;

public class AdapterContribution extends AdapterRows<ModelContribution> {

    public AdapterContribution(Context context, List<ModelContribution> list) {
        super(context, false, list);
    }

    @Override
    void bind(View view, ModelContribution item) {
        setRow(view, 0, item.getText(), false);
    }
}
