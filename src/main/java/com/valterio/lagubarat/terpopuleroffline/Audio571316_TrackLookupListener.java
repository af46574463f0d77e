/*
 * Receives the outcome of a metadata download for one item: a success hands the listener stats and
 * the item to Audio571316.loadTrackInfo, while an error may record the failing url on that
 * instance.
 */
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
        // The item passed to the constructor travels with the stats.
        outer.loadTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes keep the stream's url; other codes are ignored.
        if(code == HttpMetadataTask.ERROR_UNREADABLE || code == HttpMetadataTask.ERROR_CONNECTION)
            outer.lastBadUrl = url;
    }

    private final Audio571316 outer;
    private final AudioItem item;
}
