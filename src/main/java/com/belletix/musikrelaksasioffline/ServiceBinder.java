package com.belletix.musikrelaksasioffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities that bind a local service; holds the service weakly so a
 * connection left open does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so check it on each use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
