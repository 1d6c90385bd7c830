/*
 * Checks Playlist's navigation for each repeat mode and for shuffle, how track type strings map to
 * sources, and that a podcast entry is expanded while the playlist is built. Every playlist is
 * built from parallel arrays through PlaylistBuilder, with no service or screen involved.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Index 0 is an asset, index 1 a remote file and index 2 a live stream; as the tests show, the
     * current index starts at 0.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio539507/test", "test");
        builder.repeatMode = repeatMode;
        return builder.addTracks(new String[]{"a.ogg", "http://localhost/b.ogg", "http://localhost/live"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "remote", "stream"}).build();
    }

    @Test
    public void repeatOffStopsAtTheEndsOfTheList()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        // From 0, an ended track and a manual skip reach index 2; at the last track, moveToNext
        // returns false and the index stays at 2.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackReplaysAnEndedTrackButSkipsOnRequest()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, a TRACK_ENDED advance returns true but stays on index 0, and only a
        // MANUAL advance moves on to index 1.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsBothWays()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, going back from 0 wraps to index 2, and going forward from 2 wraps to
        // index 0.
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // After shuffling from index 1, advancing until moveToNext returns false must visit all
        // three indices; a set of size 3 shows that none was missed.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        // Switching back to SEQUENTIAL restores list order, so the track after index 0 is index 1.
        playlist.playOrder = Playlist.PlayOrder.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void trackTypesGiveTheirSources()
    {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).source.isLive());
        assertEquals("Audio539507", playlist.folder);
    }

    @Test
    public void aPodcastFeedExpandsIntoItsItemsAndFillsThePlaylist()
    {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio565594/test", "test")
                .addTracks(new String[]{"chime.ogg", "bells.xml"}, new String[]{"Chime", "Bells"}, new String[]{"", ""}, new String[]{"asset", "podcast"})
                .build();
        // The podcast entry brings the total to 3, with episode 2 at index 2 as an asset, and the
        // feed's title, author and category become the playlist's.
        assertEquals(3, playlist.size());
        assertEquals("Bells Podcast, episode 2", playlist.getItem(2).title);
        assertEquals("episode2.ogg", playlist.getItem(2).url);
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals("Bells Podcast", playlist.title);
        assertEquals("Tone Maker", playlist.author);
        assertEquals("Music", playlist.category);
    }
}
