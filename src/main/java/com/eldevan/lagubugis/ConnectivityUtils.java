package com.eldevan.lagubugis;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system's connectivity service whether the device is online.
 */
public final class ConnectivityUtils
{
  private ConnectivityUtils()
  {
  }

  public static boolean isNetworkAvailable()
  {
    ConnectivityManager manager=(ConnectivityManager)application().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing connectivity service counts as offline, not as an error.
    NetworkInfo info=(manager!=null)?manager.getActiveNetworkInfo():null;
    return((info!=null)&&(info.isConnected()));
  }

  /**
   * The application of this process, for callers that have no Context of their own (the audio
   * cache builds its map in the service's constructor).
   */
  static Application application()
  {
    try
    {
      // ActivityThread is not in the public SDK, so it is reached by reflection. invoke(null)
      // works because currentApplication is static. Any reflection failure becomes an
      // IllegalStateException.
      return((Application)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
    }
    catch(ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
