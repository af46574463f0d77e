/*
 * Ends a failed track info lookup on Audio571316: it dismisses the getting-track-info dialog and
 * shows a long error toast. Unlike the success path, no track info dialog opens.
 */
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
        outer.removeDialog(Audio571316.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio571316 outer;
}
