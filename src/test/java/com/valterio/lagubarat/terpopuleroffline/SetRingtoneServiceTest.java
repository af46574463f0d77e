/*
 * Checks that asking SetRingtoneService to make a stream item the ringtone ends in an error
 * broadcast and leaves the default ringtone unset. The test listens on the local broadcast manager
 * for both result actions, starts the service with the item and ringtone type as extras, settles
 * the system, then checks what was heard and what ringtone is stored.
 */
package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String SERVICE = "com.example.lagubarat.terpopuleroffline.SetRingtoneService.";

	@Test
	public void aLiveStreamCannotBecomeTheRingtone() throws Exception {
		AndroidSystem system = new AndroidSystem();
		final List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the shared action prefix, so results holds only the suffix, e.g. "ERROR".
				// Because one receiver hears both actions, a stray RINGTONE_SET would also show up
				// in the list and fail the comparison.
				results.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
		Intent intent = new Intent(system.app, SetRingtoneService.class);
		intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("http://localhost/live", "Live", "", AudioItem.Type.STREAM));
		intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		system.app.startService(intent);
		// Called before any check so that the work started above has a chance to run and
		// broadcast.
		system.settle();
		assertEquals(Arrays.asList("ERROR"), results);
		// Null means no default ringtone was written for TYPE_RINGTONE.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(system.app, RingtoneManager.TYPE_RINGTONE));
	}
}
