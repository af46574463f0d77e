package com.valterio.lagubarat.terpopuleroffline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Android system's part that Robolectric leaves out, for the tests and the start
 * command: it creates the app's services, hands the binders of the bound ones to bindService
 * callers, delivers each intent that the app starts to its service (an IntentService handles it
 * on its worker and is destroyed once it stops itself), runs the app's AsyncTasks, gives
 * MediaPlayer's shadow the media info of the tracks (1.5 s, as the app's own tracks last), keeps
 * a media store, grants the permissions that a user would grant and mounts the device's external
 * storage. Each one is a new process: the local broadcasts of an earlier one reach no receiver of
 * its own.
 */
public class AndroidSystem {

	public static final int TRACK_MILLIS = 1500;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final PausedExecutorService tasks = new PausedExecutorService();
	private int startId;
	/** Robolectric records each bindService intent as a started one too; those are not delivered. */
	private final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	public AndroidSystem() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		MediaStoreProvider media = new MediaStoreProvider();
		// the system's ContentResolver drops the user id that RingtoneManager puts in a uri ("0@media")
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
		ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
		// bindService finds a bound service's binder by the intent's component, whatever its action
		final ShadowInstrumentation instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation());
		Field byIntent = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
		byIntent.setAccessible(true);
		final Map<ComponentName, Object> byComponent = new HashMap<ComponentName, Object>();
		byIntent.set(instrumentation, new HashMap<Intent.FilterComparison, Object>() {
			@Override
			public boolean containsKey(Object key) {
				binds.add(((Intent.FilterComparison) key).getIntent());
				return byComponent.containsKey(((Intent.FilterComparison) key).getIntent().getComponent());
			}

			@Override
			public Object get(Object key) {
				return byComponent.get(((Intent.FilterComparison) key).getIntent().getComponent());
			}

			@Override
			public Object getOrDefault(Object key, Object otherwise) {
				return containsKey(key) ? get(key) : otherwise;
			}

			@Override
			public Object put(Intent.FilterComparison key, Object value) {
				return byComponent.put(key.getIntent().getComponent(), value);
			}
		});
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<?> type = Class.forName(info.name);
			if (type.getMethod("onBind", Intent.class).getDeclaringClass() == type) {
				Service service = service(type.asSubclass(Service.class));
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
						new ComponentName(app, type), service.onBind(new Intent(app, type)));
			}
		}
	}

	/** The running instance of a service, created on first use. */
	public <S extends Service> S service(Class<S> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/**
	 * Delivers intents to their service, as startService would; intents to one IntentService all
	 * wait in its queue before its worker takes the first.
	 */
	public void deliver(Intent... intents) throws Exception {
		Service service = null;
		Looper worker = null;
		int id = 0;
		for (Intent intent : intents) {
			service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if (worker == null && service instanceof IntentService) {
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				worker = (Looper) looper.get(service);
				shadowOf(worker).pause();
			}
			service.onStartCommand(intent, 0, id = ++startId);
		}
		if (worker != null) {
			shadowOf(worker).idle();
			shadowOf(worker).unPause();
			if (shadowOf(service).getStopSelfId() == id) {
				service.onDestroy();
				services.values().remove(service);
			}
		}
	}

	/** Runs everything that is due: the main looper, started services and AsyncTasks, until all is quiet. */
	public void settle() throws Exception {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = tasks.runAll() > 0;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				if (!binds.remove(intent)) {
					deliver(intent);
				}
			}
		}
	}

	/** Lets time pass on the main looper, as playback does, then settles. */
	public void pass(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	/** The system's media store, which Robolectric lacks: rows by id; a row's type is the MIME type it was given. */
	static class MediaStoreProvider extends ContentProvider {
		private final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
		private long lastId;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.put(++lastId, new ContentValues(values));
			return ContentUris.withAppendedId(uri, lastId);
		}

		@Override
		public String getType(Uri uri) {
			ContentValues row = rows.get(ContentUris.parseId(uri));
			return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			ContentValues row = rows.get(ContentUris.parseId(uri));
			MatrixCursor cursor = new MatrixCursor(projection);
			if (row != null) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					Object value = row.get(projection[i]);
					// SQLite keeps a boolean as 1 or 0
					values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		/** Deletes the rows that a selection "column=?" picks. */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			String column = selection.substring(0, selection.indexOf('=')).trim();
			int before = rows.size();
			rows.values().removeIf(row -> args[0].equals(row.getAsString(column)));
			return before - rows.size();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}
}
