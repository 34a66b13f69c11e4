/*
 * Waits for the six-digit SMS code sent after registration and checks it with the server. onCreate
 * reads the phone number, password and SMS flag from the launching intent, registers two receivers
 * and starts a 60-second countdown that controls the resend button. onConfirm and onResend send
 * their requests through HTTPIntentService. Replies come back as broadcasts to MessageReceiver,
 * which dismisses the loading dialog, shows errors or, on success, opens the login screen with the
 * stored credentials. A second receiver reads incoming SMS and fills in the code field when the
 * header matches, and onDestroy releases both receivers and the timer.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActRegWait extends Activity {
	private Functions fun;
	private TextView txt_RegTel, txt_Hint;
	private Button btn_Resend, btn_Tel, btn_Mail;
	private EditText edit_ValidNum;
	/**
	 * Shown only while a UserSMSValid request is pending. MessageReceiver dismisses it on both
	 * success and failure replies, and the null checks cover the case where no request was sent.
	 */
	ProgressDialog LoadingDialog;
	private ResendTimer ResendTimer;
	/**
	 * SMSFlag stays "N" when the intent carries none. "N" or "F" makes onCreate show the support
	 * hint and contact rows straight away.
	 */
	private String RegUserTel, UserPwd, SMSFlag = "N";
	private MessageReceiver receiver;
	private TableRow table_Tel, table_Mail;
	/**
	 * Set only by DialogResendError for status -3 and never cleared in this class. Once true, the
	 * timer shows the failure text instead of a countdown and leaves the resend button unclickable
	 * when it finishes.
	 */
	private boolean ReSendFailed = false;
	
	private static final String MSG_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //取消Title
		
		setContentView(R.layout.act_reg_wait);
		
		// The launching intent must carry extras with RegUserTel and UserPwd; SMSFlag is optional.
		Bundle bundle = this.getIntent().getExtras();
		RegUserTel = bundle.getString("RegUserTel");
		UserPwd = bundle.getString("UserPwd");
		
		if(bundle.getString("SMSFlag")!=null)
			SMSFlag = bundle.getString("SMSFlag");
		
		// FindView must run before the setText and visibility calls below, which use the views it
		// looks up.
		FindView();
        
        // Receives HTTPIntentService replies. From API 33 the receiver is registered as not
        // exported, so only this app can deliver to it; on older versions senders must hold
        // Functions.MessagePermission instead.
        IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
        filter.addCategory("android.intent.category.DEFAULT");
        receiver = new MessageReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter, Functions.MessagePermission, null);
        
        this.registerReceiver(mBroadcastReceiver, new IntentFilter(MSG_RECEIVED));//當有簡訊就會進入BroadcastReceiver
		
		txt_RegTel.setText(RegUserTel);
		fun = new Functions();
		
		// The button starts disabled with the full 60 seconds shown, to match the timer's first
		// tick; ResendTimer makes it clickable again when the countdown ends.
		btn_Resend.setClickable(false);
		btn_Resend.setText("重傳認證碼(60)");
		ResendTimer = new ResendTimer(60000,1000); //60秒倒數
        ResendTimer.start();
                
        if(SMSFlag.equals("N") || SMSFlag.equals("F")){
        	txt_Hint.setText("**若您收不到簡訊認證碼,可能是您有和您的電信商申請攔截廣告簡訊的服務,請來電我們的客服專線或來信至客服信箱,我們將盡速為您服務!");
        	table_Tel.setVisibility(View.VISIBLE);
        	table_Mail.setVisibility(View.VISIBLE);
        }
        
        WritePref("UserID",RegUserTel);//存入手機號碼
	}
	
	private void FindView(){
		txt_RegTel = (TextView)findViewById(R.id.txt_RegTel);
		edit_ValidNum = (EditText)findViewById(R.id.edit_ValidNum);
		btn_Resend = (Button)findViewById(R.id.btn_Resend);
		txt_Hint = (TextView)findViewById(R.id.txt_Hint);
		table_Tel = (TableRow)findViewById(R.id.table_Tel);
		table_Mail = (TableRow)findViewById(R.id.table_Mail);
		table_Tel.setVisibility(View.GONE);
    	table_Mail.setVisibility(View.GONE);
		btn_Tel = (Button)findViewById(R.id.btn_Tel);
		btn_Mail = (Button)findViewById(R.id.btn_Mail);
		btn_Tel.setText("+886000000000");
		btn_Mail.setText("service@support.example");
	}
	/**
	 * Counts down 60 s in 1 s steps. With 42300 ms left, onTick shows (42) because integer
	 * division drops the fraction. The text depends on ReSendFailed at each tick, so a failure
	 * reported during the countdown replaces the number at the next tick.
	 */
	class ResendTimer extends CountDownTimer{

		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if(!ReSendFailed){
				SetBtnResendClickable(true);
				SetBtnResendText("重傳認證碼");
			}
			else{
				SetBtnResendClickable(false);
				SetBtnResendText("發送失敗,請洽客服");
			}
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if(!ReSendFailed)
				SetBtnResendText("重傳認證碼("+String.valueOf(millisUntilFinished/1000)+")");
			else
				SetBtnResendText("發送失敗,請洽客服");
		}
	}
	private void SetBtnResendClickable(Boolean Clickable){
		btn_Resend.setClickable(Clickable);
	}
	private void SetBtnResendText(String Content){
		btn_Resend.setText(Content);
	}
	/**
	 * Checks the input locally before any network call: an empty field or a length other than six
	 * shows a dialog and stops there. Otherwise it posts UserID and ValidNum to HTTPIntentService,
	 * and the result arrives in MessageReceiver under the page UserSMSValid.
	 */
	public void onConfirm(View v){
		AlertDialog.Builder dialog = new AlertDialog.Builder(ActRegWait.this);
   		String ValidNum = edit_ValidNum.getText().toString();
		if (fun.isEmpty(edit_ValidNum)){
			dialog.setTitle("認證資訊");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setMessage("認證碼為空,請重新輸入!");
       		dialog.setPositiveButton("確認", null ).show();	
		}
		else if(ValidNum.length()!=6){
			dialog.setTitle("認證資訊");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setMessage("認證碼長度不正確,正確長度應為6碼,請重新輸入!");
     		dialog.setPositiveButton("確認", null ).show();	
		}
		else{
			LoadingDialog = ProgressDialog.show(this,"", "請稍後..",true);
			// PostKey and PostData are matched by index, so keys and values must be added in the
			// same order.
			ArrayList<String> PostKey = new ArrayList<String>();
	        ArrayList<String> PostData = new ArrayList<String>();
	        PostKey.add("UserID");
	        PostKey.add("ValidNum");
	        PostData.add(RegUserTel);
	        PostData.add(edit_ValidNum.getText().toString());
			Intent intent = new Intent(this,HTTPIntentService.class);
		    intent.putExtra("Page", "UserSMSValid");
		    intent.putExtra("PostKey", PostKey);
		    intent.putExtra("PostData", PostData);
		    startService(intent);
		}
	}
	
	//寫入Preferences
	private void WritePref(String Key,String Content){
		SharedPreferences settings = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
        editor.putString(Key, Content);
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
	}
	/**
	 * Also reveals the support hint and contact rows. Status -3 sets ReSendFailed, so the running
	 * countdown switches to the failure text and the button stays unclickable; any other status
	 * that is not 1 gets a generic error. The negative button opens the dialer through ServiceTel.
	 */
	private void DialogResendError(int StatusCode){
		txt_Hint.setText("**若您收不到簡訊認證碼,可能是您有和您的電信商申請攔截廣告簡訊的服務,請來電我們的客服專線或來信至客服信箱,我們將盡速為您服務!");
    	table_Tel.setVisibility(View.VISIBLE);
    	table_Mail.setVisibility(View.VISIBLE);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(ActRegWait.this);
		dialog.setTitle("發送失敗");
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		if(StatusCode==-3){
			ReSendFailed = true;
			dialog.setMessage("您的門號已於電信商申請攔截廣告簡訊的服務,請洽客服取得認證碼!");
		}
		else
			dialog.setMessage("系統錯誤,請稍後再試或洽客服人員!");
		dialog.setNegativeButton("聯絡客服",new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ServiceTel();
			}
		});
		dialog.setPositiveButton("確認", null ).show();
	}
	
	/**
	 * Opens the dialer with the support number filled in; ACTION_DIAL does not place the call.
	 * When no activity handles the intent, the inner catch shows a toast.
	 */
	private void ServiceTel(){
		Uri uri = Uri.parse("tel:+886000000000");  
    	Intent it = new Intent(Intent.ACTION_DIAL, uri);  
    	try {
			startActivity(it);
		} 
	    catch (android.content.ActivityNotFoundException ex) {
	    	try{                               
	    		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
    			startActivity(intent);
	    		}
	    		catch(ActivityNotFoundException ee){
	    			Toast.makeText(ActRegWait.this, "請安裝可撥打電話之APP", Toast.LENGTH_LONG).show();
	    		}
	    }
	}
	//認證成功
	private void ValidOK(){				
		// The app moves on to the login screen only from the confirm button.
		AlertDialog.Builder dialog = new AlertDialog.Builder(ActRegWait.this);
		dialog.setTitle("認證資訊");
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setMessage("簡訊認證成功,系統將為您自動登入!");
		dialog.setPositiveButton("確認",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GoToActLogin();
			}
		}).show();
	}
	/**
	 * Passes the phone number and password to ActLogin under RegUserID and RegUserPwd, then
	 * finishes so that going back does not return here.
	 */
	private void GoToActLogin(){
		Intent intent = new Intent();
		intent.setClass(ActRegWait.this, ActLogin.class);
		Bundle bundle = new Bundle();
		bundle.putString("RegUserID", RegUserTel);
		bundle.putString("RegUserPwd", UserPwd);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	/**
	 * Disables the button and restarts the 60 s countdown before sending, so the user cannot
	 * resend again until it ends. Only UserID is posted. MessageReceiver gets the server's
	 * StatusCode, and any value other than 1 opens DialogResendError.
	 */
	public void onResend(View v){
		btn_Resend.setClickable(false);
		btn_Resend.setText("重傳認證碼(60)");
		ResendTimer.start();
		ArrayList<String> PostKey = new ArrayList<String>();
        ArrayList<String> PostData = new ArrayList<String>();
        PostKey.add("UserID");
        PostData.add(RegUserTel);
		Intent intent = new Intent(this,HTTPIntentService.class);
	    intent.putExtra("Page", "UserSMSResend");
	    intent.putExtra("PostKey", PostKey);
	    intent.putExtra("PostData", PostData);
	    startService(intent);
	}
	public void onTel(View v){
		Uri uri = Uri.parse("tel:+886000000000");  
    	Intent it = new Intent(Intent.ACTION_DIAL, uri);  
    	try {
			startActivity(it);
		} 
	    catch (android.content.ActivityNotFoundException ex) {
	    	try{	    		          
	    		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
    			startActivity(intent);
	    		}
	    		catch(ActivityNotFoundException ee){
	    			Toast.makeText(ActRegWait.this, "請安裝可撥打電話之APP", Toast.LENGTH_LONG).show();
	    		}
	    }
	}
	/**
	 * Opens an email app addressed to support through ACTION_SENDTO with a mailto URI.
	 */
	public void onMail(View v){
		Uri uri = Uri.parse("mailto:service@support.example");  
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
	   	try {
	   		startActivity(it);
		} 
	    catch (android.content.ActivityNotFoundException ex) {
	    	try{                               
	    		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
    			startActivity(intent);
	    		}
	    		catch(ActivityNotFoundException ee){
	    			Toast.makeText(ActRegWait.this, "請安裝可撥打電話之APP", Toast.LENGTH_LONG).show();
	    		}
	    }
	}
	public void onBack(View v){
		onBackPressed();
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(ActRegWait.this,ActReg.class);
		startActivity(intent);
		finish();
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
    
    @Override
    protected void onDestroy() {
    	// Cancels the timer so its callbacks stop updating views after destruction, then
    	// unregisters both receivers registered in onCreate.
    	super.onDestroy();
    	
    	ResendTimer.cancel();
    	if(mBroadcastReceiver!=null)
    		unregisterReceiver(mBroadcastReceiver);
    	if(receiver != null)
    		unregisterReceiver(receiver);
    }
	/**
	 * Handles HTTPIntentService replies, telling them apart by Request_Page. Only the
	 * Http_Result_Code PostOK is parsed as JSON with Flag, Message and, for resends, StatusCode.
	 * Any exception, such as a missing extra or a malformed reply, is caught and printed, and the
	 * screen stays as it was.
	 */
	public class MessageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				if(ResultFlag.equals("PostOK")){
					System.out.println("Recv:"+ResponsePage+" - "+Message);
					if(ResponsePage.equals("UserSMSValid")){
						if(LoadingDialog != null) LoadingDialog.dismiss();
		            	JSONObject Object = new JSONObject(Message);
		            	String Flag = Object.getString("Flag");
		            	String RegMessage = Object.getString("Message");
		            	// Flag T means the code matched. For any other flag, the Message text
		            	// "Update failed" selects the contact-support toast over the enter-again
		            	// toast.
		            	if(Flag.equals("T")){
		            		ValidOK();
		            	}
		            	else{
		            		if(RegMessage.equals("Update failed"))
		            			Toast.makeText(getApplicationContext(), "認證失敗,請洽客服!", Toast.LENGTH_LONG).show();
		            		else
		            			Toast.makeText(getApplicationContext(), "認證失敗,請重新輸入認證碼!", Toast.LENGTH_LONG).show();
		            	}
		            	System.out.println("Flag:"+Flag+"\nRegMessage:"+RegMessage);
					}
					else if(ResponsePage.equals("UserSMSResend")){
						JSONObject Object = new JSONObject(Message);
						String Flag = Object.getString("Flag");
						String ResendMessage = Object.getString("Message");
						int StatusCode = Object.getInt("StatusCode");
						System.out.println("Flag:"+Flag+"\nResendMessage:"+ResendMessage);
						// A successful resend (StatusCode 1) shows nothing; the countdown started
						// in onResend is the only feedback.
						if(StatusCode!=1)
							DialogResendError(StatusCode);
					}
				}
				else{
					// Any result other than PostOK is treated as a network problem. The loading
					// dialog exists only for validation requests, so it is dismissed only for
					// those.
					if(ResponsePage.equals("UserSMSValid") && LoadingDialog != null)
						LoadingDialog.dismiss();
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage+" - "+ResultFlag);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	//認證碼接收廣播
	 private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){//簡訊廣播事件呼叫 

		   @Override
		   public void onReceive(Context context, Intent intent) {//設定收到的簡訊 
		     if (intent.getAction().equals(MSG_RECEIVED)){ 
		      Bundle bundle = intent.getExtras(); 
		      Object messages[] = (Object[]) bundle.get("pdus");
		      SmsMessage smsMessage[]= new SmsMessage[messages.length];
		      // Only the first PDU is decoded and checked.
		      smsMessage[0] = SmsMessage.createFromPdu((byte[]) messages[0]);
		      // 認證簡訊：前12字為標頭，第18~24字為認證碼
		      if(smsMessage[0].getMessageBody().length() >= 24){
			      System.out.println(smsMessage[0].getMessageBody().substring(0, 12));
			      if(smsMessage[0].getMessageBody().substring(0, 12).equals("【e7.NET認證簡訊】")){
				      // The length check above of at least 24 keeps substring(18, 24) in range.
				      // The end index is exclusive, so characters 18 to 23 become the six-digit
				      // code. The code is only filled in, and the user still has to tap confirm.
				      String SMSValidNum = smsMessage[0].getMessageBody().substring(18, 24);
				      edit_ValidNum.setText(SMSValidNum);
			      }
		      }
		     } 
		   }  
		 };
}
