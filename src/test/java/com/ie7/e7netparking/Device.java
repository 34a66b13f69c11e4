package com.ie7.e7netparking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone's part for runs and tests: starts the stand-ins (stubs/), runs the services the app
 * starts, delivers what is posted to the main thread and launches the activities the app starts.
 */
public class Device {
	private static Process StandIn;
	private static final Map<Activity, ActivityController<? extends Activity>> Controllers = new HashMap<>();

	public static synchronized void StartStandIn() throws Exception {
		if (Listening(443)) return;
		ProcessBuilder builder = new ProcessBuilder("/usr/bin/python3", System.getProperty("stubs.dir") + "/backend.py", System.getProperty("stubs.out"));
		builder.redirectErrorStream(true);
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("stubs.out"), "backend.log")));
		StandIn = builder.start();
		for (int i = 0; i < 100 && !Listening(443); i++) Thread.sleep(100);
		if (!Listening(443)) throw new IllegalStateException("stand-in did not start: see target/stubs/backend.log");
		Runtime.getRuntime().addShutdownHook(new Thread(Device::StopStandIn));
	}

	public static synchronized void StopStandIn() {
		if (StandIn == null) return;
		StandIn.destroy();
		try {
			StandIn.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		StandIn = null;
	}

	private static boolean Listening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs every started service and idles the main looper until nothing is left to do. */
	@SuppressWarnings("unchecked")
	public static void Settle() throws Exception {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) return;
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent();
		}
	}

	/** Follows the screens that the activity starts, as Android would, and returns the last one. */
	public static Activity Follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		if (intent == null || intent.getComponent() == null) return from;
		Activity next = Launch(shadowOf(from).getNextStartedActivity());
		if (from.isFinishing()) Controllers.remove(from).pause().stop().destroy();
		return next;
	}

	/** Taps the visible view that shows the text, then lets the app work. */
	public static Activity Click(Activity activity, String text) throws Exception {
		View view = Find(activity.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("no view shows " + text);
		view.performClick();
		Settle();
		return Follow(activity);
	}

	static View Find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && !(view instanceof EditText)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = Find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Lets the main thread work until the app's own threads have done what the test waits for (ten seconds at most). */
	public static void Await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			Settle();
			if (done.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("the app's threads did not finish");
		}
	}

	/** Completes the downloads the app gave to the DownloadManager, as the phone would: fetches each into its destination and announces it. */
	public static void CompleteDownloads() throws Exception {
		ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
		for (long id = 0; id < manager.getRequestCount(); id++) {
			DownloadManager.Request request = manager.getRequest(id);
			if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
			try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
				Files.copy(in, Paths.get(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
			}
			shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		Settle();
	}

	/** Brings the screen back to the front, as when the user comes back to it from another app. */
	public static void Return(Activity activity) throws Exception {
		Controllers.get(activity).pause().stop().restart().start().resume().windowFocusChanged(true);
		Settle();
	}

	/** Turns the phone: Android makes the screen again from its saved state, and the new one is returned. */
	public static Activity Turn(Activity activity) {
		ActivityController<? extends Activity> controller = Controllers.remove(activity);
		controller.recreate();
		Controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Taps a button of the dialog on top, then lets the app work. */
	public static Activity DialogButton(Activity activity, int which) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		Settle();
		return Follow(activity);
	}

	/** Types into the text field of the dialog on top. */
	public static void DialogType(String text) {
		((EditText) FindEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView())).setText(text);
	}

	private static View FindEdit(View view) {
		if (view instanceof EditText) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = FindEdit(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Picks an item of the list dialog on top, then lets the app work. */
	public static Activity DialogItem(Activity activity, int index) throws Exception {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		Settle();
		return Follow(activity);
	}

	public static String Toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The phone's location fix, as its GPS would give it. */
	public static void Fix(double lat, double lng) {
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.simulateLocation(fix);
	}

	/** The member's other phone posts a page to the backend with this phone's session. */
	public static void OtherPhone(String page, String form) throws Exception {
		String session = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).getString("Session", "");
		HttpURLConnection post = (HttpURLConnection) new URL("https://app.parking-service.example/api/" + page + ".php").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("Session=" + session + "&DeviceID=other&" + form).getBytes("UTF-8"));
		if (post.getResponseCode() != HttpURLConnection.HTTP_OK) throw new AssertionError("HTTP " + post.getResponseCode());
	}

	/** Delivers an SMS from the carrier, as the phone's radio would. */
	public static void ReceiveSms(String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		byte[] body = text.getBytes("UTF-16BE");
		// SMS-DELIVER: no SMSC, sender "0900", PID 0, UCS-2 text, a time stamp, then the text.
		pdu.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, (byte) 0x90, 0x00, 0x00, 0x08, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00, (byte) body.length});
		pdu.write(body);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		Settle();
	}

	/** Posts to the stand-in's side of the outside world (/stand-in/<Page>.php: cameras, shop counters, car park exits...) and returns its reply. */
	public static String Outside(String Page, String... KeysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < KeysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(KeysAndValues[i]).append('=').append(URLEncoder.encode(KeysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://app.service.example/stand-in/" + Page + ".php").openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (InputStream in = http.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			return body.toString("UTF-8");
		}
	}

	@SuppressWarnings("unchecked")
	public static Activity Launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The window of the resumed activity gets the focus, as on the phone.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
		Activity activity = controller.get();
		Controllers.put(activity, controller);
		Settle();
		return Follow(activity);
	}
}
