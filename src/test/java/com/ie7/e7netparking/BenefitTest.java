/*
 * Drives the benefit area's screens (coupon book, shops, attractions, local zones and the scan on
 * 我的) through Robolectric, after Member signs up a number and Device sets a location fix. The
 * helpers walk only visible views, read each list row as title, info and side text, pull bitmaps
 * off views, read QR codes back with ZXing and feed the scanner app's result back through the
 * activity's result path. Several tests pause, stop, turn or leave a screen while its request or
 * its picture downloads are still running and check the result appears once. The expected rows,
 * distances and totals follow from the server's data and the fixes the tests set.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Coupons, shops, attractions and local zones, from the home menu's 優惠好康 through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class BenefitTest {
	/** The phone's SD card, where the app keeps the pictures it fetched. */
	@Before
	public void setUp() {
		// With storage unmounted the app could not save its pictures, and the Saved checks would
		// fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The first visible view that matches (the tab hosts' own empty pages hold hidden ones). */
	private static View Seek(View view, Predicate<View> match) {
		// A hidden view ends the search for its whole subtree; the walk is depth first in child
		// order, so the first match in that order wins.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (match.test(view)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = Seek(((ViewGroup) view).getChildAt(i), match);
			if (found != null) return found;
		}
		return null;
	}

	private static View Shows(Activity activity, String text) {
		return Device.Find(activity.getWindow().getDecorView(), text);
	}

	private static ListView List(Activity activity) {
		// On a tabbed screen the other tabs' pages are hidden, so this is the current tab's list,
		// or null if there is none.
		return (ListView) Seek(activity.getWindow().getDecorView(), v -> v instanceof ListView);
	}

	private static String Text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Each row as its title, info and first side text. */
	private static List<String> Rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// A null list or adapter gives an empty list, so Await can poll before the reply has
		// filled the list.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, which is never attached to
			// the screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.list_title)).getText() + "|" + ((TextView) row.findViewById(R.id.list_info)).getText()
					+ "|" + ((TextView) row.findViewById(R.id.txt_other1)).getText());
		}
		return rows;
	}

	private static Bitmap Picture(View image) {
		// Some picture slots show their image as the view background; any drawable that is not a
		// bitmap gives null, so a placeholder passes the not-null checks only if it is a bitmap.
		Drawable drawable = image instanceof ImageView ? ((ImageView) image).getDrawable() : image.getBackground();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private static Bitmap RowPicture(ListView list, int row, int id) {
		return Picture(list.getAdapter().getView(row, null, list).findViewById(id));
	}

	private static File Saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ie7/Pic/" + name);
	}

	/** Taps the row of the list that shows the text, then follows to the screen it opens. */
	private static Activity Row(Activity activity, String text) throws Exception {
		ListView list = List(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The row must hold a TextView whose whole text equals the text; a substring does not
			// match.
			if (Seek(row, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null) {
				// Position and id are both i; performItemClick runs the list's item listener as a
				// real tap would.
				list.performItemClick(row, i, i);
				Device.Settle();
				return Device.Follow(activity);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the view that shows the text and gives the screen it asks for, without opening it (another area's). */
	private static Intent Tap(Activity activity, String text) throws Exception {
		// Shows returns null when nothing visible has the text, so a missing view fails here with
		// a NullPointerException.
		Shows(activity, text).performClick();
		Device.Settle();
		// getNextStartedActivity takes the intent off the queue without creating the screen, so
		// the caller can check its target and extras only.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Switches the tab host to the tab, as tapping its indicator does. */
	private static Activity Tab(Activity activity, String tag) throws Exception {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		Device.Settle();
		return Device.Follow(activity);
	}

	private static ShadowAlertDialog Dialog() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
	}

	/** The scanner app's answer to the scan the activity asked for. */
	private static void Scanned(Activity activity, String content) throws Exception {
		// Takes the pending scan request off the queue; the action check makes sure the app asked
		// the scanner app and not something else.
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("la.droid.qr.scan", scan.intent.getAction());
		// Delivers RESULT_OK with the code under the extra key the app reads, as if the scanner
		// had returned it.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", content));
		Device.Settle();
	}

	/** What the QR code in the bitmap says, as a scanner would read it. */
	static String Read(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Pixels become luminance values and HybridBinarizer turns them into black and white for
		// the reader.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		// PURE_BARCODE fits a generated code drawn straight on, with no skew; decode throws if no
		// code is found.
		return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
	}

	/** The shop badges a row shows. */
	private static List<String> Badges(ListView list, int row) {
		List<String> badges = new ArrayList<String>();
		// The three icons and their names are kept in the same order, so index k links each
		// picture to its name.
		int[] icons = {R.drawable.icon_shop_ticket, R.drawable.icon_shop_point, R.drawable.icon_shop_discount};
		String[] names = {"ticket", "point", "discount"};
		for (int id : new int[] {R.id.img_icon1, R.id.img_icon2, R.id.img_icon3, R.id.img_icon4}) {
			Bitmap shown = RowPicture(list, row, id);
			// A slot that shows nothing is skipped; the result lists badges in slot order,
			// img_icon1 first.
			for (int k = 0; shown != null && k < icons.length; k++) {
				// sameAs compares pixels, so the shown icon must be the resource bitmap decoded
				// the same way.
				if (shown.sameAs(BitmapFactory.decodeResource(list.getResources(), icons[k]))) badges.add(names[k]);
			}
		}
		return badges;
	}

	/** Types the account into the bind dialog and taps its 確定. */
	private static void Bind(String account) throws Exception {
		// Checking the title first makes a wrong dialog fail here instead of at a later step.
		assertEquals("專區帳號綁定", Dialog().getTitle().toString());
		Device.DialogType(account);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.Settle();
	}

	/** Taps 我的's scan button; the scanner app reads the code and gives it back. */
	private static void ScanOnMyPage(Activity my, String content) throws Exception {
		// The scan button lives on the QRScan tab's page, so that tab is selected first to make it
		// visible to Seek.
		Tab(my, "QRScan");
		Seek(my.getWindow().getDecorView(), v -> v.getId() == R.id.btn_ScanQR).performClick();
		Scanned(my, content);
	}

	/** Lets the screen's location thread give up waiting for a fix and send the screen's request, whose reply is yet to come. */
	private static void AwaitRequest() throws Exception {
		// peekNextStartedService only looks, so the request stays queued for the app; the main
		// looper is drained every 20 ms for up to 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the screen sent no request");
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(100);	// the thread ends just after it hands its message over
	}

	/** Signs up with the number and opens the coupon book, its pictures fetched. */
	private static Activity Book(String tel) throws Exception {
		// The password is pw plus the number's last four digits, for example 0911110001 gives
		// pw0001.
		Activity home = Member.Home(tel, "pw" + tel.substring(6));
		Device.Fix(25.045, 121.45);
		// The first tap opens the benefit menu, the second its coupon book button.
		Activity book = Device.Click(Device.Click(home, "優惠好康"), "優惠好康");
		assertEquals(ActCoupon.class, book.getClass());
		// The rows appear only after the reply and picture fetches, so the book is returned once
		// all four are in.
		Device.Await(() -> Rows(List(book)).size() == 4);
		return book;
	}

	@Test
	public void benefitMenuOpensEachScreenAndComesBack() throws Exception {
		Activity home = Member.Home("0911110009", "pw1109");
		Device.Fix(25.046, 121.517);
		Activity menu = Device.Click(home, "優惠好康");
		assertEquals(TmpBenefit.class, menu.getClass());
		// Entering the menu leaves no dialog showing: either none was ever shown or the latest one
		// is already closed.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		String[] buttons = {"優惠好康", "合作商店", "景點介紹", "在地專區"};
		Class<?>[] screens = {ActCoupon.class, ActShop.class, ActAttraction.class, ActPrefecture.class};
		for (int i = 0; i < buttons.length; i++) {
			Activity screen = Device.Click(menu, buttons[i]);
			assertEquals(screens[i], screen.getClass());
			// 返回 from each of the four screens must lead back to the menu, not to home.
			menu = Device.Click(screen, "返回");
			assertEquals(TmpBenefit.class, menu.getClass());
		}
		assertEquals(ActMain.class, Device.Click(menu, "返回").getClass());
	}

	/** The user goes to the phone's home screen while the coupon book's pictures are still coming, and comes back. */
	@Test
	public void couponBookLeftWhileItsPicturesComeShowsThemOnReturn() throws Exception {
		Activity menu = Device.Click(Member.Home("0911110015", "pw1115"), "優惠好康");
		Device.Fix(25.045, 121.45);
		Shows(menu, "優惠好康").performClick();
		// The coupon book is built from the intent the menu queued, under its own controller, so
		// the test can pause and stop it itself.
		ActivityController<ActCoupon> book = Robolectric.buildActivity(ActCoupon.class, shadowOf(menu).getNextStartedActivity()).setup();
		// The screen sends its request only after its location wait, so the test waits for that
		// before settling.
		AwaitRequest();
		Device.Settle();
		// Stopped while its pictures are still downloading; the download carries on and saves
		// coupon4.png meanwhile.
		book.pause().stop();
		Device.Await(() -> Saved("coupon4.png").isFile());
		book.restart().start().resume();
		// Once resumed, the book shows all four rows from the reply it got while stopped.
		assertEquals(4, Rows(List(book.get())).size());
	}

	/** The phone turns while the coupon book's pictures are still coming: the new screen shows them, and 返回 goes back to the menu. */
	@Test
	public void couponBookTurnedWhileItsPicturesComeShowsThemAndGoesBack() throws Exception {
		Activity menu = Device.Click(Member.Home("0911110016", "pw1116"), "優惠好康");
		Device.Fix(25.045, 121.45);
		// The turn recreates the book before its pictures arrive, and the new instance must still
		// fill to four rows.
		Activity book = Device.Turn(Device.Click(menu, "優惠好康"));
		Device.Await(() -> Rows(List(book)).size() == 4);
		assertEquals(TmpBenefit.class, Device.Click(book, "返回").getClass());
	}

	@Test
	public void couponBookShowsTagsTotalsNearbyAndFavourites() throws Exception {
		Activity book = Book("0911110001");
		// Each row reads title with status tags, shop name and distance from the fix; the four
		// rows span two shops at 7.16 km and 11.72 km.
		assertEquals(Arrays.asList("[使用2次]咖啡買一送一|中山咖啡|7.16km", "[未啟用][未使用]早午餐85折|中山咖啡|7.16km",
				"[已達上限]文具九折|信義書店|11.72km", "[已過期][未使用]書籍滿千折百|信義書店|11.72km"), Rows(List(book)));
		assertTrue(Saved("coupon4.png").isFile());
		assertNotNull(RowPicture(List(book), 3, R.id.list_pic));
		assertEquals("570", Text(book, R.id.txt_TotalSpent));
		assertEquals("170", Text(book, R.id.txt_SaveSpent));

		// On the Benefit tab the nearby button keeps the two coupons of the shop at 7.16 km and
		// drops both at 11.72 km.
		book.findViewById(R.id.btn_NearbyCoupon).performClick();
		Device.Settle();
		assertEquals(Arrays.asList("[使用2次]咖啡買一送一|中山咖啡|7.16km", "[未啟用][未使用]早午餐85折|中山咖啡|7.16km"), Rows(List(book)));
		Tab(book, "Favorite");
		assertEquals(Arrays.asList("[使用2次]咖啡買一送一|中山咖啡|7.16km"), Rows(List(book)));
		// Pressed on the Favorite tab the same button gives a different list, so its result
		// depends on the tab it is pressed on.
		book.findViewById(R.id.btn_NearbyCoupon).performClick();
		Device.Settle();
		assertEquals(Arrays.asList("[使用2次]咖啡買一送一|中山咖啡|7.16km", "[已達上限]文具九折|信義書店|11.72km"), Rows(List(book)));
	}

	@Test
	public void couponAddedByQrOnceThenAlreadyHeld() throws Exception {
		Activity book = Book("0911110002");
		Tab(book, "ScanQR");
		// Selecting the ScanQR tab launched the scanner; CPN5 is a coupon the user does not hold
		// yet.
		Scanned(book, "http://qr.example/parking/Page_Coupon.php?Content=CPN5");
		assertEquals("Coupon新增成功", Device.Toast());
		Device.Await(() -> Rows(List(book)).size() == 1);
		// After a successful add the book moves to the Favorite tab, which holds only the new
		// coupon.
		assertEquals("Favorite", ((TabHost) book.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertEquals(Arrays.asList("[未使用]會員限定蛋糕|中山咖啡|7.16km"), Rows(List(book)));
		assertNotNull(RowPicture(List(book), 0, R.id.list_pic));

		Tab(book, "ScanQR");
		// The same code again is refused, and the Benefit tab then shows the four coupons plus
		// CPN5.
		Scanned(book, "http://qr.example/parking/Page_Coupon.php?Content=CPN5");
		assertEquals("該Coupon已被收藏", Device.Toast());
		Tab(book, "Benefit");
		assertEquals(5, Rows(List(book)).size());
	}

	@Test
	public void couponScanRefusesOtherCodes() throws Exception {
		Activity book = Book("0911110011");
		// A link of another site, an app link of the wrong page type, and a coupon link whose id
		// does not exist; each gets its own toast.
		String[] codes = {"http://www.shop.example/books", "http://qr.example/parking/Page_LocationMark.php?Content=M001",
				"http://qr.example/parking/Page_Coupon.php?Content=NOPE"};
		String[] toasts = {"QR Code錯誤!", "QR Code類型錯誤!", "Coupon not exist"};
		for (int i = 0; i < codes.length; i++) {
			// Selecting the tab that is already current does nothing in TabHost, so Benefit is
			// chosen first to make the ScanQR switch start a new scan each time.
			Tab(book, "Benefit");
			Tab(book, "ScanQR");
			Scanned(book, codes[i]);
			assertEquals(toasts[i], Device.Toast());
		}
		Tab(book, "Benefit");
		// None of the refused codes added a coupon.
		assertEquals(4, Rows(List(book)).size());
	}

	@Test
	public void couponBookWithAnExpiredSessionLeadsBackToLogin() throws Exception {
		Activity home = Member.Home("0911110012", "pw1112");
		Device.Fix(25.045, 121.45);
		Activity menu = Device.Click(home, "優惠好康");
		// Moves the server's clock on by 90000 seconds, more than a day, so the session has
		// expired before the book asks for its data.
		new URL("http://app.service.example/stand-in/clock?advance=90000").openStream().close();
		Activity book = Device.Click(menu, "優惠好康");
		Member.AssertDialog("您尚未登入或登入資訊已過期,請重新登入!");
		assertEquals(ActLogin.class, Device.DialogButton(book, AlertDialog.BUTTON_POSITIVE).getClass());
	}

	@Test
	public void couponDetailCollectsShowsItsQrAndReloadsTheBook() throws Exception {
		Activity book = Book("0911110003");
		Activity detail = Row(book, "[未使用]咖啡買一送一");
		assertEquals(ActCouponDetail.class, detail.getClass());
		assertEquals("[未使用]咖啡買一送一", Text(detail, R.id.txt_CouponTitle));
		assertNotNull(Picture(detail.findViewById(R.id.img_Coupon)));

		// Before the coupon is starred, the QR button only asks the user to star it.
		Device.Click(detail, "出示優惠卷QR");
		assertEquals("請先點擊右上角星星收藏此優惠訊息", Device.Toast());
		detail.findViewById(R.id.btn_Save).performClick();
		Device.Settle();
		Device.Click(detail, "出示優惠卷QR");
		// While the QR dialog shows, the window is forced to full brightness so a reader can scan
		// the screen.
		assertEquals(1f, detail.getWindow().getAttributes().screenBrightness, 0f);
		String url = Read(Picture(Dialog().getView()));
		String prefix = "http://www.coupons.example/app/Page_CouponOfUser.php?Content=";
		assertTrue(url, url.startsWith(prefix));
		String session = detail.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).getString("Session", "");
		// The code's Content is URL-safe Base64 of UserSession:<session>&CouponID:<id>, so the
		// session in the code must match the one in the preferences.
		String plain = new String(Base64.getUrlDecoder().decode(url.substring(prefix.length())), "UTF-8");
		assertTrue(plain, plain.matches("UserSession:" + session + "&CouponID:\\w+"));
		Device.DialogButton(detail, AlertDialog.BUTTON_POSITIVE);
		// Closing the dialog puts the brightness back to -1, which lets the system brightness
		// apply again.
		assertEquals(-1f, detail.getWindow().getAttributes().screenBrightness, 0f);

		assertEquals("台北市中正區中山路5號", Text(detail, R.id.btn_Addr));
		detail.findViewById(R.id.btn_Addr).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map link carries the shop's coordinates to six decimals and its name in brackets.
		assertEquals("http://maps.google.com/maps?daddr=25.046500,121.521000 (中山咖啡)", map.getDataString());
		assertEquals("02-10000001", Text(detail, R.id.btn_Tel));
		detail.findViewById(R.id.btn_Tel).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02-10000001", dial.getDataString());

		Device.Click(detail, "返回");
		assertTrue(detail.isFinishing());
		// The detail's result is handed to the book as the platform would when the detail
		// finishes; the book reloads, and the starred coupon shows under Favorite.
		shadowOf(book).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Device.Settle();
		Tab(book, "Favorite");
		assertEquals(Arrays.asList("[未使用]咖啡買一送一|中山咖啡|7.16km"), Rows(List(book)));
	}

	@Test
	public void couponQrIsRefusedWhenNotActiveExpiredOrUsedUp() throws Exception {
		Activity book = Book("0911110004");
		Activity detail = Row(book, "[未啟用][未使用]早午餐85折");
		// Opening a coupon that is not active yet toasts its start time, and the QR button repeats
		// it as a dialog.
		assertEquals("優惠尚未啟用,啟用時間:2099-01-01 00:00:00", Device.Toast());
		Device.Click(detail, "出示優惠卷QR");
		Member.AssertDialog("優惠尚未啟用,啟用時間:2099-01-01 00:00:00");
		Device.Click(detail, "返回");

		detail = Row(book, "[已過期][未使用]書籍滿千折百");
		Device.Click(detail, "出示優惠卷QR");
		Member.AssertDialog("優惠已過期,無法使用!");
		Device.Click(detail, "返回");

		detail = Row(book, "[已達上限]文具九折");
		// The detail's title counts the uses, while the list row shows the limit tag instead.
		assertEquals("[已使用2次]文具九折", Text(detail, R.id.txt_CouponTitle));
		Device.Click(detail, "出示優惠卷QR");
		// The used-up coupon is refused with a toast, unlike the two dialogs before it.
		assertEquals("您已達本優惠使用次數上限:2次,無法再使用!", Device.Toast());
	}

	@Test
	public void shopsSortedByDistanceWithBadgesAndCityFilterOpenTheShopAndItsGuide() throws Exception {
		Activity home = Member.Home("0911110005", "pw1105");
		Device.Fix(25.038, 121.566);
		Activity shops = Device.Click(Device.Click(home, "優惠好康"), "合作商店");
		assertEquals(ActShop.class, shops.getClass());
		// Rows are sorted by distance; below one kilometre it shows in metres, above it in
		// kilometres with two decimals.
		assertEquals(Arrays.asList("信義書店|台北市信義區松高路8號|55m", "信義百貨|台北市信義區松高路6號|152m", "中山咖啡|台北市中正區中山路5號|4.64km"),
				Rows(List(shops)));
		// Row 0 shows point and discount badges, row 2 ticket and point, each in slot order.
		assertEquals(Arrays.asList("point", "discount"), Badges(List(shops), 0));
		assertEquals(Arrays.asList("ticket", "point"), Badges(List(shops), 2));
		Device.Click(shops, "選擇縣市");
		// The city list holds 全部 and each city that has a shop; choosing one adds it to the title.
		assertEquals(Arrays.asList("全部", "台北市"), Arrays.asList(Dialog().getItems()));
		Device.DialogItem(shops, 1);
		assertEquals("合作商店 - 台北市", Text(shops, R.id.txt_title));
		assertEquals(3, Rows(List(shops)).size());

		Activity shop = Row(shops, "信義書店");
		assertEquals(ActShopDetail.class, shop.getClass());
		ViewGroup photos = (ViewGroup) shop.findViewById(R.id.ScrollView);
		// The shop's single photo is added to the ScrollView once downloaded and saved as
		// shop2_1.png.
		Device.Await(() -> photos.getChildCount() == 1);
		assertTrue(Saved("shop2_1.png").isFile());
		assertEquals("信義書店", Text(shop, R.id.txt_ShopName));
		assertNotNull(Shows(shop, "書籍\n文具"));
		Tab(shop, "About");
		assertNotNull(Shows(shop, "前往網站"));
		assertNotNull(Shows(shop, "02-10000002"));
		// The guide belongs to another area, so only its intent is checked: the destination type
		// and the shop's key.
		Intent guide = Tap(shop, "停車指引");
		assertEquals(ActGuide.class.getName(), guide.getComponent().getClassName());
		assertEquals(Arrays.asList("SHOP", "2"), Arrays.asList(guide.getStringExtra("DestinationType"), guide.getStringExtra("PK")));
	}

	@Test
	public void attractionsSortedAndFilteredOpenTheirPhotosTabsAndVideos() throws Exception {
		Activity home = Member.Home("0911110006", "pw1106");
		Device.Fix(25.036, 121.522);
		Activity attractions = Device.Click(Device.Click(home, "優惠好康"), "景點介紹");
		assertEquals(ActAttraction.class, attractions.getClass());
		assertEquals(Arrays.asList("中正紀念公園|台北市中正區中山南路21號|111m", "信義觀景台|台北市信義區信義路五段7號|4.34km"), Rows(List(attractions)));
		Device.Click(attractions, "全部");
		assertEquals(Arrays.asList("全部", "台北市"), Arrays.asList(Dialog().getItems()));
		Device.DialogItem(attractions, 1);
		assertEquals("景點介紹 - 台北市", Text(attractions, R.id.txt_title));
		assertEquals(2, Rows(List(attractions)).size());

		Activity place = Row(attractions, "中正紀念公園");
		assertEquals(ActAttractionDetail.class, place.getClass());
		ViewGroup photos = (ViewGroup) place.findViewById(R.id.ScrollView);
		// Waits for the first photo, then expects both, each saved under the attraction's number.
		Device.Await(() -> photos.getChildCount() > 0);
		assertEquals(2, photos.getChildCount());
		assertTrue(Saved("attraction1_2.png").isFile());
		assertEquals("中正紀念公園", Text(place, R.id.txt_AttractionName));
		assertNotNull(Shows(place, "市區大型公園\n適合散步"));

		place.findViewById(R.id.btn_Video).performClick();
		assertEquals(Arrays.asList("公園導覽", "四季花卉"), Arrays.asList(Dialog().getItems()));
		Device.DialogItem(place, 1);
		Intent video = shadowOf(place).getNextStartedActivity();
		// The chosen video, item 1, opens its link in the YouTube app by package name.
		assertEquals(Arrays.asList("http://www.youtube.example/watch?v=park2", "com.google.android.youtube"), Arrays.asList(video.getDataString(), video.getPackage()));

		Tab(place, "About");
		// This attraction has no website, so the About tab shows no 前往網站.
		assertEquals(null, Shows(place, "前往網站"));
		assertNotNull(Shows(place, "全天開放"));
		assertNotNull(Shows(place, "停車指引"));
		// Tapping the address opens the map with the attraction's coordinates and name.
		assertEquals("http://maps.google.com/maps?daddr=25.035000,121.522000 (中正紀念公園)", Tap(place, "台北市中正區中山南路21號").getDataString());

		Tab(place, "Shop");
		Activity shop = Row(place, "中山咖啡");
		assertEquals(ActShopDetail.class, shop.getClass());
		// The shop detail fills its name only after its reply, so the test waits for it.
		Device.Await(() -> "中山咖啡".equals(Text(shop, R.id.txt_ShopName)));
		place = Device.Click(shop, "返回");
		assertEquals(ActAttractionDetail.class, place.getClass());
		Tab(place, "Location");
		ListView lots = List(place);
		// Tapping the first parking lot opens its detail with that lot's key.
		lots.performItemClick(lots.getAdapter().getView(0, null, lots), 0, 0);
		Intent lot = shadowOf(place).getNextStartedActivity();
		assertEquals(ActParkingLocationDetail.class.getName(), lot.getComponent().getClassName());
		assertEquals("1", lot.getStringExtra("LocationPK"));
	}

	@Test
	public void zonesWithIconsOpenTheirPictureAndEachFunctionForTheZone() throws Exception {
		Activity home = Member.Home("0911110007", "pw1107");
		Device.Fix(25.046, 121.517);
		Activity zones = Device.Click(Device.Click(home, "優惠好康"), "在地專區");
		assertEquals(ActPrefecture.class, zones.getClass());
		// Zones arrive after the reply; the test waits until all three are listed.
		Device.Await(() -> Rows(List(zones)).size() == 3);
		assertEquals(Arrays.asList("台北車站專區|台北市中正區北平西路3號|222m", "板橋車站專區|新北市板橋區縣民大道二段7號|6.51km",
				"北投溫泉專區|台北市北投區中山路2號|10.17km"), Rows(List(zones)));
		assertNotNull(RowPicture(List(zones), 1, R.id.list_pic));
		assertNotNull(RowPicture(List(zones), 2, R.id.list_pic));	// a zone without an icon shows the picture for one that could not be downloaded
		assertTrue(Saved("prefecture2_icon.png").isFile());
		Device.Click(zones, "選擇縣市");
		assertEquals(Arrays.asList("全部", "台北市", "新北市"), Arrays.asList(Dialog().getItems()));
		Device.DialogItem(zones, 2);
		assertEquals("在地專區 - 新北市", Text(zones, R.id.txt_title));
		assertEquals(Arrays.asList("板橋車站專區|新北市板橋區縣民大道二段7號|6.51km"), Rows(List(zones)));
		Device.Click(zones, "選擇縣市");
		Device.DialogItem(zones, 0);

		Activity zone = Row(zones, "台北車站專區");
		assertEquals(ActPrefectureDetail.class, zone.getClass());
		Device.Await(() -> "台北車站專區".equals(Text(zone, R.id.txt_title)));
		assertEquals("未綁定", Text(zone, R.id.txt_Bind));
		// The zone's main picture is shown in its function list and saved as prefecture1_main.png.
		assertNotNull(Picture(List(zone)));
		assertTrue(Saved("prefecture1_main.png").isFile());
		ListView functions = List(zone);
		assertEquals(4, functions.getAdapter().getCount());
		// The function list has four items, the last being 找車位.
		assertEquals("找車位", functions.getAdapter().getItem(3));

		Activity shops = Row(zone, "專區商店");
		assertEquals(ActShop.class, shops.getClass());
		assertEquals(Arrays.asList("中山咖啡|台北市中正區中山路5號|407m"), Rows(List(shops)));
		Activity back = Device.Click(shops, "返回");
		// Coming back from each function screen reloads the zone, so the test waits for its title
		// before the next tap.
		Device.Await(() -> "台北車站專區".equals(Text(back, R.id.txt_title)));
		Activity attractions = Row(back, "周邊景點");
		assertEquals(ActAttraction.class, attractions.getClass());
		assertEquals(Arrays.asList("信義觀景台|台北市信義區信義路五段7號|5.02km"), Rows(List(attractions)));
		Activity again = Device.Click(attractions, "返回");
		Device.Await(() -> "台北車站專區".equals(Text(again, R.id.txt_title)));
		ListView list = List(again);
		// The third function opens the zone's parking lots with the zone's key.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent lots = shadowOf(again).getNextStartedActivity();
		assertEquals(ActParkingLocation.class.getName(), lots.getComponent().getClassName());
		assertEquals("1", lots.getStringExtra("PrefecturePK"));
	}

	@Test
	public void zoneFunctionNeedingAnAccountBindsItFirst() throws Exception {
		Activity home = Member.Home("0911110008", "pw1108");
		Device.Fix(25.046, 121.517);
		Activity zones = Device.Click(Device.Click(home, "優惠好康"), "在地專區");
		Device.Await(() -> Rows(List(zones)).size() == 3);
		Activity zone = Row(zones, "台北車站專區");
		Device.Await(() -> "台北車站專區".equals(Text(zone, R.id.txt_title)));

		// Row returns the zone itself, since this function needs a bound account and shows a
		// dialog instead of opening a screen.
		assertEquals(zone, Row(zone, "找車位"));
		Member.AssertDialog("此項功能需經綁定台北車站專區帳號後始可使用,請輸入您的台北車站專區帳號:");
		// A blank account is refused with a toast, and the zone stays unbound.
		Bind(" ");
		assertEquals("輸入帳號不可為空白!", Device.Toast());
		assertEquals(zone, Row(zone, "找車位"));
		Bind("TPE-0001");
		assertEquals("TPE-0001", Text(zone, R.id.txt_Bind));
		// Once bound, the zone shows the account and goes straight on to the function that asked
		// for it.
		Intent findCar = shadowOf(zone).getNextStartedActivity();
		assertEquals(ActFindCar.class.getName(), findCar.getComponent().getClassName());
		assertEquals(Arrays.asList("1", "101_FindCar"), Arrays.asList(findCar.getStringExtra("PrefecturePK"), findCar.getStringExtra("PrefectureFunction")));
	}

	/** A coupon without a picture shows the picture for one that could not be downloaded, and every row of the book still shows and opens. */
	@Test
	public void aCouponWithoutAPictureShowsThePlaceholderAndEveryRowOpens() throws Exception {
		Activity book = Book("0911110014");
		Tab(book, "ScanQR");
		// CPN6 has no picture, yet its row must still show one.
		Scanned(book, "http://qr.example/parking/Page_Coupon.php?Content=CPN6");
		Device.Await(() -> Rows(List(book)).size() == 1);
		assertEquals(Arrays.asList("[未使用]自備杯折五元|中山咖啡|7.16km"), Rows(List(book)));
		assertNotNull(RowPicture(List(book), 0, R.id.list_pic));
		Tab(book, "Benefit");
		// The Benefit tab now holds five coupons, the new one listed third.
		assertEquals(Arrays.asList("[未使用]咖啡買一送一|中山咖啡|7.16km", "[未啟用][未使用]早午餐85折|中山咖啡|7.16km", "[未使用]自備杯折五元|中山咖啡|7.16km",
				"[未使用]文具九折|信義書店|11.72km", "[已過期][未使用]書籍滿千折百|信義書店|11.72km"), Rows(List(book)));
		// The last row opens and its detail shows the same title.
		assertEquals("[已過期][未使用]書籍滿千折百", Text(Row(book, "[已過期][未使用]書籍滿千折百"), R.id.txt_CouponTitle));
	}

	/** Needs 我的's page (UserGetMye7Inf, in pages_mye7.py) and Android's own TabHost under Robolectric. */
	@Test
	public void myPageScansAddACouponAndOpenTheMenuWithItsGuideHint() throws Exception {
		Activity home = Member.Home("0911110010", "pw1110");
		Device.Fix(25.045, 121.45);
		Activity my = Device.Click(home, "我的");
		ScanOnMyPage(my, "http://qr.example/parking/Page_Coupon.php?Content=CPN5");
		// After the scan on 我的, the dialog's positive button opens the coupon book, where the
		// toast and the new coupon appear.
		Activity book = Device.DialogButton(my, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ActCoupon.class, book.getClass());
		assertEquals("Coupon新增成功", Device.Toast());
		Device.Await(() -> Rows(List(book)).size() == 5);
		assertTrue(Rows(List(book)).contains("[未使用]會員限定蛋糕|中山咖啡|7.16km"));

		my = Device.Click(book, "返回");
		assertEquals(ActMye7.class, my.getClass());
		ScanOnMyPage(my, "http://qr.example/parking/Page_LocationMark.php?Content=M001");
		// A location mark code gives a dialog whose negative button opens the benefit menu with
		// the guide hint already showing.
		Activity menu = Device.DialogButton(my, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(TmpBenefit.class, menu.getClass());
		assertEquals("停車指引", Dialog().getTitle().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The phone's location is on but has no fix yet, so each screen waits half a second for one before it asks the server;
	 * the user leaves the coupon book, the attraction list and an attraction and comes back before the reply.
	 */
	@Test
	public void screensLeftAndResumedBeforeTheirReplyLoadOnce() throws Exception {
		Activity home = Member.Home("0911110013", "pw1113");
		// Location is on but no fix is ever set, so each screen waits before asking the server.
		ShadowLocationManager gps = shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE));
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity my = Device.Click(home, "我的");
		AwaitRequest();
		Device.Settle();
		ScanOnMyPage(my, "http://qr.example/parking/Page_Coupon.php?Content=CPN5");
		Activity book = Device.DialogButton(my, AlertDialog.BUTTON_POSITIVE);
		AwaitRequest();
		// Leaving and coming back before the reply must still fill the book, with one more row for
		// CPN5.
		Device.Return(book);
		Device.Await(() -> Rows(List(book)).size() == 5);
		// Without a fix the rows show no distance.
		assertTrue(Rows(List(book)).contains("[未使用]會員限定蛋糕|中山咖啡|"));

		my = Device.Click(book, "返回");
		AwaitRequest();	// my page asks again
		Device.Settle();
		Activity menu = Device.Click(Device.Click(my, "返回"), "優惠好康");
		Activity attractions = Device.Click(menu, "景點介紹");
		AwaitRequest();
		Device.Return(attractions);
		assertEquals(Arrays.asList("中正紀念公園|台北市中正區中山南路21號|", "信義觀景台|台北市信義區信義路五段7號|"), Rows(List(attractions)));

		ListView list = List(attractions);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Dialogs shown before this point are counted so only the detail's are checked.
		int before = ShadowDialog.getShownDialogs().size();
		ActivityController<ActAttractionDetail> detail = Robolectric.buildActivity(ActAttractionDetail.class, shadowOf(attractions).getNextStartedActivity());
		// Window focus is given on setup and again after resuming, so both paths that could show
		// the detail's loading dialog are run.
		Activity place = detail.setup().windowFocusChanged(true).get();
		detail.pause().stop().restart().start().resume().windowFocusChanged(true);	// the user leaves and comes back before the reply
		List<Dialog> loading = new ArrayList<Dialog>(ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()));
		// Exactly one loading dialog, even though the screen started twice before the reply.
		assertEquals(1, loading.size());
		ViewGroup photos = (ViewGroup) place.findViewById(R.id.ScrollView);
		Device.Await(() -> photos.getChildCount() > 0);
		assertEquals(2, photos.getChildCount());
		// The loading dialog is closed once the photos have come in.
		assertTrue(!loading.get(0).isShowing());
	}
}
