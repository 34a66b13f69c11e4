/*
 * Robolectric tests that drive the car-plate list and the find-car screens the way a member would.
 * Each test signs up a different number through Member.Home, then walks through the screens by
 * button label with Device.Click, passing each returned activity into the next click. The tests
 * check dialogs by their message text and read results from the find-car expandable list and its
 * map image. The helpers at the bottom share one pattern: act, then let the app's work run. AddCar
 * and Enter fill the topmost input dialog, Scan answers the QR scanner's request, and WaitForMap
 * polls the main looper until a new map drawable appears.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class FindCarTest {
	/**
	 * Runs before every test, so each test starts with mounted storage before any screen opens.
	 */
	@Before
	public void Phone() {
		// The phone has its sdcard in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void carPlatesAddDuplicateAndDelete() throws Exception {
		// Chains three steps: log in to the home menu, open 更多, then 車輛管理; the last activity
		// returned is the plate list used below.
		Activity cars = Device.Click(Device.Click(Member.Home("0970700001", "secret7"), "更多"), "車輛管理");
		AddCar(cars, "ABC-1234");
		assertEquals("ABC-1234", Plates(cars));
		// Pref reads the app's shared preferences; HasCar goes to "1" with the first plate and
		// back to "0" once the list is empty again.
		assertEquals("1", Pref("HasCar"));
		// Adding the same plate a second time must be refused with the duplicate message, leaving
		// the list as it was.
		AddCar(cars, "ABC-1234");
		Member.AssertDialog("新增失敗,車牌號碼重覆!");
		ListView list = (ListView) cars.findViewById(R.id.list_CarNo);
		// Tapping the first row (position 0, no row view, id 0) opens the delete confirmation
		// rather than deleting at once.
		list.performItemClick(null, 0, 0);
		Member.AssertDialog("是否要刪除車號:ABC-1234");
		// In this app's dialogs the confirming action sits on BUTTON_NEGATIVE, as Enter also
		// relies on; pressing it removes the plate.
		Device.DialogButton(cars, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", Plates(cars));
		assertEquals("0", Pref("HasCar"));
	}

	@Test
	public void plateFormatFollowsHyphenPositionByLength() throws Exception {
		Activity cars = Device.Click(Device.Click(Member.Home("0970700002", "secret7"), "更多"), "車輛管理");
		// Each plate here puts the hyphen where the app rejects it, for example 4+3 in "ABCD-123"
		// or 2+5 in "AB-12345". By contrast, "ABCD-12" (4+2) and "AB-123" (2+3) are accepted
		// further down.
		for (String plate : new String[] {"ABCD-123", "AB-12345", "A-12345", "ABCDE-1", "A-1234", "ABCD-1", "AB-1", "ABCDEFG-1"}) {
			AddCar(cars, plate);
			Member.AssertDialog("車牌格式錯誤,請輸入正確的車牌格式!");
		}
		// A plate with no hyphen gets its own message, not the format one.
		AddCar(cars, "ABC1234");
		Member.AssertDialog("車號中需包含「-」字元,請重新輸入!");
		for (String plate : new String[] {"ABC-1234", "AB-1234", "ABC-123", "ABCD-12", "AB-123", "ABC-12"}) AddCar(cars, plate);
		// The list keeps insertion order; Plates joins the adapter items with single spaces.
		assertEquals("ABC-1234 AB-1234 ABC-123 ABCD-12 AB-123 ABC-12", Plates(cars));
	}

	@Test
	public void findMyCarFromParkingHelper() throws Exception {
		// The phone gets a location fix before the find-car screen opens.
		Device.Fix(25.0457, 121.5193);
		Activity find = Device.Click(Device.Click(Member.Home("0970700003", "secret7"), "停車幫手"), "找車");
		// With no plate bound yet, find-car stops at this prompt; its negative button leads to the
		// plate list, which is returned here.
		Member.AssertDialog("您尚未綁定任何車號,無法使用此服務,請先至車號編輯頁面新增車號!");
		Activity cars = Device.DialogButton(find, AlertDialog.BUTTON_NEGATIVE);
		AddCar(cars, "AKA-5678");
		// 返回 from the plate list goes back to the find-car screen, which now has a plate to look
		// up.
		find = Device.Click(cars, "返回");
		assertEquals(ActFindCar.class, find.getClass());
		// The current drawable is kept so WaitForMap can tell the new map by object identity, not
		// just by being non-null.
		Drawable before = Map(find).getDrawable();
		// The map is shown only after its download finishes, so pending downloads are completed
		// before waiting.
		Device.CompleteDownloads();
		WaitForMap(find, before);
		// Group 0 holds the car's lot, area and spot; group 1 holds the chosen entrance with its
		// distance and route.
		assertEquals("中山站停車場\n區域:B2 - E\n停放車位:B2-037", Shown(find, 0));
		assertEquals("人行入口-中山路入口(23m)\n由中山路入口搭電梯下樓,車位在B2 E區\n區域:B1-A", Shown(find, 1));
		AssertMap(find, "findcar_1_B2.png");

		Device.Click(find, "其他入口");
		before = Map(find).getDrawable();
		// The entrance choice is a list dialog; item 1 selects the second entrance (後站入口).
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Device.Settle();
		WaitForMap(find, before);
		assertEquals("人行入口-後站入口(181m)\n由後站入口走樓梯下樓,車位在B2 E區\n區域:B2-D", Shown(find, 1));
		// The floor image file stays the same because the car's floor is unchanged, yet WaitForMap
		// still required a new drawable object.
		AssertMap(find, "findcar_1_B2.png");

		Device.Click(find, "入口導引");
		// 入口導引 starts a VIEW intent; getNextStartedActivity returns it so its map URL can be
		// checked.
		Intent navigation = shadowOf(find).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		// The destination carries the chosen entrance's coordinates with six decimals, followed by
		// the lot and entrance names.
		assertEquals("http://maps.google.com/maps?daddr=25.046600,121.520800 (中山站停車場-後站入口)", navigation.getData().toString());
	}

	@Test
	public void findMyCarComesBackAfterLocating() throws Exception {
		// Location is on but the phone has no fix yet: the screen polls for one, then gives up.
		Activity helper = Device.Click(Member.Home("0970700008", "secret7"), "停車幫手");
		// GPS is enabled but Device.Fix is never called, so the screen has no position to use.
		ShadowLocationManager gps = shadowOf((LocationManager) helper.getSystemService(Context.LOCATION_SERVICE));
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity find = Device.Click(helper, "找車");
		// The dialog shown right after the click is the locating one, and the test keeps a
		// reference to it.
		Dialog locating = ShadowDialog.getLatestDialog();
		// Device.Await returns once the locating dialog has closed, which is when the screen gives
		// up polling.
		Device.Await(() -> !locating.isShowing());
		// The member leaves the app and comes back, then goes on to bind a car.
		Device.Return(find);
		// Several dialogs may have been shown by now; the loop keeps the last one still showing,
		// which must be the no-plate prompt.
		AlertDialog ask = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) ask = (AlertDialog) dialog;
		assertEquals("您尚未綁定任何車號,無法使用此服務,請先至車號編輯頁面新增車號!", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.Settle();
		// Device.Follow gives the activity that find-car started from the prompt, which must be
		// the plate manager.
		assertEquals(ActCarManage.class, Device.Follow(find).getClass());
	}

	@Test
	public void findMyCarWhenNotParked() throws Exception {
		Device.Fix(25.0457, 121.5193);
		Activity cars = Device.Click(Device.Click(Member.Home("0970700004", "secret7"), "更多"), "車輛管理");
		AddCar(cars, "XYZ-0001");
		Activity find = Device.Click(Device.Click(Device.Click(Device.Click(cars, "返回"), "返回"), "停車幫手"), "找車");
		// With a plate bound but no parking record, group 0 reports that no parking information
		// was found, and no dialog is left open.
		assertEquals("查無車輛停放資訊!", Shown(find, 0));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		// The plate is deleted from another phone of the member's; this one still has HasCar 1.
		Device.OtherPhone("UserDeleteCarNo", "DeleteCarNo=XYZ-0001");
		// Reopening find-car queries the server again, which no longer lists the plate, so it
		// shows a different message from the no-plate prompt.
		Device.Click(Device.Click(find, "返回"), "找車");
		Member.AssertDialog("查無使用者綁定之車號!");
	}

	@Test
	public void findByTicketFromZoneFunction() throws Exception {
		Device.Fix(25.0380, 121.5660);
		// The extras (isFromOtherApp, isPrefecture, PrefectureFunction "101_FindCar") reproduce
		// the launch from another app's zone function.
		Intent zone = new Intent().setClassName("com.ie7.e7netparking", ActFindCar.class.getName());
		zone.putExtra("isFromOtherApp", true);
		zone.putExtra("isPrefecture", true);
		zone.putExtra("PrefectureFunction", "101_FindCar");
		// On a phone where the member has never logged in, the zone's app asks for the login first.
		Activity find = Device.Launch(zone);
		Member.AssertDialog("您尚未登入或登入資訊已過期,請重新登入!");
		// The login prompt's positive button must lead to ActLogin.
		assertEquals(ActLogin.class, Device.DialogButton(find, AlertDialog.BUTTON_POSITIVE).getClass());

		// After signing up and logging in on this phone, the same intent asks for the parking
		// ticket number instead.
		Member.Home("0970700005", "secret7");
		find = Device.Launch(zone);
		Member.AssertDialog("請輸入您停放於台北101停車場所取得之停車票卡上的編號：");
		Enter("1019999");
		Member.AssertDialog("找不到此停車票卡編號,請重新輸入!");
		// The positive button dismisses the error; the next Enter then answers the same ticket
		// prompt again.
		Device.DialogButton(find, AlertDialog.BUTTON_POSITIVE);
		// The drawable is captured before the valid number is entered, because that entry is what
		// starts the map download.
		Drawable before = Map(find).getDrawable();
		Enter("1010001");
		Device.CompleteDownloads();
		WaitForMap(find, before);
		assertEquals("信義廣場停車場\n區域:B2 - F\n停放車位:B2-105", Shown(find, 0));
		assertEquals("人行入口-松高路入口(125m)\n由松高路入口搭電梯至B2,車位在B2 F區\n區域:B2-C", Shown(find, 1));
		AssertMap(find, "findcar_2_B2.png");
	}

	@Test
	public void findFromLocationMarks() throws Exception {
		Device.Fix(25.0457, 121.5193);
		Activity cars = Device.Click(Device.Click(Member.Home("0970700006", "secret7"), "更多"), "車輛管理");
		AddCar(cars, "AKA-5678");
		Activity find = Device.Click(Device.Click(Device.Click(Device.Click(cars, "返回"), "返回"), "停車幫手"), "找車");
		Drawable before = Map(find).getDrawable();
		Device.CompleteDownloads();
		WaitForMap(find, before);

		// The scan button starts the QR scanner for a result, which Scan answers with the mark's
		// code.
		Device.Click(find, "掃描定位點");
		before = Map(find).getDrawable();
		Scan(find, "http://qr.example/parking/Page_LocationMark.php?Content=FCM01");
		Device.CompleteDownloads();
		WaitForMap(find, before);
		// Group 2 describes the scanned mark; here it warns that the mark's floor differs from the
		// car's floor, and the map switches to the mark's floor image.
		assertEquals("**注意:定位點所屬樓層與您停放車輛之樓層不同\n定位點:B1電梯口\n區域:B1 - A區", Shown(find, 2));
		AssertMap(find, "lot1_b1.png");

		// A mark in another lot: its map is downloaded after the car's.
		Device.Click(find, "掃描定位點");
		before = Map(find).getDrawable();
		Scan(find, "http://qr.example/parking/Page_LocationMark.php?Content=FCM02");
		Device.CompleteDownloads();
		WaitForMap(find, before);
		// The dialog names both lots: the one the car is in and the one the mark belongs to.
		Member.AssertDialog("您的車輛並未停放在本定位點所屬之停車場!\n您的車位於:中山站停車場\n您位於信義廣場停車場");
		assertEquals("信義廣場停車場\n定位點:B2電梯口\n區域:B2 - C區", Shown(find, 2));
		AssertMap(find, "lot2_b2.png");
	}

	@Test
	public void photoFindCar() throws Exception {
		Device.Fix(25.0380, 121.5660);
		Activity cars = Device.Click(Device.Click(Member.Home("0970700007", "secret7"), "更多"), "車輛管理");
		AddCar(cars, "PHO-7777");
		Activity photo = Device.Click(Device.Click(Device.Click(Device.Click(cars, "返回"), "返回"), "停車幫手"), "拍照找車");
		// Item 1 of the lot list is 信義廣場停車場, the lot that appears in the result below.
		Device.Click(photo, "請選擇停車場");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Device.Settle();
		// Down in the car park the phone has no signal at first: the photo's post gives up.
		ConnectivityManager phone = (ConnectivityManager) photo.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo signal = phone.getActiveNetworkInfo();
		// Only the first photo click runs without network info; the info is restored before the
		// second click, which is the one that posts and shows the sent message.
		shadowOf(phone).setActiveNetworkInfo(null);
		Device.Click(photo, "拍照");
		shadowOf(phone).setActiveNetworkInfo(signal);
		Device.Click(photo, "拍照");
		Member.AssertDialog("照片已送出,辨識完成後將通知您!");

		// The recognition's push arrives while the photo screen is on top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(photo, ActFindCarPhoto.class);
		// ActivityManager now reports ActFindCarPhoto as the top activity of the only running
		// task.
		shadowOf((ActivityManager) photo.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		// The push is delivered by starting GCMIntentService directly with the c2dm RECEIVE action
		// and the MsgType and MsgContent extras.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(photo, GCMIntentService.class);
		push.putExtra("MsgType", "PhotoFindCar");
		push.putExtra("MsgContent", "拍照尋車辨識完成");
		photo.startService(push);
		Device.Settle();
		// Follow returns the activity the photo screen went to after the push, which must be
		// ActFindCar.
		Activity find = Device.Follow(photo);
		assertEquals(ActFindCar.class, find.getClass());
		Device.CompleteDownloads();
		assertEquals("信義廣場停車場\n停放車位:未辨識", Shown(find, 0));

		find.findViewById(R.id.btn_photo).performClick();
		View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String picture = shadowOf(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.img_FindCarPhoto)).getDrawable()).getBitmap()).getDescription();
		// The photo's file name must be FindCar_ followed by 14 digits and .jpg, inside /ie7/Pic/.
		assertTrue(picture, picture.matches("Bitmap for file:.*/ie7/Pic/FindCar_\\d{14}\\.jpg"));
		assertEquals("信義廣場停車場", ((TextView) shown.findViewById(R.id.txt_LocationName)).getText().toString());
		assertEquals("未辨識", ((TextView) shown.findViewById(R.id.edit_SpotNo)).getText().toString());
		assertEquals("PHO-7777", ((TextView) shown.findViewById(R.id.edit_CarNo)).getText().toString());
	}

	/**
	 * Opens the add dialog with 新增車號 and enters the plate; any result dialog is left for the
	 * caller to assert.
	 */
	private static void AddCar(Activity cars, String plate) throws Exception {
		Device.Click(cars, "新增車號");
		Enter(plate);
	}

	/** Types into the input dialog on top and taps its 確定. */
	private static void Enter(String text) throws Exception {
		// Walks the shown dialogs from newest to oldest and uses the first one that is still
		// showing and holds an EditText, so dismissed dialogs and message-only alerts are skipped.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			View edit = Find(dialog.getWindow().getDecorView(), EditText.class);
			if (dialog.isShowing() && edit != null) {
				((EditText) edit).setText(text);
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				// Settling after the click lets the app handle the entry before the caller checks
				// any dialog.
				Device.Settle();
				return;
			}
		}
		throw new AssertionError("no input dialog");
	}

	/** The QR scanner app that the activity started reads the code. */
	private static void Scan(Activity activity, String qr) throws Exception {
		// Takes the intent the activity started for a result; it must use the QR Droid scan
		// action.
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("la.droid.qr.scan", scan.getAction());
		Intent result = new Intent();
		result.putExtra("la.droid.qr.result", qr);
		// The scanner's answer is delivered as RESULT_OK with the code under "la.droid.qr.result",
		// just as the app reads it.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
		Device.Settle();
	}

	/**
	 * Depth-first, pre-order search that returns the first view of the class, or null when none is
	 * found.
	 */
	private static View Find(View view, Class<?> cls) {
		if (cls.isInstance(view)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = Find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String Plates(Activity cars) {
		ListAdapter adapter = ((ListView) cars.findViewById(R.id.list_CarNo)).getAdapter();
		StringBuilder plates = new StringBuilder();
		// A missing adapter gives an empty string; items "A" and "B" give "A B".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) plates.append(i > 0 ? " " : "").append(adapter.getItem(i));
		return plates.toString();
	}

	private static String Pref(String key) {
		// Returns null when the key has never been written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).getString(key, null);
	}

	private static ImageView Map(Activity find) {
		return (ImageView) find.findViewById(R.id.img_Location);
	}

	/** Waits for the map that ActFindCar draws in its own thread. */
	private static void WaitForMap(Activity find, Drawable before) throws Exception {
		// Tries up to 100 rounds of 30 ms (about 3 s), idling the main looper each time, until a
		// non-null drawable other than before is set.
		for (int i = 0; i < 100 && (Map(find).getDrawable() == null || Map(find).getDrawable() == before); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One extra 300 ms wait and idle lets work posted right after the new image run before the
		// assertion.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("no map shown", Map(find).getDrawable() != null && Map(find).getDrawable() != before);
	}

	/** The map shown is the downloaded one, copied with its area drawn on it (SmartImageView.setupView). */
	private static void AssertMap(Activity find, String name) {
		String shown = shadowOf(((BitmapDrawable) Map(find).getDrawable()).getBitmap()).getDescription();
		// Robolectric's bitmap description records its drawing steps, so the check needs a leading
		// "draw color" and the downloaded file's name at the end.
		assertTrue(shown, shown.startsWith("draw color") && shown.endsWith("/ie7/Pic/" + name));
	}

	/** The text under a group of ActFindCar's list. */
	private static String Shown(Activity find, int group) {
		ExpandableListAdapter adapter = ((ExpandableListView) find.findViewById(R.id.list_Result)).getExpandableListAdapter();
		// Only the first child of the group is read, and its toString is the text that was shown.
		return adapter.getChild(group, 0).toString();
	}
}
