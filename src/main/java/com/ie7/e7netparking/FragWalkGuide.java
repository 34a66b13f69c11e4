/*
 * Runs a walking-guide screen that shows a floor map, the user's starting access point, their
 * current position and a destination. onCreateView reads the fragment arguments and SetView fills
 * the labels, then picks a map through AtAccess or AtPark. Those methods copy one coordinate set
 * and a map file name into the shared Map* fields and LocationMap, show a loading dialog and start
 * a ShowPicThread. The thread posts to mHandler, and ShowPic decodes the map from external storage
 * only when its name differs from LastLocationMap. onStop recycles the bitmap and resets that
 * name, and the guide button sends both coordinates to a maps URL.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FragWalkGuide extends Fragment{

	private Thread thread;
	private View view;
	/**
	 * Map* and LocationMap describe the map being shown; AtAccess and AtPark overwrite them from
	 * the Current* or At* groups before each display.
	 */
	private int MapAreaX1,MapAreaX2,MapAreaY1,MapAreaY2,MapViewX,MapViewY;  //地圖設定資料
	private int CurrentAreaX1,CurrentAreaX2,CurrentAreaY1,CurrentAreaY2,CurrentMapViewX,CurrentMapViewY;
	private int AtAreaX1,AtAreaX2,AtAreaY1,AtAreaY2,AtMapViewX,AtMapViewY;
	private int ParkAreaX1,ParkAreaX2,ParkAreaY1,ParkAreaY2,ParkMapViewX,ParkMapViewY;
	/**
	 * Any nonzero value shows DirectArrivedText instead of the destination name and hides the
	 * guide button.
	 */
	private int DirectArrived;
	private String DirectArrivedText;
	private TextView txt_MapAccess,txt_ToAccess,txt_At,txt_Destination,txt_AtStr;
	private Bitmap MapBitmap;
	private ImageButton btn_Guide;
	/**
	 * LastLocationMap holds the name of the map last decoded into MapBitmap. Its start value "-1"
	 * differs from any real name, so the first display always decodes.
	 */
	private String CurrentAccessName,CurrentLocationMap,LocationMap,LastLocationMap = "-1"
					,CurrentLocationName,CurrentToAccessText;
	private String DestinationName,DestinationAddr, AtMarkName,AtLocationMap,AtFloor,AtArea,
				CurrentAccessTypeStr,ShowContent; //顯示內容
	private ArrayList<String> CurrentLocationMapList = new ArrayList<String>();
	private Double CurrentAccessLongitude,CurrentAccessLatitude;
	private double DestinationLongitude,DestinationLatitude;
	private SmartImageView MapImageView;
	private boolean FlagGetMark = false;
	ProgressDialog LoadingDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so ShowPic
     * runs there rather than on ShowPicThread. what = 1 means decode LocationMap again; 0 means
     * reuse MapBitmap.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ShowPic(msg.what);
        }


    };
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.layout_walkguide, container,false);
		FindView();
		// Without arguments SetView is never called, so the labels stay as laid out and no map is
		// loaded.
		if (getArguments() != null) {

			FlagGetMark = getArguments().getBoolean("FlagGetMark");
			ShowContent = getArguments().getString("ShowContent");
			DestinationName = getArguments().getString("DestinationName");
			DestinationAddr = getArguments().getString("DestinationAddr");
			DestinationLongitude = getArguments().getDouble("DestinationLongitude");
			DestinationLatitude = getArguments().getDouble("DestinationLatitude");
			CurrentAreaX1 = getArguments().getInt("CurrentAreaX1");
			CurrentAreaY1 = getArguments().getInt("CurrentAreaY1");
			CurrentAreaX2 = getArguments().getInt("CurrentAreaX2");
			CurrentAreaY2 = getArguments().getInt("CurrentAreaY2");
			CurrentMapViewX = getArguments().getInt("CurrentMapViewX");
			CurrentMapViewY = getArguments().getInt("CurrentMapViewY");
			CurrentAccessName = getArguments().getString("CurrentAccessName");
			// getDouble returns 0.0 for a missing key, and that value is boxed into the Double
			// field.
			CurrentAccessLongitude = getArguments().getDouble("CurrentAccessLongitude");
			CurrentAccessLatitude = getArguments().getDouble("CurrentAccessLatitude");
			CurrentLocationName = getArguments().getString("CurrentLocationName");
			CurrentLocationMap = getArguments().getString("CurrentLocationMap");
			CurrentToAccessText =  getArguments().getString("CurrentToAccessText");
			CurrentAccessTypeStr = getArguments().getString("CurrentAccessTypeStr");
			CurrentLocationMapList = getArguments().getStringArrayList("CurrentLocationMapList");
			DirectArrived = getArguments().getInt("DirectArrived");
			DirectArrivedText = getArguments().getString("DirectArrivedText");
            // ShowContent must be present whenever arguments exist, because equals is called on
            // it. "Detail" always reads the At* values, while "AccessList" reads them only when a
            // mark was received.
            if(ShowContent.equals("Detail")){
 				AtLocationMap = getArguments().getString("AtLocationMap");
				AtFloor = getArguments().getString("AtFloor");
				AtArea = getArguments().getString("AtArea");
				AtAreaX1 = getArguments().getInt("AtAreaX1");
				AtAreaY1 = getArguments().getInt("AtAreaY1");
				AtAreaX2 = getArguments().getInt("AtAreaX2");
				AtAreaY2 = getArguments().getInt("AtAreaY2");
				AtMapViewX = getArguments().getInt("AtMapViewX");
				AtMapViewY = getArguments().getInt("AtMapViewY");
				if(FlagGetMark)
					AtMarkName = getArguments().getString("AtMarkName");
			} else if(ShowContent.equals("AccessList")){
				if(FlagGetMark){ 
					AtMarkName = getArguments().getString("AtMarkName");
					AtLocationMap = getArguments().getString("AtLocationMap");
					AtFloor = getArguments().getString("AtFloor");
					AtArea = getArguments().getString("AtArea");
					AtAreaX1 = getArguments().getInt("AtAreaX1");
					AtAreaY1 = getArguments().getInt("AtAreaY1");
					AtAreaX2 = getArguments().getInt("AtAreaX2");
					AtAreaY2 = getArguments().getInt("AtAreaY2");
					AtMapViewX = getArguments().getInt("AtMapViewX");
					AtMapViewY = getArguments().getInt("AtMapViewY");			
				}
			}
			SetView();
		}
		return view;
	}
	
	  /**
	   * With Flag 1 the view is cleared and the file named by LocationMap is decoded; with 0 the
	   * existing MapBitmap is reused. If ReadPic returns null, the view is given a null bitmap.
	   * Either way the loading dialog opened by AtAccess or AtPark is closed here.
	   */
	  private  void ShowPic(int Flag){
		  // Detaching the old drawable first keeps the view from drawing a bitmap that is about to
		  // be replaced.
		  MapImageView.setImageDrawable(null);
     	  if(Flag == 1)	{
     		  MapImageView.Clear();
    		  MapBitmap = ReadPic(LocationMap);
    		  LastLocationMap = LocationMap;
    	  }
		  MapImageView.setImageBitmap(MapBitmap);	
		  MapImageView.setupView(MapAreaX1, MapAreaY1, MapAreaX2, MapAreaY2);	
		  DismissDialogLoading();
					
	  }
	
	  private void SetView()	{
		 txt_MapAccess.setText(CurrentAccessTypeStr + " - "+CurrentAccessName);
		 txt_ToAccess.setText(CurrentToAccessText);
		 // "Detail" always shows the user's position. "AccessList" shows the position only with a
		 // mark and otherwise falls back to the starting access map.
		 if(ShowContent.equals("Detail")){
			 // This label is set before AtPark runs, so AtPark's guard passes when called from
			 // here.
			 txt_AtStr.setText(" 您位於:");
			 if(FlagGetMark)
				 txt_At.setText(" "+ AtMarkName);
			 else
				txt_At.setText(AtFloor + " - "+AtArea);
			 AtPark();//顯示現在位置
		 }else if(ShowContent.equals("AccessList")){
			 if(FlagGetMark){
				 txt_AtStr.setText(" 您位於:");
				 txt_At.setText(" "+ AtMarkName);			
				 AtPark();//顯示現在位置
			 }
			 else
				 AtAccess(); //顯示目前出發地			 
		 }
		 if(DirectArrived == 0)
			 txt_Destination.setText(" " + DestinationName);
		 else{
			 txt_Destination.setText(" " + DirectArrivedText);
			 btn_Guide.setVisibility(View.GONE);
		 }
	  }
	  
	/**
	 * Highlights the access label in red and loads the starting access map using the Current*
	 * area.
	 */
	private void AtAccess() {
	    txt_At.setTextColor(Color.BLACK);
	    txt_MapAccess.setTextColor(Color.RED);
	    LocationMap = CurrentLocationMap;
	    MapAreaX1 =CurrentAreaX1;
	    MapAreaY1 = CurrentAreaY1;
	    MapAreaX2=CurrentAreaX2;
	    MapAreaY2=CurrentAreaY2;
	    MapViewX=CurrentMapViewX;
	    MapViewY=CurrentMapViewY;
	    // The dialog must be open before the thread starts, since ShowPic dismisses it when the
	    // map is set.
	    LoadingDialog = ProgressDialog.show(getActivity(), "", "請稍後..", true);
    	thread = new ShowPicThread();
	    thread.start();
	
	}

	private void AtPark() {
	// If the label still holds the layout's prompt text, no position is known. This happens in
	// "AccessList" without a mark, so a toast is shown instead of a map.
	if(!txt_AtStr.getText().toString().equals(" 您尚未選擇出發地")){
	    txt_MapAccess.setTextColor(Color.BLACK);
	    txt_At.setTextColor(Color.RED);
	    LocationMap = AtLocationMap;
	    MapAreaX1 =AtAreaX1;
	    MapAreaY1 = AtAreaY1;
	    MapAreaX2=AtAreaX2;
	    MapAreaY2=AtAreaY2;
	    MapViewX=AtMapViewX;
	    MapViewY=AtMapViewY;
	    LoadingDialog = ProgressDialog.show(getActivity(), "", "請稍後..", true);
    	thread = new ShowPicThread();
	    thread.start();
	 }else
		 Toast.makeText(getActivity().getApplicationContext(), "請先至「去哪裡?」點擊出口列表或掃描e7.NET的定位點QR Code後始可顯示現在位置地圖!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Must run before SetView and the click handlers, because every label and the map view are
	 * written through these fields.
	 */
	private void FindView() {
		txt_AtStr = (TextView)view.findViewById(R.id.txt_AtStr);
		txt_At = (TextView)view.findViewById(R.id.txt_At);
		txt_MapAccess = (TextView)view.findViewById(R.id.txt_MapAccess);
		txt_ToAccess = (TextView)view.findViewById(R.id.txt_ToAccess);
		txt_Destination = (TextView)view.findViewById(R.id.txt_Destination);
		txt_MapAccess.setTextSize(14);
		txt_ToAccess.setTextSize(14);
		txt_At.setTextSize(14);
		btn_Guide = (ImageButton) view.findViewById(R.id.btn_Guide);
		btn_Guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		           GuideToDestination(); 
			}
		});
		ImageButton btn_At = (ImageButton) view.findViewById(R.id.btn_At);
		btn_At.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		           AtPark(); 
			}

		});
		ImageButton btn_MapAccess = (ImageButton) view.findViewById(R.id.btn_MapAccess);
		btn_MapAccess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		           AtAccess(); 
			}
		});
		MapImageView = (SmartImageView) view.findViewById(R.id.img_Map);		
	}
	
	private void  GuideToDestination()	{
		// Create a Uri from an intent string. Use the result to create an Intent.
		String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f (%s)&daddr=%f,%f (%s)", CurrentAccessLatitude, CurrentAccessLongitude, CurrentLocationName+"-"+CurrentAccessName, DestinationLatitude, DestinationLongitude,DestinationName+"("+DestinationAddr+")");
		Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		try
		{
		    startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
		    try
		    {
		        Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		        startActivity(unrestrictedIntent);
		    }
		    catch(ActivityNotFoundException innerEx)
		    {
		        Toast.makeText(getActivity().getApplicationContext(), "請安裝Google map APP", Toast.LENGTH_LONG).show();
		    }
		}
	}
	
    /**
     * Decodes <external storage>/ie7/Pic/<Name>. It returns null when storage reports "removed",
     * when the file is missing or undecodable, or when an exception occurs.
     */
    private Bitmap ReadPic(String Name){
    	Bitmap b = null;
         if(!Environment.getExternalStorageState().equals("removed"))
    		try {
    	 		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inPurgeable = true;
	    		// RGB_565 uses 2 bytes per pixel, so a 1000×800 map needs about 1.6 MB instead of
	    		// 3.2 MB with ARGB_8888.
	    		options.inPreferredConfig = Bitmap.Config.RGB_565;
    	 		File SDCardpath = Environment.getExternalStorageDirectory();
    	 		File myDataPath = new File(SDCardpath.getAbsolutePath()+ "/ie7"+"/Pic/");
    	 		// The folder is created when absent, so later file copies find it. A missing image
    	 		// still yields null.
    	 		if(!myDataPath.exists()) myDataPath.mkdirs();
    	 		String Path = SDCardpath.getAbsolutePath() + "/ie7" + "/Pic/" + Name;
    			b = BitmapFactory.decodeFile(Path,options);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}        				
    	 return b;
    }
   	
    public AdapterView.OnItemClickListener ListClickListener = new AdapterView.OnItemClickListener(){
       @Override
       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	       }
    };
	
   @Override
   public void onActivityCreated(Bundle savedInstanceState)	{
    super.onActivityCreated(savedInstanceState);
   }
   
	/**
	 * Only chooses the message type after a 50 ms pause; the decoding itself happens in ShowPic on
	 * the handler's thread.
	 */
	class ShowPicThread extends Thread{
		@Override
		public void run() {
			super.run();
			// 休息50毫秒
			try {
				Thread.sleep(50);
				Message msg = new Message();
				// A name equal to LastLocationMap means MapBitmap already holds this map, so what
				// = 0 skips the file read.
				if(!LastLocationMap.equals(LocationMap))
					msg.what = 1;
				else
					msg.what = 0;					
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	  @Override
	  public void onStart(){
	     super.onStart();
	     // The map recycled in onStop is read again when the fragment comes back.
	     if(MapBitmap != null && MapBitmap.isRecycled()){
	    	 thread = new ShowPicThread();
	    	 thread.start();
	     }
	  }
		
	  @Override
	  public void onStop(){		  	      	  
	     super.onStop();
	     // After recycle the bitmap can't be drawn, so the view is cleared below and
	     // LastLocationMap is reset. That makes the next ShowPicThread send what = 1 and decode a
	     // fresh bitmap.
	     if(MapBitmap != null ) {
	    	 if(!MapBitmap.isRecycled())
	    		 MapBitmap.recycle();
	     }
	     // 圖已回收, 下次顯示時需重新讀取
	     LastLocationMap = "-1";
	     if (MapImageView != null)	{
	    	 MapImageView.Clear();    	 
	    	 MapImageView.setImageDrawable(null);
	     }
	     System.gc();		 
	  }
		  
	  /**
	   * LoadingDialog is null until AtAccess or AtPark first runs, and the onStart path reaches
	   * here without opening a new dialog, hence both checks.
	   */
	  private void DismissDialogLoading(){ 
		 if(LoadingDialog != null)
    		if(LoadingDialog.isShowing())
    			LoadingDialog.dismiss();
		  }
}
