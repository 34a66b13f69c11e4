/*
 * Keeps a single static partial wake lock: acquire releases any lock still held before taking a
 * new one, and release lets it go and clears the field so a second release does nothing.
 */
package com.ie7.e7netparking;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a partial wake lock while a pushed message is handled.
 */
public class GCMWakeLocker {
	private static PowerManager.WakeLock WakeLock;

	public static void acquire(Context context) {
		if (WakeLock != null) {
			WakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCMWakeLocker");
		WakeLock.acquire();
	}

	public static void release() {
		if (WakeLock != null) {
			WakeLock.release();
		}
		WakeLock = null;
	}
}
