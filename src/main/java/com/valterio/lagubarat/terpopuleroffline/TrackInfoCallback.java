/*
 * Listener that fills the activity's track-info fields when a lookup completes, then shows the
 * track-info dialog. The title and description come from the audio item, and the artist, album and
 * year come from the returned info.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class TrackInfoCallback implements InfoListener
{

  final Audio544809 activity;
  final AudioItem item;

  TrackInfoCallback(Audio544809 audio544809, AudioItem audioItem)
  {
    activity = audio544809;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(Audio544809.GETTING_TRACK_INFO_DIALOG);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;

    // A null info still opens the dialog, with artist, album and year set to empty strings.
    if(info != null){
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else{
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.refreshTrackInfoButtons();
    activity.showDialog(Audio544809.TRACK_INFO_DIALOG);
  }

}
