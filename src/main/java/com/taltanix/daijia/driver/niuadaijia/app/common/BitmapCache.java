/*
 * Gives Volley's ImageLoader an in-memory LRU cache of bitmaps keyed by URL, with its budget
 * counted in kilobytes and set to one eighth of the heap limit.
 */
package com.taltanix.daijia.driver.niuadaijia.app.common;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley图片内存缓存(LRU，占最大内存的1/8)
 */
public class BitmapCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size is counted in KB to match the budget unit; for example, a 1000x500
                // ARGB_8888 bitmap has 4000 row bytes, so 4000*500/1024 = 1953 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
