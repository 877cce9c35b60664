/*
 * Callback for the music stream's volume level after a change.
 */
package com.ewelinkcastapp.impl;

public interface OnVolumeChangedListener {
  void onVolumeChanged(int volume);
}
