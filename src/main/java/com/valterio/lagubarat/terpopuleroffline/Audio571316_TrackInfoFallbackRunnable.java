/*
 * Shows the track info dialog on the Audio571316 instance using only the item's own title and
 * description. Artist, album, year and shoutcast are left empty.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio571316_TrackInfoFallbackRunnable
    implements Runnable
{

    Audio571316_TrackInfoFallbackRunnable(Audio571316 audio571316, AudioItem audioitem)
    {
        outer = audio571316;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio571316.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled and refreshed, the reverse of
        // the order used in Audio571316_TrackInfoCallback.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio571316.DIALOG_TRACK_INFO);
    }

    private final Audio571316 outer;
    private final AudioItem item;
}
