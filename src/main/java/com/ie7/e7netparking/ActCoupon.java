/*
 * Shows the user's coupons in a tabbed list, sorted by distance from the device when a location
 * can be found. onCreate registers a broadcast receiver and then SetLocationManager does one of
 * three things: posts at once when a last known fix exists, starts GetLocationThread to poll for
 * one, or asks the user to open location settings. StartPost then asks HTTPIntentService either
 * for the full coupon list or to add a scanned coupon, and MessageReceiver fills the parallel
 * per-coupon lists from the JSON reply. SetCouponList downloads missing pictures, after which
 * StartSetList and SetTab build the filtered, sorted lists handed to a FragCouponList. The flags
 * PostStatus and isEnableLocation are shared by these steps and decide whether onResume retries
 * the location poll.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActCoupon extends FragmentActivity{

	/**
	 * The single GetLocationThread created in onCreate; a Thread can be started only once, which
	 * is why onResume starts it only while its state is still NEW.
	 */
	private Thread thread;
	private FragmentTabHost mTabHost;	
	private Functions fun;
	private String Session, DeviceID,EncodeContent;	
	private TextView txt_TotalSpent,txt_SaveSpent;
	/**
	 * The lists from here through UseLimitList are parallel: index i in each one describes the
	 * same coupon. MessageReceiver appends to all of them together and ResetList clears all of
	 * them together. Anything that adds to one must add to every one, because StartSetList and
	 * SetTab index them all by position in CouponPKList.
	 */
	private ArrayList<String> CouponIDList = new ArrayList<String>();
	private ArrayList<String> CouponPKList = new ArrayList<String>();
	private ArrayList<String> AddTimeList = new ArrayList<String>();
	private ArrayList<String> UsedTimeList = new ArrayList<String>();
	private ArrayList<String> ShopPKList = new ArrayList<String>();
	private ArrayList<String> TitleList = new ArrayList<String>();
	private ArrayList<String> ContentList = new ArrayList<String>();
	private ArrayList<Integer> OriPriceList = new ArrayList<Integer>();
	private ArrayList<Integer> NowPriceList = new ArrayList<Integer>();
	private ArrayList<String> PicUrlList = new ArrayList<String>();
	private ArrayList<String> PicNameList = new ArrayList<String>();
	private ArrayList<String> NoteList = new ArrayList<String>();
	private ArrayList<String> ShopNameList = new ArrayList<String>();
	private ArrayList<String> ShopAddrList = new ArrayList<String>();
	private ArrayList<String> ShopTelList = new ArrayList<String>();
	private ArrayList<String> LocationNoteList = new ArrayList<String>();
	private ArrayList<String> FromUseTimeList = new ArrayList<String>();
	private ArrayList<String> ToUseTimeList = new ArrayList<String>();
	private ArrayList<Integer> CollectList = new ArrayList<Integer>();
	private ArrayList<Integer> CouponValidList = new ArrayList<Integer>();
	private ArrayList<Double> LatitudeList = new ArrayList<Double>();
	private ArrayList<Double> LongitudeList = new ArrayList<Double>();
	private ArrayList<Integer> UsedNumList = new ArrayList<Integer>();
	private ArrayList<Integer> UseLimitList = new ArrayList<Integer>();

	/**
	 * Receives HTTPIntentService results; registered in onCreate and unregistered in onDestroy.
	 */
	private MessageReceiver receiver;
	private LocationManager locationManager;
	/**
	 * Set to true by locate as soon as any enabled provider returns a last known fix, and never
	 * set back to false; it decides whether distances are measured from lat/lng or from the fixed
	 * default point.
	 */
	private boolean isGetLocation = false;
	ProgressDialog LoadingDialog;
	private ImageButton btn_NearbyCoupon;
	/**
	 * NowTab holds the tag of the tab being shown ("Benefit", "ScanQR" or "Favorite");
	 * CouponFilter is toggled by onNearby between "All" and "Nearby".
	 */
	private String NowTab = "Benefit", CouponFilter="All";
	/**
	 * The OnList lists are what the fragment displays, rebuilt by StartSetList on every SetTab:
	 * one entry per shown coupon, filtered and sorted by distance. OnListDistance is kept
	 * index-aligned for sorting but is not put into the bundle.
	 */
	private ArrayList<String> OnListCouponPKList = new ArrayList<String>(), OnListTitle = new ArrayList<String>(), OnListContent = new ArrayList<String>(), OnListPicList = new ArrayList<String>(),OnListOther1 = new ArrayList<String>(),OnListOther2 = new ArrayList<String>();
	private ArrayList<Double> OnListDistance = new ArrayList<Double>();
	private double lat,lng;
	/**
	 * Overwritten by each BitmapResize call, so it only holds the factor used for the last
	 * picture.
	 */
	private float ScaleRate;
	/**
	 * isEnableLocation is 0 at start, 1 once a provider was available or the user chose to open
	 * settings, and -1 after the user cancelled the dialog. PostStatus is 0 before any list
	 * request, 1 while GetCouponList is waiting and 2 once the list reply arrived.
	 */
	private int isEnableLocation=0,PostStatus=0;	
	/**
	 * Replaced by each DownloadPic call; it receives the completion message of the picture
	 * download.
	 */
	private Handler mHandler;
	private boolean Destroyed=false;	// the pictures that come after onDestroy are not shown

	/**
	 * The receiver is registered before any request is sent, so no reply can arrive unheard. The
	 * thread must exist before SetLocationManager, which may start it.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//------不顯示標題列-----
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.act_coupon);	
		//---- 讀取已設定internal值--
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", Activity.MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		//-----接收廣播訊號-----			
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// Android 13 and later require an export flag on runtime receivers; on older versions the
		// broadcast is limited to senders that hold Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		fun = new Functions(this);
		FindView();
		Bundle bundle = this.getIntent().getExtras();
		Functions.VisitAct(this.getClass(),bundle);
		// Unless the activity Functions reports as last is TmpBenefit, the launching intent must
		// carry an EncodeContent extra, which StartPost later sends as a QR coupon to add.
		if(!Functions.GetLastAct().getSimpleName().equals("TmpBenefit"))
		{
			EncodeContent = bundle.getString("EncodeContent");
		}
		thread = new GetLocationThread();
		// isEnableLocation is still 0 at this point, so location setup always runs on create.
		if(isEnableLocation == 0)SetLocationManager();
	}

	@Override
	public synchronized void onResume(){
		super.onResume();
		if(PostStatus == 0 && isEnableLocation==1)
		{
			if(Functions.CheckLocationAvailable(locationManager))
			{				
				if(thread.getState() == Thread.State.NEW)
				{
					thread.start();
				}
			}
			else DialogOpenGPS();
		}
	}
	/**
	 * Called once location handling ends (from LocationHandler, the dialog's cancel button or
	 * SetLocationManager). The previous activity decides whether the full list is loaded or a QR
	 * coupon is added first.
	 */
	private void StartPost(){
		if(Functions.GetLastAct().getSimpleName().equals("TmpBenefit"))GetCouponList(Session, DeviceID);
		else GetCouponQR(EncodeContent);
	}
	/**
	 * With a last known fix the request is posted at once. Without one, an available provider
	 * starts the polling thread, which posts when it ends, and with no provider the settings
	 * dialog is shown.
	 */
	private void SetLocationManager(){
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locate();
		if(!isGetLocation){
			if(Functions.CheckLocationAvailable(locationManager))
			{
				isEnableLocation=1;
				thread.start();
			}
			else DialogOpenGPS();
		}
		else StartPost();
	}
	/**
	 * Opening settings sets isEnableLocation to 1 so onResume retries when the user comes back.
	 * Cancelling sets it to -1, which stops those retries, and posts right away without a
	 * location.
	 */
	private void DialogOpenGPS(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統提示")
		.setMessage("為提供更多在地資訊,我們需要您的位置資訊,目前e7.NET無法取得您的位置資訊,您要前往設定頁面嗎?")
		.setCancelable(false)
		.setNegativeButton("前往設定",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				isEnableLocation=1;
				Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);		
				startActivity(myIntent);
			}
		})
		.setPositiveButton("取消",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
				isEnableLocation=-1;
				StartPost();
			}
		}).show();
	}
	/**
	 * Asks every enabled provider for its last known fix; a later provider with a fix overwrites
	 * an earlier one, so the last one in the list wins. Also called from GetLocationThread, so
	 * lat, lng and isGetLocation are written off the UI thread.
	 */
	private void locate(){
		List<String> providers = locationManager.getProviders(true);
		Location location = null;
		for(String provider:providers){
			location = locationManager.getLastKnownLocation(provider);
			if(location != null){
				lat = location.getLatitude();
				lng = location.getLongitude();
				isGetLocation = true;
			}
		}
	}	
	/**
	 * All three tabs are registered with FragContent as a placeholder; the coupon list itself is
	 * placed into R.id.tab by SetTab on every tab change.
	 */
	private void FindView(){
    	txt_TotalSpent = (TextView) findViewById(R.id.txt_TotalSpent);
    	txt_SaveSpent = (TextView) findViewById(R.id.txt_SaveSpent);
    	btn_NearbyCoupon = (ImageButton) findViewById(R.id.btn_NearbyCoupon);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("Benefit").setIndicator("優惠好康", getResources().getDrawable(R.drawable.icon_coupon)), FragContent.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("ScanQR").setIndicator("擷取QRCode", getResources().getDrawable(R.drawable.icon_qr)), FragContent.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("Favorite").setIndicator("我的收藏", getResources().getDrawable(R.drawable.icon_favorite)), FragContent.class, null);
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				NowTab = tabId;
				SetTab();
			}
		};
		mTabHost.setOnTabChangedListener(tabChangeListener); 
	}
    /**
     * Keys and values travel as two index-matched lists, so Session pairs with the first value and
     * DeviceID with the second. The progress dialog is dismissed by MessageReceiver when the reply
     * or an error arrives.
     */
    private void GetCouponList(String Session,String DeviceID)
    {
    	PostStatus = 1;
		LoadingDialog = ProgressDialog.show(ActCoupon.this,"","請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");PostKey.add("DeviceID");
		PostData.add(Session);PostData.add(DeviceID);
		//-----POST-----
		Intent intent = new Intent(this,HTTPIntentService.class);
		intent.putExtra("Page", "UserCouponList");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
    }
    /**
     * A linear search over the loaded coupons, used by MessageReceiver to skip a coupon key it has
     * already stored.
     */
    private boolean CheckCouponPKExist(String CouponPK)
    {
    	return CouponPKList.contains(CouponPK);
    }
    /**
     * Called after a list reply has been parsed. When every picture is already on storage the list
     * is built at once; otherwise the building happens in DownloadPic's handler after the
     * download.
     */
    private void SetCouponList(){
		boolean NeedDownloadPic=false;

		int DownLoadCounter=0;
		// Each CheckPicExist call lists the picture directory again, so this costs one directory
		// listing per coupon.
		for(int i=0;i<PicNameList.size();i++){
			boolean Exist = CheckPicExist(PicNameList.get(i));
			if(!Exist){
				DownLoadCounter++;
			}
		}
		// if any picture is missing, all pictures are downloaded again
		if(DownLoadCounter>0){
			System.out.println("[Download]"+PicNameList);
			// URLs and names are copied into arrays in the same index order, and SavePic relies on
			// that to name picture i with PicName[i]. For example, with 5 coupons of which 1
			// picture is missing, all 5 URLs are fetched again.
			String[] tmpDownload = new String[PicUrlList.size()];
			PicUrlList.toArray(tmpDownload);
			String[] tmpDownloadName = new String[PicNameList.size()];
			PicNameList.toArray(tmpDownloadName);
			DownloadPic(tmpDownload,tmpDownloadName);
			NeedDownloadPic=true;
		}
		if(!NeedDownloadPic){
			System.out.println("[Download]No need to download");
			StartSetList("All");
			SetTab();
			mTabHost.setCurrentTabByTag(NowTab);
		}
    }
    /**
     * Rebuilds the OnList lists for the tab (CouponFlag) and the current CouponFilter, and
     * refreshes the two totals.
     */
    private void StartSetList(String CouponFlag){
    	ResetOnList();
    	int TotalSpent=0,SaveSpent=0;
    	// Totals cover every loaded coupon whatever the tab or filter, counting only coupons used
    	// at least once, and each coupon only once whatever its use count. For example, original
    	// 100, price now 80, used twice: total spent gains 80 and saved gains 20.
    	for(int i=0;i<CouponPKList.size();i++){
			if(UsedNumList.get(i)>0){
	    		SaveSpent=SaveSpent+(OriPriceList.get(i)-NowPriceList.get(i));
	    		TotalSpent=TotalSpent+NowPriceList.get(i);
			}
    	}
		txt_TotalSpent.setText(String.valueOf(TotalSpent));
		txt_SaveSpent.setText(String.valueOf(SaveSpent));    	
    	for(int i=0;i<CouponPKList.size();i++){
    		double Dis;
    		String DisStr;
    		// CalDistance takes longitude before latitude for both points. Without a fix, the
    		// distance is still computed so that sorting and the Nearby filter keep working, but
    		// no distance text is shown.
    		if(isGetLocation)
    		{
    			Dis = Functions.CalDistance(lng, lat, LongitudeList.get(i), LatitudeList.get(i));
    			DisStr = Functions.DistanceText(Dis);
    		}
    		else
    		{
    			// no location available: measure from a fixed default point, distance text stays empty
    			Dis = Functions.CalDistance(121.5156057, 25.0679317, LongitudeList.get(i), LatitudeList.get(i));
    			DisStr="";
    		}
    		// CouponValid 1 adds no label, -1 adds [未啟用] (not activated) and any other value adds
    		// [已過期] (expired); the label is put in front of the title.
    		String ValidStr="";
    		String UsedStr="";
    		if(CouponValidList.get(i) == 1)ValidStr="";
    		else if(CouponValidList.get(i) == -1)ValidStr="[未啟用]";
    		else ValidStr="[已過期]";

    		// UsedNum 0 shows [未使用] (unused). UseLimit -1 means no limit, so the use count is
    		// shown. Otherwise reaching the limit shows [已達上限] (limit reached): with limit 3, 3
    		// uses give [已達上限] and 2 uses give [使用2次].
    		if(UsedNumList.get(i) == 0)UsedStr="[未使用]";
    		else 
    		{
    			if(UseLimitList.get(i) == -1)UsedStr="[使用"+String.valueOf(UsedNumList.get(i))+"次]";
    			else
    			{
    				if(UseLimitList.get(i) <= UsedNumList.get(i))UsedStr="[已達上限]";
    				else UsedStr="[使用"+String.valueOf(UsedNumList.get(i))+"次]";

    			}
    		}

    		// "All" considers every coupon and "Favorite" only those with Collect equal to 1; any
    		// other flag adds nothing. Nearby keeps entries whose Dis is at most 10000 in the
    		// units CalDistance returns. Each kept coupon is appended to all seven OnList lists at
    		// once, and OnListOther2 is always an empty string.
    		if(CouponFlag.equals("All"))
    		{
    			if(CouponFilter.equals("All")){
    				OnListPicList.add(PicNameList.get(i));
    				OnListCouponPKList.add(CouponPKList.get(i));
    				OnListTitle.add(ValidStr+UsedStr+TitleList.get(i));
    				OnListContent.add(ShopNameList.get(i));
    				OnListDistance.add(Dis);
    				OnListOther1.add(DisStr);
    				OnListOther2.add("");
    			}
    			else if(CouponFilter.equals("Nearby")){
    				if(Dis<=10000){
    					OnListPicList.add(PicNameList.get(i));
        				OnListCouponPKList.add(CouponPKList.get(i));
        				OnListTitle.add(ValidStr+UsedStr+TitleList.get(i));
        				OnListContent.add(ShopNameList.get(i));
        				OnListDistance.add(Dis);
        				OnListOther1.add(DisStr);
        				OnListOther2.add("");
    				}
    			}
    		}
    		else if(CouponFlag.equals("Favorite"))
    		{
    			if(CollectList.get(i)==1){
    				if(CouponFilter.equals("All")){
        				OnListPicList.add(PicNameList.get(i));
        				OnListCouponPKList.add(CouponPKList.get(i));
        				OnListTitle.add(ValidStr+UsedStr+TitleList.get(i));
        				OnListContent.add(ShopNameList.get(i));
        				OnListDistance.add(Dis);
        				OnListOther1.add(DisStr);
        				OnListOther2.add("");
        			}
        			else if(CouponFilter.equals("Nearby")){
        				if(Dis<=10000){
        					OnListPicList.add(PicNameList.get(i));
            				OnListCouponPKList.add(CouponPKList.get(i));
            				OnListTitle.add(ValidStr+UsedStr+TitleList.get(i));
            				OnListContent.add(ShopNameList.get(i));
            				OnListDistance.add(Dis);
            				OnListOther1.add(DisStr);
            				OnListOther2.add("");
        				}
        			}
    			}
    		}
    	}
    	// bubble sort of the shown lists by distance
    	boolean swapped = true;
		// i counts passes; after pass i the last i entries are in their final place, so the inner
		// loop stops earlier each time. Sorting ends after a pass with no swap. Equal distances
		// are never swapped, so they keep their order, and an empty list runs no inner iterations.
		// For example, [3,1,2] becomes [1,2,3] in the first pass and the second pass ends the
		// loop.
		int i = 0;
		while (swapped) {
			swapped = false;
			i++;
			for (int j = 0; j < OnListDistance.size() - i; j++) {
				// Every OnList list is swapped at the same positions so the entries stay
				// index-aligned with OnListDistance.
				if (OnListDistance.get(j) > OnListDistance.get(j+1)) {
					double tmpDis= OnListDistance.get(j);
					OnListDistance.set(j, OnListDistance.get(j+1));
					OnListDistance.set(j+1, tmpDis);
					String tmpName= OnListPicList.get(j);
					OnListPicList.set(j, OnListPicList.get(j+1));
					OnListPicList.set(j+1, tmpName);
					String tmpPK= OnListCouponPKList.get(j);
					OnListCouponPKList.set(j, OnListCouponPKList.get(j+1));
					OnListCouponPKList.set(j+1, tmpPK);
					String tmpTitle= OnListTitle.get(j);
					OnListTitle.set(j, OnListTitle.get(j+1));
					OnListTitle.set(j+1, tmpTitle);
					String tmpContent= OnListContent.get(j);
					OnListContent.set(j, OnListContent.get(j+1));
					OnListContent.set(j+1, tmpContent);
					String tmpOther1= OnListOther1.get(j);
					OnListOther1.set(j, OnListOther1.get(j+1));
					OnListOther1.set(j+1, tmpOther1);
					String tmpOther2= OnListOther2.get(j);
					OnListOther2.set(j, OnListOther2.get(j+1));
					OnListOther2.set(j+1, tmpOther2);
					swapped = true;
				}
			}
		}
		// Only when more than one entry is shown and no fix was found, because then the order
		// comes from distances to the fixed default point.
		if(OnListCouponPKList.size() > 1 && !isGetLocation){
			Toast.makeText(getApplicationContext(), "由於無法取得您的位置資訊,系統將以預設順序排列優惠訊息列表!", Toast.LENGTH_LONG).show();
		}
    }
	/**
	 * Called on every tab change, after a list reload and after the filter changes, and rebuilds
	 * the shown fragment from the current lists. commitAllowingStateLoss lets this run from
	 * receiver and handler callbacks even after the activity state was saved.
	 */
	private void SetTab(){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle bundle =new Bundle();
		if(NowTab.equals("Benefit"))
		{
    		// The bundle holds the shown lists and also every full parallel list, so the fragment
    		// can reach each coupon's details.
    		StartSetList("All");
			FragCouponList FragCouponList = new FragCouponList();
			bundle.putStringArrayList("OnListCouponPKList", OnListCouponPKList);
			bundle.putStringArrayList("OnListTitle", OnListTitle);
			bundle.putStringArrayList("OnListContent", OnListContent);
			bundle.putStringArrayList("OnListPicList", OnListPicList);
			bundle.putStringArrayList("OnListOther1", OnListOther1);
			bundle.putStringArrayList("OnListOther2", OnListOther2);
			
			bundle.putStringArrayList("CouponPKList", CouponPKList);
			bundle.putStringArrayList("CouponIDList", CouponIDList);
			bundle.putStringArrayList("UsedTimeList", UsedTimeList);
			bundle.putStringArrayList("ShopPKList", ShopPKList);
			bundle.putStringArrayList("TitleList", TitleList);
			bundle.putStringArrayList("AddTimeList", AddTimeList);
			bundle.putStringArrayList("ContentList", ContentList);
			bundle.putIntegerArrayList("OriPriceList", OriPriceList);
			bundle.putIntegerArrayList("NowPriceList", NowPriceList);
			bundle.putStringArrayList("NoteList", NoteList);
			bundle.putStringArrayList("ShopNameList", ShopNameList);
			bundle.putStringArrayList("ShopAddrList", ShopAddrList);
			bundle.putStringArrayList("ShopTelList", ShopTelList);
			bundle.putStringArrayList("LocationNoteList", LocationNoteList);
			bundle.putStringArrayList("FromUseTimeList", FromUseTimeList);
			bundle.putStringArrayList("ToUseTimeList", ToUseTimeList);
			bundle.putIntegerArrayList("CollectList", CollectList);
			bundle.putIntegerArrayList("CouponValidList", CouponValidList);		    
			// Bundle offers no method for a list of Double, so the coordinates are copied into
			// primitive arrays of the same length and order.
			double[] LatitudeArr = new double[LatitudeList.size()];
			double[] LongitudeArr = new double[LongitudeList.size()];
			for(int i=0;i<LatitudeArr.length;i++){LatitudeArr[i]=LatitudeList.get(i);LongitudeArr[i]=LongitudeList.get(i);} 	
			bundle.putDoubleArray("LatitudeArr", LatitudeArr);
			bundle.putDoubleArray("LongitudeArr", LongitudeArr);
			bundle.putIntegerArrayList("UsedNumList", UsedNumList);
			bundle.putIntegerArrayList("UseLimitList", UseLimitList);
			FragCouponList.setArguments(bundle);
			fragmentTransaction.replace(R.id.tab,FragCouponList);
			fragmentTransaction.commitAllowingStateLoss();
		}
		else if(NowTab.equals("ScanQR"))
		{
			// The scan tab starts the scanner instead of replacing the fragment. NowTab is then
			// set to "Favorite", so the next rebuild, such as the reload after a coupon is added,
			// shows the favorites list.
			onScanCoupon();
			NowTab="Favorite";
		}
		else if(NowTab.equals("Favorite"))
		{
			StartSetList("Favorite");
			FragCouponList FragCouponList = new FragCouponList();
			bundle.putStringArrayList("OnListCouponPKList", OnListCouponPKList);
			bundle.putStringArrayList("OnListTitle", OnListTitle);
			bundle.putStringArrayList("OnListContent", OnListContent);
			bundle.putStringArrayList("OnListPicList", OnListPicList);
			bundle.putStringArrayList("OnListOther1", OnListOther1);
			bundle.putStringArrayList("OnListOther2", OnListOther2);
			
			bundle.putStringArrayList("CouponPKList", CouponPKList);
			bundle.putStringArrayList("CouponIDList", CouponIDList);
			bundle.putStringArrayList("UsedTimeList", UsedTimeList);
			bundle.putStringArrayList("ShopPKList", ShopPKList);
			bundle.putStringArrayList("TitleList", TitleList);
			bundle.putStringArrayList("AddTimeList", AddTimeList);
			bundle.putStringArrayList("ContentList", ContentList);
			bundle.putIntegerArrayList("OriPriceList", OriPriceList);
			bundle.putIntegerArrayList("NowPriceList", NowPriceList);
			bundle.putStringArrayList("NoteList", NoteList);
			bundle.putStringArrayList("ShopNameList", ShopNameList);
			bundle.putStringArrayList("ShopAddrList", ShopAddrList);
			bundle.putStringArrayList("ShopTelList", ShopTelList);
			bundle.putStringArrayList("LocationNoteList", LocationNoteList);
			bundle.putStringArrayList("FromUseTimeList", FromUseTimeList);
			bundle.putStringArrayList("ToUseTimeList", ToUseTimeList);
			bundle.putIntegerArrayList("CollectList", CollectList);
			bundle.putIntegerArrayList("CouponValidList", CouponValidList);		    
			double[] LatitudeArr = new double[LatitudeList.size()];
			double[] LongitudeArr = new double[LongitudeList.size()];
			for(int i=0;i<LatitudeArr.length;i++){LatitudeArr[i]=LatitudeList.get(i);LongitudeArr[i]=LongitudeList.get(i);} 	
			bundle.putDoubleArray("LatitudeArr", LatitudeArr);
			bundle.putDoubleArray("LongitudeArr", LongitudeArr);
			bundle.putIntegerArrayList("UsedNumList", UsedNumList);
			bundle.putIntegerArrayList("UseLimitList", UseLimitList);
			FragCouponList.setArguments(bundle);
			fragmentTransaction.replace(R.id.tab,FragCouponList);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	/**
	 * Builds the expected path of each name, matches it against the directory listing, and decodes
	 * and resizes each match. The result follows NameList order, but names with no file are
	 * skipped, so it can be shorter than NameList. An exception is printed and the bitmaps read so
	 * far are returned.
	 */
	private ArrayList<Bitmap> ReadPic(ArrayList<String> NameList){
		ArrayList<Bitmap> b = new ArrayList<Bitmap>();
		ArrayList<String> PathList = new ArrayList<String>();
		boolean isRemoved = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_REMOVED);
		try{
			if(!isRemoved){
				File SDCardpath = Environment.getExternalStorageDirectory();
				File myDataPath = new File(SDCardpath.getAbsolutePath()+"/ie7/Pic/");
				if(!myDataPath.exists())myDataPath.mkdirs();
				File[] FileList = myDataPath.listFiles();
				String Path;
				for(int i=0;i<NameList.size();i++){
					Path=SDCardpath.getAbsolutePath()+"/ie7/Pic/"+NameList.get(i);
					PathList.add(Path);
				}
				for(int i=0;i<PathList.size();i++){
					for(int j=0;j<FileList.length;j++){
						if(PathList.get(i).equals(FileList[j].toString())){
							b.add(BitmapResize(BitmapFactory.decodeFile(FileList[j].toString())));
						}
					}
				}				
			}
		}catch (Exception e){e.printStackTrace();}
		return b;
	}
	/**
	 * The handler is created on the UI thread, so its message runs there. Message 1 means the
	 * download has finished: the pictures are saved and the list is built. Any other code is
	 * ignored.
	 */
	private void DownloadPic(String[] urls,final String[] PicName){
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					if(Destroyed)break;
					SavePic(PicName);
					StartSetList("All");
					SetTab();
					mTabHost.setCurrentTabByTag(NowTab);
					break;
				}
				super.handleMessage(msg);
			}
		};
		fun.handleWebPic(urls, mHandler);
	}
	/**
	 * Returns true only when a file with exactly this full path is in the picture directory. It
	 * returns false when storage is removed or an exception occurs, and it creates the directory
	 * when it is missing.
	 */
	private boolean CheckPicExist(String PicName){
		boolean isRemoved = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_REMOVED);
		if(!isRemoved){
			try{
				File SDCardpath = Environment.getExternalStorageDirectory();
				String Path=SDCardpath.getAbsolutePath()+"/ie7/Pic/"+PicName;
				File myDataPath = new File(SDCardpath.getAbsolutePath()+"/ie7/Pic/");
				if(!myDataPath.exists())myDataPath.mkdirs();
				File[] FileList = myDataPath.listFiles();
				for(int i=0;i<FileList.length;i++){
					if(FileList[i].toString().equals(Path)){return true;}
				}
			}catch (Exception e){e.printStackTrace();}
		}
		return false;
	}
	/**
	 * Writes each downloaded bitmap as JPEG at quality 90 under the name with the same index,
	 * replacing any existing file. A failure on one picture is printed and only that file is
	 * skipped.
	 */
	private void SavePic(String[] PicName){
		Bitmap[] bmps = fun.getImg();
		boolean isRemoved = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_REMOVED);
		if(!isRemoved){
			for(int i=0;i<bmps.length;i++){
				try{
					File SDCardpath = Environment.getExternalStorageDirectory();
					File f = new File(SDCardpath.getAbsolutePath()+"/ie7/Pic/"+PicName[i]);
					FileOutputStream fos = new FileOutputStream(f);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					try {
						bmps[i].compress(Bitmap.CompressFormat.JPEG, 90, bos);
						bos.flush();
					} finally {
						bos.close();
					}
				}catch (Exception e){e.printStackTrace();}
			}
		}
	}
	/**
	 * Scales both axes by the same factor so the width becomes 35% of the screen width while the
	 * aspect ratio is kept. For example, on a 1080-pixel screen a 400-pixel-wide picture gets
	 * factor 378/400 = 0.945.
	 */
	private Bitmap BitmapResize(Bitmap bitmap){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float DMwidth = dm.widthPixels;
		ScaleRate = DMwidth*0.35f / bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(ScaleRate, ScaleRate);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	/**
	 * Must run before a reload: MessageReceiver skips coupon keys that are already stored, so
	 * without clearing, changed data of existing coupons would be ignored.
	 */
	private void ResetList(){
		CouponIDList.clear();
		CouponPKList.clear();
		AddTimeList.clear();
		UsedTimeList.clear();
		ShopPKList.clear();
		TitleList.clear();
		ContentList.clear();
		OriPriceList.clear();
		NowPriceList.clear();
		PicUrlList.clear();
		PicNameList.clear();
		NoteList.clear();
		ShopNameList.clear();
		ShopAddrList.clear();
		ShopTelList.clear();
		LocationNoteList.clear();
		FromUseTimeList.clear();
		ToUseTimeList.clear();
		CollectList.clear();
		CouponValidList.clear();
		LatitudeList.clear();
		LongitudeList.clear();
		UsedNumList.clear();
		UseLimitList.clear();
	}
	private void ResetOnList(){
		OnListCouponPKList.clear();
		OnListTitle.clear();
		OnListContent.clear();
		OnListPicList.clear();
		OnListDistance.clear();
		OnListOther1.clear();
		OnListOther2.clear();
	}
	public void onScanCoupon()
	{
		// The scan result comes back to onActivityResult with request code 0.
		Intent qrDroid = new Intent("la.droid.qr.scan");
		qrDroid.putExtra("la.droid.qr.complete", true);
		try
		{                 
			startActivityForResult(qrDroid,0);      
		}
		catch (ActivityNotFoundException e)
		{
			Functions.qrDroidRequired(this);        // gen a qrdroid download dlg
		}
	}
	/**
	 * The resultCode 1 branch is checked first whatever the request code: a returned activity that
	 * reports isChanged triggers a full clear and reload. Otherwise a scan result with extras is
	 * checked by Functions.ValidQRCode, whose list holds the validity flag, the target page and
	 * the encoded content, and only a valid "Page_Coupon" code is sent to be added.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==1)
		{
			boolean isChanged = data.getExtras().getBoolean("isChanged");
			if(isChanged)
			{
				ResetList();
				GetCouponList(Session,DeviceID);
			}
		}
		//---be called by QR code
		else if(requestCode==0&&data!=null&&(data.getExtras()!=null))
		{
			String QRInf = data.getExtras().getString("la.droid.qr.result");
			ArrayList<String> QRArrList = Functions.ValidQRCode(QRInf);
			System.out.println("[QRArrList]"+QRArrList);
			String ValidOK=QRArrList.get(0);
			String HandlePage=QRArrList.get(1);
			String EncodeContent=QRArrList.get(2);
			if(ValidOK.equals("T"))
			{
				if(HandlePage.equals("Page_Coupon"))
				{
					GetCouponQR(EncodeContent);				
				}
				else Toast.makeText(getApplicationContext(), "QR Code類型錯誤!", Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(getApplicationContext(), "QR Code錯誤!", Toast.LENGTH_LONG).show();
		}				
	}
	/**
	 * Reads Session and DeviceID from preferences again instead of the fields and leaves
	 * PostStatus unchanged. The reply is handled by the UserAddQRCoupon branch of MessageReceiver,
	 * which reloads the whole list.
	 */
	private void GetCouponQR(String QRContent)
	{
		//------進度值---------
		LoadingDialog = ProgressDialog.show(ActCoupon.this,"","請稍後..", true);
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", Activity.MODE_PRIVATE);
		String LoginSession = Pref.getString("Session", "");
		String DeviceID = Pref.getString("DeviceID", "");
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");PostKey.add("DeviceID");PostKey.add("QRContent");
		PostData.add(LoginSession);PostData.add(DeviceID);PostData.add(QRContent);
		//-----POST-----
		Intent intent = new Intent(this,HTTPIntentService.class);
		intent.putExtra("Page", "UserAddQRCoupon");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	/**
	 * Toggles the filter, changes the button image to match and rebuilds the current tab; a value
	 * other than "All" or "Nearby" would leave the filter unchanged.
	 */
	public void onNearby(View v){
		if(CouponFilter.equals("All")){CouponFilter="Nearby";
		btn_NearbyCoupon.setImageDrawable(getResources().getDrawable(R.drawable.btn_nearbycoupon));}
		else if(CouponFilter.equals("Nearby")){CouponFilter="All";btn_NearbyCoupon.setImageDrawable(getResources().getDrawable(R.drawable.btn_allcoupon));}
		SetTab();
	}
	public void onBack(View v){this.onBackPressed();}
	/**
	 * Instead of popping the back stack, starts the activity Functions recorded as last, with its
	 * saved bundle, and finishes this one.
	 */
	public void onBackPressed()
	{
		Intent intent = new Intent();
		intent.setClass(this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		this.finish();
	}
	public void onStart()
	{
		super.onStart();
	}
	public synchronized void onPause()
	{
		super.onPause();
	}	
	protected void onRestart()
	{
		super.onRestart();		
	}
	protected void onStop()
	{
		super.onStop();
	}
	protected void onDestroy()
	{
		// Set before unregistering, so a download handler message that arrives later skips its UI
		// work.
		Destroyed=true;
		if(receiver!=null)
		{
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	/**
	 * Created on the UI thread while the activity is built, so StartPost runs there. It posts
	 * whatever msg.what holds, so the request is sent whether or not the poll found a fix.
	 */
	private Handler LocationHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			StartPost();
		}
	};
	/**
	 * Polls locate up to 10 times, 50 ms apart, about half a second in all, and sends what 1 on a
	 * fix or 0 otherwise. For example, a fix on the third try sends the message after about 150
	 * ms. If an exception stops the loop, no message is sent and StartPost does not run.
	 */
	class GetLocationThread extends Thread{
		public void run(){
			super.run();
			try{
				Message msg=new Message();		
				msg.what=0;
				int Counter=0;
				do{		
					Thread.sleep(50);
					Counter++;
					locate();
					if(isGetLocation){msg.what=1;break;}
				}while(Counter < 10);				
				LocationHandler.sendMessage(msg);
			}catch(Exception e){e.printStackTrace();}			
		}
	}
	/**
	 * Picks the handling by Request_Page. A result code other than "PostOK" shows a network toast,
	 * and any exception, such as invalid JSON or a missing extra, dismisses the dialog and shows a
	 * maintenance toast.
	 */
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			try
			{
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");		
				String ResultFlag = intent.getStringExtra("Http_Result_Code");					
				if(ResultFlag.equals("PostOK"))
				{
					System.out.println("Recv:"+ResponsePage+" - "+Message);	  			
					if(ResponsePage.equals("UserCouponList"))
					{
						// Marks the list reply as received so onResume no longer starts location
						// polling.
						PostStatus=2;
						LoadingDialog.dismiss(); 
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");											
						String Msg = Object.getString("Message");
						// SessionMessage "1" means the session is valid; anything else goes to
						// Functions.SessionTimeOut. When CouponArr is missing, SetCouponList is
						// not called and the shown list is not rebuilt.
						if(SessionMessage.equals("1"))
						{
							if(Object.optJSONArray("CouponArr")!=null)
							{
								JSONArray CouponJSONArr = Object.getJSONArray("CouponArr");
								for(int i=0;i<CouponJSONArr.length();i++)
								{
									JSONObject CouponData = CouponJSONArr.getJSONObject(i);
									// getString and getInt fields are required: one missing field
									// throws, which jumps to the catch with earlier coupons
									// already stored. The opt fields fall back to an empty string
									// or 0, so a missing Collect counts as not in the favorites.
									String CouponPK = CouponData.getString("CouponPK");
									String AddTime =CouponData.optString("AddTime");
									String Title = CouponData.getString("Title");
									String Content = CouponData.getString("Content");
									Integer OriPrice = CouponData.getInt("OriPrice");
									Integer NowPrice = CouponData.getInt("NowPrice");
									String PicName = CouponData.getString("PicName");
									String PicUrl = "http://app.example/img/"+CouponData.getString("PicUrl");
									String Note = CouponData.optString("Note");
									String ShopPK = CouponData.getString("ShopPK");
									String ShopName = CouponData.getString("ShopName");
									String ShopAddr = CouponData.getString("ShopAddr");
									String ShopTel = CouponData.getString("ShopTel");
									String LocationNote = CouponData.getString("LocationNote");
									String FromUseTime = CouponData.getString("FromUseTime");
									String ToUseTime = CouponData.getString("ToUseTime");
									int Collect = CouponData.optInt("Collect");
									int CouponValid =CouponData.getInt("CouponValid");
									double Latitude=CouponData.getDouble("Latitude");
									double Longitude=CouponData.getDouble("Longitude");
									String CouponID=CouponData.optString("CouponID");
									int UsedNum=CouponData.getInt("UsedNum");
									int UseLimit=CouponData.getInt("UseLimit");
									// The first coupon with a given key wins; later duplicates, in
									// this reply or from earlier replies, are only logged.
									if(!CheckCouponPKExist(CouponPK))
									{
										CouponPKList.add(CouponPK);
										AddTimeList.add(AddTime);
										ShopPKList.add(ShopPK);
										TitleList.add(Title);
										ContentList.add(Content);
										OriPriceList.add(OriPrice);
										NowPriceList.add(NowPrice);
										PicUrlList.add(PicUrl);
										PicNameList.add(PicName);
										NoteList.add(Note);
										ShopNameList.add(ShopName);
										ShopAddrList.add(ShopAddr);
										ShopTelList.add(ShopTel);
										LocationNoteList.add(LocationNote);
										FromUseTimeList.add(FromUseTime);
										ToUseTimeList.add(ToUseTime);
										CollectList.add(Collect);
										CouponValidList.add(CouponValid);
										LatitudeList.add(Latitude);
										LongitudeList.add(Longitude);
										CouponIDList.add(CouponID);
										UsedNumList.add(UsedNum);
										UseLimitList.add(UseLimit);
									}
									else System.out.println("Found exist CouponPK:"+CouponPK);
								}
								// Runs once after the whole array has been stored, so pictures and
								// lists are handled for all coupons together.
								SetCouponList();								
							}
						}
						else
							Functions.SessionTimeOut(ActCoupon.this);
						System.out.println("SessionMessage:"+SessionMessage+";"+"SessionFlag:"+SessionFlag+";"+"SessionMsg:"+SessionMsg+";"+"Flag:"+Flag+";"+"Msg:"+Msg);
					}
					else if(ResponsePage.equals("UserAddQRCoupon"))
					{
						// The reply to adding a scanned coupon. On success the first coupon is
						// only logged and a success toast is shown; on success or failure the
						// lists are cleared and reloaded from the server.
						LoadingDialog.dismiss();
						//------拆分Json Data----
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");											
						String Msg = Object.getString("Message");
						if(SessionMessage.equals("1"))
						{
							if(Flag.equals("T"))
							{
								if(Object.optJSONArray("CouponArr")!=null)
								{
									JSONArray CouponData = Object.getJSONArray("CouponArr");
									String CouponPK = CouponData.getJSONObject(0).getString("CouponPK");
									String ShopPK = CouponData.getJSONObject(0).getString("ShopPK");
									String Title = CouponData.getJSONObject(0).getString("Title");
									String Content = CouponData.getJSONObject(0).getString("Content");
									Integer OriPrice = CouponData.getJSONObject(0).getInt("OriPrice");
									Integer NowPrice = CouponData.getJSONObject(0).getInt("NowPrice");
									String PicName = CouponData.getJSONObject(0).getString("PicName");
									String PicUrl = "http://app.example/img/"+CouponData.getJSONObject(0).getString("PicUrl");
									String Note = "";
									String ShopName = CouponData.getJSONObject(0).getString("ShopName");
									String ShopAddr = CouponData.getJSONObject(0).getString("ShopAddr");
									String ShopTel = CouponData.getJSONObject(0).getString("ShopTel");
									System.out.println(
											"CouponPK:"+CouponPK+
											";ShopPK:"+ShopPK+
											";ShopName:"+ShopName+
											";ShopAddr:"+ShopAddr+
											";ShopTel:"+ShopTel+
											";Title:"+Title+
											";Content:"+Content+
											";OriPrice:"+OriPrice+
											";NowPrice:"+NowPrice+
											";PicUrl:"+PicUrl+
											";PicName:"+PicName+
											";Note:"+Note);		
									Toast.makeText(getApplicationContext(), "Coupon新增成功", Toast.LENGTH_LONG).show();
								}
								ResetList();
								GetCouponList(Session,DeviceID);
							}
							else
							{
								ResetList();
								GetCouponList(Session,DeviceID);
								// The server message "Coupon already exist" is shown as a toast
								// saying the coupon is already collected; any other message is
								// shown as it is.
								if(Msg.equals("Coupon already exist"))Toast.makeText(getApplicationContext(), "該Coupon已被收藏", Toast.LENGTH_LONG).show();
								else Toast.makeText(getApplicationContext(), Msg, Toast.LENGTH_LONG).show();
							}
						}
						else
							Functions.SessionTimeOut(ActCoupon.this);
						System.out.println("SessionMessage:"+SessionMessage+";"+"SessionFlag:"+SessionFlag+";"+"SessionMsg:"+SessionMsg+";"+"Flag:"+Flag+";"+"Msg:"+Msg);
					}
				}
				else
				{
					// Reached for any result code other than "PostOK", whatever the page was.
					LoadingDialog.dismiss();
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
				}				
			}
    		catch(Exception e)
    		{
    			LoadingDialog.dismiss();
    			Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
    			e.printStackTrace();
    		}
		}
	}
}
