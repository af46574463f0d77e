package com.valterio.lagubarat.terpopuleroffline;

/** What the Android build would generate: the application id from the manifest. */
public final class BuildConfig {
	public static final String APPLICATION_ID = "com.valterio.lagubarat.terpopuleroffline";
}
