/*
 * Shows a menu screen whose buttons each open another parking screen and then close this one. At
 * creation it reads a VIP level from private preferences into Auth and passes its class and launch
 * extras to Functions.VisitAct. The car-live and spot-reservation buttons branch on Auth == 17,
 * and other users get a dialog instead. Back does not pop the task stack; it starts whatever
 * screen Functions.GetLastAct returns, with Functions.GetLastBundle as extras.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class TmpParkingHelper extends Activity {
	//基本變數
	private int Auth;//VIP權限

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView or Android throws, so this call
		// has to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除標題列
		setContentView(R.layout.tmp_parking_helper);		
		
		//取得VIP權限
    	SharedPreferences SharedPreferences_PREF = this.getSharedPreferences("Preferences.pref",
    			Context.MODE_PRIVATE);
    	// The stored "Auth" string must be a decimal integer, including the fallback used when the
    	// key is missing; parseInt throws NumberFormatException on anything else and this screen
    	// would fail to open.
    	Auth = Integer.parseInt(SharedPreferences_PREF.getString("Auth", ""));
			
		Bundle extras = getIntent().getExtras();
		Functions.VisitAct(getClass(), extras);
	}
	
	//------------------------------------------------View內所有物件的事件程式區域------------------------------------------------//
	public void onFindParkingLot(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ActParkingLocation.class);
		startActivity(intent);
		finish();
	}
	
	public void onFindCar(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("ShowPicContent", "FindCar");
		intent.putExtras(bundle);
		intent.setClass(this, ActFindCar.class);
		startActivity(intent);
		finish();
	}
	public void onPhotoFindCar(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ActFindCarPhoto.class);
		startActivity(intent);
		finish();
	}
	
	public void onCarLive(View v) {
		// Only Auth 17 opens directly, but for any other value the dialog's confirm button still
		// calls GoToCarLive, so every user reaches the screen after acknowledging the notice.
		if (Auth == 17){//開放VIP使用
			Intent intent = new Intent();
			intent.setClass(this, ActCarLive.class);
			startActivity(intent);
			finish();
		}else {//不開放給一般會員使用
    		//建立alertDialog視窗
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("系統提示");
    		builder.setIcon(android.R.drawable.ic_dialog_info);  
    		builder.setMessage("親愛的用戶您好:提醒您，此功能為VIP會員權限才可使用，目前特別開放體驗，體驗期限到達後系統將會關閉，若有此項功能需求或疑問，歡迎聯繫客服，e7.NET謝謝您。");  
    		//確定按鈕
    		builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int which) 
    			{
    				GoToCarLive();
    			}
    		}).show();
		}
	}
	
    private void GoToCarLive(){
		Intent intent = new Intent();
		intent.setClass(this, ActCarLive.class);
		startActivity(intent);
		finish();
    }

	public void onSpotReserve(View v) {
		// Unlike onCarLive, non-17 users get a dialog whose button has a null listener, so
		// confirming only dismisses it and nothing opens.
		if (Auth == 17){//開放VIP使用
			Intent intent = new Intent();
			intent.setClass(this, ActSpotReserve.class);
			startActivity(intent);
			finish();
		}else {//不開放給一般會員使用
    		//建立Alert資訊視窗
    		AlertDialog.Builder message = new AlertDialog.Builder(this);
    		message.setTitle("系統提示");
    		message.setIcon(android.R.drawable.ic_dialog_info);
    		message.setMessage("親愛的用戶您好：提醒您，此功能僅提供給VIP會員使用，目前不開放給一般會員使用！");
    		message.setPositiveButton("確認", null).show();						
		}
	}
	
	public void onGuide(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ActGuide.class);
		startActivity(intent);
		finish();	
	}
	
	public void onBack(View v) {
		onBackPressed();		
	}
	
	/**
	 * Both the system back key and the onBack button end here, so a change to this method changes
	 * both paths.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();		
		intent.setClass(this, Functions.GetLastAct());		

		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		
		this.startActivity(intent);
		this.finish();		
	}
	
	//------------------------------------------------生命週期方法的區域------------------------------------------------//
	public void onStart() {
		super.onStart();
	}

	public synchronized void onPause() {
		super.onPause();
	}

	public synchronized void onResume() {
		super.onResume();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onStop() {
		super.onStop();
		System.out.println("[onStop]");
	}

	protected void onDestroy() {
		super.onDestroy();
	}

}
