package com.lansarex.hasdev;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: a bound client reaches the service through it.
 */
public class BinderService<T> extends Binder {
    private final T service;

    public BinderService(T service) {
        this.service = service;
    }

    /**
     * Always the instance given to the constructor.
     */
    public T getService() {
        return service;
    }
}
