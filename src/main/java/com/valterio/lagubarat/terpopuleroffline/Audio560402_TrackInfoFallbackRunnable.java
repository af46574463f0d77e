/*
 * Used when no track info arrives: closes dialog 3 and the progress indicator, then shows dialog 2
 * with only the item's title and description filled.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio560402_TrackInfoFallbackRunnable implements Runnable {
	Audio560402_TrackInfoFallbackRunnable(Audio560402 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
    {
        audio.removeDialog(3);
        audio.hideProgressIndicator();
        audio.updateTrackInfoViews();
        audio.trackInfoTitle = item.title;
        // The fields below are set after updateTrackInfoViews has already run.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.clearTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

	private final Audio560402 audio;
	private final AudioItem item;

}
