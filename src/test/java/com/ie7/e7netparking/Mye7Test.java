package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class Mye7Test {
	/**
	 * Every session QR starts with this prefix; the tests strip it to get the content a shop scan
	 * sends.
	 */
	static final String QR_PREFIX = "http://www.parking-app.example/app/Page_UserSession.php?Content=";

	/** Taps the tab whose indicator shows the label. */
	static void Tab(Activity activity, String label) throws Exception {
		// Picks the first tab whose indicator contains a visible text equal to the label.
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (Texts(tabs.getChildTabViewAt(i)).contains(label)) {
				tabs.getChildTabViewAt(i).performClick();
				Device.Settle();
				return;
			}
		}
		throw new AssertionError("no tab " + label);
	}

	/** The texts of the visible text views, in screen order. */
	static List<String> Texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Texts are collected in depth-first order, and hidden subtrees are left out.
		for (TextView v : Views(view, TextView.class)) texts.add(v.getText().toString());
		return texts;
	}

	static List<String> Texts(Activity activity) {
		return Texts(activity.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	static <T extends View> List<T> Views(View root, Class<T> cls) {
		List<View> found = new ArrayList<View>();
		Collect(root, cls, found);
		// The unchecked cast holds because Collect adds only instances of cls.
		return (List<T>) found;
	}

	private static void Collect(View view, Class<?> cls, List<View> found) {
		// An invisible view stops the walk for its whole subtree, so the hidden pages of the tab
		// host never match.
		if (view.getVisibility() != View.VISIBLE) return;
		if (cls.isInstance(view)) found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) Collect(((ViewGroup) view).getChildAt(i), cls, found);
	}

	/** The shop counter's side: scans the member's ID QR and gives points and a parking ticket. */
	static void ShopScan(String content, String... fields) throws Exception {
		// Fields alternate names and values without URL encoding; ShopScan("X","Point","30") posts
		// "ShopPK=2&Content=X&Point=30".
		StringBuilder body = new StringBuilder("ShopPK=2&Content=" + content);
		for (int i = 0; i < fields.length; i += 2) body.append("&" + fields[i] + "=" + fields[i + 1]);
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.service.example/app/ShopScanUserQR.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			// The shop call counts as done only if the reply contains "StatusCode": 1.
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("\"StatusCode\": 1"));
		}
	}

	/** Passes the stand-in's clock by the seconds given and returns its time (Unix seconds). */
	static long Clock(long advance) throws Exception {
		try (InputStream in = new URL("http://app.service.example/stand-in/clock?advance=" + advance).openStream()) {
			// The reply may be a decimal, so it is parsed as a double and truncated to whole
			// seconds; Clock(0) reads the time without moving it.
			return (long) Double.parseDouble(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** The ticket lines shown under the ID card's QR code. */
	static String Tickets(Activity my) {
		// The ticket lines are the text view that follows the 停車券 label.
		return Texts(my).get(Texts(my).indexOf("\n  停車券:") + 1);
	}

	/** Reads the QR code shown on the screen, as a shop's scanner would. */
	static String ReadQR(Activity activity) throws Exception {
		for (ImageView image : Views(activity.getWindow().getDecorView(), ImageView.class)) {
			Drawable d = image.getDrawable();
			// Only a bitmap 600 pixels wide counts as the QR code; other images are skipped.
			if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap().getWidth() != 600) continue;
			return BenefitTest.Read(((BitmapDrawable) d).getBitmap());
		}
		throw new AssertionError("no QR code shown");
	}

	/** The rows of the visible lists, each as its texts joined by new lines. */
	static List<String> Rows(Activity activity) {
		List<String> rows = new ArrayList<String>();
		for (ListView list : Views(activity.getWindow().getDecorView(), ListView.class))
			for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(TextUtils.join("\n", Texts(list.getAdapter().getView(i, null, list))));
		return rows;
	}

	/** Taps the list row that shows the text, then lets the app work. */
	static void Row(Activity activity, String text) throws Exception {
		for (ListView list : Views(activity.getWindow().getDecorView(), ListView.class)) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// The match uses List.contains, so one of the row's texts must equal the given
				// text exactly.
				if (Texts(row).contains(text)) {
					// The freshly built row is passed as the clicked view, along with its position
					// and adapter id.
					list.performItemClick(row, i, list.getAdapter().getItemId(i));
					Device.Settle();
					return;
				}
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The visible view with the id (the tab host's own empty pages hold hidden ones). */
	static View Visible(Activity activity, int id) {
		for (View view : Views(activity.getWindow().getDecorView(), View.class))
			if (view.getId() == id) return view;
		throw new AssertionError("no visible view " + id);
	}

	/** Taps the scan button; the scanner app reads the text and returns it. */
	static void Scan(Activity my, String text) throws Exception {
		Visible(my, R.id.btn_ScanQR).performClick();
		// Unlike the find-car screen, this page starts the scanner with a plain startActivity, so
		// getNextStartedActivity returns it.
		Intent scan = shadowOf(my).getNextStartedActivity();
		assertEquals("la.droid.qr.scan", scan.getAction());
		shadowOf(my).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("la.droid.qr.result", text));
		Device.Settle();
	}

	/** The phone's accelerometer, shaken twice. */
	static void Shake(Activity activity) throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Values 0, 60, 0 on x, 150 ms apart with real elapsed timestamps, give two large jumps,
		// which is the two shakes.
		for (float x : new float[] {0, 60, 0}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] {x, 0, 0}).build());
			Thread.sleep(150);
		}
		Device.Settle();
	}

	/** Taps the back-to-list button of the shake page. */
	static void BackList(Activity activity) throws Exception {
		for (ImageButton button : Views(activity.getWindow().getDecorView(), ImageButton.class)) {
			// The button is recognised by the resource its drawable came from, not by an id.
			if (DrawableRes(button.getDrawable()) == R.drawable.btn_backlist) {
				button.performClick();
				Device.Settle();
				return;
			}
		}
		throw new AssertionError("no back-to-list button");
	}

	static int DrawableRes(Drawable drawable) {
		// Robolectric records which resource id a drawable was loaded from.
		return shadowOf(drawable).getCreatedFromResId();
	}

	static AlertDialog Dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void idCardShowsTheSessionQrPointsAndTicketCountdown() throws Exception {
		Activity home = Member.Home("0912000001", "secret1");
		Device.Fix(25.0375, 121.5665);
		Activity my = Device.Click(home, "我的");
		// A new member starts with zero points and the no-ticket line.
		assertTrue(Texts(my).contains(" 剩餘點數:0"));
		assertTrue(Texts(my).contains("\n  您目前無效期內之停車券"));
		String qr = ReadQR(my);
		assertTrue(qr, qr.startsWith(QR_PREFIX));

		String content = qr.substring(QR_PREFIX.length());
		// A one-day ticket built 60 s ago has 86400 − 60 = 86340 s left, which is 23 h 59 min; the
		// pattern allows 23時5x分 for the time the test takes. The second ticket was built two days
		// ago and shows as expired.
		ShopScan(content, "Point", "30", "TicketDay", "1", "BuildTime", String.valueOf(Clock(0) - 60));
		ShopScan(content, "TicketDay", "1", "BuildTime", String.valueOf(Clock(0) - 2 * 86400));
		my = Device.Click(Device.Click(my, "返回"), "我的");
		assertTrue(Texts(my).contains(" 剩餘點數:30"));
		assertTrue(Texts(my).contains("\n  停車券:"));
		String tickets = Tickets(my);
		assertTrue(tickets, tickets.matches(" 1日卷  - 23時5\\d分\\d\\d秒\n信義廣場停車場\n\n 1日卷  - 停車券已到期\n信義廣場停車場"));
		Thread.sleep(1100);
		// Real time moves on 1.1 s and the looper runs a second of delayed work, so the countdown
		// must have changed its text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals(tickets, Tickets(my));

		my.findViewById(R.id.btn_announcement).performClick();
		// Item 1 of the announcement list opens the ticket FAQ.
		shadowOf(Dialog()).clickOnItem(1);
		assertEquals("停車卷", shadowOf(Dialog()).getTitle().toString());
		assertTrue(shadowOf(Dialog()).getMessage().toString().startsWith("Q： 什麼是電子停車券？"));
	}

	@Test
	public void ticketLinesOnAPhoneWhoseClockRunsFastAndForAMonthTicket() throws Exception {
		Activity home = Member.Home("0912000008", "secret1");
		Device.Fix(25.0375, 121.5665);
		Activity my = Device.Click(home, "我的");
		String content = ReadQR(my).substring(QR_PREFIX.length());
		// fast = server time − phone time + 300, so Clock(-fast) sets the server 300 s behind the
		// phone. For example, with both clocks equal, fast is 300.
		long fast = Clock(0) - System.currentTimeMillis() / 1000 + 300;
		long server = Clock(-fast);
		try {
			// The phone's clock is five minutes ahead of the server's; a one-day ticket has two minutes left.
			ShopScan(content, "TicketDay", "1", "BuildTime", String.valueOf(server - 86400 + 120));
			my = Device.Click(Device.Click(my, "返回"), "我的");
			// The ticket has 120 s left by server time, yet the phone's clock alone would make it
			// expired (120 − 300 < 0); the expected 01 or 02 minutes shows it is not expired.
			assertTrue(Tickets(my), Tickets(my).matches(" 1日卷  - 0[12]分\\d\\d秒\n信義廣場停車場"));
			ShopScan(content, "TicketDay", "30", "BuildTime", String.valueOf(server - 60));
			my = Device.Click(Device.Click(my, "返回"), "我的");
			assertTrue(Tickets(my), Tickets(my).matches(" 1日卷  - 0[12]分\\d\\d秒\n信義廣場停車場\n\n 30日卷  - 29天23時5\\d分\\d\\d秒\n信義廣場停車場"));
		} finally {
			// Moving the server forward by fast undoes the shift for the tests that follow.
			Clock(fast);
		}
	}

	@Test
	public void messageCenterMarksAMessageReadAndTheCountsFollow() throws Exception {
		Activity home = Member.Home("0912000002", "secret1");
		// The home background changes from layout_main_2 to layout_main_1 once a message has been
		// read.
		assertEquals(R.drawable.layout_main_2, DrawableRes(home.findViewById(R.id.Layout_Main).getBackground()));
		Device.Fix(25.0375, 121.5665);
		Activity my = Device.Click(home, "我的");
		Tab(my, "訊息中心");
		// Each row shows the read flag with the title, a preview cut with "...", and the time.
		assertEquals(Arrays.asList("[未讀取]歡迎加入e7.NET\n感謝您加入e7.NET停車會員!停車...\n2026-07-01 09:00", "[未讀取]系統維護通知\n7/20 02:00-04:00 系統...\n2026-07-15 10:30"), Rows(my));

		Row(my, "[未讀取]歡迎加入e7.NET");
		assertEquals("[未讀取]歡迎加入e7.NET", shadowOf(Dialog()).getTitle().toString());
		TextView message = (TextView) shadowOf(Dialog()).getView();
		assertEquals("感謝您加入e7.NET停車會員!\n停車優惠請見 http://www.parking.example/news", message.getText().toString());
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), URLSpan.class);
		// The message holds exactly two URL spans; the second one's URL does not appear in the
		// text, and clicking it must start a VIEW intent for it.
		assertEquals(2, links.length);
		assertEquals("http://www.parking.example/news", links[0].getURL());
		assertEquals("http://www.parking.example/web/index.php?e7.NET", links[1].getURL());
		links[1].onClick(message);
		Intent browser = shadowOf(my).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(links[1].getURL()), browser.getData());

		// Closing the dialog marks only that message read; the other one stays unread.
		Device.DialogButton(my, AlertDialog.BUTTON_POSITIVE);
		assertEquals("[已讀取]歡迎加入e7.NET", Rows(my).get(0).split("\n")[0]);
		assertEquals("[未讀取]系統維護通知", Rows(my).get(1).split("\n")[0]);
		TabWidget tabs = (TabWidget) my.findViewById(android.R.id.tabs);
		// The message tab's icon switches to ic_message_1.
		assertEquals(R.drawable.ic_message_1, DrawableRes(((ImageView) tabs.getChildTabViewAt(1).findViewById(android.R.id.icon)).getDrawable()));
		home = Device.Click(my, "返回");
		assertEquals(R.drawable.layout_main_1, DrawableRes(home.findViewById(R.id.Layout_Main).getBackground()));
	}

	@Test
	public void scanningALocationMarkOffersGuideAndFindCar() throws Exception {
		Activity home = Member.Home("0912000003", "secret1");
		Device.Fix(25.0375, 121.5665);
		Activity my = Device.Click(home, "我的");
		Tab(my, "QR掃描");
		Scan(my, "http://qr.example/parking/Page_LocationMark.php?Content=M001");
		assertEquals("此為e7定位點QR,請問您要操作哪一項功能?", shadowOf(Dialog()).getMessage().toString());
		// The mark dialog offers 停車指引 on the negative button and find-car on the neutral one.
		assertEquals("停車指引", Dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Device.Settle();
		Intent findCar = shadowOf(my).getNextStartedActivity();
		assertEquals(ActFindCar.class.getName(), findCar.getComponent().getClassName());
		// Find-car opens with FromAct "ActMye7", ShowPicContent "Mark" and the mark's content as
		// EncodeContent.
		assertEquals(Arrays.asList("ActMye7", "Mark", "M001"), Arrays.asList(findCar.getStringExtra("FromAct"), findCar.getStringExtra("ShowPicContent"), findCar.getStringExtra("EncodeContent")));
	}

	@Test
	public void scannedCodesOfEachKindAndNoScannerApp() throws Exception {
		Activity home = Member.Home("0912000004", "secret1");
		Device.Fix(25.0375, 121.5665);
		Activity my = Device.Click(home, "我的");
		Tab(my, "QR掃描");
		// With checkActivities on, startActivity throws when no activity resolves the intent,
		// which plays a phone without the scanner app; it is turned off again so Scan can work.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Visible(my, R.id.btn_ScanQR).performClick();
		assertEquals("您尚未下載QRDroid或使用3.5以前的版本,請至Play商店下載最新版QRDroid!", shadowOf(Dialog()).getMessage().toString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		Scan(my, "http://qr.example/parking/Page_UserSession.php?Content=U1");
		assertEquals("此為e7使用者識別證,尚未開放對應之功能,敬請期待!", shadowOf(Dialog()).getMessage().toString());
		Scan(my, "http://qr.example/parking/Page_CouponOfUser.php?Content=U2");
		assertEquals("此QR Code為商店掃描使用者酷碰卷QR時使用,一般使用者無法使用!", shadowOf(Dialog()).getMessage().toString());
		// A link that is not one of the app's own codes opens as a plain VIEW intent.
		Scan(my, "http://www.shop.example/books");
		Intent link = shadowOf(my).getNextStartedActivity();
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/books")), Arrays.asList(link.getAction(), link.getData()));
		Scan(my, "http://qr.example/parking/Page_Coupon.php?Content=C9");
		assertEquals("此為e7酷碰卷QR,是否切換至酷碰冊並收藏此酷碰卷?", shadowOf(Dialog()).getMessage().toString());
		// Accepting the coupon prompt starts ActCoupon with the coupon content as EncodeContent.
		Dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.Settle();
		Intent coupon = shadowOf(my).getNextStartedActivity();
		assertEquals(ActCoupon.class.getName(), coupon.getComponent().getClassName());
		assertEquals("C9", coupon.getStringExtra("EncodeContent"));
	}

	@Test
	public void shakeOffersNearbyPlacesJokesAndWeather() throws Exception {
		Activity home = Member.Home("0912000005", "secret1");
		Device.Fix(25.0375, 121.5665);
		SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the page opens, so it exists when the page looks for
		// it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Activity my = Device.Click(home, "我的");
		Tab(my, "搖一搖");
		assertTrue(Texts(my).contains("台北市 信義區"));
		Shake(my);
		assertEquals(Arrays.asList("附近停車場", "在地天氣", "附近商店", "附近景點", "笑話"), Rows(my));

		Row(my, "笑話");
		assertEquals(Arrays.asList("停車格", "找車"), Rows(my));
		Row(my, "找車");
		assertTrue(Texts(my).containsAll(Arrays.asList("找車\n\n", "我不是忘了停在哪,是車自己躲起來了。\n")));
		// The newest broadcast must be the UserReadJoke post with PostOK, meaning opening a joke
		// is reported to the server.
		Intent read = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals(Arrays.asList("UserReadJoke", "PostOK"), Arrays.asList(read.getStringExtra("Request_Page"), read.getStringExtra("Http_Result_Code")));
		// Two steps back: from the joke to the joke list, then to the menu.
		BackList(my);
		BackList(my);

		Row(my, "在地天氣");
		assertTrue(Texts(my).containsAll(Arrays.asList("台北市 信義區", "多雲\n30.2°C\n濕度:75%\n風力:3.4 m/s\n氣壓:1009hpa(百帕)")));
		ImageView icon = null;
		// The weather icon is the image with a minimum width of 300; the loop waits up to 100 × 50
		// ms for its bitmap, which must be 50 wide.
		for (ImageView image : Views(my.getWindow().getDecorView(), ImageView.class)) if (image.getMinimumWidth() == 300) icon = image;
		for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			Thread.sleep(50);
			Device.Settle();
		}
		assertEquals(50, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		BackList(my);

		Row(my, "附近商店");
		// Places are listed in ascending distance, with metres below 1 km and kilometres with two
		// decimals above, for example 106m and 4.70km.
		assertEquals(Arrays.asList("信義百貨\n台北市信義區松高路6號(106m)", "信義書店\n台北市信義區松高路8號(122m)", "中山咖啡\n台北市中正區中山路5號(4.70km)"), Rows(my));
		BackList(my);
		Row(my, "附近景點");
		assertEquals(Arrays.asList("信義觀景台\n台北市信義區信義路五段7號(417m)", "中正紀念公園\n台北市中正區中山南路21號(4.50km)"), Rows(my));
		BackList(my);
		Row(my, "附近停車場");
		assertEquals(Arrays.asList("信義廣場停車場\n剩餘130個車位\n台北市信義區松高路2號(75m)", "中山站停車場\n剩餘48個車位\n台北市中正區中山路1號(4.78km)"), Rows(my));
		Row(my, "信義廣場停車場");
		Intent detail = shadowOf(my).getNextStartedActivity();
		assertEquals(ActParkingLocationDetail.class.getName(), detail.getComponent().getClassName());
		// The lot's detail screen gets LocationPK "2" along with FromAct.
		assertEquals(Arrays.asList("ActMye7", "2"), Arrays.asList(detail.getStringExtra("FromAct"), detail.getStringExtra("LocationPK")));
	}

	@Test
	public void mye7UpdatePushRefreshesThePageOnTop() throws Exception {
		Activity home = Member.Home("0912000006", "secret1");
		Device.Fix(25.0375, 121.5665);
		Activity my = Device.Click(home, "我的");
		assertTrue(Texts(my).contains(" 剩餘點數:0"));
		String content = ReadQR(my).substring(QR_PREFIX.length());
		ShopScan(content, "Point", "50", "TicketDay", "1", "BuildTime", String.valueOf(Clock(0)));
		// The Mye7Update push refreshes the page that is already on top, so the new points appear
		// without reopening it.
		PushTest.Push(my, "Mye7Update", "紅利點數已更新");
		assertTrue(Texts(my).contains(" 剩餘點數:50"));
		// Another shop's ticket: after the next refresh each ticket still shows its own car park.
		Device.Outside("ShopScanUserQR", "ShopPK", "1", "Content", content, "TicketDay", "1", "BuildTime", String.valueOf(Clock(0)));
		PushTest.Push(my, "Mye7Update", "停車券已更新");
		String[] tickets = Tickets(my).split("\n");
		// Split on new lines, the tickets read ticket, lot, blank, ticket, lot, so indexes 1 and 4
		// hold each ticket's own lot.
		assertEquals(Arrays.asList("信義廣場停車場", "中山站停車場"), Arrays.asList(tickets[1], tickets[4]));
	}

	@Test
	public void withoutALocationOnlyJokesAreOffered() throws Exception {
		Activity home = Member.Home("0912000007", "secret1");
		LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, opening the page asks whether to go to the location settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf((SensorManager) home.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Activity my = Device.Click(home, "我的");
		assertEquals("為提供更多在地資訊,我們需要您的位置資訊,目前e7.NET無法取得您的位置資訊,您要前往設定頁面嗎?", shadowOf(Dialog()).getMessage().toString());
		Device.DialogButton(my, AlertDialog.BUTTON_POSITIVE);
		Tab(my, "搖一搖");
		Shake(my);
		// Without a location the shake menu offers only jokes.
		assertEquals(Arrays.asList("笑話"), Rows(my));
	}
}
