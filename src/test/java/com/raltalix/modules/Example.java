/*
 * Runs the native modules end to end under Robolectric and prints each result as it goes. It
 * builds a resumed MainActivity, creates the modules through JsContext and shows the splash
 * screen. It then hooks SystemSettingModule into the activity so that the volume key and the
 * battery broadcast reach it, and reads the values back.
 */
package com.raltalix.modules;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.ewelinkcastapp.MainActivity;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The start (mvn -q test -Dtest=Example): calls both modules as JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<NativeModule> modules = new JsContext(activity.getApplication()).resume(activity);
    // Index 1 relies on ModulesPackage adding SystemSettingModule second.
    SystemSettingModule settings = (SystemSettingModule) modules.get(1);
    System.out.println("modules: " + modules.get(0).getName() + ", " + settings.getName());
    ((SplashScreenModule) modules.get(0)).showSplashScreen();
    System.out.println("splash screen showing: " + ShadowDialog.getLatestDialog().isShowing());

    settings.setSystemSettingModule();
    settings.setSystemMediaVolume(9);
    // PromiseImpl's resolve callback prints the first value the module resolves with.
    settings.getSystemMediaVolume(new PromiseImpl(args -> System.out.println("volume: " + args[0]), null));
    System.out.println("volume up key, then battery broadcast 80 of 100");
    int up = KeyEvent.KEYCODE_VOLUME_UP;
    activity.onKeyDown(up, new KeyEvent(KeyEvent.ACTION_DOWN, up));
    activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    // Delivers the queued broadcast on the main looper so that getBattery reads the new value: 80
    // of 100 gives 80.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    settings.getBattery(args -> System.out.println("getBattery: " + args[0]));
    System.out.print("getKey(\"hello\", true, \"caller-\"): " + settings.getKey("hello", true, "caller-"));
  }
}
