/*
 * Drives the parking screens end to end under Robolectric: each test signs a member in through
 * Member.Home with its own phone number and taps through the lot list, lot details, the parking
 * guide and QR scanning. A tap does not by itself move the test to another screen; Tap hands back
 * the intent the app started, and Device.Follow, Device.Launch or Device.Click is used to reach
 * the next activity. The shadowed LocationManager in Gps supplies provider state and the last fix,
 * which decide lot order and distances. Helpers read only visible views by walking the view tree,
 * and map checks combine the drawn file name with the image matrix offset.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParkingTest {
	/**
	 * Set afresh in setUp for every test; Fix and the provider switches act on its shadow.
	 */
	private LocationManager Gps;

	@Before
	public void setUp() {
		// Mounted storage is needed for lot photos saved under ie7/Pic on external storage and
		// read back from there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Signs the member in with Tel and opens the parking helper menu from the home screen.
	 */
	private static Activity Menu(String Tel) throws Exception {
		return Device.Click(Member.Home(Tel, "secret6"), "停車幫手");
	}

	/** Taps the view and returns what the app then asks the phone to open (null for nothing), without going there. */
	private static Intent Tap(Activity activity, View view) throws Exception {
		view.performClick();
		Device.Settle();
		// Robolectric removes the intent from its queue when it is read, so each Tap sees only
		// what its own click started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Intent Tap(Activity activity, String text) throws Exception {
		// The view is found by its shown text anywhere under the decor view.
		return Tap(activity, Device.Find(activity.getWindow().getDecorView(), text));
	}

	private static String Screen(Intent intent) {
		// Intents are built inside the app package, so the short name looks like ".ActFindCar";
		// null means nothing was started.
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	/** What an intent for another app asks to open. */
	private static List<String> View(Intent intent) {
		return Arrays.asList(intent.getAction(), intent.getDataString());
	}

	/**
	 * Each row is built fresh through getView with no recycled view, so every adapter row is read,
	 * including rows the ListView has not laid out.
	 */
	private static List<String> Rows(ListView list, int id) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return rows;
	}

	/** Taps a row of the lot list and goes to the lot it opens. */
	private static Activity Row(Activity lots, int row) throws Exception {
		// The row index counts rows of the list as currently filtered, not of the full data.
		shadowOf((ListView) lots.findViewById(R.id.list_Location)).performItemClick(row);
		return Device.Follow(lots);
	}

	/**
	 * Longitude comes first, in the same order as CalDistance takes it.
	 */
	private void Fix(double Longitude, double Latitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(Longitude);
		fix.setLatitude(Latitude);
		shadowOf(Gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The visible views of a kind on the screen, in layout order. */
	private static <T extends View> List<T> Shown(Activity activity, Class<T> kind) {
		List<T> found = new ArrayList<T>();
		Shown(activity.getWindow().getDecorView(), kind, found);
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> void Shown(View view, Class<T> kind, List<T> found) {
		// A hidden or gone view hides its whole subtree, so the walk stops there before looking at
		// children.
		if (view.getVisibility() != View.VISIBLE) return;
		// A matching ViewGroup is still walked, so matches nested inside it follow it in the list.
		if (kind.isInstance(view)) found.add((T) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) Shown(((ViewGroup) view).getChildAt(i), kind, found);
	}

	/** Picks a tab, as tapping its indicator does (Robolectric's TabHost draws no indicators). */
	private static void Tab(Activity activity, String tag) throws Exception {
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		// Lets the tab change and the fragment it brings in finish before the screen is read.
		Device.Settle();
	}

	private static List<String> Texts(List<? extends TextView> views) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : views) texts.add(view.getText().toString());
		return texts;
	}

	/** The map file the guide's map view shows and where the view has moved it to bring the area into sight. */
	private static String Map(Activity activity) {
		// Takes the first visible SmartImageView in layout order, so only one map view is expected
		// on screen.
		SmartImageView map = Shown(activity, SmartImageView.class).get(0);
		Bitmap shown = ((BitmapDrawable) map.getDrawable()).getBitmap();
		if (shadowOf(shown).getCreatedFromBitmap().isRecycled()) throw new AssertionError("the map is drawn from a recycled bitmap, which throws on a phone");
		// The shadow bitmap's description carries the path it was decoded from; the part after the
		// last slash is the file name.
		String drawn = shadowOf(shown).getDescription();
		float[] matrix = new float[9];
		map.getImageMatrix().getValues(matrix);
		// The translation is truncated to whole pixels, giving for example "lot2_b2.png at
		// -80,-146".
		return drawn.substring(drawn.lastIndexOf('/') + 1) + " at " + (int) matrix[Matrix.MTRANS_X] + "," + (int) matrix[Matrix.MTRANS_Y];
	}

	/** Taps the scan button and lets the scanner app answer with what it read, as QR Droid does. */
	private static void Scan(Activity guide, String read) throws Exception {
		Device.Find(guide.getWindow().getDecorView(), "掃描定位點").performClick();
		// The guide must have started the scanner for a result; its action is checked before an
		// answer is sent back.
		Intent scan = shadowOf(guide).getNextStartedActivityForResult().intent;
		assertEquals("la.droid.qr.scan", scan.getAction());
		// The scanned text goes back under the la.droid.qr.result extra with RESULT_OK, as the
		// guide's result handler reads it.
		shadowOf(guide).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", read));
		Device.Settle();
	}

	/** The guide's map views show a loading dialog until the map is drawn, and a lot's details until they are shown. */
	private static boolean Loaded() {
		// Only meaningful after the screen has shown a dialog, since getLatestDialog gives null
		// when none was ever shown.
		return !ShadowDialog.getLatestDialog().isShowing();
	}

	/** Comes back to the guide from another app and waits until its map view shows a map again. */
	private static void Back(Activity guide) throws Exception {
		Device.Return(guide);
		// Leaving the screen can free the map, so the wait ends only once a drawable is set again.
		Device.Await(() -> Shown(guide, SmartImageView.class).get(0).getDrawable() != null);
	}

	private static ImageButton Icon(Activity activity, int drawable) {
		for (ImageButton button : Shown(activity, ImageButton.class))
			if (shadowOf(((BitmapDrawable) button.getDrawable()).getBitmap()).getCreatedFromResId() == drawable) return button;
		throw new AssertionError("no button shows drawable " + drawable);
	}

	private static List<Integer> Icons(ListView list, int row) {
		View view = list.getAdapter().getView(row, null, list);
		List<Integer> icons = new ArrayList<Integer>();
		// The four icon slots are read in order, and only visible ones count, so a lot with no
		// features gives an empty list.
		for (int id : new int[] {R.id.img_icon1, R.id.img_icon2, R.id.img_icon3, R.id.img_icon4}) {
			ImageView icon = (ImageView) view.findViewById(id);
			if (icon.getVisibility() == View.VISIBLE) icons.add(shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
		}
		return icons;
	}

	@Test
	public void parkingMenuOpensEachScreen() throws Exception {
		Activity menu = Menu("0960000001");
		Intent again = new Intent(menu, TmpParkingHelper.class);	// each button closes the menu; the home screen opens it so
		// The list screen is only asked for, not entered, so the menu is relaunched for the next
		// button.
		assertEquals(".ActParkingLocation", Screen(Tap(menu, "找停車場")));
		assertEquals(".ActFindCar", Screen(Tap(menu = Device.Launch(again), "找車")));
		assertEquals(".ActFindCarPhoto", Screen(Tap(menu = Device.Launch(again), "拍照找車")));
		assertEquals(".ActGuide", Screen(Tap(menu = Device.Launch(again), "停車指引")));
		// No screen starts here; the VIP trial dialog comes first, and only its positive button
		// goes on to ActCarLive.
		assertEquals(null, Tap(menu = Device.Launch(again), "愛車直播"));
		Member.AssertDialog("親愛的用戶您好:提醒您，此功能為VIP會員權限才可使用，目前特別開放體驗，體驗期限到達後系統將會關閉，若有此項功能需求或疑問，歡迎聯繫客服，e7.NET謝謝您。");
		assertEquals(".ActCarLive", Screen(Tap(menu, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE))));
		assertEquals(null, Tap(menu = Device.Launch(again), "車位預約"));
		Member.AssertDialog("親愛的用戶您好：提醒您，此功能僅提供給VIP會員使用，目前不開放給一般會員使用！");
		// For reservation the positive button only closes the notice and starts nothing.
		assertEquals(null, Tap(menu, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)));
	}

	@Test
	public void lotListSortedFromTheFixFilteredByCityOpensALot() throws Exception {
		// With GPS off the list screen asks to open location settings.
		shadowOf(Gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity lots = Device.Click(Menu("0960000002"), "找停車場");
		Member.AssertDialog("為提供更多在地資訊,我們需要您的位置資訊,目前e7.NET無法取得您的位置資訊,您要前往設定頁面嗎?");
		// The negative button is the one that goes to the location source settings.
		Device.DialogButton(lots, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(lots).getNextStartedActivity().getAction());
		// GPS is turned on and given a fix before coming back, so the list is built from that fix.
		shadowOf(Gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Fix(121.464, 25.014);
		Device.Return(lots);
		final ListView list = (ListView) lots.findViewById(R.id.list_Location);
		// The adapter is set only once lots are loaded, so the rows are read after the wait.
		Device.Await(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("板橋車站停車場", "中山站停車場", "信義廣場停車場"), Rows(list, R.id.list_title));
		// The fix lies on the first lot, hence 0m, and the others follow by rising distance.
		assertEquals(Arrays.asList("0m", "6.68km", "10.73km"), Rows(list, R.id.txt_other1));
		// The first lot has no free-space figure, so its text is empty.
		assertEquals(Arrays.asList("", "空位:48", "空位:130"), Rows(list, R.id.txt_other2));
		assertEquals(Arrays.asList(), Icons(list, 0));
		assertEquals(Arrays.asList(R.drawable.icon_parking_discount, R.drawable.icon_parking_findcar), Icons(list, 1));
		assertEquals(Arrays.asList(R.drawable.icon_parking_findcar, R.drawable.icon_parking_e7box), Icons(list, 2));
		Device.Click(lots, "選擇縣市");
		// Item 0 shows every city; item 1 narrows the list to 台北市, keeping the distance order.
		assertEquals(Arrays.asList("全部", "台北市", "新北市"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Device.Settle();
		assertEquals("找停車場 - 台北市", ((TextView) lots.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(Arrays.asList("中山站停車場", "信義廣場停車場"), Rows(list, R.id.list_title));
		// In the filtered list row 1 is 信義廣場停車場, whose key is 2.
		Activity lot = Row(lots, 1);
		assertEquals(ActParkingLocationDetail.class, lot.getClass());
		assertEquals("2", lot.getIntent().getStringExtra("LocationPK"));
	}

	@Test
	public void lotDetailShowsPhotosTabsAndVideos() throws Exception {
		// The fix is put on 中山站停車場, so it sorts first and row 0 opens it.
		Fix(121.52, 25.046);
		Activity lot = Row(Device.Click(Menu("0960000003"), "找停車場"), 0);
		final LinearLayout photos = (LinearLayout) lot.findViewById(R.id.ScrollView);
		// Two photos are expected, and their loading may finish after the screen opens.
		Device.Await(() -> photos.getChildCount() == 2);
		File saved = new File(Environment.getExternalStorageDirectory(), "ie7/Pic/lot1_2.png");
		// The second photo is drawn from the file saved on external storage, not straight from the
		// download.
		assertEquals(saved.getPath(), shadowOf(((BitmapDrawable) ((ImageView) photos.getChildAt(1)).getDrawable()).getBitmap()).getCreatedFromPath());
		assertEquals("中山站停車場", ((TextView) lot.findViewById(R.id.txt_title)).getText().toString());
		assertNotNull(Device.Find(lot.getWindow().getDecorView(), "剩餘48個車位\n24小時營業\n共120個車位"));
		Tap(lot, Icon(lot, R.drawable.icon_parking_discount_big));
		assertEquals("停車折扣說明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Member.AssertDialog("消費滿200元可折抵1小時停車費\n最多折抵2小時");

		Tap(lot, lot.findViewById(R.id.btn_Video));
		assertEquals(Arrays.asList("入場教學", "繳費教學"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Device.Settle();
		// Picking item 1, 繳費教學, opens that lot's video in the YouTube app, full screen.
		Intent video = shadowOf(lot).getNextStartedActivity();
		assertEquals(Arrays.asList("com.google.android.youtube", "http://www.youtube.com/watch?v=lot1pay", true),
			Arrays.asList(video.getPackage(), video.getDataString(), video.getBooleanExtra("force_fullscreen", false)));

		// Tabs are picked by tag, since Robolectric draws no indicators to tap.
		Tab(lot, "Attraction");
		ListView attractions = Shown(lot, ListView.class).get(0);
		assertEquals("中正紀念公園", attractions.getAdapter().getItem(0));
		shadowOf(attractions).performItemClick(0);
		Activity attraction = Device.Follow(lot);
		assertEquals(Arrays.asList(ActAttractionDetail.class, "1"), Arrays.asList(attraction.getClass(), attraction.getIntent().getStringExtra("AttractionPK")));

		// Returning from the attraction brings up a new lot screen, so its photos are awaited
		// again.
		lot = Device.Click(attraction, "返回");
		assertEquals(ActParkingLocationDetail.class, lot.getClass());
		final LinearLayout again = (LinearLayout) lot.findViewById(R.id.ScrollView);
		Device.Await(() -> again.getChildCount() == 2);
		Tab(lot, "Shop");
		ListView shops = Shown(lot, ListView.class).get(0);
		assertEquals("中山咖啡", shops.getAdapter().getItem(0));
		shadowOf(shops).performItemClick(0);
		Activity shop = Device.Follow(lot);
		assertEquals(Arrays.asList(ActShopDetail.class, "1"), Arrays.asList(shop.getClass(), shop.getIntent().getStringExtra("ShopPK")));
	}

	@Test
	public void aboutShowsTheButtonsTheLotHas() throws Exception {
		Fix(121.52, 25.046);
		Activity lot = Row(Device.Click(Menu("0960000004"), "找停車場"), 0);
		Tab(lot, "About");
		// Buttons appear only for the details the lot has: website, address and phone here.
		assertEquals(Arrays.asList("返回", "前往網站", "台北市中正區中山路1號", "02-00000001"), Texts(Shown(lot, Button.class)));
		assertNotNull(Device.Find(lot.getWindow().getDecorView(), "平日每小時30元\n假日每小時40元"));
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, "http://www.parking.example/lot1"), View(Tap(lot, "前往網站")));
		// The address opens a maps link with latitude and longitude to six decimals and the lot
		// name in brackets.
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=25.046000,121.520000 (中山站停車場)"), View(Tap(lot, "台北市中正區中山路1號")));
		assertEquals(Arrays.asList(Intent.ACTION_DIAL, "tel:02-00000001"), View(Tap(lot, "02-00000001")));

		// From the 中山站 fix, 板橋車站停車場 at 6.68km lies beyond 信義廣場 at 4.82km, so it is row 2.
		lot = Row(Device.Click(lot, "返回"), 2);
		assertEquals("板橋車站停車場", ((TextView) lot.findViewById(R.id.txt_title)).getText().toString());
		// A lot with no photos must still clear its loading dialog.
		assertTrue("a lot without photos leaves the screen blocked", Loaded());
		assertNotNull(Device.Find(lot.getWindow().getDecorView(), "無提供剩餘車位資訊\n平面停車場"));
		Tab(lot, "About");
		// Without website or phone only the address button remains.
		assertEquals(Arrays.asList("返回", "新北市板橋區縣民大道3號"), Texts(Shown(lot, Button.class)));
		Tab(lot, "Shop");
		assertNotNull(Device.Find(lot.getWindow().getDecorView(), "無可推薦商店"));
	}

	@Test
	public void guideListsExitsAndShowsTheirMaps() throws Exception {
		Activity guide = Device.Click(Menu("0960000005"), "停車指引");
		assertEquals(ActGuide.class, guide.getClass());
		// The guide requests map files through DownloadManager; they are completed here so the
		// maps can be drawn.
		Device.CompleteDownloads();
		ListView exits = Shown(guide, ListView.class).get(0);
		// An exit reached on arrival shows 立即抵達 instead of a distance.
		assertEquals(Arrays.asList("[電梯]信義廣場停車場(立即抵達)", "[樓梯]信義廣場停車場(150m)"), Rows(exits, android.R.id.text1));
		assertEquals("建議停放:B2-C區\n開車由「松高路入口」進入\n並經「A棟電梯」前往目的地", Rows(exits, android.R.id.text2).get(0));

		Tab(guide, "WalkWhere");
		Device.Await(ParkingTest::Loaded);
		// With no start chosen the route panel falls back to the elevator route and says no start
		// is chosen.
		assertEquals(Arrays.asList("返回", "掃描定位點", "去哪裡?", "走哪裡?", " 您尚未選擇出發地", "", "電梯 - A棟電梯", "由C區旁搭乘電梯至1樓", " 由A棟電梯直達信義百貨"), Texts(Shown(guide, TextView.class)));
		assertEquals("lot2_b2.png at -80,-146", Map(guide));
		// The navigate button stays hidden and the locate button only toasts until an exit is
		// picked or a mark is scanned.
		assertEquals(View.GONE, guide.findViewById(R.id.btn_Guide).getVisibility());
		guide.findViewById(R.id.btn_At).performClick();
		assertEquals("請先至「去哪裡?」點擊出口列表或掃描e7.NET的定位點QR Code後始可顯示現在位置地圖!", ShadowToast.getTextOfLatestToast());

		Tab(guide, "GoWhere");
		// Picking the second exit, the stairs, loads that exit's floor map.
		shadowOf(Shown(guide, ListView.class).get(0)).performItemClick(1);
		Device.Await(ParkingTest::Loaded);
		assertEquals(Arrays.asList("返回", "掃描定位點", "去哪裡?", "走哪裡?", "信義廣場停車場", "松高路入口\n(由松高路進入地下一樓)", "B1 - B區\n(剩餘40個空位)", "樓梯 - 松高路出口"), Texts(Shown(guide, TextView.class)));
		assertEquals("lot2_b1.png at 0,-78", Map(guide));
		// After an exit is picked the navigate button shows and opens maps toward the entrance.
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=25.038400,121.566800 (信義廣場停車場 - 松高路入口)"), View(Tap(guide, guide.findViewById(R.id.btn_Guide))));
		// The park button keeps the same map file and only moves the view, from 0 to -160 across.
		guide.findViewById(R.id.btn_AtPark).performClick();
		Device.Await(ParkingTest::Loaded);
		assertEquals("lot2_b1.png at -160,-78", Map(guide));
		Tap(guide, guide.findViewById(R.id.btn_Nearby));
		// Nearby lists the areas with free spaces; picking C區 switches to the B2 map and its area
		// text.
		assertEquals(Arrays.asList("C區 - 90個空位"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Device.Await(ParkingTest::Loaded);
		assertEquals("B2 - C區\n(剩餘90個空位)", ((TextView) guide.findViewById(R.id.txt_Area)).getText().toString());
		assertEquals("lot2_b2.png at -80,-208", Map(guide));
		// Going back to the entrance returns to the same map and offset the park button showed.
		guide.findViewById(R.id.btn_AtAccess).performClick();
		Device.Await(ParkingTest::Loaded);
		assertEquals("lot2_b1.png at -160,-78", Map(guide));
		Back(guide);	// the map freed while away is read again, also when the same map is asked for
		assertEquals("lot2_b1.png at -160,-78", Map(guide));
		guide.findViewById(R.id.btn_AtAccess).performClick();
		Device.Await(ParkingTest::Loaded);
		assertEquals("lot2_b1.png at -160,-78", Map(guide));

		Tab(guide, "WalkWhere");
		Device.Await(ParkingTest::Loaded);
		// Once an area is chosen the walk tab starts from it and takes the stairs route.
		assertEquals(Arrays.asList("返回", "掃描定位點", "去哪裡?", "走哪裡?", " 您位於:", "B2 - C區", "樓梯 - 松高路出口", "沿B區走道步行至松高路出口", " 信義百貨"), Texts(Shown(guide, TextView.class)));
		assertEquals("lot2_b2.png at -80,-152", Map(guide));
		// From the walk tab navigation runs from the exit to the destination, with both ends in
		// saddr and daddr.
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, "http://maps.google.com/maps?saddr=25.038600,121.566300 (信義廣場停車場-松高路出口)&daddr=25.037800,121.567500 (信義百貨(台北市信義區松高路6號))"),
			View(Tap(guide, guide.findViewById(R.id.btn_Guide))));
		Back(guide);
		assertEquals("lot2_b2.png at -80,-152", Map(guide));
	}

	@Test
	public void markQrShowsWhereYouAre() throws Exception {
		Activity guide = Device.Click(Menu("0960000006"), "停車指引");
		Device.CompleteDownloads();
		Scan(guide, "http://qr.example/parking/Page_LocationMark.php?Content=L1B1A3");
		ShadowDownloadManager downloads = shadowOf((DownloadManager) guide.getSystemService(Context.DOWNLOAD_SERVICE));
		// A scanned mark on another lot asks for that lot's floor map; the latest download request
		// is the one checked.
		assertEquals("http://app.parking-maps.example/maps/lot1_b1.png", shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri().toString());
		Device.CompleteDownloads();
		Device.Await(ParkingTest::Loaded);
		// A valid mark switches the guide to the walk tab and shows the scanned position.
		assertEquals("WalkWhere", ((FragmentTabHost) guide.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertEquals(Arrays.asList("返回", "掃描定位點", "去哪裡?", "走哪裡?", " 您位於:", " B1 A區 A3柱", "電梯 - A棟電梯", "由C區旁搭乘電梯至1樓", " 由A棟電梯直達信義百貨"), Texts(Shown(guide, TextView.class)));
		assertEquals("lot1_b1.png at 0,-16", Map(guide));
		assertEquals(TmpParkingHelper.class, Device.Click(guide, "返回").getClass());	// leaving the guide forgets the mark
	}

	@Test
	public void badMarkQrsAndAMissingScanner() throws Exception {
		Activity guide = Device.Click(Menu("0960000007"), "停車指引");
		Device.CompleteDownloads();
		// A value holding '=' is not a valid QR code.
		Scan(guide, "http://qr.example/parking/Page_LocationMark.php?Content=a=b");
		assertEquals("QR Code錯誤!", ShadowToast.getTextOfLatestToast());
		// A valid link to another page counts as the wrong QR type.
		Scan(guide, "http://qr.example/parking/Page_CouponOfUser.php?Content=L1B1A3");
		assertEquals("QR Code類型錯誤!", ShadowToast.getTextOfLatestToast());
		// A valid mark unknown to the service ends in a dialog instead of a map.
		Scan(guide, "http://qr.example/parking/Page_LocationMark.php?Content=L9B9Z9");
		Member.AssertDialog("查無此定位點,請稍後再試!");
		// From here, starting an activity no installed app handles fails, so the scanner counts as
		// missing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Tap(guide, "掃描定位點");
		Member.AssertDialog("您尚未下載QRDroid或使用3.5以前的版本,請至Play商店下載最新版QRDroid!");
	}

	@Test
	public void zoneLotsWithoutAFixInTheFallbackOrder() throws Exception {
		Activity home = Member.Home("0960000008", "secret6");
		// The lot list is opened from a zone's detail screen, with the zone key passed on in the
		// intent.
		Bundle zone = new Bundle();
		zone.putString("FromAct", "ActPrefecture");
		zone.putString("PrefecturePK", "2");
		Activity detail = Device.Launch(new Intent(home, ActPrefectureDetail.class).putExtras(zone));
		Activity lots = Device.Launch(new Intent(detail, ActParkingLocation.class).putExtra("PrefecturePK", "2"));
		final ListView list = (ListView) lots.findViewById(R.id.list_Location);
		Device.Await(() -> list.getAdapter() != null);
		// No fix was given in this test, so the list keeps the fallback order and says so.
		assertEquals("由於無法取得您的位置資訊,系統將以預設順序排列停車場列表!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("信義廣場停車場", "板橋車站停車場"), Rows(list, R.id.list_title));
		// Without a fix no distances are shown.
		assertEquals(Arrays.asList("", ""), Rows(list, R.id.txt_other1));
		assertEquals(Arrays.asList("空位:130", ""), Rows(list, R.id.txt_other2));
	}
}
