/*
 * Callback for a battery charge percentage, as MainActivity computes it.
 */
package com.ewelinkcastapp.impl;

public interface OnBatteryChangedListener {
  void onBatteryChanged(int power);
}
