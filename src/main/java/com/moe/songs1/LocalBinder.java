package com.moe.songs1;

import android.os.Binder;

/**
 * Hands a service to the components of this app that bind to it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
