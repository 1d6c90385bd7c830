/*
 * Holds an ordered track list and a current index, and steps through it in list order or in a
 * shuffled order, with repeat rules deciding what happens at either end. PlaylistBuilder gathers
 * tracks from resource arrays or podcast feeds and copies them into a new Playlist, and
 * PlaylistStore saves a Playlist as JSON in private app storage and rebuilds it. Both helpers
 * expose volatile flags, so another thread can cancel them or see which phase they are in. The
 * shuffled order is cached and rebuilt only when shuffle() is called or the track count no longer
 * matches it.
 */
package com.ixlavan.s.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a play order. The screens, the
 * playlist managers and AudioService share instances of it.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    /**
     * Why the player moves on: MANUAL for the next and previous controls, TRACK_ENDED when a track
     * has played to its end. Only a track that ended is repeated by ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One generator shared by all playlists for shuffling.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String category;
    /** Assets of the playlist lie in this folder; it is the part of the id before its last '/'. */
    public String folder;
    public String className;
    public PlaylistType type;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed in is kept as given; the builder and the store each pass a fresh list.
     */
    private final List<AudioItem> items;
    /**
     * Index into items, or -1 only for a list that was empty when made; setCurrentIndex never
     * moves it out of range.
     */
    private int currentIndex;
    /** The shuffled play order as item indexes; null until the first shuffle. */
    private int[] shuffledOrder;

    Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.folder = folderOf(id);
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * The id up to its last slash: a/b/track gives a/b, while an id with no slash, an id whose
     * only slash comes first, or null gives an empty string.
     */
    static String folderOf(String id)
    {
        int slash = (id != null) ? id.lastIndexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Out-of-range indexes are ignored, leaving the current track as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        // The first match by AudioItem.matches wins; -1 when none matches.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url)
    {
        for (int i = 0; i < items.size(); i++) {
            // Compares urls exactly; items with a null url never match, and a null argument
            // matches nothing.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentTrack(int index)
    {
        return isValidIndex(index) && (index == currentIndex);
    }

    public String getItemUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle()
    {
        // Every index but the current one is shuffled, then the current one is put first, so
        // playing on from the head of the order never repeats the current track: with 4 tracks and
        // current 2, [0, 1, 3] might become [3, 0, 1], giving the order [2, 3, 0, 1].
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, RANDOM);
        // With no valid current track, the order is just all indexes shuffled.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffledOrder = new int[order.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = order.get(i);
        }
    }

    /**
     * SEQUENTIAL builds 0 to size-1 afresh on each call; SHUFFLE gives the cached order,
     * reshuffling when there is none or the track count has changed.
     */
    private int[] playSequence()
    {
        if (playOrder == PlayOrder.SHUFFLE) {
            if ((shuffledOrder == null) || (shuffledOrder.length != items.size())) {
                shuffle();
            }
            return shuffledOrder;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Where the current track sits in the sequence, or -1 when it is not in it; callers add or
     * subtract one, so -1 makes next start at position 0.
     */
    private int positionInSequence(int[] sequence)
    {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the list starts over under ALL_TRACKS. Returns false, keeping the
     * current track, when there is nothing to move to.
     */
    public boolean moveToNext(AdvanceReason reason)
    {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK keeps the current track only for TRACK_ENDED; a MANUAL next still moves on.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int[] sequence = playSequence();
        int position = positionInSequence(sequence) + 1;
        // Past the end: with 3 tracks in order and current 2, position 3 gives false unless the
        // mode is ALL_TRACKS, which wraps to track 0.
        if (position >= sequence.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence[position];
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one only ALL_TRACKS goes round
     * to the last.
     */
    public boolean moveToPrevious()
    {
        if (items.isEmpty()) {
            return false;
        }
        int[] sequence = playSequence();
        // In shuffle this steps back through the shuffled order, not the list order.
        int position = positionInSequence(sequence) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last position of the sequence: with 3 tracks in order, previous from 0
            // gives 2.
            position = sequence.length - 1;
        }
        currentIndex = sequence[position];
        return true;
    }

    /**
     * The same playlist, maybe loaded or expanded again: the ids are equal.
     */
    public boolean isSameAs(Playlist other)
    {
        // Two playlists with null ids are never the same.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Reference identity, the very same object, which is stricter than isSameAs and matches.
     */
    public boolean isIdenticalTo(Playlist other)
    {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean matches(Playlist other)
    {
        // Lists of different length differ at once; otherwise items are compared pairwise with
        // AudioItem.matches.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Playlists keep all their state in their own fields, so there is nothing shared to check
     * before two of them are compared.
     */
    public static void verifyState()
    {
    }

    /**
     * True when the track types name a podcast feed, which is expanded into its items.
     */
    public static boolean hasExpandableTracks(Context context, int trackTypesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only types that have a file at the same index are checked: with 3 types and 2 files, the
        // third type is never looked at. The match ignores case and surrounding spaces.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ("podcast".equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the settings and tracks of a playlist and builds it. The manager's worker thread
     * adds the tracks while the main thread may cancel.
     */
    public static class PlaylistBuilder
    {
        /**
         * These settings are copied as they are into the built playlist; feed parsing fills
         * artwork, title, description, author and category only where they are still null.
         */
        public String id;
        public String name;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public String category;
        public String className;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Always an application context: the first constructor converts the one it is given.
         */
        private final Context context;
        /**
         * Filled by addTracks and copied by build(); the isAddingTracks and isBuilding flags let
         * other threads watch these two steps.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Checked between files, between feed events and at the start of build().
         */
        private volatile boolean cancelled;
        private volatile boolean addingTracks;
        private volatile boolean building;

        public PlaylistBuilder(Context context)
        {
            this.context = context.getApplicationContext();
        }

        /**
         * Takes the application context from AndromoApplication, so it needs no Context argument.
         */
        public PlaylistBuilder(String id, String name)
        {
            this.context = AndromoApplication.getAppContext();
            this.id = id;
            this.name = name;
        }

        /**
         * Reads the four arrays from resources and hands them to the array overload, which matches
         * them by index.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track for each file, of the kind its type names; a podcast feed adds its items.
         * A feed that cannot be read adds nothing.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // True for the whole call and reset in finally, even when adding a track throws.
            addingTracks = true;
            try {
                // Files drive the loop; a cancel stops before the next file and keeps the tracks
                // already added.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    // Missing entries default to asset, an empty title and an empty description; a
                    // type such as " Podcast " is trimmed and lowercased to podcast.
                    String kind = (i < trackTypes.length) ? trackTypes[i].trim().toLowerCase() : "asset";
                    String title = (i < titles.length) ? titles[i] : "";
                    String description = (i < descriptions.length) ? descriptions[i] : "";
                    if ("podcast".equals(kind)) {
                        try {
                            addFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            // A feed that fails is only logged, so the files after it are still
                            // added.
                            e.printStackTrace();
                        }
                    } else if ("remote".equals(kind)) {
                        tracks.add(new AudioItem(files[i], title, description, AudioItem.Source.REMOTE));
                    } else if ("stream".equals(kind)) {
                        tracks.add(new AudioItem(files[i], title, description, AudioItem.Source.STREAM));
                    } else {
                        // Any type other than podcast, remote or stream, a blank one included,
                        // becomes an asset track.
                        tracks.add(new AudioItem(files[i], title, description, AudioItem.Source.ASSET));
                    }
                }
            } finally {
                addingTracks = false;
            }
            return this;
        }

        /**
         * Reads an RSS feed and adds one track for each item that has an enclosure url.
         */
        private void addFeed(String file) throws IOException, XmlPullParserException
        {
            InputStream in;
            // A name with a scheme is opened as a url; anything else is an asset under the
            // playlist's folder, so id shows/news/list with file feed.xml opens
            // shows/news/feed.xml.
            if (file.contains("://")) {
                in = new URL(file).openStream();
            } else {
                String folder = folderOf(id);
                in = context.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser find the encoding from the document itself.
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                String itemUrl = null;
                boolean inItem = false;
                // Stops at the end of the document, or after the event during which cancel() was
                // called; tracks already added stay.
                for (int event = parser.next(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
                    // Joins a prefix back onto the name so the checks can use names such as
                    // itunes:image.
                    String tag = (parser.getPrefix() != null) ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // A new item clears the previous item's values so they cannot carry over.
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemTitle = null;
                            itemDescription = null;
                            itemUrl = null;
                        } else if ("enclosure".equals(tag)) {
                            // The enclosure's url attribute becomes the track's file.
                            itemUrl = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag)) {
                            // Only the first artwork found is kept, and only when none was set
                            // before.
                            artwork = (artwork == null) ? parser.getAttributeValue(null, "href") : artwork;
                        } else if (inItem && "title".equals(tag)) {
                            itemTitle = parser.nextText().trim();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText().trim();
                        } else if (!inItem && "title".equals(tag) && (parser.getDepth() == 3)) {
                            // Depth 3 is a title directly inside channel, as in rss, channel,
                            // title; this keeps out titles nested deeper, such as one inside an
                            // image element.
                            title = (title == null) ? parser.nextText().trim() : title;
                        } else if (!inItem && "description".equals(tag)) {
                            // As with the title, the first value wins, and a value set before
                            // parsing is kept.
                            description = (description == null) ? parser.nextText().trim() : description;
                        } else if (!inItem && ("itunes:author".equals(tag) || "managingEditor".equals(tag))) {
                            author = (author == null) ? parser.nextText().trim() : author;
                        } else if (!inItem && "category".equals(tag)) {
                            category = (category == null) ? parser.nextText().trim() : category;
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure url adds nothing; a url without :// becomes
                        // an asset track.
                        if (itemUrl != null) {
                            AudioItem.Source source = itemUrl.contains("://") ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
                            tracks.add(new AudioItem(itemUrl, itemTitle, itemDescription, source));
                        }
                    }
                }
            } finally {
                // The stream is closed on every path, parse errors included.
                in.close();
            }
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build()
        {
            // building is true only while the playlist is assembled and is reset in finally.
            building = true;
            try {
                if (cancelled) {
                    return null;
                }
                // The tracks are copied, so tracks added to this builder later do not change the
                // built playlist.
                Playlist playlist = new Playlist(id, new ArrayList<>(tracks));
                playlist.name = name;
                playlist.title = title;
                playlist.author = author;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.category = category;
                playlist.className = className;
                playlist.type = type;
                playlist.playOrder = playOrder;
                playlist.repeatMode = repeatMode;
                return playlist;
            } finally {
                building = false;
            }
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isAddingTracks()
        {
            return addingTracks;
        }

        public boolean isBuilding()
        {
            return building;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was
     * written. read() takes the file and its timestamp, parse() makes the playlist from it.
     */
    public static class PlaylistStore
    {
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Set to CANCELLED from another thread; read() checks it per 8 KB chunk and parse() checks
         * it per item.
         */
        public volatile CancelMode mode = CancelMode.NONE;
        /**
         * Time of the last write(), or the value read() took from the file.
         */
        public long timestamp;

        /**
         * The playlist that write() saves; null for a store made only to read.
         */
        private final Playlist playlist;
        /**
         * What read() took, kept for parse(); it stays null until a read finishes without being
         * cancelled.
         */
        private JSONObject json;
        /**
         * Set when a JSON or enum failure was turned into an IOException, and never cleared.
         */
        private boolean error;
        private volatile boolean reading;
        private volatile boolean parsing;

        public PlaylistStore()
        {
            this(null);
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is not a
         * playlist.
         */
        public void read(Context context, String filename) throws IOException
        {
            reading = true;
            // openFileInput reads from the app's private files folder and throws
            // FileNotFoundException for a missing name.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); (n > 0) && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled read returns without error and leaves json and timestamp as they
                // were.
                if (isCancelled()) {
                    return;
                }
                // The whole file must be one JSON object with a numeric timestamp, or it counts as
                // not a playlist.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                error = true;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                reading = false;
            }
        }

        /**
         * Returns the playlist that read() took, or null when there is none or on cancel.
         */
        public Playlist parse(Context context) throws IOException
        {
            // Nothing to parse when read() never finished.
            if (json == null) {
                return null;
            }
            parsing = true;
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; (i < array.length()) && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // A missing url, title or description reads as an empty string and a missing
                    // source as ASSET; an unknown source name throws IllegalArgumentException,
                    // which is reported as not a playlist.
                    AudioItem item = new AudioItem(o.optString("url"), o.optString("title"), o.optString("description"),
                            AudioItem.Source.valueOf(o.optString("source", AudioItem.Source.ASSET.name())));
                    // These three read back as null when absent, which matches a null value that
                    // write() left out.
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                if (isCancelled()) {
                    return null;
                }
                // The id is required: a file without one fails as not a playlist.
                Playlist result = new Playlist(json.getString("id"), items);
                result.name = json.optString("name", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.category = json.optString("category", null);
                result.className = json.optString("className", null);
                result.type = PlaylistType.valueOf(json.optString("type", PlaylistType.AUTOMATIC.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
                // An index out of range is ignored, leaving 0, or -1 for an empty list.
                result.setCurrentIndex(json.optInt("currentIndex", 0));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                error = true;
                throw new IOException("Not a playlist file", e);
            } finally {
                parsing = false;
            }
        }

        /**
         * Saves the playlist given to the constructor, replacing the file, and records the new
         * timestamp.
         */
        public void write(Context context, String filename) throws IOException
        {
            try {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("title", playlist.title);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("artwork", playlist.artwork);
                o.put("category", playlist.category);
                o.put("className", playlist.className);
                // Android's JSONObject drops a key put with a null value, so a null type is stored
                // as absent and parse() reads it back as AUTOMATIC.
                o.put("type", playlist.type != null ? playlist.type.name() : null);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playOrder", playlist.playOrder.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("url", item.url);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("source", item.source.name());
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    array.put(i);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it private to the
                // app.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException(e);
            }
        }

        public boolean hasError()
        {
            return error;
        }

        public boolean isCancelled()
        {
            return mode == CancelMode.CANCELLED;
        }

        public boolean isReading()
        {
            return reading;
        }

        public boolean isParsing()
        {
            return parsing;
        }
    }
}
