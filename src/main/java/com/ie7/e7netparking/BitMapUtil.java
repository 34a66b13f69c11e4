package com.ie7.e7netparking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Decodes pictures saved on the device, scaled to a wanted size, and keeps them in a cache that the
 * system may clear when memory runs low.
 */
public class BitMapUtil {
	private static HashMap<String, SoftReference<Bitmap>> BitmapCache = new HashMap<String, SoftReference<Bitmap>>();

	public static class Size {
		private int Width;
		private int Height;

		public Size(int Width, int Height) {
			this.Width = Width;
			this.Height = Height;
		}

		public int getWidth() {
			return Width;
		}

		public int getHeight() {
			return Height;
		}
	}

	/**
	 * Reads only the picture's bounds. An unreadable file gives -1 x -1.
	 */
	public static Size getBitMapSize(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return new Size(opts.outWidth, opts.outHeight);
	}

	/**
	 * Decodes the picture into the cache unless it is already there.
	 */
	public static synchronized void addTask(String path, int w, int h) {
		String Key = path + "_" + w + "x" + h;
		SoftReference<Bitmap> ref = BitmapCache.get(Key);
		if (ref != null && ref.get() != null) {
			return;
		}
		Bitmap bitmap = DecodeBitmap(path, w, h);
		if (bitmap != null) {
			BitmapCache.put(Key, new SoftReference<Bitmap>(bitmap));
		}
	}

	/**
	 * Returns the cached picture, decoding it first when it is not cached. Null if the file cannot
	 * be decoded.
	 */
	public static synchronized Bitmap getBitmap(String path, int w, int h) {
		addTask(path, w, h);
		SoftReference<Bitmap> ref = BitmapCache.get(path + "_" + w + "x" + h);
		return ref == null ? null : ref.get();
	}

	// The largest power-of-two sample size that still keeps the picture at least w x h.
	private static Bitmap DecodeBitmap(String path, int w, int h) {
		Size size = getBitMapSize(path);
		int Sample = 1;
		if (w > 0 && h > 0) {
			while (size.getWidth() / (Sample * 2) >= w && size.getHeight() / (Sample * 2) >= h) {
				Sample *= 2;
			}
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = Sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
