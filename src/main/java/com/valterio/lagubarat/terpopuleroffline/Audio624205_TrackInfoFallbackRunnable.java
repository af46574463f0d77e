/*
 * Handles the case where no track info is available. It closes dialog 3, releases the lookup task,
 * then opens dialog 2 showing only the item's title and description.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio624205_TrackInfoFallbackRunnable implements Runnable {
    final Audio624205 owner;

    final AudioItem item;

    Audio624205_TrackInfoFallbackRunnable(Audio624205 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same fields as the null-info case, but the stream is paused before the fields are set.
        owner.removeDialog(3);
        owner.releaseTrackInfoTask();
        owner.pauseStreamIfPlaying();
        // Artist, album, year and shoutcast are blanked so that an earlier track's values do not
        // show.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
