/*
 * Robolectric tests of the record screen's five tabs, fed by scans that other backend clients make
 * of the member's session QR. Scan posts a form with the QR content from the app's preferences and
 * accepts either of two success shapes in the reply. Tab clicks the tab whose title matches. Rows
 * walks the visible views under the tab content and turns list rows into title|text strings with
 * their times masked, so the expected lists can be compared whatever the clock says. TapRow clicks
 * a row of the first list found, and the second test reads the dialog that click opens.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	/** The backend's other clients (a shop's counter, a car park's exit, a pick-up kiosk, an e7Box locker) scan the member's ID QR. */
	private static void Scan(String Page, String... KeysAndValues) throws Exception {
		// copyOf pads the key/value pairs with two nulls that become the Content pair, e.g.
		// ("LotExit", "LocationPK", "1") posts LocationPK=1 and Content=<QR>; callers must pass
		// pairs.
		String[] form = Arrays.copyOf(KeysAndValues, KeysAndValues.length + 2);
		form[form.length - 2] = "Content";
		form[form.length - 1] = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).getString("EncodedSessionQRContent", "");
		String reply = Device.Outside(Page, form);
		// A reply passes if it has either StatusCode 1 or Flag T, and on failure the message shows
		// the whole reply.
		assertTrue(reply, reply.contains("\"StatusCode\": 1") || reply.contains("\"Flag\": \"T\""));
	}

	/** Taps the tab that shows the label. */
	private static void Tab(Activity record, String Label) throws Exception {
		TabWidget tabs = (TabWidget) record.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			// The loop does not stop at a match; if no title matches, nothing is clicked and Rows
			// keeps showing the current tab.
			if (title.getText().toString().equals(Label)) tabs.getChildTabViewAt(i).performClick();
		}
		Device.Settle();
	}

	/** What the tab shows: each row of its list as title|text, or its texts; times written as T. */
	private static List<String> Rows(Activity record) {
		List<String> rows = new ArrayList<String>();
		Collect(record.findViewById(R.id.realtabcontent), rows);
		return rows;
	}

	private static void Collect(View view, List<String> rows) {
		// Hidden views are skipped along with all their children, so the content of tabs that are
		// not selected adds no rows.
		if (view.getVisibility() != View.VISIBLE) return;
		// ListView must be tested before ViewGroup because it is one, and its child views are only
		// the rows on screen.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// getView with a null convert view builds each row fresh from the adapter, so rows
				// beyond the screen are read too.
				View row = list.getAdapter().getView(i, null, list);
				String text = ((TextView) row.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) row.findViewById(android.R.id.text2)).getText();
				// Only date plus hours and minutes become T; a bare date such as the birthday
				// 2018-05-01 is kept, and a validity range becomes T~T.
				rows.add(text.replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d", "T"));
			}
		} else if (view instanceof TextView) {
			rows.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) Collect(((ViewGroup) view).getChildAt(i), rows);
		}
	}

	/** Taps a row of the tab's list. */
	private static void TapRow(Activity record, int Position) throws Exception {
		// Find returns the first ListView in depth-first order, or null if the tree has none.
		ListView list = (ListView) Find(record.findViewById(R.id.realtabcontent));
		// The freshly built row is passed as the clicked view, and the position doubles as the row
		// id.
		list.performItemClick(list.getAdapter().getView(Position, null, list), Position, Position);
		Device.Settle();
	}

	private static View Find(View view) {
		if (view instanceof ListView) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = Find(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void recordsShowInFiveTabs() throws Exception {
		Activity home = Member.Home("0910000001", "secret10");
		// Shop 1 adds 30 points and a one-day ticket, and shop 2 then takes 10, so the first tab
		// lists the newer entry first with 30 - 10 = 20 points left.
		Scan("ShopScanUserQR", "ShopPK", "1", "Point", "30", "TicketDay", "1");
		Scan("ShopScanUserQR", "ShopPK", "2", "Point", "-10");
		Scan("LotExit", "LocationPK", "1");
		Scan("PickupKiosk", "KioskPK", "1", "Status", "2", "ChildBirthday", "2018-05-01");
		Scan("LockerBox", "BoxPK", "1", "LockerName", "B02", "UseType", "store");
		Activity record = Device.Click(home, "紀錄");
		assertEquals(Arrays.asList("[點數折抵]-10點|剩餘點數:20點\n來源商店:信義書店\nT", "[消費集點]+30點|剩餘點數:30點\n來源商店:中山咖啡\nT"), Rows(record));
		Tab(record, "停車卷");
		assertEquals(Arrays.asList("[1日卷]中山咖啡|共使用1次\n有效停車場:中山站停車場\nT~T"), Rows(record));
		Tab(record, "優惠訊息");
		// This tab shows no list, only a text view, so Rows yields that one text.
		assertEquals(Arrays.asList("無使用資訊"), Rows(record));
		Tab(record, "親子接送");
		assertEquals(Arrays.asList("[已接走]中山國小接送站|小朋友生日:2018-05-01\n通知時間:T"), Rows(record));
		Tab(record, "e7Box");
		assertEquals(Arrays.asList("[寄放]信義e7Box - B02|冷藏大型,信義廣場停車場\n時間:T"), Rows(record));
	}

	@Test
	public void aParkingTicketListsItsUseTimes() throws Exception {
		Activity home = Member.Home("0910000002", "secret10");
		// The one-day ticket is used at two lot exits and then a three-day ticket is added, so the
		// newer, unused ticket is row 0 and the used one is row 1.
		Scan("ShopScanUserQR", "ShopPK", "1", "TicketDay", "1");
		Scan("LotExit", "LocationPK", "1");
		Scan("LotExit", "LocationPK", "1");
		Scan("ShopScanUserQR", "ShopPK", "1", "TicketDay", "3");
		Activity record = Device.Click(home, "紀錄");
		Tab(record, "停車卷");
		TapRow(record, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The times in this dialog include seconds, so this pattern is longer than the one in
		// Collect.
		String times = Arrays.toString(shadowOf(dialog).getItems()).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "T");
		assertEquals(Arrays.asList("停車券使用時間", "[T, T]"), Arrays.asList(shadowOf(dialog).getTitle().toString(), times));
		TapRow(record, 0);
		Member.AssertDialog("本停車券無使用紀錄!");
	}
}
