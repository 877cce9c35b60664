package com.ewelinkcastapp;

import android.app.Application;

public class MainApplication extends Application {
  private static MainApplication instance = null;

  // Set by MainActivity when it is created; SystemSettingModule reads it.
  public MainActivity mMainActivity = null;

  public static MainApplication getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  // The params that SystemSettingModule.jointParams appends to the caller's, from strings.xml.
  public String getParams(boolean debug) {
    return getString(debug ? R.string.params_debug : R.string.params_release);
  }
}
