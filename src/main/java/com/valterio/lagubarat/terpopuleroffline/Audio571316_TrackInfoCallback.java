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
        // Dialog 3 is removed before dialog 2 is filled and shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Title and description always come from the item, not from trackinfo.
        outer.trackInfoTitle = item.title;
        // A null trackinfo yields empty strings, so no values from the previous track remain.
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
        // Always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    private final Audio571316 outer;
    private final AudioItem item;
}
