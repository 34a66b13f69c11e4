/*
 * Drives the account screens through Robolectric: sign-up and its form checks, SMS verification,
 * login, logout, the forgotten-password quiz, the loading screen's checks and the home menu.
 * Member and Device do the typing, tapping, dialog handling and SMS delivery; the tests read the
 * app's preferences and dialogs back to check what each step left behind. Each test signs up its
 * own phone number, since a number can register only once. Session expiry and temporary-password
 * expiry are reached by asking the server to move its clock on, not by waiting.
 */
package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * The app's own preferences file, where the session, UserID, UserPwd and DeviceID are kept.
	 */
	private static SharedPreferences Prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
	}

	/**
	 * Fills both login fields and taps 登入; the result is whatever screen that tap leads to, which
	 * stays the login screen when the app refuses the login with a toast.
	 */
	private static Activity LogIn(Activity login, String tel, String pwd) throws Exception {
		Member.Type(login, R.id.edit_UserID, tel);
		Member.Type(login, R.id.edit_UserPwd, pwd);
		return Device.Click(login, "登入");
	}

	@Test
	public void signUpVerifyBySmsAndLogIn() throws Exception {
		Activity home = Member.Home("0911000001", "secret1");
		assertEquals(ActMain.class, home.getClass());
		// A completed sign-up and login leave the mobile number saved as UserID.
		assertEquals("0911000001", Prefs().getString("UserID", ""));
	}

	/** Before Android 13 the screens take the app's replies through its signature permission. */
	@Test
	public void signUpAndLogInOnAPhoneBeforeAndroid13() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// The SDK level is a static field, so it is set by reflection and put back in finally;
		// without the restore every later test in the same JVM would run as KitKat.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
		try {
			assertEquals(ActMain.class, Member.Home("0911000019", "secret1").getClass());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void signUpFormChecksEachRuleBeforeSending() throws Exception {
		Activity reg = Device.Click(Member.Start(), "註冊");
		// Each row breaks exactly one rule and expects the form to stay on ActReg with that rule's
		// toast; the rows share one screen, so every field is overwritten on each pass.
		String[][] cases = { // password, confirmation, mobile, terms ticked, toast
				{"", "", "0911000002", "T", "請填入密碼!"}, {"secret", "", "0911000002", "T", "請填入密碼確認!"},
				{"secret", "secret", "", "T", "請填入手機號碼!"}, {"short", "short", "0911000002", "T", "密碼長度不足!"},
				{"secret", "secret", "0911000002", "F", "請先勾選\"我已閱讀並同意\""},
				{"secret", "secret", "091100000", "T", "手機號碼長度需為10碼,請重新輸入再試!"},
				{"secret", "secret", "0811000002", "T", "手機號碼需為09..開頭,請重新輸入!"},
				{"secret", "secret2", "0911000002", "T", "密碼與密碼確認不相符!"}};
		for (String[] c : cases) {
			Member.Type(reg, R.id.edit_Pwd, c[0]);
			Member.Type(reg, R.id.edit_PwdConfirm, c[1]);
			Member.Type(reg, R.id.edit_Mobile, c[2]);
			((CheckBox) reg.findViewById(R.id.check_Read)).setChecked(c[3].equals("T"));
			assertEquals(ActReg.class, Device.Click(reg, "註冊").getClass());
			assertEquals(c[4], Device.Toast());
		}
		// After the last row, a password mismatch, the password field has been emptied.
		assertEquals("", ((EditText) reg.findViewById(R.id.edit_Pwd)).getText().toString());
	}

	@Test
	public void aNumberSignsUpOnlyOnce() throws Exception {
		Member.SignUp("0911000003", "secret1");
		// The second sign-up with the same number is refused and the form stays on ActReg.
		assertEquals(ActReg.class, Member.SignUp("0911000003", "secret1").getClass());
		assertEquals("註冊失敗,該手機號碼已存在!", Device.Toast());
	}

	/** Taps the view that shows the text and turns the phone before the reply comes, then lets the app work. */
	private static Activity TapAndTurn(Activity activity, String text) throws Exception {
		// The tap queues the request; turning recreates the screen before Settle lets the reply
		// arrive, so the reply must reach the new instance.
		Device.Find(activity.getWindow().getDecorView(), text).performClick();
		Activity turned = Device.Turn(activity);
		Device.Settle();
		return Device.Follow(turned);
	}

	@Test
	public void signUpSmsCheckAndLoginGoOnWhenThePhoneTurnsBeforeTheReply() throws Exception {
		Activity reg = Device.Click(Member.Start(), "註冊");
		Member.Type(reg, R.id.edit_Mobile, "0911000010");
		Member.Type(reg, R.id.edit_Pwd, "secret1");
		Member.Type(reg, R.id.edit_PwdConfirm, "secret1");
		((CheckBox) reg.findViewById(R.id.check_Read)).setChecked(true);
		Activity wait = TapAndTurn(reg, "註冊");
		assertEquals(ActRegWait.class, wait.getClass());
		// The waiting screen carried the mobile number across the turn.
		assertEquals("0911000010", ((TextView) wait.findViewById(R.id.txt_RegTel)).getText().toString());
		Device.ReceiveSms(Member.Sms("0911000010"));
		wait = TapAndTurn(wait, "確認");
		Member.AssertDialog("簡訊認證成功,系統將為您自動登入!");
		// The positive button of the success dialog leads on to the home screen, and 登出 there
		// gives the login screen.
		Activity login = Device.Click(Device.DialogButton(wait, AlertDialog.BUTTON_POSITIVE), "登出");
		Member.Type(login, R.id.edit_UserID, "0911000010");
		Member.Type(login, R.id.edit_UserPwd, "secret1");
		assertEquals(ActMain.class, TapAndTurn(login, "登入").getClass());
	}

	@Test
	public void wrongSmsCodeIsRefusedAndTheCodeCanBeSentAgainAfterTheCountdown() throws Exception {
		Activity wait = Member.SignUp("0911000004", "secret1");
		Button resend = (Button) wait.findViewById(R.id.btn_Resend);
		// Right after sign-up the resend button counts down from 59.
		assertEquals("重傳認證碼(59)", resend.getText().toString());
		// Characters 18 to 24 of the SMS hold the six-digit code, as the later field check
		// confirms; the typed code is whichever of 000000 and 111111 differs from it, so it is
		// always wrong.
		Member.Type(wait, R.id.edit_ValidNum, "000000".equals(Member.Sms("0911000004").substring(18, 24)) ? "111111" : "000000");
		Device.Click(wait, "確認");
		assertEquals("認證失敗,請重新輸入認證碼!", Device.Toast());
		// Runs the main looper's clock 61 seconds forward, past the countdown, so the button's
		// label drops its number and it can be tapped again.
		ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("重傳認證碼", resend.getText().toString());
		Device.Click(wait, "重傳認證碼");
		Device.ReceiveSms(Member.Sms("0911000004"));
		// Receiving the SMS fills the code field with those same six characters.
		assertEquals(Member.Sms("0911000004").substring(18, 24), ((EditText) wait.findViewById(R.id.edit_ValidNum)).getText().toString());
		Device.Click(wait, "確認");
		assertEquals(ActMain.class, Device.DialogButton(wait, AlertDialog.BUTTON_POSITIVE).getClass());
	}

	@Test
	public void loginAnswersEachFlagAndSavedCredentialsLogInAgain() throws Exception {
		Activity home = Member.Home("0911000005", "secret1");
		// Starting the app again with a live session lands on ActMain directly.
		assertEquals(ActMain.class, Member.Start().getClass());
		Activity login = Device.Click(home, "登出");
		assertEquals(ActLogin.class, login.getClass());
		// The default "x" makes a missing key fail too: logging out must leave UserPwd present but
		// empty.
		assertEquals("", Prefs().getString("UserPwd", "x"));
		LogIn(login, "0911000005", "wrong1");
		assertEquals("密碼錯誤!", Device.Toast());
		LogIn(login, "0911999999", "secret1");
		assertEquals("帳號不存在!", Device.Toast());
		assertEquals(ActMain.class, LogIn(login, "0911000005", "secret1").getClass());
	}

	@Test
	public void forgottenPasswordQuizGivesATemporaryPasswordValidForAnHour() throws Exception {
		// One second earlier than now, so a sign-up time written within the same second still
		// counts as recent.
		long start = System.currentTimeMillis() / 1000 - 1;
		Activity login = Device.Click(Member.Home("0911000006", "secret1"), "登出");
		Device.Click(login, "忘記密碼");
		Device.DialogType("0911000006");
		Device.DialogButton(login, AlertDialog.BUTTON_NEGATIVE);
		Device.DialogButton(login, AlertDialog.BUTTON_NEGATIVE);
		// The device id is one of the quiz's right answers.
		String device = Prefs().getString("DeviceID", "");
		for (int quiz = 0; quiz < 5; quiz++) {
			CharSequence[] items = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems();
			int pick = -1;
			for (int i = 0; i < items.length; i++) {
				String item = items[i].toString();
				// Accepted answers are the phone number, this device's id, 無 or a time no earlier
				// than start; the last matching item wins, and pick stays -1 when none matches.
				if (item.equals("0911000006") || item.equals(device) || item.equals("無") || Recent(item, start)) pick = i;
			}
			Device.DialogItem(login, pick);
		}
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// The temporary password is the text between the message prefix and its first line break.
		String temp = message.substring("您的臨時密碼為:".length(), message.indexOf('\n'));
		Device.DialogButton(login, AlertDialog.BUTTON_POSITIVE);
		LogIn(login, "0911000006", temp);
		Member.AssertDialog("您目前是使用忘記密碼所申請之隨機密碼登入,請盡速至「更多」中的「密碼修改」重新設定您的密碼!");
		login = Device.Click(Device.DialogButton(login, AlertDialog.BUTTON_POSITIVE), "登出");
		// Moves the server's clock on by 3700 seconds, just past the hour the temporary password
		// lasts.
		new URL("http://app.service.example/stand-in/clock?advance=3700").openStream().close();
		LogIn(login, "0911000006", temp);
		assertEquals("您申請之隨機密碼已過期,請重新申請!", Device.Toast());
	}

	/**
	 * True only for a yyyy-MM-dd HH:mm:ss item, read in the default time zone, at or after start;
	 * any other text gives false.
	 */
	private static boolean Recent(String item, long start) {
		try {
			long t = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item).getTime() / 1000;
			return t >= start;
		} catch (java.text.ParseException e) {
			return false;
		}
	}

	@Test
	public void loadingOffersAnUpdateAndSendsTheUnverifiedBackToTheSmsCheck() throws Exception {
		// Lowering the installed version name to 0.9 makes the loading screen see 1.0 as newer and
		// offer the update.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.ie7.e7netparking").versionName = "0.9";
		Activity loading = Member.Home("0911000007", "secret1");
		assertEquals(ActLoading.class, loading.getClass());
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("您目前的版本是:V0.9,目前已有更新版本:1.0"));
		// Declining the update leaves the loading screen, and 登出 logs out for the next account.
		Device.Click(Device.DialogButton(loading, AlertDialog.BUTTON_NEGATIVE), "登出");

		// This number signs up but never enters its SMS code, so its login is unverified.
		Member.SignUp("0911000008", "secret1");
		Activity login = Member.Start();
		loading = LogIn(login, "0911000008", "secret1");
		Member.AssertDialog("您尚未通過簡訊認證,系統將跳轉至認證介面!");
		Activity wait = Device.DialogButton(loading, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ActRegWait.class, wait.getClass());
		Device.ReceiveSms(Member.Sms("0911000008"));
		Device.Click(wait, "確認");
		loading = Device.DialogButton(wait, AlertDialog.BUTTON_POSITIVE);
		// The loading screen shows its dialog again, the version still being 0.9 in this test;
		// declining it reaches ActMain.
		assertEquals(ActMain.class, Device.DialogButton(loading, AlertDialog.BUTTON_NEGATIVE).getClass());
	}

	@Test
	public void loadingLeftAndReturnedToStillFollowsTheAccountCheck() throws Exception {
		Member.SignUp("0911000011", "secret1");
		Activity loading = LogIn(Member.Start(), "0911000011", "secret1");
		// Leaving and coming back before the reply must still show the unverified dialog once the
		// reply lands.
		Device.Return(loading);
		Member.AssertDialog("您尚未通過簡訊認證,系統將跳轉至認證介面!");
		assertEquals(ActRegWait.class, Device.DialogButton(loading, AlertDialog.BUTTON_POSITIVE).getClass());

		// Left before the reply comes, and again once the reply has found the session expired.
		new URL("http://app.service.example/stand-in/clock?advance=90000").openStream().close();
		// A loading screen built directly, 90000 seconds after the login, so the session the
		// server checks has expired.
		ActivityController<ActLoading> early = Robolectric.buildActivity(ActLoading.class).setup();
		early.pause().stop().restart().start().resume();
		Device.Settle();
		early.pause().stop().restart().start().resume();
		Member.AssertDialog("您尚未登入或登入資訊已過期,請重新登入!");
		// Only the dialog appears; the screen starts no other activity by itself.
		assertNull(shadowOf(early.get()).getNextStartedActivity());
	}

	@Test
	public void loadingSendsAnAccountThatIsNoParkingMemberToSignUp() throws Exception {
		// This account exists but is not a parking member, so login sends it to ActReg.
		assertEquals(ActReg.class, LogIn(Member.Start(), "0900000002", "shop0002").getClass());
		assertEquals("您並非停車會員,請先註冊!", Device.Toast());
	}

	@Test
	public void homeMenuOpensEachScreenAndItsLinks() throws Exception {
		Activity home = Member.Home("0911000009", "secret1");
		String[] buttons = {"優惠好康", "停車幫手", "我的", "紀錄", "更多"};
		Class<?>[] screens = {TmpBenefit.class, TmpParkingHelper.class, ActMye7.class, ActRecord.class, ActMore.class};
		for (int i = 0; i < buttons.length; i++) {
			// Each pass starts the app again, which with a live session opens ActMain, and taps
			// one menu button from there.
			assertEquals(screens[i], Device.Click(Member.Start(), buttons[i]).getClass());
		}
		home = Member.Start();
		Device.Click(home, "購物");
		Member.AssertDialog("本功能尚未開放,敬請期待!");
		Device.Click(home, "Email");
		// Email hands the mail intent to the system chooser rather than a fixed app.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Device.Click(home, "Facebook");
		assertEquals("https://www.facebook.com/pages/ExamplePage/100000000000000", shadowOf(home).getNextStartedActivity().getDataString());
	}
}
