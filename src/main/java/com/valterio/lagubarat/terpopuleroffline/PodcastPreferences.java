package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings, kept in its default shared preferences. */
public class PodcastPreferences {

	public static final String KEY_PLAYER_TYPE = "player_type";

	/** How the screens play their tracks; STREAM unless a known type is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
