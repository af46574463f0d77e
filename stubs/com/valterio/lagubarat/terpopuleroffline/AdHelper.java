package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads and leaves the ad area empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Would load an ad into the area; leaves it empty. */
	public static void loadAd(Context context, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	/** Would resume the ads when the screen comes back; there are none. */
	public static void resume() {
	}
}
