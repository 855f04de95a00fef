package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * Implementation for Gingerbread (API 9) and above.
 */
public class Api9Adapter extends Api7Adapter {

  @Override
  public void applyPreferenceChanges(SharedPreferences.Editor editor) {
    // apply writes to disk in the background; the in-memory values change at once.
    editor.apply();
  }

  @Override
  public byte[] copyByteArray(byte[] source, int destOffset, int end) {
    return Arrays.copyOfRange(source, destOffset, end);
  }
}
