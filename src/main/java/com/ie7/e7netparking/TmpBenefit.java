/*
 * Screen offering four destinations and a back action, each of which finishes this screen. On
 * creation it passes its class and extras to Functions.VisitAct. If Functions.GetLastAct then
 * gives a class whose simple name is ActMye7, a guide dialog is shown.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class TmpBenefit extends Activity{
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  				  
	    // requestWindowFeature must come before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);              //隱藏標題列		  
	    setContentView(R.layout.tmp_benefit);   
		// getExtras returns null when the launching intent carried none.
		Bundle bundle = this.getIntent().getExtras();
		Functions.VisitAct(getClass(), bundle);	
		
		// Matches on the simple name only; the package is not checked.
		if (Functions.GetLastAct().getSimpleName().equals("ActMye7")){
			DialogGuide();
		}


	}
	
	private void DialogGuide(){
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("停車指引");
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage("親愛的用戶您好,欲使用「停車指引」請至合作商店/景點介紹中的「營業資訊」分頁,若該商店/景點可進行「停車指引」,將會出現「停車指引」的按鈕,點擊後就可以用e7.NET的「停車指引」功能囉!");
                
        // A null listener means the button simply closes the dialog.
        builder.setPositiveButton("確認", null);
        builder.show();

	}
	
	/**
	 * One public View parameter is the form Android needs for click handlers named in a layout.
	 * finish() removes this screen from the back stack.
	 */
	public void onCoupon(View v){		
		Intent intent = new Intent();  
		intent.setClass(TmpBenefit.this, ActCoupon.class); 
		startActivity(intent);
		finish();
	}		

	public void onAttraction(View v){	
		Intent intent = new Intent();   
		intent.setClass(TmpBenefit.this, ActAttraction.class);
		startActivity(intent);
		finish();
	}		

	public void onShop(View v){	
		Intent intent = new Intent(); 
		intent.setClass(TmpBenefit.this, ActShop.class);
		startActivity(intent);
		finish();
	}		

	public void onPrefecture(View v){	
		Intent intent = new Intent(); 
		intent.setClass(TmpBenefit.this, ActPrefecture.class); 
		startActivity(intent);
		finish();
	}		

	public void onBack(View v){	
		onBackPressed();
	}
	
	/**
	 * Starts the class from GetLastAct with the extras from GetLastBundle, then finishes this
	 * screen.
	 */
	@Override
	public void onBackPressed() { 
		Intent intent = new Intent();
		intent.setClass(TmpBenefit.this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}


    @Override  
    public void onStart() {           
        // The lifecycle callbacks only log to standard output and call through to the superclass.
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
    protected void onRestart(){  
        super.onRestart();  
        System.out.println("[onRestart]");  
    }  
       
    @Override  
    protected void onStop() {  
        super.onStop();            
        System.out.println("[onStop]");  
    }  
       
    @Override  
    protected void onDestroy(){  
        super.onDestroy();                  
    } 
}
