/*
 * Checks both native modules against a real MainActivity under Robolectric, with JsContext
 * recording the device events they would send to JavaScript. For each test, setUp builds a fresh
 * activity, a fresh set of modules and the music stream maximum. Helpers resolve promise calls
 * synchronously, send a broadcast and drain the main looper, and press keys through
 * MainActivity.onKeyDown. The tests cover the splash dialog, event delivery after
 * setSystemSettingModule, volume clamping by key and by call, battery, mute, brightness,
 * keep-screen-on, the HMAC key and system queries.
 */
package com.raltalix.modules;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.raltalix.modules.SystemSettingModule.ON_CHANGED_BATTERY;
import static com.raltalix.modules.SystemSettingModule.ON_CHANGED_MEDIA_VOLUME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.ewelinkcastapp.MainActivity;
import com.ewelinkcastapp.R;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
  private MainActivity activity;
  private JsContext context;
  private SplashScreenModule splash;
  private SystemSettingModule settings;
  private AudioManager audio;
  private int max;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    context = new JsContext(activity.getApplication());
    List<NativeModule> modules = context.resume(activity);
    splash = (SplashScreenModule) modules.get(0);
    settings = (SystemSettingModule) modules.get(1);
    audio = activity.getSystemService(AudioManager.class);
    max = audio.getStreamMaxVolume(STREAM_MUSIC);
  }

  /**
   * Returns the first value the call resolves with. It returns null if the call has not resolved
   * before it returns, since only resolve is given a callback.
   */
  private static Object resolved(Consumer<Promise> call) {
    Object[] value = new Object[1];
    call.accept(new PromiseImpl(args -> value[0] = args[0], null));
    return value[0];
  }

  private void broadcast(String action, int level, int scale) {
    activity.sendBroadcast(new Intent(action)
      .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    // A sent broadcast is only queued on the main looper, so draining it runs the receivers before
    // the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String volume(int volume) {
    return ON_CHANGED_MEDIA_VOLUME + "=" + volume;
  }

  private boolean press(int keyCode) {
    return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }

  @Test
  public void splashScreenShowsOverCurrentActivityUntilHidden() {
    splash.showSplashScreen();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertFalse(shadowOf(dialog).isCancelable());
    // The dialog wraps the activity in a theme context, so its base context must be the current
    // activity.
    assertEquals(activity, ((ContextThemeWrapper) dialog.getContext()).getBaseContext());
    splash.hideSplashScreen();
    assertFalse(dialog.isShowing());
    // A second hide must not throw, because the dialog reference was already cleared.
    splash.hideSplashScreen();

    ShadowDialog.reset();
    // This context is never resumed, so the module has no current activity and neither call shows
    // a dialog.
    NativeModule noActivity = new ModulesPackage().createNativeModules(new JsContext(activity)).get(0);
    ((SplashScreenModule) noActivity).showSplashScreen();
    ((SplashScreenModule) noActivity).hideSplashScreen();
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void broadcastsReachJavaScriptOnceSystemSettingModuleIsSet() {
    settings.setSystemSettingModule();
    // 30 of 50 becomes 60 percent, which is the first recorded event.
    broadcast(Intent.ACTION_BATTERY_CHANGED, 30, 50);
    audio.setStreamVolume(STREAM_MUSIC, 7, 0);
    broadcast(MainActivity.VOLUME_CHANGED_ACTION, 0, 0);
    // Values outside the stream range are clamped: 99 is reported as max and -3 as 0.
    settings.mOnVolumeChangedListener.onVolumeChanged(99);
    settings.mOnVolumeChangedListener.onVolumeChanged(-3);
    assertEquals(List.of(ON_CHANGED_BATTERY + "=60", volume(7), volume(max), volume(0)), context.events);
  }

  @Test
  public void volumeKeysStepMusicVolumeWithinRange() {
    // Before setSystemSettingModule, the requested max + 4 is still clamped to max, but the key is
    // not consumed and the volume does not change.
    settings.setSystemMediaVolume(max + 4);
    assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals(max, audio.getStreamVolume(STREAM_MUSIC));

    settings.setSystemSettingModule();
    // Starting from max, down gives max - 1, up reaches max, and the second up stays at max.
    assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN) && press(KeyEvent.KEYCODE_VOLUME_UP)
      && press(KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(max, audio.getStreamVolume(STREAM_MUSIC));
    // -2 clamps to 0. Up then gives 1, and the two downs give 0 and stay at 0.
    settings.setSystemMediaVolume(-2);
    assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP) && press(KeyEvent.KEYCODE_VOLUME_DOWN)
      && press(KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
    // Keys other than volume are not consumed and send no event, so the list holds only the six
    // key presses.
    assertFalse(press(KeyEvent.KEYCODE_A));
    assertEquals(List.of(volume(max - 1), volume(max), volume(max), volume(1), volume(0), volume(0)),
      context.events);
  }

  @Test
  public void getBatteryCallsBackWithMainActivityPercentage() {
    // 21 of 50 truncates to 42.
    broadcast(Intent.ACTION_BATTERY_CHANGED, 21, 50);
    Object[] battery = new Object[1];
    settings.getBattery(args -> battery[0] = args[0]);
    assertEquals(42, battery[0]);
    // With no module set, MainActivity has no volume listener, so nothing reaches JavaScript.
    broadcast(MainActivity.VOLUME_CHANGED_ACTION, 0, 0);
    assertTrue(context.events.isEmpty());
  }

  @Test
  public void systemMediaVolumeAndMuteAreSetAndRead() {
    settings.setSystemMediaVolume(5);
    assertEquals(5, resolved(settings::getSystemMediaVolume));

    settings.setSystemMute(true);
    assertEquals(true, resolved(settings::getSystemMute));
    settings.setSystemMute(false);
    assertEquals(false, resolved(settings::getSystemMute));
  }

  @Test
  public void brightnessAndKeepScreenOnAreSetOnWindow() {
    WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
    settings.setBrightness(128);
    assertEquals(128 / 255f, attributes.screenBrightness, 0);
    // Zero becomes 1/255 rather than 0, and a negative value gives BRIGHTNESS_OVERRIDE_NONE, which
    // hands brightness back to the system setting.
    settings.setBrightness(0);
    assertEquals(1 / 255f, attributes.screenBrightness, 0);
    settings.setBrightness(-1);
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, attributes.screenBrightness, 0);
    // getBrightness reads the system setting, not the window value set above.
    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
    assertEquals(77, resolved(settings::getBrightness));

    settings.setScreenAlwaysDisplay(true);
    assertEquals(FLAG_KEEP_SCREEN_ON, attributes.flags & FLAG_KEEP_SCREEN_ON);
    settings.setScreenAlwaysDisplay(false);
    assertEquals(0, attributes.flags & FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void getKeyIsHmacKeyedByCallerThenAppParams() throws Exception {
    for (boolean debug : new boolean[] {true, false}) {
      // The expected key is the HMAC-SHA256 of the message, keyed by the caller's prefix followed
      // by the debug or release params, Base64-encoded with a trailing newline.
      String params = "caller" + activity.getString(debug ? R.string.params_debug : R.string.params_release);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(params.getBytes(), "HmacSHA256"));
      byte[] hash = mac.doFinal("message".getBytes());
      String expected = Base64.getEncoder().encodeToString(hash) + "\n";
      assertEquals(expected, settings.getKey("message", debug, "caller"));
    }
  }

  @Test
  @Config(qualifiers = "fr")
  public void wifiSettingsUserAgentLanguageAndExit() {
    settings.goSettingChooseWifi();
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(WebSettings.getDefaultUserAgent(activity), resolved(settings::getWebViewUserAgent));
    // The fr resource qualifier makes the default language fr.
    assertEquals("fr", resolved(settings::getDefaultLanguage));
    settings.exitApp();
    // exitApp kills the app's own process.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
