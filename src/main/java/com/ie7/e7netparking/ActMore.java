/*
 * Settings screen that opens ActDataMaintain, ActCarManage and ActAdvice, shows an about dialog,
 * logs out, and runs a multi-step password change. The password change alternates between dialogs
 * and HTTPIntentService requests. The old password is posted as page UserPwdCheck, and a "T" reply
 * opens the new-password and confirmation dialogs. The new password is then posted as
 * UserPwdModify, and ShowPwdModifyResult handles that reply. Replies arrive as broadcasts to
 * MessageReceiver, which routes them by the Request_Page extra. TempNewPwd carries the new
 * password from posting to reply. Back navigation goes to the activity and extras given by
 * Functions.GetLastAct and GetLastBundle.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActMore extends Activity{

	private String Session;
	private String DeviceID;
	private MessageReceiver receiver;
	/**
	 * Shown by each post and dismissed when any message broadcast arrives.
	 */
	ProgressDialog LoadingDialog;
	private String Version;
	
	/**
	 * Set in PostPwdModify. On a "T" reply it is saved encrypted as UserPwd; on any other reply it
	 * is reset to empty.
	 */
	private String TempNewPwd = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_more);
		// Session and DeviceID are read only once, here, and sent unchanged with every request
		// this screen posts.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref",MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// Registered as not exported on API 33 and later; older releases limit senders to holders
		// of Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		// Used only as the title of the about dialog.
		Version = Functions.GetVersionInf(this);
		Bundle bundle = this.getIntent().getExtras();
		Functions.VisitAct(getClass(), bundle);
	}
	
	//資料維護
	public void onDataMaintain(View v){
		Intent intent = new Intent();
		intent.setClass(ActMore.this, ActDataMaintain.class);
		startActivity(intent);
		finish();
	}
	
	//車輛管理
	public void onCarManage(View v){
		Intent intent = new Intent();
		intent.setClass(ActMore.this, ActCarManage.class);
		Bundle bundle = new Bundle();
		// The extra FromAct set to "ActMore" is the only data sent with this launch.
		bundle.putString("FromAct", "ActMore");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	//意見調查
	public void onAdvice(View v){
		Intent intent = new Intent();
		intent.setClass(ActMore.this, ActAdvice.class);
		startActivity(intent);
		finish();
	}
	
	//版本與聯絡資訊
	public void onAbout(View v){
		TextView message = new TextView(this);
	    final SpannableString s = 
	    		new SpannableString("e7.NET團隊致力於開發完善功能的停車會員平台,若您有任何寶貴的意見或想與我們洽談合作,請與我們聯絡:service@parking.example\n或可拜訪我們的網站:http://www.parking.example/Web/index.php");
	    // Linkify.ALL turns the address and URL in the text into link spans. LinkMovementMethod is
	    // what lets taps reach those spans.
	    Linkify.addLinks(s, Linkify.ALL);
	    message.setText(s);
	    message.setLinkTextColor(Color.parseColor("#00BBFF"));
	    message.setMovementMethod(LinkMovementMethod.getInstance());
	    message.setTextColor(Color.WHITE);
	    message.setTextSize(18);
		AlertDialog.Builder builder = new AlertDialog.Builder(ActMore.this);
		builder.setTitle("e7.NET V"+Version);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(message);
		builder.setPositiveButton("確認", null).show();
	}
	
	//登出
	public void onLogout(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(ActMore.this);
		builder.setTitle("系統提示");
		builder.setMessage("您確定要登出嗎?");
		// The confirm action is bound to the negative button and cancel to the positive one, so
		// logout runs only from this negative listener.
		builder.setNegativeButton("確認", new DialogInterface.OnClickListener(){
		     @Override
		     public void onClick(DialogInterface dialog, int which) {
		    	Logout();
			 }
		  }
		).setPositiveButton("取消", null).show();
	}
	/**
	 * Clears Session and UserPwd, then opens ActLogin and finishes this screen.
	 */
	private void Logout(){
		Intent intent = new Intent();
		intent.setClass(ActMore.this, ActLogin.class);
		WritePref("Session", "");
		WritePref("UserPwd", "");
		startActivity(intent);
		finish();
	}
	
	/**
	 * commit saves synchronously, so the stored value is written before the following step runs.
	 */
	private void WritePref(String Key,String Content){
		SharedPreferences settings = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Key, Content);
		editor.commit();
	}
	
	/**
	 * Only "T" counts as success. Any other value counts as failure, including the empty string
	 * optString returns when ModifyOK is missing. On success the encrypted new password replaces
	 * UserPwd.
	 */
	private void ShowPwdModifyResult(String ModifyOK){
		if(ModifyOK.equals("T")){
    		WritePref("UserPwd", Functions.EncryptAES(TempNewPwd));
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("系統訊息");
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		builder.setMessage("新密碼更新成功!");
    		builder.setPositiveButton("確認", null).show();
    	}else{
    		TempNewPwd = "";
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("系統訊息");
    		builder.setIcon(android.R.drawable.ic_dialog_alert);
    		builder.setMessage("更新失敗,請稍候再試!");
    		builder.setPositiveButton("確認", null).show();
    	}
	}
	
	//密碼更新
	public void onPwdUpdate(View v){
		// Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD masks the typed characters.
		final EditText edit_InputPwd = new EditText(this);
		edit_InputPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | 
				  						  InputType.TYPE_CLASS_TEXT);
    	new AlertDialog.Builder(this).setTitle("請輸入舊密碼").setIcon(
    			android.R.drawable.ic_dialog_info).setView(edit_InputPwd).setNegativeButton("確定", 
    			new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			String InputPwd = edit_InputPwd.getText().toString();
    			// Whitespace-only input is rejected, but the untrimmed text is what gets posted.
    			if(InputPwd.trim().length()>0){
    				PostPwdCheck(InputPwd);
    			}else{
    				Toast.makeText(ActMore.this, "請輸入密碼!", Toast.LENGTH_LONG).show();
    			}
    		}
    	}).setPositiveButton("取消", null).show();
	}
	/**
	 * PostKey and PostData are parallel lists matched by index: Session, DeviceID, Pwd. "Page"
	 * names the request and comes back in the reply as Request_Page, which is how MessageReceiver
	 * routes it. The loading dialog stays up until a broadcast arrives.
	 */
	private void PostPwdCheck(String InputPwd){
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("Pwd");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(InputPwd);
		Intent intent = new Intent(ActMore.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserPwdCheck");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	
	/**
	 * "T" moves on to new-password entry. Anything else, including an empty value from a missing
	 * CheckOK, shows the wrong-old-password dialog.
	 */
	private void GetPwdCheckResult(String CheckOK){
		if(CheckOK.equals("T")){
			final EditText edit_InputPwd = new EditText(this);
			edit_InputPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | 
					  						  InputType.TYPE_CLASS_TEXT);
	    	new AlertDialog.Builder(this).setTitle("請輸入新密碼").setIcon(
	    			android.R.drawable.ic_dialog_info).setView(edit_InputPwd).setNegativeButton("確定", 
	    			new DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			String InputPwd = edit_InputPwd.getText().toString();
	    			if(InputPwd.trim().length()>0){
	    				NewPwdInputAgain(InputPwd);
	    			}else{
	    				Toast.makeText(ActMore.this, "請輸入新密碼!", Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}).setPositiveButton("取消", null).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("系統訊息");
    		builder.setIcon(android.R.drawable.ic_dialog_alert);
    		builder.setMessage("舊密碼錯誤!");
    		builder.setPositiveButton("確認", null).show();
		}
	}
	/**
	 * The captured first entry must equal the confirmation exactly, with no trimming. For example,
	 * "abc" and "abc " are rejected as a mismatch.
	 */
	private void NewPwdInputAgain(final String InputPwd){
		final EditText edit_InputPwd = new EditText(this);
		edit_InputPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | 
				  						  InputType.TYPE_CLASS_TEXT);
    	new AlertDialog.Builder(this).setTitle("新密碼確認").setIcon(
    			android.R.drawable.ic_dialog_info).setView(edit_InputPwd).setNegativeButton("確定", 
    			new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			String InputPwd2 = edit_InputPwd.getText().toString();
    			// An empty confirmation fails the equals test because the first entry was already
    			// checked to be non-blank.
    			if(InputPwd.trim().length()>0){
    				if(InputPwd.equals(InputPwd2)){
    					PostPwdModify(InputPwd);
    				}else{
    					Toast.makeText(ActMore.this, "新密碼與新密碼確認不符合!", Toast.LENGTH_LONG).show();
    				}
    			}else{
    				Toast.makeText(ActMore.this, "請輸入新密碼!", Toast.LENGTH_LONG).show();
    			}
    		}
    	}).setPositiveButton("取消", null).show();
	}
	/**
	 * TempNewPwd is stored before the request is sent, so the reply handler can save it.
	 */
	private void PostPwdModify(String InputPwd){
		TempNewPwd = InputPwd;
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("NewPwd");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(InputPwd);
		Intent intent = new Intent(ActMore.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserPwdModify");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	
	public void onBack(View v){
		ActMore.this.onBackPressed();
	}
	
	/**
	 * Replaces the default back handling: it starts the activity recorded by Functions, passes it
	 * the stored extras, and then finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(ActMore.this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiver!=null){
			// Balances the registration in onCreate.
			unregisterReceiver(receiver);
		}
	}
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Dismissed for every broadcast, including failures and replies to pages this
				// screen did not handle.
				if(LoadingDialog != null) LoadingDialog.dismiss();
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				if (ResultFlag.equals("PostOK")) {
					System.out.println("Recv:" + ResponsePage + " - " + Message);
					// Both pages share the same reply envelope. SessionFlag and Flag must both be
					// "T" for the result to be used; otherwise Functions.SessionTimeOut runs.
					// getString throws JSONException when a key is missing, which the catch below
					// reports as maintenance.
					if(ResponsePage.equals("UserPwdCheck")){
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						if(SessionFlag.equals("T")){
							if(Flag.equals("T")){
								// optString returns an empty string when CheckOK is absent, which
								// GetPwdCheckResult treats as a failed check.
								String CheckOK = Object.optString("CheckOK");
								GetPwdCheckResult(CheckOK);
							}else{
								Functions.SessionTimeOut(ActMore.this);
							}
						}else{
							Functions.SessionTimeOut(ActMore.this);
						}
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+
									SessionFlag+";SessionMsg:"+SessionMsg);
					}else if(ResponsePage.equals("UserPwdModify")){
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						if(SessionFlag.equals("T")){
							if(Flag.equals("T")){
								// An absent ModifyOK becomes an empty string, which
								// ShowPwdModifyResult treats as a failed update.
								String ModifyOK = Object.optString("ModifyOK");
								ShowPwdModifyResult(ModifyOK);
							}else{
								Functions.SessionTimeOut(ActMore.this);
							}
						}else{
							Functions.SessionTimeOut(ActMore.this);
						}
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+
								SessionFlag+";SessionMsg:"+SessionMsg);
					}
				}else{
					// Any result code other than "PostOK" counts as a network failure.
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}
			} catch (Exception e) {
				// Any exception, including malformed JSON or a missing key, shows the maintenance
				// toast.
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
}
