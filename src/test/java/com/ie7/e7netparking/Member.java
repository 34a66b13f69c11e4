package com.ie7.e7netparking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A user of the app: signs up from the app's start as a person would, with the stand-in's SMS. */
public class Member {
	/** Starts the app from its launcher entry. */
	public static Activity Start() throws Exception {
		Device.StartStandIn();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ie7.e7netparking");
		return Device.Launch(launch);
	}

	/** Signs up with a new number and lands on the SMS check screen. */
	public static Activity SignUp(String Tel, String Pwd) throws Exception {
		Activity reg = Device.Click(Start(), "註冊");
		Type(reg, R.id.edit_Mobile, Tel);
		Type(reg, R.id.edit_Pwd, Pwd);
		Type(reg, R.id.edit_PwdConfirm, Pwd);
		((CheckBox) reg.findViewById(R.id.check_Read)).setChecked(true);
		return Device.Click(reg, "註冊");
	}

	/** Signs up, lets the phone receive the SMS, confirms and logs in: ends on the home menu. */
	public static Activity Home(String Tel, String Pwd) throws Exception {
		Activity wait = SignUp(Tel, Pwd);
		Device.ReceiveSms(Sms(Tel));
		Device.Click(wait, "確認");
		return Device.DialogButton(wait, AlertDialog.BUTTON_POSITIVE);
	}

	public static void Type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The last SMS that the stand-in sent to the number (the carrier's side). */
	public static String Sms(String Tel) throws Exception {
		try (InputStream in = new URL("http://app.service.example/stand-in/sms/" + Tel).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toString("UTF-8");
		}
	}

	public static void AssertDialog(String message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
	}
}
