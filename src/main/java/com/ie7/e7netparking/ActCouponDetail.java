/*
 * Shows one coupon's details, which the caller passes in as Intent extras, and lets the user
 * collect or uncollect it, show a redemption QR code, open map directions or dial the shop.
 * Requests go out by starting HTTPIntentService with a page name and parallel key and value lists.
 * Replies come back as broadcasts to the MessageReceiver registered in onCreate, which branches on
 * the echoed page name. Collect and CouponID are the shared state: a collect reply updates both,
 * and the QR path needs a CouponID other than "-1". On back, the result tells the caller whether
 * the collected state now differs from the state on entry.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ActCouponDetail extends Activity
{
	/**
	 * Read from preferences once in onCreate and sent with every request.
	 */
	private String Session, DeviceID;
	private String ShopPK, ShopName, ShopAddr, ShopTel, Title, Content, LocationNote;
	/**
	 * CouponID holds "-1" whenever the coupon is not collected, and both QR paths test for that
	 * value to refuse showing a code.
	 */
	private String CouponPK, CouponID, FromUseTime, ToUseTime;
	/**
	 * Collect is 1 when collected. CouponValid 1 means usable and -1 means not yet active.
	 * UseLimit -1 means there is no usage cap.
	 */
	private int Collect, CouponValid, OriPrice, NowPrice, UsedNum, UseLimit;
	private double Latitude, Longitude;
	private Bitmap CouponPic;
	
	private TextView txt_Title, txt_CouponTitle, txt_Content, txt_LocationNote;
	private TextView txt_NowPrice, txt_OriPrice, txt_ShopName, txt_ShopAddr, txt_ShopTel;
	private ImageButton btn_Save;
	private Button btn_Addr, btn_Tel;
	private ImageView img_Coupon;
	
	/**
	 * Shown before each request and dismissed by MessageReceiver when any reply arrives.
	 */
	ProgressDialog LoadingDialog;	
	/**
	 * The collected state at entry, which onBackPressed compares with the current Collect.
	 */
	private boolean OriSaveStatus = false;
	/**
	 * Kept in a field so onDestroy can unregister the same instance.
	 */
	private MessageReceiver receiver;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.act_coupon_detail);
		
		// When no value is stored, Session and DeviceID become empty strings.
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		Session = Pref.getString("Session", "");   
	    DeviceID = Pref.getString("DeviceID", ""); 
	    
	    // The action and the default category must match what the HTTP service broadcasts, or
	    // replies never reach this screen.
	    IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MessageReceiver();
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// inside the app arrive. Older versions instead require senders to hold
		// Functions.MessagePermission.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			this.registerReceiver(receiver, filter, Functions.MessagePermission, null);
		}
		
		// The caller must supply these extras, because getExtras() and the Pic array are
		// dereferenced without checks.
		Bundle bundle = getIntent().getExtras();
		CouponPK = bundle.getString("CouponPK");
	    Title = bundle.getString("Title");
	    Content = bundle.getString("Content");
	    OriPrice = bundle.getInt("OriPrice");
	    NowPrice = bundle.getInt("NowPrice");	      
		ShopPK = bundle.getString("ShopPK");
		ShopName = bundle.getString("ShopName");
		ShopAddr = bundle.getString("ShopAddr");
		ShopTel = bundle.getString("ShopTel");
		LocationNote = bundle.getString("LocationNote");
		byte[] Pic = bundle.getByteArray("Pic");   
		// BitmapFactory returns null for bytes it cannot decode, which leaves the coupon image
		// empty rather than failing.
		CouponPic =  BitmapFactory.decodeByteArray(Pic, 0 , Pic.length);    
		FromUseTime = bundle.getString("FromUseTime");
		ToUseTime = bundle.getString("ToUseTime");
		Collect = bundle.getInt("Collect");
		CouponValid = bundle.getInt("CouponValid");		
		Latitude = bundle.getDouble("Latitude");
		Longitude = bundle.getDouble("Longitude");
		UsedNum = bundle.getInt("UsedNum");
		UseLimit = bundle.getInt("UseLimit"); 
		
		// A CouponID exists only for a collected coupon; otherwise the "-1" sentinel marks it as
		// uncollected.
		if(Collect==1){
			CouponID = bundle.getString("CouponID");
		}else{
			CouponID = "-1";
		}
		
		// FindView must run first, since SetView writes into the views it looks up.
		FindView();
		SetView();
	}
	
	@Override
	public synchronized void onResume()
	{
		super.onResume();   
	}
	
	/**
	 * Binds every view field used later. txt_Content gets a scrolling movement method so long
	 * coupon text can scroll inside its box.
	 */
	private void FindView()
	{
		txt_Title = (TextView)findViewById(R.id.txt_Title);
		img_Coupon = (ImageView)findViewById(R.id.img_Coupon);
		txt_Content = (TextView)findViewById(R.id.txt_Content);
		txt_Content.setMovementMethod(ScrollingMovementMethod.getInstance());
		txt_LocationNote = (TextView)findViewById(R.id.txt_LocationNote);
		txt_ShopName = (TextView)findViewById(R.id.txt_ShopName);
		txt_ShopAddr = (TextView)findViewById(R.id.txt_ShopAddr);
		txt_ShopTel = (TextView)findViewById(R.id.txt_ShopTel);
		txt_NowPrice = (TextView)findViewById(R.id.txt_NowPrice);
		txt_OriPrice = (TextView)findViewById(R.id.txt_OriPrice);
		btn_Save = (ImageButton)findViewById(R.id.btn_Save);
		txt_CouponTitle = (TextView)findViewById(R.id.txt_CouponTitle);
		btn_Addr = (Button)findViewById(R.id.btn_Addr);
		btn_Tel = (Button)findViewById(R.id.btn_Tel);
	}   
	
	/**
	 * Builds the coupon title from a validity tag, a usage tag and the title. For example,
	 * CouponValid -1 with UsedNum 2 gives "[未啟用][已使用2次]" followed by Title, while a valid, unused
	 * coupon gives "[未使用]" followed by Title.
	 */
	private void SetView()
	{	
		String UsedStr;
		if(UsedNum>0){
			UsedStr = "["+"已使用"+UsedNum+"次"+"]";
		}else{
			UsedStr = "[未使用]";
		}
		
		String ValidStr;
		// Value 1 adds no tag. Value -1 toasts the start time, and any other value toasts the end
		// time and is tagged as expired.
		if(CouponValid==1){
			ValidStr = "";
		}else if(CouponValid==-1){
			Toast.makeText(getApplicationContext(), "優惠尚未啟用,啟用時間:"+FromUseTime, Toast.LENGTH_LONG).show();
			ValidStr = "[未啟用]";
		}else{
			Toast.makeText(getApplicationContext(), "優惠已過期,期限至:"+ToUseTime, Toast.LENGTH_LONG).show();
			ValidStr = "[已過期]";
		}
		
		txt_Title.setText(ShopName);
		txt_CouponTitle.setText(ValidStr+UsedStr+Title);
		img_Coupon.setImageBitmap(CouponPic);
		// Each '|' in Content becomes a line break, so "a|b" shows as two lines. Content must not
		// be null.
		txt_Content.setText(Content.replace("|", "\n"));
		btn_Tel.setText(ShopTel);
		btn_Addr.setText(ShopAddr);
		txt_LocationNote.setText(LocationNote);
		txt_ShopName.setText(ShopName);
		txt_ShopAddr.setText(ShopAddr);
		txt_ShopTel.setText(ShopTel);
		// Records the entry state, which later collect replies leave unchanged.
		if(Collect==1){
			OriSaveStatus = true;
			btn_Save.setImageDrawable(getResources().getDrawable(R.drawable.btn_save_on));
		}else{
			OriSaveStatus = false;
			btn_Save.setImageDrawable(getResources().getDrawable(R.drawable.btn_save_off));
		}
	}
	
	/**
	 * Applies the collect state that the server reports. Clearing it also resets CouponID to "-1",
	 * so the QR buttons refuse until the coupon is collected again.
	 */
	private void SetUpdateCollect(int UpdateCollect)
	{	
		Collect = UpdateCollect;
		
		if(Collect==1){
			btn_Save.setImageDrawable(getResources().getDrawable(R.drawable.btn_save_on));
		}else{
			CouponID = "-1";
			btn_Save.setImageDrawable(getResources().getDrawable(R.drawable.btn_save_off));
		}
		
	}
	
	/**
	 * Asks the server to flip the collected state: it sends "0" when the coupon is collected and
	 * "1" otherwise. Collect itself changes only when the reply's UpdateCollect arrives.
	 */
	public void onCollect(View v)
	{		
		String Collected;
		
		if(Collect==1){
			Collected = "0";
		}else{
			Collected = "1";
		}
		
		// The progress dialog stays up until MessageReceiver gets the reply.
		LoadingDialog = ProgressDialog.show(ActCouponDetail.this, "", "請稍後..", true);		
		// The two lists are parallel: the i-th key names the i-th value.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>(); 		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("CouponPK");
		PostKey.add("Collected");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(CouponPK);
		PostData.add(Collected);
		Intent intent = new Intent(this, HTTPIntentService.class);
		intent.putExtra("Page", "UserCouponCollect");
		intent.putExtra("PostKey", PostKey);
		intent.putExtra("PostData", PostData);
		startService(intent);	
	}
	
	/**
	 * Second stage of the QR flow, called with the server-encoded payload. It renders a QR of a
	 * URL carrying the payload only for a collected coupon still under its limit. With UseLimit 3
	 * and UsedNum 3 it shows the limit toast instead. With UseLimit -1 the count check is skipped.
	 */
	private void GenUserCoupon(String EncodedData)
	{
		System.out.println("[EncodedData]"+EncodedData);
		
		String GenQRContent;
		Bitmap b;
		
		if(!CouponID.equals("-1")){
			if(UseLimit!=-1){
				if(UsedNum<UseLimit){
					GenQRContent = "http://www.coupons.example/app/Page_CouponOfUser.php?Content="+EncodedData;
					b = Functions.CreateQRCode(GenQRContent);
					ShowUserCoupon(b);		
				}else{
					Toast.makeText(getApplicationContext(), "您已達本優惠使用次數上限:"+UseLimit+"次,無法再使用!", Toast.LENGTH_LONG).show();
				}
			}else{
				GenQRContent = "http://www.coupons.example/app/Page_CouponOfUser.php?Content="+EncodedData;
				b = Functions.CreateQRCode(GenQRContent);
				ShowUserCoupon(b);	
			}
		}else{
			Toast.makeText(getApplicationContext(), "請先點擊右上角星星收藏此優惠訊息", Toast.LENGTH_LONG).show();
		}
	}	
	
	/**
	 * Displays the QR in a dialog and calls Functions.SetBrightness with 1 while it is shown. The
	 * confirm button runs DismissCoupon, which passes 0.
	 */
	private void ShowUserCoupon(Bitmap bitmap)
	{
		Functions.SetBrightness(this , 1);
		
		AlertDialog dialog;
		ImageView myImage = new ImageView(this);
		myImage.setMinimumHeight(800);
		myImage.setMinimumWidth(800);
		myImage.setImageBitmap(bitmap);     
	    
		dialog = new AlertDialog.Builder(this)
			.setTitle("優惠卷QR")
			.setIcon(R.drawable.icon_qr)
			.setCancelable(false)
			.setView(myImage)
		  	.setPositiveButton("確認", new DialogInterface.OnClickListener() 
		    {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					DismissCoupon();
					dialog.dismiss();
				}
			})
			.show();
		
		// The window exists only after show(), so the top gravity and wrap-content size are
		// applied afterwards.
		Window window = dialog.getWindow();
		window.setGravity(Gravity.TOP);  
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);   
	}
	
	private void DismissCoupon()
	{
		Functions.SetBrightness(this , 0);
	}
	
	/**
	 * Explains why the QR cannot be shown: -2 reads as expired, and -1 shows the start time.
	 */
	private void CouponNotValid()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("優惠訊息");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		if(CouponValid==-2){
			builder.setMessage("優惠已過期,無法使用!");
		}else if(CouponValid==-1){
			builder.setMessage("優惠尚未啟用,啟用時間:"+FromUseTime);
		}
		
		builder.setPositiveButton("確認",null).show();
	}
	
	/**
	 * First stage of the QR flow. Only for a valid and collected coupon, it asks the
	 * EncryptionData page to encode the session and CouponID. MessageReceiver then passes the
	 * result to GenUserCoupon.
	 */
	public void onShowCouponQR(View v) 
	{
		if(CouponValid==1){
			if(!CouponID.equals("-1")){
	        	LoadingDialog = ProgressDialog.show(ActCouponDetail.this, "", "請稍後..", true);
    			
    			ArrayList<String> PostKey = new ArrayList<String>();
    			ArrayList<String> PostData = new ArrayList<String>(); 
    			
    			PostKey.add("Session");
    			PostKey.add("DeviceID");
    			PostKey.add("Content");
    			PostData.add(Session);    			
    			PostData.add(DeviceID);  
    			// For Session "abc" and CouponID "42", the content sent is
    			// "UserSession:abc&CouponID:42".
    			PostData.add("UserSession:"+Session+"&CouponID:"+CouponID);
    			System.out.println("CouponID:"+CouponID);    			
    			Intent intent = new Intent(this, HTTPIntentService.class);
    			intent.putExtra("Page", "EncryptionData");
    			intent.putExtra("PostKey", PostKey);			
    			intent.putExtra("PostData", PostData);
    			startService(intent);
			}else{
				Toast.makeText(getApplicationContext(), "請先點擊右上角星星收藏此優惠訊息", Toast.LENGTH_LONG).show();
			}
		}else{
			CouponNotValid();
		}
	}
	
	public void onShopLive(View v) 
	{		
	}
	
	/**
	 * Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale, and %f prints
	 * six decimals, so a latitude of 25.03 becomes "25.030000". The shop name is appended as a
	 * label.
	 */
	public void onShopGuide(View v) 
	{	
		String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", Latitude, Longitude, ShopName);
	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
	    	
        // If no installed app handles the URI, a toast asks the user to install a map app.
        try
        {
        	startActivity(intent);        
        }catch(ActivityNotFoundException ex)
        {
            try
            {
                Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(unrestrictedIntent);
            }catch(ActivityNotFoundException innerEx)
            {
                Toast.makeText(this, "請先安裝地圖Google map APP", Toast.LENGTH_LONG).show();
            }
        }
	}
	
	public void onTel(View v) 
	{			
		// ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
		// needed.
		Uri uri = Uri.parse("tel:" + ShopTel);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		try
        {
        	startActivity(intent);        
        }catch(ActivityNotFoundException ex)
        {
            try
            {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(unrestrictedIntent);
            }catch(ActivityNotFoundException innerEx)
            {
                Toast.makeText(getApplicationContext(), "請安裝可撥打電話之APP", Toast.LENGTH_LONG).show();
            }     
        }
	}  
	
	public void onBack(View v)
	{
		onBackPressed();
	}
	
	/**
	 * Returns result code 1 with an "isChanged" extra. Entering collected and then uncollecting
	 * gives true, while toggling twice gives false.
	 */
	@Override
	public void onBackPressed()
	{
		boolean NowSaveStatus = false;
		if(Collect==1){
			NowSaveStatus = true;
		}else{
			NowSaveStatus = false;
		}
		
		boolean isChanged = false;
		if(OriSaveStatus==NowSaveStatus){
			isChanged = false;
		}else{
			isChanged = true;
		}	
		
		Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    bundle.putBoolean("isChanged", isChanged);      
	    intent.putExtras(bundle);     
	    setResult(1, intent);
		finish();	
	}
	
	@Override
	public void onStart()
	{	
		System.out.println("[onStart]"); 		
		super.onStart();   	
	}
	
	@Override
	public synchronized void onPause() 
	{
		System.out.println("[onPause]"); 
		super.onPause();
	}	  
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		System.out.println("[onRestart]");
		
	}  
	
	@Override
	protected void onStop()
	{
		super.onStop();
		System.out.println("[onStop]");
		
	}	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Matches the registerReceiver call in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(receiver);
	}
		
	/**
	 * Handles the replies for both request pages. Any exception, such as a missing JSON field or a
	 * null extra, is caught and printed, which leaves the screen unchanged apart from the
	 * dismissed dialog.
	 */
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try{
				// Assumes a request was started from this screen, since LoadingDialog is set only
				// when a request goes out.
				LoadingDialog.dismiss();
				String ResponsePage = intent.getStringExtra("Request_Page");
				String Message = intent.getStringExtra("Http_Result");
				String ResultFlag = intent.getStringExtra("Http_Result_Code");
				
				// Any result code other than "PostOK" is treated as a connection problem.
				if(ResultFlag.equals("PostOK")){
					System.out.println("Recv:"+ResponsePage+" - "+Message);
					
					if(ResponsePage.equals("EncryptionData"))
					{								
						JSONObject Object = new JSONObject(Message);   
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						String Msg = Object.getString("Message");
						String EncodedData = Object.getString("EncodedData");
						
						// A SessionMessage of "1" means the session is still accepted; any other
						// value hands control to Functions.SessionTimeOut.
						if(SessionMessage.equals("1")){
							if(EncodedData!=null){
								GenUserCoupon(EncodedData);
							}
						}else{
							Functions.SessionTimeOut(ActCouponDetail.this);
						}	
						
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg);
					}else if(ResponsePage.equals("UserCouponCollect"))
					{								
						JSONObject Object = new JSONObject(Message);   
						String SessionMessage = Object.getString("SessionMessage");
						String SessionFlag = Object.getString("SessionFlag");
						String SessionMsg = Object.getString("SessionMsg");
						String Flag = Object.getString("Flag");
						String Msg = Object.getString("Message");
						// UpdateCollect is read before the flag is checked, so a reply without it
						// goes to the catch block.
						int UpdateCollect = Object.getInt("UpdateCollect");
						
						if(SessionMessage.equals("1")){
							if(Flag.equals("T")){
								// On success, both CouponID and the collected state come from the
								// reply. SetUpdateCollect then overwrites CouponID with "-1" when
								// UpdateCollect is not 1.
								CouponID = Object.getString("CouponID");
								SetUpdateCollect(UpdateCollect);
							}else{
								Toast.makeText(getApplicationContext(), "更新失敗!", Toast.LENGTH_LONG).show();
							}
						}else{
							Functions.SessionTimeOut(ActCouponDetail.this);
						}	
						
						System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag+";Msg:"+Msg);
					}else
					{
						System.out.println("[ERROR]");
					}	
				}else
				{
					Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show();
					System.out.println("Error:"+ResponsePage + " - " +ResultFlag);
				}		
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}	
}
