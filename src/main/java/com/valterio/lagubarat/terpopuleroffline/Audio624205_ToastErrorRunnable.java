/*
 * Closes the owner's dialog 3, then shows a long toast with the unable-to-get-track-info string,
 * using the owner as its context.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.widget.Toast;

final class Audio624205_ToastErrorRunnable implements Runnable {
    final Audio624205 owner;

    Audio624205_ToastErrorRunnable(Audio624205 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
