/*
 * Drives the login screen: it signs in with typed or saved credentials and runs a two-step
 * forgot-password flow. Each request is an intent to HTTPIntentService carrying a Page name plus
 * parallel PostKey and PostData lists. Replies come back as a broadcast to MessageReceiver, which
 * branches on Request_Page: UserLogin, UserGetPwdForgetInf (which fills the quiz option lists) or
 * UserCheckPwdForgetInf (which checks the chosen answers). LoadingDialog is shown before every
 * request and dismissed on any reply. Saved values in Preferences.pref start an automatic login
 * from onCreate, which is why the receiver is registered before that call.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActLogin extends Activity{
	private EditText edit_UserID, edit_UserPwd;
	/**
	 * Reassigned by every request method and dismissed by MessageReceiver, so only the most recent
	 * progress dialog is tracked.
	 */
	ProgressDialog LoadingDialog;
	private MessageReceiver receiver;
	private Functions fun;
	/**
	 * Static, together with tExit, so the two-second back-press window is shared by every instance
	 * of this screen.
	 */
	private static Boolean isExit = false;
    
	/**
	 * Option lists for quiz steps 0 to 4, in the order StartQuiz picks them; the receiver appends
	 * server arrays to them and ClearQuiz empties them.
	 */
	private ArrayList<String> LastLoginTimeList = new ArrayList<String>();
	private ArrayList<String> RegTimeList = new ArrayList<String>();
	private ArrayList<String> LastLoginDeviceList = new ArrayList<String>();
	private ArrayList<String> UserCarNoList = new ArrayList<String>();
	private ArrayList<String> RegUserIDList = new ArrayList<String>();
	
	/**
	 * One chosen answer per quiz step, filled by QuizAnswerSet and posted by
	 * UserPwdForgetCheckPost.
	 */
	private String SelectLastLoginTime = "", SelectRegTime = "", SelectLastLoginDevice = "", SelectUserCarNo = "", SelectRegUserID = "";
	
	private String DeviceID;
	
	private static Timer tExit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_login);
		
		FindView();
		// Same file that WritePref writes; the empty defaults make the automatic login below skip
		// when nothing was saved.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
		String SavedUserID = Pref.getString("UserID", ""), SavedUserPwd = Pref.getString("UserPwd", "");
		
		fun = new Functions();
		
		// Registered before any UserLogin call further down, so the reply broadcast always finds a
		// receiver. From API 33 (TIRAMISU) it is not exported; on earlier versions senders must
		// hold Functions.MessagePermission.
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
	    filter.addCategory("android.intent.category.DEFAULT");
	    receiver = new MessageReceiver();
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    	registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    }
	    else {
	    	registerReceiver(receiver, filter, Functions.MessagePermission, null);
	    }
	    
	    // Stored once at start-up; LoginSuccess recomputes and stores it again.
	    DeviceID = GetUUID();
	    WritePref("DeviceID", DeviceID);
	    
	    edit_UserID.setText(SavedUserID);
		
		//帶入帳號密碼時直接登入
		Bundle bundle = getIntent().getExtras();
		// With extras present, RegUserID and RegUserPwd are used for an immediate login and the
		// saved password is not loaded.
		if(bundle != null) {
			edit_UserPwd.setText(bundle.getString("RegUserPwd"));
			UserLogin(bundle.getString("RegUserID"), bundle.getString("RegUserPwd"));
		}
		else {
			//登入設定-------------------
			if(SavedUserPwd.trim().length() > 0) {
				edit_UserPwd.setText(Functions.DecryptAES(SavedUserPwd));
			}
			if(SavedUserID.trim().length() > 0 && SavedUserPwd.trim().length() > 0) {
				UserLogin(edit_UserID.getText().toString(), edit_UserPwd.getText().toString());
			}
		}
	}
	
	private void FindView() {
		edit_UserID = (EditText) findViewById(R.id.edit_UserID);
		edit_UserPwd = (EditText) findViewById(R.id.edit_UserPwd);
	}
	
	public void onLogin(View v) {
		// The ID is checked first, so when both fields are empty only the account prompt is shown.
		if(!fun.isEmpty(edit_UserID)) {
			if(!fun.isEmpty(edit_UserPwd)) {
				UserLogin(edit_UserID.getText().toString(), edit_UserPwd.getText().toString());
			}
			else {
				Toast.makeText(getApplicationContext(), "請輸入密碼!", Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "請輸入帳號!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Index i of PostKey names the value at index i of PostData, so both lists must be added in
	 * the same order. MessageReceiver handles the reply whose Request_Page is UserLogin.
	 */
	private void UserLogin(String Login_UserID, String Login_UserPwd) {
		LoadingDialog = ProgressDialog.show(ActLogin.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("UserID");
		PostKey.add("DeviceID");
		PostKey.add("UserPwd");
		PostData.add(Login_UserID);
		// The DeviceID field is not used here; GetUUID is called again, and it gives the same
		// value for the same device identifiers.
		PostData.add(GetUUID());
		PostData.add(Login_UserPwd);
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserLogin");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	
	/**
	 * Combines three device identifiers into a fixed UUID. Prefixing each with "" turns a null
	 * return into the text "null", so hashCode never sees null.
	 */
	private String GetUUID() {
    	final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
    	
    	final String tmDevice, tmSerial, androidId;
    	tmDevice = "" + tm.getDeviceId();
    	tmSerial = "" + tm.getSimSerialNumber();
    	androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

    	// The high 64 bits are androidId's hash widened with its sign. In the low 64 bits the
    	// device hash fills the top half and the serial hash the bottom half. The 0xffffffffL mask
    	// stops a negative serial hash from spreading its sign: a hash of -1 becomes
    	// 0x00000000FFFFFFFF, not all ones, which would wipe out the device hash.
    	UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
    	String uniqueId = deviceUuid.toString();
    	System.out.println("Get UUID:" + uniqueId);
    	return uniqueId;
    }
	
	/**
	 * Shown when UserCheckPwdForgetInf returns StatusCode 1, with the temporary password the
	 * server generated.
	 */
	private void DialogGetTempPwd(String GenTempPwd) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
    	builder.setTitle("臨時密碼");
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setMessage("您的臨時密碼為:" + GenTempPwd +"\n請於1小時內使用臨時密碼登入,並盡速至「更多」更新您的密碼!");
    					   
    	builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * Only codes 2 and -3 get specific messages; any other code gets the generic error. Every case
	 * offers a button that opens the dialer.
	 */
	private void DialogCheckPwdForgetInfError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
    	builder.setTitle("忘記密碼");
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	
    	if(StatusCode == 2) {
    		builder.setMessage("您並未通過忘記密碼測驗,請聯絡我們的客服,我們將盡速為您服務!");
    	}
    	else if(StatusCode == -3) {
    		builder.setMessage("查無此使用者,請確認您輸入的帳號正確!");
    	}
    	else {
    		builder.setMessage("系統錯誤,請稍後再試!");
    	}
    	builder.setNegativeButton("聯絡客服", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	ServiceTel();
		    	}
		    });
    	builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * For StatusCode -5 the text "-1" in ValidTmpPwd means there is no valid temporary password,
	 * only a pending request. Any other value, including the "" that optString gives when the
	 * field is absent, is shown as the password.
	 */
	private void DialogGetPwdForgetInfError(int StatusCode, String ValidTmpPwd) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
    	builder.setTitle("忘記密碼");
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	
    	if(StatusCode == -5) {
    		if(!ValidTmpPwd.equals("-1")) {
    			builder.setMessage("您尚有效期內臨時密碼:" + ValidTmpPwd + "\n請盡速使用此臨時密碼登入!");  
    			builder.setPositiveButton("確認", null).show();
    		}
    		else {
    			builder.setMessage("您尚有忘記密碼申請,請與客服人員聯絡!");
    			builder.setNegativeButton("聯絡客服", new DialogInterface.OnClickListener() {
	    		    @Override
	    		    public void onClick(DialogInterface dialog, int which) {
	    		    	ServiceTel();
		    		}
		    	});
    			builder.setPositiveButton("確認", null).show();
    		}
    	}
    	else if(StatusCode == -3) {
    		builder.setMessage("查無此使用者,請確認您輸入的帳號正確!"); 
    		builder.setNegativeButton("聯絡客服", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	ServiceTel();
	    	    	}
	    	   });
    		builder.setPositiveButton("確認", null).show();
    	}
    	else if(StatusCode == -4) {
    		builder.setMessage("您並非e7.NET的一般會員,無法使用忘記密碼服務!");
    		builder.setNegativeButton("聯絡客服", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	ServiceTel();
	    	    	}
	    	   });
    		builder.setPositiveButton("確認", null).show();
    	}
    	else {
    		builder.setMessage("系統錯誤,請稍後再試!");
    		builder.setNegativeButton("聯絡客服", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	ServiceTel();
	    	    	}
	    	   });
    		builder.setPositiveButton("確認", null).show();
    	}
	}
	
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
	 * needed. When no app handles it, the inner attempt runs, and if that fails too a toast asks
	 * for a dialing app.
	 */
	private void ServiceTel() {
		Uri uri = Uri.parse("tel:+886900000000");   
    	Intent intent = new Intent(Intent.ACTION_DIAL, uri);
    	try {
    		startActivity(intent);
    	}   
    	catch(android.content.ActivityNotFoundException ex){
    		try	{   
            	Intent unrestrictedIntent = new Intent(Intent.ACTION_DIAL, uri);
            	startActivity(unrestrictedIntent);
            }  
    	    catch(android.content.ActivityNotFoundException ex2) {   
    	        Toast.makeText(ActLogin.this, "請安裝可撥打電話之APP", Toast.LENGTH_LONG).show();  
    	    }
    	}
	}
	
	/**
	 * Indexed by quiz step 0 to 4, matching the list StartQuiz picks and the field QuizAnswerSet
	 * fills at the same index.
	 */
	private String[] PwdForgetQuizTitle = {
			"請問您最近成功登入的時間為?",
			"請問您註冊e7.NET會員的時間點為?",
			"請問您最近登入的裝置為?",
			"請問您綁定的車牌號碼為?",
			"請問您註冊的帳號(手機號碼)為?"
	};
	
	/**
	 * The negative button, labelled confirm, starts step 0. The positive one, labelled cancel,
	 * only closes the dialog and does not call ClearQuiz.
	 */
	private void PwdForgetQuiz() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
    	builder.setTitle("忘記密碼");
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setMessage("為了保障您的權益,我們詢問一些關於您帳號的資訊");
    					   
    	builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	StartQuiz(0);
		    	}
		    });
    	builder.setPositiveButton("取消", null).show();
	}
	
	/**
	 * Shows one quiz step. Item 0 is preselected but an answer is recorded only when an item is
	 * tapped, and the tap then advances through QuizAnswerSet. An empty list leaves cancel as the
	 * only way out.
	 */
	private void StartQuiz(final int QuizIndex) {
		ArrayList<String> NowArrList = new ArrayList<String>();
		if(QuizIndex == 0) NowArrList = LastLoginTimeList;
		else if(QuizIndex == 1) NowArrList = RegTimeList;
		else if(QuizIndex == 2) NowArrList = LastLoginDeviceList;
		else if(QuizIndex == 3) NowArrList = UserCarNoList;
		else if(QuizIndex == 4) NowArrList = RegUserIDList;
		
		final String[] SelectArr = new String[NowArrList.size()];
		NowArrList.toArray(SelectArr);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
	    builder.setIcon(android.R.drawable.ic_dialog_info);
	    builder.setTitle(PwdForgetQuizTitle[QuizIndex]);
	    // The listener reads SelectArr, a snapshot of the list taken when the dialog was built, so
	    // later changes to the list don't shift the tapped index.
	    builder.setSingleChoiceItems(SelectArr, 0,
	    	new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int item) {
	    	        	QuizAnswerSet(QuizIndex, SelectArr[item]);
	    	        	dialog.dismiss();
	    	        }
	    	    }
	    	);
	    // Cancel at any step clears all answers, lists and the applied ID, so a half-finished quiz
	    // can't be posted later.
	    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whiich) {
	        	ClearQuiz();
        	}
	    }).show();
	}
	
	/**
	 * Chains the steps 0→1→2→3→4. Step 4 stores the last answer and posts all five instead of
	 * opening another dialog.
	 */
	private void QuizAnswerSet(int Index, String Answer) {
		if(Index == 0) SelectLastLoginTime = Answer;
		else if(Index == 1) SelectRegTime = Answer;
		else if(Index == 2) SelectLastLoginDevice = Answer;
		else if(Index == 3) SelectUserCarNo = Answer;
		else if(Index == 4) {
			SelectRegUserID = Answer;
			UserPwdForgetCheckPost();
		}
			
		if(Index < 4) StartQuiz(Index + 1);
	}
	
	/**
	 * Needs PwdForgetApplyUserID from onPwdForgot; after ClearQuiz it is empty and only an error
	 * toast appears. APP is a fixed tag sent with every check.
	 */
	private void UserPwdForgetCheckPost() {
		if(PwdForgetApplyUserID.trim().length() > 0) {
			LoadingDialog = ProgressDialog.show(ActLogin.this, "", "請稍後..", true);
			ArrayList<String> PostKey = new ArrayList<String>();
			ArrayList<String> PostData = new ArrayList<String>();
			PostKey.add("UserID");
			PostKey.add("APP");
			PostKey.add("SelectLastLoginTime");
			PostKey.add("SelectRegTime");
			PostKey.add("SelectLastLoginDevice");
			PostKey.add("SelectUserCarNo");
			PostKey.add("SelectRegUserID");
			PostData.add(PwdForgetApplyUserID);
			PostData.add("e7Net-Parking");
			PostData.add(SelectLastLoginTime);
			PostData.add(SelectRegTime);
			PostData.add(SelectLastLoginDevice);
			PostData.add(SelectUserCarNo);
			PostData.add(SelectRegUserID);
			Intent intent = new Intent(this, HTTPIntentService.class);
			intent.putExtra("Page", "UserCheckPwdForgetInf");
			intent.putExtra("PostKey", PostKey);
			intent.putExtra("PostData", PostData);
			startService(intent);
		}
		else {
			Toast.makeText(getApplicationContext(), "發生錯誤,請稍後再試!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Needed because the receiver appends to the lists instead of replacing them; without this
	 * reset a second attempt would offer the old options twice.
	 */
	private void ClearQuiz() {
		SelectLastLoginTime = "";
		SelectRegTime = "";
		SelectLastLoginDevice = "";
		SelectUserCarNo = "";
		SelectRegUserID = "";
		
		LastLoginTimeList.clear();
		RegTimeList.clear();
		LastLoginDeviceList.clear();
		UserCarNoList.clear();
		RegUserIDList.clear();
		
		PwdForgetApplyUserID = "";
	}
	
	/**
	 * Not cancelable, so the user has to confirm the notice before LoginSuccess runs with the
	 * session from the reply.
	 */
	private void DialogTmpPwdMsg(final String LoginSession) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
    	builder.setTitle("系統訊息");
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	builder.setCancelable(false);
    	
    	builder.setMessage("您目前是使用忘記密碼所申請之隨機密碼登入,請盡速至「更多」中的「密碼修改」重新設定您的密碼!");  
    	
    	builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	LoginSuccess(LoginSession);
	        	}
	        }).show();
	}
	
	/**
	 * Saves the session, device ID and the ID and password currently in the text fields, the
	 * password passed through EncryptAES, and only then opens ActLoading. finish() takes the login
	 * screen off the back stack.
	 */
	private void LoginSuccess(String Session) {
		DeviceID = GetUUID();
		Intent intent = new Intent();
    	intent.setClass(ActLogin.this, ActLoading.class);
		WritePref("Session", Session);
		WritePref("DeviceID", DeviceID);
		WritePref("UserID", edit_UserID.getText().toString());
		WritePref("UserPwd", Functions.EncryptAES(edit_UserPwd.getText().toString()));
		startActivity(intent);
		finish();
	}
	
	/**
	 * Each call opens its own editor; commit writes before it returns, so a value written here can
	 * be read back at once.
	 */
	private void WritePref(String Key, String Content) {
	    SharedPreferences settings = getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(Key, Content);
	    editor.commit();
	}
	
	/**
	 * Finishing here means going back from registration doesn't return to this screen.
	 */
	public void onRegister(View v) {
		Intent intent = new Intent();
		intent.setClass(ActLogin.this, ActReg.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Account ID typed in the forgot-password dialog; UserPwdForgetCheckPost sends it and
	 * ClearQuiz empties it.
	 */
	private String PwdForgetApplyUserID = "";
	
	public void onPwdForgot(View v) {
		// Cleared first so the option lists from an earlier attempt are not added to.
		ClearQuiz();
		final EditText edit_InputUserID = new EditText(this);
		new AlertDialog.Builder(this).setTitle("請輸入帳號(手機號碼)").setIcon(android.R.drawable.ic_dialog_info).setView(edit_InputUserID)
		.setNegativeButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				String InputUserID = edit_InputUserID.getText().toString();
				// Blank input is rejected. The ID is stored right after the request is sent, which
				// is still before the reply arrives on the main thread.
				if(InputUserID.trim().length() > 0) {
					PostPwdForget(InputUserID);
					PwdForgetApplyUserID = InputUserID;
				}
				else {
					Toast.makeText(ActLogin.this, "請輸入正確帳號!", Toast.LENGTH_LONG).show();
				}
			}
		})
		.setPositiveButton("取消", null).show();
	}
	
	/**
	 * Only UserID is sent; a StatusCode 1 reply carries the five option arrays for the quiz.
	 */
	private void PostPwdForget(String InputUserID) {
		LoadingDialog = ProgressDialog.show(ActLogin.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("UserID");
		PostData.add(InputUserID);
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetPwdForgetInf");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The first back press sets isExit and schedules a reset after 2000 ms. Any earlier timer
		// is cancelled first, so only one reset is pending at a time. A second press inside the
		// window unregisters the receiver through onDestroy and kills the process.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(isExit == false ) {
				isExit = true; // 準備要退出  
				if(tExit != null) tExit.cancel(); // 將原任務從隊列中移除
				tExit = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						isExit = false; // 取消退出
					}
				};
				Toast.makeText(this, "再點一次返回建將結束e7.NET!", Toast.LENGTH_SHORT).show();
				tExit.schedule(task, 2000); // 如果2秒鐘內沒有按下返回建,則啟動定時器取消掉剛才執行的任務
			}
			else {
				this.onDestroy();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
			} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();  // Always call the superclass method first
	}
	
	@Override
	public synchronized void onPause() {
	   super.onPause();
	}  
	
	@Override
	public synchronized void onResume() {
	   super.onResume();
	}
	
	@Override
	protected void onRestart() {
	   super.onRestart();
	}
	
	@Override
	protected void onStop() {    
	   super.onStop();
	}

	@Override
	protected void onDestroy() {
	   super.onDestroy();
	   // Guards against unregistering when onCreate never got as far as creating the receiver.
	   if (receiver != null) {
		   unregisterReceiver(receiver);
	   }
	}
	
	/**
	 * Runs for every reply, so the progress dialog is dismissed even when the reply is malformed.
	 * Exceptions such as a null extra or a missing JSON key are only printed, and then no message
	 * reaches the user.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				if(LoadingDialog != null) LoadingDialog.dismiss();
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				// A null ResultFlag throws here and ends in the catch below.
				if(ResultFlag.equals("PostOK")) {
					System.out.println("Recv:" + ResponsePage);
					if(ResponsePage.equals("UserLogin")) {
						// getString throws when a key is missing, so each login reply must carry
						// Flag, LoginFlag, Message and Session. LoginFlag T logs in, M means a
						// temporary password, F a wrong password, N an unknown account and E an
						// expired temporary password; any other value shows the maintenance
						// message.
						JSONObject Object = new JSONObject(Message);
						String Flag = Object.getString("Flag");
						String LoginFlag = Object.getString("LoginFlag");
						String LoginMessage = Object.getString("Message");
						String LoginSession = Object.getString("Session");
						if(LoginFlag.equals("T")) {
							Toast.makeText(getApplicationContext(), "登入成功!", Toast.LENGTH_LONG).show();
							LoginSuccess(LoginSession);
						}
						else if(LoginFlag.equals("M")) {
							DialogTmpPwdMsg(LoginSession);
						}
						else if(LoginFlag.equals("F")) {
							Toast.makeText(getApplicationContext(), "密碼錯誤!", Toast.LENGTH_LONG).show();
						}
						else if(LoginFlag.equals("N")) {
							Toast.makeText(getApplicationContext(), "帳號不存在!", Toast.LENGTH_LONG).show();
						}
						else if(LoginFlag.equals("E")) {
							Toast.makeText(getApplicationContext(), "您申請之隨機密碼已過期,請重新申請!", Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
						}  
						
						System.out.println("Flag:" + Flag + "\n" + "LoginFlag:" + LoginFlag 
								            + "\n" + "LoginMessage:"  + LoginMessage);
					}
					//忘記密碼------------------------------------
					else if(ResponsePage.equals("UserGetPwdForgetInf")) {
						JSONObject Object = new JSONObject(Message);
						String Flag = Object.getString("Flag");
						int StatusCode = Object.getInt("StatusCode");
						// optString returns "" when the key is absent, unlike the getString and
						// getInt calls around it.
						String ValidTmpPwd = Object.optString("ValidTmpPwd");
						
						// The lists are filled only when Flag is T and StatusCode is 1; any other
						// pair goes to DialogGetPwdForgetInfError.
						if(Flag.equals("T") && StatusCode == 1) {
							JSONArray JsonLastLoginTimeArr = Object.getJSONArray("LastLoginTimeArr");
					    	String LastLoginTime;
					    	for(int i = 0; i < JsonLastLoginTimeArr.length(); i++) {
					    		LastLoginTime = JsonLastLoginTimeArr.getString(i);
					    		LastLoginTimeList.add(LastLoginTime);
					    	}
					    	
					    	JSONArray JsonRegTimeArr = Object.getJSONArray("RegTimeArr");
					    	String RegTime;
					    	for(int i = 0; i < JsonRegTimeArr.length(); i++) {
					    		RegTime = JsonRegTimeArr.getString(i);
					    		RegTimeList.add(RegTime);
					    	}
					    	
					    	JSONArray JsonLastLoginDeviceArr = Object.getJSONArray("LastLoginDeviceArr");
					    	String LastLoginDevice;
					    	for(int i = 0; i < JsonLastLoginDeviceArr.length(); i++) {
					    		LastLoginDevice = JsonLastLoginDeviceArr.getString(i);
					    		LastLoginDeviceList.add(LastLoginDevice);
					    	}
					    	
					    	JSONArray JsonCarNoArr = Object.getJSONArray("UserCarNoArr");
					    	String CarNo;
					    	for(int i = 0; i < JsonCarNoArr.length(); i++) {
					    		CarNo = JsonCarNoArr.getString(i);
					    		UserCarNoList.add(CarNo);
					    	}
					    	
					    	JSONArray JsonRegUserIDArr = Object.getJSONArray("RegUserIDArr");
					    	String RegUserID;
					    	for(int i = 0; i < JsonRegUserIDArr.length(); i++) {
					    		RegUserID = JsonRegUserIDArr.getString(i);
					    		RegUserIDList.add(RegUserID);
					    	}
					    	
					    	PwdForgetQuiz();
						}
						else {
							DialogGetPwdForgetInfError(StatusCode, ValidTmpPwd);
						}
					}
					else if(ResponsePage.equals("UserCheckPwdForgetInf")) {
						JSONObject Object = new JSONObject(Message);
						int StatusCode = Object.getInt("StatusCode");
						// Read with getString even when StatusCode is not 1, so the reply must
						// include GenTempPwd in every case.
						String GenTempPwd = Object.getString("GenTempPwd");
						if(StatusCode == 1) {
							DialogGetTempPwd(GenTempPwd);
						}
						else {
							DialogCheckPwdForgetInfError(StatusCode);
						}
					}
				}
				else {
					Toast.makeText(getApplicationContext(), "請檢查網路連線! 錯誤碼:" + ResultFlag, Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}
			}
			catch(Exception e) { e.printStackTrace(); }
		}
	}
}
