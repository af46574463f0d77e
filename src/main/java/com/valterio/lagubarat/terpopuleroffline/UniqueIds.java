package com.valterio.lagubarat.terpopuleroffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes, each one new in this process, so that no two PendingIntents are taken for one. */
public final class UniqueIds {

	private static final AtomicInteger last = new AtomicInteger();

	private UniqueIds() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
