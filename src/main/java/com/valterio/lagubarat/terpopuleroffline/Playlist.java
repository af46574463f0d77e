package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track and the modes it is played in. The id is the
 * owner activity's class name; the folder is the asset folder that asset tracks are relative to.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: the user asked, or the current track came to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistCreationMode { AUTOMATIC }

	public String id;
	public String name;
	public String folder;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** Descriptive properties that the managers carry from a playlist to its expansion. */
	public String title, description, genre, image, author, category, artist, language, format, version, locale,
			updated, url, logo, tracks, entries, mode, options, flags, extras;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/** Playlists keep no shared state, so there is nothing to prepare before comparing them. */
	public static void prepare() {
	}

	/** Whether the track-type array holds an entry that is itself a playlist to expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesResId);
		String[] files = r.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** A track that can be played: a valid index that is not an unexpanded playlist entry. */
	public boolean isPlayable(int index) {
		return isValidIndex(index) && items.get(index).type != AudioItem.Type.PLAYLIST;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track and tells whether there is one. At a track's end ONE_TRACK stays on
	 * it and OFF stops after the last track; ALL_TRACKS, and the user's own skip, go round.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int next = currentIndex + 1;
		if (next >= items.size()) {
			if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/** Moves to the track before; from the first track only ALL_TRACKS goes round to the last. */
	public void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!items.isEmpty()) {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	}

	/**
	 * Puts the tracks in a random order. The current track stays current and becomes the first, so
	 * that each track plays once before the list ends.
	 */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/** The very same playlist object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same screen's playlist: the same id. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same tracks in the same order. */
	public boolean sharesOrderWith(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves a playlist as JSON in the app's files folder and loads it back, with the time it was
	 * saved. The state is set to CANCELLED from outside to drop a result.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		private void finish(LoaderState result) {
			if (state != LoaderState.CANCELLED) {
				state = result;
			}
		}

		/** Reads the file; a missing file throws FileNotFoundException. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			InputStream in = null;
			try {
				in = new FileInputStream(new File(context.getFilesDir(), filename));
				json = new JSONObject(readAll(in));
				timestamp = json.getLong("timestamp");
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException("Unreadable playlist file " + filename, e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			} finally {
				if (in != null) in.close();
			}
		}

		/** The playlist that load() read. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.order = PlaylistOrder.valueOf(json.getString("order"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
							t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.items.add(item);
				}
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			OutputStream out = null;
			try {
				JSONObject o = new JSONObject();
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				o.put("order", playlist.order.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				o.put("items", tracks);
				out = new FileOutputStream(new File(context.getFilesDir(), filename));
				out.write(o.toString().getBytes("UTF-8"));
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException("Playlist not saved", e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			} finally {
				if (out != null) out.close();
			}
		}
	}

	static String readAll(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (String line; (line = reader.readLine()) != null; ) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Builds a playlist from the four track arrays and the owner's settings, which are set on it
	 * as on the playlist it becomes. build() reads each playlist-type entry (an M3U file in the
	 * folder's assets, or at a URL) and puts its tracks in its place.
	 */
	public static class PlaylistExpander extends Playlist {

		public Context context;
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context) {
			this.context = context;
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources r = context.getResources();
			return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
					r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				super.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
						i < descriptions.length ? descriptions[i] : null,
						AudioItem.Type.parse(i < types.length ? types[i] : null)));
			}
			return this;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** The playlist, with its playlist entries expanded; null when cancelled or unreadable. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			List<AudioItem> expanded = new ArrayList<AudioItem>();
			for (AudioItem entry : super.items) {
				if (isCancelled()) {
					return null;
				}
				if (entry.type != AudioItem.Type.PLAYLIST) {
					expanded.add(entry);
					continue;
				}
				try {
					expanded.addAll(readM3u(entry));
				} catch (IOException e) {
					e.printStackTrace();
					if (!isCancelled()) state = PlaylistLoader.LoaderState.FAILED;
					return null;
				}
			}
			super.items.clear();
			super.items.addAll(expanded);
			if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
			return isCancelled() ? null : this;
		}

		/** The tracks an M3U lists: "#EXTINF:seconds,Title" names the entry after it. */
		private List<AudioItem> readM3u(AudioItem entry) throws IOException {
			boolean remote = entry.uri.startsWith("http://") || entry.uri.startsWith("https://");
			InputStream in = remote ? new URL(entry.uri).openStream()
					: context.getAssets().open(folder == null || folder.isEmpty() ? entry.uri : folder + "/" + entry.uri);
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			String title = null;
			try {
				for (String line : readAll(in).split("\n")) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						boolean url = line.startsWith("http://") || line.startsWith("https://");
						tracks.add(new AudioItem(line, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
								entry.description, url ? AudioItem.Type.URL : AudioItem.Type.ASSET));
						title = null;
					}
				}
			} finally {
				in.close();
			}
			return tracks;
		}
	}
}
