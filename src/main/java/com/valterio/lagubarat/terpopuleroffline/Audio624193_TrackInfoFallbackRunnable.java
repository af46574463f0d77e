/*
 * Shows the track info dialog for one item with only its title and description, leaving artist,
 * album and year blank, after closing the progress dialog.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio624193_TrackInfoFallbackRunnable implements Runnable {
    final Audio624193 outer;
    final AudioItem item;

    Audio624193_TrackInfoFallbackRunnable(final Audio624193 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio624193.DIALOG_SHOW_PROGRESS);
        this.outer.resetTrackInfo();
        // The view is refreshed right after the reset, before the fields below are assigned.
        this.outer.refreshTrackInfoView();
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.applyTrackInfoState();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio624193.DIALOG_TRACK_INFO);
    }
}
