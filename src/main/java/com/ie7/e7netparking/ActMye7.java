/*
 * Hosts a four-tab screen (identity QR, message center, QR scanning and a location-based "shake"
 * page) that loads the user's summary data from the server and hands it to tab fragments. On first
 * focus it tries to get a location, either from last-known positions or by polling on
 * GetLocationThread, and then GetMye7Post sends Session, DeviceID and coordinates to
 * HTTPIntentService. MessageReceiver parses the broadcast reply into parallel lists and scalar
 * fields, SetView marks the data as loaded through PostStatus, and SetTab builds the chosen
 * fragment from those values in a Bundle. Until PostStatus is 1, picking a non-QR tab only records
 * it in StartPage and shows a loading dialog, so the reply later opens that tab. Scanned codes are
 * sorted by Functions.ValidQRCode into in-app actions or opened through a VIEW intent.
 */
package com.ie7.e7netparking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActMye7 extends FragmentActivity {
	/**
	 * StartPage is the tab to show once data arrives; SetTab overwrites it when the user picks a
	 * tab before the reply, and the read-message reply sets it to MessageCenter so the refresh
	 * returns there.
	 */
	private String EncodedSessionQRContent, Session, DeviceID, StartPage, LastTab;

	private MessageReceiver receiver;
	private Mye7BroadcastReceiver e7receiver;
	
	/**
	 * PostStatus is the load state that SetTab branches on: 0 means no reply yet, 1 means SetView
	 * has run with fresh data, and -1 means the last request failed or returned an error or
	 * expired session.
	 */
	private int AttractionNum, ShopNum, LocationNum, JokeNum, UnreadNum,
			PostStatus = 0, UserPoint;

	/**
	 * True only when the activity was launched with StartPage "Shake"; any other tab clears it,
	 * and it is passed to FragShake unchanged.
	 */
	private boolean ShowShakeList = false;

	private String City, Area, AreaCode;
	/**
	 * TimeDiff is local seconds minus the server's ServerCurrentUnixTime, handed to FragQR with
	 * the ticket expiry times so they can be compared against the device clock.
	 */
	private long ServerCurrentUnixTime, TimeDiff;
	private double Temp;
	private int Humidity, Pressure;
	private double WindSpeed;
	private String UIDescription, WeatherIconUrl;
	ProgressDialog LoadingDialog;

	/**
	 * The Msg*, Location*, Attraction*, Shop*, Joke* and Ticket* groups are parallel lists: index
	 * i in every list of a group describes the same item, so they must always be filled and
	 * cleared together.
	 */
	private ArrayList<String> MsgPKList = new ArrayList<String>();
	private ArrayList<String> MsgTypeList = new ArrayList<String>();
	private ArrayList<String> MsgNameList = new ArrayList<String>();
	private ArrayList<String> MsgList = new ArrayList<String>();
	private ArrayList<String> ReadList = new ArrayList<String>();
	private ArrayList<String> AddTimeList = new ArrayList<String>();
	private ArrayList<String> ReadTimeList = new ArrayList<String>();
	
	private ArrayList<String> PriorityTypeList = new ArrayList<String>();
	private ArrayList<Integer> PriorityList = new ArrayList<Integer>();

	private ArrayList<String> LocationPKList = new ArrayList<String>();
	private ArrayList<String> LocationNameList = new ArrayList<String>();
	private ArrayList<Integer> EmptySpotNumList = new ArrayList<Integer>();
	private ArrayList<String> LocationAddrList = new ArrayList<String>();
	private ArrayList<String> LocationLongitudeList = new ArrayList<String>();
	private ArrayList<String> LocationLatitudeList = new ArrayList<String>();

	private ArrayList<String> AttractionPKList = new ArrayList<String>();
	private ArrayList<String> AttractionNameList = new ArrayList<String>();
	private ArrayList<String> AttractionAddrList = new ArrayList<String>();
	private ArrayList<String> AttractionLongitudeList = new ArrayList<String>();
	private ArrayList<String> AttractionLatitudeList = new ArrayList<String>();

	private ArrayList<String> ShopPKList = new ArrayList<String>();
	private ArrayList<String> ShopNameList = new ArrayList<String>();
	private ArrayList<String> ShopAddrList = new ArrayList<String>();
	private ArrayList<String> ShopLongitudeList = new ArrayList<String>();
	private ArrayList<String> ShopLatitudeList = new ArrayList<String>();
	
	private ArrayList<String> JokePKList = new ArrayList<String>();
	private ArrayList<String> JokeTitleList = new ArrayList<String>();
	private ArrayList<String> JokeContentList = new ArrayList<String>();
	private ArrayList<String> JokeWebsiteList = new ArrayList<String>();
	private ArrayList<String> JokeAuthorList = new ArrayList<String>();
	private ArrayList<String> JokeTimeList = new ArrayList<String>();  
	
	private ArrayList<String> TicketDayList = new ArrayList<String>();
	private ArrayList<String> TicketExpireTimeList = new ArrayList<String>();
	private ArrayList<Long> TicketExpireUnixTimeList = new ArrayList<Long>();
	private ArrayList<String> TicketLocationNameList = new ArrayList<String>();
	
	private String QRPath = null;

	private FragmentTabHost tabHost;
	private FrameLayout realtabcontent;
	private ImageButton btn_announcement;
	
	private String[] AnnounceTypeArr = { "紅利點數", "停車卷"};

	/**
	 * isGetLocation turns true once any enabled provider returns a last-known fix; locate() sets
	 * it from both the UI thread and GetLocationThread, which share lat and lng with it.
	 */
	private boolean isGetLocation = false;
	private LocationManager locationManager;
	/**
	 * isEnableLocation is 0 until location handling is decided, 1 once providers were available
	 * and the polling thread was started, and -1 after the user cancels the location dialog, so
	 * later resumes skip location work.
	 */
	private int isEnableLocation = 0;
	private Thread thread;
	private double lat, lng;

	/**
	 * Created while the activity is constructed on the main thread, so GetLocationThread's message
	 * runs GetMye7Post on the UI thread; msg.what is not checked, so a request is sent whether or
	 * not a fix was found.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			GetMye7Post();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, otherwise the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(R.layout.act_mye7);
		System.out.println("[onCreate]");
		
		// Session and DeviceID read here go into every request body; the encoded QR content
		// becomes the payload of the identity QR on the e7QR tab.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref",
				Context.MODE_PRIVATE);

		EncodedSessionQRContent = Pref.getString("EncodedSessionQRContent", ""); 
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");

		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// From API 33 the receivers are registered as not exported; older versions instead require
		// senders to hold Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("com.e7net.action.RECEIVE_MYE7UPDATE");  
        e7receiver = new Mye7BroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(e7receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(e7receiver, intentFilter, Functions.MessagePermission, null);
		
		FindView();		
		
		Bundle bundle = this.getIntent().getExtras();
		Functions.VisitAct(this.getClass(), bundle);
		// Only a non-empty extras bundle is read for StartPage; a null or empty bundle falls back
		// to the QR tab, which can be shown before any server data exists.
		if (bundle != null) {
			if (bundle.size() > 0) {
				StartPage = bundle.getString("StartPage");
				if (StartPage.equals("Shake"))
					ShowShakeList = true;
			} else {
				StartPage = "e7QR";
				ShowShakeList = false;
			}
		} else {
			StartPage = "e7QR";
			ShowShakeList = false;
		}
		
		// The thread is only built here; SetLocationManager starts it, and onResume replaces it
		// because a Thread can be started once only.
		thread = new GetLocationThread();
		Functions.SetBrightness(this, 1);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		System.out.println("[onWindowFocusChanged]");
		// Focus is gained again after every dialog or resume, so PostStatus == 0 limits this to
		// the period before data has loaded, and isEnableLocation == 0 makes location setup run
		// until a decision has been made.
		if (hasFocus && PostStatus == 0) {
			// 第一次進來使用
			if (isEnableLocation == 0)
				SetLocationManager();
			tabHost.setCurrentTabByTag(StartPage);
			SetTab(StartPage);
			LastTab = StartPage;
		}
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		System.out.println("[onResume]");
		// Runs only while no data has loaded; with location enabled it polls again for a fix,
		// which ends in GetMye7Post through mHandler, and otherwise it just clears a leftover
		// loading dialog.
		if (PostStatus == 0) { 
			// 從BackGround再回到APP,只要定位開啟就可取得自動更新資訊,否則停留停止畫面
			if (isEnableLocation == 1){
				// 先檢查定位是否有開啟,若未開啟則直接請用戶開啟定位功能
				if (Functions.CheckLocationAvailable(locationManager)) {
					// 執行緒只能啟動一次,重新建立後再啟動
					thread = new GetLocationThread();
					thread.start();
				} else
					DialogOpenGPS();
			} else {
				if (LoadingDialog != null && LoadingDialog.isShowing()) 
					LoadingDialog.dismiss();
			}			 
		} 			
	}
	
	/**
	 * Picks one of three paths: a cached fix sends the request at once, available providers start
	 * the polling thread, and no providers shows DialogOpenGPS.
	 */
	private void SetLocationManager() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locate(); // 先取一次可以取得的最新位置資訊,讓上下爭換不要那麼累
		
		if (!isGetLocation) {		
			// 進來一次,只要定位沒有抓到以及沒有被允許定位則一律跳此對話窗告知因無用戶位置資訊服務無法提供最佳服務
			if (Functions.CheckLocationAvailable(locationManager)) {
				isEnableLocation = 1; 
				thread.start();
			} else
				DialogOpenGPS(); 
		} else 
			GetMye7Post();
	}
	
	/**
	 * Cannot be dismissed by tapping outside, so the user must choose: the settings button leaves
	 * isEnableLocation at 0, so the next focus gain retries setup, while cancel sets it to -1 and
	 * requests data with lat and lng still at their 0.0 defaults.
	 */
	private void DialogOpenGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActMye7.this);
		builder.setTitle("系統提示");
		builder.setMessage("為提供更多在地資訊,我們需要您的位置資訊,目前e7.NET無法取得您的位置資訊,您要前往設定頁面嗎?");
		builder.setCancelable(false);
		builder.setNegativeButton("前往設定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						ActMye7.this.startActivity(myIntent);
					}
				});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				isEnableLocation = -1;
				GetMye7Post();
			}
		}).show();

	}
	
	/**
	 * Walks every enabled provider and keeps the last non-null fix in list order; it only reads
	 * cached positions and never requests a new update.
	 */
	private void locate() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {  
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude(); 
				isGetLocation = true;
			}
		}
	}
	
	/**
	 * The QR tab needs no server data, so the blocking loading dialog is shown only when another
	 * tab is waiting; an existing dialog that is still showing is reused so two are not stacked.
	 */
	private void GetMye7Post() {
		System.out.println("[StartPage]" + StartPage);
		if (!StartPage.equals("e7QR")) {
			if (LoadingDialog != null) {
				if (!LoadingDialog.isShowing())
					LoadingDialog = ProgressDialog.show(ActMye7.this, "", "請稍後..", true);
			} else
				LoadingDialog = ProgressDialog.show(ActMye7.this, "", "請稍後..", true);
		}
			
		// PostKey and PostData are matched by index, so each key must be added in the same
		// position as its value.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("Latitude");
		PostKey.add("Longitude");

		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(String.valueOf(lat));
		PostData.add(String.valueOf(lng));

		// MessageReceiver handles the reply, whose Request_Page matches the Page extra set here.
		Intent intent = new Intent(ActMye7.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetMye7Inf");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		ActMye7.this.startService(intent);
	}
	 
	/**
	 * 取得系統時間
	 */
	private long GetSystemTime() {
		// Cutting the last three digits of the millisecond string is integer division by 1000, for
		// example 12345678 ms gives 12345 s; this assumes at least four digits, which any current
		// clock value has.
		Date dt = new Date();
		long SystemUnixTime = dt.getTime();
		String UnixTimeStr = String.valueOf(SystemUnixTime);
		return Long.parseLong(UnixTimeStr.substring(0, UnixTimeStr.length() - 3));
	}
		
	private void DismissLoadingDialog() {
		if (LoadingDialog != null && LoadingDialog.isShowing())
			LoadingDialog.dismiss();
	}
	 
	/**
	 * 至說明頁面
	 */
	public void onAnnouncement(View v){ 
		// The index of the chosen item is passed to AnnounceChoose, which uses it both as the
		// title index into AnnounceTypeArr and to pick the help text.
		new AlertDialog.Builder(ActMye7.this)
				.setTitle("請選擇欲查看說明項目")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setItems(AnnounceTypeArr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnnounceChoose(which);
					}
				}).setNegativeButton("取消", null).show();
	}
	
	/**
	 * 彈跳顯示說明資訊視窗
	 * @param which
	 */
	private void AnnounceChoose(int which){
		AlertDialog.Builder builder = new AlertDialog.Builder(ActMye7.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(AnnounceTypeArr[which]);
		String Msg = "";
		// Index 0 is the bonus-point help and 1 the parking-ticket help; any other index would
		// leave Msg empty.
		if (which == 0){
			Msg = "Q： 什麼是紅利點數？\n" +
					"A： 「紅利點數」是『e7.NET特約商店』主動回饋給會員專屬的福利，會員所累積之「紅利點數」，可以在下次消費時直接扣抵，取得折扣優惠。\n\n"+
					"Q： 使用者義務?\n"+
					"A： 會員應妥善保管您的帳號及密碼。除『e7.NET會員平台』另有規定者外，任何經由輸入正確帳號與密碼所使用之「紅利點數」，本公司均恕不退還。  \n\n"+
					"Q：如何獲得「紅利點數」\n"+
					"A：於全台有註明消費送紅利點數的『e7.NET特約商店』，於結帳時出示\"我的e7\"內的「 e7識別證 」供商店掃描即可獲得「紅利點數」。\n\n"+
					"Q： 「紅利點數」可否轉讓予他人使用？\n "+
					"A： 「紅利點數」僅可供該名會員依「紅利點數」折扣辦法於『e7.NET會員平台』相關使用，不得轉讓予任何第三人或要求本公司轉換成現金或其他贈品。 \n\n"+
					"Q： 「紅利點數」可否轉讓予他人使用？ \n"+
					"A： 「紅利點數」僅可供該名會員依「紅利點數」折扣辦法於『e7.NET會員平台』相關使用，不得轉讓予任何第三人或要求本公司轉換成現金或其他贈品。 \n\n"+
					"Q： 責任歸屬? \n"+
					"A： 因不可歸責於本公司或因不可抗力之因素致「紅利點數」資料流失時，本公司不負賠償或補償之責。 \n\n"+
					"Q： 如何使用「紅利點數」?\n"+
					"A： 於『e7.NET特約停車場』停車繳費時，可選擇使用e7.NET紅利點數折抵停車費。\n"+  
					"方法一、APP QR Code進出:\n"+
					"出示\"我的e7\"內的「 e7識別證 」供停車場出、驗票機掃描，即可進出。若點數不足，系統將自動提醒用戶須至“自動繳費機(Auto Pay Station)”補齊停車費，方可駛出。\n"+
					"方法二、停車票卡進出:\n"+
					"進入停車場時，於出票機取票，愈離場時，持票卡至“自動繳費機(Auto Pay Station)”繳費，可點選「e7.NET停車折扣」並出示\"我的e7\"內的「 e7識別證 」供“自動繳費機(Auto Pay Station)”掃描，進行點數折抵停車費。繳費完成，方可駛出。\n\n"+
					"Q： 如何查詢剩餘點數？\n"+
					"A： 點選首頁「 我的e7 」，進入後即可查看剩餘點數。\n\n"+
					"Q： 如何查詢點數使用明細？\n"+
					"A： 點選首頁「 我的足跡 」，進入後點選「 點數紀錄 」即可查詢點數使用明細。\n\n"+
					"Q： 「紅利點數」使用限制？\n"+
					"A： 凡未註明可使用 「紅利點數」者，即不得使用「紅利點數」。 「紅利點數」恕不可抵換現金。\n\n"+
					"Q： 「紅利點數」的生效日期及有效期間？ \n"+
					"A： 「紅利點數」將於商店贈送後生效。「紅利點數」需待生效後方可使用，實際生效日期以本公司系統紀錄為準。您可點選「我的足跡」內查詢。 \n\n"+
					"Q： 每次消費可以獲得多少「紅利點數」？ \n"+
					"A： 1. 於全台『e7.NET特約商店』消費滿20元送1點「紅利點數」。\n"+
						"2.「紅利積點」是否有贈送上限或特定優惠商品不得使用，以商店現場當時公告為準。\n\n"+
					"Q: 「紅利點數」有使用期限嗎?\n"+
					"紅利有使用期限喔！紅利的使用期限說明：\n"+
					"紅利點數使用期限為一年，半年為一期。\n" +
					"說明:\n"+
					"紅利時效以6個月為一個計算範圍， 當年度1/1到6/30所累積的紅利點數，於該年度12/31 23:59前使用完畢，否則點數將自動失效，失效的點數恕不提供展延服務。（低於該6個月剩餘額度則不倒扣） 當年度7/1到12/31所累積的紅利點數，於隔年度6/30 23:59前使用完畢，否則點數將自動失效，失效的點數恕不提供展延服務。（低於該6個月剩餘額度則不倒扣）\n" +
					"範例： 小明在2013年1/1~6/30共獲得25,000點紅利，並且在1/1~12/31 23:59期間共消費剩餘30,000點紅利， " +
					"因此系統將會扣除25,000紅利（1/1~6/30累積獲得的總紅利金額），小明便剩餘5,000紅利； " +
					"若在該年度12/31 23:59小明帳戶剩餘24,999紅利不滿25,000紅利，則系統僅將會消除24,999紅利。";
		}else if (which == 1){
			Msg ="Q： 什麼是電子停車券？ \n"+
				"A： 「電子停車券」是『e7.NET特約商店』主動回饋給會員專屬的福利，會員得到「電子停車券」同時，可到特約停車場免費停車，一日券「電子停車券」使用期限為24hr。\n\n"+
				"Q： 使用者義務?\n "+
				"A： 會員應妥善保管您的帳號及密碼。除『e7.NET會員平台』另有規定者外，任何經由輸入正確帳號與密碼所使用之「電子停車券」，本公司均恕不退還。  \n\n"+
				"Q：如何獲得「電子停車券」?"+
				"A：於全台有註明消費送紅利點數的『e7.NET特約商店』，於結帳時或前往櫃台出示\"我的e7\"內的「 e7識別證 」供商店掃描即可獲得「電子停車券」。\n\n"+
				"Q： 「電子停車券」可否轉讓予他人使用？\n"+
				"A：「電子停車券」僅可供該名會員依「電子停車券」使用辦法於『e7.NET會員平台』相關使用，不得轉讓予任何第三人或要求本公司轉換成現金或其他贈品。 \n\n"+
				"Q： 責任歸屬? \n"+
				"A： 因不可歸責於本公司或因不可抗力之因素致「電子停車券」資料流失時，本公司不負賠償或補償之責。 \n\n"+
				"Q： 如何使用「電子停車券」?\n"+
				"A： 於『e7.NET特約停車場』停車繳費時，可選擇使用e7.NET紅利點數折抵停車費。\n  " +
				 "方法一、APP QR Code進出:\n"+
				"出示\"我的e7\"內的「 e7識別證 」供停車場出、驗票機掃描，即可進出。若停車券過期，系統將自動提醒用戶須至“自動繳費機(Auto Pay Station)”補齊停車費，方可駛出。\n  "+ 
				 "方法二、停車票卡進出:"+
				 "進入停車場時，於出票機取票，愈離場時，持票卡至“自動繳費機(Auto Pay Station)”，點選「e7.NET停車折扣」並出示\"我的e7\"內的「 e7識別證 」供“自動繳費機(Auto Pay Station)”掃描，進行停車券折抵停車費，方可駛出。\n\n"+
				"Q： 如何查詢剩餘停車券？\n"+
				"A： 點選首頁「 我的e7 」，進入後即可查看剩餘停車券。\n\n"+
				"Q： 如何查詢點數使用明細？\n"+
				"A： 點選首頁「 我的足跡 」，進入後點選「 停車券紀錄 」即可查詢停車券使用明細。\n\n"+
				"Q： 「電子停車券」使用限制？\n"+
				"A： 凡未註明可使用「電子停車券」者，即不得使用「電子停車券」。「電子停車券」恕不可抵換現金。\n\n"+
				"Q： 「電子停車券」的生效日期及有效期間？ \n"+
				"A： 「電子停車券」將於商店贈送後生效。「電子停車券」需待生效後方可使用，實際生效日期以本公司系統紀錄為準。您可點選「我的足跡」查詢，「電子停車券」期限期限為24hr/日。 \n\n"+
				"Q： 每次消費可以獲得多少「電子停車券」？\n"+
				"A： 1. 於全台『e7.NET特約商店』住宿或休息即可獲得「電子停車券」。\n"+
					"2. 「電子停車券」是否有贈送上限或特定優惠商品不得使用，以商店現場當時公告為準。 \n\n"+
				"Q: 「電子停車券」有使用期限嗎?\n"+
					"A: 電子停車券有使用期限喔！電子停車券的使用期限說明：\n"+
					"電子停車券時效以24小時為一個計算範圍，時效將於商店贈送「電子停車券」生效後開始計時，一日券於24小時內可無限次在該商店指定e7.NET特約停車場使用。同理，兩日券則於48小時內可無限次在該商店指定e7.NET特約停車場使用，時間到期系統將自動通知用戶，若用戶停車超時，需親自至“自動繳費機(Auto Pay Station)”補齊停車費，方可駛出。\n" +
					"\n※注意:停車券一旦生效，時效將依停車券張數加成，屬一次性優惠，故無法分開使用。若需分開使用，請用戶告知商店人員特殊需求。";
		}
		builder.setMessage(Msg);
		builder.setPositiveButton("確認", null).show(); 
	}
	
	/**
	 * Must run before each repopulation in MessageReceiver, because every refresh appends to these
	 * lists and would otherwise duplicate all entries.
	 */
	private void ClearList() {
		MsgPKList.clear();
		MsgTypeList.clear();
		MsgNameList.clear();
		MsgList.clear();
		ReadList.clear();
		AddTimeList.clear();
		ReadTimeList.clear();
		
		LocationPKList.clear();
		LocationNameList.clear();
		EmptySpotNumList.clear();
		LocationAddrList.clear();

		AttractionPKList.clear();
		AttractionNameList.clear();
		AttractionAddrList.clear();

		ShopPKList.clear();
		ShopNameList.clear();
		ShopAddrList.clear();
		
		JokePKList.clear();
		JokeTitleList.clear();
		JokeContentList.clear();
		JokeWebsiteList.clear();
		JokeAuthorList.clear();
		JokeTimeList.clear();
		
		LocationLongitudeList.clear();
		LocationLatitudeList.clear();
		AttractionLongitudeList.clear();
		AttractionLatitudeList.clear();
		ShopLongitudeList.clear();
		ShopLatitudeList.clear();
		
		PriorityTypeList.clear();
		PriorityList.clear();
		
		TicketDayList.clear();
		TicketExpireTimeList.clear();
		TicketExpireUnixTimeList.clear();
		TicketLocationNameList.clear();
	}

	private void SetView() {
		// Marks data as loaded before SetTab runs, so the tab built below takes its PostStatus ==
		// 1 branch and gets full arguments.
		PostStatus = 1;
		long UnixTime = GetSystemTime();
		// For example, with a local time of 1000 s and a server time of 990 s, TimeDiff is 10.
		TimeDiff = UnixTime - ServerCurrentUnixTime;
		
		// Child 1 of the tab widget is the MessageCenter tab, because FindView adds it second.
		ImageView MessageCenterIcon = (ImageView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);

		// Counts 1 to 5 each have their own icon and anything above 5 shares one; a negative count
		// leaves the current icon unchanged.
		if (UnreadNum == 0) {
			MessageCenterIcon.setImageResource(R.drawable.ic_message);
		} else if (UnreadNum == 1) {
			MessageCenterIcon.setImageResource(R.drawable.ic_message_1);
		} else if (UnreadNum == 2) {
			MessageCenterIcon.setImageResource(R.drawable.ic_message_2);
		} else if (UnreadNum == 3) {
			MessageCenterIcon.setImageResource(R.drawable.ic_message_3);
		} else if (UnreadNum == 4) {
			MessageCenterIcon.setImageResource(R.drawable.ic_message_4);
		} else if (UnreadNum == 5) {
			MessageCenterIcon.setImageResource(R.drawable.ic_message_5);
		} else if (UnreadNum > 5) {
			MessageCenterIcon.setImageResource(R.drawable.ic_message_more);
		}
		
		tabHost.setCurrentTabByTag(StartPage);
		SetTab(StartPage);
		LastTab = StartPage;
	}

	/**
	 * Called both by the tab listener and after data loads; each branch except e7QR shows its
	 * fragment only when PostStatus is 1, otherwise it records the tab in StartPage so SetView can
	 * open it when the reply arrives.
	 */
	private void SetTab(String tabId) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle bundle = new Bundle();

		if (tabId.equals("MessageCenter")) {
			btn_announcement.setVisibility(View.GONE);
			if (PostStatus == 1) {
				DismissLoadingDialog();
				ShowShakeList = false;
				FragMsgList FragMsgList = new FragMsgList();
				bundle.putStringArrayList("MsgPKList", MsgPKList);
				bundle.putStringArrayList("MsgTypeList", MsgTypeList);
				bundle.putStringArrayList("MsgNameList", MsgNameList);
				bundle.putStringArrayList("MsgList", MsgList);
				bundle.putStringArrayList("ReadList", ReadList);
				bundle.putStringArrayList("AddTimeList", AddTimeList);
				bundle.putStringArrayList("ReadTimeList", ReadTimeList);
				FragMsgList.setArguments(bundle);
				fragmentTransaction.replace(R.id.tab, FragMsgList);
				fragmentTransaction.commit();
			} else if (PostStatus == 0) {
				StartPage = "MessageCenter";
				if (LoadingDialog != null) {
					if (!LoadingDialog.isShowing())
						LoadingDialog = ProgressDialog.show(ActMye7.this, "", "請稍後..", true);
				} else
					LoadingDialog = ProgressDialog.show(ActMye7.this, "", "請稍後..", true);
			} else {
				StartPage = "MessageCenter";
				DismissLoadingDialog();
			}
		} else if (tabId.equals("e7QR")) {
			btn_announcement.setVisibility(View.VISIBLE);  
			ShowShakeList = false;
			// The container height is read here for the fragment's layout; it is only meaningful
			// after layout, which is why the first call happens on window focus.
			int LayoutH = realtabcontent.getHeight();
			FragQR FragQR = new FragQR();
			String GenQRContent = "http://www.parking-app.example/app/Page_UserSession.php?Content=" + EncodedSessionQRContent;
			// FinishedPost tells FragQR whether the point and ticket values below are present,
			// since they are only added once PostStatus is 1.
			boolean FinishedPost = false;
			if (PostStatus == 1)
				FinishedPost = true;
			bundle.putBoolean("FinishedPost", FinishedPost);
			bundle.putString("GenQRContent", GenQRContent);
			bundle.putInt("LayoutH", LayoutH);
			if (PostStatus == 1) {
				
				bundle.putInt("UserPoint", UserPoint);
				bundle.putLong("TimeDiff", TimeDiff);
				bundle.putStringArrayList("TicketDayList", TicketDayList);
				// Bundle has no put method for an ArrayList of Long, so the expiry times are
				// unboxed into a long array.
				long[] TicketExpireUnixTimeArr = new long[TicketExpireUnixTimeList.size()];
				for (int i = 0; i < TicketExpireUnixTimeArr.length; i++)
					TicketExpireUnixTimeArr[i] = TicketExpireUnixTimeList.get(i);
				bundle.putLongArray("TicketExpireUnixTimeArr", TicketExpireUnixTimeArr);
				bundle.putStringArrayList("TicketLocationNameList", TicketLocationNameList);
				
			}
			FragQR.setArguments(bundle);
			fragmentTransaction.replace(R.id.tab, FragQR);
			fragmentTransaction.commit();   
		} else if (tabId.equals("QRScan")) {
			btn_announcement.setVisibility(View.GONE);
			if (PostStatus == 1) {
				DismissLoadingDialog();
				ShowShakeList = false;
				FragScanQR FragScanQR = new FragScanQR();
				bundle.putString("Msg", "Scan");
				FragScanQR.setArguments(bundle);
				fragmentTransaction.replace(R.id.tab, FragScanQR);
				fragmentTransaction.commit();
			} else if (PostStatus == 0) {
				StartPage = "QRScan";
				if (LoadingDialog != null) {
					if (!LoadingDialog.isShowing())
						LoadingDialog = ProgressDialog.show(ActMye7.this, "","請稍後..", true);
				} else
					LoadingDialog = ProgressDialog.show(ActMye7.this, "", "請稍後..",true);
			} else {
				StartPage = "QRScan";
				DismissLoadingDialog();
			}
		} else if (tabId.equals("Shake")) {
			btn_announcement.setVisibility(View.GONE);
			// Hands the fragment every loaded list and value, including lat and lng, the counts
			// and the weather fields; unlike the other tabs it is placed into the R.id.Layout
			// container rather than R.id.tab.
			if (PostStatus == 1) {
				DismissLoadingDialog();
				int LayoutH = realtabcontent.getHeight();
				FragShake FragShake = new FragShake();
				bundle.putBoolean("ShowShakeList", ShowShakeList);
				bundle.putInt("LayoutH", LayoutH);
				bundle.putDouble("lat", lat);
				bundle.putDouble("lng", lng);
				bundle.putStringArrayList("PriorityTypeList", PriorityTypeList);
				bundle.putIntegerArrayList("PriorityList", PriorityList);
				bundle.putString("AreaCode", AreaCode);
				bundle.putString("City", City);
				bundle.putString("Area", Area);
				bundle.putStringArrayList("LocationPKList", LocationPKList);
				bundle.putStringArrayList("LocationNameList", LocationNameList);
				bundle.putIntegerArrayList("EmptySpotNumList", EmptySpotNumList);
				bundle.putStringArrayList("LocationAddrList", LocationAddrList);
				bundle.putStringArrayList("AttractionPKList", AttractionPKList);
				bundle.putStringArrayList("AttractionNameList", AttractionNameList);
				bundle.putStringArrayList("AttractionAddrList", AttractionAddrList);
				bundle.putStringArrayList("ShopPKList", ShopPKList);
				bundle.putStringArrayList("ShopNameList", ShopNameList);
				bundle.putStringArrayList("ShopAddrList", ShopAddrList);
				bundle.putStringArrayList("JokePKList", JokePKList);
				bundle.putStringArrayList("JokeTitleList", JokeTitleList);
				bundle.putStringArrayList("JokeContentList", JokeContentList);
				bundle.putStringArrayList("JokeWebsiteList", JokeWebsiteList);
				bundle.putStringArrayList("JokeAuthorList", JokeAuthorList);
				bundle.putStringArrayList("JokeTimeList", JokeTimeList);
				bundle.putDouble("Temp", Temp);			
				bundle.putInt("Pressure", Pressure);
				bundle.putInt("Humidity", Humidity); 
				bundle.putDouble("WindSpeed", WindSpeed);
				bundle.putString("UIDescription", UIDescription);
				bundle.putString("WeatherIconUrl", WeatherIconUrl);
				bundle.putInt("LocationNum", LocationNum);
				bundle.putInt("AttractionNum", AttractionNum);
				bundle.putInt("ShopNum", ShopNum);
				bundle.putInt("JokeNum", JokeNum);
				bundle.putStringArrayList("LocationLongitudeList", LocationLongitudeList);
				bundle.putStringArrayList("LocationLatitudeList", LocationLatitudeList);
				bundle.putStringArrayList("AttractionLongitudeList", AttractionLongitudeList);
				bundle.putStringArrayList("AttractionLatitudeList", AttractionLatitudeList);
				bundle.putStringArrayList("ShopLongitudeList", ShopLongitudeList);
				bundle.putStringArrayList("ShopLatitudeList", ShopLatitudeList);
				FragShake.setArguments(bundle);
				fragmentTransaction.replace(R.id.Layout, FragShake);
				fragmentTransaction.commit();
			} else if (PostStatus == 0) {
				StartPage = "Shake";
				if (LoadingDialog != null) {
					if (!LoadingDialog.isShowing())
						LoadingDialog = ProgressDialog.show(ActMye7.this, "","請稍後..", true);
				} else
					LoadingDialog = ProgressDialog.show(ActMye7.this, "","請稍後..", true);
			} else {
				StartPage = "Shake";
				DismissLoadingDialog();
			}

		} 
	}
	
	/**
	 * 通知已讀某訊息
	 */
	public void ReadMessagePost(String MsgPK){
		// The loading dialog stays up until the reply: on success MessageReceiver calls
		// GetMye7Post and SetView later dismisses it, on error it is dismissed at once.
		LoadingDialog = ProgressDialog.show(ActMye7.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("MsgPK");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(MsgPK);

		Intent intent = new Intent(ActMye7.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserReadMessage");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		ActMye7.this.startService(intent);
	}
	
	/**
	 * 通知已讀某笑話
	 */
	public void ReadJokePost(String JokePK){
		// No loading dialog is shown; the reply is checked only for an expired session.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("JokePK");

		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(JokePK);

		Intent intent = new Intent(ActMye7.this,HTTPIntentService.class);
		intent.putExtra("Page", "UserReadJoke");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		ActMye7.this.startService(intent);
	}
		
	private void DialogError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActMye7.this);
		builder.setTitle("錯誤");
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		// -1 and -3 show a system error, -2 and -4 an expired login; any other code gives a dialog
		// with only the title and button.
		if (StatusCode == -1 || StatusCode == -3)
			builder.setMessage("系統錯誤,請稍後再試!");
		else if (StatusCode == -2 || StatusCode == -4 )
			builder.setMessage("登入過期,請重新登入再試!");

		builder.setPositiveButton("確認", null).show();
	}
 
	private void FindView() {
		btn_announcement = (ImageButton)findViewById(R.id.btn_announcement);
		realtabcontent = (FrameLayout) findViewById(R.id.realtabcontent);

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The tags given to newTabSpec are the strings SetTab compares against; the fragment
		// classes registered here are replaced by SetTab's own transactions.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		tabHost.addTab(tabHost.newTabSpec("e7QR").setIndicator("e7識別證",
				getResources().getDrawable(R.drawable.icon_user_small)),
				FragQR.class, null);
		 
		tabHost.addTab(tabHost.newTabSpec("MessageCenter").setIndicator("訊息中心",
				getResources().getDrawable(R.drawable.ic_message)),FragContent.class, null);
		 
		tabHost.addTab(tabHost.newTabSpec("QRScan").setIndicator("QR掃描",
				getResources().getDrawable(R.drawable.icon_qr)),
				FragScanQR.class, null);
		 
		tabHost.addTab(tabHost.newTabSpec("Shake").setIndicator("搖一搖",
				getResources().getDrawable(R.drawable.ic_vibrate)),
				FragShake.class, null);
		 
		// Every tab switch goes through SetTab, so tab selection and data loading share one code
		// path.
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				SetTab(tabId);
				LastTab = tabId;
			}
		};
		tabHost.setOnTabChangedListener(tabChangeListener);
	}
	
	/**
	 * 回傳QR Code解碼內容
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 stores the result text in QRPath and warns if it is empty; request code 0
		// is the scan started by onScanQR.
		if (1 == requestCode && data != null && data.getExtras() != null) {
			QRPath = data.getExtras().getString("la.droid.qr.result");
			if (QRPath == null || QRPath.trim().length() == 0) {
				Toast.makeText(this, "QR Code產生失敗!", Toast.LENGTH_LONG).show();
			}

		} else if (requestCode == 0 && data != null && data.getExtras() != null) {
			String QRInf = data.getExtras().getString("la.droid.qr.result");
			// ValidQRCode returns a list whose items 0, 1 and 2 are the validity flag ("T" for an
			// in-app code), the target page and the encoded content.
			ArrayList<String> QRArrList = Functions.ValidQRCode(QRInf);
			String ValidOK = QRArrList.get(0), HandlePage = QRArrList.get(1), EncodeContent = QRArrList.get(2);
 
			if (ValidOK.equals("T")) {  
				e7QRScanned(HandlePage,EncodeContent);
			} else {
				// 若使用QR Code掃描結果為非e7QRCode，則直接連結導頁至該錯誤.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(QRInf));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						Intent unrestrictedIntent = new Intent("android.intent.action.VIEW", Uri.parse(QRInf));
						startActivity(unrestrictedIntent);
					} catch (ActivityNotFoundException e1) {
						Toast.makeText(this, "請先安裝可開啟此應用之APP", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * e7QR掃描後相對應功能選擇
	 * @param HandlePage 功能頁面
	 * @param EncodeContent 編碼字串
	 */
	private void e7QRScanned(String HandlePage,String EncodeContent){
		AlertDialog.Builder builder = new AlertDialog.Builder(ActMye7.this);
		builder.setTitle("e7 QRCode");
		// Each known page type gets its own prompt; an unknown HandlePage still shows a dialog,
		// with only the title.
		if (HandlePage.equals("Page_LocationMark")) {
			builder.setMessage("此為e7定位點QR,請問您要操作哪一項功能?");
			builder.setNegativeButton("停車指引",new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Both actions receive the scanned encoded content and finish this
							// activity.
							SwitchAct(TmpBenefit.class,EncodeContent);
						}
					});
			builder.setNeutralButton("尋車服務",new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							GoToFindCar(EncodeContent);
						}
					});
			builder.setPositiveButton("取消", null);
		} else if (HandlePage.equals("Page_UserSession")) {
			builder.setMessage("此為e7使用者識別證,尚未開放對應之功能,敬請期待!");
			builder.setPositiveButton("確定", null);
		} else if (HandlePage.equals("Page_Coupon")) {
			builder.setMessage("此為e7酷碰卷QR,是否切換至酷碰冊並收藏此酷碰卷?");
			builder.setPositiveButton("功能切換",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SwitchAct(ActCoupon.class,EncodeContent);
						}
					}).setNegativeButton("取消", null);
		} else if (HandlePage.equals("Page_CouponOfUser")) {
			builder.setMessage("此QR Code為商店掃描使用者酷碰卷QR時使用,一般使用者無法使用!");
			builder.setPositiveButton("確定", null);
		}

		builder.create().show(); 
	}
	
	/**
	 * 切換功能
	 * @param ActClass 目標切換之功能Activity Class
	 * @param EncodeContent 編碼字串
	 */
	private void SwitchAct(Class<?> ActClass,String EncodeContent){
		// finish() removes this screen, so the target activity receives EncodeContent in its
		// extras and this one is not left on the back stack.
		Intent intent = new Intent();
		intent.setClass(ActMye7.this, ActClass);
		Bundle bundle = new Bundle();
		bundle.putString("EncodeContent", EncodeContent);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
		
	/**
	 * 前往尋車服務頁面
	 */
	private void GoToFindCar(String EncodeContent) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// FromAct and ShowPicContent tell ActFindCar where it came from and what to display; like
		// SwitchAct this activity is finished.
		bundle.putString("FromAct", "ActMye7");
		bundle.putString("ShowPicContent", "Mark");
		bundle.putString("EncodeContent", EncodeContent);
		intent.putExtras(bundle);
		intent.setClass(ActMye7.this, ActFindCar.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 呼叫QR Scan API
	 */
	public void onScanQR() {// 呼叫QR Scan API
		// Request code 0 routes the result to the scan branch of onActivityResult; if no app
		// handles this scan action, Functions.qrDroidRequired is called instead.
		Intent qrDroid = new Intent("la.droid.qr.scan");
		qrDroid.putExtra("la.droid.qr.complete", true);
		try {
			this.startActivityForResult(qrDroid, 0);
		} catch (ActivityNotFoundException e) {
			Functions.qrDroidRequired(ActMye7.this);
		}

	}
	
	// 回前一頁
	public void onBack(View v) {
		onBackPressed(); 
	}
	
	 @Override
	 public void onBackPressed() {
	 	// Back navigation does not use the activity stack: it starts whatever Functions.GetLastAct
	 	// and GetLastBundle return, then finishes this activity.
	 	Intent intent = new Intent();
	 	intent.setClass(ActMye7.this, Functions.GetLastAct());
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
	protected void onRestart() {
		super.onRestart();
		System.out.println("[onRestart]");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("[onStop]");
	}
	
	/**
	 * Polls locate() up to 10 times with 50 ms sleeps, about half a second, and stops early on a
	 * fix; what becomes 1 on a fix and stays 0 otherwise, and one message is always sent unless
	 * the sleep is interrupted.
	 */
	class GetLocationThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Message msg;
				msg = new Message();
				msg.what = 0;
				int Counter = 0;
				do {
					sleep(50);
					Counter++;
					locate();
					if (isGetLocation) { 
						msg.what = 1; 
						break;
					}
				} while (Counter < 10);
				mHandler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate and must be unregistered to avoid leaking the
		// activity.
		if (receiver != null)
			unregisterReceiver(receiver);
		if (e7receiver != null)
			unregisterReceiver(e7receiver);
	}
	
	/**
	 * Runs on the main thread, so it can update fields and views directly; any exception, such as
	 * a missing array or weather key, ends in the catch below, which drops the dialog and sets
	 * PostStatus to -1.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");

				if (ResultFlag.equals("PostOK")) {
					System.out.println("Recv:" + ResponsePage + " - " + Message);
					if (ResponsePage.equals("UserGetMye7Inf")) {
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.optString("SessionMessage"), SessionFlag = Object.optString("SessionFlag"), SessionMsg = Object
								.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object
								.optInt("StatusCode");

						// SessionFlag "T" means the session is valid; StatusCode 1 is success and
						// other codes go to DialogError, while an invalid session goes to
						// Functions.SessionTimeOut.
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								ClearList();
								UnreadNum = Object.optInt("UnreadNum");
								// The unread count is also written to preferences so that other
								// screens can read it.
								Functions.WritePref("UnreadNum",String.valueOf(UnreadNum), ActMye7.this);

								UserPoint =  Object.optInt("UserPoint");
								 
								JSONArray JsonMsgListArr = Object.optJSONArray("MsgList");
								for (int i = 0; i < JsonMsgListArr.length(); i++) {
									JSONObject obj = JsonMsgListArr.getJSONObject(i);
									String MsgPK = obj.optString("MsgPK"), MsgType = obj
											.optString("MsgType"), MsgName = obj
											.optString("MsgName"), Msg = obj.optString("Msg"), Read = obj
											.optString("Read"), AddTime = obj.optString("AddTime"), ReadTime = obj
											.optString("ReadTime");
									MsgPKList.add(MsgPK); 
									MsgTypeList.add(MsgType);
									MsgNameList.add(MsgName);
									MsgList.add(Msg);
									ReadList.add(Read);
									// Times whose trimmed length exceeds 17 are cut to their first
									// 16 characters, so a 19-character value keeps 16 while one of
									// exactly 17 stays whole.
									if (AddTime.trim().length() > 17)
										AddTimeList.add(AddTime.substring(0, 16));
									else
										AddTimeList.add(AddTime);
										if (ReadTime.trim().length() > 17)
											ReadTimeList.add(ReadTime.substring(0, 16));
										else
											ReadTimeList.add(ReadTime);  
								}

								LocationNum = Object.optInt("LocationNum");
								AttractionNum = Object.optInt("AttractionNum");
								ShopNum = Object.optInt("ShopNum");
								JokeNum =  Object.optInt("JokeNum");
								AreaCode =  Object.optString("AreaCode");
								City =  Object.optString("City");
								Area =  Object.optString("Area");
								ServerCurrentUnixTime = Object
										.optLong("ServerCurrentUnixTime");
								
								JSONArray JsonPriorityTypeArr = Object.optJSONArray("PriorityTypeArr"); // 取得物件式變數內容值
								JSONArray JsonPriorityArr = Object.optJSONArray("PriorityArr");
								// PriorityArr is read by the same index as PriorityTypeArr, so it
								// must be at least as long or getInt throws into the catch.
								for (int i = 0; i < JsonPriorityTypeArr.length(); i++) {
									String PriorityType = JsonPriorityTypeArr
											.get(i).toString();
									PriorityTypeList.add(PriorityType);
	
									int Priority = JsonPriorityArr.getInt(i);
									PriorityList.add(Priority);
								}

								// Each place array is read only when its count is positive, but
								// the loop follows the array's own length rather than the count.
								if (LocationNum > 0) {
									JSONArray JsonLocationArr = Object
											.optJSONArray("LocationArr");
									for (int i = 0; i < JsonLocationArr
											.length(); i++) {
										JSONObject obj = JsonLocationArr
												.getJSONObject(i);
										String LocationPK = obj
												.optString("LocationPK"), LocationName = obj
												.optString("LocationName");
										int EmptySpotNum = obj
												.optInt("EmptySpotNum");
										String LocationAddr = obj
												.optString("Addr"), LocationLongitude = obj
												.optString("Longitude"), LocationLatitude = obj
												.optString("Latitude");
										LocationPKList.add(LocationPK);
										LocationNameList.add(LocationName);
										EmptySpotNumList.add(EmptySpotNum);
										LocationAddrList.add(LocationAddr);
										LocationLongitudeList
												.add(LocationLongitude);
										LocationLatitudeList
												.add(LocationLatitude);
									}
								}

								if (AttractionNum > 0) {
									JSONArray JsonAttractionArr = Object
											.optJSONArray("AttractionArr");
									for (int i = 0; i < JsonAttractionArr
											.length(); i++) {
										JSONObject obj = JsonAttractionArr
												.getJSONObject(i);
										String AttractionPK = obj
												.optString("AttractionPK"), AttractionName = obj
												.optString("AttractionName"), AttractionAddr = obj
												.optString("Addr"), AttractionLongitude = obj
												.optString("Longitude"), AttractionLatitude = obj
												.optString("Latitude");
										AttractionPKList.add(AttractionPK);
										AttractionNameList.add(AttractionName);
										AttractionAddrList.add(AttractionAddr);
										AttractionLongitudeList
												.add(AttractionLongitude);
										AttractionLatitudeList
												.add(AttractionLatitude);
									}
								}

								if (ShopNum > 0) {
									JSONArray JsonShopArr = Object
											.optJSONArray("ShopArr");
									for (int i = 0; i < JsonShopArr.length(); i++) {
										JSONObject obj = JsonShopArr
												.getJSONObject(i);
										String ShopPK = obj.optString("ShopPK"), ShopName = obj
												.optString("ShopName"), ShopAddr = obj
												.optString("Addr"), ShopLongitude = obj
												.optString("Longitude"), ShopLatitude = obj
												.optString("Latitude");
										ShopPKList.add(ShopPK);
										ShopNameList.add(ShopName);
										ShopAddrList.add(ShopAddr);
										ShopLongitudeList.add(ShopLongitude);
										ShopLatitudeList.add(ShopLatitude);
									}
								}

								// getDouble, getInt and getString throw on a missing key, unlike
								// optString used elsewhere, so an incomplete weather object aborts
								// the whole refresh.
								JSONObject JsonWeather = Object
										.optJSONObject("WeatherArr");
								Temp = JsonWeather.getDouble("Temp");
								Pressure = JsonWeather.getInt("Pressure");
								Humidity = JsonWeather.getInt("Humidity");
								WindSpeed = JsonWeather.getDouble("WindSpeed"); 
								UIDescription = JsonWeather.getString("UIDescription");
								WeatherIconUrl = JsonWeather.getString("WeatherIconUrl");
								
								if (JokeNum > 0) {
									JSONArray JsonJokeArr = Object
											.optJSONArray("JokeArr");
									for (int i = 0; i < JsonJokeArr
											.length(); i++) {
										JSONObject obj = JsonJokeArr
												.getJSONObject(i);
										String JokePK = obj
												.optString("JokePK"), JokeTitle = obj
												.optString("JokeTitle"), JokeContent = obj
												.optString("JokeContent"), JokeWebsite = obj
												.optString("Website"),JokeAuthor = obj
												.optString("Author"),JokeTime = obj
												.optString("Time");
										JokePKList.add(JokePK);
										JokeTitleList
												.add(JokeTitle);
										JokeContentList.add(JokeContent);
										JokeWebsiteList
										.add(JokeWebsite);
										JokeAuthorList.add(JokeAuthor);
										JokeTimeList
										.add(JokeTime);
									}
								} 
								
								JSONArray JsonTicketArr = Object.optJSONArray("ParkingTicketArr");
								for(int k=0;k<JsonTicketArr.length();k++){
									JSONObject obj = JsonTicketArr.optJSONObject(k);
									String TicketDay = obj.optString("TicketDay"),TicketExpireTime = obj
														.optString("ExpireTime");
									long TicketExpireUnixTime = obj.optLong("ExpireUnixTime");
									TicketDayList.add(TicketDay);
									TicketExpireTimeList.add(TicketExpireTime);
									TicketExpireUnixTimeList.add(TicketExpireUnixTime);
									String LocationNameStr = "";
									JSONArray JsonTicketLocationArr = obj.optJSONArray("TicketLocationList");
									// Location names are joined with commas, for example two
									// entries A and B give "A,B"; a missing or empty list stores a
									// placeholder text instead, so this list stays aligned with
									// the other ticket lists.
									if(JsonTicketLocationArr != null && JsonTicketLocationArr.length() > 0){
										for(int j=0;j<JsonTicketLocationArr.length();j++){
											String LocationName = JsonTicketLocationArr.optJSONObject(j)
																 	.optString("LocationName");
											if(j==0)
												LocationNameStr += LocationName;
											else
												LocationNameStr += ","+LocationName;
										}
									}else{
										LocationNameStr = "查無特約停車場";
									}
									TicketLocationNameList.add(LocationNameStr);
								}

								// Only after every list is filled does SetView switch PostStatus
								// to 1 and rebuild the current tab.
								DismissLoadingDialog();
								SetView();
								 
							} else {
								DismissLoadingDialog();
								PostStatus = -1;
								DialogError(StatusCode);  
							}
						} else {
							DismissLoadingDialog();
							PostStatus = -1; 
							Functions.SessionTimeOut(ActMye7.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag 
										+ ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					}
					else if (ResponsePage.equals("UserReadJoke")) {
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.optString("SessionMessage"), SessionFlag = Object.optString("SessionFlag"), SessionMsg = Object
								.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						if (!SessionFlag.equals("T")) {
							Functions.SessionTimeOut(ActMye7.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag 
										+ ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					}else if (ResponsePage.equals("UserReadMessage")) {
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.optString("SessionMessage"), SessionFlag = Object.optString("SessionFlag"), SessionMsg = Object
								.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object
								.optInt("StatusCode");
						// A successful read triggers a full refresh so the unread count and list
						// reflect the change; StartPage is set before the asynchronous reply
						// reaches SetView, so the message tab is reopened.
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								GetMye7Post();
								StartPage = "MessageCenter";
							
							} else
								DismissLoadingDialog();
						} else { 
							DismissLoadingDialog();
							Functions.SessionTimeOut(ActMye7.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag 
										+ ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					}
				} else {
					// Any result other than PostOK is treated as a network failure, which moves
					// PostStatus to -1 so SetTab stops waiting.
					DismissLoadingDialog();
					PostStatus = -1;
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}

			} catch (Exception e) {
				DismissLoadingDialog();
				PostStatus = -1;
				e.printStackTrace();
			}
		}

	}
	     
    private class Mye7BroadcastReceiver extends BroadcastReceiver{  

		@Override
		public void onReceive(Context context, Intent intent) {		
			// Any update broadcast starts a full data refresh, with the same loading-dialog rule
			// as the first load.
			GetMye7Post();
		}     
	}     
}
