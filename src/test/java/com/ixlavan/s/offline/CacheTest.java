/*
 * Drives the cache entries of a row's context menu against a LocalServer for the screen class the
 * test is constructed with, and checks both the AudioCacheMap and the files on disk. Each test has
 * the server serve a 64 KiB body and writes a two-row playlist of remote tracks pointing at it
 * before it starts the screen. Assertions read the map that AudioCacheService keeps under
 * "audio_cache.dat", looked up anew on every check, so they see whatever map the services last
 * stored. A new server is made for each test instance and stopped after each test.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * The cache entries of a row's menu against a local server, on each of the two screens, and the
 * cache files behind them.
 */
public class CacheTest extends ScreenTest
{
    /**
     * A 64 KiB body of zero bytes; the stored copy's size is checked against its length, and the
     * server sends it as 64 slices of 1024 bytes.
     */
    private static final byte[] SONG = new byte[64 * 1024];

    private final LocalServer server;
    private String url;

    public CacheTest(Class<? extends Activity> screenClass) throws IOException
    {
        super(screenClass);
        server = new LocalServer();
    }

    @After
    public void stopServer()
    {
        server.close();
    }

    /**
     * Serves SONG at /song.ogg with the given content type and pause, and writes a playlist whose
     * second row points at /other.ogg, a path the server never registers. The playlist file is
     * written before start so that it already exists when the screen opens.
     */
    private void startWithRemoteFile(String contentType, long pauseMillis) throws IOException
    {
        server.serve("/song.ogg", contentType, SONG, pauseMillis);
        url = server.url("/song.ogg");
        harness.writePlaylistFile(screenClass.getSimpleName(),
                "{\"url\":\"" + url + "\",\"title\":\"Song\",\"description\":\"\",\"source\":\"REMOTE\"},"
                + "{\"url\":\"" + server.url("/other.ogg") + "\",\"title\":\"Other\",\"description\":\"\",\"source\":\"REMOTE\"}");
        start();
    }

