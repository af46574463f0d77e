package com.valterio.lagubarat.terpopuleroffline;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/** Reads the ID3 tags of a track among the app's assets; run it with the asset's descriptor, which it closes. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	private final InfoListener listener;

	public AssetMetadataTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		try {
			InputStream in = assets[0].createInputStream();
			try {
				return TrackInfo.read(in, assets[0].getLength());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w("AssetMetadataTask", "Cannot read the track's tags", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
