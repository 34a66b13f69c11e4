package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarLiveTest {
	/** Adds a plate on the car management screen, then goes back. */
	private static Activity AddPlate(Activity manage, String Plate) throws Exception {
		Device.Click(manage, "新增車號");
		Device.DialogType(Plate);
		Device.DialogButton(manage, AlertDialog.BUTTON_NEGATIVE);
		return Device.Click(manage, "返回");
	}

	/** From the parking menu to the live view, through the notice shown to members who are not VIP. */
	private static Activity Live(Activity helper) throws Exception {
		Device.Click(helper, "愛車直播");
		return Device.DialogButton(helper, AlertDialog.BUTTON_POSITIVE);
	}

	/** A new member opens the live view: with no plate it offers the car management screen. */
	private static Activity LiveWithPlate(String Tel, String Plate) throws Exception {
		Activity live = Live(Device.Click(Member.Home(Tel, "secret8"), "停車幫手"));
		Member.AssertDialog("您尚未綁定任何車號,無法使用此服務,請先至車號編輯頁面新增車號!");
		return AddPlate(Device.DialogButton(live, AlertDialog.BUTTON_NEGATIVE), Plate);
	}

	/** The camera's side: how many streams of the camera are open, once that settles to the expected count. */
	private static int Viewers(int VSID, int Expected) throws Exception {
		int viewers = -1;
		for (int i = 0; i < 50 && viewers != Expected; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			viewers = Integer.parseInt(Device.Outside("CameraViewers", "VSID", String.valueOf(VSID)).replaceAll("\\D", ""));
		}
		return viewers;
	}

	@Test
	public void liveViewOfTheParkedCar() throws Exception {
		Activity live = LiveWithPlate("0908000001", "AKA-5678");
		// The live view waiting behind the car management screen takes its replies for no failure of its own.
		assertFalse(ShadowToast.showedToast("系統維護中,請稍後再試!"));
		assertEquals("中山站停車場\n車位號碼:B2-037\n樓層:B2\n區域:E", ((TextView) live.findViewById(R.id.txt_CarLive)).getText().toString());
		// The camera streams to the phone; Robolectric's legacy graphics cannot copy RGB_565 pixels, so the picture itself is not read.
		assertEquals(1, Viewers(101, 1));
		Activity helper = Device.Click(live, "返回");
		assertEquals(0, Viewers(101, 0));

		// Find my car offers the live view of a car parked where a camera is.
		Device.Fix(0, 0);
		Activity find = Device.Click(helper, "找車");
		find.findViewById(R.id.btn_photo).performClick();
		live = Device.DialogButton(find, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, Viewers(101, 1));
		Device.Click(live, "返回");
		assertEquals(0, Viewers(101, 0));
	}

	@Test
	public void noParkingDataNoPlateOrNoCameraShowWhy() throws Exception {
		Activity live = LiveWithPlate("0908000002", "NOP-0001");
		Member.AssertDialog("查無使用者停車資料!");
		Device.DialogButton(live, AlertDialog.BUTTON_POSITIVE);
		Activity helper = Device.Click(live, "返回");

		// The plate is deleted from another phone of the member's; this one still has HasCar 1.
		Device.OtherPhone("UserDeleteCarNo", "DeleteCarNo=NOP-0001");
		live = Live(helper);
		Member.AssertDialog("查無使用者綁定之車號!");
		Device.DialogButton(live, AlertDialog.BUTTON_POSITIVE);

		Activity home = Device.Click(Device.Click(live, "返回"), "返回");
		Activity more = AddPlate(Device.Click(Device.Click(home, "更多"), "車輛管理"), "RBD-2020");
		Live(Device.Click(Device.Click(more, "返回"), "停車幫手"));
		Member.AssertDialog("此車位尚未建置愛車監看!");
	}
}
