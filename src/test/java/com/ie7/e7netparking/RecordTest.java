package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	/** The backend's other clients (a shop's counter, a car park's exit, a pick-up kiosk, an e7Box locker) at work for the member. */
	private static void Outside(String Page, String... KeysAndValues) throws Exception {
		assertEquals("{\"Flag\": \"T\"}", Device.Outside(Page, KeysAndValues));
	}

	/** Taps a tab (Robolectric's TabHost draws no tab views: a tap comes down to setCurrentTab). */
	private static void Tab(Activity record, String Tag) throws Exception {
		((TabHost) record.findViewById(android.R.id.tabhost)).setCurrentTabByTag(Tag);
		Device.Settle();
	}

	/** What the tab shows: each row of its list as title|text, or its texts; times written as T. */
	private static List<String> Rows(Activity record) {
		List<String> rows = new ArrayList<String>();
		Collect(record.findViewById(R.id.realtabcontent), rows);
		return rows;
	}

	private static void Collect(View view, List<String> rows) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				String text = ((TextView) row.findViewById(android.R.id.text1)).getText() + "|" + ((TextView) row.findViewById(android.R.id.text2)).getText();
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
		ListView list = (ListView) Find(record.findViewById(R.id.realtabcontent));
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
		String tel = "0910000001";
		Activity home = Member.Home(tel, "secret10");
		Outside("ShopCounter", "UserID", tel, "ShopPK", "1", "Point", "30", "TicketDay", "1");
		Outside("ShopCounter", "UserID", tel, "ShopPK", "2", "Point", "-10");
		Outside("LotExit", "UserID", tel, "LocationPK", "1");
		Outside("PickupKiosk", "UserID", tel, "KioskPK", "1", "Status", "2", "ChildBirthday", "2018-05-01");
		Outside("LockerBox", "UserID", tel, "BoxPK", "1", "LockerName", "B02", "UseType", "store");
		Activity record = Device.Click(home, "紀錄");
		assertEquals(Arrays.asList("[點數折抵]-10點|剩餘點數:20點\n來源商店:信義書店\nT", "[消費集點]+30點|剩餘點數:30點\n來源商店:中山咖啡\nT"), Rows(record));
		Tab(record, "ParkingTicket");
		assertEquals(Arrays.asList("[1日卷]中山咖啡|共使用1次\n有效停車場:中山站停車場\nT~T"), Rows(record));
		Tab(record, "Coupon");
		assertEquals(Arrays.asList("無使用資訊"), Rows(record));
		Tab(record, "Pickup");
		assertEquals(Arrays.asList("[已接走]中山國小接送站|小朋友生日:2018-05-01\n通知時間:T"), Rows(record));
		Tab(record, "e7Box");
		assertEquals(Arrays.asList("[寄放]信義e7Box - B02|冷藏大型,信義廣場停車場\n時間:T"), Rows(record));
	}

	@Test
	public void aParkingTicketListsItsUseTimes() throws Exception {
		String tel = "0910000002";
		Activity home = Member.Home(tel, "secret10");
		Outside("ShopCounter", "UserID", tel, "ShopPK", "1", "TicketDay", "1");
		Outside("LotExit", "UserID", tel, "LocationPK", "1");
		Outside("LotExit", "UserID", tel, "LocationPK", "1");
		Outside("ShopCounter", "UserID", tel, "ShopPK", "1", "TicketDay", "3");
		Activity record = Device.Click(home, "紀錄");
		Tab(record, "ParkingTicket");
		TapRow(record, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String times = Arrays.toString(shadowOf(dialog).getItems()).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "T");
		assertEquals(Arrays.asList("停車券使用時間", "[T, T]"), Arrays.asList(shadowOf(dialog).getTitle().toString(), times));
		TapRow(record, 0);
		Member.AssertDialog("本停車券無使用紀錄!");
	}
}
