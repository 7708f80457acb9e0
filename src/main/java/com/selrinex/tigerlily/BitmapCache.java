/*
 * Holds one shared map from resource name to Bitmap, created lazily by getSingleton; setBitmap
 * stores or replaces an entry and getBitmap reads it back.
 */
package com.selrinex.tigerlily;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
	private static BitmapCache staticInstance = null;
	private Map<String, Bitmap> cache;

	private BitmapCache() {
		cache = new HashMap<String, Bitmap>();
	}

	public static BitmapCache getSingleton() {
		if (staticInstance == null) {
			staticInstance = new BitmapCache();
		}

		return staticInstance;
	}

	/**
	 * Returns null for a name that was never stored.
	 */
	public Bitmap getBitmap(String resourceName) {
		return cache.get(resourceName);
	}

	public void setBitmap(String resourceName, Bitmap bitmap) {
		cache.put(resourceName, bitmap);
	}
}
