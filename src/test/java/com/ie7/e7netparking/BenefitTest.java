package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Coupons, shops, attractions and local zones, from the home menu's 優惠好康 through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class BenefitTest {
	/** The phone's SD card, where the app keeps the pictures it fetched. */
	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The phone's location fix, as its GPS would give it. */
	private static void Fix(double lat, double lng) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(manager);
		shadow.setLocationEnabled(true);
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadow.simulateLocation(fix);
	}

	/** Lets the app work until the condition holds (pictures come on a thread of their own). */
	private static void Until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			Device.Settle();
			if (condition.call()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("the screen did not get there");
	}

	private static ListView List(Activity activity) {
		return Find(activity.getWindow().getDecorView(), ListView.class);
	}

	private static <T extends View> T Find(View view, Class<T> type) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = Find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The texts of each row: title, info, other1. */
	private static List<String> Rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(Text(row, R.id.list_title) + "|" + Text(row, R.id.list_info) + "|" + Text(row, R.id.txt_other1));
		}
		return rows;
	}

	private static String Text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean HasPicture(View row, int id) {
		ImageView image = (ImageView) row.findViewById(id);
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
	}

	/** Taps a tab of the activity's tab host (Robolectric's tab host keeps no tab views to tap, only the tabs). */
	private static Activity Tab(Activity activity, String tag) throws Exception {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		Device.Settle();
		return Device.Follow(activity);
	}

	private static File Saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ie7/Pic/" + name);
	}

	@Test
	public void benefitMenuOpensEachScreenAndComesBack() throws Exception {
		Activity home = Member.Home("0911110009", "pw1109");
		Fix(25.046, 121.517);
		Activity menu = Device.Click(home, "優惠好康");
		assertEquals(TmpBenefit.class, menu.getClass());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		String[] buttons = {"優惠好康", "合作商店", "景點介紹", "在地專區"};
		Class<?>[] screens = {ActCoupon.class, ActShop.class, ActAttraction.class, ActPrefecture.class};
		for (int i = 0; i < buttons.length; i++) {
			Activity screen = Device.Click(menu, buttons[i]);
			assertEquals(screens[i], screen.getClass());
			menu = Device.Click(screen, "返回");
			assertEquals(TmpBenefit.class, menu.getClass());
		}
		assertEquals(ActMain.class, Device.Click(menu, "返回").getClass());
	}

	@Test
	public void couponBookShowsTagsTotalsNearbyAndFavourites() throws Exception {
		Activity home = Member.Home("0911110001", "pw1101");
		Fix(25.045, 121.45);
		final Activity book = Device.Click(Device.Click(home, "優惠好康"), "優惠好康");
		assertEquals(ActCoupon.class, book.getClass());
		Until(() -> Rows(List(book)).size() == 4);
		assertEquals(Arrays.asList("[使用2次]咖啡買一送一|中山咖啡|7.16km", "[未啟用][未使用]早午餐85折|中山咖啡|7.16km",
				"[已達上限]文具九折|信義書店|11.72km", "[已過期][未使用]書籍滿千折百|信義書店|11.72km"), Rows(List(book)));
		assertTrue(Saved("coupon4.png").isFile());
		assertTrue(HasPicture(List(book).getAdapter().getView(3, null, List(book)), R.id.list_pic));
		assertEquals("570", ((TextView) book.findViewById(R.id.txt_TotalSpent)).getText().toString());
		assertEquals("170", ((TextView) book.findViewById(R.id.txt_SaveSpent)).getText().toString());

		book.findViewById(R.id.btn_NearbyCoupon).performClick();
		Device.Settle();
		assertEquals(Arrays.asList("[使用2次]咖啡買一送一|中山咖啡|7.16km", "[未啟用][未使用]早午餐85折|中山咖啡|7.16km"), Rows(List(book)));
		Tab(book, "Favorite");
		assertEquals(Arrays.asList("[使用2次]咖啡買一送一|中山咖啡|7.16km"), Rows(List(book)));
		book.findViewById(R.id.btn_NearbyCoupon).performClick();
		Device.Settle();
		assertEquals(Arrays.asList("[使用2次]咖啡買一送一|中山咖啡|7.16km", "[已達上限]文具九折|信義書店|11.72km"), Rows(List(book)));
	}

	/** The scanner app's answer to the scan the activity asked for. */
	private static void Scanned(Activity activity, String content) throws Exception {
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("la.droid.qr.scan", scan.intent.getAction());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", content));
		Device.Settle();
	}

	@Test
	public void couponAddedByQrOnceThenAlreadyHeld() throws Exception {
		Activity home = Member.Home("0911110002", "pw1102");
		Fix(25.045, 121.45);
		final Activity book = Device.Click(Device.Click(home, "優惠好康"), "優惠好康");
		Until(() -> Rows(List(book)).size() == 4);
		Tab(book, "ScanQR");
		Scanned(book, "http://qr.example/parking/Page_Coupon.php?Content=CPN5");
		assertEquals("Coupon新增成功", ShadowToast.getTextOfLatestToast());
		Until(() -> Rows(List(book)).size() == 1);
		assertEquals("Favorite", ((TabHost) book.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertEquals(Arrays.asList("[未使用]會員限定蛋糕|中山咖啡|7.16km"), Rows(List(book)));
		assertTrue(HasPicture(List(book).getAdapter().getView(0, null, List(book)), R.id.list_pic));

		Tab(book, "ScanQR");
		Scanned(book, "http://qr.example/parking/Page_Coupon.php?Content=CPN5");
		assertEquals("該Coupon已被收藏", ShadowToast.getTextOfLatestToast());
		Tab(book, "Benefit");
		assertEquals(5, Rows(List(book)).size());
	}

	/** Taps the row of the list that shows the title. */
	private static Activity Row(Activity activity, String title) throws Exception {
		ListView list = List(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.list_title);
			if (title.contentEquals(text == null ? ((TextView) row).getText() : text.getText())) {
				list.performItemClick(row, i, i);
				Device.Settle();
				return Device.Follow(activity);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** What the QR code in the bitmap says, as a scanner would read it. */
	private static String Read(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		return new QRCodeReader().decode(image).getText();
	}

	@Test
	public void couponDetailCollectsShowsItsQrAndReloadsTheBook() throws Exception {
		Activity home = Member.Home("0911110003", "pw1103");
		Fix(25.045, 121.45);
		final Activity book = Device.Click(Device.Click(home, "優惠好康"), "優惠好康");
		Until(() -> Rows(List(book)).size() == 4);
		Activity detail = Row(book, "[未使用]咖啡買一送一");
		assertEquals(ActCouponDetail.class, detail.getClass());
		assertEquals("[未使用]咖啡買一送一", ((TextView) detail.findViewById(R.id.txt_CouponTitle)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) detail.findViewById(R.id.img_Coupon)).getDrawable()).getBitmap());

		Device.Click(detail, "出示優惠卷QR");
		assertEquals("請先點擊右上角星星收藏此優惠訊息", ShadowToast.getTextOfLatestToast());
		detail.findViewById(R.id.btn_Save).performClick();
		Device.Settle();
		Device.Click(detail, "出示優惠卷QR");
		AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1f, detail.getWindow().getAttributes().screenBrightness, 0f);
		String url = Read(((BitmapDrawable) ((ImageView) shadowOf(qr).getView()).getDrawable()).getBitmap());
		String prefix = "http://www.coupons.example/app/Page_CouponOfUser.php?Content=";
		assertTrue(url, url.startsWith(prefix));
		String session = detail.getSharedPreferences("Preferences.pref", 0).getString("Session", "");
		String plain = new String(Base64.getUrlDecoder().decode(url.substring(prefix.length())), "UTF-8");
		assertTrue(plain, plain.matches("UserSession:" + session + "&CouponID:\\w+"));
		Device.DialogButton(detail, AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1f, detail.getWindow().getAttributes().screenBrightness, 0f);

		assertEquals("台北市中正區中山路5號", ((Button) detail.findViewById(R.id.btn_Addr)).getText().toString());
		detail.findViewById(R.id.btn_Addr).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?daddr=25.046500,121.521000 (中山咖啡)", map.getData().toString());
		assertEquals("02-10000001", ((Button) detail.findViewById(R.id.btn_Tel)).getText().toString());
		detail.findViewById(R.id.btn_Tel).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02-10000001", dial.getData().toString());

		Device.Click(detail, "返回");
		assertTrue(detail.isFinishing());
		shadowOf(book).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Device.Settle();
		Tab(book, "Favorite");
		assertEquals(Arrays.asList("[未使用]咖啡買一送一|中山咖啡|7.16km"), Rows(List(book)));
	}

	@Test
	public void couponQrIsRefusedWhenNotActiveExpiredOrUsedUp() throws Exception {
		Activity home = Member.Home("0911110004", "pw1104");
		Fix(25.045, 121.45);
		final Activity book = Device.Click(Device.Click(home, "優惠好康"), "優惠好康");
		Until(() -> Rows(List(book)).size() == 4);

		Activity detail = Row(book, "[未啟用][未使用]早午餐85折");
		assertEquals("優惠尚未啟用,啟用時間:2099-01-01 00:00:00", ShadowToast.getTextOfLatestToast());
		Device.Click(detail, "出示優惠卷QR");
		Member.AssertDialog("優惠尚未啟用,啟用時間:2099-01-01 00:00:00");
		Device.Click(detail, "返回");

		detail = Row(book, "[已過期][未使用]書籍滿千折百");
		Device.Click(detail, "出示優惠卷QR");
		Member.AssertDialog("優惠已過期,無法使用!");
		Device.Click(detail, "返回");

		detail = Row(book, "[已達上限]文具九折");
		assertEquals("[已使用2次]文具九折", ((TextView) detail.findViewById(R.id.txt_CouponTitle)).getText().toString());
		Device.Click(detail, "出示優惠卷QR");
		assertEquals("您已達本優惠使用次數上限:2次,無法再使用!", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the view that shows the text and lets the app work, without following to another area's screen. */
	private static Intent Tap(Activity activity, String text) throws Exception {
		View view = Shows(activity.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("no view shows " + text);
		view.performClick();
		Device.Settle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static View Shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = Shows(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The shop badges a row shows. */
	private static List<String> Badges(View row) {
		List<String> badges = new ArrayList<String>();
		int[] ids = {R.id.img_icon1, R.id.img_icon2, R.id.img_icon3, R.id.img_icon4};
		int[] icons = {R.drawable.icon_shop_ticket, R.drawable.icon_shop_point, R.drawable.icon_shop_discount};
		String[] names = {"ticket", "point", "discount"};
		for (int id : ids) {
			ImageView icon = (ImageView) row.findViewById(id);
			if (icon.getVisibility() != View.VISIBLE) continue;
			Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
			for (int k = 0; k < icons.length; k++) {
				if (shown.sameAs(BitmapFactory.decodeResource(row.getResources(), icons[k]))) badges.add(names[k]);
			}
		}
		return badges;
	}

	@Test
	public void shopsSortedByDistanceWithBadgesAndCityFilterOpenTheShopAndItsGuide() throws Exception {
		Activity home = Member.Home("0911110005", "pw1105");
		Fix(25.038, 121.566);
		Activity shops = Device.Click(Device.Click(home, "優惠好康"), "合作商店");
		assertEquals(ActShop.class, shops.getClass());
		ListView list = List(shops);
		assertEquals(Arrays.asList("信義書店|台北市信義區松高路8號|55m", "中山咖啡|台北市中正區中山路5號|4.64km"), Rows(list));
		assertEquals(Arrays.asList("point", "discount"), Badges(list.getAdapter().getView(0, null, list)));
		assertEquals(Arrays.asList("ticket", "point"), Badges(list.getAdapter().getView(1, null, list)));

		Device.Click(shops, "選擇縣市");
		ShadowAlertDialog cities = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("全部", "台北市"), Arrays.asList(cities.getItems()));
		cities.clickOnItem(1);
		Device.Settle();
		assertEquals("合作商店 - 台北市", ((TextView) shops.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(2, Rows(List(shops)).size());

		final Activity shop = Row(shops, "信義書店");
		assertEquals(ActShopDetail.class, shop.getClass());
		final ViewGroup photos = (ViewGroup) shop.findViewById(R.id.ScrollView);
		Until(() -> photos.getChildCount() == 1);
		assertTrue(Saved("shop2_1.png").isFile());
		assertEquals("信義書店", ((TextView) shop.findViewById(R.id.txt_ShopName)).getText().toString());
		assertNotNull(Shows(shop.getWindow().getDecorView(), "書籍\n文具"));
		Tab(shop, "About");
		assertNotNull(Shows(shop.getWindow().getDecorView(), "前往網站"));
		assertNotNull(Shows(shop.getWindow().getDecorView(), "02-10000002"));
		Intent guide = Tap(shop, "停車指引");
		assertEquals(ActGuide.class.getName(), guide.getComponent().getClassName());
		assertEquals("SHOP", guide.getStringExtra("DestinationType"));
		assertEquals("2", guide.getStringExtra("PK"));
	}

	@Test
	public void attractionsSortedAndFilteredOpenTheirPhotosTabsAndVideos() throws Exception {
		Activity home = Member.Home("0911110006", "pw1106");
		Fix(25.036, 121.522);
		Activity attractions = Device.Click(Device.Click(home, "優惠好康"), "景點介紹");
		assertEquals(ActAttraction.class, attractions.getClass());
		assertEquals(Arrays.asList("中正紀念公園|台北市中正區中山南路21號|111m", "信義觀景台|台北市信義區信義路五段7號|4.34km"), Rows(List(attractions)));
		Device.Click(attractions, "全部");
		ShadowAlertDialog cities = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("全部", "台北市"), Arrays.asList(cities.getItems()));
		cities.clickOnItem(1);
		Device.Settle();
		assertEquals("景點介紹 - 台北市", ((TextView) attractions.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(2, Rows(List(attractions)).size());

		Activity place = Row(attractions, "中正紀念公園");
		assertEquals(ActAttractionDetail.class, place.getClass());
		final ViewGroup photos = (ViewGroup) place.findViewById(R.id.ScrollView);
		Until(() -> photos.getChildCount() > 0);
		assertEquals(2, photos.getChildCount());
		assertTrue(Saved("attraction1_2.png").isFile());
		assertEquals("中正紀念公園", ((TextView) place.findViewById(R.id.txt_AttractionName)).getText().toString());
		assertNotNull(Shows(place.getWindow().getDecorView(), "市區大型公園\n適合散步"));

		place.findViewById(R.id.btn_Video).performClick();
		ShadowAlertDialog videos = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("公園導覽", "四季花卉"), Arrays.asList(videos.getItems()));
		videos.clickOnItem(1);
		Intent video = shadowOf(place).getNextStartedActivity();
		assertEquals("http://www.youtube.example/watch?v=park2", video.getDataString());
		assertEquals("com.google.android.youtube", video.getPackage());

		Tab(place, "About");
		assertEquals(null, Shows(place.getWindow().getDecorView(), "前往網站"));
		assertNotNull(Shows(place.getWindow().getDecorView(), "全天開放"));
		assertEquals("http://maps.google.com/maps?daddr=25.035000,121.522000 (中正紀念公園)", Tap(place, "台北市中正區中山南路21號").getDataString());
		assertNotNull(Shows(place.getWindow().getDecorView(), "停車指引"));

		Tab(place, "Shop");
		Activity shop = Row(place, "中山咖啡");
		assertEquals(ActShopDetail.class, shop.getClass());
		Until(() -> "中山咖啡".contentEquals(((TextView) shop.findViewById(R.id.txt_ShopName)).getText()));
		place = Device.Click(shop, "返回");
		assertEquals(ActAttractionDetail.class, place.getClass());
		Tab(place, "Location");
		ListView lots = List(place);
		assertEquals("中山站停車場", lots.getAdapter().getItem(0));
		lots.performItemClick(lots.getAdapter().getView(0, null, lots), 0, 0);
		Intent lot = shadowOf(place).getNextStartedActivity();
		assertEquals(ActParkingLocationDetail.class.getName(), lot.getComponent().getClassName());
		assertEquals("1", lot.getStringExtra("LocationPK"));
	}

	private static String Title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txt_title)).getText().toString();
	}

	@Test
	public void zonesWithIconsOpenTheirPictureAndEachFunctionForTheZone() throws Exception {
		Activity home = Member.Home("0911110007", "pw1107");
		Fix(25.046, 121.517);
		final Activity zones = Device.Click(Device.Click(home, "優惠好康"), "在地專區");
		assertEquals(ActPrefecture.class, zones.getClass());
		Until(() -> Rows(List(zones)).size() == 2);
		assertEquals(Arrays.asList("台北車站專區|台北市中正區北平西路3號|222m", "板橋車站專區|新北市板橋區縣民大道二段7號|6.51km"), Rows(List(zones)));
		assertTrue(HasPicture(List(zones).getAdapter().getView(1, null, List(zones)), R.id.list_pic));
		assertTrue(Saved("prefecture2_icon.png").isFile());
		Device.Click(zones, "選擇縣市");
		ShadowAlertDialog cities = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList("全部", "台北市", "新北市"), Arrays.asList(cities.getItems()));
		cities.clickOnItem(2);
		Device.Settle();
		assertEquals("在地專區 - 新北市", Title(zones));
		assertEquals(Arrays.asList("板橋車站專區|新北市板橋區縣民大道二段7號|6.51km"), Rows(List(zones)));
		Device.Click(zones, "選擇縣市");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Device.Settle();

		final Activity zone = Row(zones, "台北車站專區");
		assertEquals(ActPrefectureDetail.class, zone.getClass());
		Until(() -> "台北車站專區".equals(Title(zone)));
		assertEquals("未綁定", ((TextView) zone.findViewById(R.id.txt_Bind)).getText().toString());
		assertNotNull(((BitmapDrawable) List(zone).getBackground()).getBitmap());
		assertTrue(Saved("prefecture1_main.png").isFile());
		assertEquals(Arrays.asList("專區商店", "周邊景點", "會場位置", "找車位"), Arrays.asList(Items(List(zone))));

		Activity shops = Row(zone, "專區商店");
		assertEquals(ActShop.class, shops.getClass());
		assertEquals(Arrays.asList("中山咖啡|台北市中正區中山路5號|407m"), Rows(List(shops)));
		final Activity back = Device.Click(shops, "返回");
		Until(() -> "台北車站專區".equals(Title(back)));
		Activity attractions = Row(back, "周邊景點");
		assertEquals(ActAttraction.class, attractions.getClass());
		assertEquals(Arrays.asList("信義觀景台|台北市信義區信義路五段7號|5.02km"), Rows(List(attractions)));
		final Activity again = Device.Click(attractions, "返回");
		Until(() -> "台北車站專區".equals(Title(again)));
		ListView functions = List(again);
		functions.performItemClick(functions.getAdapter().getView(2, null, functions), 2, 2);
		Intent lots = shadowOf(again).getNextStartedActivity();
		assertEquals(ActParkingLocation.class.getName(), lots.getComponent().getClassName());
		assertEquals("1", lots.getStringExtra("PrefecturePK"));
	}

	private static String[] Items(ListView list) {
		String[] items = new String[list.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) items[i] = String.valueOf(list.getAdapter().getItem(i));
		return items;
	}

	/** Types the account into the bind dialog and taps its 確定. */
	private static void Bind(String account) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("專區帳號綁定", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(account);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.Settle();
	}

	@Test
	public void zoneFunctionNeedingAnAccountBindsItFirst() throws Exception {
		Activity home = Member.Home("0911110008", "pw1108");
		Fix(25.046, 121.517);
		final Activity zones = Device.Click(Device.Click(home, "優惠好康"), "在地專區");
		Until(() -> Rows(List(zones)).size() == 2);
		final Activity zone = Row(zones, "台北車站專區");
		Until(() -> "台北車站專區".equals(Title(zone)));

		assertEquals(zone, Row(zone, "找車位"));
		Member.AssertDialog("此項功能需經綁定台北車站專區帳號後始可使用,請輸入您的台北車站專區帳號:");
		Bind(" ");
		assertEquals("輸入帳號不可為空白!", ShadowToast.getTextOfLatestToast());
		assertEquals(zone, Row(zone, "找車位"));
		Bind("TPE-0001");
		assertEquals("TPE-0001", ((TextView) zone.findViewById(R.id.txt_Bind)).getText().toString());
		Intent findCar = shadowOf(zone).getNextStartedActivity();
		assertEquals(ActFindCar.class.getName(), findCar.getComponent().getClassName());
		assertEquals("1", findCar.getStringExtra("PrefecturePK"));
		assertEquals("101_FindCar", findCar.getStringExtra("PrefectureFunction"));
	}
}
