/*
 * Runs the sign-up screen. onRegSend checks the password, confirmation, mobile number and consent
 * box, then RegSend posts the fields to HTTPIntentService under the page name UserRegister and
 * returns at once. The result is handled only by the inner MessageReceiver, which listens for the
 * RECEIVE_MESSAGE action from onCreate until onDestroy and parses the body as JSON. On a T flag
 * the session goes to shared preferences and the user moves on to ActRegWait; any other outcome
 * only shows a toast and leaves the screen open.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class ActReg extends Activity {
	/**
	 * Kept so onDestroy can unregister the same instance that onCreate registered.
	 */
	private MessageReceiver receiver;
	private static String RegUserTel;
	private EditText edit_Pwd , edit_PwdConfirm , edit_Mobile;
	private CheckBox check_Read;
	private Functions fun;
	/**
	 * Set by RegSend and dismissed by MessageReceiver; it stays null until the first send on this
	 * screen.
	 */
	ProgressDialog LoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_reg);
		
		FindView();
		
		fun = new Functions();

		// Only broadcasts with exactly this action (and the default category) match the filter, so
		// the sender must use the same string or no reply is seen.
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// On API 33 and up the receiver is not exported, so only this app's broadcasts reach it;
		// on older versions senders must instead hold Functions.MessagePermission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);
	}

	/**
	 * Must run after setContentView, since findViewById searches the layout just set.
	 */
	private void FindView() {
		edit_Pwd = (EditText)findViewById(R.id.edit_Pwd);
		edit_PwdConfirm = (EditText)findViewById(R.id.edit_PwdConfirm);
		edit_Mobile = (EditText)findViewById(R.id.edit_Mobile);
		check_Read = (CheckBox)findViewById(R.id.check_Read);
	}

	/**
	 * Click handler whose checks run in order and report only the first failure. The length check
	 * comes before substring(0, 2), so the substring always has ten characters to read: 0912345678
	 * passes, while 0812345678 stops at the prefix check.
	 */
	public void onRegSend(View v){
		if(fun.isEmpty(edit_Pwd))
			Toast.makeText(getApplicationContext(), "請填入密碼!",Toast.LENGTH_LONG).show();
		else if(fun.isEmpty(edit_PwdConfirm))
			Toast.makeText(getApplicationContext(), "請填入密碼確認!",Toast.LENGTH_LONG).show();
		else if(fun.isEmpty(edit_Mobile))
			Toast.makeText(getApplicationContext(), "請填入手機號碼!",Toast.LENGTH_LONG).show();
		else if(edit_Pwd.getText().toString().length() < 6)
			Toast.makeText(getApplicationContext(), "密碼長度不足!",Toast.LENGTH_LONG).show();
		else if(!check_Read.isChecked())
			Toast.makeText(getApplicationContext(), "請先勾選\"我已閱讀並同意\"",Toast.LENGTH_LONG).show();
		else if(edit_Mobile.getText().toString().trim().length() != 10)
			Toast.makeText(getApplicationContext(), "手機號碼長度需為10碼,請重新輸入再試!",Toast.LENGTH_LONG).show();
		else if(!edit_Mobile.getText().toString().trim().substring(0, 2).equals("09"))
			Toast.makeText(getApplicationContext(), "手機號碼需為09..開頭,請重新輸入!",Toast.LENGTH_LONG).show();
		else
		{
			String Pwd = edit_Pwd.getText().toString().trim();
			String PwdConfirm = edit_PwdConfirm.getText().toString().trim();
			String Mobile = edit_Mobile.getText().toString().trim();

			// On mismatch both password fields are cleared and the number is kept; on a match the
			// mobile number is passed as both user ID and phone number.
			if(!Pwd.equals(PwdConfirm)){
				edit_Pwd.setText("");
				edit_PwdConfirm.setText("");
				Toast.makeText(getApplicationContext(), "密碼與密碼確認不相符!", Toast.LENGTH_LONG).show();
			}else
				RegSend(Mobile , Pwd , Mobile);
		}
	}

	/**
	 * The four-argument ProgressDialog.show gives a dialog the user cannot cancel, so it stays
	 * until MessageReceiver closes it.
	 */
	private void RegSend(String UserID , String Pwd , String Mobile){
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);

		// Kept in a static field because the reply arrives later, in MessageReceiver, perhaps of a
		// screen made again (the phone turned), and GoToActRegWait needs the number then.
		RegUserTel = Mobile;
		// The two lists are parallel: the key at each index names the value at the same index in
		// PostData, so both must be filled in the same order, e.g. index 1 pairs DeviceID with the
		// GetUUID result.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("UserID");PostKey.add("DeviceID");PostKey.add("UserPwd");PostKey.add("Tel");
		PostKey.add("UserType");PostKey.add("Auth");
		PostData.add(UserID);PostData.add(GetUUID());PostData.add(Pwd);PostData.add(Mobile);PostData.add("1");PostData.add("11");

		// The receiver acts only on replies whose Request_Page equals UserRegister, the same name
		// sent here as Page.
		Intent intent = new Intent(this,HTTPIntentService.class);
		intent.putExtra("Page", "UserRegister");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);
	}

	/**
	 * Stores the session before showing the toast and leaving for ActRegWait.
	 */
	private void RegSuccess(String Session , String SMSFlag)
	{
		WritePref("Session", Session);
		Toast.makeText(getApplicationContext(), "註冊成功,請靜候簡訊驗證碼認證!",Toast.LENGTH_LONG).show();
		GoToActRegWait(SMSFlag);}

	/**
	 * Sends the number from RegUserTel rather than from the field, plus the trimmed password still
	 * in edit_Pwd. finish() removes this screen, so back from ActRegWait does not return here.
	 */
	private void GoToActRegWait(String SMSFlag) {
		Intent intent = new Intent();
	    intent.setClass(this, ActRegWait.class);
	    Bundle bundle = new Bundle();
	    bundle.putString( "RegUserTel" , RegUserTel );
	    bundle.putString( "SMSFlag" , SMSFlag );
	    bundle.putString( "UserPwd" , edit_Pwd.getText().toString().trim() );
	    intent.putExtras( bundle );
	    startActivity(intent);
	    finish();
	}

	/**
	 * Shows the privacy terms; the confirm button only closes the dialog and does not tick
	 * check_Read.
	 */
	public void onRead(View v){
		AlertDialog.Builder MsgBox = new AlertDialog.Builder(this);
		MsgBox.setTitle("會員隱私權條款");
		MsgBox.setIcon(android.R.drawable.ic_dialog_info);
		MsgBox.setMessage("範例企業股份有限公司相當重視您在網路上的隱私權。所以請您閱讀下列內容瞭解本公司如何處理使用您的個人資料，以及我們保障您隱私權的各種措施。"
				+"\n一、隱私權保護政策適用範圍"
				+"\n隱私權保護政策內容，包括本公司如何處理使用者使用本公司應用程式（下稱本程式）服務、參加本程式活動等時所蒐集到的身份識別資料，也包括本公司如何處理在商業夥伴與本公司合作時分享的任何身份識別資料。隱私權保護政策不適用於本公司以外的公司，也不適用於非本公司所僱用或管理的人員。"
				+"\n二、資料之蒐集"
				+"\n此資料的蒐集目的係為確認在本公司應用程式上取得資訊的使用者身份及提供各項服務之用，包括如下：本公司在您使用本程式服務、瀏覽本程式網頁、參加宣傳活動或贈獎遊戲、訂閱電子報、訂購本公司產品/服務或使用其他網站服務時，將會請您提供您的個人相關資料，包括但不限於姓名、身分證字號、行動電話門號、行動電話SIM卡號碼、電子郵件地址…等。本公司會保留您所提供的上述資料，也會保留您上網瀏覽或查詢時，在系統上產生的相關記錄，包括IP位址、使用時間、瀏覽器、瀏覽及點選紀錄等。"
				+"\n個資告知事項"
				+"\n為確保您的權益，請詳閱以下個人資料保護法告知事項："
				+"\n一、非公務機關名稱：範例企業股份有限公司。"
				+"\n1、蒐集之目的：040/行銷、063/非公務機關依法定義務所進行個人資料之蒐集處理及利用、067/信用卡、現金卡、轉帳卡或電子票證業務、069/契約、類似契約或其他法律關係事務、072/政令宣導、081/個人資料之合法交易業務、085/旅外國人急難救助、090/消費者、客戶管理與服務、104/帳務管理及債權交易業務、129/會計與相關服務、135/資(通)訊服務、136/資(通)訊與資料庫管理、137/資通安全與管理、148/網路購物及其他電子商務服務、152/廣告或商業行為管理、153/影視、音樂與媒體管理、154/徵信、157/調查、統計與研究分析、181/其他經營合於營業登記項目或組織章程所定之業務、182/其他諮詢與顧問服務及其他依主管機關公告之特定目的。"
				+"\n2、個人資料之類別：依主管機關公告之個人資料類別（包括但不限於載於各項申請文件之客戶、其代理人及法定代理人之個人資料等）。"
				+"\n3、個人資料利用之期間、地區、對象及方式："
				+"\n（一）期間：範例企業股份有限公司營運期間內。"
				+"\n（二）地區：中華民國境內、境外（主管機關禁止者不在此限）。"
				+"\n（三）對象：範例企業股份有限公司、受範例企業股份有限公司委託或與範例企業股份有限公司有合作或業務往來之範例企業股份有限公司關係企業及合作廠商。"
				+"\n（四）方式：符合法令規定範圍之利用。"
				+"\n4、客戶得行使個人資料保護法第三條規定之請求查詢、製給複製本、補充或更正等權利，其行使方式及收費方式依法令及範例企業股份有限公司相關規定。"
				+"\n5、客戶得自由選擇提供資料（但依法令規定者不在此限），若不提供將影響服務申辦或其完整性。"
				+"\n二、資料之保護"
				+"\n本公司會將您的個人資料完整儲存於我們的資料儲存系統中，並以嚴密的保護措施防止未經授權人員之接觸。本公司的人員均接受過完整之資訊保密教育，充分瞭解用戶資料之保密為基本責任，如有違反保密義務者，將受相關法律及公司內部規定之處分。為了保護您個人資料之完整及安全，保存您個人資料之資料處理系統均已受妥善的維護，並符合相關主管機關嚴格之要求，以保障您的個人資料不會被不當取得或破壞。如因業務需要有必要委託第三者提供服務時，本公司亦會嚴格要求其遵守保密義務，並且採取必要檢查程式以確定其將確實遵守。"
				+"\n三、資料之使用"
				+"\n為了提供您更多服務或優惠，如需要求您將個人資料提供予本公司之優良商業夥伴或合作廠商時，我們會在活動時提供充分說明，您可以自由選擇是否接受這項特定服務或優惠。如您同意接受該項特定服務或優惠，有關隱私權之保護，由您與本公司之商業夥伴或合作廠商另行約定之。本公司對於您個人資料之使用，僅在蒐集之特定目的及相關法令規定之範圍內為之。除非經由您的同意或其他法令之特別規定，本網站絕不會將您的個人資料揭露於第三人或使用於蒐集目的以外之其他用途。\n範例企業股份有限公司可能會就你的個人資料投寄促銷活動的相關資訊給你，如果你不想你的個人資料用作促銷用途，請以書面或電郵告之。 "
				+"\n四、連結網頁之使用\n本程式的網頁可能提供其他程式/網站的網路連結，您也可經由本程式所提供的連結，點選進入其他程式/網站。但本網站並不保護您於該連結網站中的隱私權。"				+"\n五、個人資料之修正\n當您發現個人資料須修改時，經過身分確認無誤後，您可透過本程式提供之服務管道進行修改、更正以確保自身權益。"
				+"\n六、線上追蹤\n本公司以及代表我們的某些服務供應商會使用追蹤技術收集與您在本公司的網站和應用程式中的活動有關的資料。此類追蹤數據可用於多種目的，例如 • 提供有用的功能，簡化您再次訪問本公司的網站或使用本公司的應用程式時的體驗；"
				+"\n• 根據您的喜好、使用模式以及地理位置提供相關內容；"
				+"\n• 監控並評估對本公司網站和應用程式的使用與運轉；"
				+"\n• 分析本公司的網站與協力廠商網站的流量；"
				+"\n本公司可以將追蹤數據和您的註冊帳戶連接起來，在這種情況下，追蹤數據將被視為個人資料。代表我們收集追蹤數據的服務供應商可以讓您選擇不對您進行線上追蹤。"
				+"\n七、隱私權保護政策之修正"
				+"\n本公司隱私權保護政策將因應需求隨時進行修正，以落實保障使用者隱私權之立意。修正後的條款將刊登於本網站上。 ");

		MsgBox.setPositiveButton("確認", null).show();
	}

	// Device ID derived from the IMEI, the SIM serial and the Android ID
	private String GetUUID() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// String concatenation turns a null result into the text null, so the hashCode calls below
		// never see a null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The high 64 bits are the Android ID hash. The low 64 bits hold the device-ID hash in the
		// top half and the SIM-serial hash in the bottom half. The mask stops a negative serial
		// hash from sign-extending: a hash of -1 would otherwise set all 64 bits and wipe out the
		// device-ID half.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		String uniqueId = deviceUuid.toString();
		System.out.println("Get UUID:" + uniqueId);
		return uniqueId;
	}

	private void WritePref(String Key , String Content){
		// The Session written here has to be read back under the same file name.
		SharedPreferences settings = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Key, Content);
		// commit() writes before returning, so the session is stored before RegSuccess moves on
		// and this activity finishes.
		editor.commit();
	}

	public void onBack(View v){
		onBackPressed();
	}

	/**
	 * Back always opens ActLogin and finishes this screen, instead of returning to whatever screen
	 * lay below.
	 */
	@Override
	public void onBackPressed() {
		 Intent intent = new Intent();
		 intent.setClass(this, ActLogin.class);
		 startActivity(intent);
		 finish();
	}

	@Override
	public void onStart(){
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; a reply that arrives after this point is not
		// delivered.
		if (receiver != null)
			unregisterReceiver(receiver);
	}

	/**
	 * An inner class so it can reach the dialog, fields and helpers of the activity that
	 * registered it.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			try {
				// The dialog shown in RegSend is closed before the reply is parsed, so it closes
				// on success, on server refusal and on network failure. A screen made again before
				// the reply has none.
				if (LoadingDialog != null)
					LoadingDialog.dismiss();

				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");

				// A missing result code throws here and falls through to the catch, which shows the
				// maintenance message.
				if(ResultFlag.equals("PostOK")){
		            System.out.println("Recv:" + ResponsePage);
		            // A PostOK reply for any other page name is ignored, after the dialog has
		            // already been dismissed.
		            if(ResponsePage.equals("UserRegister")){
			            // A body that is not valid JSON throws and ends in the maintenance toast.
			            // optString does not throw on missing keys, so a reply without Flag counts
			            // as a failure.
			            JSONObject Object = new JSONObject(Message);
			            String Flag = Object.optString("Flag");
			            String RegMessage = Object.optString("Message");
			            String Session = Object.optString("Session");
			            String SMSFlag = Object.optString("SMSFlag");

			            // Only an exact T means success. The exact server text User ID already
			            // exist! picks the duplicate-number toast; any other message gets the
			            // generic failure.
			            if(Flag.equals("T"))
	            			RegSuccess(Session , SMSFlag);
	            		else if(RegMessage.equals("User ID already exist!"))
	            			Toast.makeText(getApplicationContext(), "註冊失敗,該手機號碼已存在!",Toast.LENGTH_LONG).show();
	            		else
	            			Toast.makeText(getApplicationContext(), "註冊失敗,請稍後再試!",Toast.LENGTH_LONG).show();

			            System.out.println("Flag:"+Flag+"\n"+"RegMessage:"+RegMessage);
					}
				}
				else{
					// Any result code other than PostOK is reported as a network problem.
					Toast.makeText(getApplicationContext(), "請檢查網路連線!",Toast.LENGTH_LONG).show();
					System.out.println("Error:" + ResponsePage + " - " + ResultFlag);
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "系統維護中,請稍後再試!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
}
