/*
 * getService returns the one instance fixed at construction, so every client of a binder reaches
 * the same service object, and T spares callers a cast.
 */
package com.music.davidpsalms1;

import android.os.Binder;

/**
 * The binder a service hands its clients from onBind; a client in the same process gets the
 * service itself from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
