/*
 * Answers, from the app context, whether a network is up and external storage is mounted;
 * isDownloadAllowed() needs both.
 */
package com.ixlavan.s.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the cache can download and keep files now, asked of the app context.
 */
public final class ConnectivityChecker
{
    private ConnectivityChecker()
    {
    }

    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (network != null) && network.isConnected();
    }

    /**
     * The storage the cache folder lies in is mounted.
     */
    public static boolean isStorageAvailable()
    {
        // Only full read-write mounting counts; storage mounted read-only reports a different
        // state and gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed()
    {
        return isConnected() && isStorageAvailable();
    }
}
