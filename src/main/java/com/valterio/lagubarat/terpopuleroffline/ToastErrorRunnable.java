/*
 * Runnable that closes the track-info progress dialog on the activity and shows a long toast
 * saying track information could not be obtained.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{

  ToastErrorRunnable(Audio544809 audio544809){
    activity = audio544809;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio544809.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio544809 activity;

}
