package com.valterio.lagubarat.terpopuleroffline;

import android.util.Log;

/**
 * Stand-in for the analytics service: it records each event to the log (tag "Analytics") and
 * sends nothing anywhere.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.i("Analytics", category + " / " + action + " / " + label);
	}
}
