package com.valterio.lagubarat.terpopuleroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the cache file FILENAME from the app's files folder, registers its map under that name
 * (AudioCacheService.registerMap) and reports LOADED; FILE_NOT_FOUND, CANCELLED (the service was stopped while it
 * read) or ERROR otherwise. Each report carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CacheSettings.init(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap map = read(this, fileName);
			if (map == null) {
				result = "FILE_NOT_FOUND";
			} else if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(fileName, map);
				result = "LOADED";
			}
		} catch (Exception e) {
			Log.e("AudioCacheLoader", "Unable to load " + fileName, e);
			result = "ERROR";
		}
		String mergeExtra = AudioService.PREFIX + "extra.MERGE_AND_DELETE";
		Intent report = new Intent(AudioService.PREFIX + "AudioCacheLoader.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		report.putExtra(mergeExtra, intent.getBooleanExtra(mergeExtra, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}

	/** The map in the cache file, or null when there is no such file. */
	static AudioCacheMap read(Context context, String fileName) throws Exception {
		File file = context.getFileStreamPath(fileName);
		if (!file.isFile()) return null;
		FileInputStream in = new FileInputStream(file);
		try {
			return AudioCacheMap.fromJson(Playlist.readAll(in));
		} finally {
			in.close();
		}
	}
}
