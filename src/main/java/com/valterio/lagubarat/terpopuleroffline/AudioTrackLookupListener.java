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
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 keep the text; other errors are dropped.
    if(i == -3 || i == -1)
      activity.lastBadHtml = s;
  }

}
