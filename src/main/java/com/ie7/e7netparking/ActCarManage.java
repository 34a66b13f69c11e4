/*
 * Shows the user's registered car plate numbers and lets them add a new plate (after a local
 * format check) or delete one by tapping it. Each request sends a page name plus parallel
 * key/value lists to HTTPIntentService. The reply arrives as a broadcast that MessageReceiver
 * handles: it dismisses the shared LoadingDialog, parses the JSON, refills CarNoListAll and
 * redraws the list through SetCarNoList. Session and DeviceID, read once in onCreate, go with
 * every request, and the HasCar preference is kept at "1" or "0" to match whether the list is
 * non-empty.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActCarManage extends Activity {
	
	/**
	 * Each request method overwrites this, and the receiver dismisses whichever dialog was stored
	 * last.
	 */
	ProgressDialog LoadingDialog;
	private MessageReceiver receiver;
	private String Session,DeviceID;
	
	/**
	 * Holds the plates from the latest successful reply; each handled reply clears it and refills
	 * it.
	 */
	private ArrayList<String> CarNoListAll = new ArrayList<String>();
	private ListView list_CarNo;
	private AdapterView.OnItemClickListener ListClickListener= new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Declared final so the dialog's click callback can still use it after onItemClick has
			// returned.
			final String strSelectedItem = parent.getItemAtPosition(position).toString();
			
		   	//詢問是否刪除車號
    		AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(ActCarManage.this);
    		delAlertDialog.setTitle("刪除車號");
    		delAlertDialog.setMessage("是否要刪除車號:"+strSelectedItem);
    		// The confirm label is on the negative button, so this slot runs the delete and the
    		// positive "取消" button only closes the dialog.
    		delAlertDialog.setNegativeButton("確定", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				DeleteCarNo(strSelectedItem);    							
    			}
    		});
    		delAlertDialog.setPositiveButton("取消", null);
    		delAlertDialog.show();	
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_car_manage);

		////////////////////////////////////////////////////////////////////////	
		//將此次activity寫入堆疊
		Bundle bundle=this.getIntent().getExtras();
		// Records this activity and its extras so that onBackPressed can later go back through
		// Functions.GetLastAct and GetLastBundle.
		Functions.VisitAct(this.getClass(),bundle);
		
		//取得登入程序所儲存的Session
		SharedPreferences Pref = this.getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		// Falls back to empty strings when login has stored nothing, and these values are still
		// sent with every request.
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		////////////////////////////////////////////////////////////////////////////////////
		//使用廣播取得回傳結果
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);			
		receiver = new MessageReceiver();
		// On API 33 and above the receiver is made non-exported, so only this app's broadcasts
		// reach it; older versions instead require senders to hold Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		
		// FindView must run before GetCarNoList, because the reply handler writes to list_CarNo.
		FindView();
		GetCarNoList();
	}
	
	private void FindView(){
		list_CarNo = (ListView) findViewById(R.id.list_CarNo);
		list_CarNo.setOnItemClickListener(ListClickListener);
	}

	/**
	 * PostKey and PostData are parallel lists: the key at index i names the value at index i, so
	 * the order of the add calls must match.
	 */
	private void DeleteCarNo(String CarNo){
		LoadingDialog = ProgressDialog.show(ActCarManage.this, "", "請稍後..", true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");PostKey.add("DeviceID");PostKey.add("DeleteCarNo");
		PostData.add(Session);PostData.add(DeviceID);PostData.add(CarNo);
		
		Intent intent = new Intent(ActCarManage.this, HTTPIntentService.class);
		// The receiver branches on its Request_Page extra by comparing it with these same page
		// names.
		intent.putExtra("Page", "UserDeleteCarNo");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	
	/**
	 * Sends only the session and device pair; the reply is handled in the UserGetCarNo branch of
	 * MessageReceiver.
	 */
	private void GetCarNoList(){
		LoadingDialog = ProgressDialog.show(ActCarManage.this, "", "請稍後..", true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");PostKey.add("DeviceID");
		PostData.add(Session);PostData.add(DeviceID);
		
	
		Intent intent = new Intent(ActCarManage.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetCarNo");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	
	/**
	 * Binds the current contents of CarNoListAll to the ListView and records in HasCar whether any
	 * plate exists; the two branches together cover every size.
	 */
	private void SetCarNoList(){
		if(CarNoListAll.size()>0){				
			String[] CarNoList = new String[CarNoListAll.size()];
			CarNoListAll.toArray(CarNoList);
			
			list_CarNo.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, CarNoList));
			// Lets typed text filter the visible rows of the ArrayAdapter.
			list_CarNo.setTextFilterEnabled(true);
			
			WritePref("HasCar","1");
		}
		else if(CarNoListAll.size()==0){
			list_CarNo.setAdapter(null);	
			WritePref("HasCar","0");
		}
	}
	
	/**
	 * Takes a View so it can act as a click handler; the input is trimmed before checking, so
	 * input of only spaces gets the toast rather than a format check.
	 */
	public void onAddSend(View v){
		final EditText edit_InputCarNo = new EditText(this);
		new AlertDialog.Builder(this)
		.setTitle("請輸入車號")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setView(edit_InputCarNo)
		.setNegativeButton("確定", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				String InputCarNo = edit_InputCarNo.getText().toString().trim();
				if(InputCarNo.length()>0){
					CheckCarPlateFormat(InputCarNo);
				}
				else{
					Toast.makeText(ActCarManage.this, "請輸入正確車號!", Toast.LENGTH_LONG).show();
				}
			}
		})
		.setPositiveButton("取消", null)
		.show();
	}
	
	/**
	 * A plate must contain '-', and Index is the one-based position of the first dash. Length 8
	 * needs Index 4, e.g. "ABC-1234". Length 7 allows Index 3, 4 or 5, e.g. "AB-1234" or
	 * "ABCD-12". Length 6 allows Index 3 or 4, e.g. "AB-123" or "ABC-12". Every other length is
	 * rejected, and only the first dash is examined.
	 */
	private void CheckCarPlateFormat(String InputCarNo){
		boolean Exist = InputCarNo.contains("-");
		
		//檢查車牌格式
		if(Exist){
			boolean isValidFormat = false;
			
			int InputCarNoNum = InputCarNo.length();
			int Index = InputCarNo.indexOf("-")+1;
		
			switch (InputCarNoNum)
			{
			case 8:
				if(Index==4){
					isValidFormat=true;
				}							
				break;
				
			case 7:
				if(Index==3 || Index==4 || Index==5){
					isValidFormat=true;
				}							
				break;
				
			case 6:
				if(Index==3 || Index==4){
					isValidFormat=true;
				}		
				break;
				
			default:
				isValidFormat=false;
			}
		
			if(isValidFormat){
				PostAddCarNo(InputCarNo);
			}
			else{
				DialogInputError("車牌格式錯誤,請輸入正確的車牌格式!");
			}
		}
		else{
			DialogInputError("車號中需包含「-」字元,請重新輸入!");
		}	
	}
	
	/**
	 * Shows the given error text in an alert; a failed check sends no request.
	 */
	private void DialogInputError(String ErrorMsg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("車牌格式錯誤");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(ErrorMsg);
		builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * Writes to the same "Preferences.pref" file that onCreate reads; commit saves synchronously
	 * before returning.
	 */
	private void WritePref(String Key,String Content){
		SharedPreferences settings = this.getSharedPreferences("Preferences.pref", MODE_PRIVATE);  
		SharedPreferences.Editor editor = settings.edit();  
		editor.putString(Key, Content);  
		editor.commit();
	}
	

	/**
	 * Same request shape as DeleteCarNo, with the new plate sent under "NewCarNo".
	 */
	private void PostAddCarNo(String NewCarNo){
		LoadingDialog = ProgressDialog.show(ActCarManage.this, "", "請稍後..", true);
		
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");PostKey.add("DeviceID");PostKey.add("NewCarNo");
		PostData.add(Session);PostData.add(DeviceID);PostData.add(NewCarNo);
	
		Intent intent = new Intent(ActCarManage.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserAddCarNo");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	
	/**
	 * Shown only when an add fails and the server's Message is exactly "CarNo already exist".
	 */
	private void ShowAlreadyExist(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統資訊");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("新增失敗,車牌號碼重覆!");
		builder.setPositiveButton("確認", null).show();
	}
	
	public void onBack(View v){
		onBackPressed();
	}
	
	/**
	 * Does not call super: it starts the activity recorded by Functions with its saved bundle and
	 * then finishes this one, so back always goes to that recorded screen.
	 */
	public void onBackPressed (){
		Intent intent = new Intent();
		intent.setClass(this,Functions.GetLastAct());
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
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}
	
	public class MessageReceiver extends BroadcastReceiver {
		// Called when the BroadcastReceiver gets an Intent it's registered to receive
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	try{
	    		// Dismissing first closes the spinner on every path, including ones that end in
	    		// the catch below.
	    		LoadingDialog.dismiss();
	    		String ResponsePage = intent.getStringExtra("Request_Page");
	    		String Message = intent.getStringExtra("Http_Result");
	    		String ResultFlag = intent.getStringExtra("Http_Result_Code");
	    		
	    		//若是回傳成功就執行
	    		if(ResultFlag.equals("PostOK")){
	    			System.out.println("Recv:" + ResponsePage + " - " + Message);
	    			
	    			//取得車籍清單
	    			if(ResponsePage.equals("UserGetCarNo")){
	    				JSONObject Object = new JSONObject(Message);
	    				
	    				String SessionMessage = Object.getString("SessionMessage");
	    				String SessionFlag = Object.getString("SessionFlag");
	    				String SessionMsg = Object.getString("SessionMsg");
	    				String Flag = Object.getString("Flag");
	    				
	    				
	    				// The list is updated only when both SessionFlag and Flag are "T"; every
	    				// other combination ends in Functions.SessionTimeOut.
	    				if(SessionFlag.equals("T"))
	    				{
	    					if(Flag.equals("T")){
	    						CarNoListAll.clear();
	    						
	    						// optJSONArray returns null when CarNoList is absent or not an
	    						// array; the list has already been cleared, so the else branch
	    						// empties the view and sets HasCar to "0".
	    						JSONArray CarNoListArr = Object.optJSONArray("CarNoList");
	    						if(CarNoListArr!=null){
	    							for (int i=0; i<CarNoListArr.length(); i++) {
	    							    CarNoListAll.add(CarNoListArr.getString(i));
	    							}
	    							//設定清單
	    							SetCarNoList();
	    						}
	    						else{
	    							list_CarNo.setAdapter(null);
	    							WritePref("HasCar","0");
	    						}
	    					}
							else{
								Functions.SessionTimeOut(ActCarManage.this);
							}
	    				}
	    				else{
	    					Functions.SessionTimeOut(ActCarManage.this);
	    				}
	    				
	    				System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg);
	    			}
	    			else if(ResponsePage.equals("UserAddCarNo")){
	    				JSONObject Object = new JSONObject(Message);
	    				
	    				String SessionMessage = Object.getString("SessionMessage");
	    				String SessionFlag = Object.getString("SessionFlag");
	    				String SessionMsg = Object.getString("SessionMsg");
	    				String Flag = Object.getString("Flag");
	    				String Msg = Object.getString("Message");
	    				
	    				
	    				if(SessionFlag.equals("T"))
	    				{
	    					if(Flag.equals("T")){
	    						CarNoListAll.clear();
	    						
	    						JSONArray CarNoListArr = Object.optJSONArray("CarNoList");
	    							for (int i=0; i<CarNoListArr.length(); i++) {
	    							    CarNoListAll.add(CarNoListArr.getString(i));
	    							}
	    						//設定清單
	    						SetCarNoList();
	    						
	    						Toast.makeText(getApplicationContext(), "新增成功!", Toast.LENGTH_LONG).show();
	    					}
	    					else{
	    						// Separates a duplicate plate, which gets its own dialog, from
	    						// other failures, which go to the session timeout.
	    						if(Msg.equals("CarNo already exist")){
	    							ShowAlreadyExist();
	    						}
	    						else{
	    							Functions.SessionTimeOut(ActCarManage.this);
	    						}	    						
	    					}
	    				}
	    				else{
	    					Functions.SessionTimeOut(ActCarManage.this);
	    				}
	    				
	    				System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg);
	    			}
	    			else if(ResponsePage.equals("UserDeleteCarNo")){
	    				JSONObject Object = new JSONObject(Message);
	    				
	    				String SessionMessage = Object.getString("SessionMessage");
	    				String SessionFlag = Object.getString("SessionFlag");
	    				String SessionMsg = Object.getString("SessionMsg");
	    				String Flag = Object.getString("Flag");
	    				
	    				
	    				if(SessionFlag.equals("T"))
	    				{
	    					if(Flag.equals("T")){
	    						// Here the toast appears before the returned list is read, so it
	    						// shows even when CarNoList is missing.
	    						CarNoListAll.clear();	    						
	    						Toast.makeText(getApplicationContext(), "刪除成功!",Toast.LENGTH_LONG).show();
	    						
	    						JSONArray CarNoListArr = Object.optJSONArray("CarNoList");
	    						if(CarNoListArr!=null){
	    							for (int i=0; i<CarNoListArr.length(); i++) {
	    							    CarNoListAll.add(CarNoListArr.getString(i));
	    							}
	    							//設定清單
	    							SetCarNoList();
	    						}
	    						else{
	    							list_CarNo.setAdapter(null);
	    							WritePref("HasCar","0");
	    						}
	    					}
	    					else{
	    						Functions.SessionTimeOut(ActCarManage.this);
	    					}
	    				}
	    				else{
	    					Functions.SessionTimeOut(ActCarManage.this);
	    				}
	    				
	    				System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg);
	    			}
	    		}
	    		else{
	    			Toast.makeText(getApplicationContext(), "請檢查網路連線!",Toast.LENGTH_LONG).show();
	    			System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
	    		}
		    }catch(Exception e)
		    {  	
		    	Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
		    	e.printStackTrace();
		    }
	    }
	}
}
