/*
 * Application subclass that publishes its context and the language preferences through static
 * getters, starts Crashlytics, and forces one language onto the app resources. onCreate uses the
 * stored language or falls back to the system one. onConfigurationChanged reapplies that same
 * language, so an incoming configuration does not replace it.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class AntiSpyApplication extends MultiDexApplication {
    /**
     * Both static fields stay null until onCreate runs, so the getters return null before the
     * application is created.
     */
    private static Context application_context;
    private static SharedPreferences preferences;
    private Locale locale;
    private String lang;

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static Context getContext() {
        return application_context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application_context = this;
        Fabric.with(this, new Crashlytics());
        preferences = getSharedPreferences(App.LANG_PREF, MODE_PRIVATE);

        //Если язык еще не установлен выбираем системный
        String lang = preferences.getString(App.LANG_APP, App.LANG_DEFAULT);
        // With nothing stored, the key reads as the "default" sentinel, and a device set to
        // Russian yields "ru"; the result is kept in lang for onConfigurationChanged.
        if (lang.equals(App.LANG_DEFAULT)) {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        this.lang = lang;
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getResources().updateConfiguration(configuration, null);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Rebuilds the configuration from the stored lang rather than the incoming one, so a
        // rotation or a system language change keeps the app language.
        locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration newConfiguration = new Configuration();
        newConfiguration.locale = locale;
        getResources().updateConfiguration(newConfiguration, null);
    }
}
