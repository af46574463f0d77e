package com.valterio.lagubarat.terpopuleroffline;

final class Audio571316_TrackLookupListener
    implements HttpMetadataTask.DownloadListener
{

    Audio571316_TrackLookupListener(Audio571316 audio571316, AudioItem audioitem)
    {
        outer = audio571316;
        item = audioitem;
    }

    @Override
    public final void onMetadataReady(ListenerStats stats)
    {
        // Forwards the stats together with the item this listener was created for.
        outer.loadTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned HTML; other codes are ignored.
        if(code == -3 || code == -1)
            outer.lastBadHtml = html;
    }

    private final Audio571316 outer;
    private final AudioItem item;
}
