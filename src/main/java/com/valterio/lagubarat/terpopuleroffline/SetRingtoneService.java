/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the sound type from the intent. setSound then picks the public folder for that type
 * and copies the track there through open and copy. It replaces any media-store row for that path
 * with a new one flagged for the type, and makes that row the default sound. Each request ends in
 * one local broadcast: RINGTONE_SET on success, ERROR otherwise, including when the intent carries
 * no track.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the public
 * folder for that kind of sound, adds it to the media store as one and hands it to
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Extras and actions all start with AudioService's prefix followed by this class's name, which
	 * keeps their strings apart from other components' keys.
	 */
	private static final String PREFIX = AudioService.PREFIX + "SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		// The result starts as ERROR and becomes RINGTONE_SET only once setSound returns. A
		// missing item or a thrown exception therefore still ends in exactly one broadcast.
		String result = BROADCAST_ERROR;
		try {
			if (item != null) {
				// A missing type extra is taken as TYPE_RINGTONE.
				setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			// RuntimeExceptions are caught as well, so such a failure is logged and still answered
			// with ERROR instead of stopping the service before it broadcasts.
			Log.e("SetRingtoneService", "Sound not set", e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than ALARM or NOTIFICATION goes to the ringtones folder.
		File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot make " + directory);
		}
		// The copy keeps the uri's last path segment: "songs/a.mp3" becomes a.mp3, and a uri with
		// no '/' is used whole, since lastIndexOf gives -1 and substring(0) is the full string. A
		// file of the same name there is overwritten.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		File file = new File(directory, name);
		copy(open(item, folder), file);

		// The MIME type comes from the name's extension; when it is unknown, audio/mpeg is stored
		// instead.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, !TextUtils.isEmpty(item.title) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Only the flag equal to the chosen type is true, and IS_MUSIC is false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		// a copy set before is replaced, not listed twice
		resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		// A null uri means the insert did not happen; it becomes an IOException so that
		// onHandleIntent broadcasts ERROR.
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + file);
		}
		// The default points at the media-store row's uri, not at the file path.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		// Any other type, such as an unexpanded playlist entry, cannot be copied and fails with an
		// IOException.
		switch (item.type) {
			case ASSET:
				// Asset paths are relative to the screen's folder when one is given, the same rule
				// as in Playlist.PlaylistExpander.
				return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
			case FILE:
				return new FileInputStream(item.uri);
			case URL:
				return new URL(item.uri).openStream();
			default:
				throw new IOException("Not a track that can be copied: " + item.uri);
		}
	}

	/**
	 * Both streams are closed even when a read or write fails. The inner finally closes the
	 * output, and the outer one closes the input, even when the output file cannot be opened.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
