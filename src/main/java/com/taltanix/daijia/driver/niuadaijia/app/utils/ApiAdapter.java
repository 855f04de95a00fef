/*
 * Groups calls whose implementation depends on the platform level behind one interface.
 * ApiAdapterFactory picks one implementation at runtime, so callers never check the SDK version
 * themselves.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

public interface ApiAdapter {
  <T> void addAllToArrayAdapter(ArrayAdapter<T> adapter, List<T> items);
  void disableHardwareAccelerated(View view);
  void invalidMenu(Activity activity);
  void hideTitle(Activity activity);
  void configureActionBarHomeAsUp(Activity activity);
  void enableStrictMode();
  void configureSearchWidget(Activity activity, MenuItem searchMenuItem);
  boolean handleSearchMenuSelection(Activity activity);
  boolean handleSearchKey(MenuItem item);
  void applyPreferenceChanges(SharedPreferences.Editor editor);
  /**
   * Returns a new array holding source from destOffset up to end, as Api7Adapter implements it.
   */
  byte[] copyByteArray(byte[] source, int destOffset, int end);
}
