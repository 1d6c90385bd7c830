/*
 * Robolectric tests of AudioService, driven by direct onStartCommand calls and by advancing looper
 * time. They cover what happens at the end of the last track in each repeat mode, switching to
 * another playlist named in a play request, and the time format.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private final Harness harness = new Harness();

    private static Playlist twoTracks(String id)
    {
        // Two asset tracks, titled Morning and Evening, with empty descriptions.
        return new Playlist.PlaylistBuilder(id, "two").addTracks(new String[]{"morning.ogg", "evening.ogg"},
                new String[]{"Morning", "Evening"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
    }

    private void play(int index)
    {
        // Calls onStartCommand directly rather than starting the service, then lets queued work
        // run.
        Intent play = new Intent(AudioService.ACTION_PLAY).putExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", index);
        harness.audio.onStartCommand(play, 0, 1);
        Harness.idle();
    }

    private void playToTheEnd()
    {
        // Advances main-looper time by 3100 ms; the tests expect the playing track to have ended
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode()
    {
        Playlist playlist = twoTracks("Audio539507/two");
        harness.audio.setPlaylist(playlist);

        // With the repeat mode the builder leaves, reaching the end of track 1 stops playback.
        play(1);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK restarts index 1.
        play(1);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getPlaybackState());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Without a new play request, ALL_TRACKS wraps from the last track to index 0.
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getPlaybackState());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThenPlays() throws IOException
    {
        // The saved playlist exists only in the file and the service holds a different id, so the
        // request must load it.
        new Playlist.PlaylistStore(twoTracks("Audio539507/saved")).write(harness.app, "Audio539507_playlist.json");
        harness.audio.setPlaylist(twoTracks("Audio565594/other"));
        Intent play = new Intent(AudioService.ACTION_PLAY, null, harness.app, AudioService.class)
                .putExtra("com.ixlavan.s.offline.extra.TRACK_INDEX", 1)
                .putExtra("com.ixlavan.s.offline.extra.PLAYLIST_ID", "Audio539507/saved")
                .putExtra("com.ixlavan.s.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(harness.app, 1,
                        Audio539507_PlaylistManager.createLoadIntent(harness.app, "Audio539507_playlist.json"), 0));
        harness.run(play);
        harness.runServices();

        // The loaded list has replaced the old one, and index 1 is playing.
        assertEquals("Audio539507/saved", harness.audio.getPlaylist().id);
        assertEquals("Evening", harness.audio.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getPlaybackState());
    }

    @Test
    public void timeIsShownInMinutesAndSeconds()
    {
        assertEquals("0:00", TimeFormat.format(0));
        // 59999 ms truncates to 59 s instead of rounding up to a minute.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("61:01", TimeFormat.format(3661000));
    }
}
