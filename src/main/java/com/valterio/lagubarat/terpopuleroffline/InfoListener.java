package com.valterio.lagubarat.terpopuleroffline;

/** Hears the tags that an AssetMetadataTask or a FileInfoTask read. */
public interface InfoListener {

	/** The track's tags (fields it has no tag for are ""), or null when the track could not be read. */
	void onTrackInfo(TrackInfo info);
}
