package com.valterio.lagubarat.terpopuleroffline;

final class Audio624207$18 implements Runnable {
    final Audio624207 audio;
    final AudioItem item;

    Audio624207$18(Audio624207 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    /**
     * Fallback that shows only the item's title and description, with every other field empty. The
     * state is reset before the fields are applied.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio624207.hideRefreshIndicator(audio);
        Audio624207.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoYear = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio624207.applyTrackInfoFields(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
