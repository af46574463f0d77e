package com.valterio.lagubarat.terpopuleroffline;

import android.widget.Toast;

final class Audio624207_ToastErrorRunnable implements Runnable {
    final Audio624207 audio;

    Audio624207_ToastErrorRunnable(Audio624207 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
