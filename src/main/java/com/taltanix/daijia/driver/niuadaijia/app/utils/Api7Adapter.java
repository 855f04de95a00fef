/*
 * Adapter for platform levels below the one that selects Api9Adapter. Most methods are empty
 * hooks; the rest are plain fallbacks such as adding items in a loop and saving preferences with
 * commit.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import java.util.List;

public class Api7Adapter implements ApiAdapter {
  @Override
  public <T> void addAllToArrayAdapter(ArrayAdapter<T> adapter, List<T> list) {
    // Items are added one at a time in list order; a null list throws NullPointerException.
    for (T item : list) {
      adapter.add(item);
    }
  }

  @Override
  public void disableHardwareAccelerated(View view) {
    // hook
  }

  @Override
  public void invalidMenu(Activity activity) {
    // hook
  }

  @Override
  public void hideTitle(Activity activity) {
    // The platform only accepts window feature requests before the activity sets its content view.
    activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  public void configureActionBarHomeAsUp(Activity activity) {
    // hook
  }

  @Override
  public void enableStrictMode() {
    // hook
  }

  @Override
  public void configureSearchWidget(Activity activity, MenuItem searchMenuItem) {
    // hook
  }

  @Override
  public boolean handleSearchMenuSelection(Activity activity) {
    // Starts the activity's search request and always reports the menu selection as handled.
    activity.onSearchRequested();
    return true;
  }

  @Override
  public boolean handleSearchKey(MenuItem item) {
    // hook
    return false;
  }

  @Override
  public void applyPreferenceChanges(SharedPreferences.Editor editor) {
    // commit writes synchronously on the calling thread; its success result is ignored.
    editor.commit();
  }

  @Override
  public byte[] copyByteArray(byte[] source, int destOffset, int end) {
    // Copies source from index destOffset up to, but not including, end. For example, destOffset 2
    // and end 5 return a new 3-byte array with source[2..4]. If end is less than destOffset, the
    // array size is negative and the call throws.
    byte[] bytes = new byte[end - destOffset];
    System.arraycopy(source, destOffset, bytes, 0, bytes.length);
    return bytes;
  }

}
