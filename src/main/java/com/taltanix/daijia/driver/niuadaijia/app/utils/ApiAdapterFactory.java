/*
 * Picks Api9Adapter on GINGERBREAD (API 9) or later, otherwise Api7Adapter, and caches the choice
 * in a static field.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import android.os.Build;

public class ApiAdapterFactory {
  private static ApiAdapter apiAdapter;

  public static ApiAdapter getApiAdapter() {
    if (apiAdapter == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        apiAdapter = new Api9Adapter();
      } else {
        apiAdapter = new Api7Adapter();
      }
    }
    return apiAdapter;
  }
}
