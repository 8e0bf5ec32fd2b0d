/*
 * Schedules, cancels and stores a daily reminder. set computes the next occurrence of the given
 * time and registers a repeating wake-up alarm. cancel removes that alarm by rebuilding an equal
 * PendingIntent, since both use request code 0 and the same Receiver intent. save only writes the
 * three prefs and neither schedules nor cancels anything.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

import mic.app.gastosdiarios_clasico.R;

/**
 * The daily reminder: an alarm repeating every day at the chosen time, whose Receiver posts the
 * notification. Its settings are the prefs notification_hours, notification_minutes and
 * notifications_enabled.
 */
public class AlarmNotification {

    private final Context context;
    private final boolean askPermission;

    /**
     * askPermission: set() may ask the user for the notification permission (context is an Activity).
     */
    public AlarmNotification(Context context, boolean askPermission) {
        this.context = context;
        this.askPermission = askPermission;
    }

    public void set(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // If today's time has passed or is exactly now, the first trigger moves to tomorrow: at
        // 21:00, set(8, 30) first fires at 08:30 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // INTERVAL_DAY repeats the alarm every 24 hours from the first trigger; repeating alarms
        // are inexact on newer Android versions, so delivery can be somewhat late.
        getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, getPendingIntent());

        // The permission request runs only when askPermission is true, on API 33 or later, and
        // while the permission is not granted; the cast to Activity needs an Activity context, and
        // 1003 is the request code the result arrives with.
        if (askPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1003);
        }
    }

    public void cancel() {
        getAlarmManager().cancel(getPendingIntent());
    }

    public void save(int hours, int minutes, boolean enabled) {
        new Functions(context).getSharedPreferences().edit()
                .putInt("notification_hours", hours)
                .putInt("notification_minutes", minutes)
                .putBoolean("notifications_enabled", enabled)
                .apply();
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, Receiver.class);
        // The intent and request code never change, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent that cancel can match; recent Android targets must state mutability, hence
        // FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The instance is discarded; it is created only for what its constructor does before
            // the notification is built.
            new NotificationTools(context);
            // Tapping the notification opens the app's launch activity, and setAutoCancel removes
            // the notification on that tap.
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationTools.CHANNEL_ID)
                    .setSmallIcon(R.drawable.settings_notifications)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.settings_notifications))
                    .setContentIntent(new Functions(context).getPendingIntent(open, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);
            // Without the notification permission (API 33+) nothing is shown.
            NotificationManagerCompat.from(context).notify(1, builder.build());
        }
    }
}
