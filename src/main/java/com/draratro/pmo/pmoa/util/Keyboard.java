/*
 * Shows or hides the soft keyboard through InputMethodManager, logging and returning early instead
 * of failing when the given view is null.
 */
package com.draratro.pmo.pmoa.util;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

  private static final String TAG = Keyboard.class.getSimpleName();

  public static void show(final Context context, final View focusedInputView) {

    if (focusedInputView == null) {
      PmoLog.e(TAG, "focusedView == null");
      return;
    }

    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // SHOW_IMPLICIT is a request the input method may ignore, so the keyboard is not guaranteed to
    // appear.
    imm.showSoftInput(focusedInputView, InputMethodManager.SHOW_IMPLICIT);
  }

  public static void hide(final Context context, final View shownView) {

    if (shownView == null) {
      PmoLog.e(TAG, "shownView == null");
      return;
    }

    // Hiding works on the window the view is attached to; HIDE_NOT_ALWAYS leaves a keyboard up if
    // it was opened explicitly by the user.
    IBinder windowToken = shownView.getWindowToken();
    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
  }
}
