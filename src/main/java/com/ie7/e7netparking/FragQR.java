/*
 * Shows a QR image generated from a string argument, the user's remaining points and a live
 * countdown for each parking ticket. onCreateView reads the arguments and builds the views in
 * code. When the ticket data has arrived (FinishedPost), it starts a one-second CountDownTimer
 * whose ticks rebuild the ticket text through SetTicketText and GetTimeStr. Until then,
 * placeholder loading text is shown. The timer is cancelled in onDetach.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class FragQR extends Fragment{
	//全域變數
	private View view;
	
	private String GenQRContent;		//QR CODE內容
	private int LayoutH;			//layout高度

	//接收回傳相關資料
	private int UserPoint;			//User剩餘點數
	/**
	 * Added to every remaining-seconds computation, together with the expiry time minus the
	 * current system time in seconds.
	 */
	private long TimeDiff;	
	private CountDownTimer cnt;
	private ArrayList<String> TicketDayList = new ArrayList<String>();
	/**
	 * Expiry times in seconds, parallel by index with TicketDayList and TicketLocationNameList.
	 */
	private long[] TicketExpireUnixTimeArr;
	private ArrayList<String> TicketLocationNameList = new ArrayList<String>();
	/**
	 * Starts at -1 so that any expiry time replaces it; it ends up holding the latest expiry,
	 * which sets how long the timer runs.
	 */
	private long MaxExpireUnixTime = -1;
	private boolean FinishedPost = false;
	
	//layout元件
	private TextView txt_Ticket;
	
 	@Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){        	
	        
	        //初始化 View 物件
	        view = inflater.inflate(R.layout.fragment_layout, container, false);
	        LinearLayout layout = (LinearLayout) view.findViewById(R.id.Layout);
	        ImageView img_QR = new ImageView(view.getContext());
            TextView txt_Point = new TextView(view.getContext());
            txt_Point.setTextSize(22);
            TextView txt_TicketStr = new TextView(view.getContext());
            txt_TicketStr.setTextSize(22);
            txt_Ticket = new TextView(view.getContext());
            txt_Ticket.setTextSize(18);
            LinearLayout table_Blank = new LinearLayout(view.getContext());
	        
	        if(this.getArguments() != null){
	        	FinishedPost = getArguments().getBoolean("FinishedPost");
	        	GenQRContent = getArguments().getString("GenQRContent");
				LayoutH = getArguments().getInt("LayoutH");
				
				layout.setBackgroundResource(R.drawable.layout_background);//背景
	            // A spacer one sixth of LayoutH high sits above the QR image. With LayoutH 1200
	            // the spacer is 200 pixels and the image gets a minimum height of 600.
	            layout.addView(table_Blank, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutH / 6));
	            layout.addView(img_QR);
	            layout.addView(txt_Point);
	            layout.addView(txt_TicketStr);
	            layout.addView(txt_Ticket);
	            layout.setMinimumHeight(LayoutH);
	            
				if(FinishedPost){
					UserPoint = getArguments().getInt("UserPoint");
					TimeDiff = getArguments().getLong("TimeDiff");
					TicketDayList = getArguments().getStringArrayList("TicketDayList");	//停車券天數
					TicketExpireUnixTimeArr = getArguments().getLongArray("TicketExpireUnixTimeArr");
					TicketLocationNameList = getArguments().getStringArrayList("TicketLocationNameList");		//停車場
				}
							
	    		// A null or blank QR string leaves every added view empty, and no timer starts.
	    		if(GenQRContent != null && GenQRContent.trim().length() != 0){
	    			Bitmap b = Functions.CreateQRCode(GenQRContent);
	    			img_QR.setImageBitmap(b);
	    			img_QR.setMinimumHeight(LayoutH / 2);
	    			
	    			if(FinishedPost){
	    				String PointStr = " 剩餘點數:" + UserPoint;
	    				txt_Point.setText(PointStr);
	    				txt_Point.setGravity(Gravity.CENTER);
	    				
	    				for(int i = 0; i < TicketExpireUnixTimeArr.length; i++){
	        				if(TicketExpireUnixTimeArr[i] > MaxExpireUnixTime)
	        					MaxExpireUnixTime = TicketExpireUnixTimeArr[i];
	        			}
	    				
	    				txt_Ticket.setGravity(Gravity.CENTER);
	    				txt_TicketStr.setGravity(Gravity.CENTER);
	        			if(TicketDayList.size() > 0){
	        				txt_TicketStr.setText("\n  停車券:");
	        				//倒數計時時間(秒)
	        				int MaxCountDownSecond = (int)(MaxExpireUnixTime - GetSystemTime() + TimeDiff);
	        				
	        				//設定計時器，每秒呼叫一次
	        				SetCountDownTimer(MaxCountDownSecond);
	        				System.out.println("[MaxCountDownSecond]" + MaxCountDownSecond);
	        			}
	        			else{
	        				txt_TicketStr.setText("\n  您目前無效期內之停車券");
	        			}
	    			}
	    			else{
	    				String PointStr = " 剩餘點數:讀取中..";
	    				txt_Point.setText(PointStr);
	    				txt_Point.setGravity(Gravity.CENTER);
	    				txt_Ticket.setGravity(Gravity.CENTER);
	    				txt_TicketStr.setGravity(Gravity.CENTER);

	    				txt_TicketStr.setText(" \n停車券資訊讀取中..");
	    			}
		        }
	        }
	        return view;
    }
    
	private void SetCountDownTimer(int MaxCountDownSecond){
		// Runs for MaxCountDownSecond seconds with a tick every second; onFinish does nothing, so
		// the text keeps the value from the last tick.
		cnt = new CountDownTimer(1000L * MaxCountDownSecond, 1000){
            public void onTick(long millisUntilFinished){
				SetTicketText();				
            }
            public void onFinish(){
				
            }		
		}.start();
	}
	
	private void SetTicketText(){
		//顯示到期日文字
		long UnixTime = GetSystemTime();	//單位秒
		String TicketStr = "";
		long LeftSecond = 0;
		
		// Each tick rebuilds the whole text from scratch, one block per ticket: the day count and
		// remaining time on one line, the location below, and blocks separated by a blank line.
		if(TicketExpireUnixTimeArr.length > 0){
			for(int i = 0; i < TicketExpireUnixTimeArr.length; i++){
				LeftSecond = TicketExpireUnixTimeArr[i] - UnixTime + TimeDiff;
				if(i == 0){
					TicketStr = TicketStr + " " + TicketDayList.get(i) + "日卷  - " + GetTimeStr(LeftSecond) + "\n" +
							TicketLocationNameList.get(i);
				}
				else{
					TicketStr = TicketStr + "\n\n " + TicketDayList.get(i) + "日卷  - " + GetTimeStr(LeftSecond) + "\n" + 
							TicketLocationNameList.get(i);
				}
			}
		}
		else{
			TicketStr = "";
		}
		
		txt_Ticket.setText(TicketStr);
	}
	
	private String GetTimeStr(long seconds){
		String TimeStr = "";
		long one_day = 24 * 60 * 60;
		long one_hour = 60 * 60;
		long one_minute = 60;
		long day, hour, minute, second;
		String hourstr, minutestr, secondstr;
		
		// Zero or negative remaining time shows the expired text instead of a count.
		if(seconds <= 0){
			TimeStr = "停車券已到期";
		}
		else{
			// Splits the seconds into units: 90061 seconds gives 1 day, 1 hour, 1 minute and 1
			// second, printed as 1天01時01分01秒. Hours, minutes and seconds are padded to two digits;
			// days are not.
			day = seconds / one_day;
			hour = (seconds % one_day) / one_hour;
			minute = (seconds % one_day % one_hour) / one_minute;
			second = (seconds % one_day % one_hour % one_minute);
			
			if(hour < 10)
				hourstr = "0" + hour;
			else
				hourstr = "" + hour;
			
			if(minute < 10)
				minutestr = "0" + minute;
			else
				minutestr = "" + minute;
			
			if(second < 10)
				secondstr = "0" + second;
			else
				secondstr = "" + second;
			
			// Larger units are left out while the value is below their size, so 75 seconds prints
			// as 01分15秒.
			if(seconds < one_minute)	//不含會小於0
				TimeStr = secondstr + "秒";
			else if(seconds >= one_minute && seconds < one_hour)
				TimeStr = minutestr + "分" + secondstr + "秒";
			else if(seconds >= one_hour && seconds < one_day)
				TimeStr = hourstr + "時" + minutestr + "分" + secondstr + "秒";
			else
				TimeStr = day + "天" + hourstr + "時" + minutestr + "分" + secondstr + "秒";	
		}
		
		return TimeStr;
	}
    
	@Override
	public void onDetach(){
		super.onStop();
		// Cancelling stops the ticks, which would otherwise keep updating the text view after the
		// fragment leaves its activity.
		if(cnt != null)
			cnt.cancel();
	}
	
   private long GetSystemTime(){
   	 //取得系統時間(注意為毫秒需要除以1000)
   	 Date dt = new Date();
   	 long SystemUnixTime = dt.getTime();
   	 String UnixTimeStr = String.valueOf(SystemUnixTime);
   	 // Drops the last three decimal digits of the millisecond count, which gives whole seconds
   	 // rounded down; 123456789 becomes 123456.
   	 return Long.parseLong(UnixTimeStr.substring(0, UnixTimeStr.length() -3));
   }    
   
   @Override  
   public void onActivityCreated(Bundle savedInstanceState) {  
       super.onActivityCreated(savedInstanceState);  
   }   
}
