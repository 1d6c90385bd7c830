/*
 * Both calls return at once.
 */
package com.ixlavan.s.offline;

import android.content.Context;

/**
 * Stand-in for the push-notification client's start and stop calls: they do nothing.
 */
public final class AppUtils
{
    private AppUtils()
    {
    }

    public static void start(Context context)
    {
    }

    public static void stop()
    {
    }
}
