/*
 * Hands one item's HttpMetadataTask outcome to Audio624205. Ready stats go to onTrackInfoLoaded
 * with this item. An unreadable or connection error stores the url in lastBadUrl, and other codes
 * are dropped.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio624205_TrackLookupListener implements HttpMetadataTask.DownloadListener {
    final Audio624205 owner;

    final AudioItem item;

    Audio624205_TrackLookupListener(Audio624205 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(final ListenerStats stats) {
        owner.onTrackInfoLoaded(item, stats);
    }

    @Override
    public final void onError(String url, final int code) {
        if (code == HttpMetadataTask.ERROR_UNREADABLE || code == HttpMetadataTask.ERROR_CONNECTION) owner.lastBadUrl = url;
    }
}
