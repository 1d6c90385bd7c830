/*
 * Keeps one cache file's entries in a ConcurrentHashMap keyed by url, so several threads can read
 * and write entries without a lock. Setters create an entry on first use through entry(). Getters
 * fall back to CacheItem.empty(), so reads never add entries and never give a null item. Only
 * setState notifies statusListener, and only on a real change. save and load carry the four fields
 * as one JSON object per url, and merge folds another map's entries into this one.
 */
package com.ixlavan.s.offline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by url: state, local path, downloaded flag and playback
 * position. Saved to and loaded from a JSON file in the app's private files.
 */
public class AudioCacheMap
{
    /**
     * Told whether a local copy that the map dropped was deleted.
     */
    public interface ResultListener
    {
        void onResult(String key, String path, boolean is_deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile so a listener set on one thread is seen by callbacks on another; each use copies it
     * to a local first, so a reset to null between the check and the call does no harm.
     */
    public volatile StatusListener statusListener;
    public volatile ResultListener resultListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(ResultListener resultListener)
    {
        this.resultListener = resultListener;
    }

    /**
     * Get-or-create shared by the setters and load, so writing to an unknown url adds an entry for
     * it.
     */
    private CacheItem entry(String url)
    {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * A null or unknown url gives CacheItem.empty(), so getState, isDownloaded and getLocalPath
     * can read its fields without checks.
     */
    public CacheItem getItem(String url)
    {
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isInCache(String url)
    {
        return (url != null) && items.containsKey(url);
    }

    public CacheItem.CacheState getState(String url)
    {
        return getItem(url).state;
    }

    public void setState(String url, CacheItem.CacheState state)
    {
        if (url == null) {
            return;
        }
        CacheItem item = entry(url);
        // Setting the same state again is a no-op, so listeners hear only transitions.
        if (item.state != state) {
            item.state = state;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    }

    public boolean isDownloaded(String url)
    {
        return getItem(url).cached;
    }

    public void setDownloaded(String url, boolean downloaded)
    {
        if (url != null) {
            entry(url).cached = downloaded;
        }
    }

    public String getLocalPath(String url)
    {
        return getItem(url).localPath;
    }

    public void setLocalPath(String url, String path)
    {
        if (url != null) {
            entry(url).localPath = path;
        }
    }

    public void updateProgress(String url, int progress)
    {
        if (url != null) {
            entry(url).progress = progress;
        }
    }

    /**
     * The folder the downloads go to: in the app's external files, or in its private files when
     * there is no external storage.
     */
    public String getDirectory()
    {
        Context context = AndromoApplication.getAppContext();
        File folder = context.getExternalFilesDir("audio_cache");
        if (folder == null) {
            folder = new File(context.getFilesDir(), "audio_cache");
        }
        return folder.getAbsolutePath();
    }

    /**
     * A path in the download folder named after the url's last segment, made unique by the url's
     * hash.
     */
    public String createLocalPath(String url)
    {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + File.separator + Integer.toHexString(url.hashCode()) + "_" + name;
    }

    /**
     * Takes the other map's entries, which replace this map's for the same url. A local copy of
     * this map's is kept when the other entry has none, and deleted when the other entry points
     * at another copy.
     */
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            final String key = e.getKey();
            final CacheItem mine = items.get(key);
            CacheItem theirs = e.getValue();
            // Only a copy this map marks downloaded and whose path is not empty is looked after;
            // any other existing entry is simply overwritten.
            if ((mine != null) && mine.cached && (mine.localPath.length() > 0)) {
                if (!theirs.cached) {
                    // The incoming entry takes over this map's download, so the merge cannot drop
                    // a copy this map recorded.
                    theirs.cached = true;
                    theirs.localPath = mine.localPath;
                } else if (!mine.localPath.equals(theirs.localPath)) {
                    // The old copy is deleted through FileDeleteTask, and the outcome goes to the
                    // listener that is set at the time the result arrives, together with the key
                    // and the old path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean deleted)
                        {
                            ResultListener listener = resultListener;
                            if (listener != null) {
                                listener.onResult(key, mine.localPath, deleted);
                            }
                        }
                    }).execute(mine.localPath);
                }
            }
            // The other map's item object itself is stored, not a copy, so both maps now hold the
            // same instance.
            items.put(key, theirs);
        }
    }

    public void save(Context context, String filename) throws IOException
    {
        // Builds url → {state, cached, path, progress} and replaces the whole file in
        // MODE_PRIVATE; a JSONException is rethrown as IOException, so callers handle one
        // exception type.
        try {
            JSONObject json = new JSONObject();
            for (CacheItem item : items.values()) {
                JSONObject o = new JSONObject();
                o.put("state", item.state.name());
                o.put("cached", item.cached);
                o.put("path", item.localPath);
                o.put("progress", item.progress);
                json.put(item.url, o);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file and IOException when it is not a
     * cache file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the stream and never 0 with a non-empty buffer, so n > 0
            // copies everything.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String url = keys.next();
                JSONObject o = json.getJSONObject(url);
                CacheItem item = map.entry(url);
                // valueOf throws IllegalArgumentException for an unknown state name; it is caught
                // below with the JSON errors, so such a file is reported as IOException.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.cached = o.getBoolean("cached");
                item.localPath = o.getString("path");
                item.progress = o.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + filename, e);
        }
    }
}
