/*
 * Robolectric tests of the parking spot reservation screen: reserving now or for a later time, the
 * backend's refusals, cancelling, and lowering the spot's gate over Bluetooth. Home logs a new
 * member in with Bluetooth on, and Push opens the screen or reopens it as tapping its notification
 * would, which reloads the status text. ReserveNow and ReserveLater drive the chain of dialogs,
 * and OtherPhone posts straight to the backend as a second device. For the gate, Found broadcasts
 * devices seen during discovery, Link waits for the socket the screen opens, and Receive returns
 * what the phone wrote to it. Sleeping for Hold between steps gives the lot time to hold a
 * confirmed spot.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpotReserveTest {
	private static final String Pwd = "secret9";
	private static final int Hold = 3100;	// the stand-in's lot holds a confirmed spot after 3 s (RESERVE_HOLD)

	@Test
	public void reserveNowConfirmAndTheSpotIsHeld() throws Exception {
		Activity helper = Device.Click(Home("0990900001"), "停車幫手");
		// A member who is not VIP stays on the helper screen, which is returned unchanged, and
		// gets the VIP-only notice; the tests therefore open the screen directly through Push.
		assertEquals(helper, Device.Click(helper, "車位預約"));
		Member.AssertDialog("親愛的用戶您好：提醒您，此功能僅提供給VIP會員使用，目前不開放給一般會員使用！");

		Activity reserve = Push(null);
		assertEquals("查無預約資料", Status(reserve));
		ReserveNow(reserve, "中山站停車場");
		Member.AssertDialog("時間已到您所預約的通知時段,您所預約的停車場目前尚有預約車位,您是否確認預約?");
		assertTrue(Status(reserve).startsWith("預約停車場:中山站停車場\n預約時間:"));
		assertTrue(Status(reserve).endsWith("\n等候預約確認回覆"));
		// In the confirmation dialog the negative button is the one that accepts the reservation.
		Device.DialogButton(reserve, AlertDialog.BUTTON_NEGATIVE);
		Member.AssertDialog("預約成功,系統處理預約資訊中,確認預約完成將發訊息通知您!");
		assertTrue(Status(reserve).endsWith("\n車位保留處理中.."));

		Thread.sleep(Hold);
		reserve = Push(reserve);
		Member.AssertDialog("車位預約成功,您的車位已為您保留,請於1小時內到達停車場!");
		// The held status must name a spot like B<digit>-<number>, a floor B<digit> and zone A or
		// C.
		assertTrue(Status(reserve), Status(reserve).matches("預約停車場:中山站停車場\n預約時間:[-0-9 :]+\n車位已為您保留\n車位號碼:B\\d-\\d+\n樓層:B\\d\n區域:[AC]區"));
	}

	@Test
	public void aVipMemberOpensReservationFromTheParkingMenu() throws Exception {
		Activity login = Member.Start();
		Member.Type(login, R.id.edit_UserID, "0900000017");
		Member.Type(login, R.id.edit_UserPwd, "vip0017");
		Activity helper = Device.Click(Device.Click(login, "登入"), "停車幫手");
		assertEquals(ActSpotReserve.class, Device.Click(helper, "車位預約").getClass());
	}

	@Test
	public void reserveLaterWaitsForItsTime() throws Exception {
		Home("0990900002");
		Activity reserve = Push(null);
		Calendar day = Day(1);
		ReserveLater(reserve, day, "信義廣場停車場");
		Member.AssertDialog("預約成功,系統將於預約時間到達時發送通知確認預約!");
		// %tF formats the Calendar as year-month-day, the form the screen uses before the 10:00:00
		// that ReserveLater picks.
		assertEquals("預約停車場:信義廣場停車場\n預約時間:" + String.format("%tF", day) + " 10:00:00\n等候預約時間到達", Status(reserve));
	}

	@Test
	public void reserveAnswersIncompleteFormBadTimeTooFarAndAlreadyReserved() throws Exception {
		Home("0990900003");
		Activity reserve = Push(null);
		Device.Click(reserve, "新增預約");
		// Sending the form untouched tests the incomplete-form answer.
		Device.DialogButton(reserve, AlertDialog.BUTTON_NEGATIVE);
		Member.AssertDialog("預約資訊填寫不完整!");
		// Yesterday is refused as a bad start time, and 40 days ahead is past the 30-day limit.
		ReserveLater(reserve, Day(-1), "中山站停車場");
		Member.AssertDialog("預約失敗,請檢查預約起始時間,或是將手機系統時間更新至中原標準時間再次嘗試!");
		ReserveLater(reserve, Day(40), "中山站停車場");
		Member.AssertDialog("超出系統可預約日期限制,目前僅可預約30日內之車位!");

		// The member reserves on another phone; this screen still shows none.
		String session = OtherPhone("UserLogin", "UserID=0990900003&UserPwd=" + Pwd + "&DeviceID=other").getString("Session");
		// The form body is URL-encoded, so the + in ReserveTime stands for the space before
		// 09:00:00; lot 2, two days ahead, as this member from another DeviceID.
		OtherPhone("UserAddReserve", "Session=" + session + "&DeviceID=other&ReserveLocationPK=2&ReserveTime=" + String.format("%tF", Day(2)) + "+09:00:00");
		ReserveNow(reserve, "中山站停車場");
		Member.AssertDialog("使用者已有預約紀錄,無法再新增預約!");
	}

	@Test
	public void cancelReservation() throws Exception {
		Home("0990900004");
		Activity reserve = Push(null);
		ReserveLater(reserve, Day(3), "中山站停車場");
		Device.Click(reserve, "取消預約");
		// Unlike the reservation prompt, the cancel question is confirmed with the positive
		// button.
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);
		Member.AssertDialog("取消預約成功!");
		assertEquals("查無預約資料", Status(reserve));
		// A second cancel finds nothing left to cancel.
		Device.Click(reserve, "取消預約");
		Member.AssertDialog("查無預約紀錄,故無法取消預約!");
	}

	@Test
	public void gateDownOverBluetooth() throws Exception {
		Home("0990900005");
		Activity reserve = Push(null);
		ReserveNow(reserve, "中山站停車場");
		Device.DialogButton(reserve, AlertDialog.BUTTON_NEGATIVE);
		Thread.sleep(Hold);
		reserve = Push(reserve);
		// The positive button closes the dialog shown when the screen reopens with the held spot.
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);

		Device.Click(reserve, "降下車位鎖");
		Member.AssertDialog("系統即將將車擋降下,請稍後..");
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);
		// Confirming the lowering notice must start Bluetooth discovery.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		Found("00:1A:7D:DA:99:01", "Headset");
		// The headset is passed over; only after the device named VS1-0101 is found does Link see
		// a connection.
		Found("00:1A:7D:DA:71:01", "VS1-0101");
		BluetoothSocket link = Link(reserve);
		// The last four bytes of this 25-byte command are the same four that the phone sends again
		// once the gate has answered.
		assertArrayEquals(Bytes("64 6D 43 41 30 08 12 20 0D 10 00 00 10 00 00 00 04 08 01 00 00 FF 43 01 05"), Receive(link, 25));
		assertEquals("車擋降下中,請稍後!", ShadowToast.getTextOfLatestToast());
		// Bytes written to the feeder are what the phone reads from the socket, i.e. the gate's
		// answer.
		OutputStream gate = shadowOf(link).getInputStreamFeeder();
		gate.write(Bytes("FF 43 4F 4B 47"));
		gate.flush();
		assertArrayEquals(Bytes("FF 43 01 05"), Receive(link, 4));
		// After sending its final four bytes the phone is expected to have closed the link.
		assertFalse(link.isConnected());
		gate.close();
	}

	@Test
	public void gateDownNeedsAnAdapterAHeldSpotAndTheGateInRange() throws Exception {
		Home("0990900006");
		// With no adapter the screen only toasts on opening; support and the enabled state are
		// restored for the rest of the test.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity none = Push(null);
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		Activity reserve = Push(none);
		Device.Click(reserve, "降下車位鎖");
		// Without a reservation the gate button refuses at once; after ReserveNow, with the
		// reservation not yet confirmed and held, the gate still cannot be lowered.
		Member.AssertDialog("您必須先預約才可使用此功能!");
		ReserveNow(reserve, "中山站停車場");
		Device.Click(reserve, "降下車位鎖");
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);
		Member.AssertDialog("無法降下車擋,請稍後再試或洽管理員");

		reserve = Push(reserve);
		// The reopened screen's dialog is answered with the negative button, which confirms the
		// reservation as in the first test.
		Device.DialogButton(reserve, AlertDialog.BUTTON_NEGATIVE);
		Thread.sleep(Hold);
		reserve = Push(reserve);
		Device.Click(reserve, "降下車位鎖");
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Found("00:1A:7D:DA:99:01", "Headset");
		// Only the headset is in range, so advancing the main looper's clock by 20 s must close
		// the wait dialog without any link.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertFalse(wait.isShowing());
	}

	@Test
	public void gateDownWhenBluetoothWasOffAsTheScreenOpened() throws Exception {
		Home("0990900007");
		Activity reserve = Push(null);
		ReserveNow(reserve, "中山站停車場");
		Device.DialogButton(reserve, AlertDialog.BUTTON_NEGATIVE);
		Thread.sleep(Hold);
		// Bluetooth is off when the screen reopens, and the gate must still be reached once
		// discovery runs.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		reserve = Push(reserve);
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);
		Device.Click(reserve, "降下車位鎖");
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);
		Found("00:1A:7D:DA:71:01", "VS1-0101");
		assertArrayEquals(Bytes("64 6D 43 41 30 08 12 20 0D 10 00 00 10 00 00 00 04 08 01 00 00 FF 43 01 05"), Receive(Link(reserve), 25));
	}

	@Test
	public void openedOfflineTheButtonsFindNoReservation() throws Exception {
		Home("0990900008");
		// A null active network makes the screen find itself offline, so it loads no reservation
		// and both buttons answer that none exists.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity reserve = Push(null);
		assertEquals("請檢查網路連線!", ShadowToast.getTextOfLatestToast());
		Device.Click(reserve, "降下車位鎖");
		Member.AssertDialog("您必須先預約才可使用此功能!");
		Device.Click(reserve, "取消預約");
		Member.AssertDialog("查無預約紀錄,故無法取消預約!");
		Device.Click(reserve, "立即預約");
		// Nothing is asserted after these taps; they must only run without throwing while offline.
		Device.Click(reserve, "新增預約");
	}

	/** A new member on the home menu, with the phone's Bluetooth on. */
	private static Activity Home(String Tel) throws Exception {
		// Every test starts with the adapter enabled; tests that need otherwise change it
		// afterwards.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return Member.Home(Tel, Pwd);
	}

	/**
	 * Taps the SpotReserve push's notification: GCMIntentService's intent (CLEAR_TOP) ends the screen if
	 * it is open and opens it anew.
	 */
	private static Activity Push(Activity open) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActSpotReserve.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With no open screen the intent is launched directly; otherwise the open screen starts it
		// and finishes, and Device.Follow returns the new one.
		if (open == null) return Device.Launch(intent);
		open.startActivity(intent);
		open.finish();
		return Device.Follow(open);
	}

	private static String Status(Activity reserve) {
		return ((TextView) reserve.findViewById(R.id.txt_ReserveStatus)).getText().toString();
	}

	private static Calendar Day(int days) {
		Calendar day = Calendar.getInstance();
		// Calendar.add rolls over month and year ends and keeps the current time of day, which
		// ReserveLater then replaces with 10:00.
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}

	private static void ReserveNow(Activity reserve, String lot) throws Exception {
		Device.Click(reserve, "立即預約");
		// The first dialog's negative button leads on to the list of lots.
		Device.DialogButton(reserve, AlertDialog.BUTTON_NEGATIVE);
		Choose(lot);
	}

	/** Fills 新增預約 with the day at 10:00 and the lot through its pickers, then sends it. */
	private static void ReserveLater(Activity reserve, Calendar day, String lot) throws Exception {
		Device.Click(reserve, "新增預約");
		// The form is kept because the date, time and lot pickers open above it, and
		// getLatestDialog then returns them instead.
		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		Tap(form, "選擇日期");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);
		Tap(form, "選擇時間");
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 0);
		Device.DialogButton(reserve, AlertDialog.BUTTON_POSITIVE);
		Tap(form, "選擇停車場");
		Choose(lot);
		// The form's negative button sends the reservation.
		form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.Settle();
	}

	private static void Tap(Dialog dialog, String text) throws Exception {
		ArrayList<View> views = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT collects views whose text contains the string, ignoring case;
		// get(0) throws if there is none.
		dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
		Device.Settle();
	}

	/** Picks an item of the list dialog on top. */
	private static void Choose(String item) throws Exception {
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		// A missing item gives index -1 from indexOf, which is passed on to clickOnItem as it is.
		shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf(item));
		Device.Settle();
	}

	/** The member's other phone, posting to the backend as the app does. */
	private static JSONObject OtherPhone(String Page, String form) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL("https://app.parking-service.example/api/" + Page + ".php").openConnection();
		// setDoOutput(true) makes HttpURLConnection send a POST, with the form as its UTF-8 body
		// and the JSON reply parsed from the response.
		post.setDoOutput(true);
		post.getOutputStream().write(form.getBytes("UTF-8"));
		try (InputStream in = post.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The phone's radio finds a device in range while discovering. */
	private static void Found(String Mac, String Name) throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Mac);
		shadowOf(device).setName(Name);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(found);
		Device.Settle();
	}

	/** The RFCOMM link the phone opened; the gate sits at its far end (the socket's streams). */
	private static BluetoothSocket Link(Activity reserve) throws Exception {
		// The screen's connected thread and its socket are private fields read by reflection;
		// polling up to 500 times 10 ms allows about 5 s before failing.
		for (int i = 0; i < 500; i++) {
			Object thread = ReflectionHelpers.getField(ReflectionHelpers.getField(reserve, "mChatService"), "mConnectedThread");
			if (thread != null) return ReflectionHelpers.getField(thread, "mmSocket");
			Thread.sleep(10);
		}
		throw new AssertionError("no link to the gate");
	}

	/** What the gate receives, while the phone's main thread runs. */
	private static byte[] Receive(BluetoothSocket link, int n) throws Exception {
		InputStream in = shadowOf(link).getOutputStreamSink();
		// Each round runs the main looper's pending work so the phone can write, until n bytes are
		// there or 500 rounds pass.
		for (int i = 0; i < 500 && in.available() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Everything available is returned, more or fewer than n, so the caller's array comparison
		// reports either.
		byte[] got = new byte[in.available()];
		in.read(got);
		return got;
	}

	private static byte[] Bytes(String hex) {
		String[] parts = hex.split(" ");
		byte[] bytes = new byte[parts.length];
		// Each space-separated pair is parsed as base 16 and cast, so FF gives 255 and then the
		// byte -1.
		for (int i = 0; i < parts.length; i++) bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		return bytes;
	}
}
