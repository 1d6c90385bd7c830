/*
 * Application subclass that keeps the process-wide application context and resources in static
 * fields, which are captured in onCreate. It installs multidex before any other startup work. It
 * then initializes the ad helper and updates the rating prompt's stored install date and launch
 * count. init() hands control to AppUtils using the stored context, so it relies on onCreate
 * having already run.
 */
package com.ixlavan.s.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

import rate.prompt.lib.RatePreferences;
import rate.prompt.lib.RatePrompt;

public class AndromoApplication extends AirBopApplication {

    /**
     * Null until onCreate assigns it, so getAppContext() and init(false) return or pass null if
     * called earlier.
     */
    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A true argument calls AppUtils.stop(); false calls AppUtils.start() with the stored
     * application context.
     */
    static void init(boolean resolvPrompt) {
        if (resolvPrompt) {
            AppUtils.stop();
        } else {
            AppUtils.start(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time onCreate executes.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndromoApplication.resources = getResources();
        AndromoApplication.appContext = getApplicationContext();

        AdHelper.initialize();

        setupAppRaterPopup();
    }

    // Configures the rating prompt, stores the install date on the first launch
    // and counts the current launch.
    private void setupAppRaterPopup() {
        RatePrompt app = RatePrompt.getInstance(this);
        app.installDays = 1;
        app.launchTimes = 0;
        app.remindInterval = 1;
        app.dialogOptions.messageResId = R.string.rate_popup_text;

        // A stored install date of 0 (or no entry) marks the first launch, so a date that is
        // already saved is never overwritten.
        boolean firstLaunch = (app.context.getSharedPreferences("android_rate_pref_file", 0)
                .getLong("android_rate_install_date", 0L) == 0L);
        if (firstLaunch) {
            SharedPreferences.Editor editor = RatePreferences.edit(app.context);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        Context context = app.context;
        // Reads the saved count and writes back count + 1, so the first launch stores 1; apply()
        // writes asynchronously.
        int launchTimes = RatePreferences.getLaunchTimes(app.context) + 1;
        SharedPreferences.Editor editor = RatePreferences.edit(context);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
