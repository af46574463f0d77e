package com.valterio.lagubarat.terpopuleroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valterio.lagubarat.terpopuleroffline.CacheItem.CacheState;

import java.io.File;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file other than the current one (AUDIO_CACHE_FILENAME)
 * in that file's map (the registered one, else the file's, else a new one) and writes the file; reports SAVED, or
 * ERROR, with the intent's extras (KEY, the track's uri, and PATH, its file, among them).
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CacheSettings.init(this);
		AudioCacheSaver.showForeground(this, R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!(AudioService.PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
		String fileName = intent.getStringExtra(AudioService.PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioService.PREFIX + "extra.KEY");
		String path = intent.getStringExtra(AudioService.PREFIX + "extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.findMap(fileName);
			if (map == null) map = AudioCacheLoader.read(this, fileName);
			if (map == null) map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.setFileName(key, new File(path).getName());
			map.setFlagged(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			result = "SAVED";
		} catch (Exception e) {
			Log.e("AudioCacheUpdater", "Unable to record " + key + " in " + fileName, e);
		}
		Intent report = new Intent(AudioService.PREFIX + "AudioCacheUpdater.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
