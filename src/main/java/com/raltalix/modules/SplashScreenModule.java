/*
 * Exposes splash-screen control to React Native JavaScript under the name SplashScreenModule. Each
 * of its two bridge methods passes the current activity, which is null when none is attached, to
 * the matching SplashScreen call.
 */
package com.raltalix.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.utils.SplashScreen;

public class SplashScreenModule extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "SplashScreenModule";

  public SplashScreenModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void showSplashScreen() {
    SplashScreen.show(getCurrentActivity());
  }

  @ReactMethod
  public void hideSplashScreen() {
    SplashScreen.hide(getCurrentActivity());
  }
}
