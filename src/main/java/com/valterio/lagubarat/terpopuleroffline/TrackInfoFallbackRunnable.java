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
    // Shows only the item's own title and description, with all looked-up fields empty.
    activity.removeDialog(3);
    Audio544809.clearTrackInfo(activity);
    // Runs while showingTrackInfo still holds its earlier value.
    Audio544809.refreshTrackInfoButtons(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio544809.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
