/*
 * Ends a failed track info lookup: it closes dialog 3, then shows a long error toast, and no info
 * dialog opens.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.widget.Toast;

final class Audio560402_ToastErrorRunnable implements Runnable {
	Audio560402_ToastErrorRunnable(Audio560402 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	private final Audio560402 audio;
}
