/*
 * Robolectric tests of the member's settings reached from the home screen's more menu: the
 * password change, the about, car and logout entries, the profile form, the feedback form and an
 * expired session. The password change runs as a chain of input dialogs (old password, new one,
 * confirmation), each driven by Dialog, which types into the latest dialog and presses a button.
 * Each answer from the backend is checked through the dialog or toast that follows it. One case
 * turns the phone while a check is still pending, to show that the reply reaches the recreated
 * screen.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static Activity Dialog(Activity activity, String input, int button) throws Exception {
		Device.DialogType(input);
		// Returns whatever activity Device.DialogButton reports after the press, which the tests
		// ignore except on logout.
		return Device.DialogButton(activity, button);
	}

	@Test
	public void passwordChangeNeedsTheOldOneAndTheNewOneLogsIn() throws Exception {
		Activity more = Device.Click(Member.Home("0914000001", "secret1"), "更多");
		Device.Click(more, "密碼更新");
		Dialog(more, "wrong1", AlertDialog.BUTTON_NEGATIVE);
		Member.AssertDialog("舊密碼錯誤!");
		Device.Click(more, "密碼更新");
		// Old password, new password and a differing confirmation are entered in that order; the
		// mismatch ends in a toast, not a dialog.
		Dialog(more, "secret1", AlertDialog.BUTTON_NEGATIVE);
		Dialog(more, "newpass", AlertDialog.BUTTON_NEGATIVE);
		Dialog(more, "newpas2", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("新密碼與新密碼確認不符合!", Device.Toast());
		Device.Click(more, "密碼更新");
		// The phone turns before the old password's check comes back.
		Device.DialogType("secret1");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		more = Device.Turn(more);
		Device.Settle();
		assertEquals("請輸入新密碼", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		Dialog(more, "newpass", AlertDialog.BUTTON_NEGATIVE);
		Dialog(more, "newpass", AlertDialog.BUTTON_NEGATIVE);
		Member.AssertDialog("新密碼更新成功!");
		// A fresh start must go straight to ActMain, so the stored login still works after the
		// change.
		assertEquals(ActMain.class, Member.Start().getClass());
	}

	@Test
	public void aboutShowsTheVersionAndLogoutAsksFirst() throws Exception {
		Activity more = Device.Click(Member.Home("0914000002", "secret1"), "更多");
		Device.Click(more, "版本與聯絡資訊");
		assertEquals("e7.NET V1.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(ActCarManage.class, Device.Click(more, "車輛管理").getClass());
		// The test returns to the more menu through a fresh start rather than going back from car
		// management.
		more = Device.Click(Member.Start(), "更多");
		Device.Click(more, "登出");
		// On the logout question the negative button is the one that confirms, leading to
		// ActLogin, and a later start stays at login.
		assertEquals(ActLogin.class, Device.DialogButton(more, AlertDialog.BUTTON_NEGATIVE).getClass());
		assertEquals(ActLogin.class, Member.Start().getClass());
	}

	@Test
	public void profileIsSavedAndReadBack() throws Exception {
		Activity profile = Device.Click(Device.Click(Member.Home("0914000003", "secret1"), "更多"), "資料維護");
		assertEquals("0914000003", ((TextView) profile.findViewById(R.id.txt_Tel)).getText().toString());
		Member.Type(profile, R.id.edit_Name, "王小明");
		Member.Type(profile, R.id.edit_Mail, "ming@mail.example");
		((RadioButton) profile.findViewById(R.id.input_Gender_F)).setChecked(true);
		profile.findViewById(R.id.txt_Birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so month 2 is March and the field then shows
		// 1990-3-5, with no zero padding.
		picker.updateDate(1990, 2, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Device.Settle();
		assertEquals("1990-3-5", ((TextView) profile.findViewById(R.id.txt_Birthday)).getText().toString());
		Device.Click(profile, "更新");
		Member.AssertDialog("會員資料更新成功!");
		// The name and mail are emptied before the success dialog is confirmed; the asserts after
		// show that confirming refills every field, gender and birthday included, with the saved
		// values.
		Member.Type(profile, R.id.edit_Name, "");
		Member.Type(profile, R.id.edit_Mail, "");
		Device.DialogButton(profile, AlertDialog.BUTTON_POSITIVE);
		assertEquals("王小明", ((EditText) profile.findViewById(R.id.edit_Name)).getText().toString());
		assertEquals("ming@mail.example", ((EditText) profile.findViewById(R.id.edit_Mail)).getText().toString());
		assertEquals("1990-3-5", ((TextView) profile.findViewById(R.id.txt_Birthday)).getText().toString());
		assertTrue(((RadioButton) profile.findViewById(R.id.input_Gender_F)).isChecked());
	}

	@Test
	public void feedbackIsSentWithTheChosenTypeAndFunction() throws Exception {
		Activity advice = Device.Click(Device.Click(Member.Home("0914000004", "secret1"), "更多"), "意見調查");
		Device.Click(advice, "鼓勵");
		// Items count from zero, so index 2 is the third type, shown afterwards as 系統錯誤.
		Device.DialogItem(advice, 2);
		assertEquals("系統錯誤", ((TextView) advice.findViewById(R.id.txt_MailType)).getText().toString());
		advice.findViewById(R.id.txt_APPFunction).performClick();
		Device.DialogItem(advice, 1);
		assertEquals("優惠好康", ((TextView) advice.findViewById(R.id.txt_APPFunction)).getText().toString());
		Member.Type(advice, R.id.edit_Comment, "找車功能很好用");
		Device.Click(advice, "送出");
		Member.AssertDialog("您的寶貴意見已送出,系統將會自動返回前頁!");
	}

	@Test
	public void anExpiredSessionLeadsBackToLogin() throws Exception {
		Activity home = Member.Home("0914000005", "secret1");
		// Fetching the clock address with advance=90000 comes before the next backend call, which
		// the test expects to be answered as an expired session.
		new URL("http://app.service.example/stand-in/clock?advance=90000").openStream().close();
		Activity profile = Device.Click(Device.Click(home, "更多"), "資料維護");
		Member.AssertDialog("您尚未登入或登入資訊已過期,請重新登入!");
		assertEquals(ActLogin.class, Device.DialogButton(profile, AlertDialog.BUTTON_POSITIVE).getClass());
	}
}
