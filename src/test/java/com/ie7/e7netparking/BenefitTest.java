package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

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
}
