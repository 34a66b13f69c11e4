/*
 * Shows the detail screen for one prefecture. It posts a request through HTTPIntentService and
 * takes the JSON reply from a broadcast receiver. From that reply it fills three parallel lists of
 * function codes, display names and bind flags, makes sure the main picture is cached on external
 * storage, and then draws the title, bind status, background and list. Tapping a row opens another
 * activity, but it first asks the user to bind an account when that function needs one and the
 * user is not bound. The bind reply comes back through the same receiver and resumes the
 * remembered selection.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActPrefectureDetail extends Activity {
	//Layout
	private TextView txt_title;
	private ListView list_Functions;
	private TextView txt_Bind;
	/**
	 * Shown by each post and dismissed by the receiver or SetView; it is reassigned on every
	 * request, so only the latest dialog is referenced.
	 */
	ProgressDialog LoadingDialog;
	private MessageReceiver receiver;
	//Variable
	private String isBind="F";
	private String FromAct;
	private String Session;
	private String DeviceID;
	private String PrefecturePK;
	private String PrefectureName;
	private String Longitude;
	private String Latitude;
	private String UserBindAccount;
	private String Addr;
	private String AreaCode;
	private String MainPic;
	private String MainPicUrl;
	private Functions fun;
	private Handler mHandler;
	/**
	 * FunctionList, FunctionNameList and NeedBindAccountList are parallel: index i in each
	 * describes the same function, so a list row position indexes all three. They are filled
	 * together and cleared together.
	 */
	private ArrayList<String> FunctionList = new ArrayList<String>();
	private ArrayList<String> FunctionNameList = new ArrayList<String>();
	private ArrayList<Integer> NeedBindAccountList = new ArrayList<Integer>();
	/**
	 * Code of the last tapped function, kept so the no-argument FunctionSelected can resume it
	 * after a bind round trip; "-1" matches no branch there, so it does nothing before a tap.
	 */
	private String LastSelectedFunction="-1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_prefecture_detail);
		// The action must match the broadcast sent back by the HTTP service; replies for both
		// pages arrive at this one receiver.
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_MESSAGE");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);  
	    receiver = new MessageReceiver();  
	    // From API 33 a receiver must declare whether it is exported; not exported limits it to
	    // this app's broadcasts. Older versions instead require the sender to hold
	    // Functions.MessagePermission.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
	        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    else
	        registerReceiver(receiver, filter, Functions.MessagePermission, null);
	    fun = new Functions(this);
		// Views are bound before any reply can reach SetView.
		FindView();
	    SharedPreferences Pref = getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		Bundle bundle = getIntent().getExtras();
		// Hands this class and its extras to Functions; onBackPressed later asks Functions for the
		// activity and bundle to return to.
		Functions.VisitAct(this.getClass(), bundle);
		// The request is only sent when extras exist; without them PrefecturePK is "-1", no post
		// is made and the screen stays empty.
		if(bundle!=null){
			FromAct = bundle.getString("FromAct");
			PrefecturePK = bundle.getString("PrefecturePK");
			GetPrefecturePost();
		}
		else {
			FromAct = "ActPrefecture";
			PrefecturePK = "-1";
		}	
	}

	private void FindView() {
		txt_title = (TextView)findViewById(R.id.txt_title);
		list_Functions = (ListView)findViewById(R.id.list_Functions);
		txt_Bind= (TextView)findViewById(R.id.txt_Bind);
	}
	
	
	private void GetPrefecturePost(){
		LoadingDialog = ProgressDialog.show(ActPrefectureDetail.this, "", "請稍後..", true);
		// PostKey and PostData are paired by position, so key i goes with value i and both lists
		// must be built in the same order.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("PrefecturePK");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(PrefecturePK);

		Intent intent = new Intent(ActPrefectureDetail.this, HTTPIntentService.class);
		// The page name comes back as Request_Page, which onReceive uses to choose its branch.
		intent.putExtra("Page", "UserGetPrefectureDetail");//輸入欲POST的頁面名稱
		intent.putExtra("PostKey",PostKey);
		intent.putExtra("PostData",PostData);
		startService(intent);
	}
	
	public class MessageReceiver extends BroadcastReceiver {
        public MessageReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Any JSON error in the body is printed and dropped; the loading dialog has already
        	// been dismissed on the first line.
        	try{   
        		LoadingDialog.dismiss();
	        	//---取得回傳資訊---
	        	String ResponsePage = intent.getStringExtra("Request_Page");
	        	String Message = intent.getStringExtra("Http_Result");
	        	String ResultFlag = intent.getStringExtra("Http_Result_Code");
	            // Only "PostOK" counts as success; any other code shows the check-network toast.
	            if(ResultFlag.equals("PostOK")){
	        	    System.out.println("Recv:"+ResponsePage+" - "+ Message);
	        	    
	    			if(ResponsePage.equals("UserGetPrefectureDetail")){
	    				JSONObject Object = new JSONObject(Message);
	        			String SessionMessage = Object.optString("SessionMessage");
	        			String SessionFlag = Object.optString("SessionFlag");
	        			String SessionMsg = Object.optString("SessionMsg");
	        			String Flag = Object.optString("Flag");
	    				int StatusCode = Object.optInt("StatusCode");
	    				// optString returns "" for a missing key, so a missing SessionFlag is
	    				// treated like an invalid session and goes to SessionTimeOut.
	    				if(SessionFlag.equals("T")){
	    					// StatusCode 1 means success; optInt gives 0 for a missing code, which
	    					// reaches DialogError and its expired-login message.
	    					if(StatusCode==1){
	    						// Cleared before refilling so a repeated reply does not append
	    						// duplicate rows.
	    						ClearList();
	    						isBind = Object.optString("isBind");
	    						UserBindAccount = Object.optString("UserBindAccount");
	    						JSONObject Obj = Object.optJSONObject("PrefectureDetailArr");
	    						PrefectureName = Obj.optString("PrefectureName");
	    						Longitude = Obj.optString("Longitude");
	    						Latitude = Obj.optString("Latitude");
	    						Addr = Obj.optString("Addr");
	    						AreaCode = Obj.optString("AreaCode");
	    						//Pic
	    						MainPic = Obj.optString("MainPic");
	    						// MainPic is the local cache file name, and MainPicUrl appends the
	    						// server-side file name to a fixed base address.
	    						MainPicUrl = "http://pictures.example/photos/"+Obj.optString("MainPicUrl");
	    						//List
	    						JSONArray JsonArr = Object.optJSONArray("FunctionList");	    	
	    						// Entries are appended in array order, so array index i becomes
	    						// list row i.
	    						for(int i=0;i<JsonArr.length();i++){
	    			    			JSONObject FunObj =JsonArr.getJSONObject(i);
	    			    			String Function  = FunObj.optString("Function");
	    			    			String FunctionName  = FunObj.optString("FunctionName");
	    			    			int NeedBindAccount = FunObj.optInt("NeedBindAccount");//0=不需要,1=需要
	    			    			
	    			    			FunctionList.add(Function);
	    			    			FunctionNameList.add(FunctionName);
	    			    			NeedBindAccountList.add(NeedBindAccount);
	    				    	}
	    						// Each path through DownLoadPic ends in SetView, so the screen is
	    						// drawn only after every field and list above is set.
	    						DownLoadPic();
	    					}else{
	    						DialogError(StatusCode);
	    					}
	    				}else{
	    					Functions.SessionTimeOut(ActPrefectureDetail.this);
	    				}
	    				System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag);
	    			}
	    			else if(ResponsePage.equals("UserAddPrefectureBind")){
	    				JSONObject Object = new JSONObject(Message);
	        			String SessionMessage = Object.optString("SessionMessage");
	        			String SessionFlag = Object.optString("SessionFlag");
	        			String SessionMsg = Object.optString("SessionMsg");
	        			String Flag = Object.optString("Flag");
	    				int StatusCode = Object.optInt("StatusCode");
	    				if(SessionFlag.equals("T")){
	    					if(StatusCode==1){
	    						// On success the remembered function is run again, and a known
	    						// code starts its activity and finishes this one; the bound
	    						// account text is also updated.
	    						isBind = "T";
	    						UserBindAccount = Object.optString("BindAccount");
	    						FunctionSelected(); //重新跳回選項
	    						txt_Bind.setText(UserBindAccount);
	    					}else{
	    						DialogBindError(StatusCode);
	    					}
	    				}else{
	    					Functions.SessionTimeOut(ActPrefectureDetail.this);
	    				}
	    				System.out.println("SessionMessage:"+SessionMessage+";SessionFlag:"+SessionFlag+";SessionMsg:"+SessionMsg+";Flag:"+Flag);
	    			}
	            }else {//Not Post OK
        			Toast.makeText(getApplicationContext(), "請檢查網路連線!", Toast.LENGTH_LONG).show(); 
        			System.out.println("Error:"+ResponsePage+" - "+ ResultFlag);
        		}
	        }
        	catch (Exception e) {
	            e.printStackTrace();
        	}
        }
    }
	
	
	private void SetView() {
		// Guarded because the receiver has usually dismissed this dialog already before SetView
		// runs.
		if(LoadingDialog!=null&&LoadingDialog.isShowing()){
			LoadingDialog.dismiss();
		}
		txt_title.setText(PrefectureName);
		// For example, isBind "T" with UserBindAccount "abc" shows abc; any other value shows the
		// not-bound label.
		if(isBind.equals("T")){
			txt_Bind.setText(UserBindAccount);
		}else{
			txt_Bind.setText("未綁定");
		}
		//Set BackGround Image
		Bitmap b = ReadSinglePic(MainPic);
		BitmapDrawable background = new BitmapDrawable(b);
    	list_Functions.setBackgroundDrawable(background);
		
		// The adapter and click listener are only set when at least one function came back;
		// otherwise the adapter is cleared.
		if(FunctionList.size()>0){
			String[] FunctionNameArr = new String[FunctionNameList.size()];
			FunctionNameList.toArray(FunctionNameArr);
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,FunctionNameArr );
			list_Functions.setAdapter(adapter);
			list_Functions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					FunctionSelected(position);
					
				}
    	    });
		}else{
			list_Functions.setAdapter(null);
		}
	}


	private void FunctionSelected(int position) {
		// The clicked position indexes both FunctionList and NeedBindAccountList. The code is
		// stored before branching so a bind reply can resume it; for example, NeedBindAccount 1
		// with isBind "F" opens the bind dialog.
		LastSelectedFunction = FunctionList.get(position);
		//是否需要綁定
		if(NeedBindAccountList.get(position)==1){
			//已綁定
			if(isBind.equals("T")){ 
				FunctionSelected();
			}else{ //未綁定
				//綁定帳號
				DialogAccountNoAuthBind();
			}
		}
		else{  //不需要
			FunctionSelected();
		}
	}
	
	/**
	 * Maps the stored function code to a target activity, passes PrefecturePK, and finishes this
	 * screen. Only the car-finding branch also passes PrefectureFunction. An unknown code does
	 * nothing.
	 */
	private void FunctionSelected() {
		if(LastSelectedFunction.equals("101_FindCar")){ //找車位
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("PrefecturePK",PrefecturePK);
			bundle.putString("PrefectureFunction", "101_FindCar");
			intent.putExtras(bundle);
			intent.setClass(ActPrefectureDetail.this,ActFindCar.class);
			startActivity(intent);
			finish();
		}
		else if(LastSelectedFunction.equals("PrefectureShop")){//購物
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("PrefecturePK",PrefecturePK);
			intent.putExtras(bundle);
			intent.setClass(ActPrefectureDetail.this,ActShop.class);
			startActivity(intent);
			finish();
		}
		else if(LastSelectedFunction.equals("PrefectureLocation")){//會場位置
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("PrefecturePK",PrefecturePK);
			intent.putExtras(bundle);
			intent.setClass(ActPrefectureDetail.this,ActParkingLocation.class);
			startActivity(intent);
			finish();
		}
		else if(LastSelectedFunction.equals("PrefectureAttraction")){//周邊景點
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("PrefecturePK",PrefecturePK);
			intent.putExtras(bundle);
			intent.setClass(ActPrefectureDetail.this,ActAttraction.class);
			startActivity(intent);
			finish();
		}
	}

	private void DialogAccountNoAuthBind() {
		final EditText edit_InputAccount = new EditText(this);	
		new AlertDialog.Builder(this).setTitle("專區帳號綁定")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setMessage("此項功能需經綁定"+PrefectureName+"帳號後始可使用,請輸入您的"+PrefectureName+"帳號:")
		.setView(edit_InputAccount)
		.setNegativeButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String InputAccount = edit_InputAccount.getText().toString();
				if (InputAccount.trim().length() > 0) {
					AddPrefectureBindPost(InputAccount);
				}else{
					Toast.makeText(ActPrefectureDetail.this, "輸入帳號不可為空白!", Toast.LENGTH_LONG).show();
				}
			}
		}).setPositiveButton("取消", null).show();	
	}
	
	
	/**
	 * Follows the same paired key and value layout as GetPrefecturePost, with a fourth pair
	 * holding the account.
	 */
	private void AddPrefectureBindPost(String BindAccount){
		LoadingDialog = ProgressDialog.show(ActPrefectureDetail.this, "", "請稍後..", true);
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("PrefecturePK");
		PostKey.add("PrefectureAccount");
		
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(PrefecturePK);
		PostData.add(BindAccount);
		

		Intent intent = new Intent(ActPrefectureDetail.this, HTTPIntentService.class);
		intent.putExtra("Page", "UserAddPrefectureBind");//輸入欲POST的頁面名稱
		intent.putExtra("PostKey",PostKey);
		intent.putExtra("PostData",PostData);
		startService(intent);
	}
	
	private void ClearList() {
		FunctionList.clear();
		FunctionNameList.clear();
		NeedBindAccountList.clear();
	}
	
	/**
	 * A cached picture lets SetView run at once; otherwise the picture is downloaded first and
	 * SetView runs from the handler.
	 */
	private void DownLoadPic() {
		//Check Exist
		boolean Exist = CheckPicExist(MainPic);
		if(!Exist)	{		
			String[] tmpUrlArr = new String[1];
			tmpUrlArr[0] = MainPicUrl;
			String[] tmpNameArr = new String[1];
			tmpNameArr[0] = MainPic;	
			DownloadPic(tmpUrlArr,tmpNameArr);
		}
		else{
			SetView();
		}
	}
	
	private void DownloadPic(final String[] urls,final String[] PicName) {
		// The Handler is created on the UI thread, so handleMessage and SetView run there. Only
		// what == 1 saves the picture and draws the screen; any other value leaves the screen
		// undrawn.
		mHandler = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg) {
	    		switch(msg.what){
	    		case 1:
	    			//Save
	    			SavePic(PicName);
	    			SetView();
	    			break;
	    		default:
	        		break;
	    		}
	    		super.handleMessage(msg);
	    	}
	    };
	    // Results are read back later through fun.getImg in SavePic, so this call must come before
	    // that read.
	    fun.handleWebPic(urls, mHandler);
	}
	
	/**
	 * Bitmap i is written as JPEG at quality 90 under name i. An exception on one file is printed,
	 * and the loop goes on with the next.
	 */
	private void SavePic(String[] PicName) {
		Bitmap[] bmps = fun.getImg();         
        // When storage is removed nothing is saved, so the later ReadSinglePic finds no file.
        boolean isRemoved = Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED);
        if(isRemoved) {                                                                 
        }
        else { 
        	for(int i=0;i<bmps.length;i++){
        		try {       
        			//取出目前路徑，裡頭存有許多不同目錄的路徑
    	            File SDCardpath = Environment.getExternalStorageDirectory();
    	    		File f = new File(SDCardpath.getAbsolutePath() + "/ie7/Pic/"+PicName[i]);
    	    	    FileOutputStream fos = new FileOutputStream(f);                      
    	            BufferedOutputStream bos = new BufferedOutputStream(fos);                
    	            try {
    	                bmps[i].compress(Bitmap.CompressFormat.JPEG, 90, bos); //圖片儲存為JPG格式
    	            
    	                bos.flush();
    	            } finally {
    	                // Closing in finally releases the file even when compress or flush throws.
    	                bos.close();
    	            }
	        	} catch (Exception e) {
	                e.printStackTrace();
	            }
        	}
        }
	}
	
	/**
	 * Finds a file by listing the folder and comparing full path strings. It also creates the
	 * folder when absent, so a later SavePic has somewhere to write. The result stays false on
	 * removed storage or an exception.
	 */
	private boolean CheckPicExist(String PicName) {
		boolean Exist = false;
		boolean isRemoved = Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED);
        if(isRemoved) {                                                                 
        }
        else {     
        	try{                                                                   
        		//此路徑為儲存圖片的路徑
        		File SDCardpath = Environment.getExternalStorageDirectory();                         
		        String Path  = SDCardpath.getAbsolutePath()+"/ie7/Pic/"+PicName;
		        File myDataPath = new File(SDCardpath.getAbsolutePath()+"/ie7/Pic/");
			    if (!myDataPath.exists()) {
					myDataPath.mkdirs();	
				}
			    File[] FileList = myDataPath.listFiles();
			    for(int i=0;i<FileList.length;i++){
			    	if(FileList[i].toString().equals(Path)){
			        	Exist = true;
			        	break;
			        }
			    }
        	}//endtry
			catch(Exception e){
				e.printStackTrace();
			}//endcatch
        }//endelse
		return Exist;	
	}
	
	/**
	 * Codes -1, -2 and -4 get the system-error message; any other failure code gets the
	 * expired-login message.
	 */
	private void DialogBindError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActPrefectureDetail.this);
		builder.setTitle("綁定失敗");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if(StatusCode==-1||StatusCode==-2||StatusCode==-4){
			builder.setMessage("系統錯誤,請稍後再試!");
		}else{
			builder.setMessage("登入資訊已過期,請重新登入App再試!");
		}
		builder.setPositiveButton("確認", null).show();	
	}

	/**
	 * Unlike DialogBindError, only -1 and -2 count as system errors here.
	 */
	private void DialogError(int StatusCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActPrefectureDetail.this);
		builder.setTitle("取得專區資訊失敗");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if(StatusCode==-1||StatusCode==-2){
			builder.setMessage("系統錯誤,請稍後再試!");
		}else{
			builder.setMessage("登入資訊已過期,請重新登入App再試!");
		}
		builder.setPositiveButton("確認", null).show();	
	}

	/**
	 * Scans the folder listing for the full path instead of opening the file directly, and decodes
	 * only on a match; otherwise it returns null.
	 */
	private Bitmap ReadSinglePic(String Name){
		Bitmap b=null;
		boolean isRemoved = Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED);
        if(isRemoved) {                                                                 
        }
        else {     
        	try{                                                                   
        		//此路徑為儲存圖片的路徑
		        File SDCardpath = Environment.getExternalStorageDirectory();                         
			    File myDataPath = new File(SDCardpath.getAbsolutePath()+"/ie7/Pic/");
			    if (!myDataPath.exists()) {
					myDataPath.mkdirs();	
				}
			    File[] FileList = myDataPath.listFiles();
			    String Path  = SDCardpath.getAbsolutePath()+"/ie7/Pic/"+Name;
			    for(int j=0;j<FileList.length;j++){
			    	if(Path.equals(FileList[j].toString())){
			    		b = BitmapFactory.decodeFile(FileList[j].toString());	            	
			        }
	    	    }
        	}//endtry
			catch(Exception e){
				e.printStackTrace();
			}//endcatch
        }//endelse
		return b;
	}
	
	/**
	 * The lifecycle overrides below only log and then defer to the superclass.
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
	
	/**
	 * Click target for the layout's back button; it shares the custom back handling.
	 */
	public void onBack(View v) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Instead of the default back stack, this starts the activity and bundle recorded by
		// Functions, then finishes this screen.
		Intent intent = new Intent();
		intent.setClass(ActPrefectureDetail.this,Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		if (receiver != null) {  
	        unregisterReceiver(receiver);  
	    }  
		System.gc();//系統資源回收
	}

}
