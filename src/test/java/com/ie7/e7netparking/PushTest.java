/*
 * Robolectric tests of how the app handles GCM registration and push messages and their
 * notifications. Push makes the given activity the top of the phone's task list, then broadcasts a
 * RECEIVE intent carrying MsgType and MsgContent. Shown reads the notification posted with id 0,
 * AssertShown checks its ticker, text and target screen, and Tap sends its content intent and
 * returns the activity that starts. The tests cover the registration id reaching the backend,
 * pushes whose notifications open their screens, and pushes that raise nothing or open login after
 * logging out.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** Delivers a push as Google's push service does, the activity being on top in the phone's task list. */
	static void Push(Activity top, String type, String content) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top.getComponentName();
		// setTasks replaces the shadow's whole task list with this single entry, so each push sees
		// only the activity passed to that call as the top one.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// GCM RECEIVE intents are addressed by carrying the app's package name as their category.
		push.addCategory(app.getPackageName());
		push.putExtra("from", "YOUR_GCM_SENDER_ID");
		push.putExtra("MsgType", type);
		push.putExtra("MsgContent", content);
		app.sendBroadcast(push);
		Device.Settle();
	}

	static Notification Shown() {
		// getNotification(0) returns null when nothing was posted under id 0, which
		// ignoredPushesAndTheTapWhenLoggedOut relies on.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	/** Taps the notification: returns the screen it starts. */
	static Intent Tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		Device.Settle();
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so a later
		// Tap reports only the screen that its own tap started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void AssertShown(String ticker, String text, Class<?> screen) throws Exception {
		Notification n = Shown();
		// Comparing both strings as one list makes a failure show the ticker and the text side by
		// side.
		assertEquals(Arrays.asList(ticker, text), Arrays.asList(n.tickerText.toString(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		// getSavedIntent exposes the intent wrapped in the PendingIntent, so the target screen is
		// checked without sending it.
		assertEquals(screen.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void registrationIdReachesTheBackendAndUnregisteringDropsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Member.Home("0913000001", "secret1");
		String id = GCMRegistrar.getRegistrationId(app);
		assertTrue(id, id.startsWith("APA91-"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		Member.Start();
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// With no registration_id extra, the unregistered extra takes the second REGISTRATION
		// branch of GCMBaseIntentService.onHandleIntent, which removes the stored id and hands the
		// old one to onUnregistered.
		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		unregistered.addCategory(app.getPackageName());
		unregistered.putExtra("unregistered", app.getPackageName());
		app.sendBroadcast(unregistered);
		Device.Settle();
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		// After a fresh start the app holds an id that differs from the first one, and the test
		// expects it not to be marked registered on the server yet.
		Member.Start();
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertNotEquals(id, GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void pushesRaiseNotificationsThatOpenTheirScreens() throws Exception {
		Activity home = Member.Home("0913000002", "secret1");
		Device.Fix(25.0375, 121.5665);
		Intent open = null;
		// Each of these types must show its content as both ticker and text and open ActMye7 at
		// its MessageCenter page; open keeps the last tap's intent for the launch below.
		for (String type : new String[] {"Pickup", "ParkingNotification", "Msg"}) {
			Push(home, type, type + "通知");
			AssertShown(type + "通知", type + "通知", ActMye7.class);
			open = Tap(Shown());
			assertEquals(ActMye7.class.getName(), open.getComponent().getClassName());
			assertEquals("MessageCenter", open.getStringExtra("StartPage"));
		}
		// The message center opened from the tap must list the unread maintenance notice as its
		// second row.
		Activity my = Device.Launch(open);
		assertEquals("[未讀取]系統維護通知", Mye7Test.Rows(my).get(1).split("\n")[0]);

		Push(my, "SpotReserve", "您預約的車位已保留");
		// Unlike the loop's types, SpotReserve gets a fixed ticker while the text stays the pushed
		// content.
		AssertShown("點擊查看車位預約訊息", "您預約的車位已保留", ActSpotReserve.class);
		assertEquals(ActSpotReserve.class.getName(), Tap(Shown()).getComponent().getClassName());

		// From the message center the test goes back and then through the parking helper menu to
		// the photo search screen.
		Activity photo = Device.Click(Device.Click(Device.Click(my, "返回"), "停車幫手"), "拍照找車");
		assertEquals(ActFindCarPhoto.class, photo.getClass());
		// On top, the screen is refreshed, finds the pref HasNewPhotoFindCar set and goes on to the result.
		Push(photo, "PhotoFindCar", "辨識完成");
		assertEquals(ActFindCar.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		// The notification is still posted with a fixed ticker and text, and it opens the photo
		// screen rather than the result.
		AssertShown("點擊查看拍照尋車辨識結果!", "點擊查看拍照尋車辨識結果!", ActFindCarPhoto.class);
		assertEquals(ActFindCarPhoto.class.getName(), Tap(Shown()).getComponent().getClassName());
	}

	@Test
	public void ignoredPushesAndTheTapWhenLoggedOut() throws Exception {
		Activity home = Member.Home("0913000003", "secret1");
		// None of these three types may post a notification or send the RECEIVE_MYE7UPDATE
		// broadcast.
		for (String type : new String[] {"Coupon", "OrderStatus", "Mye7Update"}) Push(home, type, type);
		assertNull(Shown());
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertNotEquals("com.e7net.action.RECEIVE_MYE7UPDATE", sent.getAction());

		// Two back-key releases on the home screen are expected to lead to the login screen.
		home.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		home.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Activity login = Device.Follow(home);
		assertEquals(ActLogin.class, login.getClass());
		Push(login, "Msg", "新訊息");
		// Once logged out, a Msg notification opens ActLogin and carries no StartPage extra.
		Intent open = Tap(Shown());
		assertEquals(ActLogin.class.getName(), open.getComponent().getClassName());
		assertNull(open.getStringExtra("StartPage"));
	}
}
