package com.valterio.lagubarat.terpopuleroffline;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A track's title, artist, album and year as its ID3 tags give them: ID3v2 (2.2, 2.3 and 2.4) at
 * the start of the file, and ID3v1 in its last 128 bytes, which fills what ID3v2 leaves empty.
 * Each field is "" when no tag gives it.
 */
public class TrackInfo {

	/** The most of an ID3v2 tag that is read; text frames come before large pictures. */
	private static final int MAX_TAG_BYTES = 1 << 20;
	private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
	private static final Charset[] ENCODINGS = {LATIN_1, Charset.forName("UTF-16"), Charset.forName("UTF-16BE"),
			Charset.forName("UTF-8")};

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	/** The tag's title, or the item's own when the track has none. */
	public String getDisplayTitle(AudioItem item) {
		return title.length() > 0 ? title : item.title;
	}

	/** The tag's artist, or the item's own when the track has none. */
	public String getDisplayArtist(AudioItem item) {
		return artist.length() > 0 ? artist : item.artist;
	}

	/** The tag's album, or the item's own when the track has none. */
	public String getDisplayAlbum(AudioItem item) {
		return album.length() > 0 ? album : item.album;
	}

	boolean isComplete() {
		return title.length() > 0 && artist.length() > 0 && album.length() > 0 && year.length() > 0;
	}

	/** Reads the tags of a track of length bytes (negative when unknown: no ID3v1 then) from its start. */
	static TrackInfo read(InputStream in, long length) throws IOException {
		TrackInfo info = new TrackInfo();
		long at = info.readId3v2(in);
		if (length - at >= 128) {
			for (long skip = length - at - 128, n; skip > 0; skip -= n) {
				if ((n = in.skip(skip)) <= 0) {
					return info;
				}
			}
			byte[] tail = new byte[128];
			if (MetadataTask.readUpTo(in, tail) == 128) {
				info.readId3v1(tail);
			}
		}
		return info;
	}

	/** Reads the ID3v2 tag that in starts with, if it starts with one; returns the count of bytes read. */
	long readId3v2(InputStream in) throws IOException {
		byte[] header = new byte[10];
		int count = MetadataTask.readUpTo(in, header);
		if (count < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return count;
		}
		int version = header[3];
		int flags = header[5];
		int size = syncsafe(header, 6);
		byte[] tag = new byte[Math.min(size, MAX_TAG_BYTES)];
		int length = MetadataTask.readUpTo(in, tag);
		long read = 10 + length;
		if (version < 2 || version > 4) {
			return read;
		}
		if ((flags & 0x80) != 0 && version < 4) {
			length = resync(tag, length);
		}
		int pos = 0;
		if ((flags & 0x40) != 0 && version > 2 && length >= 4) {
			pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
		}
		int headerSize = version == 2 ? 6 : 10;
		while (pos >= 0 && pos + headerSize <= length && tag[pos] != 0) {
			String id = new String(tag, pos, version == 2 ? 3 : 4, LATIN_1);
			int frameSize = version == 2 ? int32(tag, pos + 2) & 0xffffff
					: version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
			int format = version == 2 ? 0 : tag[pos + 9];
			int start = pos + headerSize;
			if (frameSize < 0 || frameSize > length - start) {
				break;
			}
			int end = pos = start + frameSize;
			if (version == 3) {
				if ((format & 0xc0) != 0) {
					continue; // compressed or encrypted
				}
				start += (format & 0x20) != 0 ? 1 : 0;
			} else if (version == 4) {
				if ((format & 0x0c) != 0) {
					continue; // compressed or encrypted
				}
				start += ((format & 0x40) != 0 ? 1 : 0) + ((format & 0x01) != 0 ? 4 : 0);
				if ((format & 0x02) != 0 && start < end) {
					byte[] frame = new byte[end - start];
					System.arraycopy(tag, start, frame, 0, frame.length);
					set(id, text(frame, 0, resync(frame, frame.length)));
					continue;
				}
			}
			set(id, text(tag, start, end));
		}
		return read;
	}

	/** Fills the fields still empty from the ID3v1 tag that the track's last 128 bytes hold, if they hold one. */
	void readId3v1(byte[] tail) {
		if (tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
			return;
		}
		title = title.length() > 0 ? title : latin1(tail, 3, 30);
		artist = artist.length() > 0 ? artist : latin1(tail, 33, 30);
		album = album.length() > 0 ? album : latin1(tail, 63, 30);
		year = year.length() > 0 ? year : latin1(tail, 93, 4);
	}

	private void set(String id, String value) {
		if (id.equals("TIT2") || id.equals("TT2")) {
			title = value;
		} else if (id.equals("TPE1") || id.equals("TP1")) {
			artist = value;
		} else if (id.equals("TALB") || id.equals("TAL")) {
			album = value;
		} else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE")) {
			// A 2.4 recording time is a timestamp such as 2020-05-01; its year leads.
			year = value.length() > 4 ? value.substring(0, 4) : value;
		}
	}

	/** A text frame's first value: an encoding byte, then the text. */
	private static String text(byte[] b, int start, int end) {
		if (start >= end || b[start] < 0 || b[start] >= ENCODINGS.length) {
			return "";
		}
		return untilNul(new String(b, start + 1, end - start - 1, ENCODINGS[b[start]]));
	}

	private static String latin1(byte[] b, int start, int length) {
		return untilNul(new String(b, start, length, LATIN_1));
	}

	private static String untilNul(String s) {
		int nul = s.indexOf('\0');
		return (nul < 0 ? s : s.substring(0, nul)).trim();
	}

	/** Undoes unsynchronisation in place (each 0xFF 0x00 back to 0xFF); returns the new length. */
	private static int resync(byte[] b, int end) {
		int out = 0;
		for (int i = 0; i < end; i++) {
			b[out++] = b[i];
			if (b[i] == (byte) 0xff && i + 1 < end && b[i + 1] == 0) {
				i++;
			}
		}
		return out;
	}

	private static int int32(byte[] b, int at) {
		return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
	}

	private static int syncsafe(byte[] b, int at) {
		return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
	}
}
