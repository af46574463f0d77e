/*
 * Ends a failed track info lookup on Audio624207: it dismisses the getting-track-info dialog and
 * shows a long error toast, and no info dialog opens.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.widget.Toast;

final class Audio624207_ToastErrorRunnable implements Runnable {
    final Audio624207 audio;

    Audio624207_ToastErrorRunnable(Audio624207 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio624207.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
