/*
 * Fills the Audio624207 screen's track-info fields for one item when a lookup returns, then swaps
 * the progress dialog for the track-info dialog. The item always supplies title and description;
 * artist, album and year come from the result or are blanked when it is null, and
 * trackInfoShoutcast is always cleared.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio624207_TrackInfoCallback implements InfoListener {
    final Audio624207 audio;
    final AudioItem item;

    Audio624207_TrackInfoCallback(Audio624207 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio624207.DIALOG_GETTING_TRACK_INFO);
        audio.clearInfoTask();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoYear = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingItem();
        audio.showDialog(Audio624207.DIALOG_TRACK_INFO);
    }
}
