/*
 * Runs file downloads one at a time on the IntentService worker thread: each start intent carries
 * a source URI, a target path and options, and onHandleIntent turns them into a blocking
 * UrlDownloader call with a ProgressListener attached. Results go out as local broadcasts
 * (downloading, progress, downloaded, cancelled, error) that copy the start intent's extras so
 * receivers can tell requests apart. Cancel intents are acted on at once in onStartCommand on the
 * main thread by setting volatile flags that the worker and the listener read. currentUri and
 * timestamp record the running request so that a cancel can be matched against it.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService 
{
	public static final String ACTION_CANCEL = "com.example.lagubarat.terpopuleroffline.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.example.lagubarat.terpopuleroffline.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.example.lagubarat.terpopuleroffline.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.example.lagubarat.terpopuleroffline.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.lagubarat.terpopuleroffline.extra.ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE = "com.example.lagubarat.terpopuleroffline.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.lagubarat.terpopuleroffline.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "com.example.lagubarat.terpopuleroffline.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.example.lagubarat.terpopuleroffline.extra.TOTAL_BYTES";
	/**
	 * Request time carried by start and cancel intents; 0 means unset and disables the age check
	 * in onStartCommand.
	 */
	public static final String EXTRA_TIMESTAMP = "com.example.lagubarat.terpopuleroffline.extra.TIMESTAMP";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String ACTION_PROGRESS = "com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_DOWNLOADING = "com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.example.lagubarat.terpopuleroffline.FileDownloader.broadcast.ERROR";

	/**
	 * Written on the main thread by onStartCommand or onDestroy and read on the worker thread
	 * after the download returns, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so a cancel on the main thread can also flag the listener, whose onProgress
	 * then reports the flag to the downloader.
	 */
	ProgressListener progressListener; // created only when downloading
	/**
	 * Set by the worker for the request being handled; a cancel that names a URI must equal this
	 * value.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	LocalBroadcastManager localBroadcastManager;

	public FileDownloader()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained before any intent is handled, since every send method relies on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// if service is killed then make sure download is also killed
		cancelled = true;
		// Null if no download has started yet.
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				// cancel only when no uri is given, or when the request targets the current download and is not older than it
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long t = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Example: running request stamped 200, cancel stamped 150 gives false and is
				// ignored; a cancel stamped 0, or a running request stamped 0, always passes.
				final boolean timestampIsValid = !((t != 0) && (timestamp != 0) && (t < timestamp));
				// A null URI cancels whatever is running; an empty URI never matches. The
				// cancelled broadcast carries currentUri, which may be null if nothing has run.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampIsValid))
				{
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					sendCancelled(currentUri, intent);
					// stopSelf() without a start id ends the service even with requests still
					// queued, and onDestroy sets the flags again.
					stopSelf();
				}
			}

		}

		// The super call queues every intent, cancel intents included, for onHandleIntent, which
		// passes over the cancel intents.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents were already handled in onStartCommand; here they are just passed over.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Stored before validation so a cancel arriving during the download can match it.
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);


		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Existing files are overwritten unless the intent says otherwise.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (currentUri == null || toPath == null)
		{
			sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// Blocks until the transfer ends; null means an error was already broadcast.
		File file = startDownload(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled download reports cancelled instead of
		// downloaded.
		if (cancelled)
		{
			sendCancelled(currentUri, intent);
			return;
		}
		if (file != null)
		{
			sendDownloaded(currentUri, file.getAbsolutePath(), intent);
		}
	}

	/**
	 * Resolves the target file, holds a Wi-Fi lock, broadcasts downloading and runs UrlDownloader
	 * synchronously. Returns the file, or null after an IOException has been broadcast as an
	 * error; an IllegalArgumentException from filename guessing is not caught.
	 */
	private File startDownload(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent)
	{
		if (fromUri == null || toPath == null)
			return null;

		File downloadFile = new File(toPath);
		if (downloadFile.isDirectory())
		{
			// Example: a URI ending in /music/song.mp3 downloaded into a directory gives the file
			// song.mp3 inside that directory.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			downloadFile = new File(downloadFile, filename);
		}
		// The existing file is returned without transferring or broadcasting downloading;
		// onHandleIntent still reports it as downloaded.
		if (!overwrite && downloadFile.exists())
			return downloadFile;
		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try
		{
			// keep the wifi awake while the download runs; released in finally
			if (wifiLock != null)
			{
				// Not reference counted, so a single release frees the lock however often it was
				// acquired.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					// A failed acquire is only printed; the download continues without the lock.
					e.printStackTrace();
				}
			}

			String toFileName = downloadFile.getAbsolutePath();
			sendDownloading(fromUri, toFileName, sourceIntent);

			// The listener gets its own copy of the source intent to attach to progress
			// broadcasts, and is stored before the download starts so a cancel can reach it.
			progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
			UrlDownloader.download(fromUri, downloadFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return downloadFile;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			final String errMessage = e.getMessage();
			// The message of the IOException may be null and is sent as it is.
			sendError(fromUri, errMessage, sourceIntent);
		}
		finally
		{
			// Released only if held, since acquiring may have failed.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	private void sendCancelled(String fromUri, Intent sourceIntent)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The extras are copied only when the source intent has any.
		if (sourceIntent != null && sourceIntent.getExtras() != null)
			i.putExtras(sourceIntent.getExtras());
		// Put after the copied extras so it replaces any FROM_URI they held.
		i.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(i);
	}

	private void sendProgress(String fromUri, long sofar, long total, Intent sourceIntent)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_PROGRESS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			i.putExtras(sourceIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_PROGRESS_BYTES, sofar);
		// Total is whatever UrlDownloader passed to setTotalBytes, and 0 until then.
		i.putExtra(EXTRA_TOTAL_BYTES, total);
		localBroadcastManager.sendBroadcast(i);
	}

	private void sendDownloading(String fromUri, String toPath, Intent sourceIntent)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			i.putExtras(sourceIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent sourceIntent)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			i.putExtras(sourceIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	private void sendError(String fromUri, String errMessage, Intent sourceIntent)
	{
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
			i.putExtras(sourceIntent.getExtras());
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_ERROR_MESSAGE, errMessage);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Bridges UrlDownloader callbacks to progress broadcasts and carries its own cancel flag, set
	 * from the service.
	 */
	final class ProgressListener implements UrlDownloader.DownloadListener
	{
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize()
		{
			// Five percent of the total, but at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 512
			// KiB so 2 MiB is used.
			return Math.max((int)(0.05 * totalBytes), 2097152);
		}

		@Override
		public final void setTotalBytes(long total)
		{
			this.totalBytes = total;
		}

		@Override
		public final boolean onProgress(long bytesDownloaded)
		{
			if (!cancelled)
				sendProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
			// Once cancelled, no more progress is broadcast and true is returned to the
			// downloader.
			return cancelled;
		}
	}
}
