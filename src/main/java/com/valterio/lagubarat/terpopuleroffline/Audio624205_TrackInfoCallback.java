/*
 * When a result arrives, closes dialog 3, releases the owner's task, copies title and description
 * from the item and artist, album and year from the info, clears shoutcast, pauses any playing
 * stream and opens dialog 2.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio624205_TrackInfoCallback implements InfoListener {
    final Audio624205 owner;

    final AudioItem item;

    Audio624205_TrackInfoCallback(Audio624205 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.releaseTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with those three fields set to empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.pauseStreamIfPlaying();
        owner.showDialog(2);
    }
}
