package com.ie7.e7netparking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone's part for runs and tests: starts the stand-ins (stubs/), runs the services the app
 * starts, delivers what is posted to the main thread and launches the activities the app starts.
 */
public class Device {
	private static Process StandIn;

	public static synchronized void StartStandIn() throws Exception {
		if (Listening(443)) return;
		ProcessBuilder builder = new ProcessBuilder("python3", System.getProperty("stubs.dir") + "/backend.py", System.getProperty("stubs.out"));
		builder.redirectErrorStream(true);
		StandIn = builder.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(StandIn.getInputStream()));
		String line = reader.readLine();
		if (line == null || !line.contains("ready")) throw new IllegalStateException("stand-in did not start: " + line);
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

	/** Launches the activity that the given one started last, as Android would. */
	public static Activity Next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Launch(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity Launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		Settle();
		return activity;
	}
}
