/*
 * Every call returns at once without doing anything.
 */
package com.ixlavan.s.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the screen's
 * ad slot as it is.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void initialize()
    {
    }

    public static void showContentAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void refresh()
    {
    }
}
