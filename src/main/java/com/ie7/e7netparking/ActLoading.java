/*
 * Shows a loading screen while it posts the stored session and device details to a background HTTP
 * service, then routes the user based on the JSON reply. onCreate reads preferences, registers the
 * result receiver and push messaging, and starts the post. The inner MessageReceiver parses the
 * reply into instance fields and preferences. On a valid session it calls SetAuth, and a true
 * result leads to VersionCheck and from there to ActMain. onRestart reuses the same fields to
 * rerun the auth and version steps, while failures and the back key lead to the login screen.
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
import android.view.Window;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActLoading extends Activity {
    /**
     * Shown in onCreate and dismissed first thing in MessageReceiver.onReceive, so it blocks the
     * screen until the service's broadcast arrives.
     */
    ProgressDialog LoadingDialog;
    /**
     * Listens for the HTTP service's result broadcast; registered in onCreate and unregistered in
     * onDestroy.
     */
    private MessageReceiver receiver;

    private String Session;
    private String DeviceID;
    private String RegID;
    private String Version;
    private String UserType;
    /**
     * Stays null until a reply has been parsed, which is how onRestart tells that no reply has
     * arrived yet.
     */
    private String Auth;
    private String BindLocation;
    private String EncodedSessionQRContent;
    private boolean HasCar;
    
    /**
     * Taken from the reply's "UserID" and "Tel" keys and forwarded to ActRegWait when Auth is
     * "11".
     */
    private String RegUserID;
	private String RegUserTel;
    
    private int UnreadNum;
    
    /*版本狀態*/
    private boolean CanUpdate;
    /**
     * Filled from the reply; VersionCheck tests NeedUpdate before CanUpdate, so a forced update
     * wins when both are true.
     */
    private boolean NeedUpdate;
    private String NewestVersion;
    private String NewestReleaseTime;
    private String NewestReleaseNote;
    //GCM用
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Shows each push message broadcast on the display action as a long toast.
                    String newMessage = intent.getExtras().getString("message");
                    System.out.println("[GCM]"+newMessage);
                    Toast.makeText(getApplicationContext(),
                            "New Message: " + newMessage,
                            Toast.LENGTH_LONG).show();
                    GCMWakeLocker.acquire(getApplicationContext());
                    GCMWakeLocker.release();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_loading);

        
        //Reg BroadCast
        IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
        // The result receiver is registered before the post starts below, so the reply cannot
        // arrive with no receiver; from API 33 it is marked not exported, and on older versions
        // senders must hold Functions.MessagePermission.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // 实例广播接收器
        receiver = new MessageReceiver();
        // 注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter, Functions.MessagePermission, null);
        
        // Indeterminate dialog with an empty title.
        LoadingDialog=ProgressDialog.show(ActLoading.this,"","請稍後..",true);
        
        // Missing keys default to "", so a first run still posts, with empty Session and DeviceID
        // values.
        SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
        Session = Pref.getString("Session", "");
        DeviceID = Pref.getString("DeviceID", "");
        
        // GCMRegister runs first because it sets RegID, which UserLoadingBasicInfPost reads when
        // it builds the post.
        GCMRegister();
        Version=Functions.GetVersionInf(ActLoading.this);
        UserLoadingBasicInfPost();
        
    }
    
    /**
     * Checks device and manifest support, registers the display-message receiver, and copies the
     * cached registration id into RegID. When nothing is cached, registration is only started here
     * and RegID stays "", so this run's post carries an empty RegID.
     */
    private void GCMRegister(){
    	System.out.println("[GCM]Start Reg");
    	GCMRegistrar.checkDevice(ActLoading.this);
        
        GCMRegistrar.checkManifest(ActLoading.this);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"), Functions.MessagePermission, null);
        final String regId = GCMRegistrar.getRegistrationId(ActLoading.this);
        System.out.println("[GCM]regId:"+regId);
        if (regId.equals("")) {
            GCMRegistrar.register(ActLoading.this, "YOUR_GCM_SENDER_ID");
            System.out.println("[DEBUG]reg");
            RegID=regId;
        } else {
        	RegID=regId;
            System.out.println("[DEBUG]check");
        }
    }
    
    /**
     * Builds two parallel lists in which PostKey[i] names PostData[i], so their order must match;
     * for example, index 2 pairs "RegID" with the RegID field. MessageReceiver only parses a reply
     * whose Request_Page is "UserLoadingBasicInf".
     */
    private void UserLoadingBasicInfPost(){
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("RegID");
		PostKey.add("DeviceType");
		PostKey.add("Version");
		PostKey.add("APP");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(RegID);
		// DeviceType is always sent as "1".
		PostData.add("1");
		PostData.add(Version);
		PostData.add("e7Net-Parking");
		Intent intent = new Intent(ActLoading.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserLoadingBasicInf");// 引數一等於這個intentService所要執行的對象。
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
    
    //檢查是否需要更新版本
    private void VersionCheck(boolean CanUpdate,boolean NeedUpdate,String NewestVersion,String NewestReleaseTime,String NewestReleaseNote){
    	// In a forced update, neither button leads to ActMain: the user can only exit to login or
    	// open the store. The release note is split on "|", and each item gets its own line after
    	// ◎, so "A|B" becomes "◎A\n◎B". Only the first ten characters of the release time are
    	// shown.
    	if (NeedUpdate){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("您目前的版本是:V"+Version+"與最新版本不相容,請至Play商店更新至最新板:"+NewestVersion+" 始可開始使用!\n"+NewestVersion+" 更新內容:\n更新時間:"+NewestReleaseTime.substring(0, 10)+"\n◎"+NewestReleaseNote.replace("|", "\n◎"))
                    .setCancelable(false)
                    .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	onBackPressed();
                        }
                    })
                    .setPositiveButton("前往Play商店", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	// The store intent does not finish this activity; when the user comes
                        	// back, onRestart runs SetAuth and VersionCheck again, so the dialog
                        	// reappears.
                        	startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.ie7.e7netparking")));
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
		}else if (CanUpdate){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("您目前的版本是:V"+Version+",目前已有更新版本:"+NewestVersion+",是否要現在前往Play商店下載?\n"+NewestVersion+" 更新內容:\n更新時間:"+NewestReleaseTime.substring(0, 10)+"\n◎"+NewestReleaseNote.replace("|", "\n◎"))
                    .setCancelable(false)
                    .setNegativeButton("下次再說", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	GoToActMain();
                        }
                    })
                    .setPositiveButton("前往Play商店", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.ie7.e7netparking")));
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
		}else{
			GoToActMain();
		}
    }
    
    /**
     * finish removes the loading screen, so pressing back in ActMain does not return here.
     */
    private void GoToActMain(){
    	Intent intent=new Intent();
        intent.setClass(ActLoading.this,ActMain.class);
        startActivity(intent);
        finish();
    }

    //依會員類型與認證狀態判斷是否可繼續
    private boolean SetAuth(String UserType,String Auth,String RegUserID,String RegUserTel){
    	// A UserType other than "0" or "1" clears the stored Session and sends the user to ActReg.
    	// Auth "11" shows a dialog that leads to ActRegWait. Only "13", "15", "16" and "17" return
    	// true; any other Auth, for example "12", returns false with no dialog or navigation.
    	boolean CanContinue=false;
    	
    	if (!UserType.equals("0") && !UserType.equals("1")) {
			CanContinue=false;
			Toast.makeText(getApplicationContext(), "您並非停車會員,請先註冊!", Toast.LENGTH_LONG).show();
			Intent intent=new Intent();
	        intent.setClass(ActLoading.this,ActReg.class);
	        // With Session cleared, a later onRestart returns early instead of repeating this
	        // check.
	        Functions.WritePref("Session", "", ActLoading.this);
	        startActivity(intent);
	        finish();
		}else if (Auth.equals("11")) {
			//未認證到簡訊認證頁
			CanContinue=false;
			AlertDialog.Builder warnning = new AlertDialog.Builder(
					this);
			warnning.setTitle("尚未認證");// 設定標題
			warnning.setIcon(android.R.drawable.ic_dialog_info);// 設定圖示
			warnning.setMessage("您尚未通過簡訊認證,系統將跳轉至認證介面!");// 設定message

			warnning.setPositiveButton("確認",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							GoToActRegWait(RegUserID, RegUserTel);
						}
					}).show();
		}else if (Auth.equals("13")) {
			CanContinue=true;
		}else if (Auth.equals("15")) {
			CanContinue=true;
		}else if (Auth.equals("16")) {
			CanContinue=true;
		}else if (Auth.equals("17")) {
			CanContinue=true;
		}
		return CanContinue;
    }
    //向下一活動傳遞訊息
    private void GoToActRegWait(String RegUserID,String RegUserTel){
    	Intent intent=new Intent();
    	intent.setClass(ActLoading.this,ActRegWait.class);
    	Bundle bundle=new Bundle();
    	bundle.putString("RegUserID", RegUserID);
    	bundle.putString("RegUserTel", RegUserTel);
    	// The stored password is passed through Functions.DecryptAES and handed to ActRegWait
    	// together with the user id and phone number.
    	bundle.putString("UserPwd", Functions.DecryptAES(getSharedPreferences("Preferences.pref", MODE_PRIVATE).getString("UserPwd", "")));
    	intent.putExtras(bundle);
    	startActivity(intent);
    	finish();
    }

    //儲存QRC碼
    private void SaveSessionContent(String EncodedSessionQRContent){
    	// Called on every successful path before SetAuth, so the preference holds the latest
    	// reply's value.
    	Functions.WritePref("EncodedSessionQRContent", EncodedSessionQRContent, ActLoading.this);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Before the reply, or once it refused the session, the receiver leads on.
    	if (Auth == null || getSharedPreferences("Preferences.pref", MODE_PRIVATE).getString("Session", "").equals("")) return;
	    // Repeats the success branch of MessageReceiver using the fields kept from the last reply.
	    SaveSessionContent(EncodedSessionQRContent);
	    if (SetAuth(UserType,Auth,RegUserID,RegUserTel)) {
		    VersionCheck(CanUpdate,NeedUpdate,NewestVersion,NewestReleaseTime,NewestReleaseNote);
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
    protected void onStop() {
        super.onStop();
        System.out.println("[onStop]");
    }
    

    /**
     * Clears Session and UserPwd so the login page starts fresh. It is also reached from the
     * forced-update exit button and from both error paths in MessageReceiver.
     */
    @Override
    public void onBackPressed() {
    	/**回登入頁*/
    	Intent intent=new Intent();
        intent.setClass(ActLoading.this,ActLogin.class);
        Functions.WritePref("Session", "", ActLoading.this);
        Functions.WritePref("UserPwd", "", ActLoading.this);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) unregisterReceiver(receiver);
        if (mHandleMessageReceiver != null) unregisterReceiver(mHandleMessageReceiver);
    }
    
    /**
     * Handles the service's result broadcast for this activity. Because it is a non-static inner
     * class, it writes straight into the activity's fields.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        // 接收intentservice 发来的广播
        public void onReceive(Context context, Intent intent) {
        	try {
        		// Dismissing first means the dialog closes on every path, including when a later
        		// line throws.
        		LoadingDialog.dismiss();
                String ResponsePage = intent.getStringExtra("Request_Page");
                String Message = intent.getStringExtra("Http_Result");
                String ResultFlag = intent.getStringExtra("Http_Result_Code");

                // Any result code other than "PostOK" returns to login with a network warning.
                if(ResultFlag.equals("PostOK")){
                	System.out.println("Recv:"+ResponsePage+" - "+Message);
                	
                	if (ResponsePage.equals("UserLoadingBasicInf")) {
                		String SessionMessage;
        				String SessionFlag;
        				String SessionMsg;
        				String Flag;
        				String AuthMessage;
        				String GCMFlag;
                		// A malformed Message makes this constructor throw, which the catch below
                		// turns into a return to login. The opt getters give "", false or 0 for
                		// missing keys instead of throwing.
                		JSONObject jsonObj = new JSONObject(Message);
                		SessionMessage = jsonObj.optString("SessionMessage");
                		SessionFlag = jsonObj.optString("SessionFlag");
                		SessionMsg = jsonObj.optString("SessionMsg");
                		Flag = jsonObj.optString("Flag");
						AuthMessage = jsonObj.optString("Message");
                		UserType = jsonObj.optString("UserType");
                		Auth = jsonObj.optString("Auth");
                		BindLocation = jsonObj.optString("BindLocation");
                		// An empty value is replaced by a fixed label before it is stored.
                		if (BindLocation.equals("")) {
                			BindLocation="未綁定停車場";
						}
                		RegUserID=jsonObj.optString("UserID");
                		RegUserTel=jsonObj.optString("Tel");
                		EncodedSessionQRContent=jsonObj.optString("EncodedSessionQRContent");
                		int UserPoint=jsonObj.optInt("UserPoint");
                		GCMFlag=jsonObj.optString("GCMFlag");
                		// Only a GCMFlag of exactly "T" marks this device as registered on the
                		// server; any other value clears that mark.
                		GCMRegistrar.setRegisteredOnServer(ActLoading.this, GCMFlag.equals("T"));
                		System.out.println("UserPoint:"+UserPoint+";GCMFlag:"+GCMFlag);
                		/**Version*****************/
                		CanUpdate=jsonObj.optBoolean("CanUpdate");
                		NeedUpdate=jsonObj.optBoolean("NeedUpdate");
                		NewestVersion=jsonObj.optString("NewestVersion");
                		NewestReleaseTime=jsonObj.optString("NewestReleaseTime");
                		NewestReleaseNote=jsonObj.optString("NewestReleaseNote");
                		/*************************/
                		UnreadNum=jsonObj.optInt("UnreadNum");
                		HasCar=jsonObj.optBoolean("HasCar");
                		//新車影相用
                		String HasNewPhotoFindCar=jsonObj.optString("HasNewPhotoFindCar");
                		Functions.WritePref("HasNewPhotoFindCar", HasNewPhotoFindCar, ActLoading.this);
                		//新車影相停車位位置##########################
    					JSONArray jsonPhotoFindCar=jsonObj.optJSONArray("PhotoFindCarLocationList");
    					if (jsonPhotoFindCar.length() > 0) {
    						String LocationPK;
    						String LocationName;
    						String Longitude;
    						String Latitude;
    						String Addr;
    						String PhotoFindCarLocationStr="";
    						// Fields are joined with commas and records with semicolons, in the
    						// order pk, name, longitude, latitude, address. Two entries yield
    						// "pk1,name1,lng1,lat1,addr1;pk2,name2,lng2,lat2,addr2".
    						for (int i = 0; i < jsonPhotoFindCar.length(); i++) {
    							JSONObject obj = jsonPhotoFindCar.getJSONObject(i);
    							LocationPK=obj.optString("LocationPK");
    							LocationName=obj.optString("LocationName");
    							Longitude=obj.optString("Longitude");
    							Latitude=obj.optString("Latitude");
    							Addr=obj.optString("Addr");
    							if (i==0) {
    								PhotoFindCarLocationStr=LocationPK+","+LocationName+","+Longitude+","+Latitude+","+Addr;
								}else {
    								PhotoFindCarLocationStr=PhotoFindCarLocationStr+";"+LocationPK+","+LocationName+","+Longitude+","+Latitude+","+Addr;
								}
							}
    						Functions.WritePref("PhotoFindCarLocationList", PhotoFindCarLocationStr, ActLoading.this);
    					} else {
    						// Writing "" when the list is empty overwrites a list left by an
    						// earlier login.
    						Functions.WritePref("PhotoFindCarLocationList", "", ActLoading.this);
    					}
						//新車影相停車位位置##########################
    					
                		if (SessionFlag.equals("T")) {
                			if (Flag.equals("T")) {
								Functions.WritePref("UnreadNum", String.valueOf(UnreadNum), ActLoading.this);
								Functions.WritePref("BindLocation", BindLocation, ActLoading.this);
								Functions.WritePref("Auth", Auth, ActLoading.this);
								Functions.WritePref("UserType", UserType, ActLoading.this);
								// Stored as the string "1" or "0", since WritePref takes string
								// values.
								if (HasCar) {
									Functions.WritePref("HasCar", "1", ActLoading.this);
								}else {
									Functions.WritePref("HasCar", "0", ActLoading.this);
								}
								
								SaveSessionContent(EncodedSessionQRContent);
								if (SetAuth(UserType,Auth,RegUserID,RegUserTel)) {
									VersionCheck(CanUpdate,NeedUpdate,NewestVersion,NewestReleaseTime,NewestReleaseNote);
								}
								
							}else {
								Functions.SessionTimeOut(ActLoading.this);
							}
						}else {
							Functions.SessionTimeOut(ActLoading.this);
						}
        				System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg);
                		System.out.println("Flag:"+Flag+";Message:"+AuthMessage+";UserType:"+UserType+";Auth:"+Auth);
					}
                } else {
                	ActLoading.this.onBackPressed();
                	Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
                	System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
                }
			} catch (Exception e) {
				// Any exception, such as a JSON parse error or a missing result code, returns to
				// login with a maintenance message.
				ActLoading.this.onBackPressed();
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
        }   
    }
    
}
