/*
 * Reads the stored playback mode from private shared preferences.
 */
package com.ixlavan.s.offline;

import android.content.Context;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The playback mode kept in the app's "PodcastPreferences" file, STREAM when none is kept.
     */
    public static PlaybackMode getPlaybackMode(Context context)
    {
        String mode = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        // The stored text must be a PlaybackMode name; any other text makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(mode);
    }
}
