/*
 * Runs a parking guidance screen with two tabs. It sends guide requests through HTTPIntentService,
 * takes the JSON replies in MessageReceiver, and stores each reply in parallel lists or in the
 * Current* and Mark* fields. Before rebuilding the tab fragments, it downloads any map pictures
 * that are missing from ie7/Pic on external storage. The list request fills the access list,
 * GetGuideDetailPost asks for one entry's detail, and GetLocationMarkPost resolves a scanned
 * location-mark QR code. Each successful reply sets NowTab and ShowContent, which SetTab reads to
 * choose the fragment and pack its arguments. DownloadCounter and FinishedDownloadCounter link the
 * download starters to DownloadCompleteReceiver, which calls SetView once the whole batch has
 * arrived.
 */
package com.ie7.e7netparking;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns all guide data for the screen; the fragments only see what SetTab copies into their
 * argument bundles, so new data needs a matching bundle key there.
 */
public class ActGuide extends FragmentActivity {
	/**
	 * Handles every HTTP reply; it is registered in onCreate and unregistered in onDestroy.
	 */
	private MessageReceiver receiver;

	/**
	 * PK and DestinationType come from the launching extras, while Session and DeviceID come from
	 * shared preferences; all four are posted in the list request.
	 */
	private String PK, Session, DeviceID, DestinationType;
	/**
	 * Replaced by each Post method with a fresh progress dialog; the reply handler and the
	 * download paths dismiss whichever one is current.
	 */
	ProgressDialog LoadingDialog;
	private FragmentTabHost tabHost;

	/**
	 * Each list from here to MapViewYList gets exactly one element per AccessArr entry of the list
	 * reply, so index i across all of them describes the same access entry.
	 */
	private ArrayList<String> LocationPKList = new ArrayList<String>();
	private ArrayList<String> LocationNameList = new ArrayList<String>();
	private ArrayList<Double> LocationLongitudeList = new ArrayList<Double>();
	private ArrayList<Double> LocationLatitudeList = new ArrayList<Double>();
	private ArrayList<String> LocationAddrList = new ArrayList<String>();
	private ArrayList<String> DistanceList = new ArrayList<String>();
	private ArrayList<String> AccessPKList = new ArrayList<String>();
	private ArrayList<String> AccessNameList = new ArrayList<String>();
	private ArrayList<Double> AccessLongitudeList = new ArrayList<Double>();
	private ArrayList<Double> AccessLatitudeList = new ArrayList<Double>();
	private ArrayList<Integer> DirectArrivedList = new ArrayList<Integer>();
	private ArrayList<String> DirectArrivedTextList = new ArrayList<String>();
	private ArrayList<String> MapAccessPKList = new ArrayList<String>();
	private ArrayList<String> AccessTypeStrList = new ArrayList<String>();
	private ArrayList<String> FloorList = new ArrayList<String>();
	private ArrayList<String> AreaList = new ArrayList<String>();
	private ArrayList<String> CarAccessNameList = new ArrayList<String>();
	/**
	 * Car access coordinates are kept as strings because the list reply is read with optString for
	 * them, unlike the Access coordinates, which are doubles.
	 */
	private ArrayList<String> CarAccessLongitudeList = new ArrayList<String>();
	private ArrayList<String> CarAccessLatitudeList = new ArrayList<String>();
	private ArrayList<String> ToAccessTextList = new ArrayList<String>();
	private ArrayList<String> LocationMapList = new ArrayList<String>();
	private ArrayList<Integer> MapAreaX1List = new ArrayList<Integer>();
	private ArrayList<Integer> MapAreaY1List = new ArrayList<Integer>();
	private ArrayList<Integer> MapAreaX2List = new ArrayList<Integer>();
	private ArrayList<Integer> MapAreaY2List = new ArrayList<Integer>();
	private ArrayList<Integer> MapViewXList = new ArrayList<Integer>();
	private ArrayList<Integer> MapViewYList = new ArrayList<Integer>();
	/**
	 * Holds one single-key map per map picture, keyed by the AccessPK of the entry that listed it,
	 * so an entry with three pictures adds three maps; LocationMapUrlArrList is index-parallel and
	 * holds the full download URL under the same key.
	 */
	private ArrayList<HashMap<String, String>> LocationMapArrList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> LocationMapUrlArrList = new ArrayList<HashMap<String, String>>();

	/**
	 * Picture names and download URLs from the detail reply, index-paired; DownLoadMapPic reads
	 * both by the same index.
	 */
	private ArrayList<String> CurrentLocationMapList = new ArrayList<String>();
	private ArrayList<String> CurrentLocationMapUrlList = new ArrayList<String>();

	/**
	 * Parallel lists with one element per NearbyAreaInf entry of the detail reply; they are passed
	 * to the GoWhere tab in Detail mode.
	 */
	private ArrayList<String> NearbyAreaPKList = new ArrayList<String>();
	private ArrayList<String> NearbyAreaList = new ArrayList<String>();
	private ArrayList<String> NearbyAreaFloorList = new ArrayList<String>();
	private ArrayList<Integer> NearbyAreaEmptySpotNumList = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyAreaX1List = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyAreaY1List = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyAreaX2List = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyAreaY2List = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyMapViewXList = new ArrayList<Integer>();
	private ArrayList<Integer> NearbyMapViewYList = new ArrayList<Integer>();
	private ArrayList<String> NearbyLocationMapList = new ArrayList<String>();

	/**
	 * Destination data from the list reply, always passed to the WalkWhere tab.
	 */
	private String DestinationName, DestinationAddr;
	private double DestinationLongitude, DestinationLatitude;
	/**
	 * Captured in GetGuideDetailPost because the detail reply calls ClearList, which empties
	 * DirectArrivedList before SetTab needs the chosen value.
	 */
	private int SelectDirectArrived;
	private String SelectDirectArrivedText;

	/**
	 * Current* fields hold the detail reply's AccessCurrentInf and Mark* fields hold the mark
	 * reply. NowTab is the tag SetView selects, and ShowContent is either "AccessList" or
	 * "Detail", which decides what SetTab packs.
	 */
	private String CurrentIsOriAccess,
	CurrentMapAccessPK,
	CurrentLocationName,
	CurrentLocationAddr,
	CurrentLocationMap,
	CurrentToAccessText,
	CurrentAccessTypeStr,
	CurrentFloor,
	CurrentArea,
	CurrentAreaPK,
	CurrentCarMapAccessPK,
	CurrentCarAccessText,
	CurrentCarAccessName,
	CurrentCarAccessPK,
	CurrentCarAreaPK,
	CurrentCarAreaFloor,
	CurrentCarLocationMap,
	CurrentCarArea,
	ShowContent,
	CurrentAccessName,
	MarkName,
	MarkLocationMap,
	MarkFloor,
	MarkArea,
	NowTab;

