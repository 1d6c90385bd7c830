/*
 * Downloads files on the IntentService worker thread, one request after another, writing each to a
 * .part file beside the target and renaming it once complete. Each step is reported as a local
 * broadcast that carries the request's extras. A cancel takes effect in two steps: onStartCommand
 * marks the url at once on the main thread, and the running or queued download checks that mark;
 * the worker clears the mark when it reaches the cancel request itself.
 */
package com.ixlavan.s.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the extras it was given. A CANCEL request stops the download
 * of its url, running or queued.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action of a request that only cancels; the url to stop comes in the FROM_URI extra.
     */
    static final String ACTION_CANCEL = "com.ixlavan.s.offline.FileDownloader.action.CANCEL";
    /**
     * Prefix of every broadcast action; the result name is appended to it, for example DOWNLOADED.
     */
    private static final String BROADCAST = "com.ixlavan.s.offline.FileDownloader.broadcast.";
    /**
     * While bytes flow, progress is broadcast at most this often, plus one final time.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /**
     * Urls marked for cancel; it is written on the main thread and read by the worker, so it is a
     * concurrent set.
     */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread, so a download that is running sees it at once.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
            if (url != null) {
                cancelledUrls.add(url);
            }
        }
        // The cancel request is queued like any other, so onHandleIntent also sees it later and
        // clears the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("com.ixlavan.s.offline.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this request has ended by now.
            cancelledUrls.remove(url);
            return;
        }
        String toPath = intent.getStringExtra("com.ixlavan.s.offline.extra.TO_PATH");
        if ((url == null) || (toPath == null)) {
            broadcast(intent, "ERROR", "com.ixlavan.s.offline.extra.ERROR_MESSAGE", "No url or path to download");
            return;
        }
        // A download of a url that was cancelled while this request waited in the queue ends
        // before any connection is made.
        if (cancelledUrls.contains(url)) {
            broadcast(intent, "CANCELLED", null, null);
            return;
        }
        File target = new File(toPath);
        // An existing target without OVERWRITE counts as done, with no network use.
        if (target.exists() && !intent.getBooleanExtra("com.ixlavan.s.offline.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null, null);
            return;
        }
        // Bytes go to the .part file, so the target only ever appears whole.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.ixlavan.s.offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            // For example text/html; charset=UTF-8 becomes text/html, so the refused list must
            // hold bare lowercase types.
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.ixlavan.s.offline.extra.UNACCEPTABLE_MIME_TYPES");
            if ((refused != null) && refused.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + url);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING", null, null);
            File folder = part.getParentFile();
            if (folder != null) {
                // If the folder cannot be made, opening the .part file throws and the request ends
                // in ERROR.
                folder.mkdirs();
            }
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    // Checked before every write, so a cancel stops the download within one 16 KB
                    // buffer.
                    if (cancelledUrls.contains(url)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts; after that,
                    // with chunks every 100 ms, about every third chunk does.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            // Also catches a cancel that came after the last read; the partial file is removed.
            if (cancelledUrls.contains(url)) {
                part.delete();
                broadcast(intent, "CANCELLED", null, null);
                return;
            }
            // A final progress with the full byte count, whatever the throttle skipped.
            broadcastProgress(intent, done, total);
            if (!part.renameTo(target)) {
                throw new IOException("Unable to store " + toPath);
            }
            broadcast(intent, "DOWNLOADED", null, null);
        } catch (IOException e) {
            part.delete();
            broadcast(intent, "ERROR", "com.ixlavan.s.offline.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns after connecting.
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total)
    {
        Intent intent = new Intent(BROADCAST + "PROGRESS");
        intent.putExtras(request);
        intent.putExtra("com.ixlavan.s.offline.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.ixlavan.s.offline.extra.TOTAL_BYTES", total);
        send(intent);
    }

    /**
     * Sends the named result with the request's extras, the cache file and autoplay ones among
     * them, and one more extra when a name is given.
     */
    private void broadcast(Intent request, String result, String extraName, String extraValue)
    {
        Intent intent = new Intent(BROADCAST + result);
        intent.putExtras(request);
        if (extraName != null) {
            intent.putExtra(extraName, extraValue);
        }
        send(intent);
    }

    private void send(Intent intent)
    {
        // Receivers only get these broadcasts if their IntentFilter lists CATEGORY_DEFAULT too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
