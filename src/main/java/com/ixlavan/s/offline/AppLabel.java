/*
 * Looks up the app's display name: the label's resource id from the application info, and a string
 * resource when the id is a real one, else the package manager's label.
 */
package com.ixlavan.s.offline;

import android.content.Context;

/**
 * The app's name, as the manifest gives it.
 */
public final class AppLabel
{
    private AppLabel()
    {
    }

    public static int getLabelResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the package's label when the id is not a resource.
     */
    public static String getLabel(Context context, int labelResId)
    {
        // Ids of 0 or below are not resources and fall through to the package manager.
        if (labelResId > 0) {
            return context.getString(labelResId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
