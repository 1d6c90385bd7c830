package com.ixlavan.s.offline;

import android.os.AsyncTask;

/**
 * A background task that fetches what the track-info dialog shows; the screens hold the running
 * one so that they can cancel it.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
