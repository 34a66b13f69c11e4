/*
 * Shows one parking location's details. On first window focus it posts the session, device ID and
 * location key to HTTPIntentService, and MessageReceiver handles the broadcast result. A
 * successful reply fills the fields and parallel lists, shows cached or downloaded pictures, and
 * reveals the video button when videos exist. It then builds the tab fragments in ViewSet. The
 * loading dialog opened before the request is closed on every path that ends the load: pictures
 * shown, no pictures, error dialog, session timeout, network failure or exception.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActParkingLocationDetail extends FragmentActivity{
	private String LocationName;
	private String About;
	private String Website;
	private String Tel;
	private String Addr;
	private int ShopNum;
	private int AttractionNum;
	private double Longitude;
	private double Latitude;
	private int MaxDiscountHR;
	private int ParkingExpireMin;
	private int ParkingPoint;
	private String Content;
	/**
	 * The three feature flags start as "F" so no service icon appears until a server reply sets
	 * one to "T"; the matching Str fields hold each icon's explanation text.
	 */
	private String EnableParkingDiscount = "F";
	private String EnableFindCar = "F";
	private String Enablee7Box = "F";
	private String EnableParkingDiscountStr = "";
	private String EnableFindCarStr = "";
	private String Enablee7BoxStr = "";
	private String PK;
	private String LocationPK;
	/**
	 * A value of -1 makes the content tab say no free-spot count is provided; any other value is
	 * shown as the count.
	 */
	private int EmptySpotNum;
	private TextView txt_LocationName;	
	private LinearLayout ScrollView;
	private FragmentTabHost tabHost;
	private TextView txt_title;
	/**
	 * LocationPicList holds local file names and LocationPicUrlList the download URLs; both are
	 * filled in one loop, so index i of each refers to the same picture.
	 */
	private ArrayList<String> LocationPicList = new ArrayList<String>();	
	private ArrayList<String> LocationPicUrlList = new ArrayList<String>();
	private ArrayList<String> ShopPKList = new ArrayList<String>();
	private ArrayList<String> ShopNameList = new ArrayList<String>();
	private ArrayList<String> AttractionPKList = new ArrayList<String>();
	private ArrayList<String> AttractionNameList = new ArrayList<String>();
	/**
	 * Set from the server's VideoNum; onVideo uses it to choose between direct playback and a
	 * chooser, while VideoUrlList and VideoNameList are filled index by index together.
	 */
	private int VideoNum = 0;
	private ArrayList<String> VideoUrlList = new ArrayList<String>();	
	private ArrayList<String> VideoNameList = new ArrayList<String>();	
	private ImageButton btn_Video;
	private TableRow table_Image;
	private MessageReceiver receiver;
	private Handler mHandler; //處裡圖片下載
	private Functions fun;
	private String FromAct;
	private float ScaleRate;
	ProgressDialog LoadingDialog;
	private String Session;
	private String DeviceID;
	/**
	 * Guards the single request in onWindowFocusChanged; it is also set when any broadcast
	 * arrives, so later focus changes never post again.
	 */
	private boolean isLoaded = false;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_parking_location_detail);				
		// FindView must run after setContentView, because it looks up views in the inflated
		// layout.
		FindView();
		//註冊動態廣播
		fun = new Functions(this);		
		IntentFilter filter = new IntentFilter(
				"com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// From API 33 the receiver is registered as not exported; older versions instead require
		// senders to hold Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter, Functions.MessagePermission, null);
		// Session and DeviceID become the first two post fields in GetLocationPost and fall back
		// to empty strings when never stored.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref",MODE_PRIVATE);                  	
    	Session = Pref.getString("Session", "");
    	DeviceID = Pref.getString("DeviceID", "");
		 // Create tabHost       
        tabHost= (FragmentTabHost)findViewById(android.R.id.tabhost);       
        // The four tab tags ("Content", "About", "Shop", "Attraction") are the ids that the
        // listener installed in ViewSet compares against, so renaming one here needs the same
        // change there.
        tabHost.setup(this,getSupportFragmentManager(), R.id.realtabcontent); 
        tabHost.addTab(tabHost.newTabSpec("Content")  
                .setIndicator("停車場介紹",getResources().getDrawable(R.drawable.icon_parking)),  
                FragContent.class, null);  
        tabHost.addTab(tabHost.newTabSpec("About")  
                .setIndicator("營業資訊",getResources().getDrawable(android.R.drawable.ic_dialog_info)),  
                FragAbout.class, null);  
        tabHost.addTab(tabHost.newTabSpec("Shop")  
                .setIndicator("附近商店",getResources().getDrawable(android.R.drawable.ic_dialog_info)),  
                FragShopList.class, null);
        tabHost.addTab(tabHost.newTabSpec("Attraction")  
                .setIndicator("附近景點",getResources().getDrawable(android.R.drawable.ic_dialog_info)),  
                FragAttractionList.class, null);  
		Intent intent = getIntent();      	
		Bundle bundle = intent.getExtras();	
		// getExtras must not be null here; the launching intent has to carry a "LocationPK"
		// string, which GetLocationPost sends to the server.
		LocationPK = bundle.getString("LocationPK");
		// Passes this class and its extras to Functions.VisitAct, which receives the same pair
		// onBackPressed later asks Functions for via GetLastAct and GetLastBundle.
		Functions.VisitAct(this.getClass(), bundle);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The request waits for the first focus gain rather than onCreate, so the window is laid
		// out before the progress dialog appears and before AddImageView reads the image row's
		// height.
		if(hasFocus){
			if(!isLoaded){
				isLoaded = true;
				GetLocationPost();
			}			    			
		}				
	}
	
	private void FindView(){
		txt_LocationName = (TextView)findViewById(R.id.txt_LocationName);			 
		ScrollView = (LinearLayout)findViewById(R.id.ScrollView);
		txt_title = (TextView)findViewById(R.id.txt_title);
		btn_Video = (ImageButton)findViewById(R.id.btn_Video);	
		table_Image = (TableRow)findViewById(R.id.table_Image);	
	}
	
	private void GetLocationPost(){
		// Shown before the service starts; the receiver and the picture path close it through
		// DismissLoadingDialog.
		LoadingDialog = ProgressDialog.show(ActParkingLocationDetail.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();		
		// PostKey and PostData are parallel lists, so the key at index i names the value at index
		// i.
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("LocationPK");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(LocationPK);
		Intent intent = new Intent(this,HTTPIntentService.class);		
		// The "Page" extra comes back as "Request_Page" in the broadcast, and MessageReceiver only
		// handles replies whose page is "UserGetLocationInf".
		intent.putExtra("Page", "UserGetLocationInf");	
		intent.putExtra("PostKey",PostKey);
		intent.putExtra("PostData",PostData);	
		startService(intent);
	}
	
	private  void ViewSet(){
		txt_LocationName.setText(LocationName);
		txt_title.setText(LocationName);												
		// Up to three service icons are collected in the fixed order discount, find-car, e7Box;
		// the lists are final because the tab listener below reads them later.
		final ArrayList<Integer> IconArr = new ArrayList<Integer>();
		final ArrayList<String> IconTitle = new ArrayList<String>();
		final ArrayList<String> IconContent = new ArrayList<String>();
		
		if(EnableParkingDiscount.equals("T")){
			IconArr.add(R.drawable.icon_parking_discount_big);
			IconTitle.add("停車折扣說明");
			IconContent.add(EnableParkingDiscountStr);
		}
		if(EnableFindCar.equals("T")){
			IconArr.add(R.drawable.icon_parking_findcar_big);
			IconTitle.add("愛車服務說明");
			IconContent.add(EnableFindCarStr);
		}
		if(Enablee7Box.equals("T")){
			IconArr.add(R.drawable.icon_parking_e7box_big);
			IconTitle.add("e7Box說明");
			IconContent.add(Enablee7BoxStr);
		}
                
		FragmentManager fragmentManager = getSupportFragmentManager();  
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        //預設第一頁：停車場介紹
        FragContent contentFrag= new FragContent();
        Bundle bundle = new Bundle();
        String ContentStr;
        // For example, EmptySpotNum 12 gives "剩餘12個車位" followed by a newline and Content, while -1
        // gives the no-information line. org.json optInt yields 0 for a missing key, so an absent
        // field shows as 0 spots.
        if(EmptySpotNum != -1)
        	ContentStr = "剩餘" + EmptySpotNum + "個車位\n" + Content;
        else
        	ContentStr = "無提供剩餘車位資訊\n" + Content;
        bundle.putString("Content", ContentStr);
        // The icons fill the Icon1 to Icon3 slots in list order. If only find-car and e7Box are
        // "T", find-car takes Icon1 and e7Box Icon2, and no Icon3 keys are written.
        for(int k=0;k<IconArr.size();k++){
        	if(k==0){
        		bundle.putInt("Icon1_ResourceID",IconArr.get(k));
	        	bundle.putString("Icon1_Title",IconTitle.get(k));
	        	bundle.putString("Icon1_Content",IconContent.get(k));
        	}
        	else if(k==1){
	        	bundle.putInt("Icon2_ResourceID",IconArr.get(k));
	        	bundle.putString("Icon2_Title",IconTitle.get(k));
	        	bundle.putString("Icon2_Content",IconContent.get(k));
	        }
        	else if(k==2){
        		bundle.putInt("Icon3_ResourceID",IconArr.get(k));
	        	bundle.putString("Icon3_Title",IconTitle.get(k));
	        	bundle.putString("Icon3_Content",IconContent.get(k));
        	}        	
        }
        contentFrag.setArguments(bundle);
        // Places the content fragment as the default first page, because the tab listener only
        // runs on a later tab change.
        fragmentTransaction.add(R.id.tab, contentFrag);
        fragmentTransaction.commit();  
        
        
        //監聽頁數切換
        TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener()  
        {
			@Override
			public void onTabChanged(String tabId) {
				//依切換的頁籤顯示對應的Fragment
				FragmentManager fragmentManager = getSupportFragmentManager();  
			    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();  
			    Bundle bundle = new Bundle();
			    // Rebuilds the same content text and icon slots as the default page above, so both
			    // must be changed together.
			    if(tabId.equals("Content")){				    			       
			        FragContent contentFrag= new FragContent();				         
			        String ContentStr;
			        if(EmptySpotNum != -1)
			        	ContentStr = "剩餘" + EmptySpotNum + "個車位\n" + Content;
			        else
			        	ContentStr = "無提供剩餘車位資訊\n" + Content;
			        for(int k=0;k<IconArr.size();k++){
			        	if(k==0){
			        		bundle.putInt("Icon1_ResourceID",IconArr.get(k));
				        	bundle.putString("Icon1_Title",IconTitle.get(k));
				        	bundle.putString("Icon1_Content",IconContent.get(k));
			        	}
			        	else if(k==1){
				        	bundle.putInt("Icon2_ResourceID",IconArr.get(k));
				        	bundle.putString("Icon2_Title",IconTitle.get(k));
				        	bundle.putString("Icon2_Content",IconContent.get(k));
				        }
			        	else if(k==2){
			        		bundle.putInt("Icon3_ResourceID",IconArr.get(k));
				        	bundle.putString("Icon3_Title",IconTitle.get(k));
				        	bundle.putString("Icon3_Content",IconContent.get(k));
			        	}			        	
			        }
			        bundle.putString("Content", ContentStr);
			        contentFrag.setArguments(bundle);
			        fragmentTransaction.replace(R.id.tab, contentFrag);  
			    }else if(tabId.equals("About")){	
			    	FragAbout aboutFrag = new FragAbout();
			    	for(int k=0;k<IconArr.size();k++){
			        	if(k==0){
			        		bundle.putInt("Icon1_ResourceID",IconArr.get(k));
				        	bundle.putString("Icon1_Title",IconTitle.get(k));
				        	bundle.putString("Icon1_Content",IconContent.get(k));
			        	}
			        	else if(k==1){
				        	bundle.putInt("Icon2_ResourceID",IconArr.get(k));
				        	bundle.putString("Icon2_Title",IconTitle.get(k));
				        	bundle.putString("Icon2_Content",IconContent.get(k));
				        }
			        	else if(k==2){
			        		bundle.putInt("Icon3_ResourceID",IconArr.get(k));
				        	bundle.putString("Icon3_Title",IconTitle.get(k));
				        	bundle.putString("Icon3_Content",IconContent.get(k));
			        	}			        	
			        }
			        bundle.putString("About",About);
			    	bundle.putString("Website",Website);	
			    	bundle.putString("Name",LocationName);	
			    	bundle.putString("Addr",Addr);	 
			    	bundle.putDouble("Latitude", Latitude);
			    	bundle.putDouble("Longitude", Longitude);
			    	bundle.putString("Tel",Tel);
			    	bundle.putString("GuideAvailable", "F");
			    	bundle.putString("DestinationType","-1");
			    	bundle.putString("PK", "-1");
			        aboutFrag.setArguments(bundle);
			        fragmentTransaction.replace(R.id.tab, aboutFrag);   
			    }else if(tabId.equals("Shop")){
			    	FragShopList fragshoplist = new FragShopList();	
			    	bundle.putStringArrayList("ShopPKList",ShopPKList);
			        bundle.putStringArrayList("ShopNameList", ShopNameList);
			        fragshoplist.setArguments(bundle);
			        fragmentTransaction.replace(R.id.Layout, fragshoplist);   
			    }else if(tabId.equals("Attraction")){
			    	FragAttractionList fragattractionlist = new FragAttractionList();	
			    	bundle.putStringArrayList("AttractionPKList",AttractionPKList);
			        bundle.putStringArrayList("AttractionNameList",AttractionNameList);
			        fragattractionlist.setArguments(bundle);
			        fragmentTransaction.replace(R.id.Layout, fragattractionlist);   			        
			    }				        
			    // A single commit covers whichever branch ran; an unknown tab id commits an empty
			    // transaction.
			    fragmentTransaction.commit();
			}
		};
        
        tabHost.setOnTabChangedListener(tabChangeListener);
        
	}
	
	
	/**
	 * Click handler that opens map directions to this location through ParkingLocationGuide.
	 */
	private View.OnClickListener ll_Guide = new View.OnClickListener(){  
	   	 @Override  
	   	 public void onClick(View v) {   	  	   		     		
	   		ParkingLocationGuide();   		 
	   	 }         
    };
    
    private void ParkingLocationGuide(){  
        // Locale.ENGLISH keeps a dot as the decimal separator in %f, so coordinates such as
        // 25.033000 parse correctly on devices whose locale uses a comma. The location name goes
        // in parentheses as the destination label.
        String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", Latitude, Longitude, LocationName);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        try {
        	startActivity(intent);
        } catch(ActivityNotFoundException ex) {
        	// If no app accepts the first ACTION_VIEW, a second ACTION_VIEW with the same URI is
        	// tried before the toast asks the user to install a maps app.
        	try {
            	Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(unrestrictedIntent);
            } catch(ActivityNotFoundException innerEx) {
                Toast.makeText(this, "請先安裝地圖Google map APP", Toast.LENGTH_LONG).show();
            }                    
        }
    }

    private void DialogError(int StatusCode){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統錯誤"); 
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Codes -1 and -2 get the generic "try again later" message; any other non-1 code is
		// reported as no information found for this location.
		if(StatusCode == -1 || StatusCode == -2)	
			builder.setMessage("系統錯誤,請稍後再試!");
		else
			builder.setMessage("查無此案場之資訊!");
		builder.setPositiveButton("確認", null).show();
		// The error dialog ends this load, so the progress dialog is closed here.
		DismissLoadingDialog();
    }
    
    private void SetPicList(){
		boolean NeedDownloadPic = false;
		int DownLoadCounter = 0;
		// A single missing local file is enough to trigger a download. For example, 3 names with 1
		// missing gives DownLoadCounter 1, and then all 3 URLs are fetched and saved again.
		for(int i = 0;i<LocationPicList.size();i++){
			boolean Exist = CheckPicExist(LocationPicList.get(i));
			if(!Exist){
				DownLoadCounter++;
			}
		}
			
		// Both arrays are built from the parallel picture lists in the same order, so SavePic can
		// pair each downloaded bitmap with the file name at the same index.
		if(DownLoadCounter > 0){
			System.out.println("[Download]" + LocationPicList );
			String[] tmpDownload = new String[LocationPicUrlList.size()];
			LocationPicUrlList.toArray(tmpDownload);
			String[] tmpDownloadName = new String[LocationPicList.size()];
			LocationPicList.toArray(tmpDownloadName);	
			DownloadPic(tmpDownload,tmpDownloadName);	
			NeedDownloadPic = true;	
		}				
		// When every picture is cached, the views are built straight away; otherwise StartSetPic
		// waits for the download handler's message.
		if(!NeedDownloadPic){
			System.out.println("[Download]No need to download");
			StartSetPic();	
		}			
	}
    
    private void DownloadPic(final String[] urls,final String[] PicName){
		// The Handler is created on the main thread, because this runs from onReceive, so
		// handleMessage can save the files and then add image views. Only what == 1 is acted on.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {						
				// Files are written first so that StartSetPic, which reads every picture from the
				// local folder, finds them on disk.
				case 1: // update pic
					SavePic(PicName);
					StartSetPic();
					break;
				}
				super.handleMessage(msg);
			}
		};
		fun.handleWebPic(urls, mHandler);
	}		
    
    @SuppressWarnings("deprecation")
    private void StartSetPic() {	
    	 // Reads each picture from the same folder that CheckPicExist and SavePic use, so the
    	 // three paths must stay identical.
    	 File SDCardpath = Environment.getExternalStorageDirectory();
    	for(int i=0 ; i<LocationPicList.size() ; i++){
    		String Path = SDCardpath.getAbsolutePath() + "/ie7/Pic/" + LocationPicList.get(i);    					
    		// Add task to BitMapUtils
			BitMapUtil.Size BitmapSize = BitMapUtil.getBitMapSize(Path);
			int H = BitmapSize.getHeight();
			int W = BitmapSize.getWidth();			            						
			BitMapUtil.addTask(Path, W,H );					
			Bitmap bitmap = BitMapUtil.getBitmap(Path,W,H);
			AddImageView(ScrollView,bitmap);
		}							
		// 關閉讀取Dialog
		DismissLoadingDialog();    	   	   
    }   
    
    /**
     * Adds one picture to the horizontal layout, scaled to the image row's height with its width
     * kept in proportion.
     */
    private void AddImageView(LinearLayout layout,Bitmap bm){  
    	//新增一個ImageView，寬度依圖片比例配合列高
    	int LayoutH = table_Image.getHeight();
    	// For example, an 800x600 bitmap in a row 300 high gives LayoutW = round(800*300/600) =
    	// 400, shown 385 wide with a 24 right margin. A row height of 0 (not yet laid out) gives
    	// zero-sized views.
    	int LayoutW = (int)Math.round((double)bm.getWidth() * LayoutH / bm.getHeight());
    	ImageView imageView = new ImageView(getApplicationContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutW - 15,LayoutH));//LayoutParams(width, height)表示寬度和高度
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bm);                
        LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(LayoutW - 15,LayoutH); 
        layoutParams.setMargins(0, 0, 24, 0);        
        layout.addView(imageView,layoutParams);           
    }  
    
    /**
     * Returns true only when a file with this exact full path is listed in the picture folder;
     * removed storage or any exception yields false, which makes SetPicList download.
     */
    private boolean CheckPicExist(String PicName){	        
        boolean Exist = false;
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED)) {
	        try{
	        	File SDCardpath = Environment.getExternalStorageDirectory();
		        String Path =  SDCardpath.getAbsolutePath() + "/ie7/Pic/" + PicName;
		   		    		    	    		    	       
				File myDataPath = new File(SDCardpath.getAbsolutePath() + "/ie7/Pic/");
				// Creates the folder on first use so the later listing and SavePic's writes have a
				// directory to work in.
				if(!myDataPath.exists()){
					myDataPath.mkdirs();
				}
				File[] FileList = myDataPath.listFiles();	
				for(int i=0;i<FileList.length;i++){
					// Compares full path strings, so a file counts only if its name matches
					// exactly, including case.
					if(FileList[i].toString().equals((Path)))
						return true;
				}	        	   	   
	        }catch(Exception e) {
			   e.printStackTrace();
			}
		}
		return Exist;		
	}
    
  //使用BufferedOutputStream來儲存
	private void SavePic(String[] PicName)   {	
		// Bitmap j is written under PicName[j], so the helper's images must come back in the order
		// of the URLs given to handleWebPic.
		Bitmap[] bmps = fun.getImg();
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            for(int j = 0;j<bmps.length;j++){
            	// Each file has its own try, so a failure on one picture is printed and the loop
            	// moves on to the rest.
            	try{
            		File SDCardpath = Environment.getExternalStorageDirectory();
    			   File f = new File(SDCardpath.getAbsolutePath() + "/ie7/Pic/" + PicName[j]);                	
    			   FileOutputStream fos = new FileOutputStream(f);
    			   BufferedOutputStream bos = new BufferedOutputStream(fos);
    			   try {
    			       // JPEG quality 90; the finally block closes the stream even when compress
    			       // or flush throws.
    			       bmps[j].compress(Bitmap.CompressFormat.JPEG, 90, bos);
    			       bos.flush();
    			   } finally {
    			       bos.close();
    			   }
            	}catch(Exception e) {
                    e.printStackTrace();
                }
            }              
        }   	      
	}
			
	@Override
	public void onStart(){		
		System.out.println("[onStart]");						
		super.onStart();		
	}	
	
	@Override
	public synchronized void onPause(){		
		System.out.println("[onPause]");		
		super.onPause();		
	}
	
	@Override
	public synchronized void onResume(){
		super.onResume();
		System.out.println("[onResume]");
	}
	
	public void onVideo(View v){
		// Zero videos does nothing. Exactly one plays at once, and several open a chooser whose
		// row index selects the URL at the same position.
		if(VideoNum > 0){
			if(VideoNum==1)
				GoToYoutube(VideoUrlList.get(0));
			else{							
				final String[] VideoArr = new String[VideoNameList.size()];
				VideoNameList.toArray(VideoArr);
	        		new AlertDialog.Builder(this)
	        		.setTitle("請選擇影片")
	        		.setIcon(R.drawable.ic_video)
	        		.setItems(VideoArr, new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int which) {
	        					GoToYoutube(VideoUrlList.get(which));
	        				}
	        			})
	        		.setNegativeButton("取消", null)
	        		.show();
				}			
			}
    }
	
	private void GoToYoutube(String VideoUrl){
		Uri uri = Uri.parse(VideoUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Restricting the intent to the YouTube package with force_fullscreen tries the YouTube
		// app first; request code 1 is passed to startActivityForResult.
		intent.setPackage("com.google.android.youtube");
		intent.putExtra("force_fullscreen", true);		
		try{																	
			startActivityForResult(intent, 1);
		}catch (ActivityNotFoundException e) {
			try {
				// The fallback drops the package so any app that handles the URI can open it; only
				// when none exists is the toast shown.
				Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(unrestrictedIntent);
	        } catch(ActivityNotFoundException innerEx) {
	            Toast.makeText(getApplicationContext(), "請安裝可撥放Youtube影片之APP", Toast.LENGTH_LONG).show();
	        }
		}
	}
	
	/**
	 * Called before a successful reply is parsed, so a repeated response replaces the lists
	 * instead of appending duplicates.
	 */
	private void ClearList(){
		LocationPicList.clear();
		LocationPicUrlList.clear();
		ShopPKList.clear();
		ShopNameList.clear();
		AttractionPKList.clear();
		AttractionNameList.clear();
		VideoUrlList.clear();
		VideoNameList.clear();		    	
	}
	
	/**
	 * Handles every "com.e7net.action.RECEIVE_MESSAGE" broadcast. It only acts on
	 * "UserGetLocationInf" replies and, on any exception, closes the dialog and shows a
	 * maintenance toast.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{			
				isLoaded = true;			
				String ResponsePage = intent.getStringExtra("Request_Page");
    			String Message = intent.getStringExtra("Http_Result");
    			String ResultFlag = intent.getStringExtra("Http_Result_Code");
    			// Any result code other than "PostOK" is treated as a network failure; a missing
    			// code throws and is handled by the catch below.
    			if(ResultFlag.equals("PostOK")){	    						
    				System.out.println("Recv:" + ResponsePage + " - " + Message);	                    
                    if(ResponsePage.equals("UserGetLocationInf")){
                    	JSONObject locationJson= new JSONObject(Message);
        				String SessionMessage = locationJson.optString("SessionMessage");	
        				String SessionFlag = locationJson.optString("SessionFlag");	
        				String SessionMsg = locationJson.optString("SessionMsg");	
        				String Flag = locationJson.optString("Flag");	
        				int StatusCode = locationJson.optInt("StatusCode");
        				// SessionFlag "T" means the session is valid, and then only StatusCode 1
        				// loads data; a bad session closes the dialog and goes to
        				// Functions.SessionTimeOut.
        				if(SessionFlag.equals("T")){
        					if(StatusCode==1){		        					
        	        				ClearList();
        		        			LocationName =  locationJson.optString("LocationName");					
        		        			// org.json optDouble gives NaN for a missing coordinate, which
        		        			// then flows into the map URI and the About tab.
        		        			Longitude = locationJson.optDouble("Longitude");	
        		        			Latitude = locationJson.optDouble("Latitude");		
        		        			Addr = locationJson.optString("Addr");	
        		        			MaxDiscountHR = locationJson.optInt("MaxDiscountHR");	
        		        			ParkingExpireMin = locationJson.optInt("ParkingExpireMin");	
        		        			ParkingPoint = locationJson.optInt("ParkingPoint");	
        		        			Content = locationJson.optString("Content");	
        		        			AttractionNum = locationJson.optInt("AttractionNum");	
        		        			ShopNum = locationJson.optInt("ShopNum");	
        		        			About = locationJson.optString("About");	
        		        			Website = locationJson.optString("Website");	
        		        			Tel = locationJson.optString("Tel");
        		        			EmptySpotNum = locationJson.optInt("EmptySpotNum");
        		        			EnableParkingDiscount = locationJson.optString("EnableParkingDiscount");
        		        			EnableFindCar = locationJson.optString("EnableFindCar");
        		        			Enablee7Box = locationJson.optString("Enablee7Box");
        		        			EnableParkingDiscountStr = locationJson.optString("EnableParkingDiscountStr");
        		        			EnableFindCarStr = locationJson.optString("EnableFindCarStr");	
        		        			Enablee7BoxStr = locationJson.optString("Enablee7BoxStr");		        			
        		        			JSONArray jsonpicarr = locationJson.optJSONArray("LocationPicArr");
        		        			JSONArray jsonpicurlarr = locationJson.optJSONArray("LocationPicUrlArr");
        		        			// Reads names and URLs by the same index, so the URL array
        		        			// must be at least as long as the name array; the URL value is
        		        			// appended to a fixed base path.
        		        			for(int i=0;i<jsonpicarr.length();i++){  	
        		        				String LocationPic = jsonpicarr.get(i).toString();	
        		        				String LocationPicUrl = jsonpicurlarr.get(i).toString();			
        		        				LocationPicList.add(LocationPic);
        		    					LocationPicUrlList.add("http://app.parking.example/data/" + LocationPicUrl);
        		        			}
        		        			
        		        			// The attraction and shop arrays are read only when their
        		        			// counts are positive; otherwise the cleared lists stay empty
        		        			// and those tabs get empty lists.
        		        			if(AttractionNum > 0){
        			        			JSONArray JsonAttractionPKArr = locationJson.optJSONArray("AttractionPKArr");
        			        			JSONArray JsonAttractionNameArr = locationJson.optJSONArray("AttractionNameArr");		        			
        			        			for(int i=0;i<JsonAttractionPKArr.length();i++){  	
        			        				String AttractionPK = JsonAttractionPKArr.get(i).toString();
        			        				String AttractionName = JsonAttractionNameArr.get(i).toString();		        			
        			        				AttractionPKList.add(AttractionPK);
        			        				AttractionNameList.add(AttractionName);
        			        			}
        		        			}
        		        			
        		        			if(ShopNum > 0){
        			        			JSONArray JsonShopPKArr = locationJson.optJSONArray("ShopPKArr");
        			        			JSONArray JsonShopNameArr = locationJson.optJSONArray("ShopNameArr");		        			
        			        			for(int i=0;i<JsonShopPKArr.length();i++){  	
        			        				String ShopPK = JsonShopPKArr.get(i).toString();
        			        				String ShopName = JsonShopNameArr.get(i).toString();		        			
        			        				ShopPKList.add(ShopPK);
        			        				ShopNameList.add(ShopName);
        			        			}
        		        			}
        		        			
        		        			//圖片下載
        		        			if(LocationPicList.size() > 0)
        		        				SetPicList();
        		        			else
        		        				DismissLoadingDialog();
        		        			
        		        			//影片資訊
        		        			VideoNum = locationJson.optInt("VideoNum");
        		        			// The button becomes visible only when the server reports
        		        			// videos, which is what lets onVideo run from the layout.
        		        			if(VideoNum > 0){
        		        				JSONArray JsonVideoArr = locationJson.optJSONArray("VideoArr");
        		        				for(int i=0;i<JsonVideoArr.length();i++){  		        					
        		        					JSONObject obj= JsonVideoArr.getJSONObject(i);
        		        					String VideoUrl = obj.optString("VideoUrl");
        		        					String VideoName = obj.optString("VideoName");
        		        					VideoUrlList.add(VideoUrl);
        		        					VideoNameList.add(VideoName);
        		        				}
        		        				btn_Video.setVisibility(View.VISIBLE);
        		        			}	        				        				        			
        		        			// ViewSet runs after all fields and lists are filled, because
        		        			// it copies them into fragment arguments and the listener
        		        			// reads them.
        		        			ViewSet();	
        					}else{
        						DialogError(StatusCode);
        					}	        						 
        				}else{
        					DismissLoadingDialog();	
	        				Functions.SessionTimeOut(ActParkingLocationDetail.this);	        				
	        			}	                    	
    					System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
                    }
	                    
    			}else{
    				DismissLoadingDialog();
        			Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();       
        			System.out.println("Error:" + ResponsePage + " - " + ResultFlag);	        			
    			}	          			
			}catch(Exception e) {
				// Also reached by JSON parse errors, null extras or missing arrays, so every
				// failure still closes the progress dialog.
				DismissLoadingDialog();
				e.printStackTrace();				
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
			}
		}	
	}
	
	public void onBack(View v){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {	
		// Goes back by starting the activity class Functions.GetLastAct returns, with the extras
		// Functions.GetLastBundle returns, then finishes this screen instead of using the normal
		// back stack.
		Intent intent = new Intent();
		intent.setClass(this,Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		this.finish();
	}	
	
	private void DismissLoadingDialog()
	{
		// The check makes repeated calls harmless, which matters because several paths close the
		// dialog and it may never have been shown.
		if (LoadingDialog != null && LoadingDialog.isShowing()) {
			LoadingDialog.dismiss();
		}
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
		// Undoes the registration made in onCreate so the receiver is not leaked after the
		// activity is destroyed.
		if(receiver != null)
			this.unregisterReceiver(receiver);     	
    	System.gc();
	}
	
	 
}
