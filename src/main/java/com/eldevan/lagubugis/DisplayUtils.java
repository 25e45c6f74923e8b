package com.eldevan.lagubugis;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the screen that the layout managers need.
 */
public final class DisplayUtils
{
  private DisplayUtils()
  {
  }

  public static boolean isLandscape(Context context)
  {
    return(context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);
  }

  /**
   * The width of the screen when held in portrait: the shorter of its two sides, in pixels.
   */
  public static int getPortraitWidth(Context context)
  {
    DisplayMetrics metrics=context.getResources().getDisplayMetrics();
    // The shorter side does not depend on rotation: 1920x1080 in landscape and 1080x1920 in
    // portrait both give 1080.
    return(Math.min(metrics.widthPixels,metrics.heightPixels));
  }
}
