/*
 * Shows the live camera view and spot details of the user's parked car. onCreate reads the
 * session, device ID and HasCar from preferences. If no car is bound, a blocking dialog sends the
 * user to car management or back. Otherwise it starts an OBSClient drawing into ivDisplay and asks
 * HTTPIntentService for the UserCarLive data. The reply returns as a broadcast to MessageReceiver,
 * which stores the JSON fields. On status 1 it connects the video and fills the text view; other
 * statuses open an error dialog.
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
import android.widget.TextView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONObject;

public class ActCarLive extends Activity{

	/**
	 * Registered in onCreate on both branches and unregistered in onDestroy, so the two calls
	 * always pair up.
	 */
	private MessageReceiver receiver;
	
	ProgressDialog LoadingDialog;
	private String Session;
	private String DeviceID;
	/**
	 * Holds "-1" until a successful reply overwrites it.
	 */
	private String FoundLocationPK="-1";
	private double FoundLongitude;
	private double FoundLatitude;
	private String Addr;
	private String Location;
	private String Floor;
	private String Area;
	private String SpotNo;
	private String Exist;
	private int EnableCamera;
	private String VideoServerIP;
	private int VideoServerPort;
	private long VSID;	
	
    private OBSClient mOBSC;
	
	private TextView txt_CarLive;

	private int HasCar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_car_live);
		
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
    	filter.addCategory(Intent.CATEGORY_DEFAULT);
    	receiver = new MessageReceiver();
    	// Android 13 and later require an export flag, and RECEIVER_NOT_EXPORTED accepts only this
    	// app's broadcasts. Older versions instead limit senders to holders of
    	// Functions.MessagePermission.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	else
    		registerReceiver(receiver, filter, Functions.MessagePermission, null);
    	
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
    	// HasCar is stored as a string and parsed here; 0 means no car is bound and takes the
    	// dialog branch below.
    	HasCar = Integer.parseInt(Pref.getString("HasCar",""));
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
    	
		//由上一層頁面傳入的變數
		Bundle bundle = this.getIntent().getExtras();
		Functions.VisitAct(this.getClass(), bundle);
		
		if(HasCar == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("請先綁定車號");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// Because the dialog cannot be cancelled, the user must pick a button, and both
			// buttons leave this activity.
			builder.setCancelable(false);
			builder.setMessage("您尚未綁定任何車號,無法使用此服務,請先至車號編輯頁面新增車號!");
			builder.setNegativeButton("前往編輯車號", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	GoToActCarManage();
		        }
			});
			builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	ActCarLive.this.onBackPressed();
		        }
			}).show();			
		}else{			
			// The view, the client and the request are set up only when a car is bound, so the
			// receiver's work depends on this branch having run.
			FindView();
					
			mOBSC = new OBSClient(this, R.id.ivDisplay);
		    if (mOBSC != null) {
		    	mOBSC.start();
		    }
			
			GetCarLivePost();
		}
	}

	private void FindView(){
		txt_CarLive = (TextView)findViewById(R.id.txt_CarLive);
	}
	
	private void GetCarLivePost(){
		// MessageReceiver dismisses this dialog on any reply, failed or not.
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		// PostKey and PostData are parallel lists: the key at index i names the value at index i.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostData.add(Session);
		PostData.add(DeviceID);
		Intent intent = new Intent(this, HTTPIntentService.class);
		// The receiver parses only replies whose Request_Page equals this Page value.
		intent.putExtra("Page", "UserCarLive");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);    	
    	startService(intent);    	
	}
	
	private void SetView(){
		String CarLiveStr= Location + "\n"
				+ "車位號碼:"+ SpotNo;
		// Android's org.json optString turns a JSON null into the text "null", so that text marks
		// a missing floor or area. For example, Location "A", SpotNo "12", Floor null and Area "B"
		// give three lines: A, the spot line with 12, and the area line with B.
		if(!Floor.equals("null")){
			CarLiveStr += "\n" + "樓層:"+ Floor;
		}
		if(!Area.equals("null")){
			CarLiveStr += "\n" + "區域:"+ Area;
		}
		txt_CarLive.setText(CarLiveStr);			
	}
	
	private void DialogError(int StatusCode){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("錯誤");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Codes -1 and -3 share the system-error message and -2 and -4 share the expired-login
		// message. Any code not listed, such as 0, falls through to the final message.
		if (StatusCode == -1 || StatusCode == -3 ) {
			builder.setMessage("系統錯誤,請稍後再試!");
		} else if (StatusCode == -2 || StatusCode == -4) {
			builder.setMessage("登入過期,請重新登入再試!");
		}   else if (StatusCode == -5) {
			builder.setMessage("查無使用者綁定之車號!");
		}  else if (StatusCode == -6) {
			builder.setMessage("查無使用者停車資料!");
		}   else {
			builder.setMessage("此車位尚未建置愛車監看!");
		}
		builder.setPositiveButton("確認", null).show();
	}

	// 僅接受字面形式的 IPv4 位址
	private boolean validIP(String ip) {
	    try {
	      // A hostname never passes, because getHostAddress returns the numeric text, which
	      // differs from the input. An IPv6 literal fails the instanceof test. Null or empty input
	      // yields false.
	      InetAddress ipv4 = InetAddress.getByName(ip);
	      
	      return ipv4.getHostAddress().equals( ip ) 
	    		  && ipv4 instanceof Inet4Address;
	      
	    } catch (Exception e) {
	      return false;
	    }
	}
	
	private void ShowMsgDialog(String Msg){
    	AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle("Error");
    	MyAlertDialog.setMessage(Msg);
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){}
			};
			MyAlertDialog.setNeutralButton("OK", OkClick);
			MyAlertDialog.show();
	}
	
	/**
	 * finish() removes this activity, so returning from car management does not land here.
	 */
	private void GoToActCarManage(){
		Intent intent = new Intent();
		intent.setClass(this, ActCarManage.class);
		Bundle bundle = new Bundle();
		bundle.putString("FromAct", "ActCarLive");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	 private void VideoConnect(){
		// The checks run in order, and the first failure shows its message and stops. For example,
		// a reply without an IP field leaves "", which fails here before the port is checked.
		if (!validIP(VideoServerIP)) {
			ShowMsgDialog("IP錯誤");
			return;
		}

		// Ports 0 through 65534 pass; 65535 and negative values are rejected.
		if (VideoServerPort < 0 || VideoServerPort >= 65535) {
			ShowMsgDialog("Port錯誤");
			return;
		}

		if (VSID < 0) {
			ShowMsgDialog("VSID錯誤");
			return;
		}

		if (mOBSC == null) {
			ShowMsgDialog("無法設置連線");
			return;
		}

		// connect reports failure through its boolean result, which is shown as a dialog.
		if (!mOBSC.connect(VideoServerIP, VideoServerPort, VSID, 0, DefineVariable.VIDEOSERVER_KEY)) {
			ShowMsgDialog("無法建立連線");
			return;
		}		
	}
	
	private void VideoDisconnect(){
		if (mOBSC != null) {
			mOBSC.disconnect();
		}
	}	
	
	/**
	 * The View parameter lets this method serve as a click handler.
	 */
	public void onBack(View v) {
		this.onBackPressed();
	}
	
	@Override
	public void onBackPressed(){		
		Intent intent = new Intent();
		intent.setClass(this, Functions.GetLastAct());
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
        // mOBSC is cancelled and then set to null, so any later null check skips the dead client.
        super.onDestroy(); 
        unregisterReceiver(receiver);
        if (mOBSC != null) {
        	mOBSC.cancel();
        	mOBSC = null;
        }
    }    
	
    /**
     * An inner class, so it reads and writes the activity's fields and dialogs directly.
     */
    public class MessageReceiver extends BroadcastReceiver{
    	@Override 
    	public void onReceive(Context context, Intent intent) {         
    		try{
    			if(LoadingDialog != null) LoadingDialog.dismiss();
    			String ResponsePage = intent.getStringExtra("Request_Page");
    			String Message = intent.getStringExtra("Http_Result");
    			String ResultFlag = intent.getStringExtra("Http_Result_Code");    
    			// A missing result code makes equals throw, and the catch below shows the
    			// maintenance toast.
    			if (ResultFlag.equals("PostOK")){
    				System.out.println("Recv:" + ResponsePage + " - " + Message);
    				if (ResponsePage.equals("UserCarLive")){
    					JSONObject Object = new JSONObject(Message);
    					String SessionMessage = Object.optString("SessionMessage");
    					String SessionFlag = Object.optString("SessionFlag");
    					String SessionMsg = Object.optString("SessionMsg");
    					String Flag = Object.optString("Flag");
    					int StatusCode = Object.optInt("StatusCode");
    					// Only "T" counts as a valid session; any other value, including a missing
    					// one, goes to SessionTimeOut.
    					if (SessionFlag.equals("T")){
    						FoundLocationPK = Object.optString("LocationPK");
    						Location = Object.optString("Location");
    						FoundLongitude = Object.optDouble("Longitude");
    						FoundLatitude = Object.optDouble("Latitude");
    						Addr = Object.optString("Addr");
    						Floor = Object.optString("Floor");
    						Area = Object.optString("Area");
    						SpotNo = Object.optString("SpotNo");
    						Exist = Object.optString("Exist");
    						EnableCamera = Object.optInt("EnableCamera");
    						VideoServerIP = Object.optString("IP");
    						// optInt and optLong return 0 when a field is absent, so a missing
    						// Port or VSID passes the range checks in VideoConnect.
    						VideoServerPort = Object.optInt("Port");
    						VSID = Object.optLong("VSID");
    						// A failed VideoConnect only shows a dialog and returns, so SetView
    						// still fills in the spot text.
    						if (StatusCode == 1){
    							VideoConnect();
    							SetView();																			
    						}else{
    							DialogError(StatusCode);
    						}    							
    					}else{
    						Functions.SessionTimeOut(ActCarLive.this);
    					}
    					System.out.println("SessionMessage:" + SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag);  
    				}				
    			}else{ 
    				//Fail
    				Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
    				System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
    			}     			
    		}catch(Exception ex){
    			ex.printStackTrace();
    			Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
    		}    		
    	}
    }	

}
