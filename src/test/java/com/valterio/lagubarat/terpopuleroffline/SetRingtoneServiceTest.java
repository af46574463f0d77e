package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String SERVICE = "com.example.lagubarat.terpopuleroffline.SetRingtoneService.";

	@Test
	public void eachKindOfSoundBecomesTheCopiedTrack() throws Exception {
		AndroidSystem system = new AndroidSystem();
		final List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
		AudioItem item = new AudioItem("track2.mp3", "Track 2", "", AudioItem.Type.ASSET);
		byte[] track;
		try (InputStream in = system.app.getAssets().open("Audio544805/playlist_0/track2.mp3")) {
			track = new byte[in.available()];
			assertEquals(track.length, in.read(track));
		}
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			Intent intent = new Intent(system.app, SetRingtoneService.class);
			intent.putExtra(SERVICE + "AUDIO_ITEM", item);
			intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio544805/playlist_0");
			intent.putExtra(SERVICE + "RINGTONE_TYPE", types[i]);
			system.app.startService(intent);
			system.settle();
			assertEquals("RINGTONE_SET", results.remove(0));

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(system.app, types[i]);
			String[] columns = { MediaStore.MediaColumns.DATA, flags[i] };
			try (Cursor row = system.app.getContentResolver().query(sound, columns, null, null, null)) {
				row.moveToFirst();
				File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track2.mp3");
				assertEquals(copy.getPath(), row.getString(0));
				assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
				assertEquals(1, row.getInt(1));
			}
		}
	}
}
