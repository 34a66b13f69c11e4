/*
 * Shows the signed-in member's registration data in a form and sends edits back through
 * HTTPIntentService. onCreate reads Session and DeviceID from preferences, registers
 * MessageReceiver and calls GetRegData. Replies arrive as broadcasts, which the receiver routes by
 * Request_Page: UserGetRegData fills the form through SetRegData, and UserUpdateRegData shows a
 * success dialog that fetches the data again. LoadingDialog is shared state: each request opens it
 * and the receiver dismisses it.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class ActDataMaintain extends Activity
{
	// Controls
	ProgressDialog LoadingDialog;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so replies reach this
	 * screen only while it exists.
	 */
	private MessageReceiver receiver;
	
	private TextView txt_Birthday;
	private RadioButton input_Gender_M,input_Gender_F;
	private TextView txt_Tel;
	private EditText edit_Name;
	private EditText edit_Mail;
	
    // Data Variables
	private String Session;
	/**
	 * Read once in onCreate and sent with every request; a missing preference gives an empty
	 * string.
	 */
	private String DeviceID;

	// Calendar Variable
	Calendar c;
	/**
	 * These start at today's date and are later overwritten by the date picker; mMonth is
	 * zero-based like Calendar.MONTH.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_data_maintain);
		
		// 找元件
		FindView();
		
		// Calendar
		c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		// 取得參數
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		
		// 設定廣播接收
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// On API 33 and above the receiver is registered as not exported; on older versions
		// senders must hold the permission named by Functions.MessagePermission.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		}
		
		// 取得註冊會員資料
		GetRegData();
		
		// 處理Bundle
		Bundle bundle = getIntent().getExtras();
		// onBackPressed later goes back using Functions.GetLastAct and Functions.GetLastBundle.
		Functions.VisitAct(this.getClass(), bundle);
	}
	
	private void FindView()
	{
		txt_Birthday = (TextView)findViewById(R.id.txt_Birthday);
		input_Gender_M = (RadioButton)findViewById(R.id.input_Gender_M);
		input_Gender_F = (RadioButton)findViewById(R.id.input_Gender_F);
		txt_Tel = (TextView)findViewById(R.id.txt_Tel);
		edit_Name = (EditText)findViewById(R.id.edit_Name);
		edit_Mail = (EditText)findViewById(R.id.edit_Mail);
	}
	
	/**
	 * The progress dialog stays up until MessageReceiver dismisses it. PostKey and PostData are
	 * parallel lists, so the key at index i names the value at index i, and both must grow in the
	 * same order.
	 */
	private void GetRegData()
	{
		// 顯示讀取圖
		LoadingDialog=ProgressDialog.show(this, "","請稍後..",true);
		
		// 宣告變數
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		
		// 執行HTTP PostJSON
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page","UserGetRegData");
		intent.putExtra("PostKey",PostKey);
		intent.putExtra("PostData",PostData);
		startService(intent);
	}
	
	/**
	 * A JSON null read through optString arrives as the text "null", so it is blanked here, as is
	 * the zero birthday. UserID is accepted but not displayed. Any gender other than "F" leaves
	 * the radio buttons unchanged.
	 */
	private void SetRegData(String Name, String Gender, String Birthday, String Tel, String Mail, String UserID)
	{
		// 為null處理
		if(Name.equals("null"))Name = "";
		if(Birthday.equals("null") || Birthday.equals("0000-00-00"))Birthday = "";
		if(Tel.equals("null"))Tel = "";
		if(Mail.equals("null"))Mail = "";
		
		// 帶入設定
		txt_Birthday.setText(Birthday);
		txt_Tel.setText(Tel);
		edit_Name.setText(Name);
		edit_Mail.setText(Mail);
		if(Gender.equals("F"))input_Gender_F.setChecked(true);
	}
	
	/**
	 * Any state other than M checked is sent as "F", including when neither button is checked. The
	 * phone number is not sent. The birthday is sent exactly as displayed, in either the server's
	 * format or the picker's unpadded format.
	 */
	public void onSendUpdate(View v)
	{
		String Gender;
		if(input_Gender_M.isChecked())Gender = "M";
		else Gender = "F";
		
		// 顯示讀取圖
		LoadingDialog=ProgressDialog.show(this, "","請稍後..",true);
		
		// 宣告變數
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("Name");
		PostKey.add("Gender");
		PostKey.add("Birthday");
		PostKey.add("Email");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(edit_Name.getText().toString());
		PostData.add(Gender);
		PostData.add(txt_Birthday.getText().toString());
		PostData.add(edit_Mail.getText().toString());
		
		// 執行HTTP PostJSON
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page","UserUpdateRegData");
		intent.putExtra("PostKey",PostKey);
		intent.putExtra("PostData",PostData);
		startService(intent);
	}
	
	public void onChoose(View v)
	{
		// The picker always opens at the date captured in onCreate, not at the last date picked.
		new DatePickerDialog(this,mDateSetListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			UpdateDisplay();
		}
	};
	
	private void UpdateDisplay()
	{
		// Picking 5 March 1990 gives monthOfYear 2, so the text becomes "1990-3-5" with no zero
		// padding.
		txt_Birthday.setText(new StringBuilder().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay));
	}
	
	/**
	 * Confirming fetches the data again, so the form shows what the server stored.
	 */
	private void UpdateSuccess()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("更新成功");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("會員資料更新成功!");
		builder.setPositiveButton("確認", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// 重抓會員資料
				GetRegData();
			}
		}).show();
	}
	
	public void onBack(View v)
	{
		onBackPressed();
	}
	
	/**
	 * Starts the activity given by Functions.GetLastAct with the extras from
	 * Functions.GetLastBundle, then finishes this one so it does not stay on the back stack.
	 */
	public void onBackPressed()
	{
		Intent intent = new Intent();
		intent.setClass(this,Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	public void onStart()
	{
		System.out.println("[onStart]");
		super.onStart();
	}

	/**
	 * The lifecycle overrides only log the transition and call through to the superclass.
	 */
	public synchronized void onPause()
	{
		System.out.println("[onPause]");
		super.onPause();
	}

	public synchronized void onResume()
	{
		super.onResume();
		System.out.println("[onResume]");
	}

	protected void onRestart()
	{
		super.onRestart();
		System.out.println("[onRestart]");
	}

	protected void onStop()
	{
		super.onStop();
		System.out.println("[onStop]");
	}

	/**
	 * Unregistering here balances the registration in onCreate, so the system does not keep
	 * delivering broadcasts to a destroyed activity.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		if(receiver != null){
			//釋放廣播BroadcastReceiver資源
			unregisterReceiver(receiver);
		}
	}

	/**
	 * 廣播訊息處理BroadcastReceiver
	 */
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any failure here is only printed, including a missing result code or a missing JSON
			// key. The loading dialog is dismissed first, so the spinner closes even when parsing
			// fails.
			try
			{
				// 關閉Loading
				LoadingDialog.dismiss();
				
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				// Any result code other than "PostOK" is treated as a network failure and shown as
				// a toast.
				if(ResultFlag.equals("PostOK"))
				{
					System.out.println("Recv:"+ResponsePage+" - "+Message);
					if(ResponsePage.equals("UserGetRegData"))
					{
						// 取得回應JSON物件
						JSONObject Object = new JSONObject(Message);
						// getString throws if any of these four keys is missing, which skips the
						// rest of this branch, while the member fields use optString and default
						// to empty.
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						
						if(SessionFlag.equals("T")){
							// A failed Flag is handled the same way as an expired session.
							if(Flag.equals("T"))
							{
								String Name = Object.optString("Name");
								String Gender = Object.optString("Gender");
								String Birthday = Object.optString("Birthday");
								String Tel = Object.optString("Tel");
								String Mail = Object.optString("Mail");
								String UserID = Object.optString("UserID");
								
								// 設定會員資料
								SetRegData(Name,Gender,Birthday,Tel,Mail,UserID);
							}
							else
							{
								Functions.SessionTimeOut(ActDataMaintain.this);
							}
						}
						else
						{
							// Session離線
							Functions.SessionTimeOut(ActDataMaintain.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg);
					}
					else if(ResponsePage.equals("UserUpdateRegData"))
					{
						// 取得回應JSON物件
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						
						// The session and Flag checks match the fetch branch. On success a dialog
						// is shown, and confirming it triggers a new fetch.
						if(SessionFlag.equals("T")){
							if(Flag.equals("T"))
							{
								UpdateSuccess();
							}
							else
							{
								Functions.SessionTimeOut(ActDataMaintain.this);
							}
						}
						else
						{
							// Session離線
							Functions.SessionTimeOut(ActDataMaintain.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg);
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
