package com.valterio.lagubarat.terpopuleroffline;

import android.widget.Toast;

final class Audio571316_ToastErrorRunnable
    implements Runnable
{

    Audio571316_ToastErrorRunnable(Audio571316 audio571316)
    {
        outer = audio571316;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the message appears.
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio571316 outer;
}
