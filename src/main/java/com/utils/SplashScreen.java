/*
 * Keeps one static dialog reference shared by every caller. Both show and hide post their work to
 * the activity's UI thread, so either can be called from any thread, and a hide runs after an
 * earlier posted show. Hiding with no dialog, or passing a null activity, does nothing.
 */
package com.utils;

import android.app.Activity;
import android.app.Dialog;

import com.ewelinkcastapp.R;

/** Shows the launch_screen layout over an activity, in a full-screen dialog, until hidden. */
public class SplashScreen {
  private static Dialog mSplashDialog = null;

  public static void show(final Activity activity) {
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mSplashDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mSplashDialog.setContentView(R.layout.launch_screen);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
      }
    });
  }

  public static void hide(Activity activity) {
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mSplashDialog != null) {
          mSplashDialog.dismiss();
          mSplashDialog = null;
        }
      }
    });
  }
}
