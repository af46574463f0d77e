package com.valterio.lagubarat.terpopuleroffline;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every blinking interval on the main thread, from start() until stop(). */
public class TitleBlinker {

	public static final long BLINK_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public TitleBlinker(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				handler.postDelayed(this, BLINK_MILLIS);
			}
		};
	}

	/** The first run comes one interval from now; a running blinker starts over. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, BLINK_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
