/*
 * Lets a bound client reach the service object directly.
 */
package com.ixlavan.s.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it only carries a reference to the service.
 */
public class ServiceBinder<S> extends Binder
{
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() returns null
     * once the service is collected.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
