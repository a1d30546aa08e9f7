package com.miletia.cricketssounds;

import android.os.Binder;

/** Gives a bound client the service itself, so that it can call the service's public methods. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
