/*
 * Lists partner shops, fetched through HTTPIntentService, filtered by a chosen city and ordered by
 * distance from the device's last known position. On creation the activity registers a broadcast
 * receiver, loads the session and device ID, and tries to get a location fix. The request is then
 * posted at once, after a short polling thread, or after the location-settings dialog. The
 * receiver parses the JSON reply into parallel per-shop lists, and ListSet builds the visible rows
 * from them. OnListPK maps each row back to its shop key.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActShop extends Activity {

	/**
	 * Each entry maps one city to a one-entry map from area name to area code. An entry is added
	 * only when no equal map is already present. onCityChoose builds its picker from these keys,
	 * and ListSet matches area codes against them.
	 */
	private ArrayList<HashMap<String, HashMap<String, String>>> CityAreaCodeList = new ArrayList<HashMap<String, HashMap<String, String>>>();
	private ArrayList<String> AreaCodeList = new ArrayList<String>();
	/**
	 * This list and the per-shop lists around it are parallel: index i in each describes the same
	 * shop. They are appended together in the receiver and cleared together in ClearList, so
	 * changing one alone misaligns every row.
	 */
	private ArrayList<String> ShopPKList = new ArrayList<String>();
	private ArrayList<String> ShopNameList = new ArrayList<String>();
	private ArrayList<Double> LongitudeList = new ArrayList<Double>();
	private ArrayList<Double> LatitudeList = new ArrayList<Double>();
	private ArrayList<String> AddrList = new ArrayList<String>();
	private ArrayList<String> EnableTicketList = new ArrayList<String>();
	private ArrayList<String> EnablePointList = new ArrayList<String>();
	private ArrayList<String> EnableShopDiscountList = new ArrayList<String>();

	/**
	 * Holds the shop key of each visible row after filtering and sorting, so a clicked position
	 * maps back to a shop.
	 */
	private ArrayList<String> OnListPK = new ArrayList<String>();

	private MessageReceiver receiver;
	private TextView txt_City, txt_title;
	private ListView list_Shop;
	private String[] CityChoose;

	private Thread thread;
	/**
	 * Becomes true once any enabled provider returns a last-known fix. Nothing in this class
	 * resets it to false.
	 */
	private boolean isGetLocation = false;
	/**
	 * 0 before any check, 1 when polling is due (a provider is available, or the user went to
	 * settings), and -1 after the user declines. onResume acts only on 1.
	 */
	private int isEnableLocation = 0;
	private LocationManager locationManager;
	private double lat, lng;
	private String PrefecturePK, Session, DeviceID;
	private int PostStatus = 0;// 0:not post; 1:posting; 2: end
	/**
	 * Overwritten on every BitmapResize call.
	 */
	private float ScaleRate;

	ProgressDialog LoadingDialog;

	/**
	 * Created on the UI thread, so the polling thread's message runs StartPost there. msg.what is
	 * ignored, so the list is requested whether or not a fix was found.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			StartPost();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_shop);

		// Replies arrive as broadcasts with this action. From API 33 the receiver is not exported;
		// before that, senders must hold Functions.MessagePermission.
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
		}

		// Both values default to empty strings and are sent with every request.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", Activity.MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");

		FindView();
		txt_title.setText("合作商店 - 全部");
		Bundle bundle = this.getIntent().getExtras();
		Functions.VisitAct(this.getClass(), bundle);
		// PrefecturePK is set only when GetLastAct reports the prefecture detail screen. Otherwise
		// it stays null and StartPost uses the area-wide request.
		if (Functions.GetLastAct().getSimpleName().equals("ActPrefectureDetail")) {
			PrefecturePK = bundle.getString("PrefecturePK");
		}
		// A Thread can be started only once. That is why onResume checks for the NEW state before
		// starting this one.
		thread = new GetLocationThread();
		// The field is still 0 on a fresh creation, so SetLocationManager runs here.
		if (isEnableLocation == 0) {
			SetLocationManager();
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Retries after the user returns from location settings, but only while no request has
		// been posted. If onCreate already started the thread, its state is no longer NEW and it
		// is not restarted.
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

	private void SetLocationManager() {
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		// An immediate fix lets the list be requested at once. Without one, polling starts if a
		// provider is available; otherwise the settings dialog opens.
		locate();
		if (isGetLocation == false) {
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

	private void StartPost() {
		if (Functions.GetLastAct().getSimpleName().equals("ActPrefectureDetail")) {
			GetPrefetcureShopListPost(PrefecturePK);
		} else {
			GetShopListAreaPost();
		}
	}

	private void DialogOpenGPS() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系統提示");
		builder.setMessage("為提供更多在地資訊,我們需要您的位置資訊,目前e7.NET無法取得您的位置資訊,您要前往設定頁面嗎?");
		builder.setCancelable(false);
		// Going to settings sets the flag to 1, so onResume retries when the user comes back.
		// Cancelling marks location declined and requests the list without a position.
		builder.setNegativeButton("前往設定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isEnableLocation = 1;
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(myIntent);
			}
		}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isEnableLocation = -1;
				StartPost();
			}
		}).show();
	}

	/**
	 * Calls locate up to 10 times, 50 ms apart, stopping early on a fix. An interrupt from
	 * onDestroy makes sleep throw. The exception is caught here, so no message is sent.
	 */
	class GetLocationThread extends Thread {
		@Override
		public void run() {
			super.run();
			Message msg;
			try {
				msg = new Message();
				msg.what = 0;
				int Counter = 0;
				do {
					sleep(50);
					Counter++;
					locate();
					if (isGetLocation) {
						msg.what = 1;
						break;
					}
				} while (Counter < 10);
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void locate() {
		List<String> providers;
		// Each enabled provider with a non-null fix overwrites lat and lng. The last such provider
		// in the returned list wins.
		providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
				isGetLocation = true;
			}
		}
	}

	/**
	 * 取得元件
	 */
	private void FindView() {
		list_Shop = (ListView) this.findViewById(R.id.list_Shop);
		txt_City = (TextView) this.findViewById(R.id.txt_City);
		txt_title = (TextView) this.findViewById(R.id.txt_title);
		txt_title.setTextSize(16);
	}

	/**
	 * 查詢合作商店列表 POST
	 */
	private void GetShopListAreaPost() {
		// Setting 1 before sending stops onResume from polling or showing the dialog again. The
		// receiver dismisses LoadingDialog and sets the status to 2.
		PostStatus = 1;
		LoadingDialog = ProgressDialog.show(ActShop.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");

		PostData.add(Session);
		PostData.add(DeviceID);

		// The page name and the parallel key/value lists go to the service. Its broadcast reply
		// carries the same page name in Request_Page, which the receiver dispatches on.
		Intent intent = new Intent(ActShop.this, HTTPIntentService.class);

		intent.putExtra("Page", "UserGetShopArea");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);

		startService(intent);
	}

	/**
	 * 查詢縣市合作商店列表 POST
	 */
	private void GetPrefetcureShopListPost(String PrefecturePK) {
		PostStatus = 1;
		LoadingDialog = ProgressDialog.show(ActShop.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();

		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("PrefecturePK");

		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(PrefecturePK);

		Intent intent = new Intent(ActShop.this, HTTPIntentService.class);

		// Same shape as the area-wide request, with PrefecturePK added as a third key and a
		// different page name.
		intent.putExtra("Page", "UserGetPrefectureShop");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);

		startService(intent);
	}

	/**
	 * Error Dialog
	 */
	private void DialogError(int StatusCode) {
		// StatusCode is not used; the message is always the same.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("無法獲得商店列表");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage("系統錯誤,請稍後再試!");
		builder.setPositiveButton("確認", null).show();
	}

	/**
	 * ListView設定
	 */
	private void ListSet() {
		list_Shop.setAdapter(null);

		// The filter is whatever txt_City shows, which CitySet sets. The all-shops value keeps
		// every shop.
		String CityStr = txt_City.getText().toString(), AreaStr = "全部";

		OnListPK.clear();
		ArrayList<String> OnListTitle = new ArrayList<String>();
		ArrayList<String> OnListContent = new ArrayList<String>();
		ArrayList<Double> OnListDistance = new ArrayList<Double>();
		ArrayList<String> OnListOther1 = new ArrayList<String>();
		ArrayList<String> OnListOther2 = new ArrayList<String>();

		ArrayList<String> OnListEnableTicket = new ArrayList<String>();
		ArrayList<String> OnListEnablePoint = new ArrayList<String>();
		ArrayList<String> OnListEnableShopDiscount = new ArrayList<String>();

		// The toast appears only when there is more than one shop to order and no fix.
		if (ShopPKList.size() > 1 && !isGetLocation) {
			Toast.makeText(getApplicationContext(), "由於無法取得您的位置資訊,系統將以預設順序排列商店列表!", Toast.LENGTH_LONG)
					.show();
		}

		for (int i = 0; i < ShopPKList.size(); i++) {
			double Dis;
			String DisStr;
			// CalDistance takes longitude before latitude. Without a fix, Dis is measured from
			// fixed coordinates only to give a repeatable order, and no distance text is shown.
			if (isGetLocation) {
				Dis = Functions.CalDistance(lng, lat, LongitudeList.get(i), LatitudeList.get(i));
				DisStr = Functions.DistanceText(Dis);
			} else {
				Dis = Functions.CalDistance(121.5156057, 25.0679317, LongitudeList.get(i), LatitudeList.get(i));
				DisStr = "";
			}
			if (CityStr.equals("全部")) {
				OnListTitle.add(ShopNameList.get(i));
				OnListContent.add(AddrList.get(i));
				OnListDistance.add(Dis);
				OnListOther1.add(DisStr);
				OnListOther2.add("");
				OnListPK.add(ShopPKList.get(i));

				OnListEnableTicket.add(EnableTicketList.get(i));
				OnListEnablePoint.add(EnablePointList.get(i));
				OnListEnableShopDiscount.add(EnableShopDiscountList.get(i));

			} else if (AreaStr.equals("全部")) {
				// A shop is added once for each entry that has this city and whose area map
				// contains the shop's area code. Example: with entries {X:{A:100}}, {X:{B:101}}
				// and {Y:{C:200}}, choosing X keeps shops coded 100 and 101.
				for (int j = 0; j < CityAreaCodeList.size(); j++) {
					if (CityAreaCodeList.get(j).containsKey(CityStr) && CityAreaCodeList.get(j).get(CityStr).containsValue(AreaCodeList.get(i))) {
						OnListTitle.add(ShopNameList.get(i));
						OnListContent.add(AddrList.get(i));
						OnListDistance.add(Dis);
						OnListOther1.add(DisStr);
						OnListOther2.add("");
						OnListPK.add(ShopPKList.get(i));

						OnListEnableTicket.add(EnableTicketList.get(i));
						OnListEnablePoint.add(EnablePointList.get(i));
						OnListEnableShopDiscount.add(EnableShopDiscountList.get(i));
					}
				}
			} else {
				for (int j = 0; j < CityAreaCodeList.size(); j++) {
					if (CityAreaCodeList.get(j).containsKey(CityStr) && AreaCodeList.get(i).equals(CityAreaCodeList.get(j).get(CityStr).get(AreaStr))) {
						OnListTitle.add(ShopNameList.get(i));
						OnListContent.add(AddrList.get(i));
						OnListDistance.add(Dis);
						OnListOther1.add(DisStr);
						OnListOther2.add("");
						OnListPK.add(ShopPKList.get(i));

						OnListEnableTicket.add(EnableTicketList.get(i));
						OnListEnablePoint.add(EnablePointList.get(i));
						OnListEnableShopDiscount.add(EnableShopDiscountList.get(i));
					}
				}
			}
		}

		// Sort
		boolean Change = true;
		// Bubble sort, ascending by distance. Each pass moves the largest remaining value to the
		// end, so pass k stops k places earlier. A pass with no swap ends the loop. Every row list
		// swaps at the same positions to stay aligned. Strict > keeps ties in their original
		// order. Example: [3,1,2] becomes [1,2,3] after pass one, and pass two finds no swap.
		for (int k = 1; Change == true; k++) {
			Change = false;
			for (int j = 0; j < (OnListDistance.size() - k); j++) {
				if (OnListDistance.get(j) > OnListDistance.get(j + 1)) {
					double tmpDis = OnListDistance.get(j);
					OnListDistance.set(j, OnListDistance.get(j + 1));
					OnListDistance.set(j + 1, tmpDis);

					String tmpPK = OnListPK.get(j);
					OnListPK.set(j, OnListPK.get(j + 1));
					OnListPK.set(j + 1, tmpPK);

					String tmpTitle = OnListTitle.get(j);
					OnListTitle.set(j, OnListTitle.get(j + 1));
					OnListTitle.set(j + 1, tmpTitle);

					String tmpContent = OnListContent.get(j);
					OnListContent.set(j, OnListContent.get(j + 1));
					OnListContent.set(j + 1, tmpContent);

					String tmpOther1 = OnListOther1.get(j);
					OnListOther1.set(j, OnListOther1.get(j + 1));
					OnListOther1.set(j + 1, tmpOther1);

					String tmpOther2 = OnListOther2.get(j);
					OnListOther2.set(j, OnListOther2.get(j + 1));
					OnListOther2.set(j + 1, tmpOther2);

					String tmpEnableTicket = OnListEnableTicket.get(j);
					OnListEnableTicket.set(j, OnListEnableTicket.get(j + 1));
					OnListEnableTicket.set(j + 1, tmpEnableTicket);

					String tmpEnablePoint = OnListEnablePoint.get(j);
					OnListEnablePoint.set(j, OnListEnablePoint.get(j + 1));
					OnListEnablePoint.set(j + 1, tmpEnablePoint);

					String tmpEnableShopDiscount = OnListEnableShopDiscount.get(j);
					OnListEnableShopDiscount.set(j, OnListEnableShopDiscount.get(j + 1));
					OnListEnableShopDiscount.set(j + 1, tmpEnableShopDiscount);

					Change = true;
				}
			}
		}

		// The adapter is built only when at least one row survived filtering.
		if (OnListPK.size() > 0) {
			String[] Title = new String[OnListTitle.size()];
			OnListTitle.toArray(Title);
			String[] Content = new String[OnListContent.size()];
			OnListContent.toArray(Content);
			String[] Other1Arr = new String[OnListOther1.size()];
			OnListOther1.toArray(Other1Arr);
			String[] Other2Arr = new String[OnListOther2.size()];
			OnListOther2.toArray(Other2Arr);

			// Every row gets the same shop icon, decoded and scaled once per row.
			Bitmap[] OnListPicArr = new Bitmap[OnListPK.size()];
			for (int i = 0; i < OnListPicArr.length; i++) {
				Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icon_shop);
				b = BitmapResize(b);
				OnListPicArr[i] = b;
			}

			Bitmap[] OnListIcon1Arr = new Bitmap[OnListPK.size()];
			Bitmap[] OnListIcon2Arr = new Bitmap[OnListPK.size()];
			Bitmap[] OnListIcon3Arr = new Bitmap[OnListPK.size()];
			Bitmap[] OnListIcon4Arr = new Bitmap[OnListPK.size()];

			// Flags equal to "T" fill the icon slots from the left with no gaps. Example: ticket
			// F, point T, discount T puts point in slot 1 and discount in slot 2, leaving the
			// later slots null.
			for (int i = 0; i < OnListPK.size(); i++) {

				ArrayList<Integer> IconArr = new ArrayList<Integer>();

				if (OnListEnableTicket.get(i).equals("T")) {
					IconArr.add(R.drawable.icon_shop_ticket);
				}
				if (OnListEnablePoint.get(i).equals("T")) {
					IconArr.add(R.drawable.icon_shop_point);
				}
				if (OnListEnableShopDiscount.get(i).equals("T")) {
					IconArr.add(R.drawable.icon_shop_discount);
				}

				for (int k = 0; k < IconArr.size(); k++) {
					Bitmap b = BitmapFactory.decodeResource(getResources(), IconArr.get(k));
					if (k == 0) {
						OnListIcon1Arr[i] = b;
					} else if (k == 1) {
						OnListIcon2Arr[i] = b;
					} else if (k == 2) {
						OnListIcon3Arr[i] = b;
					} else if (k == 3) {
						OnListIcon4Arr[i] = b;
					}
				}
			}

			ListAdapter adp = new AdapterPicListviewIcon(this, Title, Content, OnListPicArr, Other1Arr, Other2Arr, OnListIcon1Arr, OnListIcon2Arr, OnListIcon3Arr,
					OnListIcon4Arr);
			list_Shop.setAdapter(adp);
			list_Shop.setOnItemClickListener(ListClickListener);
		} else {
			list_Shop.setAdapter(null);
		}
	}

	/**
	 * 進入詳細頁
	 */
	private void ShowShopDetail(int position) {
		// position indexes OnListPK, so it must come from the rows ListSet built. The detail
		// screen gets the matched key, and this activity finishes.
		String SelectedPK = OnListPK.get(position);
		int index = ShopPKList.indexOf(SelectedPK);
		if (index != -1) {
			Intent intent = new Intent();
			intent.setClass(ActShop.this, ActShopDetail.class);

			Bundle bundle = new Bundle();
			bundle.putString("FromAct", "ActShop");
			bundle.putString("ShopPK", ShopPKList.get(index));

			intent.putExtras(bundle);
			ActShop.this.startActivity(intent);
			ActShop.this.finish();

		}
	}

	/**
	 * List OnClick Listener
	 */
	public AdapterView.OnItemClickListener ListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ShowShopDetail(position);
		}
	};

	/**
	 * 清空資料
	 */
	private void ClearList() {
		// Every parallel list and the city map are emptied together, before a successful reply
		// refills them, so indexes stay aligned.
		CityAreaCodeList.clear();
		AreaCodeList.clear();
		ShopPKList.clear();
		ShopNameList.clear();
		AddrList.clear();
		LongitudeList.clear();
		LatitudeList.clear();
		EnableTicketList.clear();
		EnablePointList.clear();
		EnableShopDiscountList.clear();
		OnListPK.clear();
	}

	/**
	 * 選縣市按鈕
	 */
	public void onCityChoose(View v) {
		// The all-shops value comes first, then each distinct city in order of first appearance. A
		// one-key set prints as "[X]", and stripping the brackets leaves "X".
		ArrayList<String> CityChooseList = new ArrayList<String>();
		CityChooseList.add("全部");
		for (int i = 0; i < CityAreaCodeList.size(); i++) {
			String AddCity = CityAreaCodeList.get(i).keySet().toString();
			AddCity = AddCity.replace("[", "").replace("]", "");
			if (!CityChooseList.contains(AddCity)) {
				CityChooseList.add(AddCity);
			}
		}
		CityChoose = new String[CityChooseList.size()];
		CityChooseList.toArray(CityChoose);
		new AlertDialog.Builder(this).setTitle("請選擇縣市").setItems(CityChoose, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CitySet(which);
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * City設定
	 */
	private void CitySet(int which) {
		// txt_City holds the filter that ListSet reads, so it must be set before the rebuild.
		txt_title.setText("合作商店 - " + CityChoose[which]);
		txt_City.setText(CityChoose[which]);
		ListSet();
	}

	private Bitmap BitmapResize(Bitmap bitmap) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float DMwidth = dm.widthPixels;

		// Scales the icon to 15% of the screen width while keeping its aspect ratio. Example: on a
		// 1080-pixel-wide screen, a 120-pixel icon gets rate 162/120 = 1.35 and becomes 162 pixels
		// wide.
		ScaleRate = (DMwidth * 0.15f) / bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(ScaleRate, ScaleRate); // 長和寬放大縮小的比例

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 回上一頁按鈕
	 */
	public void onBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back returns explicitly to the activity and extras that Functions reports as last,
		// rather than using the back stack, and then finishes.
		Intent intent = new Intent();
		intent.setClass(ActShop.this, Functions.GetLastAct());

		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);

		startActivity(intent);
		ActShop.this.finish();
	}

	/**
	 * Handles replies for both request pages. The status is set to 2 and the loading dialog
	 * dismissed before anything else. Any exception, such as a missing extra or unparsable JSON,
	 * is printed and swallowed, and the current list stays as it was.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				PostStatus = 2;
				LoadingDialog.dismiss();

				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");

				// Only "PostOK" results are parsed. Any other code shows a network toast.
				if (ResultFlag.equals("PostOK")) {
					System.out.println("Recv:" + ResponsePage + " - " + Message);
					if (ResponsePage.equals("UserGetShopArea")) {
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object.optInt("StatusCode");
						// A SessionFlag other than "T" ends the session through SessionTimeOut.
						// optInt yields 0 for a missing StatusCode, so only an explicit 1 counts
						// as success.
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								// The old data is cleared only on success, so an error keeps the
								// previous list on screen.
								ClearList();
								JSONArray jsonarr = Object.getJSONArray("ShopAreaArr");

								for (int i = 0; i < jsonarr.length(); ++i) {
									JSONObject obj = jsonarr.getJSONObject(i);
									String AreaCode = obj.optString("AreaCode");
									String City = obj.optString("City");
									String Area = obj.optString("Area");
									String ShopPK = obj.optString("ShopPK");
									String ShopName = obj.optString("ShopName");
									String Addr = obj.optString("Addr");
									double Longitude = obj.optDouble("Longitude");
									double Latitude = obj.optDouble("Latitude");

									String EnableTicket = obj.optString("EnableTicket");
									String EnablePoint = obj.optString("EnablePoint");
									String EnableShopDiscount = obj.optString("EnableShopDiscount");

									// The one-city, one-area map is compared by value, so an
									// identical city, area and code triple is stored once.
									HashMap<String, String> AreaCodeMap = new HashMap<String, String>();
									HashMap<String, HashMap<String, String>> CityAreaCodeMap = new HashMap<String, HashMap<String, String>>();
									AreaCodeMap.put(Area, AreaCode);
									CityAreaCodeMap.put(City, AreaCodeMap);
									if (!CityAreaCodeList.contains(CityAreaCodeMap)) {
										CityAreaCodeList.add(CityAreaCodeMap);
									}

									// Appended for every shop, even when its city map was already
									// present, keeping all per-shop lists the same length.
									AreaCodeList.add(AreaCode);
									ShopPKList.add(ShopPK);
									ShopNameList.add(ShopName);
									AddrList.add(Addr);
									LongitudeList.add(Longitude);
									LatitudeList.add(Latitude);

									EnableTicketList.add((EnableTicket));
									EnablePointList.add(EnablePoint);
									EnableShopDiscountList.add(EnableShopDiscount);
								}
								ListSet();
							} else {
								DialogError(StatusCode);// 系統錯誤,請稍後再試
							}
						} else {
							Functions.SessionTimeOut(ActShop.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					}
					// Parsed exactly like the area-wide reply, including the ShopAreaArr key.
					if (ResponsePage.equals("UserGetPrefectureShop")) {
						JSONObject Object = new JSONObject(Message);
						String SessionMessage = Object.optString("SessionMessage");
						String SessionFlag = Object.optString("SessionFlag");
						String SessionMsg = Object.optString("SessionMsg");
						String Flag = Object.optString("Flag");
						int StatusCode = Object.optInt("StatusCode");
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								ClearList();
								JSONArray jsonarr = Object.getJSONArray("ShopAreaArr");

								for (int i = 0; i < jsonarr.length(); ++i) {
									JSONObject obj = jsonarr.getJSONObject(i);
									String AreaCode = obj.optString("AreaCode");
									String City = obj.optString("City");
									String Area = obj.optString("Area");
									String ShopPK = obj.optString("ShopPK");
									String ShopName = obj.optString("ShopName");
									String Addr = obj.optString("Addr");
									double Longitude = obj.optDouble("Longitude");
									double Latitude = obj.optDouble("Latitude");

									String EnableTicket = obj.optString("EnableTicket");
									String EnablePoint = obj.optString("EnablePoint");
									String EnableShopDiscount = obj.optString("EnableShopDiscount");

									HashMap<String, String> AreaCodeMap = new HashMap<String, String>();
									HashMap<String, HashMap<String, String>> CityAreaCodeMap = new HashMap<String, HashMap<String, String>>();
									AreaCodeMap.put(Area, AreaCode);
									CityAreaCodeMap.put(City, AreaCodeMap);
									if (!CityAreaCodeList.contains(CityAreaCodeMap)) {
										CityAreaCodeList.add(CityAreaCodeMap);
									}

									AreaCodeList.add(AreaCode);
									ShopPKList.add(ShopPK);
									ShopNameList.add(ShopName);
									AddrList.add(Addr);
									LongitudeList.add(Longitude);
									LatitudeList.add(Latitude);

									EnableTicketList.add((EnableTicket));
									EnablePointList.add(EnablePoint);
									EnableShopDiscountList.add(EnableShopDiscount);
								}
								ListSet();
							} else {
								DialogError(StatusCode);// 系統錯誤,請稍後再試
							}
						} else {
							Functions.SessionTimeOut(ActShop.this);
						}
						System.out.println("SessionMessage:" + SessionMessage + ";SessionFlag:" + SessionFlag + ";SessionMsg:" + SessionMsg + ";Flag:" + Flag);
					}
				} else {
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * These lifecycle overrides only log their names around the superclass calls.
	 */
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
		// Unregisters the receiver registered in onCreate. Interrupting a live polling thread
		// makes its next sleep throw, so StartPost is not called after destruction.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (thread.isAlive() == true) {
			thread.interrupt();
		}
	}
}
