/*
 * Callbacks for a volume up or volume down key press, one method each.
 */
package com.ewelinkcastapp.impl;

public interface OnVolumeKeyDownListener {
  void onVolumeUp();
  void onVolumeDown();
}
