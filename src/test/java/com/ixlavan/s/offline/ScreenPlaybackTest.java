/*
 * Drives the player controls of each screen through Robolectric and checks two things after every
 * action: the AudioService state held by harness.audio, and the views the screen shows. Each test
 * starts the screen in startScreen, then acts through ScreenTest's click and tapRow helpers, which
 * run the services after every action. It reads back view text, visibility and the activated state
 * of RecyclerView rows. Timed behaviour, such as the position clock and the paused blink, is
 * advanced by idling the main looper for fixed spans. Playback failures are registered with
 * ShadowMediaPlayer for a track's exact data source before its row is tapped.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * What a user does with the player controls, on each of the two screens.
 */
public class ScreenPlaybackTest extends ScreenTest
{

    /**
     * The parameterized runner passes each of the two screen classes here, so every test below
     * runs once per screen.
     */
    public ScreenPlaybackTest(Class<? extends Activity> screenClass)
    {
        super(screenClass);
    }

    @Before
    public void startScreen()
    {
        start();
    }

    /**
     * The cast throws ClassCastException if the id does not belong to a TextView.
     */
    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this throws
     * rather than returning false for an off-screen position.
     */
    private boolean rowMarked(int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Idling before the lookup lets pending main-thread work, such as a rebind after a
        // playback change, finish before the activated flag is read.
        Harness.idle();
        return list.findViewHolderForAdapterPosition(position).itemView.isActivated();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow()
    {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getPlaybackState());
        assertEquals(harness.audio.getPlaylist().getItem(1), harness.audio.getCurrentItem());
        assertTrue(text(R.id.track_title).startsWith("Listening to "));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(rowMarked(1));

        // One second of looper time moves the position clock from 0:00 to 0:01, so the screen's
        // timer must post its updates on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes()
    {
        tapRow(0);
        click(R.id.pause);
        assertTrue(harness.audio.isPaused());
        assertTrue(shown(R.id.play));
        // The current time blinks while paused; reading visibility, idling 500 ms and expecting
        // the opposite means an odd number of toggles in that window.
        boolean visible = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visible, shown(R.id.time_current));

        click(R.id.play);
        assertTrue(harness.audio.isPlaying());
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void stopResetsTheControls()
    {
        tapRow(0);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());
        assertTrue(shown(R.id.play));
        // Progress is zero after stop, and the time text reads 0:00 rather than the last position.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    private DataSource source(int position) throws IOException
    {
        Playlist list = harness.audio.getPlaylist();
        // The path must match exactly the source the screen gives MediaPlayer: playlist folder, a
        // slash, then the item url. Otherwise the registrations below attach to a different
        // DataSource and never fire.
        AssetFileDescriptor asset = screen.getAssets().openFd(list.folder + "/" + list.getItem(position).url);
        return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithItsErrorAsTitle() throws IOException
    {
        Playlist list = harness.audio.getPlaylist();
        // Registering an exception makes setting this source fail at once, so tapping row 0 ends
        // Stopped without ever playing.
        ShadowMediaPlayer.addException(source(0), new IOException("unreadable"));
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());
        assertEquals("Unable to play " + list.getItem(0).title, text(R.id.track_title));

        // A 3000 ms track with no prepare delay whose error is scheduled at 500 ms. It therefore
        // fires inside the 1000 ms idle below, after playback has begun.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(source(1), failing);
        tapRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());
        assertEquals("Unable to play " + list.getItem(1).title, text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList()
    {
        tapRow(0);
        click(R.id.next);
        assertEquals(1, harness.audio.getPlaylist().getCurrentIndex());
        assertTrue(harness.audio.isPlaying());
        click(R.id.prev);
        assertEquals(0, harness.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextMovesTheMarkedRowWhenTheServiceHoldsAnotherPlaylist()
    {
        // Giving the service a different playlist makes the screen's list no longer the one
        // playing. Next then only moves the marked row from 0 to 1 and leaves playback Stopped.
        harness.audio.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "other").build());
        click(R.id.next);
        assertTrue(rowMarked(1));
        assertFalse(rowMarked(0));
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true. 2000 means milliseconds here, as the
        // position of 2000 and the text 0:02 show.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        harness.runServices();
        assertEquals(2000, harness.audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeTheModes()
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, harness.audio.getPlayOrder());

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three presses return to the
        // start.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, harness.audio.getRepeatMode());
    }

    @Test
    public void optionsMenuShareSendsTheNowPlayingTextAndStopStops()
    {
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

        // The stop menu item shares its id with the stop button; the services must run before the
        // Stopped state is visible.
        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, harness.audio.getPlaybackState());

        // With nothing current after stop, going to the current track only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowsShareSendsTheTracksText()
    {
        // Harness.rowMenuItem builds the entry for row 0 in group 4, which this test expects to be
        // the row's share action.
        screen.onContextItemSelected(Harness.rowMenuItem(screen, 0, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + harness.audio.getPlaylist().getItem(0).title, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAPlaylistNextSaysSo()
    {
        // This activity is built without start() and without running services, so it has no
        // playlist yet.
        Activity loading = Robolectric.buildActivity(screenClass).setup().get();
        loading.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBroadcastForAnotherPlaylistLeavesTheScreenAlone()
    {
        harness.audio.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "other").build());
        // The action and extra strings must match what the screens register for. The broadcast is
        // delivered, but the playlist differs, so the title keeps its initial text.
        Intent playing = new Intent("com.ixlavan.s.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        playing.putExtra("com.ixlavan.s.offline.extra.NOW_PLAYING_TEXT", "Listening to something else");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(playing);
        Harness.idle();
        assertEquals("No track selected", text(R.id.track_title));
    }
}
