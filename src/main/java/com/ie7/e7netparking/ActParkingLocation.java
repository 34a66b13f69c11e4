/*
 * Shows a list of parking lots sorted by distance from the device and optionally filtered by city.
 * onCreate registers a broadcast receiver, reads the saved session, and tries the last known
 * location. If no fix exists and providers are on, GetLocationThread polls briefly and then
 * signals mHandler, which calls StartPost; if providers are off, a dialog offers the settings
 * screen or continuing without location. StartPost asks HTTPIntentService for either the
 * prefecture or the area list. MessageReceiver parses the JSON reply into parallel lists, and
 * ListSet filters, sorts and binds them to the ListView.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActParkingLocation extends Activity {
	private ListView list_Location;
	private TextView txt_title, txt_City;
	/**
	 * Session and DeviceID come from shared preferences and are sent with every request.
	 * PrefecturePK is set only when the previous activity was ActPrefectureDetail; otherwise it
	 * stays null.
	 */
	private String DeviceID, Session, PrefecturePK;
	private MessageReceiver receiver;
	private String[] CityChoose;
	/**
	 * Overwritten by every BitmapResize call, so it holds the last computed factor.
	 */
	private float ScaleRate;
	private LocationManager locationManager;
	/**
	 * A Thread can be started only once, so every start site must be reached while the thread is
	 * still in state NEW.
	 */
	private Thread thread;
	
	/**
	 * Each entry maps one city to a one-entry map of area name to area code. Equal entries are
	 * skipped when the reply is parsed.
	 */
	private ArrayList<HashMap<String,HashMap<String,String>>> CityAreaCodeList = new ArrayList<HashMap<String,HashMap<String,String>>>();
	/**
	 * This and the following lists are parallel: index i in each refers to the same parking lot
	 * from the last reply. They must be filled and cleared together or the indices drift apart.
	 */
	private ArrayList<String> LocationAreaCodeList = new ArrayList<String>();
	private ArrayList<String> LocationPKList = new ArrayList<String>();
	private ArrayList<String> LocationNameList = new ArrayList<String>();
	private ArrayList<Integer> EmptySpotNumList = new ArrayList<Integer>();
	private ArrayList<String> AddrList = new ArrayList<String>();
	private ArrayList<Double> LongitudeList = new ArrayList<Double>();
	private ArrayList<Double> LatitudeList = new ArrayList<Double>();
	private ArrayList<String> EnableParkingDiscountList = new ArrayList<String>();
	private ArrayList<String> EnableFindCarList = new ArrayList<String>();
	private ArrayList<String> Enablee7BoxList = new ArrayList<String>();
	
	ProgressDialog LoadingDialog;
	/**
	 * Keys of the rows currently shown, in display order, so a clicked row position can be mapped
	 * back to a lot.
	 */
	private ArrayList<String> OnListPK = new ArrayList<String>();
	/**
	 * Meaningful only while isGetLocation is true.
	 */
	private double lat, lng; 
	private boolean isGetLocation = false;
	private int isEnableLocation = 0; //-1:user stop,1:user start,0:no record
	private int PostStatus = 0; // 0:no-post; 1:waiting-re; 2:post-done
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_parking_location);
		
		//注册消息接收器,注意需要参数
		IntentFilter filter = new IntentFilter();
		// Request results arrive as broadcasts with this action and are handled by
		// MessageReceiver.
		filter.addAction("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// From Android 13 the RECEIVER_NOT_EXPORTED flag keeps the receiver private to the app;
		// older versions register with a permission string instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		
		// Empty strings are used when nothing has been saved yet.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		
		Bundle bundle = this.getIntent().getExtras();
		FindView();
		txt_title.setText("找停車場" + " - " + "全部");
		Functions.VisitAct(this.getClass(), bundle);
		// The prefecture key is read only when arriving from ActPrefectureDetail, which matches
		// the branch StartPost takes later.
		if(Functions.GetLastAct().getSimpleName().equals("ActPrefectureDetail")){
			PrefecturePK = bundle.getString("PrefecturePK");
		}
		
		// Created before SetLocationManager, which may start it.
		thread = new GetLocationThread();
		// Always 0 on a fresh create, so location setup runs every time the activity is created.
		if(isEnableLocation == 0)
			SetLocationManager();
		
	}
	/**
	 * Handles the return from the location settings screen. While no request has been sent and the
	 * user chose settings (isEnableLocation 1), polling starts if providers are now on; otherwise
	 * the dialog appears again. onResume also runs right after onCreate, and the NEW check stops a
	 * second start of a thread already started there.
	 */
	public synchronized void onResume(){
		super.onResume();
		if(PostStatus == 0 && isEnableLocation == 1){
			if(Functions.CheckLocationAvailable(locationManager)){
				if(thread.getState() == Thread.State.NEW)
					thread.start();
			}else
				DialogOpenGPS();
		}
	}
	/**
	 * Setting PostStatus to 1 marks the request as pending, so onResume stops prompting or
	 * polling. The loading dialog is dismissed by MessageReceiver.
	 */
	private void GetPrefetcureLocationListPost(String PrefecturePK) {
		PostStatus = 1;
		LoadingDialog = ProgressDialog.show(ActParkingLocation.this, "", "請稍後..", true);
		// PostKey and PostData are parallel: the key at index i names the value at index i.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("PrefecturePK");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(PrefecturePK);
		Intent intent = new Intent(this,HTTPIntentService.class);//启动Service
		intent.putExtra("Page", "UserGetPrefectureLocation");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent); 
	}
	/**
	 * With a last known fix the request is sent at once. Without one, the thread polls if a
	 * provider is available; otherwise the user is asked to enable location.
	 */
	private void SetLocationManager(){
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		locate();
		if(isGetLocation == false){
			if(Functions.CheckLocationAvailable(locationManager)){
				isEnableLocation = 1;
				thread.start();
			}else
				DialogOpenGPS();
		}else{
			StartPost();
		}
	}
	private void StartPost() {
		if(Functions.GetLastAct().getSimpleName().equals("ActPrefectureDetail"))
			GetPrefetcureLocationListPost(PrefecturePK);
		else
			GetLocationListAreaPost();
			
	}
	/**
	 * The button labelled "go to settings" sets isEnableLocation to 1, so onResume retries on
	 * return. "Cancel" sets it to -1 and posts without a location, so ListSet orders by the fixed
	 * reference point and shows no distance text.
	 */
	private void DialogOpenGPS(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統提示");
		builder.setMessage("為提供更多在地資訊,我們需要您的位置資訊,目前e7.NET無法取得您的位置資訊,您要前往設定頁面嗎?");
		builder.setCancelable(false);
		builder.setNegativeButton("前往設定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isEnableLocation = 1;
				Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);    
                startActivity(myIntent);
			}
		}).setPositiveButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isEnableLocation = -1;
				StartPost();
			}
		}).show();
	}
	/**
	 * Each enabled provider with a non-null fix overwrites lat and lng, so the kept fix comes from
	 * the last such provider in list order. isGetLocation is never reset to false here.
	 */
	private void locate(){
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			// 取得上次已知的位置
			Location location = locationManager.getLastKnownLocation(provider);
			// 偵滦成功
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
				isGetLocation = true;
			}
		}
	}
	private void FindView(){
		list_Location = (ListView)findViewById(R.id.list_Location);
		txt_City = (TextView)findViewById(R.id.txt_City);
		txt_title = (TextView)findViewById(R.id.txt_title);
		txt_title.setTextSize(16);
	}
	/**
	 * Same request shape as the prefecture request but without PrefecturePK, sent to the area
	 * endpoint.
	 */
	private void GetLocationListAreaPost(){
		PostStatus = 1;
		LoadingDialog = ProgressDialog.show(ActParkingLocation.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostData.add(Session);
		PostData.add(DeviceID);
		Intent intent = new Intent(this,HTTPIntentService.class);//启动Service
		intent.putExtra("Page", "UserGetLocationArea");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent); 
	}
	/**
	 * Clears every parallel list together so a new reply starts at index 0 in all of them.
	 */
	private void ClearList(){
		CityAreaCodeList.clear();
		LocationAreaCodeList.clear();
		LocationPKList.clear();
		LocationNameList.clear();
		EmptySpotNumList.clear();
		AddrList.clear();
		LongitudeList.clear();
		LatitudeList.clear();
		EnableParkingDiscountList.clear();
		EnableFindCarList.clear();
		Enablee7BoxList.clear();
	}
	/**
	 * Shows a fixed error alert with only a confirm button.
	 */
	private void DialogError(int StatusCode){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("無法獲得停車場列表");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("系統錯誤,請稍後再試!");
		builder.setPositiveButton("確認", null).show();
	}
	/**
	 * Builds display lists from the parallel lists, keeping lots that match the city in txt_City,
	 * then sorts them by distance and creates the adapter. OnListPK is rebuilt first because row
	 * clicks index into it.
	 */
	private void ListSet() {
		list_Location.setAdapter(null);
		OnListPK.clear();
		ArrayList<String> OnListTitle = new ArrayList<String>();
		ArrayList<String> OnListContent = new ArrayList<String>();
		ArrayList<String> OnListOther1 = new ArrayList<String>();
		ArrayList<String> OnListOther2 = new ArrayList<String>();
		ArrayList<Double> OnListDistance = new ArrayList<Double>();
		ArrayList<String> OnListEnableParkingDiscount = new ArrayList<String>();
		ArrayList<String> OnListEnableFindCar = new ArrayList<String>();
		ArrayList<String> OnListEnablee7Box = new ArrayList<String>();
		String CityStr = txt_City.getText().toString();
		String AreaStr = "全部";
		// The toast is shown only with more than one lot, since ordering matters only then.
		if(LocationPKList.size()>1 && isGetLocation == false)
			Toast.makeText(getApplicationContext(), "由於無法取得您的位置資訊,系統將以預設順序排列停車場列表!", Toast.LENGTH_LONG).show();  
		for(int i = 0;i<LocationPKList.size();i++){
			double Dis;
			String DisStr;
			if(isGetLocation){
				// CalDistance takes longitude before latitude for both points.
				Dis = Functions.CalDistance(lng, lat, LongitudeList.get(i), LatitudeList.get(i));
				DisStr = Functions.DistanceText(Dis);
			}else{
				//Fixed reference point used for ordering when the location is unknown
				Dis = Functions.CalDistance(121.5156057, 25.0679317, LongitudeList.get(i), LatitudeList.get(i));
				DisStr = "";
			}
			String LeftSpotNum;
			// A count of -1 hides the free-spot text. org.json's optInt returns 0 for a missing
			// key, so a lot without the field shows a count of 0.
			if(EmptySpotNumList.get(i) != -1)
				LeftSpotNum = "空位:" + String.valueOf(EmptySpotNumList.get(i));
			else
				LeftSpotNum = "";
			// "全部" means all cities: every lot is kept.
			if(CityStr.equals("全部")){
				OnListTitle.add(LocationNameList.get(i));
				OnListContent.add(AddrList.get(i));
				OnListDistance.add(Dis);
				OnListOther1.add(DisStr);
				OnListOther2.add(LeftSpotNum);
				OnListPK.add(LocationPKList.get(i));
				OnListEnableParkingDiscount.add(EnableParkingDiscountList.get(i));
				OnListEnableFindCar.add(EnableFindCarList.get(i));
				OnListEnablee7Box.add(Enablee7BoxList.get(i));
			}else if(AreaStr.equals("全部")){
				for(int j = 0;j<CityAreaCodeList.size();j++){
					if(CityAreaCodeList.get(j).containsKey(CityStr)){
						if(CityAreaCodeList.get(j).get(CityStr).containsValue(LocationAreaCodeList.get(i))){
							OnListTitle.add(LocationNameList.get(i));
							OnListContent.add(AddrList.get(i));
							OnListDistance.add(Dis);
							OnListOther1.add(DisStr);
							OnListOther2.add(LeftSpotNum);
							OnListPK.add(LocationPKList.get(i));
							OnListEnableParkingDiscount.add(EnableParkingDiscountList.get(i));
							OnListEnableFindCar.add(EnableFindCarList.get(i));
							OnListEnablee7Box.add(Enablee7BoxList.get(i));
						}
					}
				}
			}else{
				for(int j = 0;j<CityAreaCodeList.size();j++){
					if(CityAreaCodeList.get(j).containsKey(CityStr)){
						if(LocationAreaCodeList.get(i).equals(CityAreaCodeList.get(j).get(CityStr).get(AreaStr))){
							OnListTitle.add(LocationNameList.get(i));
							OnListContent.add(AddrList.get(i));
							OnListDistance.add(Dis);
							OnListOther1.add(DisStr);
							OnListOther2.add(LeftSpotNum);
							OnListPK.add(LocationPKList.get(i));
							OnListEnableParkingDiscount.add(EnableParkingDiscountList.get(i));
							OnListEnableFindCar.add(EnableFindCarList.get(i));
							OnListEnablee7Box.add(Enablee7BoxList.get(i));
						}
					}
				}
			}
		}
		//Distance Sort-From Closet to Furthest
		boolean NeedSwap = true;
		// Bubble sort by ascending distance. Every swap is applied to all nine display lists so
		// rows stay aligned. After round r the r largest values sit at the end, so each pass stops
		// SortRound earlier. Example: [3,1,2] becomes [1,3,2], then [1,2,3] in round 1; round 2
		// makes no swap and the loop ends. Because the test is a strict greater-than, equal
		// distances keep their order.
		int SortRound = 0;
		while(NeedSwap){
			NeedSwap = false;
			SortRound++;
			for(int i = 0;i< OnListDistance.size() - SortRound;i++){
				if(OnListDistance.get(i) > OnListDistance.get(i+1)){
					double tmpDis = OnListDistance.get(i);
					OnListDistance.set(i, OnListDistance.get(i+1));
					OnListDistance.set(i+1, tmpDis);
					String tmpPK = OnListPK.get(i);
					OnListPK.set(i, OnListPK.get(i+1));
					OnListPK.set(i+1, tmpPK);
					String tmpTitle = OnListTitle.get(i);
					OnListTitle.set(i, OnListTitle.get(i+1));
					OnListTitle.set(i+1, tmpTitle);
					String tmpContent = OnListContent.get(i);
					OnListContent.set(i, OnListContent.get(i+1));
					OnListContent.set(i+1, tmpContent);
					String tmpOther1 = OnListOther1.get(i);
					OnListOther1.set(i, OnListOther1.get(i+1));
					OnListOther1.set(i+1, tmpOther1);
					String tmpOther2 = OnListOther2.get(i);
					OnListOther2.set(i, OnListOther2.get(i+1));
					OnListOther2.set(i+1, tmpOther2);
					String tmpEnableParkingDiscount = OnListEnableParkingDiscount.get(i);
					OnListEnableParkingDiscount.set(i, OnListEnableParkingDiscount.get(i+1));
					OnListEnableParkingDiscount.set(i+1, tmpEnableParkingDiscount);
					String tmpEnableFindCar = OnListEnableFindCar.get(i);
					OnListEnableFindCar.set(i, OnListEnableFindCar.get(i+1));
					OnListEnableFindCar.set(i+1, tmpEnableFindCar);
					String tmpEnablee7Box = OnListEnablee7Box.get(i);
					OnListEnablee7Box.set(i, OnListEnablee7Box.get(i+1));
					OnListEnablee7Box.set(i+1, tmpEnablee7Box);
					NeedSwap = true;   
				}
			}
		}
		if(OnListPK.size() > 0){
			String[] Title = new String[OnListTitle.size()];
			OnListTitle.toArray(Title);
			String[] Content = new String[OnListContent.size()];
			OnListContent.toArray(Content);
			String[] Other1Arr = new String[OnListOther1.size()];
			OnListOther1.toArray(Other1Arr);
			String[] Other2Arr = new String[OnListOther2.size()];
			OnListOther2.toArray(Other2Arr);
			// Each row gets its own resized copy of the same parking lot icon.
			Bitmap[] OnListPicArr = new Bitmap[OnListPK.size()];
			for(int l =0;l<OnListPicArr.length;l++){
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icon_parkinglot);
				OnListPicArr[l] = BitmapResize(b);
			}
			Bitmap[] OnListIcon1Arr = new Bitmap[OnListPK.size()];
			Bitmap[] OnListIcon2Arr = new Bitmap[OnListPK.size()];
			Bitmap[] OnListIcon3Arr = new Bitmap[OnListPK.size()];
			Bitmap[] OnListIcon4Arr = new Bitmap[OnListPK.size()];
			// Feature icons fill the slots in the order discount, find-car, e7box, and only the
			// value "T" enables one. Example: find-car and e7box set gives slot 1 find-car and
			// slot 2 e7box; slots 3 and 4 stay null.
			for(int j = 0;j<OnListPK.size();j++){
				ArrayList<Integer> IconArr = new ArrayList<Integer>();
				if(OnListEnableParkingDiscount.get(j).equals("T"))
					IconArr.add(R.drawable.icon_parking_discount);
				if(OnListEnableFindCar.get(j).equals("T"))
					IconArr.add(R.drawable.icon_parking_findcar);
				if(OnListEnablee7Box.get(j).equals("T"))
					IconArr.add(R.drawable.icon_parking_e7box);
				for(int k =0;k<IconArr.size();k++){
					Bitmap b = BitmapFactory.decodeResource(getResources(), IconArr.get(k));
					if(k == 0)
						OnListIcon1Arr[j] = b;
					else if(k == 1)
						OnListIcon2Arr[j] = b;
					else if(k == 2)
						OnListIcon3Arr[j] = b;
					else if(k == 3)
						OnListIcon4Arr[j] = b;
				}
			}
			ListAdapter adp =  new AdapterPicListviewIcon(
					this,Title,Content,OnListPicArr,Other1Arr,Other2Arr
					,OnListIcon1Arr,OnListIcon2Arr,OnListIcon3Arr,OnListIcon4Arr);
			list_Location.setAdapter(adp);
			list_Location.setOnItemClickListener(ListClickListener);
		}else{
			list_Location.setAdapter(null);//若無結果 則清空listView;
		}
	}
	/**
	 * The position indexes OnListPK, in display order, and the key is mapped back to its index in
	 * LocationPKList. This activity finishes after opening the detail screen.
	 */
	private void ShowLocationDetail(int position){
		String SelectedPK = OnListPK.get(position);
		int index = LocationPKList.indexOf(SelectedPK);
		if(index != -1){
			Intent intent = new Intent();
			intent.setClass(ActParkingLocation.this, ActParkingLocationDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("FromAct", "ActParkingLocation");
			bundle.putString("LocationPK", LocationPKList.get(index));
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}
	/**
	 * City names come from CityAreaCodeList: keySet().toString() of a one-key map gives "[City]",
	 * and the brackets are stripped. "全部" is always first, and repeated cities appear once.
	 */
	public void onCityChoose(View v){
		ArrayList<String> CityChooseList = new ArrayList<String>();
		CityChooseList.add("全部");
		for(int i = 0;i<CityAreaCodeList.size();i++){
			String AddCity = CityAreaCodeList.get(i).keySet().toString().replace("[", "").replace("]", "");
			if(!CityChooseList.contains(AddCity))
				CityChooseList.add(AddCity);
		}
		CityChoose = new String[CityChooseList.size()];
		CityChooseList.toArray(CityChoose);
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("請選擇縣市")
			.setItems(CityChoose, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					CitySet(which);
				}
			}).setNegativeButton("取消", null).show();
	}
	/**
	 * ListSet reads the filter from txt_City, so the text must be set before the list is rebuilt.
	 */
	private void CitySet(int which){
		txt_title.setText("找停車場" + " - " + CityChoose[which]);
		txt_City.setText(CityChoose[which]);
		ListSet();
	}
	/**
	 * Scales the bitmap uniformly so its width becomes 15% of the screen width. Example: screen
	 * 1080 px and bitmap 200 px wide gives 1080 × 0.15 / 200 = 0.81, so the bitmap becomes 162 px
	 * wide.
	 */
	private Bitmap BitmapResize(Bitmap bitmap){
		DisplayMetrics dm = new DisplayMetrics();  
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);//取得螢幕大小控制變數
		float DMwidth = dm.widthPixels;
		ScaleRate = DMwidth*0.15f/bitmap.getWidth();
		
		Matrix matrix = new Matrix();
		matrix.postScale(ScaleRate, ScaleRate); // 長和寬放大縮小的比例
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
	public void onBack(View v){
		onBackPressed();
	}
	/**
	 * Goes to the activity that Functions recorded as last, with its saved bundle, and finishes
	 * this one instead of popping the back stack.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(ActParkingLocation.this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	public void onStart(){
		super.onStart();
	}
	public synchronized void onPause(){
		super.onPause();
	}
	protected void onRestart(){
		super.onRestart();
	}
	protected void onStop(){
		super.onStop();
	}
	/**
	 * Interrupting the polling thread makes its sleep throw InterruptedException, which run
	 * catches, so no message is posted.
	 */
	protected void onDestroy(){
		super.onDestroy();
		if(receiver != null){
			unregisterReceiver(receiver);//取消監聽器
		}
		if(thread.isAlive()){
			thread.interrupt();
		}
	}

    /**
     * Calls locate every 50 ms, at most 10 times. msg.what becomes 1 when a fix is found, else it
     * stays 0. mHandler ignores what and always calls StartPost, so the request is sent with or
     * without a location.
     */
    class GetLocationThread extends Thread {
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
    				if(isGetLocation){
    					msg.what = 1;
						break;
    				}
                } while(Counter<10); // Wait for 0.5 second
				// The no-argument Handler binds to the Looper of the thread that created it, so
				// handleMessage runs on the main thread even though this send happens on the
				// worker.
				mHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StartPost();
        }

    };

	/**
	 * Row clicks pass the position, which ShowLocationDetail resolves through OnListPK.
	 */
	public AdapterView.OnItemClickListener ListClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ShowLocationDetail(position);
		}
	};
	
	
	
	/**
	 * Handles replies for both request pages. PostStatus becomes 2, so onResume stops prompting or
	 * polling. A reply is parsed only when the result code is "PostOK". SessionFlag "T" is
	 * required, or the session timeout handler runs. StatusCode 1 means success, and any other
	 * value shows the error dialog.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				PostStatus = 2;
				LoadingDialog.dismiss(); //關閉加載中對話盒
				String ResponsePage = intent.getStringExtra("Request_Page"); //取得傳回之Page
				String Message = intent.getStringExtra ("Http_Result");
				String ResultFlag =  intent.getStringExtra ("Http_Result_Code");
				if (ResultFlag.equals("PostOK")){
					System.out.println("Recv:"+ResponsePage + " - " + Message);
					if (ResponsePage.equals("UserGetLocationArea")){
						
						JSONObject Object = new JSONObject(Message);
						
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object.optInt("StatusCode");
						
						if(SessionFlag.equals("T")){
							if(StatusCode == 1){
								// Clearing first keeps a later reply from appending to an earlier
								// one.
								ClearList();
								JSONArray jsonarr = Object.getJSONArray("LocationAreaArr"); 
								for(int i = 0;i<jsonarr.length();i++){
									JSONObject obj = jsonarr.getJSONObject(i);
									String AreaCode = obj.optString("AreaCode");
									String City = obj.optString("City");
									String Area = obj.optString("Area");
									String LocationPK = obj.optString("LocationPK");
									String LocationName = obj.optString("LocationName");
									int EmptySpotNum = obj.optInt("EmptySpotNum");
									String Addr = obj.optString("Addr");
									double Longitude = obj.optDouble("Longitude");
									double Latitude = obj.optDouble("Latitude");
									String EnableParkingDiscount = obj.optString("EnableParkingDiscount");
									String EnableFindCar = obj.optString("EnableFindCar");
									String Enablee7Box = obj.optString("Enablee7Box");
									
									HashMap<String,String> AreaCodeMap = new HashMap<String,String>();
									HashMap<String,HashMap<String,String>> CityAreaCodeMap = new HashMap<String,HashMap<String,String>>();
									AreaCodeMap.put(Area, AreaCode);
									CityAreaCodeMap.put(City,AreaCodeMap);
									// HashMap equality compares contents, so the same city, area
									// and code seen again is not added. Example: two lots in the
									// same area add one entry.
									if(!CityAreaCodeList.contains(CityAreaCodeMap))
										CityAreaCodeList.add(CityAreaCodeMap);
									// Each lot is appended to every parallel list at the same
									// index.
									LocationAreaCodeList.add(AreaCode);
									LocationPKList.add(LocationPK);
									LocationNameList.add(LocationName);
									EmptySpotNumList.add(EmptySpotNum);
									AddrList.add(Addr);
									LongitudeList.add(Longitude);
									LatitudeList.add(Latitude);
									EnableParkingDiscountList.add(EnableParkingDiscount);
									EnableFindCarList.add(EnableFindCar);
									Enablee7BoxList.add(Enablee7Box);
								}
								// Uses whatever city filter is currently in txt_City.
								ListSet();
							}else{
								DialogError(StatusCode);
							}
						}else{
							Functions.SessionTimeOut(ActParkingLocation.this);
						}
						
						System.out.println("SessionMessage:" + SessionMessage + ";" + 
								"SessionFlag:" + SessionFlag + ";" + 
								"SessionMsg:" + SessionMsg + ";" + 
								"Flag:" + Flag);
					}else if (ResponsePage.equals("UserGetPrefectureLocation")){
						
						// Parsed exactly like the area reply, including the clear and rebuild.
						JSONObject Object = new JSONObject(Message);
						
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object.optInt("StatusCode");
						
						if(SessionFlag.equals("T")){
							if(StatusCode == 1){
								ClearList();
								JSONArray jsonarr = Object.getJSONArray("LocationAreaArr"); 
								for(int i = 0;i<jsonarr.length();i++){
									JSONObject obj = jsonarr.getJSONObject(i);
									String AreaCode = obj.optString("AreaCode");
									String City = obj.optString("City");
									String Area = obj.optString("Area");
									String LocationPK = obj.optString("LocationPK");
									String LocationName = obj.optString("LocationName");
									int EmptySpotNum = obj.optInt("EmptySpotNum");
									String Addr = obj.optString("Addr");
									double Longitude = obj.optDouble("Longitude");
									double Latitude = obj.optDouble("Latitude");
									String EnableParkingDiscount = obj.optString("EnableParkingDiscount");
									String EnableFindCar = obj.optString("EnableFindCar");
									String Enablee7Box = obj.optString("Enablee7Box");
									
									HashMap<String,String> AreaCodeMap = new HashMap<String,String>();
									HashMap<String,HashMap<String,String>> CityAreaCodeMap = new HashMap<String,HashMap<String,String>>();
									AreaCodeMap.put(Area, AreaCode);
									CityAreaCodeMap.put(City,AreaCodeMap);
									if(!CityAreaCodeList.contains(CityAreaCodeMap))
										CityAreaCodeList.add(CityAreaCodeMap);
									LocationAreaCodeList.add(AreaCode);
									LocationPKList.add(LocationPK);
									LocationNameList.add(LocationName);
									EmptySpotNumList.add(EmptySpotNum);
									AddrList.add(Addr);
									LongitudeList.add(Longitude);
									LatitudeList.add(Latitude);
									EnableParkingDiscountList.add(EnableParkingDiscount);
									EnableFindCarList.add(EnableFindCar);
									Enablee7BoxList.add(Enablee7Box);
								}
								ListSet();
							}else{
								DialogError(StatusCode);
							}
						}else{
							Functions.SessionTimeOut(ActParkingLocation.this);
						}
						
						System.out.println("SessionMessage:" + SessionMessage + ";" + 
								"SessionFlag:" + SessionFlag + ";" + 
								"SessionMsg:" + SessionMsg + ";" + 
								"Flag:" + Flag);
					}
				}else{
					// Any result code other than "PostOK" is reported as a network problem.
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage + " - " + ResultFlag);
				}
			} catch (Exception e) {
				// Any exception, including JSON parsing failures, ends here and shows the
				// maintenance toast.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
			}
		}
	}
   
}
