/*
 * Runs the parking-reservation screen. It shows the user's current reservation, lets the user add,
 * confirm or cancel one, and lowers the spot's gate over Bluetooth. Each server action shows a
 * loading dialog and starts HTTPIntentService with a page name and parallel key/value lists. The
 * reply comes back as a broadcast to MessageReceiver, which dismisses the dialog, parses the JSON
 * and dispatches on the echoed page name. A successful UserGetReserved reply fills the reservation
 * fields and location lists that every button handler then reads. Lowering the gate runs from
 * discovery to a name match against VS1ID, then a connection, then command writes that mHandler
 * triggers on connect and again on the first reply, with GateWaitTimer bounding the wait.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActSpotReserve extends Activity {
	/**
	 * Server-side stage of the reservation. SetView recognises 1 (waiting for the reserved time),
	 * 3 (awaiting the user's confirmation), 5 (spot being held) and 6 (spot held); any other value
	 * shows only the location and time.
	 */
	private int ReserveStatus;

	/**
	 * Session and DeviceID come from preferences and go with every request. The rest stay null
	 * until the first successful UserGetReserved reply, then hold its optString values, where a
	 * missing key becomes an empty string. HasReserved is compared with "T" and "F", and VS1ID is
	 * matched against Bluetooth device names.
	 */
	private String Session, DeviceID, ReservedPK, LocationPK, LocationName,
			ReserveTime, ConfirmTime, HasReserved, Floor, Area, SpotNo,VS1ID,VS1Mac;

	/**
	 * txt_Debug shows VS1Mac and VS1ID at each gate step: fetched, button pressed, device
	 * connected, gate-down sent.
	 */
	private TextView txt_ReserveStatus,txt_Debug; 
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Created once in onStart through setupChat; stopped and set to null in onDestroy.
	 */
	private BluetoothChatService mChatService = null;
	/**
	 * Builds the byte commands written to the gate device and decodes its replies; created only
	 * when a Bluetooth adapter exists.
	 */
	private OBVS1ControlClass obvs1;
	
	// Dialog
	private LayoutInflater lf;
	/**
	 * vg and AddDialog are rebuilt each time onFutureReserve opens the add dialog, so the date,
	 * time and location views below always belong to the newest dialog.
	 */
	private ViewGroup vg;
	private AlertDialog.Builder AddDialog;

	// Date & Time Choose:
	private TextView txt_ReserveDate, txt_ReserveTime, txt_ReserveLocation;

	/**
	 * Captured once in onCreate; onDateChoose seeds the date picker from it, so the picker opens
	 * on the creation date rather than on the last picked date.
	 */
	Calendar c;
	/**
	 * mMonth is zero-based like Calendar.MONTH; UpdateDateDisplay adds 1 before formatting.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	// Message Definitions:
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Codes that mHandler compares against msg.what; BluetoothChatService is given mHandler in
	 * setupChat.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle key under which a MESSAGE_TOAST message carries its text.
	 */
	public static final String TOAST = "toast";

	/**
	 * Registered only when a Bluetooth adapter exists and otherwise left null, which is why
	 * onDestroy checks it.
	 */
	private MessageReceiver receiver;

	// Loading Dialog
	ProgressDialog LoadingDialog;

	/**
	 * LocationPKList and LocationNameList are parallel: entry i of one belongs with entry i of the
	 * other. The reserve paths turn a chosen name or list position into a location key through
	 * that shared index. Both are cleared and refilled on every successful UserGetReserved reply.
	 */
	private ArrayList<String> LocationPKList = new ArrayList<String>();
	private ArrayList<String> LocationNameList = new ArrayList<String>();
	private ArrayList<String> LocationNameChoose = new ArrayList<String>();
	/**
	 * Reset to false on each connection and set true after the first gate reply, so the follow-up
	 * gate-down write and the service stop happen once per connection.
	 */
	private boolean GateDownSend = false;
	/**
	 * Bounds the wait for the first gate write; created fresh each time the user confirms lowering
	 * the gate.
	 */
	private GateWaitTimer mGateWaitTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_spot_reserve);
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Registered whether or not Bluetooth exists, which lets onDestroy unregister it
		// unconditionally.
		registerReceiver(mReceiver, filter); // Don't forget to unregister
												// during onDestroy

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter only the toast is shown. The views, the server receiver and the
		// reservation fields are never set up, so HasReserved stays null.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
			.show();
		} else {
			obvs1 = new OBVS1ControlClass();
			IntentFilter filter1 = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new MessageReceiver();
			// From API 33 on the receiver is registered as not exported; earlier versions instead
			// only accept broadcasts from senders holding Functions.MessagePermission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(receiver, filter1, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(receiver, filter1, Functions.MessagePermission, null);
			// Missing preferences give empty strings, which are sent to the server unchanged.
			SharedPreferences Pref = getSharedPreferences(
					"Preferences.pref", MODE_PRIVATE);
			Session = Pref.getString("Session", "");
			DeviceID = Pref.getString("DeviceID", "");
			// Views must be bound before the first reply arrives, because MessageReceiver writes
			// to txt_Debug and then SetView writes to txt_ReserveStatus.
			FindView();
			c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			Bundle bundle = getIntent().getExtras();
			Functions.VisitAct(this.getClass(), bundle);
			// The first fetch; its reply fills the fields and lists that all the buttons depend
			// on.
			GetUserReservePost();
		}
	}

	private void FindView() {
		txt_ReserveStatus = (TextView) findViewById(R.id.txt_ReserveStatus);
		txt_Debug = (TextView) findViewById(R.id.txt_Debug);
	}

	/**
	 * Called only after a successful UserGetReserved reply, so HasReserved is then a string
	 * (possibly empty). Any value other than "T" shows the no-reservation text.
	 */
	private void SetView() {
		if (HasReserved.equals("T")) {
			String StatusStr = "";
			if (ReserveStatus == 1) {
				StatusStr = "等候預約時間到達";
			} else if (ReserveStatus == 3) {
				StatusStr = "等候預約確認回覆";
				// optString gives "" for a missing key and the text "null" for a JSON null, so
				// both count as not yet confirmed; only then is the user asked to confirm or
				// cancel.
				if (ConfirmTime.trim().length() == 0
						|| ConfirmTime.equals("null")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("預約確認");
					builder.setMessage("時間已到您所預約的通知時段,您所預約的停車場目前尚有預約車位,您是否確認預約?");
					// The negative button carries the confirm action and the positive button the
					// cancel action; each sends its own request, whose reply refreshes the screen.
					builder.setNegativeButton("確認預約",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialoginterface,
										int i) {
									ConfirmReservePost();
								}
							});
					builder.setPositiveButton("取消預約",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									UserCancelReservePost();
								}
							}).show();
				}
			} else if (ReserveStatus == 5) {
				StatusStr = "車位保留處理中..";
			} else if (ReserveStatus == 6) {
				// The success dialog appears on every refresh that returns status 6, not only the
				// first.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("預約成功");
				builder.setMessage("車位預約成功,您的車位已為您保留,請於1小時內到達停車場!");
				builder.setPositiveButton("確認", null).show();
				StatusStr = "車位已為您保留\n車位號碼:" + SpotNo;
				// Floor and Area lines are added only when non-blank. For example, SpotNo "12",
				// Floor "B1" and Area "" give two lines after the heading.
				if (Floor.trim().length() > 0) {
					StatusStr = StatusStr + "\n樓層:" + Floor;
				}
				if (Area.trim().length() > 0) {
					StatusStr = StatusStr + "\n區域:" + Area;
				}
			}
			// For statuses other than 1, 3, 5 and 6, StatusStr stays empty and only the location
			// and time lines appear.
			String ReserveStatusStr = "預約停車場:" + LocationName + "\n預約時間:"
					+ ReserveTime + "\n" + StatusStr;
			txt_ReserveStatus.setText(ReserveStatusStr);
		} else {
			txt_ReserveStatus.setText("查無預約資料");
		}
	}

	/**
	 * Each *Post method follows the same pattern. It stores a new loading dialog in LoadingDialog
	 * for MessageReceiver to dismiss, builds keys and values, and starts HTTPIntentService with a
	 * Page name that comes back as Request_Page on the reply.
	 */
	private void ConfirmReservePost() {
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostData.add(Session);
		PostData.add(DeviceID);
		// PostKey and PostData pair up by index, so both lists must be added to in the same order.
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserConfirmReserveSpot");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	/**
	 * Run just before the lists are refilled from a reply, so stale locations never stay next to
	 * new ones.
	 */
	private void ClearList() {
		LocationPKList.clear();
		LocationNameList.clear();
	}

	private void GetUserReservePost() {
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostData.add(Session);
		PostData.add(DeviceID);
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserGetReserved");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	/**
	 * ReserveTime is sent as "year-MM-dd HH:mm:00", with two-digit fields as built by the callers;
	 * ReserveLocationPK is an entry of LocationPKList.
	 */
	private void UserAddReservePost(String ReserveTime, String ReserveLocationPK) {
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("ReserveTime");
		PostKey.add("ReserveLocationPK");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(ReserveTime);
		PostData.add(ReserveLocationPK);
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserAddReserve");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	private void UserCancelReservePost() {
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostData.add(Session);
		PostData.add(DeviceID);
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserCancelReserve");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	/**
	 * Shows the outcome of UserConfirmReserveSpot. For status 1 the receiver has already started a
	 * refresh; -5 and -6 start one here so the screen drops the reservation the server no longer
	 * honours. Codes not listed give a dialog with only a title and button.
	 */
	private void DialogConfirmReserveResult(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("預約資訊");
		if (StatusCode == 1) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("預約成功,系統處理預約資訊中,確認預約完成將發訊息通知您!");
		} else if (StatusCode == -1 || StatusCode == -3 || StatusCode == -7
				|| StatusCode == -8 || StatusCode == -9 || StatusCode == -10) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("系統錯誤,請稍後再試!");
		} else if (StatusCode == -2 || StatusCode == -4) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("登入過期,請重新登入再試!");
		} else if (StatusCode == -5) {
			// GetUserReservePost opens its loading dialog first, and the alert below is then shown
			// over it.
			GetUserReservePost();
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("查無使用者預約紀錄!");
		} else if (StatusCode == -6) {
			GetUserReservePost();
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("您回覆前您所預約之停車場已無可預約之車位!");
		}
		builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * Shows the outcome of UserCancelReserve; success has already triggered a refresh in the
	 * receiver, and unlisted codes give a dialog without a message.
	 */
	private void DialogCancelReserveResult(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("取消預約");
		if (StatusCode == 1) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("取消預約成功!");
		} else if (StatusCode == -1 || StatusCode == -3 || StatusCode == -6) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("系統錯誤,請稍後再試!");
		} else if (StatusCode == -2 || StatusCode == -4) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("登入過期,請重新登入再試!");
		} else if (StatusCode == -5) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("取消預約失敗,查無使用者預約紀錄!");
		}
		builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * Shows the outcome of UserAddReserve: -6 points at the start time or device clock, -7 at the
	 * 30-day limit, -8 at an existing reservation; unlisted codes show no message.
	 */
	private void DialogReserveResult(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("預約資訊");
		if (StatusCode == 1) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("預約成功,系統將於預約時間到達時發送通知確認預約!");
		} else if (StatusCode == -1 || StatusCode == -3 || StatusCode == -5) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("系統錯誤,請稍後再試!");
		} else if (StatusCode == -2 || StatusCode == -4) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("登入過期,請重新登入再試!");
		} else if (StatusCode == -6) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("預約失敗,請檢查預約起始時間,或是將手機系統時間更新至中原標準時間再次嘗試!");
		} else if (StatusCode == -7) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("超出系統可預約日期限制,目前僅可預約30日內之車位!");
		} else if (StatusCode == -8) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("使用者已有預約紀錄,無法再新增預約!");
		}
		builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * Used only when UserGetReserved returns a code other than 1. A code outside -1 to -4,
	 * including the 0 that optInt gives for a missing code, shows no message.
	 */
	private void DialogError(int StatusCode){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("錯誤");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if (StatusCode == -1 || StatusCode == -3 ) {
			builder.setMessage("系統錯誤,請稍後再試!");
		} else if (StatusCode == -2 || StatusCode == -4) {
			builder.setMessage("登入過期,請重新登入再試!");
		}
		builder.setPositiveButton("確認", null).show();
	}
	
	/**
	 * Receives every HTTPIntentService reply on the action registered in onCreate and routes it by
	 * the echoed page name. Page names not handled here are ignored after the dialog is dismissed.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Runs first for every reply, failures included, so the spinner from the matching
				// *Post call never stays up. Only the most recently stored dialog can be dismissed
				// this way.
				LoadingDialog.dismiss();
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				// Any result code other than "PostOK" is treated as a connection failure: only a
				// toast is shown and nothing is parsed.
				if (ResultFlag.equals("PostOK")) {
					System.out.println("Recv:" + ResponsePage + " - " + Message);
					if (ResponsePage.equals("UserGetReserved")) {
						JSONObject Object1 = new JSONObject(Message);
						String SessionMessage = Object1.optString("SessionMessage");
						String SessionFlag = Object1.optString("SessionFlag");
						String SessionMsg = Object1.optString("SessionMsg");
						String Flag = Object1.optString("Flag");
						int StatusCode = Object1.optInt("StatusCode");
						// A SessionFlag other than "T", including a missing one read as "", hands
						// off to Functions.SessionTimeOut instead of showing the result.
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								// Every field is overwritten on success, so values from an earlier
								// reply never linger.
								HasReserved = Object1.optString("HasReserved");
								ReservedPK = Object1.optString("ReservedPK");
								LocationPK = Object1.optString("LocationPK");
								LocationName = Object1.optString("LocationName");
								ReserveStatus = Object1.optInt("ReserveStatus");
								ReserveTime = Object1.optString("ReserveTime");
								ConfirmTime = Object1.optString("ConfirmTime");
								Floor = Object1.optString("Floor");
								Area = Object1.optString("Area");
								SpotNo = Object1.optString("SpotNo");
								VS1Mac = Object1.optString("VS1Mac");
								VS1ID = Object1.optString("VS1ID");
								txt_Debug.setText("Get [VS1Mac]"+VS1Mac+"[VS1ID]"+VS1ID);
								ClearList();
								JSONArray JsonLocationPKArr = Object1
										.optJSONArray("LocationPKArr");
								JSONArray JsonLocationNameArr = Object1
										.optJSONArray("LocationNameArr");
								// The loop is bounded by the key array and reads the name array at
								// the same index, so the reply must carry both arrays with at
								// least as many names as keys. Otherwise the exception falls to
								// the catch below and SetView is skipped.
								for (int i = 0; i < JsonLocationPKArr.length(); i++) {
									LocationPKList.add(JsonLocationPKArr.get(i).toString());
									LocationNameList.add(JsonLocationNameArr.get(i).toString());
								}
								SetView();
							} else{
								DialogError(StatusCode);
							}
						} else {
							Functions.SessionTimeOut(ActSpotReserve.this);
						}
						System.out.println("SessionMessage:" + SessionMessage
								+ ";SessionFlag:" + SessionFlag + ";SessionMsg:"
								+ SessionMsg + ";Flag:" + Flag);
					}
					else if(ResponsePage.equals("UserAddReserve")){
						JSONObject Object1 = new JSONObject(Message);
						String SessionMessage = Object1.optString("SessionMessage");
						String SessionFlag = Object1.optString("SessionFlag");
						String SessionMsg = Object1.optString("SessionMsg");
						String Flag = Object1.optString("Flag");
						int StatusCode = Object1.optInt("StatusCode");
						if (SessionFlag.equals("T")) {
							// On success the screen is refreshed first, and the result dialog is
							// shown for every code.
							if (StatusCode == 1) {
								GetUserReservePost();
							} 
							DialogReserveResult(StatusCode);
						} else {
							Functions.SessionTimeOut(ActSpotReserve.this);
						}
						System.out.println("SessionMessage:" + SessionMessage
								+ ";SessionFlag:" + SessionFlag + ";SessionMsg:"
								+ SessionMsg + ";Flag:" + Flag);
					}
					else if(ResponsePage.equals("UserCancelReserve")){
						JSONObject Object1 = new JSONObject(Message);
						String SessionMessage = Object1.optString("SessionMessage");
						String SessionFlag = Object1.optString("SessionFlag");
						String SessionMsg = Object1.optString("SessionMsg");
						String Flag = Object1.optString("Flag");
						int StatusCode = Object1.optInt("StatusCode");
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								GetUserReservePost();
							}
							DialogCancelReserveResult(StatusCode);
						} else {
							Functions.SessionTimeOut(ActSpotReserve.this);
						}
						System.out.println("SessionMessage:" + SessionMessage
								+ ";SessionFlag:" + SessionFlag + ";SessionMsg:"
								+ SessionMsg + ";Flag:" + Flag);
					}
					else if(ResponsePage.equals("UserConfirmReserveSpot")){
						JSONObject Object1 = new JSONObject(Message);
						String SessionMessage = Object1.optString("SessionMessage");
						String SessionFlag = Object1.optString("SessionFlag");
						String SessionMsg = Object1.optString("SessionMsg");
						String Flag = Object1.optString("Flag");
						int StatusCode = Object1.optInt("StatusCode");
						if (SessionFlag.equals("T")) {
							if (StatusCode == 1) {
								GetUserReservePost();
							}
						    DialogConfirmReserveResult(StatusCode);
						} else {
							Functions.SessionTimeOut(ActSpotReserve.this);
						}
						System.out.println("SessionMessage:" + SessionMessage
								+ ";SessionFlag:" + SessionFlag + ";SessionMsg:"
								+ SessionMsg + ";Flag:" + Flag);
					}
				} else {
					Toast.makeText(getApplicationContext(), "請檢查網路連線!",
							Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - "
							+ ResultFlag);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores the picked date and rewrites txt_ReserveDate, which belongs to the add dialog most
	 * recently opened by onFutureReserve.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			UpdateDateDisplay();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		 if (mBluetoothAdapter == null) {
			 return;
		 }
		 // Turns the adapter on directly, without asking the user, whenever it is off at start.
		 if(!mBluetoothAdapter.isEnabled()){
		       mBluetoothAdapter.enable();
		       System.out.println("BT is disable");
		       System.out.println("Force to open BT");
		 }
		 // The chat service is created once and kept across stop/start cycles until onDestroy.
		 if (mChatService == null) {
				setupChat();
		 }
	}
	
	public void onGateDown(View v) {
		// Putting the constant first keeps this working while HasReserved is still null before the
		// first reply.
		if ("T".equals(HasReserved)) {
			txt_Debug.setText("GateDown [VS1Mac]"+VS1Mac+"[VS1ID]"+VS1ID);
			StartBluezPair();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("查無預約紀錄");
			builder.setMessage("您必須先預約才可使用此功能!");
			builder.setPositiveButton("確認", null).show();
		}
	}
	
	public void onFutureReserve(View v){
		// The add dialog opens only when the server said "F". A null HasReserved (no reply yet) or
		// "T" falls to the cannot-reserve message.
		if ("F".equals(HasReserved)) {
			lf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			vg = (ViewGroup) lf.inflate(R.layout.input_reserve, null);
			txt_ReserveDate = (TextView) vg.findViewById(R.id.txt_ReserveDate);
			txt_ReserveTime = (TextView) vg.findViewById(R.id.txt_ReserveTime);
			txt_ReserveLocation = (TextView) vg
					.findViewById(R.id.txt_ReserveLocation);
			AddDialog = new AlertDialog.Builder(this);
			AddDialog.setTitle("新增車位預約");
			AddDialog.setView(vg);
			AddDialog.setNegativeButton("確定預約",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String ReserveDate = txt_ReserveDate.getText()
									.toString();
							String ReserveTime = txt_ReserveTime.getText()
									.toString();
							String ReserveLocaction = txt_ReserveLocation
									.getText().toString();
							// A field still showing 未選擇 counts as not chosen, and the request is
							// not sent.
							if (ReserveDate.equals("未選擇")
									|| ReserveTime.equals("未選擇")
									|| ReserveLocaction.equals("未選擇")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ActSpotReserve.this);
								builder.setTitle("新增預約失敗");
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setMessage("預約資訊填寫不完整!");
								builder.setPositiveButton("確認", null).show();
							} else {
								// Date "yyyy-MM-dd" plus time "14:05" becomes "yyyy-MM-dd
								// 14:05:00", the format UserAddReservePost sends.
								String ReserveTimeStr = ReserveDate + " "
										+ ReserveTime + ":00";
								// The location key is found through the chosen name's first
								// position in LocationNameList. If a refresh removed that name,
								// the error dialog appears instead of a request.
								int Index = LocationNameList
										.indexOf(ReserveLocaction);
								if (Index != -1) {
									UserAddReservePost(ReserveTimeStr,
											LocationPKList.get(Index));
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											ActSpotReserve.this);
									builder.setTitle("新增預約失敗");
									builder.setIcon(android.R.drawable.ic_dialog_alert);
									builder.setMessage("系統錯誤,請稍後再試!");
									builder.setPositiveButton("確認", null).show();
								}
							}
						}
					});
			AddDialog.setPositiveButton("取消", null);
			AddDialog.show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("無法預約");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("目前僅接受同時有一筆預約紀錄,無法重覆預約!");
			builder.setPositiveButton("確認", null).show();
		}
	}

	public void onNowReserve(View v) {
		// Same gate as onFutureReserve; after the explanation the user picks a location, and the
		// reservation is made for the current time.
		if ("F".equals(HasReserved)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("立即預約");
			builder.setMessage("歡迎使用e7.NET車位預約系統,請選擇您欲預約之停車場,系統將於確認後發送通知給您,屆時請回覆以確認預約,逾1小時未回覆該筆預約將失效,若您有任何使用上的問題請至\"更多..\"中的\"意見回饋\"與我們反映,我們將盡速為您服務!");
			builder.setNegativeButton("繼續預約",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialoginterface, int i) {
							ReserveLocationChoose();
						}
					});
			builder.setPositiveButton("取消", null).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("無法預約");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("目前僅接受同時有一筆預約紀錄,無法重覆預約!");
			builder.setPositiveButton("確認", null).show();
		}
	}

	private void ReserveLocationChoose() {
		// The array keeps the list order, so the dialog's item index equals the index into
		// LocationPKList.
		String[] LocationNameArr = new String[LocationNameList.size()];
		LocationNameList.toArray(LocationNameArr);
		new AlertDialog.Builder(this)
				.setTitle("請選擇欲預約之停車場")
				.setItems(LocationNameArr,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								LocationChose(which);
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * Reserves the chosen location for the device's current time. For example, month index 2
	 * becomes 3, then "03", and 9:05 gives "09:05:00", so the server's clock check (status -6)
	 * depends on the device time.
	 */
	private void LocationChose(int which) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		String MonthStr;
		String DayStr;
		String HourStr;
		String MinuteStr;
		if (month >= 10) {
			MonthStr = String.valueOf(month);
		} else {
			MonthStr = "0" + String.valueOf(month);
		}
		if (day >= 10) {
			DayStr = String.valueOf(day);
		} else {
			DayStr = "0" + String.valueOf(day);
		}
		if (hour >= 10) {
			HourStr = String.valueOf(hour);
		} else {
			HourStr = "0" + String.valueOf(hour);
		}
		if (minute >= 10) {
			MinuteStr = String.valueOf(minute);
		} else {
			MinuteStr = "0" + String.valueOf(minute);
		}
		String ReserveTimeStr = year + "-" + MonthStr + "-" + DayStr + " "
				+ HourStr + ":" + MinuteStr + ":00";
		UserAddReservePost(ReserveTimeStr, LocationPKList.get(which));
	}

	public void onCancelReserve(View v) {
		// Asks for confirmation before sending UserCancelReserve; without a reservation, or before
		// the first reply, only an alert is shown.
		if ("T".equals(HasReserved)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("取消預約");
			builder.setMessage("您將取消您的車位預約紀錄,您是否確定繼續?");
			builder.setPositiveButton("確認取消預約",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							UserCancelReservePost();
						}
					});
			builder.setNegativeButton("退出", null).show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("無法取消預約");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("查無預約紀錄,故無法取消預約!");
			builder.setPositiveButton("確認", null).show();
		}
	}

	/**
	 * Fills the location field of the open add dialog; only the name is stored, and the key is
	 * resolved by name when the user confirms.
	 */
	public void onLocationChoose(View v) {
		String[] LocationNameArr = new String[LocationNameList.size()];
		LocationNameList.toArray(LocationNameArr);
		new AlertDialog.Builder(this)
				.setTitle("請選擇停車場")
				.setItems(LocationNameArr,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								LocationSet(which);
							}
						}).setNegativeButton("取消", null).show();
	}

	private void LocationSet(int index) {
		txt_ReserveLocation.setText(LocationNameList.get(index));
	}

	public void onChooseTime(View v) {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// Opens at the current time in 12-hour mode, but hourOfDay arrives as 0–23, so 9:05 PM is
		// stored as "21:05".
		TimePickerDialog tpd = new TimePickerDialog(ActSpotReserve.this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						String hourOfDaystr, minutestr;
						if (hourOfDay >= 10) {
							hourOfDaystr = String.valueOf(hourOfDay);
						} else {
							hourOfDaystr = "0" + String.valueOf(hourOfDay);
						}
						if (minute >= 10) {
							minutestr = String.valueOf(minute);
						} else {
							minutestr = "0" + String.valueOf(minute);
						}
						txt_ReserveTime.setText(hourOfDaystr + ":" + minutestr);
					}
				}, hour, minute, false);
		tpd.show();
	}

	public void onDateChoose(View v) {
		// Seeds from c, set in onCreate, so the picker starts on that day every time instead of on
		// the last picked date.
		new DatePickerDialog(ActSpotReserve.this, mDateSetListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();

	}

	/**
	 * Formats the picked date with two-digit month and day; mMonth 0 and mDay 7 give "year-01-07".
	 */
	private void UpdateDateDisplay() {
		String MonthStr;
		String DayStr;
		if (mMonth + 1 >= 10) {
			MonthStr = String.valueOf(mMonth + 1);
		} else {
			MonthStr = "0" + String.valueOf(mMonth + 1);
		}
		if (mDay >= 10) {
			DayStr = String.valueOf(mDay);
		} else {
			DayStr = "0" + String.valueOf(mDay);
		}
		String DateStr = mYear + "-" + MonthStr + "-" + DayStr;
		txt_ReserveDate.setText(DateStr);
	}

	/**
	 * Passing mHandler routes the service's state changes, reads and writes into the handler
	 * below.
	 */
	private void setupChat() {
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);
	}

	private void doDiscovery() {
		// A scan already running is cancelled so a fresh one starts; each found device arrives at
		// mReceiver as ACTION_FOUND.
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		// Request discover from BluetoothAdapter
		mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Looks the device up by the address found during discovery and connects without the secure
	 * flag on the gate path.
	 */
	private void connectDevice(String Mac, boolean secure) {
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(Mac);
		Log.d("---Connect DEVICE ADDR---", Mac);
		mChatService.connect(device, secure);       
	}    

	private void SendDOCmd() {
		// Writes DOControlBy(1) only when connected; otherwise only a toast is shown.
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(this, "裝置未連結", Toast.LENGTH_SHORT).show();
		} else {
			mChatService.write(obvs1.DOControlBy((short) 1));
		}
	}

	/**
	 * Joins RS485ControlBy and GetCmdRS485Send into one buffer so they go out in a single write.
	 * For example, 4 and 6 bytes give 10, with the second copy starting at offset 4.
	 */
	private void SendGateCmd() {
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(this, "裝置未連結", Toast.LENGTH_SHORT).show();
		} else {
			byte[] by, by2;
			by = obvs1.RS485ControlBy();
			by2 = obvs1.GetCmdRS485Send();
			
			obvs1.GetCmdRS485GateDown();
			
			byte[] AllBy = new byte[by.length + by2.length];
			System.arraycopy(by, 0, AllBy, 0, by.length);
			System.arraycopy(by2, 0, AllBy, by.length, by2.length);
			mChatService.write(AllBy);
		}
	}

	/**
	 * Writes the gate-down bytes without checking the connection, so it should run only where the
	 * handler knows the link is up (on connect and on the first read).
	 */
	private void GetGateDownSend() {
		txt_Debug.setText("GateDownSend [VS1Mac]"+VS1Mac+"[VS1ID]"+VS1ID);
		byte[] by3;
		by3 = obvs1.GetCmdRS485GateDown();
		System.out.println("[by3.length]"+by3.length);
		mChatService.write(by3);
	}

	/**
	 * On confirm with a SpotNo, the 20 s timer starts before discovery so the loading dialog still
	 * closes if no matching device is found or no write happens. A blank SpotNo shows an error
	 * instead.
	 */
	private void StartBluezPair() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("到達車位");
		builder.setMessage("系統即將將車擋降下,請稍後..");
		builder.setPositiveButton("確認",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (SpotNo.trim().length() > 0) {
						mGateWaitTimer = new GateWaitTimer(20000,1000);
						mGateWaitTimer.start();
						LoadingDialog = ProgressDialog.show(
								ActSpotReserve.this,
								"車輛確認中", "請稍後..", true);
						doDiscovery();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ActSpotReserve.this);
							builder.setTitle("錯誤");
							builder.setMessage("無法降下車擋,請稍後再試或洽管理員");
							builder.setPositiveButton("確認",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
										}
									}).show();
						}
					}
				}).setNegativeButton("放棄",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

    // The BroadcastReceiver that listens for discovered devices
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            // Listens for ACTION_FOUND during discovery and connects to any device whose name
            // equals VS1ID.
            public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                   
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            // Get the BluetoothDevice object from the Intent
                            BluetoothDevice device = intent
                              .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            
                            Log.d("---Found device---", device.getName() + "(" + device.getAddress() + ")");
                            // Unnamed devices are skipped. The name must equal VS1ID exactly, and
                            // each matching find during the scan starts a connect.
                            if (device.getName() != null && device.getName().equals( VS1ID )) {
                            	Log.d("---Target device---", VS1ID );
                            	connectDevice(device.getAddress(), false);
                            	txt_Debug.setText("Connect [VS1Mac]"+VS1Mac+"[VS1ID]"+VS1ID);
                        	}
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    	// Nothing to do when discovery finishes
                    }
            }
    };

    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// Acts on messages from BluetoothChatService on the main thread: connection drives
            	// the command writes, the first write closes the spinner, and the first read sends
            	// the final gate-down and stops the service.
            	byte[] readBuf;
            	
            	
                    switch (msg.what) {
                        case MESSAGE_STATE_CHANGE:
                                switch (msg.arg1) {
                                case BluetoothChatService.STATE_CONNECTED:
                                        Log.d("---Bluez---", "STATE_CONNECTED");
                                        // The reset lets the first read on this connection trigger
                                        // its one-time follow-up.
                                        GateDownSend = false;
                                        // The control-and-send bytes go first, then the gate-down
                                        // bytes, on the same connection.
                                        SendGateCmd();
                                        GetGateDownSend();
                                        Toast.makeText(getApplicationContext(), "車擋降下中,請稍後!", Toast.LENGTH_LONG).show();
                                        break;
                                case BluetoothChatService.STATE_CONNECTING:
                                    Log.d("---Bluez---", "STATE_CONNECTING");
                                    break;
                                }
                                 break;
                        case MESSAGE_DEVICE_NAME:
                                break;
                        case MESSAGE_TOAST:
                                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                                               Toast.LENGTH_SHORT).show();
                                break;
                        case MESSAGE_WRITE:
                        	Log.d("---Send Command---", "SEND");
                        	// The first write cancels the timeout and closes the spinner; later
                        	// writes dismiss again with no further effect.
                        	if (mGateWaitTimer != null) mGateWaitTimer.cancel();
                        	LoadingDialog.dismiss();
                        	break;
                        case MESSAGE_READ:
                        	readBuf = (byte[]) msg.obj;
                        	
                        	// The decoded response is only logged; the follow-up below runs
                        	// whatever it decodes to.
                        	int GateResponse = obvs1.DecodeFromGate(readBuf); 
                    		System.out.println("[GateResponse]"+GateResponse);
                    		// Only the first reply per connection sends gate-down again and stops
                    		// the service; later reads are ignored until the next connection
                    		// resets the flag.
                    		if(GateDownSend == false){
                    			GetGateDownSend();
                    			GateDownSend = true;
                    			if(mChatService != null){
                    				System.out.println("mChatService.stop()");
                    				mChatService.stop();
                    			}
                    		}
                            break;
                    }
            }
    };
	public void onBack(View v) {
		onBackPressed();
	}

	/**
	 * Goes to whatever activity and bundle Functions reports as last visited and finishes this
	 * one, instead of using the normal back stack.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(ActSpotReserve.this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	// Activity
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
		super.onDestroy();
		// Cancelling the timer keeps onFinish from touching the loading dialog after the activity
		// is gone.
		if (mGateWaitTimer != null)
			mGateWaitTimer.cancel();
		if (mChatService != null)
			mChatService.stop();
		mChatService = null;
		// Unregister the receiver from BluetoothDiscovery
		unregisterReceiver(mReceiver);
		// Unregister the Receiver from RecvService
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	/**
	 * Only onFinish acts: it closes the loading dialog if no write arrived within the interval
	 * given at construction, 20 s with 1 s ticks from StartBluezPair.
	 */
	class GateWaitTimer extends CountDownTimer{  
		   public GateWaitTimer(long millisInFuture,long  countDownInterval){  
		      super(millisInFuture,countDownInterval);  
		   }  
		     
		   @Override  
		   public void onFinish() {  
			   LoadingDialog.dismiss();
		   }  
		     
		   @Override  
		   public void onTick(long millisUntilFinished) {  
		   } 
	}
}
