/*
 * doInBackground fetches the status page, parse turns its body into a StreamInfo, and
 * onPostExecute hands the result to the listener. A bad url, a connection or read failure, a
 * timeout, too few fields or a non-numeric count all end in StreamInfo.empty().
 */
package com.ixlavan.s.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page of the SHOUTcast server at the stream's host
 * and port. Its body holds "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title"; a page that cannot be had or read gives StreamInfo.empty().
 */
public class StreamInfoTask extends InfoLoadTask<String, StreamInfo>
{
    public interface Listener
    {
        void onStreamInfoLoaded(StreamInfo streamInfo);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        try {
            URL stream = new URL(urls[0]);
            // Same protocol, host and port as the stream. A url without a port gives -1, which URL
            // treats as the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The servers answer this page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each give up after 10 seconds.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                // The whole body is read before parsing.
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamInfo.empty();
        }
    }

    /**
     * The status in a 7.html page, or StreamInfo.empty() when the body is not one.
     */
    static StreamInfo parse(String html)
    {
        // Tags are stripped and the split stops at 7 fields, so commas in the song title survive:
        // "<body>5,1,9,100,4,128,A, B</body>" gives 5 listeners, online 1 and the title "A, B".
        String body = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo)
    {
        listener.onStreamInfoLoaded(streamInfo);
    }
}
