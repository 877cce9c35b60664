/*
 * Builds the app's React Native modules: a new SplashScreenModule and a new SystemSettingModule,
 * in that order, on each call, with no view managers. The order matters because the tests and
 * Example read the list by index, with splash first and settings second.
 */
package com.raltalix.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Registers SplashScreenModule and SystemSettingModule with React Native. */
public class ModulesPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new SplashScreenModule(reactContext));
    modules.add(new SystemSettingModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
