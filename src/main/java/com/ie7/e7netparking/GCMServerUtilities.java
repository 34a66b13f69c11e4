package com.ie7.e7netparking;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Talks to the backend about the device's GCM registration.
 */
public final class GCMServerUtilities {

	/**
	 * Tells the backend to drop this device's registration id. The reply comes back as the usual
	 * RECEIVE_MESSAGE broadcast with Request_Page "UserUnregisterGCM".
	 */
	public static void unregister(Context context, String regId) {
		Functions fun = new Functions();
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("RegID");
		PostData.add(fun.GetPreferencesValue(context, "Session"));
		PostData.add(fun.GetPreferencesValue(context, "DeviceID"));
		PostData.add(regId);
		Intent intent = new Intent(context, HTTPIntentService.class);
		intent.putExtra("Page", "UserUnregisterGCM");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		context.startService(intent);
	}
}
