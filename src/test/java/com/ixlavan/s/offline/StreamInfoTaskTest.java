/*
 * Checks how StreamInfoTask.parse reads a server status line, with or without HTML around it. The
 * first six comma-separated fields map in order to current, online, peak, max, unique listeners
 * and bitrate. Everything after the sixth comma becomes the description, commas included. Fewer
 * than seven fields, or non-numeric ones, give the shared StreamInfo.empty() instance.
 */
package com.ixlavan.s.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest
{
    @Test
    public void aStatusPageGivesEveryField()
    {
        // The description keeps its inner comma, so only the first six commas split fields.
        StreamInfo info = StreamInfoTask.parse("<html><body>3,1,9,50,7,64,Artist - Song, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(7, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Artist - Song, live", info.getDescription());
    }

    @Test
    public void anOfflineStreamKeepsItsStatus()
    {
        // The trailing comma leaves a seventh field that is empty, so the description is "" and
        // the line still parses.
        StreamInfo info = StreamInfoTask.parse("0,0,5,50,0,128,");
        assertEquals(0, info.online);
        assertEquals("", info.getDescription());
    }

    @Test
    public void aShortOrGarbledPageGivesNoStatus()
    {
        // assertSame shows that a failed parse returns one shared empty instance, not a new
        // object.
        assertSame(StreamInfo.empty(), StreamInfoTask.parse("<html><body>1,1,2</body></html>"));
        assertSame(StreamInfo.empty(), StreamInfoTask.parse("Not Found"));
        assertSame(StreamInfo.empty(), StreamInfoTask.parse("a,b,c,d,e,f,g"));
    }
}
