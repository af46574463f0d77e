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
    public final void onError(String html, final int result) {
        // Only results -3 and -1 keep the HTML; other result codes leave lastBadHtml unchanged.
        if (result == -3 || result == -1) owner.lastBadHtml = html;
    }
}
