package com.valterio.lagubarat.terpopuleroffline;

final class Audio560402_TrackLookupListener implements HttpMetadataTask.DownloadListener {
	Audio560402_TrackLookupListener(Audio560402 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(ListenerStats data) {
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String str, int i)
    {
        // The url is kept only for these two codes. Other failure codes are ignored.
        if (i == HttpMetadataTask.ERROR_UNREADABLE || i == HttpMetadataTask.ERROR_CONNECTION)
            audio.lastBadUrl = str;
    }

	private final Audio560402 audio;
	private final AudioItem item;

}
