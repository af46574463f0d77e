package com.valterio.lagubarat.terpopuleroffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findMap) to that file in the app's files
 * folder, and reports SAVED, or ERROR when there is no such map or the file cannot be written, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	static final String EXTRA_FILENAME = AudioService.PREFIX + "extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CacheSettings.init(this);
		showForeground(this, R.id.audio_cache_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, fileName, map);
				result = "SAVED";
			} catch (Exception e) {
				Log.e("AudioCacheSaver", "Unable to save " + fileName, e);
			}
		}
		Intent report = new Intent(AudioService.PREFIX + "AudioCacheSaver.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws Exception {
		FileOutputStream out = new FileOutputStream(context.getFileStreamPath(fileName));
		try {
			out.write(map.toJson().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** A service started with startForegroundService must show itself in the foreground (Android 8 and later). */
	static void showForeground(Service service, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		}
	}
}
