package mic.app.gastosdiarios_clasico.google;

import android.content.Context;
import android.util.Log;

// Analytics written to the log: a screen view on construction, and tracked events.
public class SetAnalytics {

    private static final String TAG = "ANALYTICS";

    public SetAnalytics(Context context) {
        Log.i(TAG, "screen_view: " + context.getClass().getSimpleName());
    }

    public void setTracker(String value, String category) {
        Log.i(TAG, "event: " + category + " = " + value);
    }
}
