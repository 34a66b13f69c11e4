/*
 * Lets a signed-in user send feedback by choosing a feedback category and an app function, then
 * posting them with the typed text. onCreate reads Session and DeviceID from shared preferences,
 * registers a receiver for RECEIVE_MESSAGE broadcasts and starts HTTPIntentService with the
 * UserGetAppFunctionList page. onSendAdvice starts the service again with the UserAddAdvice page.
 * Each request shows LoadingDialog, and MessageReceiver dismisses it when a broadcast arrives,
 * then branches on the Request_Page extra. Function codes and display names sit in two parallel
 * lists filled from the first reply, so one index links a name to its code.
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
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActAdvice extends Activity {
	TextView txt_MailType, txt_APPFunction;
	EditText edit_Comment;
	String Session, DeviceID, ActFlag;
	ProgressDialog LoadingDialog;
	/**
	 * MailTypeList and MailTypeStrList are parallel: the label at index i is sent as the code at
	 * index i, so the second label is sent as "Comment".
	 */
	String MailTypeList[] = {"Courage","Comment","Bug","Others"};
	String MailTypeStrList[] = {"鼓勵","指教","系統錯誤","其他"};
	/**
	 * Filled from the UserGetAppFunctionList reply in step with AppFunctionNameList; entries are
	 * only appended, never cleared.
	 */
	private ArrayList<String> AppFunctionList = new ArrayList<String>();
	private ArrayList<String> AppFunctionNameList = new ArrayList<String>();
	private MessageReceiver receiver;
	private String Version;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_advice);
		
		FindView();
		
		// Session and DeviceID default to empty strings when nothing is stored, and are sent
		// unchanged in both requests.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref",MODE_PRIVATE); 
		
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// From API 33, a dynamically registered receiver must state whether it is exported, and
		// this one is not; older versions instead require senders to hold
		// Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		
		// The receiver is registered before this request starts, so the reply broadcast has
		// somewhere to land.
		GetFunctionListPost();
		
		Version = Functions.GetVersionInf(ActAdvice.this);
		
		Bundle bundle = getIntent().getExtras();
		Functions.VisitAct(getClass(), bundle);
	}

	private void FindView(){
		txt_MailType = (TextView) findViewById(R.id.txt_MailType);
		txt_APPFunction = (TextView) findViewById(R.id.txt_APPFunction);
		
		edit_Comment = (EditText) findViewById(R.id.edit_Comment);
	}
	
	private void GetFunctionListPost(){
		// A modal, indeterminate dialog is kept in LoadingDialog so that MessageReceiver can
		// dismiss it when a reply arrives.
		LoadingDialog = ProgressDialog.show(ActAdvice.this, "", "請稍後..", true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("APP");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add("e7Net-Parking");
		
		// The page name and the PostKey/PostData lists go as extras; PostKey[i] names PostData[i],
		// so both lists must be built in the same order.
		Intent intent = new Intent(ActAdvice.this , HTTPIntentService.class);
		intent.putExtra("Page","UserGetAppFunctionList");
		intent.putExtra("PostKey",PostKey);
		intent.putExtra("PostData",PostData);
		startService(intent);
	}
	
	public void onSendAdvice(View v){
		LoadingDialog = ProgressDialog.show(ActAdvice.this, "", "請稍後..", true);
		
		// Maps the shown label back to its code by position; if the label matches no entry in
		// MailTypeStrList, MailType is sent as an empty string.
		String MailType="";
		for (int i=0;i<MailTypeStrList.length;i++){
			if(MailTypeStrList[i].equals(txt_MailType.getText().toString())){
				MailType = MailTypeList[i];
				break;
			}
		}
		// Finds the shown name in the name list and takes the code at the same index; a name that
		// is not in the list sends "Unknown".
		int IndexFunction=AppFunctionNameList.indexOf(txt_APPFunction.getText().toString());
		String APPFunction;
		if(IndexFunction!=-1){
			APPFunction = AppFunctionList.get(IndexFunction);
		}else{
			APPFunction = "Unknown";
		}
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("DeviceType");
		PostKey.add("Version");
		PostKey.add("APP");
		PostKey.add("MailType");
		PostKey.add("APPFunction");
		PostKey.add("Content");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		// DeviceType is sent as the fixed value "1".
		PostData.add("1");
		PostData.add(Version);
		PostData.add("e7Net-Parking");
		PostData.add(MailType);
		PostData.add(APPFunction);
		PostData.add(edit_Comment.getText().toString());
		
		Intent intent = new Intent(ActAdvice.this , HTTPIntentService.class);
		intent.putExtra("Page","UserAddAdvice");
		intent.putExtra("PostKey",PostKey);
		intent.putExtra("PostData",PostData);
		startService(intent);
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
			// The dialog is dismissed for every broadcast, whichever page it answers.
			LoadingDialog.dismiss();
			String ResponsePage = intent.getStringExtra("Request_Page");
			String Message = intent.getStringExtra("Http_Result");
			String ResultFlag = intent.getStringExtra("Http_Result_Code");
			
			// A null Http_Result_Code, or a null Request_Page below, throws NullPointerException,
			// which the catch block turns into the maintenance toast.
			if(ResultFlag.equals("PostOK")){
				System.out.println("Recv:"+ResponsePage+" - "+Message);	
				if(ResponsePage.equals("UserAddAdvice")){
					// getString and getInt throw JSONException when a key is missing, so a reply
					// without Flag or StatusCode also ends in the catch block.
					JSONObject Object = new JSONObject(Message);
					
					String SessionMessage = Object.getString("SessionMessage");
					String SessionFlag = Object.getString("SessionFlag");
					String SessionMsg = Object.getString("SessionMsg");
					Object.getString("Flag");
					int StatusCode = Object.getInt("StatusCode");
					
					// Only SessionFlag "T" counts as a valid session; any other value goes to
					// Functions.SessionTimeOut without looking at StatusCode, and StatusCode 1
					// means success.
					if (SessionFlag.equals("T")){
						if (StatusCode == 1){
							ShowSuccessMsg();
						}else{
							DialogAddAdviceError(StatusCode);
						}
					}else{
						Functions.SessionTimeOut(ActAdvice.this);
					}
					
					System.out.println("SessionMessage:"+SessionMessage+
							";SessionFlag:"+SessionFlag+
							";SessionMsg:"+SessionMsg);
				}else if(ResponsePage.equals("UserGetAppFunctionList")){
					JSONObject Object = new JSONObject(Message);
					
					String SessionMessage = Object.getString("SessionMessage");
					String SessionFlag = Object.getString("SessionFlag");
					String SessionMsg = Object.getString("SessionMsg");
					String Flag = Object.getString("Flag");
					int StatusCode = Object.getInt("StatusCode");
					
					if (SessionFlag.equals("T")){
						if (StatusCode == 1){
							// Each entry gives a Function code and a FunctionName; appending both
							// keeps the lists aligned, so entry 2 becomes index 2 in both.
							JSONArray Jsonlist = Object.getJSONArray("FunctionList");
							for (int i=0; i<Jsonlist.length(); i++){
								JSONObject obj = Jsonlist.getJSONObject(i);
								String AppFunction = obj.getString("Function"); 
								String AppFunctionName = obj.getString("FunctionName"); 
								AppFunctionList.add(AppFunction);
								AppFunctionNameList.add(AppFunctionName);
							}
						}else{
							DialogGetFunctionList(StatusCode);
						}
					}else{
						Functions.SessionTimeOut(ActAdvice.this);
					}
					
					System.out.println("Flag"+Flag+"SessionMessage:"+SessionMessage+
							";SessionFlag:"+SessionFlag+
							";SessionMsg:"+SessionMsg);
				}
			}else{
				Toast.makeText(getApplicationContext(),"????d?????s?u!", Toast.LENGTH_LONG).show();
				System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
			}
			} catch (Exception e) {
	            Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
	            e.printStackTrace();
	        }
		}
	}
	/**
	 * Codes -1, -3 and -5 get the system-error text and -2 and -4 the login-expired text; any
	 * other code shows the title and button with no message.
	 */
	private void DialogGetFunctionList(int StatusCode){
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAdvice.this);
		builder.setTitle("錯誤");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		if (StatusCode == -1 || StatusCode == -3 || StatusCode == -5){
			builder.setMessage("系統錯誤,請稍後再試!");	
		}else if (StatusCode == -2 || StatusCode == -4){
			builder.setMessage("登入過期,請重新登入再試!");	
		}
		
		builder.setPositiveButton("確認", null).show();
	}

	/**
	 * Uses the same code-to-message mapping as DialogGetFunctionList, but for UserAddAdvice
	 * replies.
	 */
	private void DialogAddAdviceError(int StatusCode){
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAdvice.this);
		builder.setTitle("錯誤");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		if (StatusCode == -1 || StatusCode == -3 || StatusCode == -5){
			builder.setMessage("系統錯誤,請稍後再試!");	
		}else if (StatusCode == -2 || StatusCode == -4){
			builder.setMessage("登入過期,請重新登入再試!");	
		}
		
		builder.setPositiveButton("確認", null).show();
	}
	
	private void ShowSuccessMsg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAdvice.this);
		builder.setTitle("系統訊息");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("您的寶貴意見已送出,系統將會自動返回前頁!");
		builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Confirming leaves this screen through onBackPressed.
				onBackPressed();
			}
		}).show();
	}
		
	
	//=============Override Func==================
	@Override
	public void onBackPressed() {
		Intent intent  = new Intent();
		// Returns to the activity and extras that Functions reports as last visited, then finishes
		// this one, instead of relying on the back stack.
		intent.setClass(ActAdvice.this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	//=============The End Of Override Func==================
	
	public void onBack(View v){
		onBackPressed();
	}
	
	public void onChooseType(View v){
		new AlertDialog.Builder(ActAdvice.this)
        .setTitle("?^?X???O???")
        .setIcon(android.R.drawable.ic_dialog_info)
        .setSingleChoiceItems(MailTypeStrList,0 , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SetMailType(which);
                dialog.dismiss();                 
            }
        })
        .setNegativeButton("取消", null)
        .show();
	}
	
	private void SetMailType(int index){
		txt_MailType.setText(MailTypeStrList[index]);
	}
	
	public void onChooseFunction(View v){
		// With an empty list, before or without a successful reply, the dialog shows no items.
		String[] AppFunctionNameArr = new String[AppFunctionNameList.size()];
		AppFunctionNameList.toArray(AppFunctionNameArr);
		
		new AlertDialog.Builder(ActAdvice.this)
        .setTitle("功能選擇")
        .setIcon(android.R.drawable.ic_dialog_info)
        .setSingleChoiceItems(AppFunctionNameArr,0 , new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SetFunction(which);
                dialog.dismiss();                 
            }
        })
        .setNegativeButton("取消", null)
        .show();
	}
	
	private void SetFunction(int index){
		// which indexes AppFunctionNameArr, and that equals the list index because the array was
		// copied from the list in order.
		txt_APPFunction.setText(AppFunctionNameList.get(index));
	}
}
