package com.raltalix.modules;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for React Native's JavaScript side, which can't run here: prints and records each
 * device event that the modules send to it.
 */
public class JsContext extends ReactApplicationContext {
  public final List<String> events = new ArrayList<>();

  public JsContext(Context context) {
    super(context);
  }

  /** Resumes with the activity, as React Native does, and creates the modules through the app's package. */
  public List<NativeModule> resume(Activity activity) {
    onHostResume(activity);
    return new ModulesPackage().createNativeModules(this);
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> {
      System.out.println("event " + eventName + ": " + data);
      events.add(eventName + "=" + data);
    });
  }
}
