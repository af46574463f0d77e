/*
 * Passes one item's HttpMetadataTask outcome to Audio624207. Stats that arrive are shown with that
 * item, and an unreadable or connection failure keeps the url in lastBadUrl.
 */
package com.valterio.lagubarat.terpopuleroffline;

final class Audio624207_TrackLookupListener implements HttpMetadataTask.DownloadListener {
    final Audio624207 audio;
    final AudioItem item;

    Audio624207_TrackLookupListener(Audio624207 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReady(ListenerStats trackData) {
        // The item passed on is the one fixed when this listener was made.
        audio.showTrackInfo(item, trackData);
    }

    /**
     * Only these two codes keep the url. Other codes are ignored.
     */
    @Override
    public final void onError(String url, int code) {
        if (code == HttpMetadataTask.ERROR_UNREADABLE || code == HttpMetadataTask.ERROR_CONNECTION) {
            this.audio.lastBadUrl = url;
        }
    }
}
