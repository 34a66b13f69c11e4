/*
 * Shows the local areas (場區) fetched from a server as a list ordered by distance from the device,
 * with a filter by city. onCreate registers a broadcast receiver. SetLocationManager then tries a
 * last-known fix; if there is none, it either starts GetLocationThread, whose LocationHandler
 * sends the request, or asks the user to open location settings, and onResume resumes the flow on
 * return. GetPrefectureListAreaPost hands the request to HTTPIntentService, and MessageReceiver
 * parses the reply into parallel lists that share one index per area. DownLoadIcon stores icons on
 * external storage, and ListSet filters, sorts and binds the rows, keeping OnListPK in row order
 * for ShowPrefectureDetail.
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
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActPrefecture extends Activity {
	
	/**
	 * Overwritten by every BitmapResize call, so it only holds the factor of the last icon scaled.
	 */
	private float ScaleRate;															// 圖片縮放比例
	
	private Functions fun;

	private double lng;																	// 目前所在經度
	private double lat;																	// 目前所在緯度
	
	private String DeviceID;															// 裝置ID
	private String Session;																// 登入後取得到session
	
	/**
	 * Rebuilt on each onCityChoose. CitySet indexes it with the picked row, so it must hold
	 * exactly the items the dialog showed.
	 */
	private String[] CityChoose;														// 顯示縣市的選項
	private TextView txt_City;															// 顯示目前場區所在的縣市
	private TextView txt_title;															// 標題
	private ListView list_Prefecture;													// 顯示場區清單
	
	/**
	 * Each entry is a one-key map City -> {Area -> AreaCode} built from one server record.
	 * onCityChoose reads city names from here, and ListSet's city filter reads area codes from
	 * here.
	 */
	private ArrayList<HashMap<String, HashMap<String, String>>> CityAreaCodeList = new ArrayList<HashMap<String, HashMap<String, String>>>();		// 縣市 鄉鎮地區代碼清單
	/**
	 * This list and the PK, name, longitude, latitude, address, Icon and IconUrl lists below are
	 * filled together in MessageReceiver, one element per server record, so index i in each
	 * describes the same area.
	 */
	private ArrayList<String> PrefectureAreaCodeList = 	new ArrayList<String>();		// 場區 鄉鎮地區代碼清單
	private ArrayList<String> PrefecturePKList = 		new ArrayList<String>();		// 場區 主key 清單
	private ArrayList<String> PrefectureNameList = 		new ArrayList<String>();		// 場區名稱 清單
	private ArrayList<Double> LongitudeList = 			new ArrayList<Double>();		// 場區 WGS84 經度 清單
	private ArrayList<Double> LatitudeList = 			new ArrayList<Double>();		// 場區 WGS84 緯度 清單
	private ArrayList<String>			     AddrList = 			new ArrayList<String>();		// 場區地址 清單
	private ArrayList<String>				IconList = 	new ArrayList<String>();				// Icon清單
	private ArrayList<String>			IconUrlList = 	new ArrayList<String>();				// IconUrl清單
	
	/**
	 * PKs of the rows bound to list_Prefecture, in displayed order after sorting; a clicked row
	 * position indexes this list.
	 */
	private ArrayList<String> OnListPK = 				new ArrayList<String>();		// 顯示在清單上的PK
	
	ProgressDialog LoadingDialog;														// LoadingDialog
	
	private LocationManager locationManager;
	/**
	 * Set to true by locate and never reset, so once a fix is read, lat and lng keep the latest
	 * one. It is also written from GetLocationThread.
	 */
	private boolean isGetLocation = false;												// 是否取得地理位置
	/**
	 * 0 before any decision, 1 once the thread was started or the user chose to open settings, -1
	 * when the user declined. onResume only restarts the flow at 1.
	 */
	private int isEnableLocation = 0;													// 是否已開啟過GPS定位設定
	/**
	 * 0 before any request, 1 while one is being sent, 2 after a broadcast reply arrives. onResume
	 * only acts while it is 0.
	 */
	private int PostStatus = 0;

	private LocationListener ll_Location;														// 取得定位的listener
	/**
	 * Created once in onCreate. A Thread can be started only once, which is why onResume checks
	 * for State.NEW before starting it.
	 */
	private Thread thread;																// 定位的取得執行緒
	
	// 接收廣播的Receiver
	private MessageReceiver receiver;													// 接收廣播的receiver

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);									// 不顯示程式標題列
		setContentView(R.layout.act_prefecture);										// 秀出畫面
		
		// 建立廣播接收
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");		// 廣播接收的filter
		filter.addCategory("android.intent.category.DEFAULT");							// 廣播接收的filter
		receiver = new MessageReceiver();												// 廣播接收
		// From API 33 the receiver is registered as not exported, so only this app's broadcasts
		// reach it. Older versions instead require senders to hold Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);												// 向系統註冊廣播接收

		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);			// 取得記錄設定的SharedPreferences

		// 取得所儲存的登入情況
		Session = 	Pref.getString("Session", "");										// 取得儲存的session
		DeviceID = 	Pref.getString("DeviceID","");										// 取得儲存的DeviceID
		
		fun = new Functions(this);
		
		FindView();																		// 取得頁面物件
		
		// 標題 - 目前選擇的縣市 (預設全部)
		txt_title.setText("在地專區" + " - " + "全部");

		Bundle bundle = getIntent().getExtras();										// 接收上一頁傳到這頁所傳過來的資料
		Functions.VisitAct(this.getClass(), bundle);									// function 動作
		
		// Must exist before SetLocationManager, which may start it right away.
		thread = new GetLocationThread();												// 讓程式最多等待GPS取得經緯度的時間

		// Set LocationManager
		if(isEnableLocation == 0){
			// isEnableLocation still holds its initial 0 on creation, so the location flow always
			// starts here.
			SetLocationManager();														// 設定取得經緯度的LocationManager
		}
		
	}

	/**
	 * setLocationManager : 設定GPS GSM定位設定
	 */
	private void SetLocationManager(){
		
		// google的LocationManager
		locationManager =  (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// 讓程式一開始進來一定要取得一次經緯度
		locate();
		
		// Waiting is only needed when no last-known fix exists. With providers on, the thread
		// polls for a fix; otherwise the user is asked to enable them, and the request is sent
		// later from the dialog or from onResume.
		if(isGetLocation == false){
			
			if(Functions.CheckLocationAvailable(locationManager) == true){					// 如果wifi或gps均有開
				
				isEnableLocation = 1;														// 將狀態改為已設定取得經緯度
				thread.start();																// 開始取得經緯度的執行緒
				
			} else{
				
				DialogOpenGPS();															// 詢問使用者是否要開設定頁面
				
			}
			
		} else{
			
			// 直接取場區列表
			GetPrefectureListAreaPost();
			
		}
		
	}

	/**
	 * ----------- GetPrefectureListAreaPost過程中組合Alert用通用function ------------
	 */
	
	/**
	 * dialogOpenGPS : 詢問是否要開設定
	 */
	private void DialogOpenGPS(){
		 // The dialog is not cancelable, so one of its two buttons decides the flow. Opening
		 // settings leaves the request to onResume for when the user returns. Cancelling sends it
		 // at once without a location, so ListSet sorts by distance from its fixed reference point
		 // and shows no distance text.
		 AlertDialog.Builder builder = new AlertDialog.Builder(ActPrefecture.this);
		 
			builder.setTitle("系統提示");
			builder.setMessage("為提供更多在地資訊,我們需要您的位置資訊,目前e7.NET無法取得您的位置資訊,您要前往設定頁面嗎?");
			
			// 鎖住返回鍵
			builder.setCancelable(false);
			
			builder.setNegativeButton("前往設定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Lets onResume, which runs when the settings screen is left, check the
					// providers again and start the location thread.
					isEnableLocation = 1;
					
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
					
				}
			})
			
			.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.dismiss();
						
						isEnableLocation = -1;														// 目前狀態被無法取得經緯度
						
						GetPrefectureListAreaPost();
					}
					
			})
			
			.show();
	}
	
	/**
	 * locate : 將經緯度取得
	 */
	private void locate(){
		
		// locate
		List<String> providers = locationManager.getProviders(true);
		
		Location location = null;
		
		// Each enabled provider is asked in turn, and every non-null fix overwrites lat and lng,
		// so the last provider in the list that has a fix wins. A provider without a fix leaves
		// the earlier values and isGetLocation untouched.
		for(String provider : providers){
			
			location = locationManager.getLastKnownLocation(provider);
			
			if(location != null){
				
				lat = location.getLatitude();
				lng = location.getLongitude();
				
				isGetLocation = true;
			}
			
		}
		
	}

	/**
	 * findView : 取得每個介面的變數
	 */
	private void FindView(){
		list_Prefecture = 	(ListView) 	findViewById(R.id.list_Prefecture);	// 場區列表
		txt_City =	 		(TextView) 	findViewById(R.id.txt_City);		// 縣市鄉鎮地區
		txt_title = 		(TextView) 	findViewById(R.id.txt_title);		// 標題
		
		txt_title.setTextSize(16);
	}
	
	/**
	 * HTTP - GetPrefectureListAreaPost : 送http 取得場區列表
	 */
	private void GetPrefectureListAreaPost(){
		
		// 宣告開始post
		PostStatus = 1;
		
		// 秀出進度廣告
		LoadingDialog = ProgressDialog.show(ActPrefecture.this, "", "請稍後..", true);

		// 填入POST需要的Key
		ArrayList<String> PostKey = new ArrayList<String>();
		// Keys and values are added in the same order, so index i of each list belongs together.
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		
		// 填入相對應的值
		PostData.add(Session);
		PostData.add(DeviceID);

		// 丟給Service進行POST動作，結果由廣播接收器寄回
		Intent intent = new Intent(ActPrefecture.this, HTTPIntentService.class);	// 宣告Service Intent傳入此頁面
		// MessageReceiver only parses replies whose Request_Page equals this name.
		intent.putExtra("Page", "UserGetPrefectureArea");							// 宣告POST URL
		intent.putExtra("PostKey", PostKey);										// 將POST用的Key丟給Service
		intent.putExtra("PostData", PostData);										// 將Post用的資料丟給Service
		// Returns at once. The loading dialog stays up until the receiver, DialogError or ListSet
		// dismisses it.
		ActPrefecture.this.startService(intent);									// 開始執行Service

	}
	
	/**
	 * downLoadIcon : 下載icon
	 */
	private void DownLoadIcon (){
		
		//判斷是否有圖片未下載
		boolean NeedDownloadPic = false;
		// Counts icons that have no file yet. If even one is missing, every URL is passed to
		// DownloadPic, not just the missing ones, and ListSet runs later from the download
		// handler. With none missing, or an empty list, ListSet runs at once.
		int DownLoadCounter = 0;
		
		// 待下載圖片清單
		for(int i=0; i<IconList.size(); i++){
			boolean Exist=CheckPicExist(IconList.get(i));
			if(!Exist){
				DownLoadCounter++;
			}
		}
		
		if(DownLoadCounter>0){
			System.out.println("[Download]"+IconList);
			// Both arrays keep record order, so SavePic can name bitmap i with name i.
			String[] tmpDownload = new String[IconUrlList.size()];
			IconUrlList.toArray(tmpDownload);
			String[] tmpDownloadName = new String[IconList.size()];
			IconList.toArray(tmpDownloadName);
			DownloadPic(tmpDownload, tmpDownloadName);
			NeedDownloadPic = true;
		}
		
		if(NeedDownloadPic == false){
			System.out.println("[Download]No need to download");
			ListSet();
		}
		
	}

	/**
	 * CheckPicExist : 判斷圖片是否存在
	 * @param PicName
	 * @return
	 */
	private boolean CheckPicExist(String PicName){
		// Returns true only when storage is not removed and a file in /ie7/Pic/ has exactly this
		// absolute path. The folder is created if absent, and any exception gives false.
		String extStorageState = Environment.getExternalStorageState(); 
		if(!extStorageState.equals(Environment.MEDIA_REMOVED)) {
			try{
				File SDCardpath = Environment.getExternalStorageDirectory(); 
				String Path= SDCardpath.getAbsolutePath()+"/ie7/Pic/"+PicName;
				File myDataPath =new File( SDCardpath.getAbsolutePath() + "/ie7/Pic/" ); 
				if(!myDataPath.exists()) {
				     myDataPath.mkdirs(); 
				}
				
				File[] FileList = myDataPath.listFiles();
				
				for (int i = 0; i < FileList.length; i++) {
					if(FileList[i].toString().equals(Path)){
						return true;
					}
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return false;
	}

	/**
	 * DownloadPic : 下載圖片
	 */
	private Handler mHandler;	//非同步執行緒
	/**
	 * The handler is created on the calling thread, the main thread here, and given to
	 * fun.handleWebPic. Message 1 saves the pictures and rebuilds the list; any other value does
	 * nothing here.
	 */
	private void DownloadPic(String[] urls, final String[] PicName ){
		//非同步執行序 : 當送出連線後，並收到結果才將圖片放出來
		mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 1: //已收到伺服器回應成功
	                	
	                	SavePic (PicName);
	                	ListSet();
	                	
	                    break;
	            }
	            super.handleMessage(msg);
	        }
	    };
	    
	    fun.handleWebPic(urls, mHandler);
	    
	}

	/**
	 * SavePic : 儲存圖片
	 * @param PicName
	 */
	private void SavePic(String[] PicName){
		
		// Bitmaps from fun.getImg are matched to names by index, so their order must follow the
		// URL array given to handleWebPic. Each file is written as JPEG at quality 90 in its own
		// try, so one failed write does not stop the rest, and the finally closes the stream even
		// when compress throws.
		Bitmap[] bmps = fun.getImg();
			 
		String extStorageState = Environment.getExternalStorageState();
		if(!extStorageState.equals(Environment.MEDIA_REMOVED)) {
		     // 有記憶卡
			 for (int i = 0; i < bmps.length; i++) {
			 	try{
				    File SDCardpath = Environment.getExternalStorageDirectory(); 
				    File f = new File(SDCardpath.getAbsolutePath()+"/ie7/Pic/"+PicName[i]);
			      	FileOutputStream fos = new FileOutputStream(f);  
			     	BufferedOutputStream bos = new BufferedOutputStream(fos);  
			      	try {
			      		bmps[i].compress(Bitmap.CompressFormat.JPEG,90, bos); 
			      		bos.flush(); 
			      	} finally {
			      		bos.close();
			      	}
			 	} catch(Exception e){
			 		e.printStackTrace();
			 	}
			 }
		         
		}
		
	}

	/**
	 * DialogError : 秀出錯誤訊息
	 * @param StatusCode
	 */
	private void DialogError(int StatusCode){
		// 提醒無法取得場區列表
		AlertDialog.Builder builder = new AlertDialog.Builder(ActPrefecture.this);
		builder.setTitle("無法獲得專區列表");
		
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		// 狀況不同，顯示的訊息也不同
		switch(StatusCode){
		
			// -1 and -2 share the system-error text; every other code reaches the default message.
			case -1:
			case -2:
			
					builder.setMessage("系統錯誤,請稍後再試!");
			
					break;
					
			default:
			
					builder.setMessage("目前無開放中之在地專區!");
	
		}
				
		builder.setPositiveButton("確認", null).show();
		
		// 解除loading廣告
		if(LoadingDialog != null){
			if (LoadingDialog.isShowing()) {
				LoadingDialog.dismiss();
			}
		}
		
	}
	
	/**
	 * ------------------函式區------------------ 
	 */
	
	/**
	 * ListSet : 欲顯示在清單上的場區
	 */
	private void ListSet(){
		
		// Clearing the adapter first means an empty result shows an empty list rather than stale
		// rows.
		list_Prefecture.setAdapter(null);
		
		// The city filter is read back from txt_City, which CitySet updates before calling here.
		String CityStr = txt_City.getText().toString();
		String AreaStr = "全部";
		
		OnListPK.clear();
		
		// These OnList lists grow in step, one element per row, and the sort below swaps them
		// together so row i stays consistent.
		ArrayList<String> OnListTitle = new ArrayList<String>();
		ArrayList<String> OnListContent = new ArrayList<String>();
		ArrayList<Double> OnListDistance = new ArrayList<Double>();
		ArrayList<String> OnListOther1 = new ArrayList<String>();
		ArrayList<String> OnListOther2 = new ArrayList<String>();
		
		// 如果有兩個以上的場區,且無法取得經緯度的狀況下
		if(PrefecturePKList.size() > 1 && isGetLocation == false){
			
			Toast.makeText(getApplicationContext(), "由於無法取得您的位置資訊,系統將以預設順序排列專區列表!", Toast.LENGTH_LONG).show();
			
		}
		
		for(int i=0; i<PrefecturePKList.size(); i++){
			
			// 用來存放距離以及轉換後的文字距離
			double Dis;
			String DisStr;

			// 假如有取得經緯度的話，抓取當前位置與場區位置的距離
			if(isGetLocation == true){
				
				// Both points are passed longitude first, then latitude, the same order used on
				// the fallback call below.
				Dis = Functions.CalDistance(lng, lat, LongitudeList.get(i), LatitudeList.get(i)); 
				
				DisStr = Functions.DistanceText(Dis);
			} else{
				
				// 假如沒有辦法取到經緯度，以預設的經緯度來進行距離計算
				Dis = Functions.CalDistance(121.5156057, 25.0679317, LongitudeList.get(i), LatitudeList.get(i)); 
				
				// Without a fix, rows are still sorted by distance from the fixed reference point
				// above, but no distance text is shown.
				DisStr = "";
				
			}
			
			/*****
			 * CityStr 縣市名稱
			 * AreaStr 鄉鎮名稱
			 *****/
			// 縣市跟鄉鎮都沒有選
			if(CityStr.equals("全部")){
					
				// With 全部 chosen, every area is listed.
				OnListTitle.add(PrefectureNameList.get(i));
				OnListContent.add(AddrList.get(i));
				OnListDistance.add(Dis);
				OnListOther1.add(DisStr);
				OnListOther2.add("");
				OnListPK.add(PrefecturePKList.get(i));
					
			// 有選縣市，但沒有選鄉鎮
			} else if(AreaStr.equals("全部")){
					
				// Every CityAreaCodeList entry keyed by the chosen city is checked. The area is
				// listed when that entry's inner map contains this area's code.
				for(int j=0; j < CityAreaCodeList.size(); j++){
						
						if(CityAreaCodeList.get(j).containsKey(CityStr)){
								
								if(CityAreaCodeList.get(j).get(CityStr).containsValue(PrefectureAreaCodeList.get(i))){
									// AreaCode相符
								
									OnListTitle.add(PrefectureNameList.get(i));
									OnListContent.add(AddrList.get(i));
									OnListDistance.add(Dis);
									OnListOther1.add(DisStr);
									OnListOther2.add("");
									OnListPK.add(PrefecturePKList.get(i));
									
								}
						}
				}
				
			// 有選縣市跟鄉鎮
			} else{
					
				for(int j=0; j < CityAreaCodeList.size(); j++){
						
					// 有沒有選縣市
					if(CityAreaCodeList.get(j).containsKey(CityStr)){
							
						// 有沒有選鄉鎮
						if(PrefectureAreaCodeList.get(i).equals(CityAreaCodeList.get(j).get(CityStr).get(AreaStr))){
										
										OnListTitle.add(PrefectureNameList.get(i));
										OnListContent.add(AddrList.get(i));
										OnListDistance.add(Dis);
										OnListOther1.add(DisStr);
										OnListOther2.add("");
										OnListPK.add(PrefecturePKList.get(i));
										
						}
							
					}
						
				}
					
			}
			
		}
		
		// 依距離排序
		boolean swapped = true;
		// Bubble sort on distance: after pass c the c largest values sit at the end, so each pass
		// scans one pair less, and the loop stops after a pass with no swap. Example [3, 1, 2]:
		// pass 1 gives [1, 3, 2], then [1, 2, 3]; pass 2 compares only 1 and 2, swaps nothing and
		// ends. Equal distances are never swapped, so they keep their order, and an empty or
		// one-row list ends after one pass.
		int c = 0;

		while(swapped == true) {
		       swapped = false;
		       c ++;
		       for(int i = 0; i < OnListDistance.size() - c; i ++) {
		            if(OnListDistance.get(i) > OnListDistance.get(i + 1)) {
		            	
		            	// OnListDistance更換位置
		                double tmpDis = OnListDistance.get(i);
		                // Every parallel list gets the same swap, keeping each row's title,
		                // address, distance text and PK together.
		                OnListDistance.set(i, OnListDistance.get(i + 1));
		                OnListDistance.set(i+1, tmpDis);
		                
		                // OnListPK更換位置
		                String tmpPK = OnListPK.get(i);
		                OnListPK.set(i, OnListPK.get(i + 1));
		                OnListPK.set(i + 1, tmpPK);
		                
		                // OnListTitle更換位置
		                String tmpTitle = OnListTitle.get(i);
		                OnListTitle.set(i, OnListTitle.get(i + 1));
		                OnListTitle.set(i + 1, tmpTitle);
		                
		                // OnListContent更換位置
		                String tmpContent = OnListContent.get(i);
		                OnListContent.set(i, OnListContent.get(i + 1));
		                OnListContent.set(i + 1, tmpContent);
		                
		                // OnListOther1更換位置
		                String tmpOther1 = OnListOther1.get(i);
		                OnListOther1.set(i, OnListOther1.get(i + 1));
		                OnListOther1.set(i + 1, tmpOther1);
		                
		                // OnListOther2更換位置
		                String tmpOther2 = OnListOther2.get(i);
		                OnListOther2.set(i, OnListOther2.get(i + 1));
		                OnListOther2.set(i + 1, tmpOther2);
		                
		                swapped = true;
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

			
			// 取得要秀出來場區的客製化Icon
			ArrayList<String> ShowIconList = new ArrayList<String>();
			
			// Icons are looked up by PK because sorted rows no longer share indexes with IconList;
			// indexOf returns the first area with that PK.
			for(int i=0; i<OnListPK.size(); i++){
				int index = PrefecturePKList.indexOf(OnListPK.get(i));
				
				if(index != -1){
					// Icon
					ShowIconList.add(IconList.get(index));
				}
			}
			
			// When storage is present, ReadPic yields one bitmap per name, so row i gets icon i.
			Bitmap[] OnListPicArr = new Bitmap[OnListPK.size()];
			
			ArrayList<Bitmap> ShowIconBitmapList = ReadPic(ShowIconList);
			
			// Icon set
			for(int i = 0; i < OnListPicArr.length; i++){
				OnListPicArr[i] = ShowIconBitmapList.get(i);
			}
			
			// The five arrays go to the adapter row by row, and the click listener relies on
			// OnListPK having that same order.
			ListAdapter adp = new AdapterPicListviewNoSpanned(ActPrefecture.this, Title, Content, OnListPicArr, Other1Arr, Other2Arr);
			list_Prefecture.setAdapter(adp);
			list_Prefecture.setOnItemClickListener(ListClickListener);
			
		} else{
			list_Prefecture.setAdapter(null);
		}
		
		// 解除loading正在取資料廣告
		if(LoadingDialog != null){
			if (LoadingDialog.isShowing()) {
				LoadingDialog.dismiss();
			}
		}
		
	}

	/**
	 * readPic : 讀圖
	 * @param NameList 	所要顯示圖片的名稱
	 * @return b		回傳圖片
	 */
	private ArrayList<Bitmap> ReadPic(ArrayList<String> NameList) {
		// Returns an empty list when storage is removed; after an exception it returns whatever
		// was gathered so far.
		ArrayList<Bitmap>b=new ArrayList<Bitmap>();
		
		ArrayList<String> PathList = new ArrayList<String>();
		
		boolean isRemoved = Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED);
		try {
			
			// Empty branch: with storage removed, nothing is read.
			if(isRemoved);
			else{
			
				 File SDCardpath = Environment.getExternalStorageDirectory(); 
				 	
				 // 資料存放路徑
				 File myDataPath =new File( SDCardpath.getAbsolutePath() + "/ie7/Pic/" ); 
				 if(!myDataPath.exists()) {
				     myDataPath.mkdirs(); 
				 }
				 
				 // Read once and reused for every name. If listFiles gives null, the inner loop is
				 // skipped and each name falls back to the missing-picture icon.
				 File[] FileList = myDataPath.listFiles();
				 
				 // 記錄圖片的完整路徑
				 for (int i = 0; i < NameList.size(); i++) {	 
					 String Path= SDCardpath.getAbsolutePath()+"/ie7/Pic/" + NameList.get(i);
					 PathList.add(Path);
				 }
				 
				 // 將圖片路徑秀出
				 for (int i = 0; i < PathList.size(); i++) {
					 // At most one file can equal the path, so b grows by at most one per name.
					 // That lets the check below tell whether name i was found.
					 for(int j = 0; FileList != null && j < FileList.length; j++){
						 if(PathList.get(i).equals(FileList[j].toString())){
							 Bitmap pic = BitmapFactory.decodeFile(FileList[j].toString());
							 if(pic != null) b.add(BitmapResize(pic));
						 }
					 }
					 // a name with no file, or whose file is no picture, gets the picture shown for one that could not be downloaded, so each row keeps its own icon
					 if(b.size() == i) b.add(BitmapResize(BitmapFactory.decodeResource(getResources(), R.drawable.couponlost)));
				 }
				 
			}
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return b;
		
	}
	
	/**
	 * ----------- ListOnClick : 點選該場區的function ------------
	 */
	public AdapterView.OnItemClickListener ListClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			ShowPrefectureDetail(position);
			
		}
		
	};
	
	/**
	 * ShowPrefectureDetail : 秀出選定場區詳細內容頁面
	 * @param position 選定場區在顯示清單的位置
	 */
	private void ShowPrefectureDetail(int position){
		
		// 將顯示清單位子轉換成正式資料清單位子
		String SelectedPK = OnListPK.get(position);
		// position is a displayed row, so it indexes OnListPK. The PK then leads back to the
		// area's index in the full lists.
		int index = PrefecturePKList.indexOf(SelectedPK);
		
		if(index != -1){
			
			// 將場區主key資料傳到下一頁
			Intent intent = new Intent();
		
			intent.setClass(this, ActPrefectureDetail.class);							// 跳往場區詳細內容頁面
		
			Bundle bundle = new Bundle();
			bundle.putString("FromAct", "ActPrefecture");								// 記錄從哪一頁傳過來
			bundle.putString("PrefecturePK", PrefecturePKList.get(index));				// 記錄場區主key
		
			intent.putExtras(bundle);													// 開始傳遞資料到下一頁
			startActivity(intent);														// 開始跳到下一頁
			
			// This screen is closed, so leaving the detail page does not return to this instance.
			finish();																	// 將目前頁面關閉
		}
		
	}
	
	/**
	 * ---------- 每次取得場區列表前，都要先清理前次資料 ---------------
	 */
	private void ClearList(){
		// Runs before each successful reply is loaded, so records from an earlier reply never mix
		// with new ones. All parallel lists must be emptied together or their indexes drift apart.
		CityAreaCodeList.clear();
		PrefectureAreaCodeList.clear();
		PrefecturePKList.clear();
		PrefectureNameList.clear();
		AddrList.clear();
		LongitudeList.clear();
		LatitudeList.clear();
		OnListPK.clear();
		
		IconList.clear();
		IconUrlList.clear();
	}
	
	/**
	 * --------- onCityChoose : 點縣市按鈕後跳出 縣市鄉鎮地區 選拉單 --------------
	 * @param v
	 */
	public void onCityChoose(View v) {
		
		ArrayList<String> CityChooseList = new ArrayList<String>();

		// 全部 is item 0, which makes ListSet show every area.
		CityChooseList.add("全部");
		
		for(int i=0; i<CityAreaCodeList.size(); i++){
			// Each entry has one key, so keySet().toString() gives that city in square brackets,
			// and the brackets are stripped. A city already added is skipped, since several areas
			// of one city make separate entries.
			String AddCity = CityAreaCodeList.get(i).keySet().toString().replace("[", "").replace("]", "");
			
			if(CityChooseList.contains(AddCity) == false){
				CityChooseList.add(AddCity);
			}
		}
		
		CityChoose = new String[CityChooseList.size()];
		
		// 將縣市名稱丟到array裡
		CityChooseList.toArray(CityChoose);
		
		// 秀出選單
		new AlertDialog.Builder(this)
		.setTitle("請選擇縣市")
		.setItems(CityChoose, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// 選完縣市後要做的事
				CitySet(which);
				
			}
			
		})
		.setNegativeButton("取消", null)
		.show();

	}

	/**
	 * CitySet：選了縣市後要做的事
	 * @param which	縣市的Item代號
	 */
	private void CitySet(int which){
		
		// ListSet reads its filter back from txt_City, so the text must be set before the list is
		// rebuilt.
		txt_City.setText(CityChoose[which]);
		txt_title.setText("在地專區" + " - " + CityChoose[which] );
		
		// 選完之後才設定清單
		ListSet();
		
	}

	/**
	 * BitmapResize : 將bitmap進行縮放的動作
	 * @param bitmap 要進行縮放的Bitmap圖片
	 * @return 縮放後的Bitmap
	 */
	private Bitmap BitmapResize(Bitmap bitmap){
		
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		// Width is scaled to 30% of the screen width and height by the same factor. On a
		// 1080-pixel-wide screen, a 200-pixel icon gets 324 / 200 = 1.62, giving 324 pixels
		// across.
		float DMwidth = dm.widthPixels;
		// 等比例縮放至螢幕的30%
		ScaleRate = (DMwidth * 0.3f) / bitmap.getWidth();
		
		Matrix matrix = new Matrix();
			
		matrix.postScale(ScaleRate, ScaleRate);
			
		// The last argument turns on filtering for smoother scaling.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
	}
	/**
	 * ----- 更換頁面的function -------------------------------
	 */
	
	/**
	 * onBack : 回上一頁 Btn
	 * @param v
	 */
	public void onBack(View v) {
		onBackPressed();
	}
	
	/**
	 * onBackPressed : 回上一頁的fnction
	 */
	@Override
	public void onBackPressed(){
		// Instead of the system back stack, this goes to the activity and extras that Functions
		// reports as last visited, then closes this screen.
		Intent intent = new Intent();
		
		intent.setClass(this, Functions.GetLastAct());			// 跳回上一頁
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);								// 傳遞上一頁的資料
		
		startActivity(intent);									// 開始跳回上一頁
		
		finish();
	}
	
	/**
	 * ----- 監聽、接收google的function ------
	 */
	
	/**
	 * 取得GPS經緯度的執行緒
	 *
	 */
	class GetLocationThread extends Thread{
		
		@Override
		public void run(){
			super.run();
			
			try{
				
				// Polls locate up to 10 times, 50 ms apart, about half a second in all. what
				// becomes 1 when a fix appears and stays 0 otherwise. Either way one message goes
				// to LocationHandler, so the request is sent even with no fix.
				Message msg = new Message();
				msg.what = 0;
				int Counter = 0;
				
				//測試是否能取得經緯度
				do {
					// An interrupt from onDestroy lands in this sleep; the exception skips the
					// message, so no request is sent for a destroyed screen.
					Thread.sleep(50);
					Counter++;
					
					locate();
					
					if(isGetLocation == true){
						msg.what = 1;
						break;
					}
					
				} while (Counter < 10);	// do
				
				//取得經緯度回報給Handler
				LocationHandler.sendMessage(msg);
				
			} catch(Exception e){
				e.printStackTrace();
			}
			
		}	// run
		
	}	// 執行緒
	
	/**
	 * 寄送場區列表POST
	 */
	private Handler LocationHandler = new Handler(){	// 定位執行緒結束的回報
		
		// Created with the activity on the main thread, so the request and its loading dialog
		// start there even though the message comes from the background thread. msg.what is not
		// read.
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			// 取得場區列表 flow
			GetPrefectureListAreaPost();

		}
	};
	
	/**
	 * 廣播接收器
	 * 			廣播內容
	 * 			UserGetPrefectureArea	:	取得場區列表的收訊
	 * 
	 */
	public class MessageReceiver extends BroadcastReceiver {
		
		/**
		 * onReceive : 進入廣播接受的function
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// PostStatus becomes 2 on any reply, so onResume no longer restarts the flow.
			try {
				
				// 先預設PostStatus , 2 : 完成動作,可進行下一次Post
				PostStatus = 2;
				
				// If Http_Result_Code is missing, the equals call below throws, which lands in the
				// catch and shows the maintenance toast.
				String ResponsePage = intent.getStringExtra("Request_Page");			// 宣告取得從廣播來的頁面
				String Message = intent.getStringExtra("Http_Result");					// 宣告取得從廣播來的Message
				String ResultFlag = intent.getStringExtra("Http_Result_Code");			// 宣告取得從廣播來的 Http發送的狀態
				
				/**
				 *  ResultFlag -	PostOK		:	Post成功,待解析
				 */
				
				/*----- ResultFlag : post成功 -----*/
				if (ResultFlag.equals("PostOK")){
					
					System.out.println("Recv:" + ResponsePage + " - " + Message);
					
					/*----- HTTP response page : 取得場區列表 -----*/
					if (ResponsePage.equals("UserGetPrefectureArea")) {
						// Parse errors, such as a missing PrefectureArr array below, fall to the
						// catch, which dismisses the loading dialog and shows the maintenance
						// toast.
						JSONObject Object = new JSONObject(Message);
						
						/**
						 * 		SessionFlag -	T				:	True
						 * 
						 * 		StatusCode	-	1				:	成功
						 * 					-1,-2			:	系統錯誤
						 */
						
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						// optInt gives 0 when StatusCode is absent, and DialogError reports that
						// as no open areas.
						int StatusCode = Object.optInt("StatusCode");
						
						// 檢查session是否正常
						if(SessionFlag.equals("T")){
						
							/***** 做正確的動作 *****/
							// => 場區列表
							if (StatusCode == 1){
								
								// 先清空之前抓到的場區列表
								ClearList();
								
								JSONArray jsonarr = Object.getJSONArray("PrefectureArr");
								
								for(int i=0; i<jsonarr.length(); i++){
									JSONObject obj = jsonarr.getJSONObject(i);

									String AreaCode = obj.optString("AreaCode");						// 鄉鎮地區代碼
									String City = obj.optString("City");								// 縣市名稱
									String Area = obj.optString("Area");								// 鄉鎮名稱
									String PrefecturePK = obj.optString("PrefecturePK");				// 場區主key
									String PrefectureName = obj.optString("PrefectureName");			// 場區名稱
									String Addr = obj.optString("Addr");								// 場區地址
									double Longitude = obj.optDouble("Longitude");						// 場區WGS84經度
									double Latitude = obj.optDouble("Latitude");						// 場區WGS84緯度
									String Icon = obj.optString("Icon");								// Icon
									String IconUrl = obj.optString("IconUrl");							// IconUrl

									// 縣市鄉鎮地區代碼清單
									HashMap<String, String> AreaCodeMap = new HashMap<String, String>();
									// A one-entry map City -> {Area -> AreaCode}. HashMap equality
									// compares contents, so contains skips an entry equal to one
									// from an earlier record, while a same-city record with
									// another area adds a new entry.
									HashMap<String, HashMap<String, String>> CityAreaCodeMap = new HashMap<String, HashMap<String, String>>();
									AreaCodeMap.put(Area, AreaCode);
									CityAreaCodeMap.put(City, AreaCodeMap);
									
									if(CityAreaCodeList.contains(CityAreaCodeMap) == false){
										CityAreaCodeList.add(CityAreaCodeMap);
									}
									
									// 場區鄉鎮地區代碼清單
									PrefectureAreaCodeList.add(AreaCode);
									// 場區主key清單
									PrefecturePKList.add(PrefecturePK);
									// 場區名稱清單
									PrefectureNameList.add(PrefectureName);
									// 場區地址清單
									AddrList.add(Addr);
									// 場區WGS84經度
									LongitudeList.add(Longitude);
									// 場區WGS84緯度
									LatitudeList.add(Latitude);
									// 場區icon
									IconList.add(Icon);
									// 場區iconUrl
									IconUrlList.add("http://app.example/files/" + IconUrl);
									
								} // for
								
								// 開始下載icon
								DownLoadIcon();
								
							} else{
								// 系統錯誤或無場區列表
								DialogError(StatusCode);
							}
							
						} else{
							
							// 解除loading正在查詢廣告
							if(LoadingDialog != null){
								if (LoadingDialog.isShowing()) {
									LoadingDialog.dismiss();
								}
							}
							
							Functions.SessionTimeOut(ActPrefecture.this);						// session失敗
						}
						
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
						
					} // UserGetPrefectureArea
					
				} else{

					// 解除loading廣告
					if(LoadingDialog != null){
						if (LoadingDialog.isShowing()) {
							LoadingDialog.dismiss();
						}
					}
					
					// A failed post leaves the earlier lists and rows untouched, since ClearList
					// only runs on success.
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
					
				}

			} catch (Exception e) {
				
				// 解除loading廣告
				if(LoadingDialog != null){
					if (LoadingDialog.isShowing()) {
						LoadingDialog.dismiss();
					}
				}
				
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
				
			}
		}

	}

	// 啟動 function
	@Override
	public void onStart() {
		super.onStart();
	}

	// 暫停 function
	@Override
	public synchronized void onPause(){
		super.onPause();
	}
	
	// 恢復 function
	@Override
	public synchronized void onResume(){
		super.onResume();
		
		// Acts only before any request has gone out, and only after the location thread was
		// started or the user chose settings. Returning from settings with providers on starts the
		// thread if it has not started yet; with them still off, the dialog is shown again.
		if(PostStatus == 0){
			if(isEnableLocation == 1){
				
				if(Functions.CheckLocationAvailable(locationManager) == true){	// 有開GPS
					
					if(thread.getState() == Thread.State.NEW){
						thread.start();
					}
					
				} else{
					
					DialogOpenGPS();
					
				}
				
			}
		}
		
	}
	
	// 重新啟動 function
	@Override
	protected void onRestart() {
		super.onRestart();

	}
	
	// 停止 function
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	// 結束activity onDestroy()
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 取消接收廣播
		if (receiver != null) {
			unregisterReceiver(receiver);							// 取消接收廣播
		}
		
		// An alive location thread is interrupted so it stops polling and sends no request.
		if(thread.isAlive()){
			thread.interrupt();
		}
	
		
	}

}
