/*
 * Shows one of two screens, chosen by the "ShowContent" argument. In "AccessList" mode it builds a
 * route list from parallel argument lists, and a tap hands that row's keys to the hosting
 * ActGuide. In "Detail" mode it shows one route with three map views (car entrance, parking area,
 * access). Each view copies its map name and rectangle into the shared LocationMap and MapArea
 * fields, shows a progress dialog and starts ShowPicThread. That thread posts to mHandler, which
 * calls ShowPic on the handler's thread, and ShowPic decodes the image again only when the map
 * name differs from LastLocationMap.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The host activity must be an ActGuide, since the list and back actions cast getActivity() to it.
 */
public class FragAccessList extends Fragment {
	
	
	/**
	 * Root of whichever layout onCreateView inflated; it stays null when there are no arguments,
	 * and then onCreateView returns null.
	 */
	private View view;
	
	//*************Basic*********************//	
	
	private Bitmap MapBitmap;
	/**
	 * Container looked up by R.id.Layout in either layout; in list mode the ListView is added to
	 * it in code.
	 */
	private LinearLayout layout;
	private RelativeLayout ReLayout;
	/**
	 * Only looked up in Detail mode, so it stays null on the list screen; Recycle checks for that.
	 */
	private SmartImageView MapImageView;
	private Paint paint = new Paint();
	private Thread thread;
	/**
	 * Built in the constructor with the no-argument Handler, so it is bound to the Looper of the
	 * thread that constructs the fragment and runs ShowPic there.
	 */
	private Handler mHandler;
	/**
	 * Replaced by each map switch; DismissDialogLoading closes only the most recent one.
	 */
	ProgressDialog LoadingDialog;
				
	//*************From params***********//
	
	
	
	private ListView list_Access;
	
		
	/**
	 * Selects the layout, the widgets and the content; it is read from the arguments and is never
	 * changed afterwards.
	 */
	private String ShowContent;
	/**
	 * The sentinel "-1" makes the first comparison in ShowPicThread unequal, so the first display
	 * always decodes, as long as no real map is named "-1".
	 */
	private String LastLocationMap = "-1";
	
	/**
	 * Parallel lists indexed by row: SetView loops over LocationPKList.size() and reads the same
	 * index from every other list, so each must be at least that long.
	 */
	private ArrayList<String>LocationPKList = new ArrayList<String>(); 
	private ArrayList<String>LocationNameList = new ArrayList<String>(); 
	private ArrayList<String>LocationAddrList = new ArrayList<String>(); 
	private ArrayList<String>DistanceList = new ArrayList<String>(); 
	private ArrayList<String>AccessPKList = new ArrayList<String>(); 
	private ArrayList<String>AccessNameList = new ArrayList<String>(); 
	private ArrayList<Integer>DirectArrivedList = new ArrayList<Integer>(); 
	private ArrayList<String>DirectArrivedTextList = new ArrayList<String>(); 
	
	
	/**
	 * Indexed by the same row as the lists above; ShowGuideDetail passes this key together with
	 * AccessPKList.
	 */
	private ArrayList<String>MapAccessPKList = new ArrayList<String>(); 
	private ArrayList<String>AccessTypeStrList = new ArrayList<String>(); 
	private ArrayList<String>FloorList = new ArrayList<String>(); 
	private ArrayList<String>AreaList = new ArrayList<String>(); 	
	private ArrayList<String>CarAccessNameList = new ArrayList<String>();
	private ArrayList<String>CarAccessLongitudeList = new ArrayList<String>(); 
	private ArrayList<String>CarAccessLatitudeList = new ArrayList<String>(); 
	
	//Detail
	
	private String LocationMap;
	/**
	 * Rectangle handed to MapImageView.setupView; AtCarAccess, AtPark or AtAccess overwrite it
	 * before each redraw.
	 */
	private int MapAreaX1;
	private int MapAreaX2;
	private int MapAreaY1;
	private int MapAreaY2;
	private int MapViewX;
	private int MapViewY;
		
