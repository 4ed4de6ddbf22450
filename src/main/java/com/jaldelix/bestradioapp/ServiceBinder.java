package com.jaldelix.bestradioapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService return from onBind. A bound client reads the
 * service through serviceRef.get(); the reference is weak so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
