/*
 * Formats playback times for display.
 */
package com.ixlavan.s.offline;

import java.util.Locale;

public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss"; an hour or more stays in minutes ("61:05").
     */
    public static String format(int millis)
    {
        // Negative times show as 0:00. 3661000 ms gives 3661 s, printed as 61:01; Locale.US keeps
        // the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
