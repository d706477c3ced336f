/*
 * Binder for binding within one process: the client casts the binder from onBind to this type and
 * calls getService to reach the service object directly.
 */
package com.miritix.ashwath;

import android.os.Binder;

/**
 * Binder that hands a bound client the service it came from
 * @param <T> Type of the service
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
