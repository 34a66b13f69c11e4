/*
 * Finds the user's parked car and shows it, a chosen entrance and a scanned location mark on a
 * locally stored parking map. onCreate reads preferences and the start extras to set FromAct, then
 * gets a position: either from a last known location right away, or by polling in
 * GetLocationThread, or after a settings prompt. LocationHandler and DialogOpenGPS then call
 * StartPost. Requests go to HTTPIntentService, and answers come back as broadcasts to
 * MessageReceiver, keyed by the request page. The receiver fills the Found*, access-list and Mark*
 * fields and downloads any missing map files, counting completions in DownloadCompleteReceiver.
 * SetView then builds the texts and the expandable list, while ShowPicThread and mHandler draw the
 * map selected by the Now* fields.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows where the user's car is parked, the suggested entrance and the scanned
 * location mark on the parking map, and can hand the entrance over to Google Maps
 * for navigation.
 */

public class ActFindCar extends Activity {


	private Bundle bundle;
	private LocationManager locationManager;
	private LocationListener ll_Location;
	/**
	 * Simple name of the previous activity, or "Unknown". StartPost branches on it: "ActMye7",
	 * "TmpParkingHelper" and "ActFindCarPhoto" lead to the car location post,
	 * "ActPrefectureDetail" leads to PrefectFunction, and anything else only shows a toast.
	 */
	private String FromAct;
	private SmartImageView MapImageView;
	ProgressDialog LoadingDialog;
	/**
	 * Filled by locate from the last known fix. If no provider has a fix they stay 0.0 and are
	 * posted as "0.0"; longitude is always posted before latitude.
	 */
	private double lat,lng;
	private TableRow Row_Guide;
	private ImageView img_Location;
	private String Session; //User login session key
	private String DeviceID; 
	private ImageButton btn_photo;
	/**
	 * Compared with MarkLocationPK in SetMarkView. Both start as "-1", so they compare equal until
	 * a response sets one of them.
	 */
	private String FoundLocationPK = "-1";

	/**
	 * Set only when the activity starts with ShowPicContent "Mark". SetView then posts
	 * ScannedEncodeContent as a location mark request once and clears the flag, so the next
	 * SetView renders normally.
	 */
	private boolean FlagScanned = false;
	private String ScannedEncodeContent = "-1";
	private String PrefectureFunction; //the selected function from the prefecture choose List
	private String PrefecturePK; //the selected Prefecture from the prefecture choose list
	private String ShowPicContent; //which map is shown: "FindCar" or "Mark"
	// about picture download on sdcard
	private ArrayList<String> LocationMapList = new ArrayList<String>();
	private ArrayList<String> LocationMapUrlList = new ArrayList<String>();
	private DownloadManager mDManager;
	private DownloadCompleteReceiver mReceiver;
	/**
	 * Number of map files still expected from DownloadManager. It is increased by DownLoadMapPic
	 * and set to FinishedDownloadCounter + 1 for a single mark map. When FinishedDownloadCounter
	 * reaches it, DownloadCompleteReceiver calls SetView.
	 */
	private int DownloadCounter = 0;
	private int FinishedDownloadCounter = 0;
	/**
	 * IDs of completed downloads already counted, so a repeated broadcast for the same ID is not
	 * counted twice.
	 */
	private ArrayList<Long> FinishDownloadList = new ArrayList<Long>();
	private int HasCar; //0(no car bound to the user),1(car bound, find car service available)
	
	//Add photo for finding car	
	private int isPhotoFindCar = -1;
	private String FilePath;
	private String FileName;
	private String FoundCarNo;
	
	
	private boolean FoundCar = false;
	// about showing picture to imageviewer
	private String NowLocationMap;
	/**
	 * Name of the map file last decoded. Its initial "-1" makes the first request count as a
	 * change unless NowLocationMap is also "-1".
	 */
	private String LastLocationMap = "-1";
	/**
	 * Highlight rectangle corners on the map. If all four are -1, ShowPic draws no area rectangle.
	 */
	private int NowAreaX1;
	private int NowAreaY1;
	private int NowAreaX2;
	private int NowAreaY2;
	private int NowMapViewX;
	private int NowMapViewY;
	// Found Car Infomation
	private String FoundLocation;
	private String FoundAddr;
	private String FoundFloor;
	private String FoundArea;
	private String FoundSpotNo;
	private String FoundLocationMap;
	private int FoundMapAreaX1;
	private int FoundMapAreaY1;
	private int FoundMapAreaX2;
	private int FoundMapAreaY2;
	private int FoundMapViewX;
	private int FoundMapViewY;
	private double FoundLongitude;
	private double FoundLatitude;
	/**
	 * "T" enables the guide row and the entrance lists. SetView, onAccessGuide, onChooseAccess and
	 * ShowAccessPic all test it before reading the lists.
	 */
	private String AvailableGuide;
	private String HasLocationMap;
	// Guide to Car Infomation
	private ArrayList<String> AccessNameList = new ArrayList<String>();
	private ArrayList<Double> AccessLongitudeList = new ArrayList<Double>();
	private ArrayList<Double> AccessLatitudeList = new ArrayList<Double>();
	private ArrayList<String> FromAccessTextList = new ArrayList<String>();
	private ArrayList<Integer> MapAccessMapXList = new ArrayList<Integer>();
	private ArrayList<Integer> MapAccessMapYList = new ArrayList<Integer>();
	private ArrayList<String> MapAccessTypeStrList = new ArrayList<String>();
	private ArrayList<String> MapAccessLocationMapList = new ArrayList<String>();
	private ArrayList<String> MapAccessAreaList = new ArrayList<String>();
	private ArrayList<String> MapAccessFloorList = new ArrayList<String>();
	private ArrayList<Integer> MapAccessAreaX1List = new ArrayList<Integer>();
	private ArrayList<Integer> MapAccessAreaY1List = new ArrayList<Integer>();
	private ArrayList<Integer> MapAccessAreaX2List = new ArrayList<Integer>();
	private ArrayList<Integer> MapAccessAreaY2List = new ArrayList<Integer>();
	private ArrayList<Integer> MapAccessMapViewXList = new ArrayList<Integer>();
	private ArrayList<Integer> MapAccessMapViewYList = new ArrayList<Integer>();
	private ArrayList<String> AccessDistanceList = new ArrayList<String>();
	/**
	 * Index into the entrance lists. 0 selects the first entrance returned; ChangeAccess changes
	 * it.
	 */
	private int IndexOfAccess = 0;
	//Location mark Info:
	private String MarkLocationPK = "-1";
	private String MarkLocation;
	private String MarkName;
	private int MapX;
	private int MapY;
	private String MarkLocationMap;
	private String MarkLocationMapUrl;
	private String MarkFloor;
	private String MarkArea;
	private int MarkMapAreaX1;
	private int MarkMapAreaY1;
	private int MarkMapAreaX2;
	private int MarkMapAreaY2;
	private int MarkMapViewX;
	private int MarkMapViewY;
	private boolean FoundMark = false;
	private MessageReceiver receiver;	
	private Thread thread;
	private Thread locationthread;
	private ExpandableListAdapter adapter;
	private ExpandableListView list_Result;

	// ============================Text===========================
	private String MarkStr = "請先由「定位點掃描」掃描e7.NET定位點!";
	private String AccessStr = "查無導引資訊!";
	private String ParkStr = "查無車輛停放資訊!";

	/**
	 * Once set by ChangeAccess, SetListView expands the entrance group instead of the park or mark
	 * group.
	 */
	private boolean FlagAccessSelected = false;//Record if Android User selected the parking access before
	
	// =================================================================
	private boolean isLoad = false;
	private boolean isFromOtherApp = false;
	private boolean isGetLocation = false;
	private int isEnableLocation = 0; //isEnableLoation: GPS setting flag,0(not to set),1(gotto setting),-1(not to setting)
	/**
	 * onResume retries locating only while this is 0, that is before GetCarLocationPost or
	 * Taipei101FindCarPost has run.
	 */
	private int PostStatus = 0; //The post status flag: 0(not post yet),1(posting),2(response received)
	
