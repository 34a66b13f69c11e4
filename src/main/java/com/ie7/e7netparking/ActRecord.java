/*
 * Shows the signed-in user's history in five tabs: bonus points, parking tickets, coupons, child
 * pickup and e7Box lockers. On creation it reads the stored session and device ID, registers a
 * broadcast receiver, builds the tabs, and asks HTTPIntentService to post a UserGetRecord request
 * while a loading dialog is shown. The reply arrives as a broadcast. MessageReceiver parses its
 * JSON into five groups of index-aligned parallel lists, then SetView shows the Point tab and
 * routes later tab changes to SetTab. SetTab turns one group into title and content strings and
 * swaps a FragRecordList holding them into the layout. Back navigation opens the activity recorded
 * by Functions rather than popping the stack.
 */
package com.ie7.e7netparking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActRecord extends FragmentActivity {
	/**
	 * Read once from the private preferences in onCreate, empty when never stored, and posted
	 * as-is together with DeviceID.
	 */
	private String Session;
	private String DeviceID;
	
	/**
	 * Coupon group: index i in each of these nine lists describes the same coupon record. SetTab
	 * reads only the title, shop name and used time.
	 */
	private ArrayList<String> CouponShopPKList = new ArrayList<String>();
	private ArrayList<String> CouponTitleList = new ArrayList<String>();
	private ArrayList<String> CouponContentList = new ArrayList<String>();
	private ArrayList<Integer> CouponOriPriceList = new ArrayList<Integer>();
	private ArrayList<Integer> CouponNowPriceList = new ArrayList<Integer>();
	private ArrayList<String> CouponPicNameList = new ArrayList<String>();
	private ArrayList<String> CouponPicUrlList = new ArrayList<String>();
	private ArrayList<String> CouponShopNameList = new ArrayList<String>();
	private ArrayList<String> CouponUsedTimeList = new ArrayList<String>();

	/**
	 * Bonus point log group, one index per log entry. DiffPoint is signed, and a FromShopName of
	 * "-1" hides the shop line in SetTab.
	 */
	private ArrayList<String> PointLogPKList = new ArrayList<String>();
	private ArrayList<String> PointUseTypeStrList = new ArrayList<String>();
	private ArrayList<Integer> PointDiffPointList = new ArrayList<Integer>();
	private ArrayList<Integer> PointLeftPointList = new ArrayList<Integer>();
	private ArrayList<String> PointFromShopNameList = new ArrayList<String>();
	private ArrayList<String> PointLogTimeList = new ArrayList<String>();
	
	/**
	 * Ticket group. TicketUsedTimeList is not aligned with the other ticket lists: it holds one
	 * single-entry map per use, keyed by ticket PK, across all tickets.
	 */
	private ArrayList<String> TicketPKList = new ArrayList<String>();
	private ArrayList<Integer> TicketDayList = new ArrayList<Integer>();
	private ArrayList<String> TicketShopNameList = new ArrayList<String>();
	private ArrayList<String> TicketBuildTimeList = new ArrayList<String>();
	private ArrayList<String> TicketExpireTimeList = new ArrayList<String>();
	private ArrayList<Integer> TicketUsedCounterList = new ArrayList<Integer>();
	private ArrayList<String> TicketLocationNameList = new ArrayList<String>();
	private ArrayList<HashMap<String,String>> TicketUsedTimeList = new ArrayList<HashMap<String,String>>();

	/**
	 * Child pickup group, one index per pickup record, all filled in the same loop iteration.
	 */
	private ArrayList<String> PickupRecordPKList = new ArrayList<String>();
	private ArrayList<String> PickupKioskNameList = new ArrayList<String>();
	private ArrayList<String> PickupStatusStrList = new ArrayList<String>();
	private ArrayList<String> PickupChildBirthdayList = new ArrayList<String>();
	private ArrayList<String> PickupScanTimeList = new ArrayList<String>();

	/**
	 * Locker group, one index per box record. The type and size strings are concatenated directly
	 * in the tab content.
	 */
	private ArrayList<String> BoxRecordPKList = new ArrayList<String>();
	private ArrayList<String> BoxLocationNameList = new ArrayList<String>();
	private ArrayList<String> BoxNameList = new ArrayList<String>();
	private ArrayList<String> BoxLockerNameList = new ArrayList<String>();
	private ArrayList<String> BoxUseTypeStrList = new ArrayList<String>();
	private ArrayList<String> BoxLockerTypeStrList = new ArrayList<String>();
	private ArrayList<String> BoxLockerSizeStrList = new ArrayList<String>();
	private ArrayList<String> BoxLogTimeList = new ArrayList<String>();
	
	private FragmentTabHost tabHost;
	private MessageReceiver receiver;
	/**
	 * Shown by GetRecordPost, dismissed by the receiver on every broadcast it gets, and dismissed
	 * again in onDestroy.
	 */
	ProgressDialog LoadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_record);

		//取參數
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		
		//訊息接收
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// Android 13 and later require an export flag for receivers registered at runtime, and
		// not-exported limits delivery to the app's own broadcasts. Older versions instead
		// restrict senders through the permission in Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		
		//find view
		FindView();
		
		//使用紀錄
		GetRecordPost();

        //造訪此頁(保留參數)
        Bundle bundle;
        bundle = this.getIntent().getExtras();
        // Gives Functions this class and its launch extras. onBackPressed later reads a last
        // activity and bundle back from the same helper.
        Functions.VisitAct(this.getClass(), bundle);
	}

	/*Post使用紀錄*/
	private void GetRecordPost(){
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		// PostKey and PostData are parallel: the key at index i names the value at index i, so
		// both must be added in the same order.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostData.add(Session);
		PostData.add(DeviceID);
		
    	// The post runs inside the service, and its answer comes back asynchronously. The receiver
    	// acts on a reply only when its Request_Page is UserGetRecord.
    	Intent intent = new Intent(this, HTTPIntentService.class);
    	intent.putExtra("Page", "UserGetRecord");
    	intent.putExtra("PostKey", PostKey);
    	intent.putExtra("PostData", PostData);
    	startService(intent);
	}
	
	/**
	 * Empties every record list so that a later successful reply replaces the old data instead of
	 * appending to it. It runs before any list is refilled.
	 */
	private void ClearList(){
		CouponShopPKList.clear();
		CouponTitleList.clear();
		CouponContentList.clear();
		CouponOriPriceList.clear();
		CouponNowPriceList.clear();
		CouponPicNameList.clear();
		CouponPicUrlList.clear();
		CouponShopNameList.clear();
		CouponUsedTimeList.clear();
		
		PointLogPKList.clear();
		PointUseTypeStrList.clear();
		PointDiffPointList.clear();
		PointLeftPointList.clear();
		PointFromShopNameList.clear();
		PointLogTimeList.clear();
		
		TicketPKList.clear();
		TicketDayList.clear();
		TicketShopNameList.clear();
		TicketUsedCounterList.clear();
		TicketLocationNameList.clear();
		TicketBuildTimeList.clear();
		TicketExpireTimeList.clear();
		TicketUsedTimeList.clear();

		PickupRecordPKList.clear();
		PickupKioskNameList.clear();
		PickupStatusStrList.clear();
		PickupChildBirthdayList.clear();
		PickupScanTimeList.clear();

		BoxRecordPKList.clear();
		BoxLocationNameList.clear();
		BoxNameList.clear();
		BoxLockerNameList.clear();
		BoxUseTypeStrList.clear();
		BoxLockerTypeStrList.clear();
		BoxLockerSizeStrList.clear();
		BoxLogTimeList.clear();
	}
	
	/*設定View*/
	private void SetView(){
		// Point is the first tab added in FindView, so the first list shown matches the default
		// tab. The change listener is attached only here, so tab switches reach SetTab only after
		// a successful reply.
		SetTab("Point");
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				SetTab(tabId);
			}	
		};
        tabHost.setOnTabChangedListener(tabChangeListener);
	}
	
	/**
	 * Builds the display strings for one tab from its list group and replaces whatever fragment is
	 * in R.id.Layout with a new FragRecordList. An unknown tabId yields a fragment with empty
	 * lists.
	 */
	private void SetTab(String tabId){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		//********************************************************************************************//
		ArrayList<String> TitleList = new ArrayList<String>();
		ArrayList<String> ContentList = new ArrayList<String>();
		Bundle bundle = new Bundle();
	    // A coupon shows its title, then the shop name and used time on separate lines.
	    if(tabId.equals("Coupon")){
	    	for(int i=0;i<CouponShopPKList.size();i++){
	    		String Title = CouponTitleList.get(i);
	    		String Content = CouponShopNameList.get(i)+"\n"+CouponUsedTimeList.get(i);
	    		
	    		TitleList.add(Title);
	    		ContentList.add(Content);
	    	}
	    }else if(tabId.equals("Point")){
	    	for(int i=0;i<PointLogPKList.size();i++){
	    		String PointStr;
	    		// DiffPoint 5 gives "+5點", 0 gives "0點", and -3 gives "-3點", because the minus
	    		// sign already comes from valueOf.
	    		if(PointDiffPointList.get(i)>0){
	    			PointStr = "+"+String.valueOf(PointDiffPointList.get(i))+"點";
	    		}else if(PointDiffPointList.get(i)==0){
	    			PointStr = "0點";
	    		}else{
	    			PointStr = String.valueOf(PointDiffPointList.get(i))+"點";
	    		}
	    		String FromShopStr = "";
	    		// The value "-1" marks an entry with no source shop, so the shop line is left out.
	    		if(!PointFromShopNameList.get(i).equals("-1")){
	    			FromShopStr = "來源商店:"+PointFromShopNameList.get(i)+"\n";
	    		}
	    		// With UseTypeStr X, DiffPoint 5, LeftPoint 20 and shop S, the title is "[X]+5點".
	    		// The content lists the 20 remaining points, then the S line, then the log time.
	    		String Title = "["+PointUseTypeStrList.get(i)+"]"+PointStr;
	    		String Content = "剩餘點數:"+String.valueOf(PointLeftPointList.get(i))+"點\n"+
	    						 FromShopStr+
	    						 PointLogTimeList.get(i);
	    		
	    		TitleList.add(Title);
	    		ContentList.add(Content);
	    	}
	    }else if(tabId.equals("ParkingTicket")){
	    	for(int i=0;i<TicketPKList.size();i++){
	    		// TicketDay 3 gives a title starting "[3日卷]". The content shows the use count, the
	    		// joined location names and the build-to-expire range.
	    		String Title = "["+String.valueOf(TicketDayList.get(i))+"日卷]"+TicketShopNameList.get(i);
	    		String Content = "共使用"+String.valueOf(TicketUsedCounterList.get(i))+"次\n"+
	    						 "有效停車場:"+TicketLocationNameList.get(i)+"\n"+
	    						 TicketBuildTimeList.get(i)+"~"+TicketExpireTimeList.get(i);
	    		
	    		TitleList.add(Title);
	    		ContentList.add(Content);
	    	}
	    	// Only this tab passes extra arguments: the flat list of used-time maps and the ticket
	    	// PKs. The shared PK key ties each use back to its ticket.
	    	bundle.putSerializable("TicketUsedTimeList", TicketUsedTimeList);
	    	bundle.putStringArrayList("TicketPKList", TicketPKList);
	    }else if(tabId.equals("Pickup")){
	    	for(int i=0;i<PickupRecordPKList.size();i++){
	    		// The title carries the pickup status in brackets before the kiosk name. The
	    		// content shows birthday and scan time.
	    		String Title = "["+PickupStatusStrList.get(i)+"]"+PickupKioskNameList.get(i);
	    		String Content = "小朋友生日:"+PickupChildBirthdayList.get(i)+"\n"+
	    						 "通知時間:"+PickupScanTimeList.get(i);
	    		
	    		TitleList.add(Title);
	    		ContentList.add(Content);
	    	}
	    }else if(tabId.equals("e7Box")){
	    	for(int i=0;i<BoxRecordPKList.size();i++){
	    		// For example, use type U, box B and locker L give "[U]B - L". The content joins
	    		// locker type and size with no separator, then adds the location.
	    		String Title = "["+BoxUseTypeStrList.get(i)+"]"+BoxNameList.get(i)+" - "+BoxLockerNameList.get(i);
	    		String Content = BoxLockerTypeStrList.get(i)+BoxLockerSizeStrList.get(i)+","+BoxLocationNameList.get(i)+"\n"+
	    						 "時間:"+BoxLogTimeList.get(i);
	    		
	    		TitleList.add(Title);
	    		ContentList.add(Content);
	    	}
	    }
	    
		FragRecordList recordListFrag = new FragRecordList();
		bundle.putStringArrayList("TitleList", TitleList);
		bundle.putStringArrayList("ContentList", ContentList);
		recordListFrag.setArguments(bundle);
		// replace removes the previous list fragment, so the container holds one record list at a
		// time.
		fragmentTransaction.replace(R.id.Layout, recordListFrag);
		fragmentTransaction.commit();
	}
	
	private void DialogError(int StatusCode){
		AlertDialog.Builder dialog;
		dialog = new AlertDialog.Builder(this);
		dialog.setTitle("錯誤");
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		
		// -1 and -3 show a generic system error, and -2 and -4 show an expired login. Any other
		// code opens the dialog with only a title, icon and button.
		if(StatusCode==-1 || StatusCode==-3){
			dialog.setMessage("系統錯誤,請稍後再試!");
		}else if(StatusCode==-2 || StatusCode==-4){//Session逾期
			dialog.setMessage("登入過期,請重新登入再試!");
		}
		
		dialog.setPositiveButton("確認", null).show();
	}
	
	private void FindView(){
		// FragmentTabHost has to use the framework tabhost id and be set up before tabs are added.
		// The tab tags below are the ids SetTab compares against.
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
	    tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

	    // Each tab registers FragRecordList with null arguments. The instance that carries data is
	    // the one SetTab places in R.id.Layout.
	    tabHost.addTab(tabHost.newTabSpec("Point").setIndicator("紅利點數", getResources().getDrawable(R.drawable.icon_menu_point)),
	    		FragRecordList.class, null);
	    tabHost.addTab(tabHost.newTabSpec("ParkingTicket").setIndicator("停車卷", getResources().getDrawable(R.drawable.icon_menu_parkintticket)),
	    		FragRecordList.class, null);
	    tabHost.addTab(tabHost.newTabSpec("Coupon").setIndicator("優惠訊息", getResources().getDrawable(R.drawable.icon_menu_coupon)),
	    		FragRecordList.class, null);
	    tabHost.addTab(tabHost.newTabSpec("Pickup").setIndicator("親子接送", getResources().getDrawable(R.drawable.icon_pickup)),
	    		FragRecordList.class, null);
	    tabHost.addTab(tabHost.newTabSpec("e7Box").setIndicator("e7Box", getResources().getDrawable(R.drawable.icon_e7box)),
	    		FragRecordList.class, null);
		
	}
	
	/*Button*/
	public void onBack(View v){//後退
		onBackPressed();
	}

	@Override
	public void onBackPressed(){//手機鍵Back,或onBack
		// Does not call super, so the stack is not popped. Instead it starts the activity
		// Functions recorded, passes its saved extras, and finishes this one.
		Intent intent = new Intent();
		intent.setClass(ActRecord.this, Functions.GetLastAct());
        Bundle bundle = Functions.GetLastBundle();
        intent.putExtras(bundle);
        startActivity(intent);
	    finish();
	}
	
	/* Activity生命週期 */
	@Override
	public void onStart() {
		System.out.println("[onStart]");
		super.onStart();
	}
	
	@Override
	synchronized public void onPause() {
		System.out.println("[onPause]");
		super.onPause();
	}
	
	@Override
	synchronized public void onResume() {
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
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		LoadingDialog.dismiss();
	}
	
	/*訊息接收*/
	public class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// Dismissed first so the spinner closes on every broadcast, including failures and
				// replies for other pages.
				LoadingDialog.dismiss();
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				// Any result code other than PostOK is treated as a network problem and only shown
				// in a toast. The record lists keep their previous contents.
				if(ResultFlag.equals("PostOK")){
					System.out.println("Recv:"+ResponsePage+" - "+Message);
					if(ResponsePage.equals("UserGetRecord")){
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object.optInt("StatusCode");

						// SessionFlag "T" means the session is accepted. StatusCode 1 is the only
						// success value. Any other value, including the 0 optInt returns when the
						// key is absent, goes to DialogError.
						if(SessionFlag.equals("T")){
							if(StatusCode==1){
								ClearList();
								
								//Coupon List
								JSONArray JsonCouponArr = Object.optJSONArray("CouponArr");
								// Each record adds exactly one value to every coupon list, which
								// keeps indexes aligned. Absent fields become "" from optString
								// and 0 from optInt.
								for(int i=0;i<JsonCouponArr.length();i++){
							    	JSONObject obj = JsonCouponArr.getJSONObject(i);
							    	String ShopPK = obj.optString("ShopPK");
							    	String Title = obj.optString("Title");
							    	String Content = obj.optString("Content");
							    	int OriPrice = obj.optInt("OriPrice");
							    	int NowPrice = obj.optInt("NowPrice");
							    	String PicName = obj.optString("PicName");
							    	String PicUrl = obj.optString("PicUrl");
							    	String ShopName = obj.optString("ShopName");
							    	String UsedTime = obj.optString("UsedTime");	//消費時間
							    		    	
							    	CouponShopPKList.add(ShopPK);
							    	CouponTitleList.add(Title);
							    	CouponContentList.add(Content);
							    	CouponOriPriceList.add(OriPrice);
							    	CouponNowPriceList.add(NowPrice);
							    	CouponPicNameList.add(PicName);
							    	CouponPicUrlList.add(PicUrl);
							    	CouponShopNameList.add(ShopName);
							    	// A time whose trimmed length is over 17 is cut to its first
							    	// 16 characters, so a 23-character value keeps 16. A trimmed
							    	// length of 17 or fewer is stored whole and untrimmed.
							    	if(UsedTime.trim().length()>17){
										CouponUsedTimeList.add(UsedTime.substring(0,16));
									}else{
										CouponUsedTimeList.add(UsedTime);
									}
								}
								
								//Point List,紅利點數列表
								JSONArray JsonPointArr = Object.optJSONArray("PointArr");
								for(int i=0;i<JsonPointArr.length();i++){
							    	JSONObject obj = JsonPointArr.getJSONObject(i);
							    	String PointLogPK = obj.optString("LogPK");
							    	String PointUseTypeStr = obj.optString("UseTypeStr");
							    	int PointDiffPoint = obj.optInt("DiffPoint");
							    	int PointLeftPoint = obj.optInt("LeftPoint");
							    	String PointFromShopName = obj.optString("FromShopName");
							    	String PointLogTime = obj.optString("LogTime");
									    	
							    	PointLogPKList.add(PointLogPK);
							    	PointUseTypeStrList.add(PointUseTypeStr);
							    	PointDiffPointList.add(PointDiffPoint);
							    	PointLeftPointList.add(PointLeftPoint);
							    	PointFromShopNameList.add(PointFromShopName);
							    	// Same cut rule as for coupons, applied to the point log time.
							    	if(PointLogTime.trim().length()>17){
							    		PointLogTimeList.add(PointLogTime.substring(0,16));
									}else{
										PointLogTimeList.add(PointLogTime);
									}
								}

								//ParkingTicket List,停車券
								JSONArray JsonParkingTicketArr = Object.optJSONArray("ParkingTicketArr");
								for(int i=0;i<JsonParkingTicketArr.length();i++){
									JSONObject obj = JsonParkingTicketArr.getJSONObject(i);
							    	String TicketPK = obj.optString("TicketPK");
							    	int TicketDay = obj.optInt("TicketDay");
							    	int TicketUsedCounter = obj.optInt("UsedCounter");
							    	String TicketShopName = obj.optString("ShopName");
							    	String TicketBuildTime = obj.optString("BuildTime");
							    	String TicketExpireTime = obj.optString("ExpireTime");
							    	
							    	//地點
							    	String TicketLocationName = "";
							    	JSONArray JsonTicketLocationArr = obj.optJSONArray("TicketLocationList");
							    	// Location names are joined with commas in array order, so A
							    	// and B give "A,B". An empty array stores a fixed
							    	// no-contracted-lot label instead.
							    	if(JsonTicketLocationArr.length()>0){
							    		for(int j=0;j<JsonTicketLocationArr.length();j++){
							    	    	JSONObject ObjArr = JsonTicketLocationArr.getJSONObject(j);
							    	    	String LocationName = ObjArr.optString("LocationName");
							    	    	if(j==0){
							    	    		TicketLocationName = LocationName;
							    	    	}else{
							    	    		TicketLocationName = TicketLocationName+","+LocationName;
							    	    	}
							    		}
							    	}else{
							    		TicketLocationName = "無特約停車場";
							    	}
							    	
							    	//使用時間清單
							    	JSONArray JsonTicketUsedArr = obj.optJSONArray("TicketUsedTimeList");
							    	// Each used time becomes its own map keyed by this ticket's PK
							    	// and is appended to one list shared by all tickets, so a
							    	// ticket with three uses adds three maps.
							    	for(int j=0;j<JsonTicketUsedArr.length();j++){
							    		HashMap<String,String> map = new HashMap<String,String>();
							    		String UsedTime = JsonTicketUsedArr.getString(j);
							    		map.put(TicketPK, UsedTime);
							    		TicketUsedTimeList.add(map);
							    	}
							    	
							    	TicketPKList.add(TicketPK);
							    	TicketDayList.add(TicketDay);
							    	TicketShopNameList.add(TicketShopName);
							    	TicketUsedCounterList.add(TicketUsedCounter);
							    	TicketLocationNameList.add(TicketLocationName);
							    	// Build and expire times get the same 17/16 cut, each checked
							    	// on its own.
							    	if(TicketBuildTime.trim().length()>17){
							    		TicketBuildTimeList.add(TicketBuildTime.substring(0,16));
									}else{
										TicketBuildTimeList.add(TicketBuildTime);
									}
							    	if(TicketExpireTime.trim().length()>17){
							    		TicketExpireTimeList.add(TicketExpireTime.substring(0,16));
							    	}else{
							    		TicketExpireTimeList.add(TicketExpireTime);
							    	}
								}
								
								//Pickup List,親子接送
								JSONArray JsonPickupArr = Object.optJSONArray("PickupArr");
								for(int i=0;i<JsonPickupArr.length();i++){
							    	JSONObject obj = JsonPickupArr.getJSONObject(i);
							    	String PickupRecordPK = obj.optString("PickupRecordPK");
							    	String PickupKioskName = obj.optString("PickupKioskName");
							    	String PickupScanTime = obj.optString("ScanTime");
							    	String PickupStatusStr = obj.optString("PickupStatusStr");
							    	String PickupChildBirthday = obj.optString("ChildBirthday");
									    	
							    	PickupRecordPKList.add(PickupRecordPK);
							    	PickupKioskNameList.add(PickupKioskName);
							    	PickupStatusStrList.add(PickupStatusStr);
							    	PickupChildBirthdayList.add(PickupChildBirthday);
							    	// Same cut rule for the pickup scan time. The birthday is
							    	// stored as received.
							    	if(PickupScanTime.trim().length()>17){
							    		PickupScanTimeList.add(PickupScanTime.substring(0,16));
									}else{
										PickupScanTimeList.add(PickupScanTime);
									}
								}
								
								//e7box List
								JSONArray JsonBoxArr = Object.optJSONArray("BoxRecordArr");
								for(int i=0;i<JsonBoxArr.length();i++){
							    	JSONObject obj = JsonBoxArr.getJSONObject(i);
							    	String BoxRecordPK = obj.optString("RecordPK");
							    	String BoxLogTime = obj.optString("LogTime");
							    	String BoxLocationName = obj.optString("BoxLocationName");
							    	String BoxName = obj.optString("BoxName");
							    	String BoxLockerName = obj.optString("LockerName");
							    	String BoxUseTypeStr = obj.optString("UseTypeStr");
							    	String BoxLockerTypeStr = obj.optString("LockerTypeStr");
							    	String BoxLockerSizeStr = obj.optString("LockerSizeStr");
									    	
							    	BoxRecordPKList.add(BoxRecordPK);
							    	BoxLocationNameList.add(BoxLocationName);
							    	BoxNameList.add(BoxName);
							    	BoxLockerNameList.add(BoxLockerName);
							    	BoxUseTypeStrList.add(BoxUseTypeStr);
							    	BoxLockerTypeStrList.add(BoxLockerTypeStr);
							    	BoxLockerSizeStrList.add(BoxLockerSizeStr);
							    	// Same cut rule for the locker log time.
							    	if(BoxLogTime.trim().length()>17){
							    		BoxLogTimeList.add(BoxLogTime.substring(0,16));
							    	}else{
							    		BoxLogTimeList.add(BoxLogTime);
							    	}
								}
								
								// Runs only after all five groups are rebuilt, so the first tab
								// never shows a partly filled set.
								SetView();
								
							}else{
								DialogError(StatusCode);
							}
						}else{
							// A rejected session goes to Functions.SessionTimeOut, and the lists
							// are left untouched.
							Functions.SessionTimeOut(ActRecord.this);
						}
						// Logs the session fields for every UserGetRecord reply, whatever the
						// branch above did.
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag);
					}
				}else{
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
				}
			}catch(Exception e){
				// Any exception ends parsing here. The lists emptied by ClearList may be left
				// partly refilled, and SetView is not reached.
				e.printStackTrace();
			}
		}
	}
}
