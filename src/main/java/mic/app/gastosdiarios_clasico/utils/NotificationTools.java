/*
 * Registers the daily reminder channel when the object is built, only on API 26 and later, since
 * earlier versions have no channels. Registering the same CHANNEL_ID again does not add a second
 * channel.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import mic.app.gastosdiarios_clasico.R;

/**
 * Creates the notification channel of the daily reminder.
 */
public class NotificationTools {

    public static final String CHANNEL_ID = "daily_reminder";

    public NotificationTools(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.dialog_notifications), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
