/*
 * Shows a list of attractions, ordered by distance from the device when a location is known, and
 * optionally filtered by a chosen city. onCreate registers a broadcast receiver, then
 * SetLocationManager tries to get a last known location, polling briefly on GetLocationThread or
 * asking the user to open location settings. Any of these paths ends in StartPost, which sends
 * either the all-areas request or the prefecture request to HTTPIntentService. MessageReceiver
 * parses the reply into parallel lists, and ListSet filters, sorts and binds them to the ListView.
 * Tapping a row opens ActAttractionDetail for that attraction's PK.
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
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActAttraction extends Activity {
	/**
	 * Holds one single-entry map per distinct city, area and area-code triple, so one city can
	 * appear in several entries with different areas.
	 */
	private ArrayList<HashMap<String, HashMap<String, String>>> CityAreaCodeList = new ArrayList<HashMap<String, HashMap<String, String>>>();
	/**
	 * The lists from here to LatitudeList are parallel: index i in each describes the same
	 * attraction, in the order the server returned them.
	 */
	private ArrayList<String> AttractionAreaCodeList = new ArrayList<String>();
	private ArrayList<String> AttractionPKList = new ArrayList<String>();
	private ArrayList<String> AttractionNameList = new ArrayList<String>();
	private ArrayList<Integer> EmptySpotNumList = new ArrayList<Integer>();
	private ArrayList<Double> LongitudeList = new ArrayList<Double>();
	private ArrayList<Double> LatitudeList = new ArrayList<Double>();
	private ArrayList<String> AddrList = new ArrayList<String>();
	/**
	 * Holds the PKs in displayed row order after filtering and sorting, so a clicked row position
	 * indexes it directly.
	 */
	private ArrayList<String> OnListPK = new ArrayList<String>();

	private double lng, lat;
	private ListView list_Attraction;
	private TextView txt_City;
	private TextView txt_title;
	private String PrefecturePK;
	ProgressDialog LoadingDialog;
	private String Session;
	private String DeviceID;
	private MessageReceiver receiver;
	private Thread thread;
	private boolean isGetLocation = false;
	/**
	 * Location state: 0 means not yet decided, 1 means a provider is available or the user went to
	 * settings, and -1 means the user declined, so the list loads without a location.
	 */
	private int isEnableLocation = 0;
	private LocationManager locationManager;
	private String[] CityChoose;
	private float ScaleRate;
	/**
	 * PostStatus=0:GetAreaCodeList,1:GetPrefectureAttractionList
	 */
	private int PostStatus = 0;

	/**
	 * Created on the main thread, so StartPost runs on the UI thread whatever msg.what the
	 * location thread sends.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			StartPost();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_attraction);

		// Registered before any request is sent, so a reply from HTTPIntentService cannot arrive
		// with no receiver listening.
		IntentFilter Intentfilter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		Intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// On API 33 and above the receiver is marked not exported; below that, only senders
		// holding Functions.MessagePermission can deliver to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, Intentfilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, Intentfilter, Functions.MessagePermission, null);

		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");

		FindView();
		txt_title.setText("景點介紹 - 全部");

		// The visit is recorded with Functions before the GetLastAct check, and StartPost repeats
		// the same check later to choose which request to send.
		Bundle bundle = getIntent().getExtras();
		Functions.VisitAct(getClass(), bundle);
		if (Functions.GetLastAct().getSimpleName().equals("ActPrefectureDetail")) {
			PrefecturePK = bundle.getString("PrefecturePK");
		}

		// Created but not started here; a Thread can be started only once, so onResume checks its
		// state before starting it.
		thread = new GetLocationThread();
		// isEnableLocation still holds its initial 0 at this point, so SetLocationManager runs on
		// every creation.
		if (isEnableLocation == 0) {
			SetLocationManager();
		}
	}

	/**
	 * Sends the prefecture-specific request and sets PostStatus to 1, which stops onResume from
	 * restarting the location lookup. The reply comes back through MessageReceiver, which
	 * dismisses LoadingDialog.
	 */
	private void GetPrefetcureAttractionListPost(String PrefecturePK) {
		PostStatus = 1;
		LoadingDialog = ProgressDialog.show(ActAttraction.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("PrefecturePK");

		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(PrefecturePK);

		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetPrefectureAttraction");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	/**
	 * Handles the return from the settings screen: if no request has been sent yet and the user
	 * chose settings, it starts the location thread once providers are available, or asks again.
	 */
	public synchronized void onResume() {
		super.onResume();

		if (PostStatus == 0 && isEnableLocation == 1) {
			if (Functions.CheckLocationAvailable(locationManager)) {
				if (thread.getState() == Thread.State.NEW) {
					thread.start();
				}
			} else {
				DialogOpenGPS();
			}
		}
	}

	/**
	 * If a cached location exists, the list loads at once. Otherwise it polls with the thread when
	 * a provider is enabled, or else shows the settings dialog.
	 */
	private void SetLocationManager() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locate();
		if (!isGetLocation) {
			if (Functions.CheckLocationAvailable(locationManager)) {
				isEnableLocation = 1;
				thread.start();
			} else {
				DialogOpenGPS();
			}
		} else {
			StartPost();
		}
	}

	/**
	 * Uses the same previous-activity test as onCreate, so PrefecturePK is only used when it was
	 * read from the bundle.
	 */
	private void StartPost() {
		if (Functions.GetLastAct().getSimpleName().equals("ActPrefectureDetail")) {
			GetPrefetcureAttractionListPost(PrefecturePK);
		} else {
			GetAttrcationListAreaPost();
		}
	}

	private void DialogOpenGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAttraction.this);
		builder.setTitle("系統提示");
		builder.setMessage("為提供更多在地資訊,我們需要您的位置資訊,目前ParkingApp無法取得您的位置資訊,您要前往設定頁面嗎?");
		builder.setCancelable(false);
		builder.setNegativeButton("前往設定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The list is not loaded here; onResume picks the flow back up when the user
				// returns from settings.
				isEnableLocation = 1;
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(myIntent);
			}

		}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancelling loads the list at once; ListSet then falls back to the fixed
				// reference point for ordering.
				isEnableLocation = -1;
				StartPost();
			}
		}).show();
	}

	/**
	 * Checks every enabled provider; a later provider with a non-null fix overwrites an earlier
	 * one, and isGetLocation is never reset to false.
	 */
	private void locate() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
				isGetLocation = true;
			}
		}
	}

	private void FindView() {
		list_Attraction = (ListView) findViewById(R.id.list_Attraction);
		txt_City = (TextView) findViewById(R.id.txt_City);
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setTextSize(16);
	}

	/**
	 * Sends the request for all attraction areas with only the session and device ID, and sets
	 * PostStatus to 0.
	 */
	private void GetAttrcationListAreaPost() {
		PostStatus = 0;
		LoadingDialog = ProgressDialog.show(ActAttraction.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");

		PostData.add(Session);
		PostData.add(DeviceID);

		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetAttractionArea");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	public class MessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, final Intent intent) {
			try {
				// PostStatus 2 marks that a reply has been handled, so onResume no longer starts
				// the location thread.
				PostStatus = 2;
				LoadingDialog.dismiss();
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");

				// Any result code other than PostOK is reported as a connection problem. JSON
				// parse failures, a missing AttractionAreaArr and other exceptions fall to the
				// catch below.
				if (ResultFlag.equals("PostOK")) {
					System.out.println("Recv:" + ResponsePage + " - " + Message);

					if (ResponsePage.equals("UserGetAttractionArea")) {
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object.optInt("StatusCode");
						// The session flag is checked first: anything but "T" goes to
						// Functions.SessionTimeOut. Only StatusCode 1 rebuilds the lists, and any
						// other code shows DialogError.
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								// Clears the old data so a repeated reply replaces the lists
								// instead of appending to them.
								ClearList();
								JSONArray jsonarr = Object.getJSONArray("AttractionAreaArr");
								for (int i = 0; i < jsonarr.length(); i++) {
									JSONObject obj = jsonarr.getJSONObject(i);
									String AreaCode = obj.optString("AreaCode");
									String City = obj.optString("City");
									String Area = obj.optString("Area");
									String AttractionPK = obj.optString("AttractionPK");
									String AttractionName = obj.optString("AttractionName");
									int EmptySpotNum = obj.optInt("EmptySpotNum");
									String Addr = obj.optString("Addr");
									double Longitude = obj.optDouble("Longitude");
									double Latitude = obj.optDouble("Latitude");

									HashMap<String, String> AreaCodeMap = new HashMap<String, String>();
									HashMap<String, HashMap<String, String>> CityAreaCodeMap = new HashMap<String, HashMap<String, String>>();
									AreaCodeMap.put(Area, AreaCode);
									CityAreaCodeMap.put(City, AreaCodeMap);
									// HashMap equality compares contents, so two attractions with
									// the same city, area and area code add only one entry. For
									// example, {X:{North:101}} is stored once, while
									// {X:{South:102}} adds a second entry under city X.
									if (!CityAreaCodeList.contains(CityAreaCodeMap)) {
										CityAreaCodeList.add(CityAreaCodeMap);
									}
									AttractionAreaCodeList.add(AreaCode);
									AttractionPKList.add(AttractionPK);
									AttractionNameList.add(AttractionName);
									EmptySpotNumList.add(EmptySpotNum);
									AddrList.add(Addr);
									LongitudeList.add(Longitude);
									LatitudeList.add(Latitude);
								}
								ListSet();
							} else {
								DialogError(StatusCode);
							}
						} else {
							Functions.SessionTimeOut(ActAttraction.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					} else if (ResponsePage.equals("UserGetPrefectureAttraction")) {
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object.optInt("StatusCode");
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								ClearList();
								JSONArray jsonarr = Object.getJSONArray("AttractionAreaArr");
								for (int i = 0; i < jsonarr.length(); i++) {
									JSONObject obj = jsonarr.getJSONObject(i);
									String AreaCode = obj.optString("AreaCode");
									String City = obj.optString("City");
									String Area = obj.optString("Area");
									String AttractionPK = obj.optString("AttractionPK");
									String AttractionName = obj.optString("AttractionName");
									int EmptySpotNum = obj.optInt("EmptySpotNum");
									String Addr = obj.optString("Addr");
									double Longitude = obj.optDouble("Longitude");
									double Latitude = obj.optDouble("Latitude");

									HashMap<String, String> AreaCodeMap = new HashMap<String, String>();
									HashMap<String, HashMap<String, String>> CityAreaCodeMap = new HashMap<String, HashMap<String, String>>();
									AreaCodeMap.put(Area, AreaCode);
									CityAreaCodeMap.put(City, AreaCodeMap);
									if (!CityAreaCodeList.contains(CityAreaCodeMap)) {
										CityAreaCodeList.add(CityAreaCodeMap);
									}
									AttractionAreaCodeList.add(AreaCode);
									AttractionPKList.add(AttractionPK);
									AttractionNameList.add(AttractionName);
									EmptySpotNumList.add(EmptySpotNum);
									AddrList.add(Addr);
									LongitudeList.add(Longitude);
									LatitudeList.add(Latitude);
								}
								ListSet();
							} else {
								DialogError(StatusCode);
							}
						} else {
							Functions.SessionTimeOut(ActAttraction.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					}
				} else {
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	private void DialogError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActAttraction.this);

		builder.setTitle("無法獲得景點列表");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("系統錯誤,請稍後再試!");
		builder.setPositiveButton("確認", null).show();
	}

	/**
	 * Builds the visible rows from the parallel lists. It keeps every attraction when the city
	 * label reads 全部; otherwise it keeps only those whose area code belongs to an entry for that
	 * city. It then sorts the rows by distance and sets the adapter.
	 */
	private void ListSet() {
		list_Attraction.setAdapter(null);
		// The filter is read from the on-screen city label, which CitySet updates before calling
		// here.
		String CityStr = txt_City.getText().toString();
		String AreaStr = "全部";
		OnListPK.clear();
		ArrayList<String> OnListTitle = new ArrayList<String>();
		ArrayList<String> OnListContent = new ArrayList<String>();
		ArrayList<Double> OnListDistance = new ArrayList<Double>();
		ArrayList<String> OnListOther1 = new ArrayList<String>();
		ArrayList<String> OnListOther2 = new ArrayList<String>();

		// The warning appears only when there is more than one attraction to order.
		if (AttractionPKList.size() > 1 && !isGetLocation) {
			Toast.makeText(getApplicationContext(), "由於無法取得您的位置資訊,系統將以預設順序排列景點列表!", Toast.LENGTH_LONG).show();
		}

		for (int i = 0; i < AttractionPKList.size(); i++) {
			double Dis;
			String DisStr;
			if (isGetLocation) {
				Dis = Functions.CalDistance(lng, lat, LongitudeList.get(i), LatitudeList.get(i));
				DisStr = Functions.DistanceText(Dis);
			} else {
				// With no location, distances from a fixed reference point still give a stable
				// order, and the empty DisStr keeps distance text off the rows.
				Dis = Functions.CalDistance(121.5156057, 25.0679317, LongitudeList.get(i), LatitudeList.get(i));
				DisStr = "";
			}
			if (CityStr.equals("全部")) {
				OnListTitle.add(AttractionNameList.get(i));
				OnListContent.add(AddrList.get(i));
				OnListDistance.add(Dis);
				OnListOther1.add(DisStr);
				OnListOther2.add("");
				OnListPK.add(AttractionPKList.get(i));
			} else {
				if (AreaStr.equals("全部")) {
					// Scans every entry for the chosen city, since one city spreads over several
					// single-area entries.
					for (int j = 0; j < CityAreaCodeList.size(); j++) {
						if (CityAreaCodeList.get(j).containsKey(CityStr)) {
							if (CityAreaCodeList.get(j).get(CityStr).containsValue(AttractionAreaCodeList.get(i))) {
								OnListTitle.add(AttractionNameList.get(i));
								OnListContent.add(AddrList.get(i));
								OnListDistance.add(Dis);
								OnListOther1.add(DisStr);
								OnListOther2.add("");
								OnListPK.add(AttractionPKList.get(i));
							}
						}
					}
				} else {
					for (int j = 0; j < CityAreaCodeList.size(); j++) {
						if (CityAreaCodeList.get(j).containsKey(CityStr)) {
							if (AttractionAreaCodeList.get(i).equals((CityAreaCodeList.get(j).get(CityStr).get(AreaStr)))) {
								OnListTitle.add(AttractionNameList.get(i));
								OnListContent.add(AddrList.get(i));
								OnListDistance.add(Dis);
								OnListOther1.add(DisStr);
								OnListOther2.add("");
								OnListPK.add(AttractionPKList.get(i));
							}
						}
					}
				}
			}
		}
		// A bubble sort on distance, ascending, that swaps all six row lists in step so their
		// indexes stay aligned. Each pass j moves the largest remaining distance to index
		// size-1-j, and the loop stops after a pass with no swaps. For example, [3,1,2] becomes
		// [1,2,3] in pass 0, and pass 1 finds no swap. The strict > keeps equal distances in
		// server order.
		boolean swapped = true;
		for (int j = 0; swapped; j++) {
			swapped = false;
			for (int i = 0; i < OnListDistance.size() - (j + 1); i++) {
				if (OnListDistance.get(i) > OnListDistance.get(i + 1)) {
					double tmpDis = OnListDistance.get(i);
					OnListDistance.set(i, OnListDistance.get(i + 1));
					OnListDistance.set((i + 1), tmpDis);

					String tmpPK = OnListPK.get(i);
					OnListPK.set(i, OnListPK.get(i + 1));
					OnListPK.set((i + 1), tmpPK);

					String tmpTitle = OnListTitle.get(i);
					OnListTitle.set(i, OnListTitle.get(i + 1));
					OnListTitle.set((i + 1), tmpTitle);

					String tmpContent = OnListContent.get(i);
					OnListContent.set(i, OnListContent.get(i + 1));
					OnListContent.set((i + 1), tmpContent);

					String tmpOther1 = OnListOther1.get(i);
					OnListOther1.set(i, OnListOther1.get(i + 1));
					OnListOther1.set((i + 1), tmpOther1);

					String tmpOther2 = OnListOther2.get(i);
					OnListOther2.set(i, OnListOther2.get(i + 1));
					OnListOther2.set((i + 1), tmpOther2);

					swapped = true;
				}
			}
		}
		if (OnListPK.size() > 0) {
			String[] Title = new String[OnListTitle.size()];
			OnListTitle.toArray(Title);
			String[] Content = new String[OnListContent.size()];
			OnListContent.toArray(Content);
			String[] Other1Arr = new String[OnListOther1.size()];
			OnListOther1.toArray(Other1Arr);
			String[] Other2Arr = new String[OnListOther2.size()];
			OnListOther2.toArray(Other2Arr);
			// Every row gets the same attraction icon, scaled to the screen width.
			Bitmap[] OnListPicArr = new Bitmap[OnListPK.size()];
			for (int i = 0; i < OnListPicArr.length; i++) {
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icon_attraction);
				OnListPicArr[i] = BitmapResize(b);
			}
			ListAdapter adp = new AdapterPicListviewNoSpanned(ActAttraction.this, Title, Content, OnListPicArr, Other1Arr, Other2Arr);
			list_Attraction.setAdapter(adp);
			list_Attraction.setOnItemClickListener(ListClickListener);
		} else {
			list_Attraction.setAdapter(null);
		}
	}

	/**
	 * The clicked position matches OnListPK because the adapter arrays were built from the same
	 * sorted lists.
	 */
	public OnItemClickListener ListClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ShowAttractionDetail(position);
		}
	};

	private void ShowAttractionDetail(int position) {
		String SelectedPK = OnListPK.get(position);
		// Maps the displayed PK back to the full list; the -1 check skips a PK that is no longer
		// present.
		int index = AttractionPKList.indexOf(SelectedPK);
		if (index != -1) {
			Intent intent = new Intent();
			intent.setClass(ActAttraction.this, ActAttractionDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("AttractionPK", AttractionPKList.get(index));
			intent.putExtras(bundle);
			startActivity(intent);
			// Finishes this activity, so the detail screen does not return here through the back
			// stack.
			finish();
		}
	}

	private void ClearList() {
		CityAreaCodeList.clear();
		AttractionAreaCodeList.clear();
		AttractionPKList.clear();
		AttractionNameList.clear();
		EmptySpotNumList.clear();
		AddrList.clear();
		LongitudeList.clear();
		LatitudeList.clear();
		OnListPK.clear();
	}

	/**
	 * Builds the city choices from the distinct cities in CityAreaCodeList, with 全部 first.
	 */
	public void onCityChoose(View v) {
		ArrayList<String> CityChooseList = new ArrayList<String>();
		CityChooseList.add("全部");
		for (int i = 0; i < CityAreaCodeList.size(); i++) {
			// Each key set has exactly one city, so its string "[X]" with the brackets stripped
			// gives "X". The contains check then drops repeats that come from cities with several
			// areas.
			String AddCity = CityAreaCodeList.get(i).keySet().toString().replace("[", "").replace("]", "");
			if (!CityChooseList.contains(AddCity)) {
				CityChooseList.add(AddCity);
			}
		}
		CityChoose = new String[CityChooseList.size()];
		CityChooseList.toArray(CityChoose);

		new AlertDialog.Builder(ActAttraction.this).setTitle("請選擇縣市")
				.setItems(CityChoose, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CitySet(which);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * CityChoose is the array built in onCityChoose, so which indexes the same choices the dialog
	 * showed.
	 */
	private void CitySet(int which) {
		txt_City.setText(CityChoose[which]);
		txt_title.setText("景點介紹 - " + CityChoose[which]);
		ListSet();
	}

	/**
	 * Scales the bitmap to 15% of the screen width and keeps its aspect ratio. For example, a
	 * 1080-pixel screen and a 96-pixel icon give 162/96 = 1.6875 on both axes.
	 */
	private Bitmap BitmapResize(Bitmap bitmap) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float DMwidth = dm.widthPixels;
		ScaleRate = (DMwidth * 0.15f) / bitmap.getWidth();

		Matrix matrix = new Matrix();
		matrix.postScale(ScaleRate, ScaleRate);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public void onBack(View v) {
		onBackPressed();
	}

	/**
	 * Starts the activity recorded by Functions with its saved bundle instead of popping the back
	 * stack, then finishes this one.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(ActAttraction.this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	public void onStart() {
		super.onStart();
	}

	public synchronized void onPause() {
		super.onPause();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters the receiver registered in onCreate. Interrupting the thread during sleep throws
	 * into its catch, so no message reaches the handler.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (thread.isAlive()) {
			thread.interrupt();
		}
	}

	/**
	 * Polls for a location every 50 ms, for at most 10 tries (about half a second). It then sends
	 * what=1 if a location was found or what=0 if not, and the handler starts the request in
	 * either case.
	 */
	class GetLocationThread extends Thread {
		public void run() {
			super.run();
			try {
				Message msg = new Message();
				msg.what = 0;
				int Counter = 0;
				while (true) {
					sleep(50);
					Counter++;
					locate();
					if (isGetLocation) {
						msg.what = 1;
						break;
					}
					if (Counter >= 10) {
						break;
					}
				}
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
