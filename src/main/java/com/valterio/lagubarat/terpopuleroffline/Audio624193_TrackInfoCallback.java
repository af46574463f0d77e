/*
 * Receives track info for one playlist item, fills the outer activity's track info fields from the
 * item and the returned info, then closes the progress dialog and shows the track info dialog.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio624193_TrackInfoCallback implements InfoListener {
    final Audio624193 outer;
    final AudioItem item;

    Audio624193_TrackInfoCallback(final Audio624193 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(Audio624193.DIALOG_SHOW_PROGRESS);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        // Runs after every field is assigned and before the flag is set and the view is refreshed.
        this.outer.applyTrackInfoState();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoView();
        this.outer.showDialog(Audio624193.DIALOG_TRACK_INFO);
    }
}