	private int CurrentAreaX1,
	CurrentAreaY1,
	CurrentAreaX2,
	CurrentAreaY2,
	CurrentMapViewX,
	CurrentMapViewY,
	CurrentMapX,
	CurrentMapY,
	MarkAreaX1,
	MarkAreaY1,
	MarkAreaX2,
	MarkAreaY2,
	MarkMapViewX,
	MarkMapViewY,
	CurrentCarAreaX1,
	CurrentCarAreaX2,
	CurrentCarAreaY1,
	CurrentCarAreaY2,
	CurrentCarMapX,
	CurrentCarMapY,
	CurrentCarMapViewX,
	CurrentCarMapViewY;

	private double CurrentCarAccessLongitude,
	CurrentCarAccessLatitude;

	/**
	 * Boxed Doubles, unboxed by putDouble in SetTab; SetTab reads them only in Detail mode, after
	 * the detail reply has assigned them.
	 */
	private Double CurrentAccessLongitude, CurrentAccessLatitude;

	private int CurrentAreaEmptySpotNum;

	/**
	 * The walking start area, shared through static fields. SetTab writes it in GoWhere Detail
	 * mode and SetAtArea writes it too, and WalkWhere reads it when no mark was scanned; being
	 * static, the values outlive this activity instance.
	 */
	public static String AtLocationMap, AtFloor, AtArea;
	public static int AtAreaX1, AtAreaY1, AtAreaX2, AtAreaY2, AtMapViewX, AtMapViewY;

	/**
	 * Set only by a successful mark reply; it makes WalkWhere send Mark* values under the At*
	 * keys. The detail reply, SetAtArea and onDestroy clear it.
	 */
	public static boolean FlagGetMark = false;

