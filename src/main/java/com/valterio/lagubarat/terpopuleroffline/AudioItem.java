package com.valterio.lagubarat.terpopuleroffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type is one of the names that the track-type arrays hold
 * ("asset", "file", "url", "stream", "playlist"); an asset's uri is relative to its playlist's
 * folder in the assets.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET, FILE, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type named in a track-type array; an unknown name is an asset. */
		static Type parse(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that stands for no track; compared by identity. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A track fetched over the network: a remote file or a live stream. */
	public boolean isRemote() {
		return type == Type.URL || type == Type.STREAM;
	}

	/** Whether the uri is a web address that can be shared. */
	public boolean hasLink() {
		return isRemote() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.ASSET);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
