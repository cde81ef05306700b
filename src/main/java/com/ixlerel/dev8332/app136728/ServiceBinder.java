/*
 * The weak reference means a client that keeps the binder does not keep the service from being
 * collected.
 */
package com.ixlerel.dev8332.app136728;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its client; get() returns null once the service is gone. */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