	private DownloadManager mDManager;
	private DownloadCompleteReceiver mReceiver;
	/**
	 * DownloadCounter is the number of pictures enqueued in the current batch and
	 * FinishedDownloadCounter counts completions; when they become equal, the screen is shown.
	 */
	private int DownloadCounter = 0;
	private int FinishedDownloadCounter = 0;
	/**
	 * Download ids seen by DownloadCompleteReceiver.
	 */
	private ArrayList<Long> FinishDownloadList = new ArrayList<Long>();
	private FrameLayout realtabcontent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.act_guide);

		// Missing preference keys give empty strings, which are posted unchanged.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");

		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// From API 33 the reply receiver is registered as not exported, so outside apps cannot
		// deliver to it; older versions instead require senders to hold
		// Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);

		// The tab host must exist before any reply arrives, because SetView uses it.
		FindView();

		mDManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
		mReceiver = new DownloadCompleteReceiver();
		// Registered before any download is enqueued, so no completion broadcast for this screen
		// is missed.
		registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Defaults until the first reply sets them.
		NowTab = "GoWhere";
		ShowContent = "AccessList";

		Bundle bundle = getIntent().getExtras();
		// Receives the raw extras, which may be null.
		Functions.VisitAct(getClass(), bundle);
		if (bundle != null) {
			DestinationType = bundle.getString("DestinationType");
			PK = bundle.getString("PK");
		}
		else {
			// Without extras, these fixed values are posted instead.
			DestinationType = "SHOP";
			PK = "3";
		}

		// Starts the flow; until the reply and any downloads finish, only the progress dialog is
		// visible.
		GetGuideAccessListPost();
	}

	/**
	 * Both tabs are registered with FragContent, but SetTab puts the real fragment into R.id.tab,
	 * which is a different container from the one given to setup.
	 */
	private void FindView() {
		realtabcontent = (FrameLayout)findViewById(R.id.realtabcontent);

		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("GoWhere").setIndicator("\u53bb\u54ea\u88e1?", getResources().getDrawable(R.drawable.icon_user_small)),
			FragContent.class, null);
		tabHost.addTab(tabHost.newTabSpec("WalkWhere").setIndicator("\u8d70\u54ea\u88e1?", getResources().getDrawable(R.drawable.icon_user_small)),
			FragContent.class, null);
	}

	/**
	 * Turns a mark-reply status code into a message; any code other than -1 to -6 gives a dialog
	 * with only the title and the button.
	 */
	private void DialogFindMarkError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u641c\u5c0b\u5931\u6557");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if (StatusCode == -1) {
			builder.setMessage("\u67e5\u7121\u6b64\u5b9a\u4f4d\u9ede,\u8acb\u7a0d\u5f8c\u518d\u8a66!");
		}
		else if (StatusCode == -2) {
			builder.setMessage("\u5b9a\u4f4d\u9edeQR Code\u89e3\u6790\u5931\u6557!");
		}
		else if (StatusCode == -3 || StatusCode == -6) {
			builder.setMessage("\u767b\u5165\u8cc7\u8a0a\u904e\u671f,\u8acb\u91cd\u65b0\u767b\u5165!");
		}
		else if (StatusCode == -4 || StatusCode == -5) {
			builder.setMessage("\u7cfb\u7d71\u932f\u8aa4,\u8acb\u7a0d\u5f8c\u518d\u8a66!");
		}

		builder.setPositiveButton("\u78ba\u8a8d", null).show();
	}

	/**
	 * SetTab is called directly because the listener is installed only afterwards, and selecting
	 * the tab that is already current fires no change. The listener then rebuilds the fragment on
	 * each user switch, and later SetView calls replace it.
	 */
	private void SetView() {
		tabHost.setCurrentTabByTag(NowTab);
		SetTab(NowTab);
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId) {
				SetTab(tabId);
			}
		};
		tabHost.setOnTabChangedListener(tabChangeListener);
	}

	/**
	 * Builds a new fragment on every call and replaces whatever is in R.id.tab. Its arguments
	 * depend on tabId and ShowContent; a tag other than the two known ones commits an empty
	 * transaction.
	 */
	private void SetTab(String tabId) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Bundle bundle = new Bundle();

		if (tabId.equals("GoWhere")) {
			FragAccessList accessListFrag = new FragAccessList();
			bundle.putString("ShowContent", ShowContent);
			// List mode passes the whole parallel lists, index-aligned, so the fragment can show
			// one row per entry.
			if (ShowContent.equals("AccessList")) {
				bundle.putStringArrayList("LocationPKList", LocationPKList);
				bundle.putStringArrayList("LocationNameList", LocationNameList);
				bundle.putStringArrayList("LocationAddrList", LocationAddrList);
				bundle.putStringArrayList("DistanceList", DistanceList);
				bundle.putStringArrayList("AccessPKList", AccessPKList);
				bundle.putStringArrayList("AccessNameList", AccessNameList);
				bundle.putIntegerArrayList("DirectArrivedList", DirectArrivedList);
				bundle.putStringArrayList("DirectArrivedTextList", DirectArrivedTextList);
				bundle.putStringArrayList("MapAccessPKList", MapAccessPKList);
				bundle.putStringArrayList("AccessTypeStrList", AccessTypeStrList);
				bundle.putStringArrayList("FloorList", FloorList);
				bundle.putStringArrayList("AreaList", AreaList);
				bundle.putStringArrayList("CarAccessNameList", CarAccessNameList);
				bundle.putStringArrayList("CarAccessLongitudeList", CarAccessLongitudeList);
				bundle.putStringArrayList("CarAccessLatitudeList", CarAccessLatitudeList);
			}
			else if (ShowContent.equals("Detail")) {
				// Runs every time the GoWhere tab is built in Detail mode, so it resets the static
				// start area to the access area, overwriting any area set earlier through
				// SetAtArea.
				AtLocationMap = CurrentLocationMap;
				AtFloor = CurrentFloor;
				AtArea = CurrentArea;
				AtAreaX1 = CurrentAreaX1;
				AtAreaY1 = CurrentAreaY1;
				AtAreaX2 = CurrentAreaX2;
				AtAreaY2 = CurrentAreaY2;
				AtMapViewX = CurrentMapViewX;
				AtMapViewY = CurrentMapViewY;
				bundle.putString("CurrentAccessName", CurrentAccessName);
				bundle.putDouble("CurrentAccessLongitude", CurrentAccessLongitude);
				bundle.putDouble("CurrentAccessLatitude", CurrentAccessLatitude);
				bundle.putString("CurrentLocationName", CurrentLocationName);
				bundle.putInt("CurrentAreaEmptySpotNum", CurrentAreaEmptySpotNum);
				bundle.putString("CurrentIsOriAccess", CurrentIsOriAccess);
				bundle.putString("CurrentLocationMap", CurrentLocationMap);
				bundle.putString("CurrentToAccessText", CurrentToAccessText);
				bundle.putInt("CurrentMapX", CurrentMapX);
				bundle.putInt("CurrentMapY", CurrentMapY);
				bundle.putString("CurrentAccessTypeStr", CurrentAccessTypeStr);
				bundle.putString("CurrentFloor", CurrentFloor);
				bundle.putString("CurrentArea", CurrentArea);
				bundle.putInt("CurrentAreaX1", CurrentAreaX1);
				bundle.putInt("CurrentAreaY1", CurrentAreaY1);
				bundle.putInt("CurrentAreaX2", CurrentAreaX2);
				bundle.putInt("CurrentAreaY2", CurrentAreaY2);
				bundle.putInt("CurrentMapViewX", CurrentMapViewX);
				bundle.putInt("CurrentMapViewY", CurrentMapViewY);
				bundle.putInt("CurrentCarMapX", CurrentCarMapX);
				bundle.putInt("CurrentCarMapY", CurrentCarMapY);
				bundle.putString("CurrentCarAccessText", CurrentCarAccessText);
				bundle.putString("CurrentCarAccessName", CurrentCarAccessName);
				bundle.putDouble("CurrentCarAccessLongitude", CurrentCarAccessLongitude);
				bundle.putDouble("CurrentCarAccessLatitude", CurrentCarAccessLatitude);
				bundle.putString("CurrentCarAreaFloor", CurrentCarAreaFloor);
				bundle.putString("CurrentCarArea", CurrentCarArea);
				bundle.putString("CurrentCarLocationMap", CurrentCarLocationMap);
				bundle.putInt("CurrentCarAreaX1", CurrentCarAreaX1);
				bundle.putInt("CurrentCarAreaY1", CurrentCarAreaY1);
				bundle.putInt("CurrentCarAreaX2", CurrentCarAreaX2);
				bundle.putInt("CurrentCarAreaY2", CurrentCarAreaY2);
				bundle.putInt("CurrentCarMapViewX", CurrentCarMapViewX);
				bundle.putInt("CurrentCarMapViewY", CurrentCarMapViewY);
				bundle.putStringArrayList("CurrentLocationMapList", CurrentLocationMapList);
				bundle.putStringArrayList("NearbyAreaList", NearbyAreaList);
				bundle.putIntegerArrayList("NearbyAreaEmptySpotNumList", NearbyAreaEmptySpotNumList);
				bundle.putIntegerArrayList("NearbyAreaX1List", NearbyAreaX1List);
				bundle.putIntegerArrayList("NearbyAreaY1List", NearbyAreaY1List);
				bundle.putIntegerArrayList("NearbyAreaX2List", NearbyAreaX2List);
				bundle.putIntegerArrayList("NearbyAreaY2List", NearbyAreaY2List);
				bundle.putIntegerArrayList("NearbyMapViewXList", NearbyMapViewXList);
				bundle.putIntegerArrayList("NearbyMapViewYList", NearbyMapViewYList);
				bundle.putStringArrayList("NearbyLocationMapList", NearbyLocationMapList);
				bundle.putStringArrayList("NearbyAreaFloorList", NearbyAreaFloorList);
			}
			accessListFrag.setArguments(bundle);
			fragmentTransaction.replace(R.id.tab, accessListFrag);
		}
		else if (tabId.equals("WalkWhere")) {
			FragWalkGuide walkGuideFrag = new FragWalkGuide();
			ArrayList<String> locationmaplist = new ArrayList<String>();

			// The destination and the mark flag go to the walking tab in every mode.
			bundle.putBoolean("FlagGetMark", FlagGetMark);
			bundle.putString("ShowContent", ShowContent);
			bundle.putString("DestinationName", DestinationName);
			bundle.putString("DestinationAddr", DestinationAddr);
			bundle.putDouble("DestinationLongitude", DestinationLongitude);
			bundle.putDouble("DestinationLatitude", DestinationLatitude);

			if (ShowContent.equals("Detail")) {
				bundle.putInt("CurrentAreaX1", CurrentAreaX1);
				bundle.putInt("CurrentAreaY1", CurrentAreaY1);
				bundle.putInt("CurrentAreaX2", CurrentAreaX2);
				bundle.putInt("CurrentAreaY2", CurrentAreaY2);
				bundle.putInt("CurrentMapViewX", CurrentMapViewX);
				bundle.putInt("CurrentMapViewY", CurrentMapViewY);
				bundle.putString("CurrentAccessName", CurrentAccessName);
				bundle.putDouble("CurrentAccessLongitude", CurrentAccessLongitude);
				bundle.putDouble("CurrentAccessLatitude", CurrentAccessLatitude);
				bundle.putString("CurrentLocationName", CurrentLocationName);
				bundle.putString("CurrentLocationMap", CurrentLocationMap);
				bundle.putString("CurrentToAccessText", CurrentToAccessText);
				bundle.putString("CurrentAccessTypeStr", CurrentAccessTypeStr);

				// A scanned mark takes over the At* keys, so the walking guide starts from the
				// mark instead of the static area.
				if (FlagGetMark) {
					bundle.putString("AtMarkName", MarkName);
					bundle.putString("AtLocationMap", MarkLocationMap);
					bundle.putString("AtFloor", MarkFloor);
					bundle.putString("AtArea", MarkArea);
					bundle.putInt("AtAreaX1", MarkAreaX1);
					bundle.putInt("AtAreaY1", MarkAreaY1);
					bundle.putInt("AtAreaX2", MarkAreaX2);
					bundle.putInt("AtAreaY2", MarkAreaY2);
					bundle.putInt("AtMapViewX", MarkMapViewX);
					bundle.putInt("AtMapViewY", MarkMapViewY);
				}
				else {
					bundle.putString("AtLocationMap", AtLocationMap);
					bundle.putString("AtFloor", AtFloor);
					bundle.putString("AtArea", AtArea);
					bundle.putInt("AtAreaX1", AtAreaX1);
					bundle.putInt("AtAreaY1", AtAreaY1);
					bundle.putInt("AtAreaX2", AtAreaX2);
					bundle.putInt("AtAreaY2", AtAreaY2);
					bundle.putInt("AtMapViewX", AtMapViewX);
					bundle.putInt("AtMapViewY", AtMapViewY);
				}

				bundle.putStringArrayList("CurrentLocationMapList", CurrentLocationMapList);
				bundle.putInt("DirectArrived", SelectDirectArrived);
				bundle.putString("DirectArrivedText", SelectDirectArrivedText);
			}
			else if (ShowContent.equals("AccessList")) {
				locationmaplist = new ArrayList<String>();
				for (int i = 0; i < LocationMapArrList.size(); i++) {
					// Collects the pictures whose key equals the first AccessPK; with
					// AccessPKList[0]="12" and maps [{12:a},{12:b},{15:c}] the result is [a, b].
					if (LocationMapArrList.get(i).containsKey(AccessPKList.get(0))) {
						locationmaplist.add(LocationMapArrList.get(i).get(AccessPKList.get(0)));
					}
				}
				bundle.putInt("CurrentAreaX1", MapAreaX1List.get(0));
				bundle.putInt("CurrentAreaY1", MapAreaY1List.get(0));
				bundle.putInt("CurrentAreaX2", MapAreaX2List.get(0));
				bundle.putInt("CurrentAreaY2", MapAreaY2List.get(0));
				bundle.putInt("CurrentMapViewX", MapViewXList.get(0));
				bundle.putInt("CurrentMapViewY", MapViewYList.get(0));
				bundle.putString("CurrentAccessName", AccessNameList.get(0));
				bundle.putDouble("CurrentAccessLongitude", AccessLongitudeList.get(0));
				bundle.putDouble("CurrentAccessLatitude", AccessLatitudeList.get(0));
				bundle.putString("CurrentLocationName", LocationNameList.get(0));
				bundle.putString("CurrentLocationMap", LocationMapList.get(0));
				bundle.putString("CurrentToAccessText", ToAccessTextList.get(0));
				bundle.putString("CurrentAccessTypeStr", AccessTypeStrList.get(0));
				bundle.putStringArrayList("CurrentLocationMapList", locationmaplist);
				bundle.putInt("DirectArrived", DirectArrivedList.get(0));
				bundle.putString("DirectArrivedText", DirectArrivedTextList.get(0));

				// Without a scanned mark, list mode sends no At* keys at all.
				if (FlagGetMark) {
					bundle.putString("AtMarkName", MarkName);
					bundle.putString("AtLocationMap", MarkLocationMap);
					bundle.putString("AtFloor", MarkFloor);
					bundle.putString("AtArea", MarkArea);
					bundle.putInt("AtAreaX1", MarkAreaX1);
					bundle.putInt("AtAreaY1", MarkAreaY1);
					bundle.putInt("AtAreaX2", MarkAreaX2);
					bundle.putInt("AtAreaY2", MarkAreaY2);
					bundle.putInt("AtMapViewX", MarkMapViewX);
					bundle.putInt("AtMapViewY", MarkMapViewY);
				}
			}
			walkGuideFrag.setArguments(bundle);
			fragmentTransaction.replace(R.id.tab, walkGuideFrag);
		}
		fragmentTransaction.commit();
	}

	/**
	 * Called at the start of the list and detail replies, so new entries are not appended after
	 * the previous reply's.
	 */
	private void ClearList() {
		LocationPKList.clear();
		LocationNameList.clear();
		LocationLongitudeList.clear();
		LocationLatitudeList.clear();
		LocationAddrList.clear();
		DistanceList.clear();
		AccessPKList.clear();
		AccessNameList.clear();
		AccessLongitudeList.clear();
		AccessLatitudeList.clear();
		DirectArrivedList.clear();
		DirectArrivedTextList.clear();
		MapAccessPKList.clear();
		AccessTypeStrList.clear();
		FloorList.clear();
		AreaList.clear();
		CarAccessNameList.clear();
		CarAccessLongitudeList.clear();
		CarAccessLatitudeList.clear();
		MapAreaX1List.clear();
		MapAreaY1List.clear();
		MapAreaX2List.clear();
		MapAreaY2List.clear();
		MapViewXList.clear();
		MapViewYList.clear();

		CurrentLocationMapList.clear();
		CurrentLocationMapUrlList.clear();
		NearbyAreaPKList.clear();

		NearbyAreaList.clear();
		NearbyAreaFloorList.clear();
		NearbyAreaEmptySpotNumList.clear();
		NearbyAreaX1List.clear();
		NearbyAreaY1List.clear();
		NearbyAreaX2List.clear();
		NearbyAreaY2List.clear();
		NearbyMapViewXList.clear();
		NearbyMapViewYList.clear();
		NearbyLocationMapList.clear();
	}

	/**
	 * Turns a list-reply status code into a message; codes outside -1 to -4 show only the title
	 * and the button.
	 */
	private void DialogError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u932f\u8aa4");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if (StatusCode == -1 || StatusCode == -3) { //系統錯誤
			builder.setMessage("\u7cfb\u7d71\u932f\u8aa4,\u8acb\u7a0d\u5f8c\u518d\u8a66!");
		}
		else if (StatusCode == -2) { //Session錯誤
			builder.setMessage("\u767b\u5165\u904e\u671f,\u8acb\u91cd\u65b0\u767b\u5165\u518d\u8a66!");
		}
		else if (StatusCode == -4) { //無停車場
			builder.setMessage("\u6b64\u76ee\u7684\u5730\u9644\u8fd1\u7121e7.NET\u505c\u8eca\u5834!");
		}
		builder.setPositiveButton("\u78ba\u8a8d", null).show();
	}

	/**
	 * Same mapping for the detail reply, except that -4 has its own message.
	 */
	private void DialogErrorDetail(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u932f\u8aa4");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if (StatusCode == -1 || StatusCode == -3) { //系統錯誤
			builder.setMessage("\u7cfb\u7d71\u932f\u8aa4,\u8acb\u7a0d\u5f8c\u518d\u8a66!");
		}
		else if (StatusCode == -2) { //Session錯誤
			builder.setMessage("\u767b\u5165\u904e\u671f,\u8acb\u91cd\u65b0\u767b\u5165\u518d\u8a66!");
		}
		else if (StatusCode == -4) { //車位已滿
			builder.setMessage("\u9130\u8fd1\u6b64\u884c\u4eba\u51fa\u53e3\u4e4b\u505c\u8eca\u4f4d\u7686\u5df2\u6eff!");
		}
		builder.setPositiveButton("\u78ba\u8a8d", null).show();
	}

	/**
	 * Collects the map pictures of every access entry and downloads the missing ones. With none
	 * missing it shows the view at once; otherwise DownloadCompleteReceiver shows it after the
	 * last completion.
	 */
	private void DownLoadAllMapPic() {
		DownloadCounter = 0;
		FinishedDownloadCounter = 0;

		ArrayList<String> downloadlist = new ArrayList<String>();
		ArrayList<String> downloadurllist = new ArrayList<String>();

		String NowMap, NowMapUrl;
		boolean Exist;

		// Removes duplicate picture names across entries. If two entries share map A and a third
		// has B, downloadlist is [A, B]; the URL kept for a name is the first one seen.
		for (int i = 0; i < LocationMapArrList.size(); i++) {
			for (int j = 0; j < AccessPKList.size(); j++) {
				if (LocationMapArrList.get(i).containsKey(AccessPKList.get(j))) {
					NowMap = LocationMapArrList.get(i).get(AccessPKList.get(j));
					NowMapUrl = LocationMapUrlArrList.get(i).get(AccessPKList.get(j));
					if (!downloadlist.contains(NowMap)) {
						downloadlist.add(NowMap);
						downloadurllist.add(NowMapUrl);
					}
				}
			}
		}

		// Counts the missing pictures before enqueuing, so the completion receiver compares
		// against the batch's full total; with A present and B missing, DownloadCounter becomes 1.
		for (int i = 0; i < downloadlist.size(); i++) {
			Exist = CheckPicExist(downloadlist.get(i));
			if (!Exist) {
				DownloadCounter++;
			}
		}

		if (DownloadCounter > 0) {
			for (int j = 0; j < downloadlist.size(); j++) {
				Exist = CheckPicExist(downloadlist.get(j));
				if (!Exist) {
					System.out.println("Start download:" + downloadlist.get(j));
					DownLoadPic(downloadurllist.get(j), downloadlist.get(j));
				}
				else {
					System.out.println("No need download:" + downloadlist.get(j));
				}
			}
		}
		else {
			LoadingDialog.dismiss();
			SetView();
		}
	}

	/**
	 * Same two-pass count and download as DownLoadAllMapPic, but for the detail reply's
	 * index-paired picture lists and without removing duplicates.
	 */
	private void DownLoadMapPic() {
		DownloadCounter = 0;
		FinishedDownloadCounter = 0;
		boolean Exist;

		for (int i = 0; i < CurrentLocationMapList.size(); i++) {
			Exist = CheckPicExist(CurrentLocationMapList.get(i));
			if (!Exist) {
				DownloadCounter++;
			}
		}

		if (DownloadCounter > 0) {
			for (int j = 0; j < CurrentLocationMapList.size(); j++) {
				Exist = CheckPicExist(CurrentLocationMapList.get(j));
				if (!Exist) {
					System.out.println("Start download:" + CurrentLocationMapList.get(j));
					DownLoadPic(CurrentLocationMapUrlList.get(j), CurrentLocationMapList.get(j));
				}
				else {
					System.out.println("No need download:" + CurrentLocationMapList.get(j));
				}
			}
		}
		else {
			LoadingDialog.dismiss();
			SetView();
		}
	}

	/**
	 * Enqueues a hidden download over Wi-Fi or mobile data into ie7/Pic/PicName under external
	 * storage, where CheckPicExist looks. The returned id is not kept.
	 */
	private void DownLoadPic(String PicUrl, String PicName) {
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(PicUrl));
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		req.setVisibleInDownloadsUi(false);
		req.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "ie7/Pic/" + PicName)));
		mDManager.enqueue(req);
	}

	/**
	 * Returns true only when external storage is not removed and a file with exactly that path
	 * exists in ie7/Pic; any exception, such as a null listing, leaves the result false.
	 */
	private boolean CheckPicExist(String PicName) {
		boolean Exist = false;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			try {
				File SDCardpath = Environment.getExternalStorageDirectory();
				String Path = SDCardpath.getAbsolutePath() + "/ie7/Pic/" + PicName;

				File myDataPath = new File(SDCardpath.getAbsolutePath() + "/ie7/Pic/");
				// Creating the directory here means later downloads have a folder to write into.
				if (!myDataPath.exists()) {
					myDataPath.mkdirs();
				}
				File[] FileList = myDataPath.listFiles();

				for (int i = 0; i < FileList.length; i++) {
					// Child paths are built from the same absolute prefix as Path, so string
					// equality matches on the file name.
					if (FileList[i].toString().equals(Path)) {
						Exist = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Exist;
	}

	/**
	 * Click handler for a layout back button; it shares the back-key behaviour.
	 */
	public void onBack(View v) {
		onBackPressed();
	}

	/**
	 * Does not call super. It starts the activity that Functions records as last, with its bundle,
	 * and finishes this one, so navigation does not rely on the back stack.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();

		intent.setClass(this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);

		startActivity(intent);
		finish();
	}

	/**
	 * These lifecycle overrides only log and delegate to the superclass.
	 */
	public void onStart() {
		System.out.println("[onStart]");
		super.onStart();
	}

	public synchronized void onPause() {
		System.out.println("[onPause]");
		super.onPause();
	}

	public synchronized void onResume() {
		super.onResume();
		System.out.println("[onResume]");
	}

	protected void onRestart() {
		super.onRestart();
		System.out.println("[onRestart]");
	}

	protected void onStop() {
		super.onStop();
		System.out.println("[onStop]");
	}

	protected void onDestroy() {
		// FlagGetMark is static and would otherwise carry a scanned mark into the next instance of
		// this screen.
		FlagGetMark = false;
		System.gc();
		// Both receivers are unregistered here, matching their registration in onCreate.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Counts download completions for the current batch and shows the screen when the count
	 * reaches DownloadCounter.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long download_id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

				FinishDownloadList.clear();

				if (!FinishDownloadList.contains(download_id)) {
					FinishDownloadList.add(download_id);
					// Each completion broadcast adds one. With DownloadCounter 3, the first two
					// broadcasts only log, and the third makes the counters equal, so the dialog
					// is dismissed and the view is built.
					FinishedDownloadCounter++;
					if (FinishedDownloadCounter == DownloadCounter) {
						System.out.println("Finished download");
						LoadingDialog.dismiss();
						SetView();
					}
					else {
						System.out.println("Not yet finished download");
					}
				}
			}
		}
	}

	////////////////////////////////
	// HTTP Post Section
	////////////////////////////////
	public void GetGuideAccessListPost() {
		// The progress dialog stays up until the reply handler dismisses it.
		LoadingDialog = ProgressDialog.show(this, "", "\u8acb\u7a0d\u5f8c..", true);

		// PostKey and PostData are index-paired; the service receives them together with the page
		// name.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("DestinationType");
		PostKey.add("PK");

		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(DestinationType);
		PostData.add(PK);

		Intent intent = new Intent(this, HTTPIntentService.class);
		// MessageReceiver picks its branch by comparing the reply's Request_Page with this page
		// name.
		intent.putExtra("Page", "UserGetGuideList");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	public void GetGuideDetailPost(String AccessPK, String MapAccessPK, int Index) {
		// Index must be valid for the current DirectArrivedList; the chosen values are saved now
		// because the detail reply clears that list.
		SelectDirectArrived = DirectArrivedList.get(Index);
		SelectDirectArrivedText = DirectArrivedTextList.get(Index);

		LoadingDialog = ProgressDialog.show(this, "", "\u8acb\u7a0d\u5f8c..", true);

		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("AccessPK");
		PostKey.add("MapAccessPK");

		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(AccessPK);
		PostData.add(MapAccessPK);

		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetGuideDetail");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	public void SetAtArea(String LocationMap, String Floor, String Area, int AreaX1, int AreaY1, int AreaX2, int AreaY2, int MapViewX, int MapViewY) {
		// Choosing an area by hand cancels a scanned mark, so the WalkWhere tab uses these static
		// values afterwards.
		FlagGetMark = false;
		AtLocationMap = LocationMap;
		AtFloor = Floor;
		AtArea = Area;

		AtAreaX1 = AreaX1;
		AtAreaY1 = AreaY1;
		AtAreaX2 = AreaX2;
		AtAreaY2 = AreaY2;
		AtMapViewX = MapViewX;
		AtMapViewY = MapViewY;
	}
	/////////////////////////////////////////

	/////////////////////////////////////////
	// Mark Section

	public void GetLocationMarkPost(String QRContent) {
		// Posts the scanned QR content; a successful reply switches to the WalkWhere tab with the
		// mark as the start.
		LoadingDialog = ProgressDialog.show(this, "", "\u8acb\u7a0d\u5f8c..", true);

		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("QRContent");

		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(QRContent);

		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetLocationMarkQR");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}
	/////////////////////////////////////////

	/////////////////////////////////////////
	// QRCode Scan Section
	/////////////////////////////////////////
	public void onScanMarkQR(View v) {
		// Asks an external scanner app through an implicit action; request code 0 is the one
		// onActivityResult checks.
		Intent qrDroid = new Intent("la.droid.qr.scan");
		qrDroid.putExtra("la.droid.qr.complete", true);
		try {
			// When no app handles the action, Functions.qrDroidRequired is shown instead.
			startActivityForResult(qrDroid, 0);
		} catch (ActivityNotFoundException e) {
			//notify user qr.droid not available
			Functions.qrDroidRequired(this);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		// Only request code 0 is handled, and a cancelled scan with no data returns early.
		if (requestCode == 0) {
			if (data == null)
				return;
			//get the extras that are returned from the intent
			Bundle extras = data.getExtras();
			if (extras != null) {
				String QRInf = extras.getString("la.droid.qr.result");
				// The list is read as [validity flag, handling page, encoded content], so it must
				// hold at least three items.
				ArrayList<String> QRArrList = Functions.ValidQRCode(QRInf);
				System.out.println("[QRArrList]" + QRArrList);
				String ValidOK = QRArrList.get(0);
				String HandlePage = QRArrList.get(1);
				String EncodeContent = QRArrList.get(2);
				// Only a valid code whose page is Page_LocationMark is posted; anything else
				// produces a toast.
				if (ValidOK.equals("T")) {
					if (HandlePage.equals("Page_LocationMark")) {
						GetLocationMarkPost(EncodeContent);
					}
					else {
						Toast.makeText(getApplicationContext(), "QR Code\u985e\u578b\u932f\u8aa4!", Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), "QR Code\u932f\u8aa4!", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/////////////////////////////////////////

	/////////////////////////////////////////
	// Broadcast Receiver Section
	/////////////////////////////////////////
	public class MessageReceiver extends BroadcastReceiver {
		/**
		 * Any exception, whether from JSON parsing, a null extra or a missing array, falls to the
		 * catch at the end and shows a toast.
		 */
		public void onReceive(Context context, Intent intent) {
			try {
				// Dismissed first, so every outcome, including errors, removes the waiting dialog.
				LoadingDialog.dismiss();
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				// Any flag other than PostOK is treated as a network failure.
				if (ResultFlag.equals("PostOK")) { //Received
					System.out.println("Recv:" + ResponsePage + " - " + Message);

					if (ResponsePage.equals("UserGetGuideList")) { //取得導引列表
						JSONObject Object1 = new JSONObject(Message);
						Object1.optString("SessionMessage");
						String SessionFlag = Object1.optString("SessionFlag");
						Object1.optString("SessionMsg");
						Object1.optString("Flag");
						int StatusCode = Object1.optInt("StatusCode");
						// SessionFlag "T" means the login is still valid; otherwise
						// Functions.SessionTimeOut handles the screen.
						if (SessionFlag.equals("T")) {
							// Status 1 is success; any other code goes to DialogError.
							if (StatusCode == 1) {
								NowTab = "GoWhere";
								// The lists are cleared before the loop so that this reply fully
								// replaces the previous one.
								ClearList();

								DestinationName = Object1.optString("DestinationName");
								DestinationAddr = Object1.optString("DestinationAddr");
								DestinationLongitude = Object1.optDouble("DestinationLongitude");
								DestinationLatitude = Object1.optDouble("DestinationLatitude");

								HashMap<String, String> Map;
								HashMap<String, String> MapUrl;
								String LocationPK, LocationName, LocationAddr, AccessPK, AccessName, MapAccessPK, AccessTypeStr, Floor, Area, CarAccessName, CarAccessLongitude, CarAccessLatitude, ToAccessText, LocationMap, DirectArrivedText, map, mapurl;
								double LocationLongitude, LocationLatitude, AccessLongitude, AccessLatitude;
								int DirectArrived, MapAreaX1, MapAreaY1, MapAreaX2, MapAreaY2, MapViewX, MapViewY;
								JSONObject obj;
								// A missing AccessArr gives null, and the loop then throws into
								// the catch.
								JSONArray JsonAccessListArr = Object1.optJSONArray("AccessArr");
								for (int i = 0; i < JsonAccessListArr.length(); i++) {
									obj = JsonAccessListArr.getJSONObject(i);
									LocationPK = obj.optString("LocationPK");
									LocationName = obj.optString("LocationName");
									LocationLongitude = obj.optDouble("LocationLongitude");
									LocationLatitude = obj.optDouble("LocationLatitude");
									LocationAddr = obj.optString("LocationAddr");
									double Distance = obj.optDouble("Distance");
									AccessPK = obj.optString("AccessPK");
									AccessName = obj.optString("AccessName");
									AccessLongitude = obj.optDouble("AccessLongitude");
									AccessLatitude = obj.optDouble("AccessLatitude");
									DirectArrived = obj.optInt("DirectArrived");
									DirectArrivedText = obj.optString("DirectArrivedText");
									MapAccessPK = obj.optString("MapAccessPK");
									AccessTypeStr = obj.optString("AccessTypeStr");
									Floor = obj.optString("Floor");
									Area = obj.optString("Area");
									CarAccessName = obj.optString("CarAccessName");
									CarAccessLongitude = obj.optString("CarAccessLongitude");
									CarAccessLatitude = obj.optString("CarAccessLatitude");
									ToAccessText = obj.optString("ToAccessText");
									LocationMap = obj.optString("LocationMap");
									MapAreaX1 = obj.optInt("MapAreaX1");
									MapAreaY1 = obj.optInt("MapAreaY1");
									MapAreaX2 = obj.optInt("MapAreaX2");
									MapAreaY2 = obj.optInt("MapAreaY2");
									MapViewX = obj.optInt("MapViewX");
									MapViewY = obj.optInt("MapViewY");

									JSONArray JsonLocationMapArr = obj.optJSONArray("LocationMapArr");
									JSONArray JsonLocationMapUrlArr = obj.optJSONArray("LocationMapUrlArr");
									// Both arrays are read with the same index, so the URL array
									// must be at least as long as the name array.
									for (int j = 0; j < JsonLocationMapArr.length(); j++) {
										map = JsonLocationMapArr.getString(j);
										mapurl = JsonLocationMapUrlArr.getString(j);

										Map = new HashMap<String, String>();
										MapUrl = new HashMap<String, String>();
										Map.put(AccessPK, map);
										// The download URL is the reply's relative path appended
										// to a fixed server prefix.
										MapUrl.put(AccessPK, "http://app.parking.example/app/" + mapurl);

										LocationMapArrList.add(Map);
										LocationMapUrlArrList.add(MapUrl);
									}

									LocationPKList.add(LocationPK);
									LocationNameList.add(LocationName);
									LocationLongitudeList.add(LocationLongitude);
									LocationLatitudeList.add(LocationLatitude);
									LocationAddrList.add(LocationAddr);
									// Distance is stored as display text made by
									// Functions.DistanceText, not as a number.
									DistanceList.add(Functions.DistanceText(Distance));
									AccessPKList.add(AccessPK);
									AccessNameList.add(AccessName);
									AccessLongitudeList.add(AccessLongitude);
									AccessLatitudeList.add(AccessLatitude);
									DirectArrivedList.add(DirectArrived);
									DirectArrivedTextList.add(DirectArrivedText);
									MapAccessPKList.add(MapAccessPK);
									AccessTypeStrList.add(AccessTypeStr);
									FloorList.add(Floor);
									AreaList.add(Area);
									CarAccessNameList.add(CarAccessName);
									CarAccessLongitudeList.add(CarAccessLongitude);
									CarAccessLatitudeList.add(CarAccessLatitude);
									ToAccessTextList.add(ToAccessText);
									LocationMapList.add(LocationMap);
									MapAreaX1List.add(MapAreaX1);
									MapAreaY1List.add(MapAreaY1);
									MapAreaX2List.add(MapAreaX2);
									MapAreaY2List.add(MapAreaY2);
									MapViewXList.add(MapViewX);
									MapViewYList.add(MapViewY);
								}

								// List mode is set before the downloads, so the SetView that
								// follows them builds the access list.
								ShowContent = "AccessList";
								DownLoadAllMapPic();
							}
							else {
								DialogError(StatusCode);
							}
						}
						else {
							Functions.SessionTimeOut(ActGuide.this);
						}
					}
					else if (ResponsePage.equals("UserGetGuideDetail")) { //取得導引詳細資料
						JSONObject Object1 = new JSONObject(Message);
						Object1.optString("SessionMessage");
						String SessionFlag = Object1.optString("SessionFlag");
						Object1.optString("SessionMsg");
						Object1.optString("Flag");
						int StatusCode = Object1.optInt("StatusCode");
						JSONObject obj;
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								// A new detail cancels any scanned mark. ClearList also empties
								// the list-mode lists, so only Detail data remains after this
								// reply.
								FlagGetMark = false;
								NowTab = "GoWhere";
								ClearList();

								// A missing AccessCurrentInf gives null, and the next read throws
								// into the catch.
								obj = Object1.optJSONObject("AccessCurrentInf");

								CurrentIsOriAccess = obj.optString("IsOriAccess");
								CurrentMapAccessPK = obj.optString("MapAccessPK");
								CurrentLocationName = obj.optString("LocationName");
								CurrentLocationAddr = obj.optString("LocationAddr");
								CurrentAreaEmptySpotNum = obj.optInt("AreaEmptySpotNum");
								CurrentLocationMap = obj.optString("LocationMap");
								CurrentToAccessText = obj.optString("ToAccessText");
								CurrentMapX = obj.optInt("MapX");
								CurrentMapY = obj.optInt("MapY");
								CurrentAreaPK = obj.optString("AreaPK");
								CurrentAccessTypeStr = obj.optString("AccessTypeStr");
								CurrentFloor = obj.optString("Floor");
								CurrentArea = obj.optString("Area");
								CurrentAreaX1 = obj.optInt("AreaX1");
								CurrentAreaY1 = obj.optInt("AreaY1");
								CurrentAreaX2 = obj.optInt("AreaX2");
								CurrentAreaY2 = obj.optInt("AreaY2");
								CurrentMapViewX = obj.optInt("MapViewX");
								CurrentMapViewY = obj.optInt("MapViewY");
								CurrentCarMapAccessPK = obj.optString("CarMapAccessPK");
								CurrentCarAccessText = obj.optString("CarAccessText");
								CurrentCarMapX = obj.optInt("CarMapX");
								CurrentCarMapY = obj.optInt("CarMapY");
								CurrentCarAccessPK = obj.optString("CarAccessPK");
								CurrentCarAccessName = obj.optString("CarAccessName");
								CurrentCarAccessLongitude = obj.optDouble("CarAccessLongitude");
								CurrentCarAccessLatitude = obj.optDouble("CarAccessLatitude");
								CurrentCarAreaPK = obj.optString("CarAreaPK");
								CurrentCarArea = obj.optString("CarArea");
								CurrentCarLocationMap = obj.optString("CarLocationMap");
								CurrentCarAreaFloor = obj.optString("CarAreaFloor");
								CurrentCarAreaX1 = obj.optInt("CarAreaX1");
								CurrentCarAreaY1 = obj.optInt("CarAreaY1");
								CurrentCarAreaX2 = obj.optInt("CarAreaX2");
								CurrentCarAreaY2 = obj.optInt("CarAreaY2");
								CurrentCarMapViewX = obj.optInt("CarMapViewX");
								CurrentCarMapViewY = obj.optInt("CarMapViewY");

								CurrentAccessName = obj.optString("AccessName");
								CurrentAccessLongitude = obj.optDouble("AccessLongitude");
								CurrentAccessLatitude = obj.optDouble("AccessLatitude");

								String LocationMapPic, LocationMapPicUrl;
								JSONArray jsonpicarr = obj.optJSONArray("LocationMapArr");
								JSONArray jsonpicurlarr = obj.optJSONArray("LocationMapUrlArr");
								// Picture names and URLs are paired by index for DownLoadMapPic.
								for (int i = 0; i < jsonpicarr.length(); i++) {
									LocationMapPic = jsonpicarr.get(i).toString();
									LocationMapPicUrl = jsonpicurlarr.get(i).toString();
									CurrentLocationMapList.add(LocationMapPic);
									CurrentLocationMapUrlList.add("http://app.parking.example/app/" + LocationMapPicUrl);
								}

								String NearbyAreaPK, NearbyArea, NearbyLocationMap, NearbyAreaFloor;
								int NearbyAreaEmptySpotNum, NearbyAreaX1, NearbyAreaY1, NearbyAreaX2, NearbyAreaY2, NearbyMapViewX, NearbyMapViewY;
								JSONObject CurrentInfObj;
								JSONArray JsonNearby = obj.optJSONArray("NearbyAreaInf");
								// Nearby entries are appended in reply order, with one element per
								// list for each entry.
								for (int i = 0; i < JsonNearby.length(); i++) {
									CurrentInfObj = JsonNearby.getJSONObject(i);
									NearbyAreaPK = CurrentInfObj.optString("AreaPK");
									NearbyArea = CurrentInfObj.optString("Area");
									NearbyAreaEmptySpotNum = CurrentInfObj.optInt("AreaEmptySpotNum");
									NearbyAreaX1 = CurrentInfObj.optInt("AreaX1");
									NearbyAreaY1 = CurrentInfObj.optInt("AreaY1");
									NearbyAreaX2 = CurrentInfObj.optInt("AreaX2");
									NearbyAreaY2 = CurrentInfObj.optInt("AreaY2");
									NearbyMapViewX = CurrentInfObj.optInt("MapViewX");
									NearbyMapViewY = CurrentInfObj.optInt("MapViewY");
									NearbyLocationMap = CurrentInfObj.optString("LocationMap");
									NearbyAreaFloor = CurrentInfObj.optString("Floor");

									NearbyAreaPKList.add(NearbyAreaPK);
									NearbyAreaList.add(NearbyArea);
									NearbyAreaEmptySpotNumList.add(NearbyAreaEmptySpotNum);
									NearbyAreaX1List.add(NearbyAreaX1);
									NearbyAreaY1List.add(NearbyAreaY1);
									NearbyAreaX2List.add(NearbyAreaX2);
									NearbyAreaY2List.add(NearbyAreaY2);
									NearbyMapViewXList.add(NearbyMapViewX);
									NearbyMapViewYList.add(NearbyMapViewY);
									NearbyLocationMapList.add(NearbyLocationMap);
									NearbyAreaFloorList.add(NearbyAreaFloor);
								}

								// Detail mode is set before DownLoadMapPic, whose completion path
								// calls SetView.
								ShowContent = "Detail";

								DownLoadMapPic();
							}
							else {
								// Detail-specific codes go to DialogErrorDetail rather than
								// DialogError.
								DialogErrorDetail(StatusCode);
							}
						}
						else {
							Functions.SessionTimeOut(ActGuide.this);
						}
					}
					else if (ResponsePage.equals("UserGetLocationMarkQR")) {
						LoadingDialog.dismiss();
						JSONObject Object1 = new JSONObject(Message);
						String SessionMessage = Object1.optString("SessionMessage");
						String SessionFlag = Object1.optString("SessionFlag");
						String SessionMsg = Object1.optString("SessionMsg");
						String Flag = Object1.optString("Flag");
						int StatusCode = Object1.optInt("StatusCode");
						JSONObject obj;
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								// A successful mark opens the WalkWhere tab, and FlagGetMark makes
								// SetTab send the Mark* values.
								NowTab = "WalkWhere";
								FlagGetMark = true;
								// A missing MarkArr gives null, and the next read throws into the
								// catch.
								obj = Object1.optJSONObject("MarkArr");
								MarkName = obj.optString("MarkName");
								obj.optInt("MapX");
								obj.optInt("MapY");
								String LocationMap = obj.optString("LocationMap");
								String LocationMapUrl = obj.optString("LocationMapUrl");
								String Floor = obj.optString("Floor");
								String Area = obj.optString("Area");
								int MapAreaX1 = obj.optInt("MapAreaX1");
								int MapAreaY1 = obj.optInt("MapAreaY1");
								int MapAreaX2 = obj.optInt("MapAreaX2");
								int MapAreaY2 = obj.optInt("MapAreaY2");
								int MapViewX = obj.optInt("MapViewX");
								int MapViewY = obj.optInt("MapViewY");

								MarkLocationMap = LocationMap;
								MarkFloor = Floor;
								MarkArea = Area;
								MarkAreaX1 = MapAreaX1;
								MarkAreaY1 = MapAreaY1;
								MarkAreaX2 = MapAreaX2;
								MarkAreaY2 = MapAreaY2;
								MarkMapViewX = MapViewX;
								MarkMapViewY = MapViewY;

								// If the mark's map is already stored, the view is built at once.
								// Otherwise a one-picture batch is started, and
								// DownloadCompleteReceiver calls SetView when it finishes.
								if (CheckPicExist(LocationMap)) {
									SetView();
								}
								else {
									DownloadCounter = 1;
									FinishedDownloadCounter = 0;
									DownLoadPic(LocationMapUrl, LocationMap);
								}
							}
							else {
								// A failed mark lookup goes to DialogFindMarkError with its own
								// code set.
								DialogFindMarkError(StatusCode);
							}
						}
						else {
							Functions.SessionTimeOut(ActGuide.this);
						}
						// Logs the session fields of the mark reply in every case.
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					}
				}
				else { //ERROR
					// Shown when the service reports anything but PostOK.
					Toast.makeText(getApplicationContext(), "\u8acb\u6aa2\u67e5\u7db2\u8def\u9023\u7dda!", Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}
			} catch (Exception e) {
				// The stack trace is printed and a general toast is shown; the stored data keeps
				// whatever the reply had written before the failure.
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "\u7cfb\u7d71\u7dad\u8b77\u4e2d,\u8acb\u7a0d\u5f8c\u518d\u8a66!", Toast.LENGTH_LONG).show();
			}
		}
	}
}
