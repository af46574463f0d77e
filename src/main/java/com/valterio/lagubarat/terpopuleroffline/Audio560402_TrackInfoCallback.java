/*
 * Fills the track info fields on the Audio560402 screen from a TrackInfo lookup result and shows
 * dialog 2 in place of dialog 3 and the progress indicator.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio560402_TrackInfoCallback implements InfoListener {
	Audio560402_TrackInfoCallback(Audio560402 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.hideProgressIndicator();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.clearTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }

	private final Audio560402 audio;
	private final AudioItem item;

}
