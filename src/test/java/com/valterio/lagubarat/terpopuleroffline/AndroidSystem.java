package com.valterio.lagubarat.terpopuleroffline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android system's part that Robolectric leaves out, for the tests and the start
 * command: it creates the app's services, hands the binders of the bound ones to bindService
 * callers, delivers each intent that the app starts to its service (an IntentService handles it
 * on its worker and is destroyed once it stops itself), runs the app's AsyncTasks, gives
 * MediaPlayer's shadow the media info of the tracks (1.5 s, as the app's own tracks last),
 * grants the permissions that a user would grant and mounts the device's external storage. Each
 * one is a new process: the local broadcasts of an earlier one reach no receiver of its own.
 */
public class AndroidSystem {

	public static final int TRACK_MILLIS = 1500;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final PausedExecutorService tasks = new PausedExecutorService();
	private int startId;

	public AndroidSystem() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Class<?> type;
			try {
				type = Class.forName(info.name);
			} catch (ClassNotFoundException notBuiltYet) {
				continue;
			}
			if (type.getMethod("onBind", Intent.class).getDeclaringClass() == type) {
				Service service = service(type.asSubclass(Service.class));
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
						service.onBind(new Intent(app, type)));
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

	/** Delivers one intent to its service, as startService would. */
	public void deliver(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = service(type);
		int id = ++startId;
		service.onStartCommand(intent, 0, id);
		if (service instanceof IntentService) {
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			shadowOf((Looper) looper.get(service)).idle();
			if (shadowOf(service).getStopSelfId() == id) {
				service.onDestroy();
				services.remove(type);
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
				deliver(intent);
			}
		}
	}

	/** Lets time pass on the main looper, as playback does, then settles. */
	public void pass(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}
}
