/*
 * Shows a shake prompt and, after two strong shakes of the device, a list of content categories;
 * each category opens a sub-view inside the same layout: distance-sorted lists of parking spots,
 * attractions or shops, a joke list with a detail page, or a weather panel. All data arrives in
 * the fragment arguments and is read once in onCreateView; nothing is fetched here except the
 * weather icon. The accelerometer listener is registered while the page is visible or started, and
 * removed when it is hidden, stopped or detached. Screens are switched by adding and removing
 * child views on one LinearLayout. NowType records the open sub-view so the back button knows what
 * to remove, and OnListPK maps rows of the current sorted list back to item PKs.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FragShake extends Fragment implements SensorEventListener {
	//for list
    private View view;
    /**
     * Single container for every screen; switching screens means removing the current children and
     * adding the new ones, so each view must be removed before it is added again.
     */
    private LinearLayout layout;
    private ListView list_Shake;
    private ImageButton btn_backlist; 
    private ImageButton btn_Jokebacklist; 
    private ListView list_Location;
    private ListView list_Attraction;
    private ListView list_Shop;
    private ListView list_Joke;
    private TextView txt_JokeTitle;
    private TextView txt_JokeContent;
    /**
     * Overwritten on every BitmapResize call; it only holds the factor from the most recent
     * resize.
     */
    private float ScaleRate;
    private ImageView img_Shake;
    private ImageView img_At;
    //for 地標
    private ImageView img_Weather;
    private TextView txt_At;
    private TextView txt_Weather;
    
   
    /**
     * Read from the arguments: true skips the shake prompt and opens the category list at once.
     */
    private boolean ShowShakeList;
    /**
     * Height supplied in the arguments, used only to derive top padding: one eighth on the prompt
     * screen, one quarter on the weather screen.
     */
    private int LayoutH;
    private double lat;
    private double lng;
    
    private String City;
    private String Area;
    
    /**
     * Parallel to PriorityList by index; a type is listed only when its priority is below 1000.
     */
    private ArrayList<String> PriorityTypeList=new ArrayList<String>();
    private ArrayList<Integer> PriorityList=new ArrayList<Integer>();
    private String AreaCode;
  
    /**
     * The location lists are parallel: index i in each list describes the same parking location,
     * and the list builders and detail lookup rely on this alignment.
     */
    private ArrayList<String> LocationPKList = new ArrayList<String>();
    private ArrayList<String> LocationNameList = new ArrayList<String>();
    /**
     * A value of -1 means the location gives no free-spot count.
     */
    private ArrayList<Integer> EmptySpotNumList = new ArrayList<Integer>();
	private ArrayList<String> LocationAddrList = new ArrayList<String>();
	/**
	 * Coordinates are kept as text and parsed with Double.parseDouble each time a list is built.
	 */
	private ArrayList<String> LocationLongitudeList = new ArrayList<String>();
	private ArrayList<String> LocationLatitudeList = new ArrayList<String>();
	private int LocationNum;
    
	private ArrayList<String> AttractionPKList = new ArrayList<String>();
	private ArrayList<String> AttractionNameList = new ArrayList<String>();
	private ArrayList<String> AttractionAddrList = new ArrayList<String>();
	private ArrayList<String> AttractionLongitudeList = new ArrayList<String>();
	private ArrayList<String> AttractionLatitudeList = new ArrayList<String>();
	private int AttractionNum;
    
	private ArrayList<String> ShopPKList = new ArrayList<String>();
	private ArrayList<String> ShopNameList = new ArrayList<String>();
	private ArrayList<String> ShopAddrList = new ArrayList<String>();
	private ArrayList<String> ShopLongitudeList = new ArrayList<String>();
	private ArrayList<String> ShopLatitudeList = new ArrayList<String>();
	private int ShopNum;
  
    private ArrayList<String> JokePKList = new ArrayList<String>();
    private ArrayList<String> JokeTitleList = new ArrayList<String>();
    private ArrayList<String> JokeContentList = new ArrayList<String>();
    private ArrayList<String> JokeWebsiteList = new ArrayList<String>();
    private ArrayList<String> JokeAuthorList = new ArrayList<String>();
    private ArrayList<String> JokeTimeList = new ArrayList<String>();
    private int JokeNum;
    
    /**
     * Either "Main" or the label of the open category; the back button uses it to decide which
     * views to remove.
     */
    private String NowType="Main";
    String UIDescription;
    String WeatherIconUrl;
    double Temp;
    int Humidity;
    double WindSpeed;
    int Pressure;
    /**
     * PKs in the order of the rows currently shown, after sorting; a row position is turned back
     * into a source index by looking its PK up in the original PK list.
     */
    private ArrayList<String> OnListPK = new ArrayList<String>();
    /**
     * Category labels in the same order as the rows of list_Shake, so a clicked position indexes
     * straight into this list.
     */
    private ArrayList<String> OnListType = new ArrayList<String>();
    private String[] ArrType;
    
  //for shaking
  	private int ShakedCounter=0;
  	/**
  	 * Becomes true once the category list is shown; it stops later shakes from rebuilding the
  	 * screen.
  	 */
  	private boolean ShowList=false;
  	private SensorManager mSensorManager; 
  	/**
  	 * Compared with mSpeed, which is scaled by 10000, so it is not in physical units.
  	 */
  	private static final int SPEED_SHRESHOLD = 1000; // 觸發事件的搖晃速度   
  	/**
  	 * Sensor events arriving less than 100 ms after the last accepted one are ignored.
  	 */
  	private static final int UPTATE_INTERVAL_TIME = 100; // 認定為兩個不同搖晃事件的時間間隔
  	private float mLastX; //前一次搖晃的x座標
  	private float mLastY; //前一次搖晃的y座標
  	private float mLastZ; //前一次搖晃的z座標
  	/**
  	 * Starts at 0, so the first event's interval is the whole current epoch time, which makes its
  	 * speed close to zero and keeps it from counting as a shake.
  	 */
  	private long mLastUpdateTime; //前一次搖晃事件的時間
  	private double mSpeed;
  	
  	private Sensor mSensor; 
     
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        // The sensor manager must exist before any register or unregister call; setMenuVisibility
        // checks for null because it can run before this.
        super.onCreate(savedInstanceState); 
        //取得感測器服務
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }
    
    //onSensorChanged() 傳入感測器事件,values 依序為 x,y,z 三軸的數值
	@Override
	public void onSensorChanged(SensorEvent event) {  
		 //現在的到時時間  
        long mCurrentUpdateTime = System.currentTimeMillis();
       
        //兩次更新的時間間隔  
        long mTimeInterval = mCurrentUpdateTime - mLastUpdateTime;
        // Throttle: too-close events are dropped without updating the stored axes, so the next
        // accepted event measures change across the whole gap.
        if (mTimeInterval < UPTATE_INTERVAL_TIME)
        return;
        //現在的時間編程上次更新的時間 
        mLastUpdateTime = mCurrentUpdateTime;
        
        //取得x,y,z座標
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        //現在—上一次的x,y,z座標 
        float mDeltaX = x - mLastX;
        // Change per axis since the last accepted reading.
        float mDeltaY = y - mLastY;
        float mDeltaZ = z - mLastZ;
        //更新x,y,z座標 
        mLastX = x;
        mLastY = y;
        // Speed is the length of the change vector divided by the interval, times 10000; deltas of
        // (6, 8, 0) over 100 ms give 10 / 100 * 10000 = 1000, which just meets the threshold,
        // while (3, 4, 0) over 100 ms gives 500 and is ignored.
        mLastZ = z;
        
        //計算偵測結果,乘10000是個經驗數值  
        mSpeed = Math.sqrt( mDeltaX * mDeltaX + mDeltaY * mDeltaY + mDeltaZ * mDeltaZ ) / mTimeInterval * 10000;
        
        //對照數值調整 
        if (mSpeed >= SPEED_SHRESHOLD) { 
        	System.out.println("[ShakedCounter]"+ShakedCounter);
        	// The counter is never reset, so the prompt is left on the second qualifying reading,
        	// not the first.
        	ShakedCounter+=1;
			// The prompt views are removed before the category list is added so the list fills the
			// layout alone.
			if(ShowList==false&&ShakedCounter>1){
				ShowList=true;
				layout.removeView(img_Shake);
				layout.removeView(txt_At);
				layout.removeView(img_At);
				ShowShakeList();
			}
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor,int accuracy) {
    //不做處理!
    }

    /**
     * Ties the accelerometer listener to page visibility so shakes are only counted while this
     * page is on screen.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
    	super.setMenuVisibility(visible);
	    if(mSensorManager != null) {
	    	if (visible) {
	    		registerSensorListener();
	    	}
	    	else{
	    		unregisterSensorListener();
	    	}
	    }
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Registers only if the fragment is marked as visible to the user; a hidden page waits for
    	// setMenuVisibility(true).
    	if(getUserVisibleHint()) {
    		registerSensorListener();
    	}
    }
    
    private void registerSensorListener() {
    	// Uses the first accelerometer the sensor manager lists, at game-rate delivery; the 100 ms
    	// throttle in onSensorChanged then drops most events.
    	mSensorManager.registerListener(this, 
    			mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0), 
    			SensorManager.SENSOR_DELAY_GAME);
    }

    private void unregisterSensorListener() {
    	// Removes this listener from all sensors it was registered for.
    	mSensorManager.unregisterListener(this);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {   
        // The inflated layout only supplies the container; every other view is created in code
        // below.
        view=inflater.inflate(R.layout.fragment_list, container, false); 
    	layout=(LinearLayout) view.findViewById(R.id.Layout);
    	layout.setBackgroundColor(Color.WHITE);
    	list_Shake = new ListView(view.getContext());
    	list_Shake.setScrollingCacheEnabled(false); //避免搖晃ListView時會黑屏
    	// Without arguments nothing else is created and an empty white container is returned.
    	if(getArguments()!=null ){
    		
    		btn_backlist = new ImageButton(view.getContext());
    		btn_backlist.setImageResource(R.drawable.btn_backlist);
    		btn_backlist.setBackgroundColor(Color.parseColor("#00ffffff")); //parseColor 16進位
    		// Back from a category screen: removes the views that screen added, then rebuilds the
    		// category list.
    		btn_backlist.setOnClickListener(new View.OnClickListener() {
		
				public void onClick(View v) {
					if(NowType.equals("附近停車場")){
						layout.removeView(btn_backlist);
						layout.removeView(list_Location);
					}else if(NowType.equals("附近商店")){
						layout.removeView(btn_backlist);
						layout.removeView(list_Shop);
					}else if(NowType.equals("附近景點")){
						layout.removeView(btn_backlist);
						layout.removeView(list_Attraction);
					}else if(NowType.equals("笑話")){
						layout.removeView(list_Joke);
						layout.removeView(btn_backlist);
					}else if(NowType.equals("在地天氣")){
						layout.removeView(img_At);
						layout.removeView(txt_At);							
						layout.removeView(img_Weather);
						layout.removeView(txt_Weather);	
						layout.removeView(btn_backlist);
					}
					// Cleared because the list builders only append to OnListPK; without this, PKs
					// from a previous list would shift every row lookup.
					OnListPK.clear();
					NowType="Main";
					ShowShakeList();
				}
    		});
    		
    		list_Location = new ListView(view.getContext());
    		list_Attraction = new ListView(view.getContext());
    		list_Shop = new ListView(view.getContext());
    		list_Location.setScrollingCacheEnabled(false); //避免搖晃ListView時會黑屏
    		list_Attraction.setScrollingCacheEnabled(false); //避免搖晃ListView時會黑屏
    		list_Shop.setScrollingCacheEnabled(false); //避免搖晃ListView時會黑屏
    		img_At = new ImageView(view.getContext());
    		img_At.setImageResource(R.drawable.icon_location);
    		txt_At = new TextView(view.getContext());
    		txt_Weather = new TextView(view.getContext());
    		img_Weather = new ImageView(view.getContext());
    		list_Joke = new ListView(view.getContext());
    		list_Joke.setScrollingCacheEnabled(false); //避免搖晃ListView時會黑屏
    		txt_JokeTitle = new TextView(view.getContext());
    		txt_JokeTitle.setTextSize(20);
    		txt_JokeTitle.setGravity(Gravity.CENTER);
    		txt_JokeContent = new TextView(view.getContext());
    		txt_JokeContent.setTextSize(16);
    		txt_JokeContent.setGravity(Gravity.CENTER);
    		btn_Jokebacklist = new ImageButton(view.getContext());
    		btn_Jokebacklist.setImageResource(R.drawable.btn_backlist);
    		btn_Jokebacklist.setBackgroundColor(Color.parseColor("#00ffffff")); //parseColor 16進位
    		// Back from a joke detail to the joke list; NowType still holds the joke label, so the
    		// main back button later removes the joke list correctly.
    		btn_Jokebacklist.setOnClickListener(new View.OnClickListener() {
    			
				public void onClick(View v) {
					layout.removeView(txt_JokeTitle);
					layout.removeView(txt_JokeContent);
					layout.removeView(btn_Jokebacklist);
					layout.setPadding(0, 0, 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
					// Restores the same child order that SelectedType builds: back button on top,
					// list filling the rest.
					layout.addView(btn_backlist, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					layout.addView(list_Joke, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					ShowJokeList();
				}
    		});
    		
    		//get args
    		ShowShakeList=getArguments().getBoolean("ShowShakeList");
    		// Every lookup below reads the same argument bundle; a missing key yields the Bundle
    		// default (null for lists and strings, 0 for numbers).
    		LayoutH=getArguments().getInt("LayoutH");
    		
    		lat=getArguments().getDouble("lat");
    		lng=getArguments().getDouble("lng");
    		PriorityTypeList=getArguments().getStringArrayList("PriorityTypeList");
    		PriorityList=getArguments().getIntegerArrayList("PriorityList");
    		AreaCode=getArguments().getString("AreaCode");
    		City=getArguments().getString("City");
    		Area=getArguments().getString("Area");
    		
    		// These lists are used by index together, so the sender must give them equal length
    		// and matching order.
    		LocationPKList=getArguments().getStringArrayList("LocationPKList");
    		LocationNameList=getArguments().getStringArrayList("LocationNameList");
    		EmptySpotNumList=getArguments().getIntegerArrayList("EmptySpotNumList");
    		LocationAddrList=getArguments().getStringArrayList("LocationAddrList");
    		LocationLongitudeList=getArguments().getStringArrayList("LocationLongitudeList");
    		LocationLatitudeList=getArguments().getStringArrayList("LocationLatitudeList");    	
    		
    		AttractionPKList=getArguments().getStringArrayList("AttractionPKList");
    		AttractionNameList=getArguments().getStringArrayList("AttractionNameList");
    		AttractionAddrList=getArguments().getStringArrayList("AttractionAddrList");
    		AttractionLongitudeList=getArguments().getStringArrayList("AttractionLongitudeList");
    		AttractionLatitudeList=getArguments().getStringArrayList("AttractionLatitudeList");    		
    		
    		ShopPKList=getArguments().getStringArrayList("ShopPKList");
    		ShopNameList=getArguments().getStringArrayList("ShopNameList");
    		ShopAddrList=getArguments().getStringArrayList("ShopAddrList");
    		ShopLongitudeList=getArguments().getStringArrayList("ShopLongitudeList");
    		ShopLatitudeList=getArguments().getStringArrayList("ShopLatitudeList");

    		JokePKList=getArguments().getStringArrayList("JokePKList");
    		JokeTitleList=getArguments().getStringArrayList("JokeTitleList");
    		JokeContentList=getArguments().getStringArrayList("JokeContentList");
    		JokeWebsiteList=getArguments().getStringArrayList("JokeWebsiteList");
    		JokeAuthorList=getArguments().getStringArrayList("JokeAuthorList");
    		JokeTimeList=getArguments().getStringArrayList("JokeTimeList");
    		
    		Temp=getArguments().getDouble("Temp");
    		Pressure=getArguments().getInt("Pressure");
    		Humidity=getArguments().getInt("Humidity");
    		WindSpeed=getArguments().getDouble("WindSpeed");
    		UIDescription=getArguments().getString("UIDescription");
    		WeatherIconUrl=getArguments().getString("WeatherIconUrl");
    		
    		LocationNum=getArguments().getInt("LocationNum");
    		AttractionNum=getArguments().getInt("AttractionNum");
    		ShopNum=getArguments().getInt("ShopNum");
    		JokeNum=getArguments().getInt("JokeNum");
    	
    		// Shake prompt screen: image, location icon and location text, centred and pushed down
    		// by padding.
    		if(ShowShakeList==false){
    			ShowList=false;
    			// LayoutH / 8 is integer division done before Math.round, so a height of 1003
    			// gives 125 px of top padding.
    			layout.setPadding(0, Math.round(LayoutH/8), 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
        		img_Shake = new ImageView(view.getContext());
        		// Replaces the txt_At made above; the weather screen later reuses this instance.
        		txt_At=new TextView(view.getContext());
        		layout.setGravity(Gravity.CENTER_HORIZONTAL);
        		img_Shake.setImageResource(R.drawable.img_shake);
        		layout.addView(img_Shake);
        		layout.addView(img_At);
        		layout.addView(txt_At);
        		// With an empty area only the city is shown, avoiding a trailing space.
        		if(Area.length()>0){
        			txt_At.setText(City+" "+Area);
        		}else{
        			txt_At.setText(City);
        		}
        		txt_At.setTextSize(20);
        		txt_At.setGravity(Gravity.CENTER);   		
    		}else{
    			  // Skips the prompt; no shaking is needed to reach the list in this mode.
    			  ShowShakeList();
    		}
    	}
		return view;
	}
    
    /**
     * Builds the category screen: filters the types by priority, picks an icon per type, scales
     * the icons and binds them to list_Shake.
     */
    private void ShowShakeList(){
    	layout.setBackgroundResource(R.drawable.layout_background);
    	// Cleared first because labels are appended below; the rows and OnListType must stay the
    	// same length.
    	OnListType.clear();
    		int i=0;
    		ShowList=true;
    		layout.setPadding(0, 0, 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
    		layout.addView(list_Shake, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    		
    		// Keeps the given order rather than sorting by priority; types [A, B, C] with
    		// priorities [1, 1000, 5] list A then C.
    		for(i=0;i<PriorityTypeList.size();i++){   			
    			if(PriorityList.get(i)<1000){
    				OnListType.add(PriorityTypeList.get(i));
    			}
    		}
    		ArrType=new String[OnListType.size()]; 
    		OnListType.toArray(ArrType);
    		
    		Bitmap[] OnListPicArr=new Bitmap[OnListType.size()];
    		for(i=0;i<OnListPicArr.length;i++){
    			Bitmap b;
        		if(OnListType.get(i).equals("附近停車場")){
        			b=BitmapFactory.decodeResource(getResources(), R.drawable.icon_parkinglot);
        		}else if(OnListType.get(i).equals("附近商店")){
        			b=BitmapFactory.decodeResource(getResources(), R.drawable.icon_shop);
        		}else if(OnListType.get(i).equals("附近景點")){
        			b=BitmapFactory.decodeResource(getResources(), R.drawable.icon_attraction);
        		}else if(OnListType.get(i).equals("笑話")){
        			b=BitmapFactory.decodeResource(getResources(), R.drawable.icon_joke);
        		}else if(OnListType.get(i).equals("在地天氣")){
        			b=BitmapFactory.decodeResource(getResources(), R.drawable.icon_weather);
        		}else{
        			b=BitmapFactory.decodeResource(getResources(), R.drawable.icon_parkinglot);
        		}
        		
            	OnListPicArr[i]=BitmapResize(b);
        	}
    		// Labels and icons are passed in the same order, so row position equals the index in
    		// OnListType used by SelectedType.
    		ListAdapter adp = new AdapterPicListViewSingle(getActivity(),ArrType, OnListPicArr);
    		list_Shake.setAdapter(adp);	
    		list_Shake.setOnItemClickListener(ListClickListener);
    
    }
    
    public AdapterView.OnItemClickListener ListClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			SelectedType(position);
		}
	};
	
	/**
	 * Turns a category row into its screen: stores the label in NowType, removes list_Shake and
	 * adds the back button plus that category's views.
	 */
	private void SelectedType(int position){
		String Type=OnListType.get(position);
		NowType=Type;
		
		if(Type.equals("附近停車場")){
			layout.removeView(list_Shake);
			layout.setPadding(0, 0, 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
			layout.addView(btn_backlist, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			layout.addView(list_Location, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			SetLocationList();
		}else if(Type.equals("附近商店")){
			layout.removeView(list_Shake);
			layout.setPadding(0, 0, 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
			layout.addView(btn_backlist, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			layout.addView(list_Shop, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			SetShopList();
			
		}else if(Type.equals("附近景點")){
			layout.removeView(list_Shake);
			layout.setPadding(0, 0, 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
			layout.addView(btn_backlist, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			layout.addView(list_Attraction, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			SetAttractionList(); 			

		}else if(Type.equals("笑話")){
			layout.removeView(list_Shake);
			layout.setPadding(0, 0, 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
			layout.addView(btn_backlist, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			layout.addView(list_Joke, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
			ShowJokeList();
	
		}else if(Type.equals("在地天氣")){
			layout.removeView(list_Shake);
			// The weather panel is pushed down a quarter of LayoutH; integer division happens
			// first, e.g. 1000 gives 250 px.
			layout.setPadding(0, Math.round(LayoutH/4), 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
			layout.addView(btn_backlist);
			layout.addView(txt_At);
			layout.addView(img_Weather);
			layout.addView(txt_Weather);	
			img_Weather.setMinimumWidth(300);
			img_Weather.setMinimumHeight(300);
			// Hands the icon URL to ImageDownloader bound to img_Weather; the minimum size set
			// above keeps space for the image before it arrives.
			new ImageDownloader(img_Weather).execute(WeatherIconUrl);
			// Each value gets its own line with unit text; description "Clear", Temp 25.5 and
			// Humidity 60 start with "Clear", "25.5°C" and the humidity line ending in "60%".
			String WeatherStr=UIDescription+"\n"+Temp+"°C"+"\n"+"濕度:"+Humidity+"%\n"+"風力:"+WindSpeed+" m/s\n"+"氣壓:"+Pressure+"hpa(百帕)";
			txt_Weather.setText(WeatherStr);
			txt_Weather.setTextSize(20);
			txt_Weather.setGravity(Gravity.CENTER);
			txt_At.setText(City+" "+Area);
    		txt_At.setTextSize(20);
    		txt_At.setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * Builds the joke list in the given order with the same icon on every row, so a row position
	 * indexes the joke lists directly.
	 */
	private void ShowJokeList(){
		String[] JokeTitleArr = new String[JokeTitleList.size()];    		
    	JokeTitleList.toArray(JokeTitleArr);	
    	Bitmap[] OnListPicArr=new Bitmap[JokeTitleArr.length];
		for(int i=0;i<OnListPicArr.length;i++){
    		Bitmap b=BitmapFactory.decodeResource(getResources(), R.drawable.icon_joke);
        	OnListPicArr[i]=BitmapResize(b);	
    	}
    	ListAdapter adp = new AdapterPicListViewSingle(getActivity(),JokeTitleArr, OnListPicArr);
    	list_Joke.setAdapter(adp);
    	// A new click listener is attached on every rebuild, replacing the previous one.
    	list_Joke.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				SelectedJoke(position);
			}
		});
	}
	
	/**
	 * Builds the parking list: computes each location's distance from the fragment's lat and lng,
	 * formats the row text, sorts the rows nearest first and binds them.
	 */
	private void SetLocationList(){
    	ArrayList<String> OnListTitle=new ArrayList<String>(); 
		ArrayList<String> OnListContent=new ArrayList<String>(); 
		ArrayList<Double> OnListDistance=new ArrayList<Double>();
    	for(int i=0;i<LocationPKList.size();i++){
			// The current longitude and latitude come first, then the item's; a coordinate string
			// that is not numeric makes parseDouble throw NumberFormatException.
			double Dis=Functions.CalDistance(lng,lat,Double.parseDouble(LocationLongitudeList.get(i)),Double.parseDouble(LocationLatitudeList.get(i)));
			String DisStr=Functions.DistanceText(Dis);
			String Title=LocationNameList.get(i);
			String EmptySpotStr;
			String Content;
			// The -1 sentinel switches to the no-information text instead of a count.
			if(EmptySpotNumList.get(i)==-1){
				EmptySpotStr="無提供剩餘車位資訊";
			}else{
				EmptySpotStr="剩餘"+String.valueOf(EmptySpotNumList.get(i))+"個車位";
			}
			// Row body is the spot text, a newline, then the address with the formatted distance
			// in parentheses.
			Content=EmptySpotStr+"\n"+LocationAddrList.get(i)+"("+DisStr+")";
			// Appends to the shared OnListPK, which is relied on to be empty when this list is
			// built.
			OnListPK.add(LocationPKList.get(i));
			OnListTitle.add(Title);
			OnListContent.add(Content);
			OnListDistance.add(Dis);
		}
		
    	//bubble sort
    	boolean swapped=true;
    	// Bubble sort on distance that swaps all four lists together so titles, bodies and PKs
    	// stay aligned; j shrinks the scan because each pass moves the largest remaining distance
    	// to the end. Distances [3, 1, 2]: pass one gives [1, 3, 2] then [1, 2, 3]; pass two finds
    	// no swap and stops.
    	int j=0;
    	double tmpDis;
    	String tmpPK,tmpTitle,tmpContent;
    	while(swapped){
    		swapped=false;
    		j++;
    		// With zero or one row the bound is not positive, so the loop body never runs and the
    		// sort ends after one pass; strict > keeps equal distances in input order.
    		for(int i=0;i<OnListDistance.size()-j;i++){
    			if(OnListDistance.get(i)>OnListDistance.get(i+1)){
    				tmpDis=OnListDistance.get(i);
    				OnListDistance.set(i, OnListDistance.get(i+1));
    				OnListDistance.set(i+1, tmpDis);
    				tmpPK=OnListPK.get(i);
    				OnListPK.set(i, OnListPK.get(i+1));
    				OnListPK.set(i+1, tmpPK);
    				tmpTitle=OnListTitle.get(i);
    				OnListTitle.set(i, OnListTitle.get(i+1));
    				OnListTitle.set(i+1, tmpTitle);
    				tmpContent=OnListContent.get(i);
    				OnListContent.set(i, OnListContent.get(i+1));
    				OnListContent.set(i+1, tmpContent);
    				swapped=true;
    			}
    		}
    	}
		
    	// Keys mTitle and mContent are mapped to the two text views of the built-in two-line row
    	// below.
    	ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
    	for(int i=0;i<OnListPK.size();i++){
    		HashMap<String, String> item = new HashMap<String, String>();
    		item.put("mTitle", OnListTitle.get(i));
    		item.put("mContent", OnListContent.get(i));
    		list.add(item);		
    	}
    	
    	list_Location.setAdapter(new SimpleAdapter(
				getActivity()
				,list
				, android.R.layout.simple_list_item_2//Android內建的Layout格式
				,new String[] {"mTitle", "mContent"}
				, new int []{android.R.id.text1, android.R.id.text2})
	); 
	list_Location.setOnItemClickListener(LocationListClickListener);
	}
	
	public AdapterView.OnItemClickListener LocationListClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			ShowLocationDetail(position);
		}
	};
	
	/**
	 * Maps a clicked row back to its parking location through OnListPK and opens that location's
	 * detail activity with the PK and the source tag.
	 */
	public void ShowLocationDetail(int position){
		int index=LocationPKList.indexOf(OnListPK.get(position)); //find index by pk
		if(index!=-1){
			Intent intent = new Intent();
	    	intent.setClass(getActivity(), ActParkingLocationDetail.class);
	    	Bundle bundle=new Bundle();
	    	bundle.putString("FromAct","ActMye7");
	    	bundle.putString("LocationPK",LocationPKList.get(index));
	    	intent.putExtras(bundle);
			startActivity(intent);
			// The host activity is finished after launching, so returning from the detail screen
			// does not come back here.
			getActivity().finish();
		}else{
			// Reached only if the row's PK is not in LocationPKList; nothing is opened.
			System.out.println("Can't find this Location");
		}
	}
	
	/**
	 * Same build as the parking list, but the row body has only the address and distance.
	 */
	private void SetAttractionList(){
    	ArrayList<String> OnListTitle=new ArrayList<String>();
		ArrayList<String> OnListContent=new ArrayList<String>(); 
		ArrayList<Double> OnListDistance=new ArrayList<Double>();
    	for(int i=0;i<AttractionPKList.size();i++){
			double Dis=Functions.CalDistance(lng,lat,Double.parseDouble(AttractionLongitudeList.get(i)),Double.parseDouble(AttractionLatitudeList.get(i)));
			String DisStr=Functions.DistanceText(Dis);
			String Title=AttractionNameList.get(i);
			String Content=AttractionAddrList.get(i)+"("+DisStr+")";
			OnListPK.add(AttractionPKList.get(i));
			OnListTitle.add(Title);
			OnListContent.add(Content);
			OnListDistance.add(Dis);
		}
		
    	//bubble sort
    	boolean swapped=true;
    	int j=0;
    	double tmpDis;
    	String tmpPK,tmpTitle,tmpContent;
    	// Same aligned bubble sort as the parking list, nearest attraction first.
    	while(swapped){
    		swapped=false;
    		j++;
    		for(int i=0;i<OnListDistance.size()-j;i++){
    			if(OnListDistance.get(i)>OnListDistance.get(i+1)){
    				tmpDis=OnListDistance.get(i);
    				OnListDistance.set(i, OnListDistance.get(i+1));
    				OnListDistance.set(i+1, tmpDis);
    				tmpPK=OnListPK.get(i);
    				OnListPK.set(i, OnListPK.get(i+1));
    				OnListPK.set(i+1, tmpPK);
    				tmpTitle=OnListTitle.get(i);
    				OnListTitle.set(i, OnListTitle.get(i+1));
    				OnListTitle.set(i+1, tmpTitle);
      				tmpContent=OnListContent.get(i);
    				OnListContent.set(i, OnListContent.get(i+1));
    				OnListContent.set(i+1, tmpContent);
    				swapped=true;
    			}
    		}
    	}
		
    	ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
    	for(int i=0;i<OnListPK.size();i++){
    		HashMap<String, String> item = new HashMap<String, String>();
    		item.put("mTitle", OnListTitle.get(i));
    		item.put("mContent", OnListContent.get(i));
    		list.add(item);		
    	}
    	
    	list_Attraction.setAdapter(new SimpleAdapter(
				getActivity()
				,list
				, android.R.layout.simple_list_item_2//Android內建的Layout格式
				,new String[] {"mTitle", "mContent"}
				, new int []{android.R.id.text1, android.R.id.text2})
	); 
	list_Attraction.setOnItemClickListener(AttractionListClickListener);
	}
	
	public AdapterView.OnItemClickListener AttractionListClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			ShowAttractionDetail(position);
		}
	};
	
	/**
	 * Maps a clicked row back to its attraction through OnListPK and opens the attraction detail
	 * activity.
	 */
	public void ShowAttractionDetail(int position){
		int index=AttractionPKList.indexOf(OnListPK.get(position)); //find index by pk
		if(index!=-1){
			Intent intent = new Intent();
	    	intent.setClass(getActivity(), ActAttractionDetail.class);
	    	Bundle bundle=new Bundle();
	    	bundle.putString("FromAct","ActMye7");
	    	bundle.putString("AttractionPK",AttractionPKList.get(index));
	    	intent.putExtras(bundle);
			startActivity(intent);
			getActivity().finish();
		}else{
			System.out.println("Can't find this Attraction");
		}
	}
	
	/**
	 * Same build as the attraction list, using the shop lists.
	 */
	private void SetShopList(){
    	ArrayList<String> OnListTitle=new ArrayList<String>(); 
		ArrayList<String> OnListContent=new ArrayList<String>(); 
		ArrayList<Double> OnListDistance=new ArrayList<Double>();
    	for(int i=0;i<ShopPKList.size();i++){
			double Dis=Functions.CalDistance(lng,lat,Double.parseDouble(ShopLongitudeList.get(i)),Double.parseDouble(ShopLatitudeList.get(i)));
			String DisStr=Functions.DistanceText(Dis);
			String Title=ShopNameList.get(i);
			String Content=ShopAddrList.get(i)+"("+DisStr+")";
			OnListPK.add(ShopPKList.get(i));
			OnListTitle.add(Title);
			OnListContent.add(Content);
			OnListDistance.add(Dis);
		}
		
    	//bubble sort
    	boolean swapped=true;
    	int j=0;
    	double tmpDis;
    	String tmpPK,tmpTitle,tmpContent;
    	// Same aligned bubble sort, nearest shop first.
    	while(swapped){
    		swapped=false;
    		j++;
    		for(int i=0;i<OnListDistance.size()-j;i++){
    			if(OnListDistance.get(i)>OnListDistance.get(i+1)){
    				tmpDis=OnListDistance.get(i);
    				OnListDistance.set(i, OnListDistance.get(i+1));
    				OnListDistance.set(i+1, tmpDis);
    				tmpPK=OnListPK.get(i);
    				OnListPK.set(i, OnListPK.get(i+1));
    				OnListPK.set(i+1, tmpPK);
    				tmpTitle=OnListTitle.get(i);
    				OnListTitle.set(i, OnListTitle.get(i+1));
    				OnListTitle.set(i+1, tmpTitle);
    				tmpContent=OnListContent.get(i);
    				OnListContent.set(i, OnListContent.get(i+1));
    				OnListContent.set(i+1, tmpContent);
    				swapped=true;
    			}
    		}
    	}
		
    	ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
    	for(int i=0;i<OnListPK.size();i++){
    		HashMap<String, String> item = new HashMap<String, String>();
    		item.put("mTitle", OnListTitle.get(i));
    		item.put("mContent", OnListContent.get(i));
    		list.add(item);		
    	}
    	
    	list_Shop.setAdapter(new SimpleAdapter(
				getActivity()
				,list
				, android.R.layout.simple_list_item_2//Android內建的Layout格式
				,new String[] {"mTitle", "mContent"}
				, new int []{android.R.id.text1, android.R.id.text2})
	); 
	list_Shop.setOnItemClickListener(ShopListClickListener);
	}
	
	public AdapterView.OnItemClickListener ShopListClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			ShowShopDetail(position);
		}
	};

	/**
	 * Maps a clicked row back to its shop through OnListPK and opens the shop detail activity.
	 */
	public void ShowShopDetail(int position){
		int index=ShopPKList.indexOf(OnListPK.get(position)); //find index by pk
		if(index!=-1){
			Intent intent = new Intent();
	    	intent.setClass(getActivity(), ActShopDetail.class);
	    	Bundle bundle=new Bundle();
	    	bundle.putString("FromAct","ActMye7");
	    	bundle.putString("ShopPK",ShopPKList.get(index));
	    	intent.putExtras(bundle);
			startActivity(intent);
			getActivity().finish();
		}else{
			System.out.println("Can't find this Shop");
		}
	}
	
	/**
	 * Replaces the joke list with one joke's detail page and reports the opened joke to the host
	 * activity.
	 */
	private void SelectedJoke(int position){
		layout.removeView(btn_backlist);
		layout.removeView(list_Joke);
		// A fixed 250 px top padding, not derived from LayoutH like the other screens.
		layout.setPadding(0, 250, 0, 0);//設定編輯元件與版面邊界的距離(左,上,右,下)
		layout.addView(btn_Jokebacklist);
		layout.addView(txt_JokeTitle);
		layout.addView(txt_JokeContent);
		txt_JokeTitle.setText(JokeTitleList.get(position)+"\n\n");
		// Each "|" in the stored text becomes a line break; "a|b" shows as "a", "b" and a trailing
		// newline.
		String JokeStr=JokeContentList.get(position).replace("|", "\n")+"\n";
		String JokeWebsite=JokeWebsiteList.get(position);
		String JokeTime=JokeTimeList.get(position);
		String JokeAuthor=JokeAuthorList.get(position);
		// Optional fields are skipped when null or when they hold the literal text "null".
		if(JokeTime!=null&&!JokeTime.equals("null")){
			JokeStr+="\n發表時間:"+JokeTime;
		 }
		if(JokeWebsite!=null&&!JokeWebsite.equals("null")){
			JokeStr+="\n網頁:"+JokeWebsite;
		}
		if(JokeAuthor!=null&&!JokeAuthor.equals("null")){
			JokeStr+="\n作者:"+JokeAuthor;
		}
		txt_JokeContent.setText(JokeStr);
		
		// The host must be ActMye7; any other activity makes this cast throw ClassCastException.
		ActMye7 act =(ActMye7)getActivity();
		act.ReadJokePost(JokePKList.get(position));
	}
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops shake detection whenever the fragment is no longer started.
        unregisterSensorListener();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregisters again on detach as well as in onStop.
        unregisterSensorListener();
    }
    
    /**
     * Scales an icon so its width is 15% of the screen width, using the same factor on both axes
     * to keep the aspect ratio. On a 1080 px wide screen a 200 px icon gets 0.15 * 1080 / 200 =
     * 0.81 and becomes about 162 px.
     */
    private Bitmap BitmapResize(Bitmap bitmap){  	
    	DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float DMwidth = dm.widthPixels;
        ScaleRate=0.15f*DMwidth/bitmap.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale(ScaleRate, ScaleRate);
        // Builds a new filtered bitmap from the whole source using the scaling matrix.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
   
}
