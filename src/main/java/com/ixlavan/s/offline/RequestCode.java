/*
 * A process-wide counter for PendingIntent request codes.
 */
package com.ixlavan.s.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
public final class RequestCode
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCode()
    {
    }

    public static int next()
    {
        // Atomic, so concurrent callers never share a code; the first call returns 1001.
        return last.incrementAndGet();
    }
}
