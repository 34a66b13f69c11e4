/*
 * Shows the detail screen for one attraction. Once the window first gains focus, it posts the
 * session, device ID and the attraction key from the launching intent to HTTPIntentService. The
 * reply comes back as a broadcast to MessageReceiver, which parses the JSON into fields and
 * parallel lists. It then fills a row of pictures, downloading any missing ones into the /ie7/Pic/
 * folder on external storage first, and wires four tabs whose fragments get bundles built from
 * those fields. A loading dialog spans the request, and the video button and back navigation use
 * the parsed video lists and the Functions helpers.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActAttractionDetail extends FragmentActivity {
	private LinearLayout ScrollView;
	private TableRow table_Image;
	private ImageButton btn_Video;
	/**
	 * Picture file names from the reply; AttractionPicUrlList holds the download URL for the same
	 * index, since both are filled in one loop.
	 */
	private ArrayList<String> AttractionPicList=new ArrayList<String>();
	private ArrayList<String> AttractionPicUrlList=new ArrayList<String>();
	private ArrayList<String> LocationPKList = new ArrayList<String>();
	private ArrayList<String> LocationNameList = new ArrayList<String>();
	private ArrayList<String> ShopPKList = new ArrayList<String>();
	private ArrayList<String> ShopNameList = new ArrayList<String>();
	
	private TextView txt_AttractionName;
	private TextView txt_title;
	private String AttractionPK,Session,DeviceID;
	private String AttractionName,Addr,Content,About,GuideAvailable,Website,Tel;
	private int LocationNum,ShopNum;
	private double Longitude,Latitude;
	private Handler mHandler;
	private MessageReceiver receiver;
	
	/**
	 * Video count reported by the server; onVideo uses it to choose between playing directly and
	 * showing a chooser.
	 */
	private int VideoNum=0;
	private ArrayList<String> VideoUrlList=new ArrayList<String>();
	private ArrayList<String> VideoNameList=new ArrayList<String>();
	
	private FragmentTabHost tabHost;
	private Functions fun;
	ProgressDialog LoadingDialog;
	/**
	 * Makes sure the info request is sent at most once per activity instance; it is set both when
	 * the request starts and when any reply arrives.
	 */
	private boolean isLoaded=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_attraction_detail);
		/*----------------register--------------------*/
		IntentFilter filter=new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver=new MessageReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		
		fun=new Functions(this);
		FindView();
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec("Content").setIndicator("景點介紹",this.getResources().getDrawable(android.R.drawable.ic_dialog_info)),FragContent.class, null);
        tabHost.addTab(tabHost.newTabSpec("About").setIndicator("營業資訊",this.getResources().getDrawable(android.R.drawable.ic_dialog_info)),FragAbout.class, null);
        tabHost.addTab(tabHost.newTabSpec("Shop").setIndicator("附近商店",this.getResources().getDrawable(android.R.drawable.ic_dialog_info)),FragShopList.class, null);
        tabHost.addTab(tabHost.newTabSpec("Location").setIndicator("附近停車場",this.getResources().getDrawable(R.drawable.icon_parking)),FragLocationList.class, null);
		SharedPreferences Pref=getSharedPreferences("Preferences.pref",MODE_PRIVATE);
		Session=Pref.getString("Session", "");
		DeviceID=Pref.getString("DeviceID", "");
		Bundle bundle=getIntent().getExtras();
		Functions.VisitAct(this.getClass(), bundle);
		if(bundle!=null){
			// If the intent has no extras, AttractionPK stays null and is still posted as the key.
			AttractionPK=bundle.getString("AttractionPK");
		}
	}
	
	/**
	 * The request starts here rather than in onCreate because by first focus the layout has been
	 * measured, so table_Image.getHeight(), which AddImageView scales every picture by, is no
	 * longer zero.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !isLoaded) {
			isLoaded=true;
			GetAttractionPost();
		}
	}
	
	private void AddImageView(LinearLayout layout, Bitmap bm) {
		int LayoutH=table_Image.getHeight();
		// Keeps the bitmap's aspect ratio at the row's height: an 800x600 bitmap in a 300-pixel
		// row gives 400, so the view is 385 wide with a 24-pixel right margin. A bitmap of height
		// zero would divide by zero here.
		int LayoutW=(int)Math.round((double)bm.getWidth()*LayoutH/bm.getHeight());
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutW-15, LayoutH));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); 
        imageView.setImageBitmap(bm);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutW-15, LayoutH);
        layoutParams.setMargins(0, 0, 24, 0);
        layout.addView(imageView, layoutParams); 
	}
	
	private void FindView() {
		txt_AttractionName = (TextView) findViewById(R.id.txt_AttractionName);
		ScrollView = (LinearLayout) findViewById(R.id.ScrollView);
		txt_title = (TextView) findViewById(R.id.txt_title);
		btn_Video = (ImageButton) findViewById(R.id.btn_Video);
		table_Image = (TableRow) findViewById(R.id.table_Image);
	}
	
	private void GetAttractionPost() {
		// Dismissed through DismissLoadingDialog once pictures are drawn, or on a server error,
		// session timeout, network failure or parsing exception.
		LoadingDialog=ProgressDialog.show(this, "", "請稍後..", true);
		// PostKey and PostData are parallel lists, paired by index into the posted form; "Page"
		// names the endpoint, which comes back as Request_Page in the reply.
		ArrayList<String> PostKey=new ArrayList<String>();
		ArrayList<String> PostData=new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("AttractionPK");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(AttractionPK);
	    Intent intent=new Intent(this, HTTPIntentService.class);
	    intent.putExtra("Page", "UserGetAttractionInf");
	    intent.putExtra("PostKey",PostKey);
	    intent.putExtra("PostData",PostData);
	    this.startService(intent);
	}
	
	private void SetPicList() {
		// If even one file is missing, every URL is downloaded again, not only the missing ones:
		// with 3 pictures and 1 missing, all 3 are fetched and saved. With none missing, drawing
		// starts at once.
		boolean NeedDownloadPic=false;
		int DownLoadCounter=0;
		for(int i=0;i<AttractionPicList.size();i++){
			boolean Exist=CheckPicExist(AttractionPicList.get(i));
			if(!Exist){
				DownLoadCounter++;
			}
		}
		if(DownLoadCounter>0){
			System.out.println("[Download]"+AttractionPicList);
			String[] tmpDownload=new String[AttractionPicUrlList.size()]; 
			AttractionPicUrlList.toArray(tmpDownload); 
			String[] tmpDownloadName=new String[AttractionPicList.size()]; 
			AttractionPicList.toArray(tmpDownloadName); 
			DownloadPic(tmpDownload,tmpDownloadName);
			NeedDownloadPic=true;
		}
		if(!NeedDownloadPic){
			System.out.println("[Download]No need to download");
			StartSetPic();
		}
	}

	private void DownloadPic(final String[] urls,final String[] PicName) {
		// Message 1 from handleWebPic means the download finished: the bitmaps are saved under
		// their names first so StartSetPic can then read them back from disk.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					SavePic(PicName);
					StartSetPic();
					break;
				}
				super.handleMessage(msg);
			}
		};
		fun.handleWebPic(urls, mHandler);
	}

	private void StartSetPic() {
		// Reads from the same /ie7/Pic/ folder that CheckPicExist searches and SavePic writes to.
		File SDCardpath = Environment.getExternalStorageDirectory();
		for(int i=0;i<AttractionPicList.size();i++) {
			String Path=SDCardpath.getAbsolutePath() + "/ie7/Pic/" + AttractionPicList.get(i);
			BitMapUtil.Size BitmapSize=BitMapUtil.getBitMapSize(Path);
			int H=BitmapSize.getHeight();
			int W=BitmapSize.getWidth();
			// The bitmap is requested at the file's own measured size, so no downsampling is asked
			// for.
			BitMapUtil.addTask(Path, W, H);
			Bitmap bitmap=BitMapUtil.getBitmap(Path, W, H);
			AddImageView(ScrollView,bitmap);
		}
		// Runs after every picture is added; with an empty picture list the dialog closes right
		// away.
		DismissLoadingDialog();
	}
	
	/**
	 * Returns true only when a listed file's full path string equals the expected one. Creates the
	 * folder if absent and returns false when storage is removed or an exception occurs.
	 */
	private boolean CheckPicExist(String PicName){
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_REMOVED)) {
			try {
				File SDCardpath = Environment.getExternalStorageDirectory();
				String Path=SDCardpath.getAbsolutePath() + "/ie7/Pic/" + PicName;
				File myDataPath = new File(SDCardpath.getAbsolutePath() + "/ie7/Pic/");
				if (!myDataPath.exists()) {
					myDataPath.mkdirs();
				}
				File[] FileList=myDataPath.listFiles();
				for(int i=0;i<FileList.length;i++){
					if(FileList[i].toString().equals(Path)){
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void SavePic(String PicName[]){
		// Bitmap i is written under PicName[i], so the downloaded images must come back in URL
		// order. Each file is JPEG at quality 90, and a failure is only logged before the loop
		// moves on.
		Bitmap[] bmps = fun.getImg();
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_REMOVED)) {
			for(int i=0;i<bmps.length;i++){
				try {
					File SDCardpath = Environment.getExternalStorageDirectory();
					File f = new File(SDCardpath.getAbsolutePath() + "/ie7/Pic/" + PicName[i]);
					FileOutputStream fos = new FileOutputStream(f);					
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					try {
						bmps[i].compress(Bitmap.CompressFormat.JPEG, 90, bos);
						bos.flush();
					} finally {
						// Closing in finally releases the file even when compress or flush throws.
						bos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The Content fragment is added directly because the tab listener fires only on later tab
	 * changes. Each change then builds a new fragment from the current fields, so switching back
	 * always shows fresh arguments.
	 */
	private void ViewSet() {
		txt_AttractionName.setText(AttractionName);
		txt_title.setText(AttractionName);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		FragContent FragContent = new FragContent();
        Bundle bundle = new Bundle();
        bundle.putString("Content", Content);
        FragContent.setArguments(bundle);
		fragmentTransaction.add(R.id.tab, FragContent);
        fragmentTransaction.commit();
        TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle=new Bundle();
                if(tabId.equals("Content")){
                	FragContent FragContent = new FragContent();
                	bundle.putString("Content", Content);
                	FragContent.setArguments(bundle);
                	fragmentTransaction.replace(R.id.tab, FragContent);
                }else if(tabId.equals("About")){
                	FragAbout FragAbout = new FragAbout();
                	bundle.putString("About", About);
                	bundle.putString("Website", Website);
                	bundle.putString("Name", AttractionName);
                	bundle.putString("Addr", Addr);
                	bundle.putDouble("Latitude", Latitude);
                	bundle.putDouble("Longitude", Longitude);
                	bundle.putString("Tel", Tel);
                	bundle.putString("GuideAvailable", GuideAvailable);
                	// Tells FragAbout the destination is an attraction identified by AttractionPK.
                	bundle.putString("DestinationType", "ATTRACTION");
                	bundle.putString("PK", AttractionPK);
                	FragAbout.setArguments(bundle);
                	fragmentTransaction.replace(R.id.tab, FragAbout);
                }else if(tabId.equals("Shop")){
                	FragShopList FragShopList = new FragShopList();
                	bundle.putStringArrayList("ShopPKList", ShopPKList);
                	bundle.putStringArrayList("ShopNameList", ShopNameList);
                	FragShopList.setArguments(bundle);
                	fragmentTransaction.replace(R.id.Layout, FragShopList);
                }else if(tabId.equals("Location")){
                	FragLocationList FragLocationList = new FragLocationList();
                	bundle.putStringArrayList("LocationPKList", LocationPKList);
                	bundle.putStringArrayList("LocationNameList", LocationNameList);
                	FragLocationList.setArguments(bundle);
                	fragmentTransaction.replace(R.id.Layout, FragLocationList);
                }
                fragmentTransaction.commit();
            }
        };
        tabHost.setOnTabChangedListener(tabChangeListener);
	}
	
	private void DialogError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統錯誤");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// -1 and -2 give the generic retry message; any other non-1 code is shown as "no such
		// attraction".
		if(StatusCode==-1||StatusCode==-2){
			builder.setMessage("系統錯誤,請稍後再試!");
		}else{
			builder.setMessage("查無此景點之資訊!");
		}
		builder.setPositiveButton("確認", null).show();
		DismissLoadingDialog();
	}
	
	/**
	 * Emptying every list before parsing keeps a repeated reply from appending duplicates.
	 */
	private void ClearList(){
		AttractionPicList.clear();
		AttractionPicUrlList.clear();
		LocationPKList.clear();
		LocationNameList.clear();
		ShopPKList.clear();
		ShopNameList.clear();
		VideoUrlList.clear();
		VideoNameList.clear();
	}
	
	public class MessageReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			try {
				// Set here as well, so a focus change after any reply never sends the request
				// again.
				isLoaded=true;
				String ResponsePage=intent.getStringExtra("Request_Page");
				String Message=intent.getStringExtra("Http_Result");
				String ResultFlag=intent.getStringExtra("Http_Result_Code");
				// If Http_Result_Code is missing, this throws a NullPointerException, and the
				// outer catch turns it into the maintenance toast.
				if(ResultFlag.equals("PostOK")){
					JSONObject Object1;
					System.out.println("Recv:" + ResponsePage + " - "+ Message);
					if (ResponsePage.equals("UserGetAttractionInf")) {
						Object1 = new JSONObject(Message);
						String SessionMessage = Object1.optString("SessionMessage");
						String SessionFlag = Object1.optString("SessionFlag");
						String SessionMsg = Object1.optString("SessionMsg");
						String Flag = Object1.optString("Flag");
						int StatusCode = Object1.optInt("StatusCode");
						// The session must be valid ("T") before StatusCode is looked at;
						// StatusCode 1 alone means success.
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								ClearList();
								JSONArray jsonpicarr, jsonpicurlarr;
								AttractionName = Object1
										.optString("AttractionName");
								Longitude = Object1.optDouble("Longitude");
								Latitude = Object1.optDouble("Latitude");
								Addr = Object1.optString("Addr");
								Content = Object1.optString("Content");
								LocationNum = Object1.optInt("LocationNum");
								ShopNum = Object1.optInt("ShopNum");
								Content = Object1.optString("Content");
								About = Object1.optString("About");
								Website = Object1.optString("Website");
								Tel = Object1.optString("Tel");
								GuideAvailable = Object1
										.optString("GuideAvailable");
								jsonpicarr = Object1
										.optJSONArray("AttractionPicArr");
								jsonpicurlarr = Object1
										.optJSONArray("AttractionPicUrlArr");
								// The URL array is read at the same index as the name array, so it
								// must be at least as long; a missing array or short index throws
								// and ends in the catch below. Each URL is a fixed image path
								// prefix plus the server's file path.
								for (int i = 0; i < jsonpicarr.length(); i++) {
									String AttractionPic = jsonpicarr.get(i)
											.toString();
									String AttractionPicUrl = jsonpicurlarr.get(
											i).toString();
									AttractionPicList.add(AttractionPic);
									AttractionPicUrlList.add("http://app.parking.example/img/"+ AttractionPicUrl);
								}
								// The arrays are read only when the count is positive, and the
								// loop runs over the PK array's length with names at matching
								// indexes.
								if(LocationNum>0) {//附近停車場列表
									JSONArray JsonLocationPKArr = Object1.optJSONArray("LocationPKArr");
									JSONArray JsonLocationNameArr = Object1.optJSONArray("LocationNameArr");
									for (int i = 0; i < JsonLocationPKArr.length(); i++) {
										String LocationPK = JsonLocationPKArr.get(i).toString();
										String LocationName = JsonLocationNameArr.get(i).toString();
										LocationPKList.add(LocationPK);
										LocationNameList.add(LocationName);
									}
								}
								if(ShopNum>0) {//附近商店列表
									JSONArray JsonShopPKArr = Object1.optJSONArray("ShopPKArr");
									JSONArray JsonShopNameArr = Object1.optJSONArray("ShopNameArr");
									for (int i = 0; i < JsonShopPKArr.length(); i++) {
										String ShopPK = JsonShopPKArr.get(i).toString();
										String ShopName = JsonShopNameArr.get(i).toString();
										ShopPKList.add(ShopPK);
										ShopNameList.add(ShopName);
									}
								}
								VideoNum=Object1.optInt("VideoNum");
								if(VideoNum>0){
									JSONArray JsonVideoArr=Object1.optJSONArray("VideoArr");
									for(int i=0;i<JsonVideoArr.length();i++){
										JSONObject obj = JsonVideoArr.getJSONObject(i);
										String VideoUrl = obj.optString("VideoUrl");
										String VideoName = obj.optString("VideoName");
										VideoUrlList.add(VideoUrl);
							        	VideoNameList.add(VideoName);
									}
									// The button is only ever made visible here, never hidden, so
									// a later reply without videos leaves it showing.
									btn_Video.setVisibility(View.VISIBLE);
								}
								// Pictures are loaded before the tabs are wired; SetPicList may
								// return while the download still runs.
								SetPicList();
								ViewSet();
							} else {
								// Attraction not found or server error
								DialogError(StatusCode);
							}
						} else {
							// Session expired
							DismissLoadingDialog();
							// The dialog is closed first so the timeout handling does not leave it
							// on screen.
							Functions.SessionTimeOut(ActAttractionDetail.this);
						}
						System.out.println("SessionMessage:" + SessionMessage
								+ ";SessionFlag:" + SessionFlag
								+ ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					}
				}else{
					// Any result other than PostOK is treated as a network failure and shown as a
					// toast.
					DismissLoadingDialog();
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
				}
			} catch (Exception e) {
				DismissLoadingDialog();
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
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
	protected void onRestart() {
		super.onRestart();
		System.out.println("[onRestart]");
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("[onStop]");
	}
	
	public void onVideo(View v) {
		if (VideoNum>0) {
			// One video plays at once. With several, the chooser lists VideoNameList, and the
			// picked index selects the URL at the same position.
			if(VideoNum==1){
				GoToYoutube(VideoUrlList.get(0));
			}else{
				String[] VideoArr = new String[VideoNameList.size()];
				VideoNameList.toArray(VideoArr);
				new AlertDialog.Builder(this)
				.setTitle("請選擇影片")
				.setIcon(R.drawable.ic_video)
				.setItems(VideoArr,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GoToYoutube(VideoUrlList.get(which));
							}
						}).setNegativeButton("取消", null).show();
			}
		}
	}
	
	private void GoToYoutube(String VideoUrl) {
		Uri uri=Uri.parse(VideoUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Tries the YouTube app first, then any app that can view the URI, and shows a toast only
		// when neither exists.
		intent.setPackage("com.google.android.youtube");
		intent.putExtra("force_fullscreen", true);
		try {
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			try {
				Intent unrestrictedIntent=new Intent(Intent.ACTION_VIEW,uri);
			    startActivity(unrestrictedIntent);
			}catch(ActivityNotFoundException e1) {
				Toast.makeText(getApplicationContext(), "請安裝可播放Youtube影片之APP", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void DismissLoadingDialog(){
		// The dialog exists only after GetAttractionPost, and several paths call this, so it
		// checks both null and showing.
		if(LoadingDialog!=null&&LoadingDialog.isShowing()){
			LoadingDialog.dismiss();
		}
	}

	public void onBack(View v){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed(){
		// Back opens the activity and bundle returned by Functions.GetLastAct and GetLastBundle
		// and finishes this one, instead of the default back-stack pop.
		Intent intent=new Intent();
    	intent.setClass(this,Functions.GetLastAct());
    	Bundle bundle= Functions.GetLastBundle();
    	intent.putExtras(bundle);
    	startActivity(intent);
    	finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		System.gc();
	}
}
