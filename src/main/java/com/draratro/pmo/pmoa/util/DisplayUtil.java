/*
 * Classifies the current screen as a phone or a tablet, each in portrait or landscape, and
 * converts dip values to pixels, all from a DisplayMetrics snapshot that getDisplayMetrics reads
 * from the default display.
 */
package com.draratro.pmo.pmoa.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {

  public static final int getDeviceDisplayType(DisplayMetrics ddm) {
    if(isTablet(ddm)) {
      // A square screen, where height equals width, counts as portrait here, although isPortrait
      // uses a strict comparison and returns false for it.
      return (ddm.heightPixels >= ddm.widthPixels) ? DISPLAY_TYPE_TABLET_PORT : DISPLAY_TYPE_TABLET_LAND;
    }
    else {
      return (ddm.heightPixels >= ddm.widthPixels) ? DISPLAY_TYPE_PHONE_PORT : DISPLAY_TYPE_PHONE_LAND;
    }
  }

  public static DisplayMetrics getDisplayMetrics(Context context) {
    WindowManager windowm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowm.getDefaultDisplay();
    DisplayMetrics ddm = new DisplayMetrics();
    display.getMetrics(ddm);
    return ddm;
  }

  public static final boolean isTablet(DisplayMetrics ddm) {

    int wdp;
    // A tablet is decided from the shorter side converted to dp. For example, 1080x1920 at 480 dpi
    // gives 1080*160/480 = 360 dp, so it is a phone; 1600x2560 at 320 dpi gives 800 dp, so it is a
    // tablet.
    int smallestWidth = (ddm.widthPixels > ddm.heightPixels) ? ddm.heightPixels : ddm.widthPixels;
    //ｄｐｉ単位の幅（ｄｐｉ／１６０ｄｐｉ）
    wdp = smallestWidth * 160 / ddm.densityDpi;
    return (wdp >= 600);

  }

  public static final boolean isPortrait(DisplayMetrics ddm) {
    return (ddm.heightPixels > ddm.widthPixels);
  }

  public static final int getPixelSize(DisplayMetrics ddm, int dip) {
    // Adding 0.5 before the int cast rounds half up for non-negative results. For example, 3 dip
    // at density 1.5 gives 4.5 + 0.5 = 5 px.
    return (int)(dip * ddm.density + 0.5f);
  }

  public static final int DISPLAY_TYPE_UNKNOWN = 0;
  public static final int DISPLAY_TYPE_PHONE_PORT = 1;
  public static final int DISPLAY_TYPE_PHONE_LAND = 2;
  public static final int DISPLAY_TYPE_TABLET_PORT = 3;
  public static final int DISPLAY_TYPE_TABLET_LAND = 4;


}
