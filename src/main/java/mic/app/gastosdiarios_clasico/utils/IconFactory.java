package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Gives the app's drawables for the context it was made with; ActivityMain keeps one in a static field.
 */
public class IconFactory {

    private final Context context;

    public IconFactory(Context context) {
        this.context = context;
    }

    public Drawable getIcon(int resource) {
        return ContextCompat.getDrawable(context, resource);
    }
}
