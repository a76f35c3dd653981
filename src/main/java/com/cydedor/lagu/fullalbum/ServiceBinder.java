/*
 * Holds the instance passed in; getService returns that same object, reached by casting onBind's
 * result to ServiceBinder.
 */
package com.cydedor.lagu.fullalbum;

import android.os.Binder;

/**
 * Hands a client bound in this process the service itself.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public final T getService() {
		return service;
	}
}
