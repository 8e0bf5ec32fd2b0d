/*
 * Reads the ids of placed WidgetBalance widgets once, when the handler is built. update() then
 * broadcasts ACTION_APPWIDGET_UPDATE with those ids to WidgetBalance, whose onUpdate recomputes
 * and redraws the balance.
 */
package mic.app.gastosdiarios_clasico.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the home-screen balance widgets (WidgetBalance) that the user placed.
 */
public class WidgetHandler {

    private final Context context;
    private final int[] ids;

    public WidgetHandler(Context context, Activity activity) {
        this.context = context;
        // Ids are captured only here, so a widget placed later is not included until a new handler
        // is made.
        ids = AppWidgetManager.getInstance(activity)
                .getAppWidgetIds(new ComponentName(context, WidgetBalance.class));
    }

    public boolean isActiveAny() {
        // An empty id array means no widget is placed.
        return ids.length > 0;
    }

    public void update() {
        Intent intent = new Intent(context, WidgetBalance.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
