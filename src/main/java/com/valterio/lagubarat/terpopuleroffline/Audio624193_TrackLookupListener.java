/*
 * Bridges an HttpMetadataTask download to one screen. Stats that arrive go on together with this
 * item, and an unreadable or connection failure records its url in lastBadUrl.
 */
package com.valterio.lagubarat.terpopuleroffline;

/**
 * Receives events for a single item. Track info is loaded by Audio624193.loadTrackInfo.
 */
final class Audio624193_TrackLookupListener implements HttpMetadataTask.DownloadListener {
    final Audio624193 outer;
    final AudioItem item;

    Audio624193_TrackLookupListener(final Audio624193 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(final ListenerStats stats) {
        this.outer.loadTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Other error codes leave lastBadUrl as it was, so it keeps the last url that failed with
        // one of these two codes.
        if (code == HttpMetadataTask.ERROR_UNREADABLE || code == HttpMetadataTask.ERROR_CONNECTION) {
            this.outer.lastBadUrl = url;
        }
    }
}
