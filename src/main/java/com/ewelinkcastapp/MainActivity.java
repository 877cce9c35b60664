/*
 * Relays system battery and volume broadcasts to listeners that are set from outside, and routes
 * the volume keys to a SystemSettingModule once one is set. onCreate publishes the activity on
 * MainApplication and registers both receivers, and onDestroy unregisters them. Each battery
 * broadcast updates mCurrentBattery for getCurrentBattery, whether or not a listener is set. While
 * no module is set, every key gets default handling.
 */
package com.ewelinkcastapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ewelinkcastapp.impl.OnBatteryChangedListener;
import com.ewelinkcastapp.impl.OnVolumeChangedListener;
import com.raltalix.modules.SystemSettingModule;

public class MainActivity extends Activity {
  public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

  private OnVolumeChangedListener mOnVolumeChangedListener = null;
  private OnBatteryChangedListener mOnBatteryChangedListener = null;
  private SystemSettingModule mSystemSettingModule = null;
  /**
   * Zero until the first battery broadcast arrives. The battery intent is sticky, so registering
   * in onCreate normally delivers one straight away.
   */
  private int mCurrentBattery = 0;

  // Battery level/scale as a percentage 0..100
  private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
      // Integer division truncates, so level 21 of scale 50 gives 2100 / 50 = 42. Missing extras
      // fall back to level 0 and scale 100, which gives 0.
      mCurrentBattery = level * 100 / scale;
      if (mOnBatteryChangedListener != null) {
        mOnBatteryChangedListener.onBatteryChanged(mCurrentBattery);
      }
    }
  };

  // Hands on the music stream's current volume
  private final BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (mOnVolumeChangedListener != null) {
        // The volume is read from AudioManager when the broadcast arrives, not from the intent, so
        // the music stream's level is reported whichever stream changed.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mOnVolumeChangedListener.onVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MainApplication.getInstance().mMainActivity = this;
    registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    registerReceiver(mVolumeReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
  }

  @Override
  protected void onDestroy() {
    // Must match the two registrations in onCreate, because unregistering a receiver that is not
    // registered throws.
    unregisterReceiver(mBatteryReceiver);
    unregisterReceiver(mVolumeReceiver);
    super.onDestroy();
  }

  // The volume keys go to SystemSettingModule, which sets the volume itself
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true marks the key as handled, so the platform does not also change the volume.
    if (mSystemSettingModule != null) {
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        mSystemSettingModule.onVolumeKeyDownListener.onVolumeUp();
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        mSystemSettingModule.onVolumeKeyDownListener.onVolumeDown();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public int getCurrentBattery() {
    return mCurrentBattery;
  }

  public void setOnVolumeChangedListener(OnVolumeChangedListener listener) {
    this.mOnVolumeChangedListener = listener;
  }

  public void setOnBatteryChangedListener(OnBatteryChangedListener listener) {
    this.mOnBatteryChangedListener = listener;
  }

  public void setSystemSettingModule(SystemSettingModule systemSettingModule) {
    this.mSystemSettingModule = systemSettingModule;
  }
}
