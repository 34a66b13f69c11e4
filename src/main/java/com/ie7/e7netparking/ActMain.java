/*
 * Main menu screen shown after login. onCreate loads the session, device, unread-count and user
 * values from the private "Preferences.pref" store, registers MessageReceiver for the app's
 * message broadcast, hands its class and extras to Functions.VisitAct, and picks a background from
 * the unread count. Most menu handlers start another activity and then finish this one. Logout can
 * be reached from a button or from two back presses within two seconds, and it clears the stored
 * session and password before opening ActLogin.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ActMain extends Activity {

	private LinearLayout Layout_Main;
	private String Session;
	private String DeviceID;
	/**
	 * Read once in onCreate and used only by ViewSet to choose the background.
	 */
	private int UnreadNum;
	private String BindLocation;
	private int Auth;
	private int UserType;
	private MessageReceiver receiver;
	/**
	 * Static, so it is shared by every instance of this screen. The first back press sets it, and
	 * the timer task resets it after 2000 ms.
	 */
	private static Boolean isExit = false;
	/**
	 * Holds the timer of the latest pending reset, so the next first press can cancel it before
	 * creating a new one.
	 */
	private static Timer tExit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_main);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// inside the app reach it. Older releases lack that flag and instead accept only senders
		// holding Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		// These three values are stored as strings and must hold decimal integers.
		// Integer.parseInt throws NumberFormatException for anything else, including the empty
		// default.
		UnreadNum = Integer.parseInt(Pref.getString("UnreadNum", ""));
		BindLocation = Pref.getString("BindLocation", "");
		Auth = Integer.parseInt(Pref.getString("Auth", ""));
		UserType = Integer.parseInt(Pref.getString("UserType", ""));
		// getExtras returns null when the launching intent carries no extras, and that null is
		// passed on to VisitAct unchanged.
		Bundle bundle = this.getIntent().getExtras();
		Functions.VisitAct(getClass(), bundle);
		FindView();
		ViewSet();
	}

	private void FindView() {
		Layout_Main = (LinearLayout) findViewById(R.id.Layout_Main);
	}

	/**
	 * Maps the unread count to a background. For example, 2 selects layout_main_2 and 5 selects
	 * layout_main_more, while 0 or a negative count keeps the background from the layout file.
	 */
	private void ViewSet() {
		if (UnreadNum == 1) {
			Layout_Main.setBackgroundResource(R.drawable.layout_main_1);
		} else if (UnreadNum == 2) {
			Layout_Main.setBackgroundResource(R.drawable.layout_main_2);
		} else if (UnreadNum == 3) {
			Layout_Main.setBackgroundResource(R.drawable.layout_main_3);
		} else if (UnreadNum > 3) {
			Layout_Main.setBackgroundResource(R.drawable.layout_main_more);
		}
	}

	@Override
	public void onStart() {
		System.out.println("[onStart]");
		super.onStart();
	}

	@Override
	public synchronized void onPause() {
		System.out.println("[onPause]");
		super.onPause();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		System.out.println("[onResume]");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("[onRestart]");
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("[onStop]");
	}

	/**
	 * commit writes synchronously, so Logout's cleared keys are saved before ActLogin starts.
	 */
	private void WritePref(String Key, String Content) {
		SharedPreferences settings = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Key, Content);
		editor.commit();
	}

	public void onBenefit(View v) {
		Intent intent = new Intent();
		intent.setClass(ActMain.this, TmpBenefit.class);
		startActivity(intent);
		finish();
	}

	public void onLogout(View v) {
		Logout();
	}

	public void onParkingHelper(View v) {
		Intent intent = new Intent();
		intent.setClass(ActMain.this, TmpParkingHelper.class);
		startActivity(intent);
		finish();
	}

	public void onMore(View v) {
		Intent intent = new Intent();
		intent.setClass(ActMain.this, ActMore.class);
		startActivity(intent);
		finish();
	}

	public void onMye7(View v) {
		Intent intent = new Intent();
		intent.setClass(ActMain.this, ActMye7.class);
		startActivity(intent);
		finish();
	}

	public void onRecord(View v) {
		Intent intent = new Intent();
		intent.setClass(ActMain.this, ActRecord.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Only shows an information dialog; this handler neither navigates nor finishes the screen.
	 */
	public void onEC(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActMain.this);
		builder.setTitle("系統提示");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("本功能尚未開放,敬請期待!");
		builder.setPositiveButton("確認", null).show();
	}

	/**
	 * Back press at t=0 sets isExit, shows the warning toast and schedules the reset. A second
	 * press at t=1.5 s still sees isExit true and logs out. A second press at t=3 s finds the flag
	 * already cleared and warns again. Returning true consumes the key, so the default back
	 * handling never runs.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				// Cancelling the earlier Timer ends its background thread before a fresh one is
				// created.
				if (tExit != null){
					tExit.cancel();
				}
				tExit = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's own thread, not the UI thread.
						isExit = false;
					}
				};
				Toast.makeText(ActMain.this, "再點一次返回建將登出e7.NET!", Toast.LENGTH_SHORT).show();
				tExit.schedule(task, 2000);
			} else {
				Logout();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	//跳至EMail
	public void onMail(View v) {
		// The chooser lets the user pick a mail app, with the recipient pre-filled through
		// EXTRA_EMAIL. If no activity can handle the intent, ActivityNotFoundException is caught
		// and a toast asks the user to install a mail app.
		Intent intent = new Intent(Intent.ACTION_SEND);
		try {
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "service@parking.example" });
			startActivity(Intent.createChooser(intent, ""));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(ActMain.this, "請先安裝可開啟Email之APP", Toast.LENGTH_LONG).show();
		}
	}

	//跳至Facebook
	public void onFacebook(View v) {
		// Opens the page with whichever app handles ACTION_VIEW for the URI. When no such app
		// exists, the user is asked to install a browser.
		Uri uri = Uri.parse("https://www.facebook.com/pages/ExamplePage/100000000000000");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			try {
				Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(unrestrictedIntent);
			} catch (ActivityNotFoundException ex2) {
				Toast.makeText(getApplicationContext(), "請安裝可開啟網頁之APP", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Clears only Session and UserPwd; DeviceID and the other stored keys stay in preferences for
	 * the next login.
	 */
	private void Logout() {
		Intent intent = new Intent();
		intent.setClass(ActMain.this, ActLogin.class);
		WritePref("Session", "");
		WritePref("UserPwd", "");
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate, so this destroyed screen stops receiving
		// broadcasts.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra makes getStringExtra return null, and the resulting exception lands
			// in the catch below, which only prints it.
			try {
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				// Only the result code "PostOK" counts as success; any other code shows the
				// network warning toast.
				if (ResultFlag.equals("PostOK")) {
					System.out.println("Recv:" + ResponsePage + " - " + Message);
					if (ResponsePage.equals("")) {

					}
				} else {
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
