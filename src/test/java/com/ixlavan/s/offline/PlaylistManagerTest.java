/*
 * Runs each of the two playlist manager services, given with a screen name by the parameters, and
 * observes them only through the local broadcasts they send and that class's static current
 * playlist. Every test makes a fresh Harness and registers a receiver for the five result actions
 * under the screen's prefix. It then hands request intents to a newly built manager and idles the
 * manager's looper and the main looper, so the broadcasts arrive before the assertions. Results
 * are compared as the action's suffix plus the STATUS extra, for example "PLAYLIST_NOT_LOADED
 * STALE".
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each playlist manager's load, expand, save and cancel, through its own onStartCommand and
 * onHandleIntent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * One day in milliseconds, used as the maximum age: a file 1000 ms old is fresh, and one two
     * days old is stale.
     */
    private static final long ONE_DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> managers()
    {
        return Arrays.asList(new Object[][]{{Audio539507_PlaylistManager.class, "Audio539507"}, {Audio565594_PlaylistManager.class, "Audio565594"}});
    }

    private final Class<? extends IntentService> managerClass;
    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Harness harness;

    public PlaylistManagerTest(Class<? extends IntentService> managerClass, String screen)
    {
        this.managerClass = managerClass;
        this.screen = screen;
    }

    @Before
    public void listen()
    {
        // The Harness must come first, because it clears the LocalBroadcastManager instance; a
        // receiver registered before that would sit on a discarded manager.
        harness = new Harness();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + result);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix()
    {
        return "com.ixlavan.s.offline." + screen + ".PlaylistManager.";
    }

    private Intent request(String action, long maxAge)
    {
        Intent intent = new Intent(prefix() + "action." + action);
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        intent.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** Hands the requests to one manager, as the system does, then lets it work through them. */
    private void handle(Intent... requests)
    {
        // A fresh manager handles each call. All the requests reach onStartCommand before its
        // looper runs any of them, so in the cancel test the CANCEL arrives while the LOAD is
        // still queued.
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        for (Intent request : requests) {
            manager.onStartCommand(request, 0, 1);
        }
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        Harness.idle();
    }

    private String last()
    {
        // For example, an ERROR broadcast with STATUS ERROR_SAVING reads "ERROR ERROR_SAVING", and
        // a broadcast without STATUS reads "... null"; the call fails if nothing was broadcast.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        return intent.getAction().substring(prefix().length() + "broadcast.".length()) + " "
                + intent.getStringExtra("com.ixlavan.s.offline.PlaylistManager.extra.STATUS");
    }

    private Playlist current()
    {
        // Each manager class keeps its own static current playlist, and this picks the one that
        // matches the parameter.
        return managerClass == Audio539507_PlaylistManager.class ? Audio539507_PlaylistManager.getCurrentPlaylist() : Audio565594_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrent(Playlist playlist)
    {
        if (managerClass == Audio539507_PlaylistManager.class) {
            Audio539507_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio565594_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private void writeSavedPlaylist(long age) throws IOException
    {
        // Writes a one-track playlist through PlaylistStore, then rewrites the first timestamp to
        // now minus age so the file looks that old to the manager.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder(screen + "/saved", "saved")
                .addTracks(new String[]{"bell.ogg"}, new String[]{"Bell"}, new String[]{""}, new String[]{"asset"}).build())
                .write(context, screen + "_playlist.json");
        File file = context.getFileStreamPath(screen + "_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - age));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt()
    {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.id = screen + "/template";
        setCurrent(template.build());
        Intent expand = request("EXPAND", 0);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Resource names are the screen, then _track_, then the array name lower-cased with
            // track_ removed; for example, TRACK_TYPES gives <screen>_track_types and FILES gives
            // <screen>_track_files.
            expand.putExtra("com.ixlavan.s.offline.PlaylistManager.extra." + array + "_RES_ID", context.getResources()
                    .getIdentifier(screen + "_track_" + array.toLowerCase().replace("track_", ""), "array", context.getPackageName()));
        }
        expand.putExtra("com.ixlavan.s.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The player waits for this playlist, as after a tap on a track of a playlist not loaded yet.
        harness.audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra("com.ixlavan.s.offline.extra.PLAYLIST_ID", screen + "/template"), 0, 1);
        handle(expand);

        // Expansion is broadcast first and saving last, and the four tracks must also become the
        // playlist the waiting player holds.
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED null", last());
        assertEquals(4, current().size());
        assertEquals(current(), harness.audio.getPlaylist());
        assertTrue(context.getFileStreamPath(screen + "_playlist.json").exists());
    }

    @Test
    public void loadHandsOverAFreshFileAndRefusesAStaleOne() throws IOException
    {
        // A file 1000 ms old against a maximum age of one day is loaded, while one two days old is
        // refused with STALE.
        writeSavedPlaylist(1000);
        handle(request("LOAD", ONE_DAY));
        assertEquals("PLAYLIST_LOADED null", last());
        assertEquals(screen + "/saved", current().id);
        assertEquals("Bell", current().getItem(0).title);

        writeSavedPlaylist(2 * ONE_DAY);
        handle(request("LOAD", ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
    }

    @Test
    public void loadReportsAMissingAndACorruptFile() throws IOException
    {
        // A fresh test has no playlist file yet, so the first load reports NOT_FOUND; text that
        // does not parse as JSON then reports ERROR_LOADING.
        handle(request("LOAD", ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        try (FileOutputStream out = context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{ not json".getBytes("UTF-8"));
        }
        handle(request("LOAD", ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError()
    {
        // With no current playlist, a SAVE must broadcast ERROR with the status ERROR_SAVING.
        setCurrent(null);
        handle(request("SAVE", 0));
        assertEquals("ERROR ERROR_SAVING", last());
    }

    @Test
    public void cancelStopsALoadThatIsQueued() throws IOException
    {
        writeSavedPlaylist(1000);
        // LOAD and CANCEL go to the same manager; the last broadcast must be the cancellation, and
        // at least one broadcast must have come before or with it.
        handle(request("LOAD", ONE_DAY), request("CANCEL", 0));
        assertEquals("ERROR CANCELLED_LOADING", last());
        assertNotNull(broadcasts.get(0));
    }
}
