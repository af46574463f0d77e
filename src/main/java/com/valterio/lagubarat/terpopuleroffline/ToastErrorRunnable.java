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
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio544809 activity;

}
