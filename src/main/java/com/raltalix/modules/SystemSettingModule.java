/*
 * Bridges Android system settings to React Native JavaScript: media volume, mute, screen
 * brightness, keep-screen-on, battery level, language, user agent and an HMAC-SHA256 digest. The
 * module caches the music stream's maximum and current volume. Paths that change the level clamp
 * it into 0..max and update that cache, and hardware-key steps and externally reported changes
 * also emit ON_CHANGED_MEDIA_VOLUME through sendEvent. JavaScript must call setSystemSettingModule
 * once an activity exists, so that MainActivity receives the volume and battery listeners and this
 * module.
 */
package com.raltalix.modules;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.ewelinkcastapp.MainActivity;
import com.ewelinkcastapp.MainApplication;
import com.ewelinkcastapp.impl.OnBatteryChangedListener;
import com.ewelinkcastapp.impl.OnVolumeChangedListener;
import com.ewelinkcastapp.impl.OnVolumeKeyDownListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SystemSettingModule extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "SystemSettingModule";
  /**
   * Same context that was passed to super; kept for the getCurrentActivity lookup in
   * setSystemSettingModule.
   */
  private ReactApplicationContext mContext = null;

  public SystemSettingModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.mContext = reactContext;
  }

  // 控制媒体音量变化
  AudioManager mAudioManager = null;

  /**
   * Bounds and level of the music stream, filled by the instance initializer. mCurrentVolume is
   * this module's own copy of the level: key steps, external reports and set calls move it, and it
   * is not re-read from the system.
   */
  int mMaxVolume = 0;
  int mCurrentVolume = 0;

  /**
   * Steps the cached level by one per hardware key press, held inside 0..mMaxVolume, then applies
   * it. With max 15 and current 15, another up press leaves 15 and still re-applies and re-emits
   * 15.
   */
  public OnVolumeKeyDownListener onVolumeKeyDownListener = new OnVolumeKeyDownListener() {
    @Override
    public void onVolumeUp() {
      if (mCurrentVolume < mMaxVolume) {
        mCurrentVolume++;
      } else {
        mCurrentVolume = mMaxVolume;
      }

      onKeyDownChangeMediaVolume(mCurrentVolume);
    }

    @Override
    public void onVolumeDown() {
      if (mCurrentVolume > 0) {
        mCurrentVolume--;
      } else {
        mCurrentVolume = 0;
      }

      onKeyDownChangeMediaVolume(mCurrentVolume);
    }
  };

  // 音量变化监听
  public OnVolumeChangedListener mOnVolumeChangedListener = new OnVolumeChangedListener() {
    @Override
    public void onVolumeChanged(int volume) {
      onChangedMediaVolume(volume);
    }
  };

  // 电池电量变化监听
  public OnBatteryChangedListener mOnBatteryChangedListener = new OnBatteryChangedListener() {
    @Override
    public void onBatteryChanged(int power) {
      onChangedBattery(power);
    }
  };

  {
    // Instance initializers run after super(reactContext) but before the constructor body assigns
    // mContext. The context must therefore come from getReactApplicationContext here, because
    // mContext is still null.
    mAudioManager = (AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  // 设置物理按键控制音量变化的监听器
  @ReactMethod
  public void setSystemSettingModule() {
    // Assumes the current activity is a MainActivity. Until this runs, volume and battery changes
    // reach neither the cache nor JavaScript.
    MainActivity mainActivity = (MainActivity) mContext.getCurrentActivity();
    Log.i(MODULE_NAME, "setSystemSettingModule activity:" + (mainActivity != null));
    if (mainActivity != null) {
      mainActivity.setOnVolumeChangedListener(this.mOnVolumeChangedListener);
      mainActivity.setOnBatteryChangedListener(this.mOnBatteryChangedListener);
      mainActivity.setSystemSettingModule(this);
    }
  }

  @ReactMethod
  public void getWebViewUserAgent(Promise promise) {
    String userAgent = WebSettings.getDefaultUserAgent(getReactApplicationContext());
    Log.i(MODULE_NAME, "getWebViewUserAgent userDefaultAgent: " + userAgent);
    promise.resolve(userAgent);
  }

  @ReactMethod
  public void setBrightness(int brightness) {
    // requireNonNull throws if no activity is attached. The attributes are edited here and then
    // applied on the UI thread below.
    final Window window = Objects.requireNonNull(getCurrentActivity()).getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();

    // A value of -1 hands brightness back to the system setting. Other values are on a 0..255
    // scale and are divided into the window's 0..1 range, with 0 or negatives raised to 1 so the
    // override never reaches 0. For example, 0 gives 1/255 ≈ 0.004 and 128 gives ≈ 0.502.
    if (brightness == -1) {
      layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    } else {
      if (brightness <= 0) brightness = 1;
      layoutParams.screenBrightness = brightness / 255f;
    }
    getCurrentActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        window.setAttributes(layoutParams);
      }
    });
  }

  @ReactMethod
  public void exitApp() {
    // Ends this process at once, without finishing activities or notifying JavaScript.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @ReactMethod
  public void goSettingChooseWifi() {
    Log.i(MODULE_NAME, "goSettingChooseWifi(Callback callback)");
    MainActivity activity = (MainActivity) getCurrentActivity();
    // Does nothing when no activity is attached, and nothing is reported back to JavaScript.
    if (activity == null) return;
    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    activity.startActivity(intent);
  }

  @ReactMethod
  public void getBrightness(Promise promise) {
    // Reads the system-wide brightness setting, not the window override applied by setBrightness.
    // The promise is rejected if that lookup throws.
    Context ctx = MainApplication.getInstance().mMainActivity;
    ContentResolver contentResolver = ctx.getContentResolver();
    try {
      int brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
      promise.resolve(brightness);
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  @ReactMethod
  public void getSystemMute(Promise promise) {
    boolean isMute;
    // isStreamMute exists from API 23. Older versions treat a level of 0 as muted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      isMute = mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    } else {
      isMute = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }
    promise.resolve(isMute);
  }

  @ReactMethod
  public void setSystemMute(boolean enabled) {
    Log.i(MODULE_NAME, "setSystemMute enabled:" + enabled);
    // Changes only the mute state: mCurrentVolume is left as it is and no event is sent.
    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, enabled);
  }

  // 获取系统的当前媒体音量
  @ReactMethod
  public void getSystemMediaVolume(Promise promise) {
    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    promise.resolve(currentVolume);
  }

  @ReactMethod
  public void getDefaultLanguage(Promise promise) {
    Context ctx = getReactApplicationContext();
    // Language code of the current configuration locale, for example "en".
    String language = ctx.getResources().getConfiguration().locale.getLanguage();
    Log.i("getLanguage", "language:" + language);
    promise.resolve(language);
  }

  @ReactMethod
  public void getBattery(Callback callback) {
    MainActivity activity = MainApplication.getInstance().mMainActivity;
    Log.i(MODULE_NAME, "getBattery");
    // When no main activity is registered, the callback is never invoked.
    if (activity != null) {
      int battery = activity.getCurrentBattery();
      Log.i(MODULE_NAME, "getBattery:" + battery);
      callback.invoke(battery);
    }
  }

  @ReactMethod
  public void setSystemMediaVolume(int volume) {
    // 音量加减
    changeSystemMediaVolume(volume);
  }


  /**
   * Runs synchronously on the JavaScript thread and returns the value directly. The HMAC key is
   * params followed by the application's getParams(debug) suffix, and the message is signed with
   * HmacSHA256. The 32-byte digest is Base64-encoded with DEFAULT flags, which append a line
   * break. Returns an empty string if the algorithm or the key is rejected.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getKey(String message, boolean debug, String params) {
    Log.i(MODULE_NAME, "getKey debug:" + debug);
    params = jointParams(debug, params);

    Mac sha256_HMAC = null;
    try {
      sha256_HMAC = Mac.getInstance("HmacSHA256");
      byte[] bytes = params.getBytes();
      SecretKeySpec secretKey = new SecretKeySpec(bytes, "HmacSHA256");
      sha256_HMAC.init(secretKey);
      byte[] hash = sha256_HMAC.doFinal(message.getBytes());
      String encodedHash = Base64.encodeToString(hash, Base64.DEFAULT);
      Log.i(MODULE_NAME, "getKey cast encode hash:" + encodedHash);
      return encodedHash;
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Appends the application's suffix for the given debug flag to the caller's params; getKey uses
   * the result as its key bytes.
   */
  public String jointParams(boolean debug, String params) {
    MainApplication mainApplication = MainApplication.getInstance();
    params = params + mainApplication.getParams(debug);
    return params;
  }


  @ReactMethod
  public void setScreenAlwaysDisplay(boolean isAlwaysDisplay) {
    Activity activity = getCurrentActivity();
    if (activity != null) {

      // Window flags are changed on the UI thread; with no activity attached the request is
      // dropped.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (isAlwaysDisplay) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
        }
      });
    }
  }

  /**
   * Applies the stepped level and emits the cached value, which changeSystemMediaVolume has
   * already clamped.
   */
  public void onKeyDownChangeMediaVolume(int currentVolume) {
    // 发消息通知UI
    changeSystemMediaVolume(currentVolume);
    Log.i(MODULE_NAME, "onKeyDownChangeMediaVolume:" + currentVolume);
    sendEvent(ON_CHANGED_MEDIA_VOLUME, mCurrentVolume);
  }

  /**
   * Handles level changes reported by the activity. It clamps the value (20 with max 15 becomes
   * 15) and updates the cache, so later key steps start from the real level. It then emits the
   * value without setting the stream again.
   */
  public void onChangedMediaVolume(int volume) {
    if (volume > mMaxVolume) volume = mMaxVolume;
    if (volume < 0) volume = 0;
    mCurrentVolume = volume;
    sendEvent(ON_CHANGED_MEDIA_VOLUME, volume);
  }

  public void onChangedBattery(int battery) {
    Log.i(MODULE_NAME, "onChangedBattery:" + battery);
    sendEvent(ON_CHANGED_BATTERY, battery);
  }

  /**
   * Sets the stream level, which plays the feedback tone because of FLAG_PLAY_SOUND. Callers are
   * setSystemMediaVolume and key steps. For example, -3 becomes 0.
   */
  public void changeSystemMediaVolume(int volume) {
    if (volume > mMaxVolume) volume = mMaxVolume;
    if (volume < 0) volume = 0;
    mCurrentVolume = volume;
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
  }

  public static final String ON_CHANGED_MEDIA_VOLUME = "ON_CHANGED_MEDIA_VOLUME";
  public static final String ON_CHANGED_BATTERY = "ON_CHANGED_BATTERY";

  /**
   * Emission is best effort: if the emitter cannot be obtained, the exception is logged and the
   * event is dropped.
   */
  public void sendEvent(String eventName, Object params) {

    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = null;

    // 发消息通知UI
    try {
      emitter = getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    } catch (Exception e) {
      Log.i(MODULE_NAME, "can not get emitter jsModule");
    }

    // 发消息通知UI
    if (emitter != null) {
      Log.i(MODULE_NAME, "send emmit name :" + eventName + " object : " + params);
      emitter.emit(eventName, params);
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  public void removeListeners(String eventName) {
    // Keep: Required for RN built in Event Emitter Calls.
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }
}