	/**
	 * Detail-mode values copied from the arguments; the access values feed AtAccess and the car
	 * values feed AtCarAccess.
	 */
	private String CurrentLocationName;
	private double CurrentCarAccessLongitude;
	private double CurrentCarAccessLatitude;
	private int CurrentAreaEmptySpotNum;
	private String CurrentIsOriAccess;
	private String CurrentToAccessText;
	private String CurrentLocationMap;
	private int CurrentMapX;
	private int CurrentMapY;
	private String CurrentAccessName;
	private String CurrentAccessTypeStr;
	private String CurrentFloor;
	private String CurrentArea;
	private int CurrentAreaX1;
	private int CurrentAreaY1;
	private int CurrentAreaX2;
	private int CurrentAreaY2;
	private int CurrentMapViewX;
	private int CurrentMapViewY;
	private int CurrentCarMapX;
	private int CurrentCarMapY;
	private String CurrentCarAccessText;	
	private String CurrentCarAccessName;
	private Double CurrentAccessLongitude;
	private Double CurrentAccessLatitude;
	private String CurrentCarAreaFloor;
	private String CurrentCarArea;
	private String CurrentCarLocationMap;
	private int CurrentCarAreaX1;
	private int CurrentCarAreaY1;
	private int CurrentCarAreaX2;
	private int CurrentCarAreaY2;
	private int CurrentCarMapViewX;
	private int CurrentCarMapViewY;
	
	
	/**
	 * Parking target shown by AtPark; onCreateView copies the recommended area into it, and
	 * ChangeParkArea overwrites it with a nearby area.
	 */
	private String ParkLocationMap;
	private int ParkAreaX1;
	private int ParkAreaY1;
	private int ParkAreaX2;
	private int ParkAreaY2;
	private int ParkMapViewX;
	private int ParkMapViewY;	
	
    
	
	/**
	 * Nearby lists are parallel, and index i in each describes the same area; the row index of the
	 * dialog in ShowNearbyArea picks that entry.
	 */
	private ArrayList<String> CurrentLocationMapList = new ArrayList<String>();
	private ArrayList<String> NearbyAreaList  = new ArrayList<String>();
	private ArrayList<Integer> NearbyAreaEmptySpotNumList  = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyAreaX1List  = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyAreaY1List  = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyAreaX2List  = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyAreaY2List  = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyMapViewXList  = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyMapViewYList  = new ArrayList<Integer>();
	private ArrayList<String> NearbyLocationMapList  = new ArrayList<String>();
	private ArrayList<String> NearbyAreaFloorList  = new ArrayList<String>();
	
    //Detail
	
