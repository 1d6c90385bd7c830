/*
 * Only stores settings; getInstance makes a new instance whenever the application context changes.
 */
package rate.prompt.lib;

import android.content.Context;

/**
 * Stand-in for the app-rating prompt library: only the settings the app writes and the context it
 * reads. It shows no prompt.
 */
public final class RatePrompt
{
    private static RatePrompt instance;

    public final Context context;
    public final DialogOptions dialogOptions = new DialogOptions();
    public int installDays;
    public int launchTimes;
    public int remindInterval;

    public static final class DialogOptions
    {
        public int messageResId;
    }

    private RatePrompt(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized RatePrompt getInstance(Context context)
    {
        if ((instance == null) || (instance.context != context.getApplicationContext())) {
            instance = new RatePrompt(context);
        }
        return instance;
    }
}