	//Car live function enable flag(enable "T",non-enable "F")
	private String EnableCarLive = "F";
	
	
	/**
	 * Created with the activity, so its messages run on the main thread where dialogs may be
	 * touched. msg.what is ignored: the post starts whether or not GetLocationThread found a fix.
	 */
	private Handler LocationHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(LoadingDialog != null) 
				if(LoadingDialog.isShowing()) LoadingDialog.dismiss(); //Dismiss loading dialog
			StartPost();
		}
	};
	
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_find_car);

		// Register BroadcastReceiver
		// to receive event from our service
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);

		//Get user data from Device
		SharedPreferences Pref = getSharedPreferences("Preferences.pref",
				Context.MODE_PRIVATE);
	
		// HasCar is stored as a string. A missing key yields "0", which blocks the car search
		// below.
		HasCar = Integer.parseInt(Pref.getString("HasCar", "0"));
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");

		// Download completion must be registered before DownLoadPic enqueues anything, since only
		// these broadcasts advance FinishedDownloadCounter.
		mDManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		mReceiver = new DownloadCompleteReceiver();
		registerReceiver(mReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Get data from previous activity
		bundle = this.getIntent().getExtras();
		//Mark current activity and record the activity visted on android app
		Functions.VisitAct(this.getClass(), bundle);
		// ===================START Main Codes===============================
		FindView();
		
		// Three start paths: extras without "isFromOtherApp" mean an in-app start, extras with it
		// mean an external request, and no extras at all lead to "Unknown".
		if (bundle != null) {
			if (!bundle.containsKey("isFromOtherApp")) {
				//FromAct:the previous activity the android user came from
				FromAct = Functions.GetLastAct().getSimpleName();		
				if (FromAct.equals("ActMye7") || FromAct.equals("TmpParkingHelper") || FromAct.equals("ActFindCarPhoto")) {
					// With no car bound, the non-cancelable dialog is the only way on. StartPost
					// later posts nothing because HasCar is not 1.
					if(HasCar == 0){ //No car bound: ask the user to add one on the car management page
						 AlertDialog.Builder builder = new AlertDialog.Builder(this);
						  builder.setTitle("請先綁定車號");
						  builder.setIcon(android.R.drawable.ic_dialog_alert);
						  builder.setCancelable(false);
						  builder.setMessage("您尚未綁定任何車號,無法使用此服務,請先至車號編輯頁面新增車號!");
						  builder.setNegativeButton("前往編輯車號", new DialogInterface.OnClickListener(){ //Go to Car Manage Page to add new car name for user
										public void onClick(DialogInterface dialog, int which) {
											GoToActCarManage(); //Go to Car Management page
										}
								});
						  builder.setPositiveButton("退出", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
										onBackPressed(); //Android user choose quit
										}
									}).show();						  
					} else {
								// In this branch the extras must carry ShowPicContent. "Mark"
								// means the user arrived from a scan, so the scanned content is
								// kept and posted after the car search.
								ShowPicContent = bundle.getString("ShowPicContent");  //ShowPicContent: which map to show first
								if (ShowPicContent.equals("Mark")) {
									FlagScanned = true; //QrCode scanned flag
									ScannedEncodeContent = bundle.getString("EncodeContent"); //QrCode EncodeContent for qrcode scan decode
								}
					}
					
				} else if (FromAct.equals("ActPrefectureDetail")) {
					PrefectureFunction = bundle.getString("PrefectureFunction");
					PrefecturePK = bundle.getString("PrefecturePK");
				} else {
					Toast.makeText(getApplicationContext(), "尋車服務維護中,請稍後再試!", Toast.LENGTH_LONG).show();
				}
			}else {
				//==========================================================Request from other app===========================================================
				isFromOtherApp = bundle.getBoolean("isFromOtherApp");
				// An external request needs a non-empty session and the prefecture function
				// "101_FindCar". That maps to FromAct "ActPrefectureDetail" with PrefecturePK "1";
				// every other case becomes "Unknown" and goes through Functions.SessionTimeOut.
				if(Session.trim().length() > 0){
					if (isFromOtherApp) {
						boolean isPrefecture = bundle.getBoolean("isPrefecture",false); //isPrefecture: the request is for a prefecture function
						if (isPrefecture) {							
							PrefectureFunction = bundle.getString("PrefectureFunction");
						    if (PrefectureFunction.equals("101_FindCar")) {
								FromAct = "ActPrefectureDetail";
								PrefecturePK = "1";
							} else{//do not enable this FindCar function at this prefecture
								FromAct = "Unknown"; //Prefecture function not available
								Functions.SessionTimeOut(this);
							}
						} else{
							FromAct = "Unknown"; //Prefecture function not available
							Functions.SessionTimeOut(this);
						}
					} else{
						FromAct = "Unknown"; //Request not from other app
						Functions.SessionTimeOut(this);
					}
				}else { 
					//android user need to login in e7.NET
					FromAct = "Unknown"; //Request is with invalid session key(session expired or never login in e7.NET)
					Functions.SessionTimeOut(this);
				}
			}		
		} else {
			FromAct = "Unknown"; //Started without extras
			Toast.makeText(getApplicationContext(), "尋車服務維護中,請稍後再試!", Toast.LENGTH_LONG).show();
		}
		// ===============================Set Location Listener==========================================================
		locationthread = new GetLocationThread();
		if(isEnableLocation == 0) SetLocationManager();
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public synchronized void onResume() {		
		super.onResume();
			
		// After the user returns from location settings (isEnableLocation 1) and before any post,
		// polling starts if a provider is now available, otherwise the prompt is shown again. If
		// SetLocationManager already started the thread, its state is no longer NEW and it is not
		// restarted.
		if(PostStatus == 0 && isEnableLocation == 1){
			if(Functions.CheckLocationAvailable(locationManager)) {
				if(locationthread.getState() == Thread.State.NEW){
					locationthread.start();
				}
			} else {
				DialogOpenGPS();
			}
		}
	}
	
	
	/**
	 * Only "101_FindCar" is handled: it switches the view to the car map and asks for a ticket
	 * number. Any other value does nothing.
	 */
	private void PrefectFunction(String PrefectureFunction){		
		if(PrefectureFunction.equals("101_FindCar")){
			ShowPicContent = "FindCar";
			DialogTokenInput();
		}	
	}
	
	/**
	 * Confirm sits on the negative button and cancel on the positive one. Blank or whitespace
	 * input reopens this dialog with a toast, so the only ways out are a non-blank number or
	 * leaving through onBackPressed.
	 */
	private void DialogTokenInput() {  
		                final EditText edit_InputToken = new EditText(this);					                
						new AlertDialog.Builder(this)
	 					.setTitle("台北101尋車")
	 					.setIcon(android.R.drawable.ic_dialog_info)
	 					.setCancelable(false)
	 					.setMessage("請輸入您停放於台北101停車場所取得之停車票卡上的編號：")
	 					.setView(edit_InputToken)
	 					.setNegativeButton("確定",new DialogInterface.OnClickListener() {

	 										public void onClick(DialogInterface dialog,	int which) {
	 											String InputToken = edit_InputToken.getText().toString();
	 											if(InputToken.trim().length() > 0){	 												
	 												Taipei101FindCarPost(InputToken);
	 											} else {
	 												DialogTokenInput();
	 												Toast.makeText(ActFindCar.this, "輸入停車票卡編號不可為空白!", Toast.LENGTH_LONG).show();
	 											}
	 										}
	 									}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
	 										public void onClick(DialogInterface dialog,	int which) {
	 											onBackPressed(); //Android user choose quit
	 										}
	 									}).show();
	}
	
	
	/**
	 * PostKey and PostData are paired by position, so the order of the adds must match. The answer
	 * comes back to MessageReceiver as "UserFindCar_101".
	 */
	private void Taipei101FindCarPost(String TokenID){
		
			PostStatus = 1; //postin Status set as 1
			// Show loading dialog
			LoadingDialog = ProgressDialog.show(ActFindCar.this, "","請稍後..", true);
			
			//Start to set key and data array list for post parameters
			ArrayList<String> PostKey = new ArrayList<String>();
			ArrayList<String> PostData = new ArrayList<String>();			
			PostKey.add("Session");
			PostKey.add("DeviceID");
			PostKey.add("Longitude");
			PostKey.add("Latitude");
			PostKey.add("TokenID");
			
			PostData.add(Session);
			PostData.add(DeviceID);
			PostData.add(String.valueOf(lng));
			PostData.add(String.valueOf(lat));
			PostData.add(TokenID);
			
			// Start Global Post Service
			Intent intent = new Intent(ActFindCar.this, HTTPIntentService.class);
			intent.putExtra("Page", "UserFindCar_101");
			intent.putExtra("PostKey", PostKey);
			intent.putExtra("PostData", PostData);
			startService(intent);
	}
	
	
	/**
	 * Runs once a position attempt has ended. With HasCar 0 nothing is posted, because onCreate
	 * already showed the bind-a-car dialog.
	 */
	private void StartPost(){
		//Start post action to get the FindCar data
		if (FromAct.equals("ActMye7") || FromAct.equals("TmpParkingHelper") || FromAct.equals("ActFindCarPhoto")) {
			// Check if Android User having a car bind in the system 
			if(HasCar == 1) {
			GetCarLocationPost();
			}
		}else if(FromAct.equals("ActPrefectureDetail")){
			PrefectFunction(PrefectureFunction);
		}else {
			Toast.makeText(getApplicationContext(), "尋車服務維護中,請稍後再試!", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * If any provider already has a last known fix, the post starts at once. Otherwise, if a
	 * provider is available, a loading dialog opens and GetLocationThread polls; if none is
	 * available, the user is asked to open settings.
	 */
	private void SetLocationManager() {
		// ===============================================================================
		// Start Locating
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locate();
		
		if(!isGetLocation) {
			if(Functions.CheckLocationAvailable(locationManager)) {
				isEnableLocation = 1;
				LoadingDialog = ProgressDialog.show(ActFindCar.this, "","定位中,請稍後..", true);
				locationthread.start();
			} else {
				DialogOpenGPS();
			}
			
		} else {
			StartPost(); //Post send to server to get the FindCar Data
		}	
	}
	

	/**
	 * "Go to settings" sets isEnableLocation to 1 so onResume retries on return. "Cancel" sets it
	 * to -1 and posts with whatever lat and lng hold, 0.0 if no fix was ever read.
	 */
	private void DialogOpenGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統提示");
		builder.setMessage("為提供更多在地資訊,我們需要您的位置資訊,目前e7.NET無法取得您的位置資訊,您要前往設定頁面嗎?");
		builder.setCancelable(false);
		builder.setNegativeButton("前往設定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isEnableLocation = 1;
						Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        			    startActivity(myIntent);
					}
				}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						isEnableLocation = -1;
						StartPost(); //Post send to server to get the FindCar Data
					} 
				}).show();

	}
	
	/**
	 * Loops over the enabled providers and overwrites lat and lng for each non-null fix, so the
	 * last provider in the list with a fix wins. isGetLocation is only ever set to true here,
	 * never reset.
	 */
	private void locate() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				lat = location.getLatitude();//get Latitude location 
				lng = location.getLongitude();//get longitude location
				isGetLocation = true;
			}
		}
	}

	/**
	 * img_Location and MapImageView are the same view (R.id.img_Location), once as a plain
	 * ImageView and once as a SmartImageView.
	 */
	private void FindView() {
		// Image View
		img_Location = (ImageView) findViewById(R.id.img_Location);
		img_Location.setAdjustViewBounds(true);
		img_Location.setScaleType(ImageView.ScaleType.FIT_START);
		Row_Guide = (TableRow) findViewById(R.id.Row_Guide);
		list_Result = (ExpandableListView) findViewById(R.id.list_Result);
		MapImageView = (SmartImageView) findViewById(R.id.img_Location);
		btn_photo = (ImageButton)findViewById(R.id.btn_photo);
		btn_photo.setVisibility(View.GONE); //Initial view make the photo show button invisible
	}

	/**
	 * The answer comes back as "UserFindCar". Keys and data are paired by position, as in
	 * Taipei101FindCarPost.
	 */
	private void GetCarLocationPost() {
		
		PostStatus = 1; //postin Status set as 1
		// Show loading dialog
		LoadingDialog = ProgressDialog.show(ActFindCar.this, "","搜尋車輛中..", true);

		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("Longitude");
		PostKey.add("Latitude");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(String.valueOf(lng));
		PostData.add(String.valueOf(lat));
		// Start Global Post Service
		Intent intent = new Intent(ActFindCar.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserFindCar");		
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	/**
	 * Unlike the car posts, this does not change PostStatus. The answer comes back as
	 * "UserGetLocationMarkQR", and that branch dismisses this loading dialog first.
	 */
	private void GetLocationMarkPost(String QRContent) {
		LoadingDialog = ProgressDialog.show(ActFindCar.this, "","請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("QRContent");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(QRContent);
		// Start Global Post Service
		Intent intent = new Intent(ActFindCar.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetLocationMarkQR");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	
	/**
	 * With car live enabled, an Auth preference of 17 opens ActCarLive directly; any other value
	 * shows a notice whose confirm also opens it. Without car live, the photo result from the last
	 * UserFindCar response is shown.
	 */
	public void onShowPhoto(View v){
		if(EnableCarLive.equals("T")){
			SharedPreferences Pref = getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
			int Auth = Integer.parseInt(Pref.getString("Auth", ""));
			if(Auth==17){
				Intent intent = new Intent();
				intent.setClass(ActFindCar.this, ActCarLive.class);
				startActivity(intent);
				finish();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("系統提示");
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage("親愛的用戶您好:提醒您，此功能為VIP會員權限才可使用，目前特別開放體驗，體驗期限到達後系統將會關閉，若有此項功能需求或疑問，歡迎聯繫客服，e7.NET謝謝您。");
				builder.setPositiveButton("確認", new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which) {
										GoToCarLive();
										}
									}).show();
			}
		}
		else ShowPhotoFindCarResult(FoundLocation, FilePath, FileName, FoundSpotNo, FoundCarNo);
	}
	
	
	private void GoToCarLive(){
		//Go to CarLive Activity
		Intent intent = new Intent();
		intent.setClass(ActFindCar.this, ActCarLive.class);
		startActivity(intent);	
		finish();
	}
	
	/**
	 * The two text fields use InputType.TYPE_NULL, so they only display the spot and car numbers.
	 * If the photo cannot be decoded, the image view is left empty.
	 */
	private void ShowPhotoFindCarResult(String LocationName, String FilePath, String FileName, String SpotNo, String CarNo) {
			ViewGroup vg = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.input_photo_find_car_fix, null);
			ImageView img_FindCarPhoto = (ImageView) vg.findViewById(R.id.img_FindCarPhoto);
			TextView txt_LocationName = (TextView) vg.findViewById(R.id.txt_LocationName);
			EditText edit_SpotNo = (EditText) vg.findViewById(R.id.edit_SpotNo);
			EditText edit_CarNo = (EditText) vg.findViewById(R.id.edit_CarNo);
			
			Bitmap b = ReadPic(FilePath, FileName);
			if(b!=null) img_FindCarPhoto.setImageBitmap(b);
			
			txt_LocationName.setText(LocationName);
			edit_SpotNo.setText(SpotNo);
			edit_SpotNo.setInputType(InputType.TYPE_NULL);
			edit_CarNo.setText(CarNo);
			edit_CarNo.setInputType(InputType.TYPE_NULL);
			
			
			AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
			Dialog.setTitle("拍照尋車");
			Dialog.setIcon(android.R.drawable.ic_dialog_info);
			Dialog.setView(vg);
			Dialog.setCancelable(false);
			Dialog.setNegativeButton("確認",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
			});
			Dialog.show();		
		}
	
	
	/**
	 * If the mark and the car are in different lots (different LocationPK), the text names the
	 * mark's lot, and an alert names both lots when a car was found. In the same lot, a floor
	 * mismatch adds a warning line. The literal "null" is treated as an absent area or map.
	 */
	private void SetMarkView() {
		if (!MarkLocationPK.equals(FoundLocationPK)) { // Not the same
			MarkStr = MarkLocation + "\n";
			MarkStr = MarkStr + "定位點:" + MarkName;
			if (FoundCar) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("系統資訊");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage("您的車輛並未停放在本定位點所屬之停車場!\n您的車位於:"
						+ FoundLocation + "\n您位於" + MarkLocation);
				builder
						.setPositiveButton(
								"確認",
								null)
						.show();
			}
		} else {
			if (!MarkFloor.equals(FoundFloor)) {
				MarkStr = "**注意:定位點所屬樓層與您停放車輛之樓層不同\n定位點:"
						+ MarkName;
			} else {
				MarkStr = "定位點:" + MarkName;
			}
		}
		// Area Info
		if (!MarkArea.equals("null")) {
			MarkStr = MarkStr + "\n區域:" + MarkFloor + " - " + MarkArea;
		}
		// show map
		if (!MarkLocationMap.equals("null")) {
			ShowMarkPic(); // Mark position on Map
		}
		SetListView();
	}

	/**
	 * Hands scanning to an external QR Droid app through its intent action, using request code 0.
	 * If no app answers the intent, Functions.qrDroidRequired handles it.
	 */
	public void onScanMark(View v) {
		// Call Barcode reader
		Intent qrDroid = new Intent("la.droid.qr.scan");
		qrDroid.putExtra("la.droid.qr.complete", true);
		try {
			startActivityForResult(qrDroid, 0);
		} catch (ActivityNotFoundException e) {
			Functions.qrDroidRequired(this);
		}
	}

	/**
	 * ValidQRCode returns a three-item list: [0] is "T" when valid, [1] the handling page and [2]
	 * the encoded content. Only "Page_LocationMark" leads to a mark request; a result without
	 * extras is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ===============Decode QR Code=========================
		if (requestCode == 0) {
			if (data != null) {
				if (data.getExtras() != null) {
					// Get QRCode Result
					String QRInf = data.getExtras().getString("la.droid.qr.result");
					// Decoding QRCode
					ArrayList<String> QRArrList = Functions.ValidQRCode(QRInf);// ValidQR to
					// validate and decode code
					System.out.println("[QRArrList]" + QRArrList);
					String ValidOK = QRArrList.get(0);
					String HandlePage = QRArrList.get(1);
					String EncodeContent = QRArrList.get(2);
					if (ValidOK.equals("T")) {
						if (HandlePage.equals("Page_LocationMark")) {
							GetLocationMarkPost(EncodeContent); // Get
							// location mark
							// Data
						} else {
							Toast.makeText(getApplicationContext(),"QR Code類型錯誤!",Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), "QR Code錯誤!",Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * -1 also replaces MarkStr with a not-found text. A code outside the listed ones shows the
	 * alert with only its title.
	 */
	private void DialogFindMarkError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("搜尋失敗");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if (StatusCode == -1) {
			MarkStr = "查無定位點資訊!";
			builder.setMessage("查無此定位點,請稍後再試!");
		} else if (StatusCode == -2) {
			builder.setMessage("定位點QR Code解析失敗!");
		} else if (StatusCode == -3 || StatusCode == -6) {
			builder.setMessage("登入資訊過期,請重新登入!");
		} else if (StatusCode == -4 || StatusCode == -5) {
			builder.setMessage("系統錯誤,請稍後再試!");
		}
		builder
				.setPositiveButton(
						"確認",
						null)
				.show();
	}
	
	/**
	 * Builds ParkStr from floor and area, skipping "-1" and "null". For example floor "B2" with
	 * area "A" gives a line "區域:B2 - A", floor "-1" with area "A" gives "區域:A", and both absent
	 * add nothing.
	 */
	private void SetView() {
		if (FoundCar) {
			String AreaStr = "";
			if (!FoundFloor.equals("-1") && !FoundFloor.equals("null")
					|| !FoundArea.equals("-1") && !FoundArea.equals("null")) {
				if (!FoundFloor.equals("-1") && !FoundFloor.equals("null")) {
					AreaStr = "\n區域:" + FoundFloor;
				}
				if (!FoundArea.equals("-1") && !FoundArea.equals("null")) {
					if (AreaStr.trim().length() > 0) {
						AreaStr = AreaStr + " - " + FoundArea;
					} else {
						AreaStr = "\n區域:" + FoundArea;
					}
				}
			}
			ParkStr = FoundLocation + AreaStr;
			ParkStr = ParkStr + "\n停放車位:" + FoundSpotNo;

			// Set Text
			if (AvailableGuide.equals("T")) { //Show the guide row
				Row_Guide.setVisibility(View.VISIBLE);
				AccessStr = MapAccessTypeStrList.get(IndexOfAccess) + "-" + AccessNameList.get(IndexOfAccess) + "(" + AccessDistanceList.get(IndexOfAccess) + ")" + "\n" + FromAccessTextList.get(IndexOfAccess);
				if (!MapAccessFloorList.get(IndexOfAccess).equals("null")) {
					AccessStr = AccessStr + "\n區域:"
							+ MapAccessFloorList.get(IndexOfAccess);
					if (!MapAccessAreaList.get(IndexOfAccess).equals("null")) {
						AccessStr = AccessStr + "-"
								+ MapAccessAreaList.get(IndexOfAccess);
					}
				} else {
					if (!MapAccessAreaList.get(IndexOfAccess).equals("null")) {
						AccessStr = AccessStr + "\n區域:"
								+ MapAccessAreaList.get(IndexOfAccess);
					}
				}
			}

			// When no scan is pending, the first map and list follow ShowPicContent. A pending
			// scan instead posts the mark request and clears the flag; the mark response sets
			// ShowPicContent to "Mark" and calls SetView again, which then goes to SetMarkView.
			if (FlagScanned == false) {
				if (ShowPicContent.equals("FindCar")) {
					// Found car
					if (HasLocationMap.equals("T")) {
						// show first map
						ShowFindCarPic(); // park position on Map
					} else {
						Toast.makeText(getApplicationContext(), "本案場尚無建置地圖!",
								Toast.LENGTH_LONG).show();
					}
					SetListView();
				} else if (ShowPicContent.equals("Mark")) {
					SetMarkView();
				}
			} else {
				// Is decoding QR Code
				GetLocationMarkPost(ScannedEncodeContent);
				FlagScanned = false;
			}
		} else {
			// Not Found Any Car
			if (FlagScanned == false) {
				if (ShowPicContent.equals("FindCar")) {
					SetListView();
				} else if (ShowPicContent.equals("Mark")) {
					SetMarkView();
				}
			} else {
				// Is decoding QR Code
				GetLocationMarkPost(ScannedEncodeContent);
				FlagScanned = false;
			}
		}
	}
	
	
	
	/**
	 * The URI is formatted with Locale.ENGLISH so the coordinates use a dot as decimal mark. For
	 * example latitude 25.033 and longitude 121.565 give "daddr=25.033000,121.565000 (Lot-Gate)",
	 * since %f prints six decimals. If no activity handles the first intent, a second ACTION_VIEW
	 * intent for the same URI is tried, and the toast appears only if that fails too.
	 */
	public void onAccessGuide(View v){
		if(AvailableGuide.equals("T")){
             String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", AccessLatitudeList.get(IndexOfAccess), AccessLongitudeList.get(IndexOfAccess), FoundLocation + "-" + AccessNameList.get(IndexOfAccess));
             Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
             try
             {
                 startActivity(intent);
             }
             catch(ActivityNotFoundException ex)
             {
	             try
	             {
	            	 Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	                 startActivity(unrestrictedIntent);
	             }
	             catch(ActivityNotFoundException innerEx)
	             {
	                 Toast.makeText(this, "請安裝Google map APP", Toast.LENGTH_LONG).show();
	             }
             }
		}else{
			// Without a guide, the toast depends on whether a position was ever found: either the
			// lot has no entrance guidance or the position is unknown.
			if (isGetLocation) {
				Toast.makeText(getApplicationContext(), "此停車場無提供入口導引服務!",Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "無法取得您的位置資訊,請開啟網路或GPS定位後再試!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Labels are built from the parallel lists in list order. The tapped position is passed to
	 * ChangeAccess as the new IndexOfAccess.
	 */
	public void onChooseAccess(View v){
		if (AvailableGuide.equals("T")) {
			String[] AccessArr = new String[AccessNameList.size()];
			for (int i = 0; i < AccessArr.length; i++) {
				AccessArr[i] = MapAccessTypeStrList.get(i) + " - "
						+ AccessNameList.get(i) + "(" + AccessDistanceList.get(i)
						+ ")";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("其他入口(排序:距離近->遠)");
			DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ChangeAccess(which);
				}
			};
			builder.setItems(AccessArr, ListClick);
			builder.setNeutralButton("取消", null);
			builder.show();
		} else {
			if (isGetLocation) {
				Toast.makeText(getApplicationContext(), "此停車場無提供入口導引服務!",Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "無法取得您的位置資訊,請開啟網路或GPS定位後再試!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Choosing the current entrance only shows a toast. Otherwise the flag makes SetListView
	 * expand the entrance group, SetView rebuilds all texts, and ShowAccessPic runs last so its
	 * selection is the last written to the Now fields.
	 */
	private void ChangeAccess(int index) {
		if (IndexOfAccess != index) {
			FlagAccessSelected = true;
			IndexOfAccess = index;
			SetView();
			if (FoundCar) {
				ShowAccessPic();
			} else {
				Toast.makeText(getApplicationContext(), "查無停放車輛!", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "此入口與原先之入口相同!",Toast.LENGTH_LONG).show();
		}
	}
	
	public void onPark(View v){
		if (FoundCar) {
			ShowFindCarPic(); // park position on Map
		} else {
			Toast.makeText(getApplicationContext(), "查無停放車輛!",
					Toast.LENGTH_LONG).show();
		}
	}
	
	
	public void onAt(View v){
		ShowMarkPic(); // Mark position on Map
	}
	
	public void onAccess(View v){
		if (FoundCar) {
			ShowAccessPic(); // Access position on Map
		} else {
			Toast.makeText(getApplicationContext(), "查無停放車輛!",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Expanding group 0 and collapsing the others keeps the list in step with the map. The group
	 * calls are skipped until SetListView has created an adapter.
	 */
	private void ShowFindCarPic() {
		if(adapter!=null){
			list_Result.expandGroup(0);
			list_Result.collapseGroup(1);
			list_Result.collapseGroup(2);
		}
		// Prepare Request Data
		NowLocationMap = FoundLocationMap;
		NowAreaX1 = FoundMapAreaX1;
		NowAreaY1 = FoundMapAreaY1;
		NowAreaX2 = FoundMapAreaX2;
		NowAreaY2 = FoundMapAreaY2;
		NowMapViewX = FoundMapViewX;
		NowMapViewY = FoundMapViewY;
		// Handler Picture
		thread = new ShowPicThread();
		thread.start();

	}
	/**
	 * Without a mark response, FoundMark is false and only a toast is shown, so Mark* values are
	 * read only after they were filled.
	 */
	private void ShowMarkPic() {
		if (FoundMark) {
			if(adapter!=null){
				list_Result.collapseGroup(0);
				list_Result.collapseGroup(1);
				list_Result.expandGroup(2);
			}
			// Prepare Request Data
			NowLocationMap = MarkLocationMap;
			NowAreaX1 = MarkMapAreaX1;
			NowAreaY1 = MarkMapAreaY1;
			NowAreaX2 = MarkMapAreaX2;
			NowAreaY2 = MarkMapAreaY2;
			NowMapViewX = MarkMapViewX;
			NowMapViewY = MarkMapViewY;
			// Handler Picture
			thread = new ShowPicThread();
			thread.start();
		} else {
			Toast.makeText(getApplicationContext(), "請先掃描e7.NET QR定位點!",
					Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Copies entry IndexOfAccess of the entrance lists into the Now fields. Like the other map
     * loaders, it starts a new ShowPicThread on each call.
     */
    private void ShowAccessPic() {
		if (AvailableGuide.equals("T")) {
			if(adapter!=null){
				list_Result.collapseGroup(0);
				list_Result.expandGroup(1);
				list_Result.collapseGroup(2);
			}
			// =====Prepare Request Data=====
			NowLocationMap = MapAccessLocationMapList.get(IndexOfAccess);
			NowAreaX1 = MapAccessAreaX1List.get(IndexOfAccess);
			NowAreaY1 = MapAccessAreaY1List.get(IndexOfAccess);
			NowAreaX2 = MapAccessAreaX2List.get(IndexOfAccess);
			NowAreaY2 = MapAccessAreaY2List.get(IndexOfAccess);
			NowMapViewX = MapAccessMapViewXList.get(IndexOfAccess);
			NowMapViewY = MapAccessMapViewYList.get(IndexOfAccess);
			// =================================
			// Handler Picture
			thread = new ShowPicThread();
			thread.start();
		} else {
			if (isGetLocation) {
				Toast.makeText(getApplicationContext(), "此停車場無提供入口導引服務!",Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), "無法取得您的位置資訊,請開啟網路或GPS定位後再試!", Toast.LENGTH_LONG).show();
			}
		}
	}

    
    /**
     * Waits 50 ms, then decodes the map off the main thread only if NowLocationMap differs from
     * LastLocationMap. msg.what 1 means a new map and 0 means the same map. An exception here
     * means no message is sent, so the loading dialog stays until something else dismisses it.
     */
    class ShowPicThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Thread.sleep(50);
				// Load the map only when it differs from the one shown
				Message msg = new Message();
				if(!LastLocationMap.equals(NowLocationMap)) {
					MapBitmap = ReadPic(NowLocationMap);
					LastLocationMap = NowLocationMap;
					msg.what = 1;
				} else {
					msg.what = 0;
				}
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Runs ShowPic on the main thread, since SmartImageView may only be changed there.
     */
    private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			ShowPic(msg.what);
		}	
	};
    
	/**
	 * With isChanged 1 the view is cleared and the map is decoded again from storage before
	 * drawing. A full rectangle is passed to setupView; with any corner at -1 and a real map,
	 * setupView(0,0,0,0) is used instead. The loading dialog is closed at the end in every case.
	 */
	private void ShowPic(int isChanged) {
		MapImageView.setImageDrawable(null);
		if(isChanged == 1) {
			MapImageView.Clear();
			MapBitmap = ReadPic(NowLocationMap);
			LastLocationMap = NowLocationMap;
		}
		MapImageView.setImageBitmap(MapBitmap);
		if (NowAreaX1 != -1 && NowAreaY1 != -1 && NowAreaX2 != -1&& NowAreaY2 != -1) {
			MapImageView.setupView(NowAreaX1, NowAreaY1, NowAreaX2, NowAreaY2);
		} else {
			//查無車輛位置
			if(!NowLocationMap.equals("-1")) MapImageView.setupView(0,0,0,0);
		}
		DismissDialogLoading();
	}

	/**
	 * The first pass counts missing files and the second enqueues them. For example, with 3 maps
	 * of which 1 is already stored, DownloadCounter grows by 2 and SetView waits for two
	 * completion broadcasts. With nothing missing, SetView runs at once. DownloadCounter is added
	 * to, not reset, so earlier counts remain.
	 */
	private void DownLoadMapPic() {
		//Check Picture Exist or not
		for(int i=0;i<LocationMapList.size();i++){
			boolean Exist = CheckPicExist(LocationMapList.get(i));
			if(Exist == false){
				DownloadCounter++;
			}
		}
		if(DownloadCounter>0){
			//Some picture need download
			for(int j=0;j<LocationMapList.size();j++){
				boolean Exist = CheckPicExist(LocationMapList.get(j));
				if(Exist == false){
					System.out.println("Start download:" + LocationMapList.get(j));
					//DownLoad Picture
					DownLoadPic(LocationMapUrlList.get(j), LocationMapList.get(j));	
				} else{
					System.out.println("No need download:" + LocationMapList.get(j));
				}
			}
		} else {
			// All pictures already on the sdcard
			DismissDialogLoading();
			SetView();
		}
	}
	
	/**
	 * -6 means the ticket number was not found: the input dialog is shown again first and the
	 * alert after it. Codes outside the listed ones show the alert with only its title.
	 */
	private void FindCarAt101DialogError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("尋車失敗");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if (StatusCode == -1 || StatusCode == -3 || StatusCode == -7) {
		    builder.setMessage("系統錯誤,請稍後再試!");
		} else if (StatusCode == -2 || StatusCode == -4) {
			builder.setMessage("登入過期,請重新登入再試!");
		} else if (StatusCode == -5) {
			builder.setMessage("查無車輛停放!");
		} else if (StatusCode == -6) {
		    builder.setMessage("找不到此停車票卡編號,請重新輸入!");
		    DialogTokenInput();
		}		
		builder.setPositiveButton("確認",null).show();
		
			
	}
	
	/**
	 * -6 is not shown as a failure: SetView renders with FoundCar as it stands, so the lists still
	 * appear. Any other code shows the alert; codes outside -1 to -5 show it with only its title.
	 */
	private void DialogError(int StatusCode) {
		if(StatusCode != -6){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("尋車失敗");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			if (StatusCode == -1 || StatusCode == -3) {
			    builder.setMessage("系統錯誤,請稍後再試!");
			} else if (StatusCode == -2 || StatusCode == -4) {
				builder.setMessage("登入過期,請重新登入再試!");
			} else if (StatusCode == -5) {
				builder.setMessage("查無使用者綁定之車號!");
			}	
			builder.setPositiveButton("確認",null).show();	
		}
		else{
			SetView();
		}
		
			
	}

	
	/**
	 * Saves to ie7/Pic/<PicName> on external storage, the same folder CheckPicExist and ReadPic
	 * use. The enqueued ID is not kept; completion is tracked only by counting broadcasts.
	 */
	private void DownLoadPic(String PicUrl, String PicName) {
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(PicUrl));
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE); // 设置允许使用的网络类型,这里是移动网络和wifi都可以
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN); // 不显示下载接口
		req.setVisibleInDownloadsUi(false);
		req.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/ie7/Pic/" + PicName)));

		mDManager.enqueue(req);
	}

	/**
	 * Each distinct download ID counts once toward FinishedDownloadCounter, and a repeated ID
	 * returns early. IDs are de-duplicated but not matched against the requests made here.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long download_id = intent.getExtras().getLong(
						DownloadManager.EXTRA_DOWNLOAD_ID);
				if(!FinishDownloadList.contains(download_id)) {
					FinishDownloadList.add(download_id);
					FinishedDownloadCounter++;	
				}else return;
				//Download Picture Finished
				if(FinishedDownloadCounter == DownloadCounter){
					System.out.println("Finished download");
					// All download Finish
					if(LoadingDialog!=null) if(LoadingDialog.isShowing()) LoadingDialog.dismiss();
					SetView();						
				} else{
					System.out.println("Not yet finished download");
				}
			}
		}
	}

	/**
	 * Lists the ie7/Pic folder and compares each entry's full path with the expected one, creating
	 * the folder first if needed. Returns false when storage is removed, the folder cannot be
	 * listed, or any exception occurs, which makes the caller download the file.
	 */
	private boolean CheckPicExist(String PicName) {
		boolean Exist = false;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED)) {
			try {
				File SDCardpath = Environment.getExternalStorageDirectory();
				String Path = SDCardpath.getAbsolutePath()
						+ "/ie7/Pic/" + PicName;
				// picture folder
				File myDataPath = new File(SDCardpath.getAbsolutePath()
						+ "/ie7/Pic/");
				if (!myDataPath.exists()) {
					myDataPath.mkdirs();
					// the path is not exist,create the folder
				}
				File[] FileList = myDataPath.listFiles();
				for (int i = 0; i < FileList.length; i++) {
					if (FileList[i].toString().equals(Path)) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Exist;
	}
	
	/**
	 * Passes FromAct "ActFindCar" to ActCarManage and finishes this activity, so returning goes
	 * through that screen.
	 */
	private void GoToActCarManage() {
		Intent intent = new Intent();
		intent.setClass(this, ActCarManage.class);
		// Package the bundle
		Bundle bundle = new Bundle();
		bundle.putString("FromAct", "ActFindCar");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	public void onBack(View v) {
		onBackPressed();
	}

	/**
	 * An in-app start returns to the last recorded activity with its bundle and finishes. An
	 * external request calls onDestroy itself, to release the bitmap, receivers and thread, and
	 * then ends the process.
	 */
	@Override
	public void onBackPressed() {
		if (!isFromOtherApp) {
			Intent intent = new Intent();
			intent.setClass(this, Functions.GetLastAct());
			Bundle bundle = Functions.GetLastBundle();
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else {
			this.onDestroy();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Override
	public void onStart() {
		System.out.println("[onStart]");
		super.onStart();
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Recycles the map bitmap and clears the view before unregistering the receivers. It also
	 * interrupts a still-running GetLocationThread so it does not post into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		// Release the map bitmap
		if (MapBitmap != null) {
			if (!MapBitmap.isRecycled()) {
				MapBitmap.recycle();
			}
		}

		MapImageView.Clear();
		MapImageView.setImageDrawable(null);

		System.gc();
		// release broadcastreceiver for DownloadReceiver
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		// release broadcastreceiver for MyReceiver
		if (receiver != null) {
			unregisterReceiver(receiver);
		}		
		// Stop the locating thread
		if(locationthread.isAlive()) {
			locationthread.interrupt();
		}
		super.onDestroy();
	}

	
	/**
	 * Polls locate up to 10 times with a 50 ms sleep, so it gives up after about half a second. It
	 * sends msg.what 1 on a fix and 0 otherwise. An interrupt during sleep ends in the catch block
	 * and sends no message.
	 */
	class GetLocationThread extends Thread {
 		@Override
		public void run() {
 			super.run();
 			try {
 				Message msg = new Message();
 				msg.what = 0;
 				int Counter = 0;
 				do {
 					Thread.sleep(50);
 					Counter++;
 					locate();
 					if(isGetLocation) {
 						msg.what = 1;
 						break;
 					}
 				} while (Counter<10);
 				LocationHandler.sendMessage(msg);
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
 		}
	}
	
	/**
	 * Dispatches on Request_Page. Any exception, such as malformed JSON, dismisses LoadingDialog
	 * and shows a maintenance toast.
	 */
	public class MessageReceiver extends BroadcastReceiver {  
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	    	try {  
	    		PostStatus = 2; //Post Status finished
	        	String ResponsePage =  intent.getStringExtra("Request_Page");  
	        	String Message =  intent.getStringExtra("Http_Result");
	        	String ResultFlag = intent.getStringExtra("Http_Result_Code");
	        	if(ResultFlag.equals("PostOK")){
	        		System.out.println("Recv:" + ResponsePage + " - " + Message);
	        		if(ResponsePage.equals("UserFindCar")){	             
		             JSONObject Object1 = new JSONObject(Message);
		             String SessionMessage = Object1.optString("SessionMessage");
		             String SessionFlag= Object1.optString("SessionFlag");
		             String SessionMsg= Object1.optString("SessionMsg");		             
		             String Flag = Object1.optString("Flag");
		             int StatusCode = Object1.optInt("StatusCode");
		             // SessionFlag other than "T" means the session is no longer valid, and
		             // Functions.SessionTimeOut takes over.
		             if(SessionFlag.equals("T")){
		            	 // Get Infomation from response
		            	 isPhotoFindCar = Object1.optInt("isPhotoFindCar");
		            	 
		            	 // A photo result only reveals btn_photo. Otherwise EnableCarLive decides
		            	 // whether the button becomes the live-view button or stays hidden.
		            	 if(isPhotoFindCar==1){
		            	 	FilePath = Object1.optString("FilePath");
		            	 	FileName = Object1.optString("FileName");
		            	 	FoundCarNo = Object1.optString("CarNo");
		            	 	
		            	 	btn_photo.setVisibility(View.VISIBLE);
		            	 }
		            	 else{
		            		 EnableCarLive = Object1.optString("EnableCarLive");
		               	if(EnableCarLive.equals("T")){
		               		btn_photo.setImageResource(R.drawable.btn_smallcarlive);
		               		btn_photo.setVisibility(View.VISIBLE);
		               	}
		               	else btn_photo.setVisibility(View.GONE);
		               	}
		            	 
		            	 
		            	 
		            	// StatusCode 1 means a car was found. Every other code goes to
		            	// DialogError, where -6 still renders the view.
		            	if(StatusCode == 1) {
		            		FoundCar = true;
		            		FoundLocationPK = Object1.optString("LocationPK");
			            	FoundLocation = Object1.optString("Location");
			            	FoundLongitude = Object1.optDouble("Longitude");
			            	FoundLatitude = Object1.optDouble("Latitude");
			            	FoundAddr = Object1.optString("Addr");
			            	FoundFloor = Object1.optString("Floor");
			            	FoundArea = Object1.optString("Area");
			            	FoundSpotNo = Object1.optString("SpotNo");
			            	FoundMapAreaX1 = Object1.optInt("MapAreaX1");
			            	FoundMapAreaY1 = Object1.optInt("MapAreaY1");
			            	FoundMapAreaX2 = Object1.optInt("MapAreaX2");
			            	FoundMapAreaY2 = Object1.optInt("MapAreaY2");
			            	FoundMapViewX = Object1.optInt("MapViewX");
			            	FoundMapViewY = Object1.optInt("MapViewY");
			            	FoundLocationMap = Object1.optString("LocationMap");
		            		AvailableGuide = Object1.optString("AvailableGuide");
			            	JSONArray JSONSpotInf = Object1.optJSONArray("ToSpotInf");
			            	// Get Guide List
			            	for (int i = 0; i < JSONSpotInf.length(); i++) {
								JSONObject obj = JSONSpotInf.getJSONObject(i);
								String AccessName = obj.optString("AccessName");
								double AccessLongitude = obj.optDouble("AccessLongitude");
								double AccessLatitude = obj.optDouble("AccessLatitude");
								String FromAccessText = obj.optString("FromAccessText");
								int MapAccessMapX = obj.optInt("MapAccessMapX");
								int MapAccessMapY = obj.optInt("MapAccessMapY");
								String MapAccessTypeStr = obj.optString("MapAccessTypeStr");
								String MapAccessArea = obj.optString("MapAccessArea");
								String MapAccessLocationMap = obj
										.optString("MapAccessLocationMap");
								String MapAccessFloor = obj.optString("MapAccessFloor");

								int MapAccessAreaX1 = obj.optInt("MapAccessAreaX1");
								int MapAccessAreaY1 = obj.optInt("MapAccessAreaY1");
								int MapAccessAreaX2 = obj.optInt("MapAccessAreaX2");
								int MapAccessAreaY2 = obj.optInt("MapAccessAreaY2");
								int MapAccessMapViewX = obj.optInt("MapAccessMapViewX");
								int MapAccessMapViewY = obj.optInt("MapAccessMapViewY");
								
								double AccessDistance = obj.optDouble("AccessDistance");

								AccessNameList.add(AccessName);
								AccessLongitudeList.add(AccessLongitude);
								AccessLatitudeList.add(AccessLatitude);
								FromAccessTextList.add(FromAccessText);
								MapAccessMapXList.add(MapAccessMapX);
								MapAccessMapYList.add(MapAccessMapY);
								MapAccessTypeStrList.add(MapAccessTypeStr);
								MapAccessLocationMapList.add(MapAccessLocationMap);
								MapAccessAreaList.add(MapAccessArea);
								MapAccessFloorList.add(MapAccessFloor);

								MapAccessAreaX1List.add(MapAccessAreaX1);
								MapAccessAreaY1List.add(MapAccessAreaY1);
								MapAccessAreaX2List.add(MapAccessAreaX2);
								MapAccessAreaY2List.add(MapAccessAreaY2);
								MapAccessMapViewXList.add(MapAccessMapViewX);
								MapAccessMapViewYList.add(MapAccessMapViewY);
								AccessDistanceList.add(Functions.DistanceText(AccessDistance));
							}

			            	// LocationMapArr and LocationMapUrlArr are read by the same index, so
			            	// they must be the same length. Each URL is stored with a fixed base
			            	// prefix, and DownLoadMapPic later triggers SetView, either at once or
			            	// after the downloads.
			            	HasLocationMap = Object1.optString("HasLocationMap");
			            	if(HasLocationMap.equals("T")){
			            		JSONArray jsonpicarr = Object1.optJSONArray("LocationMapArr");
			         			JSONArray jsonpicurlarr = Object1.optJSONArray("LocationMapUrlArr");
			         			for(int i=0;i < jsonpicarr.length();i++){
			         				String LocationMapPic = jsonpicarr.get(i).toString();
			         				String LocationMapPicUrl = jsonpicurlarr.get(i).toString();
			         				LocationMapList.add(LocationMapPic);
			         				LocationMapUrlList.add("http://app.parking-maps.example/maps/" + LocationMapPicUrl);
			         			}
			         			//Check picture exist or not
			             		DownLoadMapPic();
			            	} else {
			            		//Update view
			            		DismissDialogLoading();
			            		SetView();
			            	}			            		           		
		            	} else {
		            		//The Find Failed
		            		DismissDialogLoading();
		            		DialogError(StatusCode);
		            	}
		            } else { //SessionFlag 
		            	DismissDialogLoading();
		            	Functions.SessionTimeOut(ActFindCar.this);					
		            }
		             System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag); //Record some important massage
		             
	        		} else if(ResponsePage.equals("UserGetLocationMarkQR")){	        			
	        			// Dismiss Loading Dialog
			             LoadingDialog.dismiss(); 			             
			             JSONObject Object1 = new JSONObject(Message);
			             String SessionMessage = Object1.optString("SessionMessage");
			             String SessionFlag= Object1.optString("SessionFlag");
			             String SessionMsg= Object1.optString("SessionMsg");		             
			             String Flag = Object1.optString("Flag");
			             int StatusCode = Object1.optInt("StatusCode");
			             
			             if(SessionFlag.equals("T")){
			            	 // Get Infomation from response
			            	if(StatusCode == 1) {
			            		// Mark Info
			            		JSONObject obj = Object1.optJSONObject("MarkArr");
			            		MarkLocationPK = obj.optString("LocationPK");
			            		MarkLocation = obj.optString("LocationName");
				             	MarkName = obj.optString("MarkName");
				             	MapX = obj.optInt("MapX");
				             	MapY = obj.optInt("MapY");
				             	MarkLocationMap = obj.optString("LocationMap");  
				             	MarkLocationMapUrl = obj.optString("LocationMapUrl");
				             	MarkFloor = obj.optString("Floor");
			        			MarkArea = obj.optString("Area");
			        			MarkMapAreaX1 = obj.optInt("MapAreaX1");
				             	MarkMapAreaY1 = obj.optInt("MapAreaY1");
				             	MarkMapAreaX2 = obj.optInt("MapAreaX2");
				             	MarkMapAreaY2 = obj.optInt("MapAreaY2");
				             	MarkMapViewX = obj.optInt("MapViewX");
				             	MarkMapViewY = obj.optInt("MapViewY");
				             	
				             	FoundMark = true;
				             	ShowPicContent = "Mark";
				             	// A missing mark map needs exactly one more completion. For
				             	// example, with FinishedDownloadCounter at 2, DownloadCounter
				             	// becomes 3 and the next broadcast calls SetView.
				             	if(!CheckPicExist(MarkLocationMap)){
				             		DownloadCounter = FinishedDownloadCounter + 1;
		         					DownLoadPic(MarkLocationMapUrl, MarkLocationMap);
		         				}else{
		         					SetView();
		         				}
			            	} else {
			            		//The Scan QR Code operate Failed
			            		DismissDialogLoading();
			            		DialogFindMarkError(StatusCode);
			            	}
			             } else {
			            	 DismissDialogLoading();
			            	 Functions.SessionTimeOut(ActFindCar.this);
			            	 
			             }
			             System.out.println("SessionMessage:" + SessionMessage
			            		 + ";SessionFlag:" + SessionFlag + ";SessionMsg:"
			            		 + SessionMsg + ";Flag:" +Flag); // Record some important massage
			             
	        		}else if(ResponsePage.equals("UserFindCar_101")){
		             
			             // Same response layout and parsing as UserFindCar, without the photo and
			             // car-live fields. Failures go through FindCarAt101DialogError, where -6
			             // reopens the ticket input.
			             JSONObject Object1 = new JSONObject(Message);
			             String SessionMessage = Object1.optString("SessionMessage");
			             String SessionFlag= Object1.optString("SessionFlag");
			             String SessionMsg= Object1.optString("SessionMsg");		             
			             String Flag = Object1.optString("Flag");
			             int StatusCode = Object1.optInt("StatusCode");
			             if(SessionFlag.equals("T")){
			            	 // Get Infomation from response
			            	if(StatusCode == 1) {
			            		FoundCar = true;
			            		FoundLocationPK = Object1.optString("LocationPK");
				            	FoundLocation = Object1.optString("Location");
				            	FoundLongitude = Object1.optDouble("Longitude");
				            	FoundLatitude = Object1.optDouble("Latitude");
				            	FoundAddr = Object1.optString("Addr");
				            	FoundFloor = Object1.optString("Floor");
				            	FoundArea = Object1.optString("Area");
				            	FoundSpotNo = Object1.optString("SpotNo");
				            	FoundMapAreaX1 = Object1.optInt("MapAreaX1");
				            	FoundMapAreaY1 = Object1.optInt("MapAreaY1");
				            	FoundMapAreaX2 = Object1.optInt("MapAreaX2");
				            	FoundMapAreaY2 = Object1.optInt("MapAreaY2");
				            	FoundMapViewX = Object1.optInt("MapViewX");
				            	FoundMapViewY = Object1.optInt("MapViewY");
				            	FoundLocationMap = Object1.optString("LocationMap");
			            		AvailableGuide = Object1.optString("AvailableGuide");
				            	JSONArray JSONSpotInf = Object1.optJSONArray("ToSpotInf");
				            	// Get Guide List
				            	for (int i = 0; i < JSONSpotInf.length(); i++) {
									JSONObject obj = JSONSpotInf.getJSONObject(i);
									String AccessName = obj.optString("AccessName");
									double AccessLongitude = obj.optDouble("AccessLongitude");
									double AccessLatitude = obj.optDouble("AccessLatitude");
									String FromAccessText = obj.optString("FromAccessText");
									int MapAccessMapX = obj.optInt("MapAccessMapX");
									int MapAccessMapY = obj.optInt("MapAccessMapY");
									String MapAccessTypeStr = obj.optString("MapAccessTypeStr");
									String MapAccessArea = obj.optString("MapAccessArea");
									String MapAccessLocationMap = obj
											.optString("MapAccessLocationMap");
									String MapAccessFloor = obj.optString("MapAccessFloor");

									int MapAccessAreaX1 = obj.optInt("MapAccessAreaX1");
									int MapAccessAreaY1 = obj.optInt("MapAccessAreaY1");
									int MapAccessAreaX2 = obj.optInt("MapAccessAreaX2");
									int MapAccessAreaY2 = obj.optInt("MapAccessAreaY2");
									int MapAccessMapViewX = obj.optInt("MapAccessMapViewX");
									int MapAccessMapViewY = obj.optInt("MapAccessMapViewY");
									
									double AccessDistance = obj.optDouble("AccessDistance");
	
									AccessNameList.add(AccessName);
									AccessLongitudeList.add(AccessLongitude);
									AccessLatitudeList.add(AccessLatitude);
									FromAccessTextList.add(FromAccessText);
									MapAccessMapXList.add(MapAccessMapX);
									MapAccessMapYList.add(MapAccessMapY);
									MapAccessTypeStrList.add(MapAccessTypeStr);
									MapAccessLocationMapList.add(MapAccessLocationMap);
									MapAccessAreaList.add(MapAccessArea);
									MapAccessFloorList.add(MapAccessFloor);
	
									MapAccessAreaX1List.add(MapAccessAreaX1);
									MapAccessAreaY1List.add(MapAccessAreaY1);
									MapAccessAreaX2List.add(MapAccessAreaX2);
									MapAccessAreaY2List.add(MapAccessAreaY2);
									MapAccessMapViewXList.add(MapAccessMapViewX);
									MapAccessMapViewYList.add(MapAccessMapViewY);
									AccessDistanceList.add(Functions
											.DistanceText(AccessDistance));
								}
	
				            	HasLocationMap = Object1.optString("HasLocationMap");
				            	if(HasLocationMap.equals("T")){
				            		JSONArray jsonpicarr = Object1.optJSONArray("LocationMapArr");
				         			JSONArray jsonpicurlarr = Object1.optJSONArray("LocationMapUrlArr");
				         			for(int i=0;i < jsonpicarr.length();i++){
				         				String LocationMapPic = jsonpicarr.get(i).toString();
				         				String LocationMapPicUrl = jsonpicurlarr.get(i).toString();
				         				LocationMapList.add(LocationMapPic);
				         				LocationMapUrlList.add("http://app.parking-maps.example/maps/" + LocationMapPicUrl);
				         			}
				         			//Check picture exist or not
				             		DownLoadMapPic();				            		
				            	} else {
				            		//Update view
				            		DismissDialogLoading();
				            		SetView();	
				            	}
			            		           		
			            	} else {
			            		//The Find Failed
			            		DismissDialogLoading();
			            		FindCarAt101DialogError(StatusCode);
			            	}
			             } else {			            	 
			            	 DismissDialogLoading();
			            	 Functions.SessionTimeOut(ActFindCar.this);		            	 
			             }
			             System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag); //Record some important massage
		             
	        		}
	        	}else { 
	        		// Any result code other than PostOK counts as a connection failure and shows a
	        		// network toast.
	        		LoadingDialog.dismiss();
	        		Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show(); //Connection ERROR
	        		System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
	        	}
	    	} catch(Exception e) {
	    		LoadingDialog.dismiss();
	    		Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
	    		e.printStackTrace();
	       }
	   } 
	} 
	
	/**
	 * Builds a new adapter on every call with three groups (parked spot, suggested entrance,
	 * current location), each with one child. The arrays capture ParkStr, AccessStr and MarkStr at
	 * call time, so changed texts appear only after another call.
	 */
	private void SetListView() {
		ArrayList<String> Title = new ArrayList<String>(); 
		Title.add("停放車位");
		Title.add("建議入口");
		Title.add("所在地");
		String[] GroupTitles = new String[Title.size()];
		Title.toArray(GroupTitles);
		String[][] GroupTexts = {
				{ ParkStr }, 
				{ AccessStr },
				{ MarkStr } };

		adapter = new BaseExpandableListAdapter() {
			
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
			 
			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public View getGroupView(final int groupPosition,
					boolean isExpanded, View convertView, ViewGroup parent) {
				LinearLayout ll = new LinearLayout(ActFindCar.this);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				final TextView textView = getTextView();
				textView.setTextColor(Color.BLUE);
				textView.setText(getGroup(groupPosition).toString());	
				textView.setTextSize(20);
				ll.addView(textView);
				ll.setPadding(100, 10, 10, 10);
				return ll;
			}
			
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			@Override
			public int getGroupCount() {
				return GroupTitles.length;
			}

			@Override
			public Object getGroup(int groupPosition) {
				return GroupTitles[groupPosition];
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				return GroupTexts[groupPosition].length;
			}
			
			private TextView getTextView() {
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				TextView textView = new TextView(ActFindCar.this);
				textView.setLayoutParams(lp);
				// Vertically centered
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setPadding(36, 0, 0, 0);
				textView.setTextSize(16);
				textView.setTextColor(Color.BLACK);
				return textView;
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				TextView textView = getTextView();
				textView.setText(getChild(groupPosition, childPosition).toString());
				return textView;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return GroupTexts[groupPosition][childPosition];
			}  
		};

		list_Result.setAdapter(adapter);
		// Group 0 opens for the car view, group 2 for the mark view, and group 1 takes over in
		// both once an entrance has been chosen.
		if (ShowPicContent.equals("FindCar")) {
			if (FlagAccessSelected == true) {
				list_Result.collapseGroup(0);
				list_Result.expandGroup(1);
				list_Result.collapseGroup(2);
			} else {
				// Set Open the Group
				list_Result.expandGroup(0);
				list_Result.collapseGroup(1);
				list_Result.collapseGroup(2);
			}
		} else if (ShowPicContent.equals("Mark")) {
			if (FlagAccessSelected == true) {
				list_Result.collapseGroup(0);
				list_Result.expandGroup(1);
				list_Result.collapseGroup(2);
			} else {
				list_Result.collapseGroup(0);
				list_Result.collapseGroup(1);
				list_Result.expandGroup(2);
			}
		}
		// Tapping a group loads its map (car, entrance or mark) and expands that group. Returning
		// true stops the list's default toggle, so a group is never collapsed by a tap.
		list_Result.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				System.out.println("[groupPosition]"+groupPosition);
				if(groupPosition == 0) {
					if (FoundCar) {
						ShowFindCarPic(); // park position on Map
					} else {
						Toast.makeText(getApplicationContext(), "查無停放車輛!",Toast.LENGTH_LONG).show();
					}
				}
				else if(groupPosition == 1) {
					if (FoundCar) {
						ShowAccessPic(); // Access position on Map
					} else {
						Toast.makeText(getApplicationContext(), "查無停放車輛!",Toast.LENGTH_LONG).show();
					}
				}
				else if(groupPosition == 2) {
					ShowMarkPic();
				}
				
				parent.expandGroup(groupPosition);
				return true;
			}
		});
	}
	
	
	/**
	 * Shared between ShowPicThread, which decodes into it off the main thread, and ShowPic.
	 * onDestroy recycles it.
	 */
	private Bitmap MapBitmap;
	/**
	 * Decodes ie7/Pic/<Name> from external storage, creating the folder if needed. RGB_565 uses 2
	 * bytes per pixel instead of 4, so a 2000x1500 map takes 6,000,000 bytes instead of
	 * 12,000,000. Returns null when storage is removed, the file is missing or decoding fails.
	 */
	private Bitmap ReadPic(String Name) {
		Bitmap b = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true; // the decoded pixels may be purged when memory is low
				options.inPreferredConfig = Bitmap.Config.RGB_565; // uses less memory per pixel
				// ======Create the picture folder if it does not exist====
				File SDCardpath = Environment.getExternalStorageDirectory();
				File myDataPath = new File(SDCardpath.getAbsolutePath()
						+ "/ie7/Pic/");
				if (!myDataPath.exists()) {
					myDataPath.mkdirs();
					// the path is not exist,create the folder
				}
				// ===================================================================
				String Path = SDCardpath.getAbsolutePath()
						+ "/ie7/Pic/" + Name;
				b = BitmapFactory.decodeFile(Path, options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}
	
	/**
	 * The path is FilePath and FileName joined with no separator, so FilePath must end with one:
	 * "/photos/" + "a.jpg" gives "/photos/a.jpg". The ie7/Pic folder is created here too, although
	 * the photo is read from FilePath.
	 */
	private Bitmap ReadPic(String FilePath, String FileName) {
		Bitmap b = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			try {				
				//======Create the picture folder if it does not exist====
				File SDCardpath = Environment.getExternalStorageDirectory();
				File myDataPath = new File(SDCardpath.getAbsolutePath() + "/ie7/Pic/");
				if (!myDataPath.exists()) {
					myDataPath.mkdirs();
				}
				// ===================================================================
				File file = new File(FilePath+FileName);
				b = BitmapFactory.decodeFile(file.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * LoadingDialog may be null before any dialog is shown, hence the check before dismissing.
	 */
	private void DismissDialogLoading() {
		if(LoadingDialog!=null) if(LoadingDialog.isShowing()) LoadingDialog.dismiss();
	}
	
}
