/*
 * Reads four tags of one source on the background thread and passes them, in the order title,
 * artist, album and year, to the listener on the main thread; a subclass only says how the
 * retriever is pointed at its source.
 */
package com.ixlavan.s.offline;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's title, artist, album and year tags with MediaMetadataRetriever and hands them
 * to its listener; tags that cannot be read are null.
 */
public abstract class MetadataTask<Source> extends InfoLoadTask<Source, String[]>
{
    public interface Listener
    {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Points the retriever at the source.
     */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws Exception;

    @Override
    @SafeVarargs
    protected final String[] doInBackground(Source... sources)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only sources[0] is read; any failure, in setDataSource or while extracting, gives an
            // array of four nulls.
            setDataSource(retriever, sources[0]);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (Exception e) {
            return new String[4];
        } finally {
            // The retriever is released on every path, and a failure to release is ignored so the
            // result still returns.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected final void onPostExecute(String[] tags)
    {
        // Not called when the task was cancelled, since AsyncTask then calls onCancelled instead.
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
