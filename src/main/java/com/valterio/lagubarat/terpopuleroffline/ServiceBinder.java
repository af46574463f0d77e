package com.valterio.lagubarat.terpopuleroffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder AudioService and AudioCacheService return: a weak reference to the service. */
public class ServiceBinder<S extends Service> extends Binder {

	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
