package com.valterio.lagubarat.terpopuleroffline;

final class AudioTrackLookupListener implements HttpMetadataTask.DownloadListener
{

  final Audio544809 activity;
  final AudioItem item;

  AudioTrackLookupListener(Audio544809 audio544809, AudioItem audioItem)
  {
    activity = audio544809;
    item = audioItem;
  }

  @Override
  public final void onMetadataReady(ListenerStats listenerStats)
  {
    activity.onTrackInfoLoaded(item, listenerStats);
  }

  @Override
  public final void onError(String url, int code)
  {
    // The stream's URL is kept, so a later lookup of it skips the status page.
    if(code == HttpMetadataTask.ERROR_UNREADABLE || code == HttpMetadataTask.ERROR_CONNECTION)
      activity.lastBadUrl = url;
  }

}
