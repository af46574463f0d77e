package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;

/** The app's defaults: the name that the screens' share text ("Listening to …") uses. */
public final class AppDefaults {

	private AppDefaults() {
	}

	/** The string resource of the app's name. */
	public static int getDefaultResourceId(Context context) {
		return R.string.app_name;
	}

	/** The text of a name resource; the app's name for an id that is none (-1 or 0). */
	public static String getDisplayName(Context context, int resId) {
		return context.getString(resId > 0 ? resId : getDefaultResourceId(context));
	}
}
