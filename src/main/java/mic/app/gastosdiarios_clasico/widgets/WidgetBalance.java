/*
 * Computes one balance as initial balance plus the sum of "+" movements minus the sum of "-"
 * movements. It formats that balance with Currency and applies the same RemoteViews to every
 * widget id that onUpdate receives. Tapping the amount opens ActivityMain through an immutable
 * PendingIntent.
 */
package mic.app.gastosdiarios_clasico.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Currency;

/**
 * Home-screen widget that shows the balance of the selected accounts and opens the app.
 */
public class WidgetBalance extends AppWidgetProvider {

    private static final String TAG = "WIDGET_BALANCE";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Database database = new Database(context);
        // Example: initial balance 100, incomes 50 and expenses 30 give 100 + 50 - 30 = 120.
        double balance = database.getInitialBalance() + database.getSumMultiCurrency("+", "", TAG)
                - database.getSumMultiCurrency("-", "", TAG);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance);
        views.setTextViewText(R.id.textBalance, new Currency(context).format(balance));
        views.setOnClickPendingIntent(R.id.textBalance, PendingIntent.getActivity(context, 0,
                new Intent(context, ActivityMain.class), PendingIntent.FLAG_IMMUTABLE));
        // One call updates all ids, so every placed instance shows the same amount.
        manager.updateAppWidget(ids, views);
    }
}
