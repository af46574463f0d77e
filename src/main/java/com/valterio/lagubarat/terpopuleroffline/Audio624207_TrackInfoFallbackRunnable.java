/*
 * Shows the track-info dialog for one item with only its title and description, blanking artist,
 * album, year and trackInfoShoutcast. Like the lookup callback's null-result path, it first
 * dismisses the progress dialog and drops the info task and pending item.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio624207_TrackInfoFallbackRunnable implements Runnable {
    final Audio624207 audio;
    final AudioItem item;

    Audio624207_TrackInfoFallbackRunnable(Audio624207 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio624207.DIALOG_GETTING_TRACK_INFO);
        audio.clearInfoTask();
        audio.clearPendingItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio624207.DIALOG_TRACK_INFO);
    }
}
