/*
 * Keeps decoded bitmaps keyed by file path in a static map of soft references, so the collector
 * may reclaim them under memory pressure.
 */
package com.lorberex.serversman;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public static Bitmap getImage(String filePath) {
		SoftReference<Bitmap> ref = cache.get(filePath);

		if (ref != null) {
			// Also null when the bitmap has been reclaimed.
			return ref.get();
		}

		return null;
	}

	public static void setImage(String filePath, Bitmap bitmap) {
		cache.put(filePath, new SoftReference<Bitmap>(bitmap));
	}
}
