package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.View;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelImageText;

/**
 * fromResource is true for items built with ModelImageText(drawable, stringRes) and false for
 * items built with ModelImageText(text, drawable).
 */
public class AdapterImageText extends AdapterRows<ModelImageText> {

    private final boolean fromResource;

    public AdapterImageText(Context context, boolean isTablet, List<ModelImageText> list, boolean fromResource) {
        super(context, isTablet, list);
        this.fromResource = fromResource;
    }

    @Override
    void bind(View view, ModelImageText item) {
        String text = fromResource ? context.getString(item.getTextRes()) : item.getText();
        setRow(view, item.getResource(), text, false);
    }
}
