/*
 * Lists plain text items as rows, each drawn through the shared setRow with its selected flag
 * shown.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelSimpleText;

public class AdapterSimpleText extends AdapterRows<ModelSimpleText> {

    public AdapterSimpleText(Context context, List<ModelSimpleText> list) {
        // The tablet flag is always passed as false, whatever the device.
        super(context, false, list);
    }

    @Override
    void bind(View view, ModelSimpleText item) {
        // Resource 0 is passed, since these items carry text only.
        setRow(view, 0, item.getText(), item.isSelected());
    }
}
