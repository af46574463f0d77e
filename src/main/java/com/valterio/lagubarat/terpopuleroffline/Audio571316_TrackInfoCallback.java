/*
 * Handles the arrival of track info for one item by replacing the progress dialog with the track
 * info dialog on the Audio571316 instance. Title and description always come from the item;
 * artist, album and year come from the TrackInfo, or are left empty when it is null.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio571316_TrackInfoCallback
    implements InfoListener
{

    Audio571316_TrackInfoCallback(Audio571316 audio571316, AudioItem audioitem)
    {
        outer = audio571316;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(Audio571316.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        // The fields and views are filled before the dialog is prepared and shown.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio571316.DIALOG_TRACK_INFO);
    }

    private final Audio571316 outer;
    private final AudioItem item;
}
