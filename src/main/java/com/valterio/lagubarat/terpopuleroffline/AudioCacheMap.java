package com.valterio.lagubarat.terpopuleroffline;

import android.webkit.MimeTypeMap;

import com.valterio.lagubarat.terpopuleroffline.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The index of one audio cache: a CacheItem per track uri, at most capacity of them. When one more is added the
 * least recently used item is dropped and its file deleted, which deleteCallback hears of. Every change of an item
 * goes to statusListener. The screens' tasks and the cache's workers use it beside the main thread, so every
 * access is synchronized.
 */
public class AudioCacheMap {

	public interface DeleteCallback {
		void onDeleted(String uri, String toPath, boolean success);
	}

	/** Stands for no cache: it keeps no item. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile StatusListener statusListener;
	public volatile DeleteCallback deleteCallback;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) return false;
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(final String uri, CacheItem item) {
		final String path = pathOf(item.fileName);
		if (path.length() == 0 || !new File(path).exists()) return;
		new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
			@Override
			public void onResult(boolean hasDeleted) {
				DeleteCallback callback = deleteCallback;
				if (callback != null) callback.onDeleted(uri, path, hasDeleted);
			}
		}).execute(path);
	}

	public String getDirectory() {
		return CacheSettings.getDirectory();
	}

	private String pathOf(String fileName) {
		return fileName == null || fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
	}

	/** The path of an item's file, given the item's uri or the file's name; empty when there is no file name. */
	public synchronized String getPath(String uriOrFileName) {
		CacheItem item = items.get(uriOrFileName);
		return pathOf(item != null ? item.fileName : uriOrFileName);
	}

	/** A name for the uri's file, unique in this cache, with the uri's extension. */
	public synchronized String generateFileName(String uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		String base = String.format(Locale.US, "%08x", uri.hashCode());
		for (int n = 0; ; n++) {
			String name = base + (n > 0 ? "_" + n : "") + (extension.length() > 0 ? "." + extension : "");
			boolean taken = false;
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				taken |= name.equals(entry.getValue().fileName) && !entry.getKey().equals(uri);
			}
			if (!taken) return name;
		}
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean hasFile(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.fileName.length() > 0;
	}

	/** A copy of the uri's item, or an empty one. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}

	public synchronized String getFileName(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.fileName : "";
	}

	public void setFileName(String uri, String fileName) {
		change(uri, fileName, null, null, null);
	}

	public void setFlagged(String uri, boolean flagged) {
		change(uri, null, flagged, null, null);
	}

	public void setProgress(String uri, int progress) {
		change(uri, null, null, progress, null);
	}

	public void setState(String uri, CacheState state) {
		change(uri, null, null, null, state);
	}

	public void setProgressState(String uri, int progress, CacheState state) {
		change(uri, null, null, progress, state);
	}

	/** Sets the given (non-null) values on the uri's item, made if missing, and reports it if anything changed. */
	private void change(String uri, String fileName, Boolean cached, Integer progress, CacheState state) {
		if (uri == null || uri.length() == 0) return;
		CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(uri);
			if (item == null) {
				item = new CacheItem();
				items.put(uri, item);
			}
			boolean same = (fileName == null || fileName.equals(item.fileName)) && (cached == null || cached == item.cached)
					&& (progress == null || progress == item.progress) && (state == null || state == item.state);
			if (fileName != null) item.fileName = fileName;
			if (cached != null) item.cached = cached;
			if (progress != null) item.progress = progress;
			if (state != null) item.state = state;
			if (!same) changed = item.state;
		}
		StatusListener listener = statusListener;
		if (changed != null && listener != null) listener.onStatusChanged(uri, changed);
	}

	/** Takes in the items of other, a newer map of the same tracks: its items win, keeping a file only this map knew. */
	public void merge(AudioCacheMap other) {
		if (other == this) return;
		List<Map.Entry<String, CacheItem>> theirs;
		synchronized (other) {
			theirs = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs) {
				CacheItem item = entry.getValue().copy();
				CacheItem mine = items.get(entry.getKey());
				if (mine != null && item.fileName.length() == 0) {
					item.fileName = mine.fileName;
					item.cached = mine.cached;
				}
				items.put(entry.getKey(), item);
			}
		}
	}

	synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
					.put("state", item.state.name()).put("progress", item.progress).put("cached", item.cached));
		}
		return array.toString();
	}

	/** Reads a map that toJson wrote. A download that was under way when it was saved is queued again. */
	static AudioCacheMap fromJson(String json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.fileName = o.optString("fileName");
			item.state = CacheState.valueOf(o.getString("state"));
			if (item.state == CacheState.DOWNLOADING) item.state = CacheState.QUEUED;
			item.progress = o.optInt("progress");
			item.cached = o.optBoolean("cached");
			map.items.put(o.getString("uri"), item);
		}
		return map;
	}
}