	 private TextView txt_Location;
	 private TextView txt_CarAccessStr;
	 private TextView txt_CarAccess;
	 private TextView txt_AreaStr;
	 private TextView txt_Area;
	 private TextView txt_AccessStr;
	 private TextView txt_Access;
	
	
	/**
	 * The handler forwards msg.what (1 for a changed map, 0 for the same map) to ShowPic.
	 */
	public FragAccessList() {
		mHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		    	super.handleMessage(msg);
		    	ShowPic(msg.what);
		    }
		};
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
	}
	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without arguments, nothing is inflated or wired, and the method returns a null view.
		if(getArguments()!=null){	
			  ShowContent = getArguments().getString("ShowContent");
			 
			  // Only these two values are handled.
			  if(ShowContent.equals("AccessList")){
				  view = inflater.inflate(
					     R.layout.fragment_list, container, false);
				  
				  // Replaces the preset empty lists with the argument lists; a missing key gives
				  // null here.
				  LocationPKList = getArguments().getStringArrayList("LocationPKList");
				  LocationNameList = getArguments().getStringArrayList("LocationNameList");
				  LocationAddrList = getArguments().getStringArrayList("LocationAddrList");
				  DistanceList = getArguments().getStringArrayList("DistanceList");
				  AccessPKList = getArguments().getStringArrayList("AccessPKList");
				  AccessNameList = getArguments().getStringArrayList("AccessNameList");
				  DirectArrivedList = getArguments().getIntegerArrayList("DirectArrivedList");
				  DirectArrivedTextList = getArguments().getStringArrayList("DirectArrivedTextList");

				  MapAccessPKList= getArguments().getStringArrayList("MapAccessPKList");
				  AccessTypeStrList = getArguments().getStringArrayList("AccessTypeStrList");
				  FloorList= getArguments().getStringArrayList("FloorList");
				  AreaList= getArguments().getStringArrayList("AreaList");
				  CarAccessNameList = getArguments().getStringArrayList("CarAccessNameList");
				  CarAccessLongitudeList= getArguments().getStringArrayList("CarAccessLongitudeList");
				  CarAccessLatitudeList = getArguments().getStringArrayList("CarAccessLatitudeList");
				  
				

			  }else if(ShowContent.equals("Detail")){
				  view = inflater.inflate(
					     R.layout.layout_guide, container, false);
				 
				  CurrentAccessName = getArguments().getString("CurrentAccessName");	  
				  // getDouble yields 0.0 for a missing key, which is then boxed into the Double
				  // field.
				  CurrentAccessLongitude = getArguments().getDouble("CurrentAccessLongitude");
				  CurrentAccessLatitude = getArguments().getDouble("CurrentAccessLatitude");
				  CurrentLocationName = getArguments().getString("CurrentLocationName");	
				  CurrentAreaEmptySpotNum = getArguments().getInt("CurrentAreaEmptySpotNum");
				  CurrentIsOriAccess = getArguments().getString("CurrentIsOriAccess");
				  CurrentLocationMap = getArguments().getString("CurrentLocationMap");
				  CurrentToAccessText = getArguments().getString("CurrentToAccessText");  
				  CurrentMapX = getArguments().getInt("CurrentMapX");
				  CurrentMapY = getArguments().getInt("CurrentMapY");
				  CurrentAccessTypeStr = getArguments().getString("CurrentAccessTypeStr");
				  CurrentFloor = getArguments().getString("CurrentFloor");
				  CurrentArea = getArguments().getString("CurrentArea");
				  CurrentAreaX1 = getArguments().getInt("CurrentAreaX1");
				  CurrentAreaY1 = getArguments().getInt("CurrentAreaY1");
				  CurrentAreaX2 = getArguments().getInt("CurrentAreaX2");
				  CurrentAreaY2 = getArguments().getInt("CurrentAreaY2");
				  CurrentMapViewX = getArguments().getInt("CurrentMapViewX");
				  CurrentMapViewY = getArguments().getInt("CurrentMapViewY");
				  CurrentCarMapX = getArguments().getInt("CurrentCarMapX");
				  CurrentCarMapY = getArguments().getInt("CurrentCarMapY");
				  CurrentCarAccessText = getArguments().getString("CurrentCarAccessText");	
		          CurrentCarAccessName = getArguments().getString("CurrentCarAccessName");
		          CurrentCarAccessLongitude = getArguments().getDouble("CurrentCarAccessLongitude");
		          CurrentCarAccessLatitude = getArguments().getDouble("CurrentCarAccessLatitude");
		          CurrentCarAreaFloor = getArguments().getString("CurrentCarAreaFloor");
		          CurrentCarArea = getArguments().getString("CurrentCarArea");
		          CurrentCarLocationMap = getArguments().getString("CurrentCarLocationMap");
		          CurrentCarAreaX1 = getArguments().getInt("CurrentCarAreaX1");
		          CurrentCarAreaY1 = getArguments().getInt("CurrentCarAreaY1");
		          CurrentCarAreaX2 = getArguments().getInt("CurrentCarAreaX2");
		          CurrentCarAreaY2= getArguments().getInt("CurrentCarAreaY2");
		          CurrentCarMapY = getArguments().getInt("CurrentCarMapY");
		          CurrentCarMapY = getArguments().getInt("CurrentCarMapY");
				  CurrentCarMapViewX = getArguments().getInt("CurrentCarMapViewX");
				  CurrentCarMapViewY = getArguments().getInt("CurrentCarMapViewY");
				  
				 
				  CurrentLocationMapList = getArguments().getStringArrayList("CurrentLocationMapList");	
				  NearbyAreaList = getArguments().getStringArrayList("NearbyAreaList");	
				  NearbyAreaEmptySpotNumList = getArguments().getIntegerArrayList("NearbyAreaEmptySpotNumList");	
				  NearbyAreaX1List = getArguments().getIntegerArrayList("NearbyAreaX1List");	
				  NearbyAreaY1List = getArguments().getIntegerArrayList("NearbyAreaY1List");	
				  NearbyAreaX2List = getArguments().getIntegerArrayList("NearbyAreaX2List");	
				  NearbyAreaY2List = getArguments().getIntegerArrayList("NearbyAreaY2List");	
				  NearbyMapViewXList  = getArguments().getIntegerArrayList("NearbyMapViewXList");	
				  NearbyMapViewYList = getArguments().getIntegerArrayList("NearbyMapViewYList");	
				  NearbyLocationMapList = getArguments().getStringArrayList("NearbyLocationMapList");	
				  NearbyAreaFloorList = getArguments().getStringArrayList("NearbyAreaFloorList");	
				  
				  // The parking view starts on the recommended area and shares its map file name,
				  // so switching between them can skip decoding.
				  ParkLocationMap = CurrentLocationMap;
				  ParkAreaX1 = CurrentAreaX1;
				  ParkAreaY1 = CurrentAreaY1;
				  ParkAreaX2 = CurrentAreaX2;
				  ParkAreaY2 = CurrentAreaY2;
				  ParkMapViewX = CurrentMapViewX;
				  ParkMapViewY = CurrentMapViewY;
			      
				  System.out.println("[CurrentLocationMapList]"+CurrentLocationMapList);
				  
			  }

			
			  // FindView must run first, because SetView writes into the widgets and the ListView
			  // that FindView creates.
			  FindView();		  
			  SetView(ShowContent);
		} 
		
		return view;
	}
	
	/**
	 * The image is detached before the old bitmap is replaced. For example, if LastLocationMap and
	 * LocationMap are both "B1", the flag is 0 and the cached MapBitmap is shown again with the
	 * new rectangle; if LocationMap becomes "B2", the file is read afresh.
	 */
	private void ShowPic(int isChanged){
		 
		MapImageView.setImageDrawable(null);
		if(isChanged == 1){
			MapImageView.Clear();
			MapBitmap = ReadPic(LocationMap);
			// Recording the name lets the next switch to the same map reuse MapBitmap without
			// reading the file.
			LastLocationMap = LocationMap;
		}
		// MapBitmap can be null here when ReadPic could not read the file.
		MapImageView.setImageBitmap(MapBitmap);	
		// The rectangle is applied on every call, even when the bitmap is reused, because each
		// view has its own area on the same map.
		MapImageView.setupView(MapAreaX1, MapAreaY1, MapAreaX2, MapAreaY2 );		
		// This is the single place that closes the dialog opened by the At* methods.
		DismissDialogLoading();
	}
	
	

	
	 /**
	  * Fills the widgets for the chosen mode; in Detail mode it finishes by opening the
	  * car-entrance map.
	  */
	 private void SetView(String ShowContent){
		 if(ShowContent.equals("AccessList")){
				  
			  // FindView creates the list hidden, and it becomes visible only once it has an
			  // adapter.
			  list_Access.setVisibility(View.VISIBLE);
			
			  ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();		  	  
			  for(int i = 0;i<LocationPKList.size();i++){
				    HashMap<String, String> item = new HashMap<String, String>();
				    // For example, type "A", name "Hall" and distance "120m" give "[A]Hall(120m)";
				    // when DirectArrivedList holds 1, a fixed suffix replaces the distance.
				    String TitleStr = "["+AccessTypeStrList.get(i)+"]"+LocationNameList.get(i);
				  
				    
				    if(DirectArrivedList.get(i)==1){
				    	TitleStr += "(立即抵達)";
				    }else{			    	
				    	TitleStr += "(" + DistanceList.get(i) + ")";
				    }				
			      
			        item.put("mTitle", TitleStr);			        
			        // The second line has three parts: floor and area, then the car entrance name,
			        // then the access name, each on its own line.
			        item.put("mContent", "建議停放:" + FloorList.get(i) + "-"+ AreaList.get(i) + "\n開車由「" 
						  		+ CarAccessNameList.get(i)+"」進入" + "\n並經「" + AccessNameList.get(i)+"」前往目的地"); 
			        list.add(item);
			  }
			  // The keys mTitle and mContent map into text1 and text2 of the platform two-line row
			  // layout.
			  SimpleAdapter adapter = 
		             new SimpleAdapter(getActivity(), 
		                list, 
		                android.R.layout.simple_list_item_2, 
		                new String[] {"mTitle","mContent"}, 
		                new int[] {android.R.id.text1, android.R.id.text2}) {
		             // Each row built by the parent adapter gets its title enlarged to 18.
		             @Override
		             public View getView(int position, View convertView,
		                    ViewGroup parent) {		        
		                View view = super.getView(position, convertView, parent);
		                ((TextView) view.findViewById(android.R.id.text1)).setTextSize(18);
		                return view;
		             }		
			  };
		      
			  list_Access.setAdapter(adapter); 	
		       
			  // A tap passes the row position, which indexes the same parallel lists built above.
			  list_Access.setOnItemClickListener(ListClickListener);
			  
			
		 }else if(ShowContent.equals("Detail")){		 
			 		 
			  txt_Location.setText(CurrentLocationName);
			  
			  // The car entrance name, followed by its text in parentheses on a second line.
			  txt_CarAccess.setText(CurrentCarAccessName +"\n(" + CurrentCarAccessText +")");
			  // Floor and area, followed by the count of empty spots on a second line.
			  txt_Area.setText(CurrentFloor + " - " + CurrentArea + "\n(剩餘" + CurrentAreaEmptySpotNum +"個空位)");
			  txt_Access.setText(CurrentAccessTypeStr +" - "+ CurrentAccessName);
			 	  
			  // The Detail screen opens highlighting the car entrance and loading its map.
			  AtCarAccess();
		 }
	 }
	 
	 /**
	  * Must run after inflation; Detail mode wires every button to the method that switches the
	  * map or navigates.
	  */
	 private void FindView(){
		 layout = (LinearLayout)view.findViewById(R.id.Layout);

		
		 if(ShowContent.equals("AccessList")){		 
			 
			 // The list is created in code and fills the parent layout.
			 list_Access = new ListView(view.getContext());
			 layout.addView(list_Access,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			 list_Access.setVisibility(View.GONE);
			 list_Access.setBackgroundColor(Color.WHITE);
			 
		 }else if(ShowContent.equals("Detail")){
			 
			 
			 txt_Location = (TextView)view.findViewById(R.id.txt_Location);
						 
			 ImageButton btn_Back = (ImageButton)view.findViewById(R.id.btn_Back);
			 btn_Back.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ShowAccessList();
				}
			});
			 
			 ImageButton btn_Guide = (ImageButton)view.findViewById(R.id.btn_Guide);
			 btn_Guide.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					GuideToCarAccess();
				}
			});
			
			 txt_CarAccess = (TextView)view.findViewById(R.id.txt_CarAccess);
			 txt_CarAccess.setTextSize(14);
			 
			 txt_Area = (TextView)view.findViewById(R.id.txt_Area);
			 txt_Area.setTextSize(14);	
			
			 ImageButton btn_Nearby = (ImageButton)view.findViewById(R.id.btn_Nearby);
			 btn_Nearby.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ShowNearbyArea();
				}
			});
			
			 ImageButton btn_AtCarAccess = (ImageButton)view.findViewById(R.id.btn_AtCarAccess);
			 btn_AtCarAccess.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					AtCarAccess();
				}
			});
			 
			 ImageButton btn_AtPark = (ImageButton)view.findViewById(R.id.btn_AtPark);
			 btn_AtPark.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					AtPark();
				}
			});
			
			 ImageButton btn_AtAccess = (ImageButton)view.findViewById(R.id.btn_AtAccess);
			 btn_AtAccess.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					AtAccess();
				}
			});
			 
			 txt_Access = (TextView)view.findViewById(R.id.txt_Access);
			 txt_Access.setTextSize(14);	
			 
			 // The map view is found only here; ShowPic needs it.
			 MapImageView = (SmartImageView)view.findViewById(R.id.img_Map);
			 
		 }
	 }
	 
	 /**
	  * Public field holding the listener that SetView attaches to the list.
	  */
	 public  AdapterView.OnItemClickListener ListClickListener =  new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ShowGuideDetail(position);
			}
	 };
	 
	 /**
	  * Both keys come from the tapped row, and the row index is passed on too; the cast fails with
	  * ClassCastException under any other host activity.
	  */
	 private void ShowGuideDetail(int index){
		 ActGuide act = (ActGuide)getActivity();
		 act.GetGuideDetailPost(AccessPKList.get(index), MapAccessPKList.get(index), index);
	 }
	 
	 /**
	  * The host reloads the access list.
	  */
	 private void ShowAccessList(){
		 ActGuide act = (ActGuide)getActivity();
		 act.GetGuideAccessListPost();
	 }
	 
	 private void GuideToCarAccess(){
		 // Locale.ENGLISH keeps '.' as the decimal mark whatever the device locale is, and %f
		 // prints six decimals; latitude 25.033 and longitude 121.5654 become
		 // "daddr=25.033000,121.565400 (place - entrance)".
		 String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", CurrentCarAccessLatitude,CurrentCarAccessLongitude, CurrentLocationName +" - " + CurrentCarAccessName);
		 
		 Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		
		 // When no app can handle the intent, a long toast asks the user to install the Google
		 // Maps app.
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
		         Toast.makeText(getActivity().getApplicationContext(), "請安裝Google map APP", Toast.LENGTH_LONG).show();
		     }
		 }
	 }
	 
	 /**
	  * Rows keep the order of NearbyAreaList, so the title's distance ordering depends on the
	  * order of the incoming argument list.
	  */
	 private void ShowNearbyArea(){
		 
		 String[] NearbyAreaArr = new String[NearbyAreaList.size()];
		 
		 
		 
		 for(int i = 0; i<NearbyAreaArr.length;i++){
			 // Each row shows the area name and its empty-spot count from the same index.
			 NearbyAreaArr[i] = NearbyAreaList.get(i) + " - " + NearbyAreaEmptySpotNumList.get(i) + "個空位";
		 }
		 
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder( getActivity()); 	
		 builder.setTitle("鄰近區域(排序:距離近->遠)"); 
		 
		 DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row index, so it indexes every Nearby list directly.
					ChangeParkArea(which);
				}    			
		 };
            
		 builder.setItems(NearbyAreaArr, ListClick);
		 // A null listener means the neutral button only closes the dialog.
		 builder.setNeutralButton("取消",null); 
		 builder.show();
	 }
	 
	 /**
	  * Copies entry index of every Nearby list into the Park fields and the area text; AtPark then
	  * shows it, and later AtPark calls keep the new area.
	  */
	 private void ChangeParkArea(int index){
		 ParkLocationMap = NearbyLocationMapList.get(index);
		 
		 ParkAreaX1 = NearbyAreaX1List.get(index);
		 ParkAreaY1 = NearbyAreaY1List.get(index);
		 ParkAreaX2 = NearbyAreaX2List.get(index);
		 ParkAreaY2 = NearbyAreaY2List.get(index);
		 ParkMapViewX = NearbyMapViewXList.get(index);
		 ParkMapViewY = NearbyMapViewYList.get(index);
		 int ParkAreaEmptySpotNum = NearbyAreaEmptySpotNumList.get(index);
		 String ParkArea = NearbyAreaList.get(index);
		 String ParkFloor = NearbyAreaFloorList.get(index);
		 
		 txt_Area.setText(ParkFloor + " - " + ParkArea + "\n(剩餘" + ParkAreaEmptySpotNum +"個空位)");
		 
		 ActGuide act = new ActGuide();	
		 act.SetAtArea(ParkLocationMap,ParkFloor, ParkArea, ParkAreaX1, ParkAreaY1, ParkAreaX2, ParkAreaY2, ParkMapViewX, ParkMapViewY);
		 
		 AtPark();
		 
	 }
	 
	 /**
	  * The highlighted text turns red and the others black; the map shows the car entrance's floor
	  * and area.
	  */
	 private void AtCarAccess(){
		 txt_CarAccess.setTextColor(Color.RED);
		 txt_Area.setTextColor(Color.BLACK);
		 txt_Access.setTextColor(Color.BLACK);
		 
		 LocationMap = CurrentCarLocationMap;
		 MapAreaX1 = CurrentCarAreaX1;
		 MapAreaY1 = CurrentCarAreaY1;
		 MapAreaX2 = CurrentCarAreaX2;
		 MapAreaY2 = CurrentCarAreaY2;
		 MapViewX = CurrentCarMapViewX;
		 MapViewY  = CurrentCarMapViewY;
		  
		 // The dialog is indeterminate and stays open until ShowPic dismisses it after the handler
		 // message.
		 LoadingDialog = ProgressDialog.show(getActivity(), "", "請稍後..",true);
		 thread = new ShowPicThread();
		 thread.start();	
	 }
	 
	 /**
	  * Reads the Park fields, so after ChangeParkArea it shows the chosen nearby area rather than
	  * the recommended one.
	  */
	 private void AtPark(){
		 txt_CarAccess.setTextColor(Color.BLACK);
		 txt_Area.setTextColor(Color.RED);
		 txt_Access.setTextColor(Color.BLACK);
		 
		 LocationMap = ParkLocationMap;
		 MapAreaX1 = ParkAreaX1;
		 MapAreaY1 = ParkAreaY1;
		 MapAreaX2 = ParkAreaX2;
		 MapAreaY2 = ParkAreaY2;
		 MapViewX = ParkMapViewX;
		 MapViewY  = ParkMapViewY;
		  
		 LoadingDialog = ProgressDialog.show(getActivity(), "", "請稍後..",true);
		 thread = new ShowPicThread();
		 thread.start();	
	 }
	 
	 /**
	  * Shows the map and area taken from the Current arguments for the access point.
	  */
	 private void AtAccess(){
		 txt_CarAccess.setTextColor(Color.BLACK);
		 txt_Area.setTextColor(Color.BLACK);
		 txt_Access.setTextColor(Color.RED);
		 
		 LocationMap = CurrentLocationMap;
		 MapAreaX1 = CurrentAreaX1;
		 MapAreaY1 = CurrentAreaY1;
		 MapAreaX2 = CurrentAreaX2;
		 MapAreaY2 = CurrentAreaY2;
		 MapViewX = CurrentMapViewX;
		 MapViewY  = CurrentMapViewY;
		  
		 LoadingDialog = ProgressDialog.show(getActivity(), "", "請稍後..",true);
		 thread = new ShowPicThread();
		 thread.start();	
	 }
	
	 // Tells the handler whether the map image has to be reloaded
	 class ShowPicThread extends Thread {    
	    /**
	     * Runs on a worker thread: it waits 50 ms, compares the names and posts only the flag,
	     * leaving all view work to the handler.
	     */
	    @Override
	    public void run() {    
	     super.run();
	     try {   
	    	 Thread.sleep(50);
	    	 Message msg = new Message();
	    	 // A null LocationMap is unequal to any name and yields 1.
	    	 if(!LastLocationMap.equals(LocationMap)){
	    		 msg.what = 1;
	    	 }else{
	    		 msg.what = 0;
	    	 }
	    	 // The handler runs ShowPic on its own looper thread, where the view can be changed.
	    	 mHandler.sendMessage(msg);
	     }catch (Exception e) {    
	      e.printStackTrace();    
	     }    
	    }    

	}
	 
	 /**
	  * Reads ie7/Pic/<Name> under external storage and creates the folder when it is missing. It
	  * returns null when the storage state is MEDIA_REMOVED, when decodeFile cannot read the file,
	  * or when an exception is caught and printed.
	  */
	 private Bitmap ReadPic(String Name){
		Bitmap myBitmap=null;
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED)) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				// RGB_565 uses 2 bytes per pixel instead of 4, so a 1000x800 map takes about 1.6
				// MB instead of 3.2 MB.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				File sdcardpath = Environment.getExternalStorageDirectory();
				File myDataPath = new File(sdcardpath.getAbsolutePath() + "/"
						+ "ie7" + "/" + "Pic" + "/");
				if (!myDataPath.exists()) {
					myDataPath.mkdirs();
				}

				
				String Path = sdcardpath.getAbsolutePath()+"/ie7/"+"Pic"+"/"+Name;
		
				myBitmap = BitmapFactory.decodeFile(Path, options);				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return myBitmap;  
	}
	
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	 
	 @Override  
	 public void onStart() {  
	       super.onStart();  	     
	       // The map recycled in onStop is read again when the fragment comes back.
	       if (MapBitmap != null && MapBitmap.isRecycled()) {
	    	   // No progress dialog is opened here; DismissDialogLoading in ShowPic checks for
	    	   // null and for a closed dialog, so dismissing is harmless.
	    	   thread = new ShowPicThread();
	    	   thread.start();
	       }
	 }
	 
	 @Override  
	 public void onStop() {  
	       super.onStop();  	     
	       // The bitmap is released whenever the fragment is no longer visible; onStart reloads
	       // it.
	       Recycle();
	 }
	 
	 /**
	  * Called from onStop; it is safe to call repeatedly, since recycling is guarded by
	  * isRecycled.
	  */
	 private void Recycle(){
		 if (MapBitmap != null && !MapBitmap.isRecycled()) {
				MapBitmap.recycle();
		 }
		 // 圖已回收, 下次顯示時需重新讀取
		 LastLocationMap = "-1";
			
		 // On the list screen the map view was never found, so it is null.
		 if(MapImageView != null){
			MapImageView.Clear();
			MapImageView.setImageDrawable(null);
			
		 }
		 System.gc();
	 }
	 
	 /**
	  * Safe with no dialog yet or one already closed, because of the null and isShowing checks.
	  */
	 private void DismissDialogLoading(){
			if(LoadingDialog != null && LoadingDialog.isShowing())
				LoadingDialog.dismiss();
	 }
	

}
