/*
 * Opens the track-info entry of the first row's menu, group 6, on each screen and reads the dialog
 * it shows. Tags for an asset track come from ShadowMediaMetadataRetriever. A stream's status
 * comes from a LocalServer that serves the status page beside the stream URL. Rotation and
 * cancellation are tested by catching the AsyncTasks with overrideExecutor so they do not run at
 * once. shown() returns null for a hidden field, which lets the tests assert which fields the
 * dialog leaves out.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The track-info entry of a row's menu, on each of the two screens.
 */
public class TrackInfoTest extends ScreenTest
{

    public TrackInfoTest(Class<? extends Activity> screenClass)
    {
        super(screenClass);
    }

    private void startWithStream(String streamUrl) throws IOException
    {
        // The playlist file is named after the screen class and holds one STREAM entry. It must be
        // written before start() so the screen loads it.
        harness.writePlaylistFile(screenClass.getSimpleName(),
                "{\"url\":\"" + streamUrl + "\",\"title\":\"Radio\",\"description\":\"A live station\",\"source\":\"STREAM\"}");
        start();
    }


    /**
     * This reads from the dialog shown most recently, not from the activity, and the cast assumes
     * every id checked is a TextView.
     */
    private String shown(int id)
    {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsTags() throws IOException
    {
        start();
        // The asset folder is the screen class's simple name, so each screen reads its own copy of
        // track 0; the metadata must be registered for that exact source.
        try (AssetFileDescriptor asset = harness.app.getAssets().openFd(screenClass.getSimpleName() + "/" + harness.audio.getPlaylist().getItemUrl(0))) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        select(6);
        assertEquals("Tagged title", shown(R.id.title_text));
        assertEquals("Tone Maker", shown(R.id.artist_text));
        assertEquals("2024", shown(R.id.year_text));
        // No album tag was registered, so the album field is hidden rather than empty.
        assertEquals(null, shown(R.id.album_text));
        assertEquals(harness.audio.getPlaylist().getItem(0).description, shown(R.id.description_text));

        // After recreate the dialog is still showing with the tagged title, so the info survives
        // the activity being rebuilt.
        controller.recreate();
        harness.runServices();
        assertEquals("Tagged title", shown(R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws IOException
    {
        try (LocalServer server = new LocalServer()) {
            // The status is served at /7.html on the same server as /stream. The server closes
            // when the try block ends, so the fetch must finish inside select.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Some Band - Some Song</body></html>".getBytes("UTF-8"), 0);
            startWithStream(server.url("/stream"));
            assertEquals("Radio", harness.audio.getPlaylist().getItem(0).title);
            select(6);
        }
        assertTrue(shown(R.id.title_text).startsWith("Radio"));
        assertTrue(shown(R.id.title_text).endsWith("Some Band - Some Song"));
        String status = shown(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online"));
        // The expected values trace through the parse order: current 12, peak 40, max 100, unique
        // 30 and bitrate 128 from the served line.
        assertTrue(status, status.contains("Listeners: 12 (30 unique)") && status.contains("Peak listeners: 40")
                && status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aStreamWhoseServerIsDownShowsTitleAndDescriptionOnly() throws IOException
    {
        String url;
        // The server is opened only to get a URL and closed at once, so the status fetch fails.
        // The dialog then shows only the title and description.
        try (LocalServer server = new LocalServer()) {
            url = server.url("/stream");
        }
        startWithStream(url);
        select(6);
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals("A live station", shown(R.id.description_text));
    }

    @Test
    public void aRotationWhileAnAssetsInfoIsFetchedBeforeThePlaylistIsLoadedShowsTheTrack()
    {
        List<Runnable> queued = new ArrayList<>();
        start();
        String title = harness.audio.getPlaylist().getItem(0).title;
        // Tasks handed to the executor are only queued and never run, so the info fetch is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        select(6);
        controller.recreate();
        // Android shows the restored progress dialog again; Robolectric keeps no managed dialogs.
        controller.get().showDialog(3);
        harness.runServices();
        // Without the playlist's folder the tags cannot be read: the screen shows what it has.
        String answer = screenClass == Audio539507.class ? shown(R.id.title_text) : ShadowToast.getTextOfLatestToast();
        assertTrue(answer, answer.contains(title));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask()
    {
        List<Runnable> queued = new ArrayList<>();
        start();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        select(6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled before any queued task runs. Afterwards the dialog
        // stays hidden and no newer dialog has been shown, so the cancelled task's result is not
        // displayed.
        progress.cancel();
        for (Runnable task : queued) {
            task.run();
        }
        Harness.idle();
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }
}
