/*
 * Repeats a callback on the main looper: start() posts tick after half a second, tick runs blink
 * and posts itself again, and stop() removes the pending post, which ends the chain.
 */
package com.ixlavan.s.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second between start() and stop().
 */
public class Blinker
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable blink)
    {
        this.blink = blink;
    }

    public void start()
    {
        // Clears any pending tick first, so a second start() restarts the wait instead of running
        // two chains side by side.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
