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
        audio.showTrackInfo(item, trackData);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML. Other codes are ignored.
     */
    @Override
    public final void onError(String badHtml, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadUrl = badHtml;
        }
    }
}
