package com.valterio.lagubarat.terpopuleroffline;

import android.widget.Toast;

final class Audio624193_ToastErrorRunnable implements Runnable {
    final Audio624193 outer;

    Audio624193_ToastErrorRunnable(final Audio624193 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // The progress dialog is closed and no track info dialog is shown. Toast needs a thread with a
        // Looper.
        this.outer.removeDialog(Audio624193.DIALOG_SHOW_PROGRESS);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
