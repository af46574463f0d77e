package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import java.io.File;

/**
 * Where the audio cache keeps its files and whether it may: the device's storage and the user's setting, which
 * lives in the app's default SharedPreferences under {@link #KEY_AUTO_DOWNLOAD}. The cache's services hand it the
 * application context when they start.
 */
public final class CacheSettings {

	/** boolean, default true: downloads left queued (e.g. when the app closed) are started again by the screens. */
	public static final String KEY_AUTO_DOWNLOAD = "audio_cache_auto_download";

	private static volatile Context context;

	private CacheSettings() {
	}

	static void init(Context anyContext) {
		context = anyContext.getApplicationContext();
	}

	/** True when the external storage is mounted, so that files can be downloaded to the cache and kept there. */
	public static boolean isStorageAvailable() {
		return context != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoDownloadEnabled() {
		return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_DOWNLOAD, true);
	}

	/** The folder of the downloaded tracks: audio_cache in the app's external files folder (or its own files folder). */
	static String getDirectory() {
		if (context == null) return "";
		File base = context.getExternalFilesDir(null);
		return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
	}
}
