/*
 * Runnable that opens the track-info dialog showing only the item's title and description, with
 * artist, album, year and shoutcast fields set to empty strings, the same result TrackInfoCallback
 * gives for null info.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class TrackInfoFallbackRunnable implements Runnable
{

  final Audio544809 activity;
  final AudioItem item;

  TrackInfoFallbackRunnable(Audio544809 audio544809, AudioItem audioItem)
  {
    activity = audio544809;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio544809.GETTING_TRACK_INFO_DIALOG);
    activity.clearTrackInfo();
    activity.refreshTrackInfoButtons();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio544809.TRACK_INFO_DIALOG);
  }

}