    private AudioCacheMap cache()
    {
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    @Test
    public void downloadStoresTheFileThenTheMenuOffersItsCopy() throws IOException
    {
        startWithRemoteFile("audio/ogg", 0);
        // Before the download, the row's menu has no entry in group 15; the test expects one once
        // the file is stored.
        assertNull(Harness.rowMenuItem(screen, 0, 15));
        select(12);

        assertTrue(cache().isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getState(url));
        // The stored copy must hold all 64 × 1024 = 65536 bytes the server sent.
        assertEquals(SONG.length, new File(cache().getLocalPath(url)).length());
        assertNotNull(Harness.rowMenuItem(screen, 0, 15));
        assertNotNull(Harness.rowMenuItem(screen, 0, 19));
        assertTrue(harness.app.getFileStreamPath("audio_cache.dat").exists());

        // A progress of 5000 is recorded so the group-18 entry has something to reset, and it must
        // read 0 afterwards.
        cache().updateProgress(url, 5000);
        select(18);
        assertEquals(0, cache().getItem(url).progress);

        select(19);
        assertFalse(cache().isDownloaded(url));
        assertFalse(new File(cache().getLocalPath(url)).exists());
        assertNull(Harness.rowMenuItem(screen, 0, 19));
    }

    @Test
    public void aDownloadThatCannotStartLeavesNoNotification() throws IOException
    {
        startWithRemoteFile("audio/ogg", 0);
        // With no active network, the download must not begin, and no notification may be left
        // posted.
        shadowOf((ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(12);
        assertFalse(cache().isDownloaded(url));
        assertEquals(0, shadowOf((NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedLater() throws IOException
    {
        startWithRemoteFile("audio/ogg", 0);
        // The entry is chosen by hand so that the services it starts can be run one at a time
        // below.
        screen.onContextItemSelected(Harness.rowMenuItem(screen, 0, 12));
        harness.run(shadowOf(harness.app).getNextStartedService());
        // The download's end starts the save; the saver writes the file, and its answer waits.
        Harness.idle();
        harness.run(shadowOf(harness.app).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        String other = server.url("/other.ogg");
        // This change to the second row is made while the first save's answer still waits on the
        // main looper.
        harness.cache.setStatus(other, CacheItem.CacheState.QUEUED);
        Harness.idle();

        // Destroying the cache service and running what that starts must write the pending change;
        // the check reads the file with AudioCacheMap.load rather than the map held in memory.
        harness.cache.onDestroy();
        harness.runServices();
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.load(harness.app, "audio_cache.dat").getState(other));
    }

    @Test
    public void aRemoteTrackStartsWhereItWasLeftUntilItsPositionIsResetOrItEnds() throws IOException
    {
        // Frames take no time, so that the player's clock reads only what the test moves it by.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        startWithRemoteFile("audio/ogg", 0);
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.stop);
        tapRow(1);
        tapRow(0);
        assertEquals(1000, harness.audio.getPosition());

        tapRow(1);
        select(18);
        tapRow(0);
        assertEquals(0, harness.audio.getPosition());

        // Harness gives every source a 3000 ms length, so idling 3500 ms from the start of row 0
        // runs past its end and the player moves to index 1; tapping row 0 again must then start
        // at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, harness.audio.getPlaylist().getCurrentIndex());
        tapRow(0);
        assertEquals(0, harness.audio.getPosition());
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFile() throws IOException
    {
        startWithRemoteFile("audio/ogg", 0);
        select(11);
        assertTrue(cache().isDownloaded(url));
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getPlaybackState());
        assertFalse(harness.audio.isStreaming());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws IOException
    {
        startWithRemoteFile("text/html; charset=utf-8", 0);
        select(12);
        assertEquals(CacheItem.CacheState.ERROR, cache().getState(url));
        assertFalse(cache().isDownloaded(url));
        assertFalse(new File(cache().getLocalPath(url)).exists());
    }

    @Test
    public void cancelDownloadStopsASlowDownload() throws IOException, InterruptedException
    {
        // A 50 ms pause after each 1024-byte slice makes the 64 slices take about 3.2 s, so the
        // transfer is still running after the 300 ms sleep when the cancel is sent.
        startWithRemoteFile("audio/ogg", 50);
        screen.onContextItemSelected(Harness.rowMenuItem(screen, 0, 12));
        Intent download = shadowOf(harness.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download, 0, 1);
        Thread.sleep(300);

        screen.onContextItemSelected(Harness.rowMenuItem(screen, 0, 13));
        downloader.onStartCommand(shadowOf(harness.app).getNextStartedService(), 0, 2);
        // Idling the downloader's own looper lets it handle the queued cancel intent; the services
        // and broadcasts that result are then run by the harness.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        harness.runServices();

        assertEquals(CacheItem.CacheState.CANCELLED, cache().getState(url));
        assertFalse(new File(cache().getLocalPath(url)).exists());
        assertFalse(new File(cache().getLocalPath(url) + ".part").exists());
    }

    @Test
    public void aDownloadedMarkWhoseFileIsGoneIsClearedOnTheNextStart() throws IOException
    {
        startWithRemoteFile("audio/ogg", 0);
        select(12);
        new File(cache().getLocalPath(url)).delete();

        // Pausing, stopping and restarting the screen, then running what it starts, must clear a
        // downloaded mark whose file was deleted.
        controller.pause().stop().restart();
        harness.runServices();
        assertFalse(cache().isDownloaded(url));
    }

    @Test
    public void theCacheIsSavedAndLoadedBackAndAnOldFileIsMergedIn() throws IOException
    {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setLocalPath("http://localhost/old.ogg", "/somewhere/old.ogg");
        old.setDownloaded("http://localhost/old.ogg", true);
        old.save(harness.app, screenClass.getSimpleName() + "_cache.dat");
        // Recorded before a screen opens the cache file.
        harness.cache.updateProgress("http://localhost/early.ogg", 2000);
        startWithRemoteFile("audio/ogg", 0);
        select(12);

        assertTrue(cache().isDownloaded("http://localhost/old.ogg"));
        assertEquals(2000, cache().getItem("http://localhost/early.ogg").progress);
        // The old per-screen file is merged into the shared map and then removed, and the progress
        // of 2000 recorded earlier survives the merge.
        assertFalse(harness.app.getFileStreamPath(screenClass.getSimpleName() + "_cache.dat").exists());

        // Dropping the map from memory and running AudioCacheLoader on the file must bring back
        // the new download as well as the merged old entry with its path.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        harness.run(new Intent(harness.app, AudioCacheLoader.class).putExtra("com.ixlavan.s.offline.extra.FILENAME", "audio_cache.dat"));
        assertTrue(cache().isDownloaded(url));
        assertTrue(cache().isDownloaded("http://localhost/old.ogg"));
        assertEquals("/somewhere/old.ogg", cache().getLocalPath("http://localhost/old.ogg"));
    }
}
