package com.jaldelio.abuchaarikhwan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() returns null once the service has
     * been collected.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
