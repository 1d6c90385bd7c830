/*
 * A launch count that was never stored reads as 0.
 */
package rate.prompt.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the rating prompt's preferences: the file and launch counter the app names.
 */
public final class RatePreferences
{
    private static final String FILE = "android_rate_pref_file";

    private RatePreferences()
    {
    }

    public static SharedPreferences.Editor edit(Context context)
    {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
    }

    public static int getLaunchTimes(Context context)
    {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
    }
}
