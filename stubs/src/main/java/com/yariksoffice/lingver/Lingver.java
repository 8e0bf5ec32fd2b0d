// Stand-in for Lingver (com.github.YarikSOffice:lingver): keeps the chosen language in its own
// preferences and applies it to the default Locale and to the resources' configuration.
package com.yariksoffice.lingver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * init must run before getInstance, which otherwise throws; it reapplies the stored choice,
 * following the system locale when nothing is stored. That system locale is the default Locale
 * captured at construction, so later system changes are not picked up.
 */
public class Lingver {

    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_FOLLOW_SYSTEM = "follow_system_locale";

    private static Lingver instance;

    private final Application application;
    private final SharedPreferences preferences;
    private final Locale systemLocale;

    private Lingver(Application application) {
        this.application = application;
        preferences = application.getSharedPreferences("lingver_locale", Context.MODE_PRIVATE);
        systemLocale = Locale.getDefault();
    }

    public static Lingver init(Application application) {
        instance = new Lingver(application);
        instance.apply(application, instance.getLocale());
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver instance is not initialized");
        }
        return instance;
    }

    public void setLocale(Context context, String language) {
        preferences.edit().putString(KEY_LANGUAGE, language).putBoolean(KEY_FOLLOW_SYSTEM, false).apply();
        apply(context, new Locale(language));
    }

    public void setFollowSystemLocale(Context context) {
        preferences.edit().putBoolean(KEY_FOLLOW_SYSTEM, true).apply();
        apply(context, systemLocale);
    }

    private Locale getLocale() {
        if (preferences.getBoolean(KEY_FOLLOW_SYSTEM, true)) {
            return systemLocale;
        }
        return new Locale(preferences.getString(KEY_LANGUAGE, ""));
    }

    private void apply(Context context, Locale locale) {
        Locale.setDefault(locale);
        update(application.getResources(), locale);
        update(context.getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void update(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
