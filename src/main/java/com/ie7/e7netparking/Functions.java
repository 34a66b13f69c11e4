/*
 * Helpers for an Android parking app: image download, QR code creation and parsing, preference
 * storage, the session-expiry dialog, distance math, AES text encryption, screen brightness, file
 * logging, and a screen-history stack. Images are fetched on a worker thread by handleWebPic
 * through getUrlPic. They are stored in bmps, and a Handler message tells the caller to collect
 * them with getImg. The static lists ActClassList and ActBundleList are shared state: VisitAct
 * pushes and pops them, and GetLastAct and GetLastBundle read the entry below the top. WritePref,
 * GetPreferencesValue, SessionTimeOut and GoToActLogin all use the same private "Preferences.pref"
 * file.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.spec.AlgorithmParameterSpec;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Functions 
{	
	/** Held only by apps signed as this one: the app's own broadcasts need it to reach its receivers before Android 13. */
	public static final String MessagePermission = "com.ie7.e7netparking.permission.RECEIVE_MESSAGE";
	/**
	 * Result of the most recent handleWebPic run, replaced as a whole array; it stays null until
	 * the first download finishes.
	 */
	private Bitmap[] bmps;
	/**
	 * Resources used to decode the fallback drawable when an image can't be loaded; only the
	 * Context constructor swaps in the app's own resources.
	 */
	private Resources Res = Resources.getSystem();
	
	public Functions()
	{
	}
	
	/**
	 * @param context 取得App的圖片(圖片無法下載時之替代圖)
	 */
	public Functions(Context context)
	{
		// The app's Resources are needed so that R.drawable.couponlost resolves in getUrlPic.
		Res = context.getResources();
	}
	
	/**
	 * 
	 * @param edit 要判斷的EditText
	 * @return true:為空 / false:有資料
	 */
	public boolean isEmpty(EditText edit){
		
		// Whitespace is trimmed first, so a field holding only spaces counts as empty and returns
		// true.
		if ((edit.getText().toString().trim()).length() > 0) return false;
		return true;
	}
	
    /**
     * 取得圖片
     * @return
     */
    public Bitmap[] getImg(){
    	// Read this only after the handler has received the what == 1 message; before that it
    	// returns null or the previous batch.
    	return bmps;
    }
    
    /**
     * 處理網路取得圖片
     * @param uriAry
     */
    public void handleWebPic(final String[] uriAry, final Handler handler){
    	// The download runs off the calling thread, so network I/O never blocks the handler's
    	// thread; the Handler is the only completion signal.
    	new Thread(new Runnable(){
			@Override
			public void run() {
				bmps = getUrlPic(uriAry);
				Message msg = new Message();
				msg.what = 1;
				// What is always 1, and no other data travels in the message, so the receiver must
				// fetch the images through getImg.
				handler.sendMessage(msg);
			}
    	}).start();
    }
    
    /**
     * 由多個網址取得多張圖片
     * @param uriAry
     * @return Bitmap 陣列
     */
    public synchronized Bitmap[] getUrlPic( String[] uriAry){
    	
    	/*  與網路連線之相關變數設定  */
		URL imgUrl;
		// Connection and stream are kept outside the loop so the finally block can close whichever
		// ones were open when an exception left the loop.
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		int contentLenth;
		byte[] img;
		int desPos, readLen = 0, tmpLength = 512;
		byte[] tmp;
		Bitmap bmp;
		// Results are kept in URL order, with one Bitmap per URL fetched, until an IOException
		// stops the loop.
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

		try {
			for(int i=0; i<uriAry.length; i++){
			    imgUrl = new URL(uriAry[i]);
				httpURLConnection = (HttpURLConnection) imgUrl.openConnection();
				httpURLConnection.connect();
				inputStream = httpURLConnection.getInputStream();
				contentLenth = httpURLConnection.getContentLength();
				desPos = 0;
		    
				tmp = new byte[tmpLength];
				// A length of -1 means the server sent no Content-Length, so there is no buffer
				// size and the fallback image is used at once.
				if(contentLenth != -1){
					img = new byte[contentLenth];
					while( true ) {
						// Copies 512-byte chunks into img at desPos until read reports end of
						// stream (-1).
						if ((readLen = inputStream.read(tmp)) <= 0) {
							break;
						}
						
						System.arraycopy(tmp, 0, img, desPos, readLen);
						desPos += readLen;
					}

					// If the image can't be decoded, decodeByteArray returns null, and that null
					// is added to the list.
					bmp = BitmapFactory.decodeByteArray( img, 0, img.length );
		    	
					// A short body means a truncated download; for example, 3000 of 4096 bytes
					// read replaces the partial image with the fallback drawable.
					if (desPos != contentLenth) {
						bmp = BitmapFactory.decodeResource(Res, R.drawable.couponlost);
		            }
					
					bitmaps.add(bmp);
				} else {
					bmp = BitmapFactory.decodeResource(Res, R.drawable.couponlost);
					bitmaps.add(bmp);
				}
				
				inputStream.close();
		    	httpURLConnection.disconnect();
			}
	    } catch (IOException e) {
	    	// An IOException ends the whole loop, so one fallback image is added and any URLs
	    	// after the failing one are not fetched.
	    	bmp = BitmapFactory.decodeResource(Res, R.drawable.couponlost);
	    	bitmaps.add(bmp);
	    	e.printStackTrace();
	    } finally {
	    	if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
	    	if (httpURLConnection != null) httpURLConnection.disconnect();
	    }
		
		// Copying into an array sized to the list keeps the result length equal to the number of
		// images added.
		Bitmap[] webImgs = new Bitmap[bitmaps.size()];
		bitmaps.toArray(webImgs);
		return webImgs;
    }

    /**
     * 將字串轉換成QRCode圖片
     * @param content
     * @return
     */
	public static Bitmap CreateQRCode(String content) {
			
		// The QR code is encoded as a square 600 by 600 bitmap.
		int Size = 600;
		Bitmap bitmap = null;
	
		BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
		
		MultiFormatWriter barcodeWriter = new MultiFormatWriter();
		
		try {
			// The writer is given the same size for width and height, and the matrix is read back
			// at those dimensions.
			BitMatrix bitMatrix = barcodeWriter.encode(content, barcodeFormat, Size, Size);
			int[] pixels = new int[Size * Size];
			
			for (int y = 0; y < Size; y++) {
				for (int x = 0; x < Size; x++) {
					if (bitMatrix.get(x, y)) {
						// Pixels are stored row-major: the module at x = 2, y = 1 goes to index 1
						// * 600 + 2 = 602. Set modules become opaque black and the rest opaque
						// white.
						pixels[y * Size + x] = 0xff000000;
					} else {
						pixels[y * Size + x] = 0xffffffff;
					}
				}
			}
			
			bitmap = Bitmap.createBitmap(Size, Size, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, Size, 0, 0, Size, Size);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// Returns null if encoding threw a WriterException, so callers must check for null before
		// drawing.
		return bitmap;
	}

	/**
	 * Decode QRString
	 * @param HandleString
	 * @return
	 */
	public static ArrayList<String> ValidQRCode(String HandleString)
	{
		String[] QRPageArr = null;
		String[] QRContentArr = null;
		boolean ValidOK = false;
		ArrayList<String> Result = new ArrayList<String>();
		try
		{
			// The string must be longer than 27 characters: the 26-character prefix plus a page
			// name and query.
			if (HandleString.length() > 27)
			{
				if (HandleString.substring(0, 26).equals("http://qr.example/parking/"))
				{
					// For example, a prefix followed by "page.php?Content=abc" splits into
					// ["page", "?Content=abc"]. Removing "?" and splitting on "=" then yields
					// ["Content", "abc"].
					QRPageArr = HandleString.substring(26).split(".php");
					
					if (QRPageArr.length == 2)
					{
						// Removes every "?" in the query part, not only the leading one.
						QRPageArr[1] = QRPageArr[1].replace("?", "");
						QRContentArr = QRPageArr[1].split("=");
						if (QRContentArr.length == 2)
						{
							if (QRContentArr[0].equals("Content"))
							{
								ValidOK = true;
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ValidOK = false;
			ex.printStackTrace();
		}
		
		// The list always has three entries: "T", page, content on success, or "F", "-1", "-1" on
		// any failure, including exceptions.
		if(ValidOK)
		{
			Result.add("T");
			Result.add(QRPageArr[0]);
			Result.add(QRContentArr[1]);
		}
		else
		{
			Result.add("F");
			Result.add("-1");
			Result.add("-1");
		}
		return Result;
	}

	/**
	 * QRDroid LINK
	 * @param activity
	 */
	public static void qrDroidRequired(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("您尚未下載QRDroid或使用3.5以前的版本,請至Play商店下載最新版QRDroid!")
               .setCancelable(true)
               .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               })
               .setNegativeButton("前往Play商店", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // The store address comes from the R.string.url_market resource.
                	   activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_market))));
                   }
               });
        builder.create().show();
	}
	
	
	/**
	 * SessionTimeOut Show Dialog
	 * @param context
	 */
	public static void SessionTimeOut(final Context context)
	{
		// Session and password are cleared before the dialog shows, so the login state is gone
		// even if the user never taps the button.
		WritePref("Session", "", context);
		WritePref("UserPwd", "", context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("登入過期");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setMessage("您尚未登入或登入資訊已過期,請重新登入!");
		builder.setPositiveButton("確認", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// The dialog can't be cancelled, so this button is the only way to leave it.
				GoToActLogin(context);
			}
		}).show();
	}
	
	/**
	 * Go To Act Login
	 * @param context
	 */
	private static void GoToActLogin(Context context)
	{
		WritePref("Session", "", context);
		WritePref("UserPwd", "", context);
		
		Intent intent = new Intent();
		intent.setClass(context, ActLogin.class);
		// The context must be an Activity: it is cast and finished right after ActLogin starts, so
		// the expired screen is removed from the back stack.
		context.startActivity(intent);
		((Activity)context).finish();
	}
	
	/**
	 * Write Kay/Content
	 * @param Key
	 * @param Content
	 * @param context
	 */
	public static void WritePref(String Key, String Content, Context context)
	{
		// Same file name and mode as the other WritePref overload and GetPreferencesValue; an
		// empty string is how the session code marks a value as cleared.
		SharedPreferences settings = context.getSharedPreferences("Preferences.pref",  Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Key, Content);
		// Commit writes synchronously, so the value can be read back at once by the next call.
		editor.commit();
	}
	
	/**
	 * Write Kay/Content
	 * @param Key
	 * @param Content
	 * @param context
	 */
	public static void WritePref(String Key, boolean Content, Context context)
	{
		SharedPreferences settings = context.getSharedPreferences("Preferences.pref",  Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Key, Content);
		editor.commit();
	}
	
	/**
	 * Calculate two Coordinate dis
	 * @param longitude1
	 * @param latitude1
	 * @param longitude2
	 * @param latitude2
	 * @return
	 */
	public static double CalDistance(double longitude1, double latitude1, double longitude2, double latitude2)
	{ 
	   // Implements the haversine formula: degrees are converted to radians, and the central angle
	   // is scaled by the equatorial radius.
	   double Lat1 = Math.PI * latitude1 / 180.0; 
	   double Lat2 = Math.PI * latitude2 / 180.0;  
	   double dLat = Lat1 - Lat2 ;
	   double dLon = Math.PI * longitude1 / 180.0 - Math.PI * longitude2 / 180.0;  
	   // This computes 2·asin(√(sin²(Δlat/2) + cos lat1·cos lat2·sin²(Δlon/2))). For a 1°
	   // longitude gap on the equator, it gives π/180 rad.
	   double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Lat1) * Math.cos(Lat2) * Math.pow(Math.sin(dLon / 2), 2))) ;
	   distance = distance * 6378137;   //6378137為地球赤道半徑(公尺)
	   // Rounds to four decimal places: π/180 × 6378137 = 111319.49079… becomes 111319.4908
	   // metres.
	   distance = Math.round(distance * 10000) / 10000.0 ;
	   return distance; 
	}
	
	
	/**
	 * Distance Text
	 * @param distance
	 * @return
	 */
	public static String DistanceText(double distance)
	{
		String DisStr = "";
		// Below 1000 m the value is truncated to whole metres, so 999.9 shows as "999m".
		if (distance < 1000)
		{
			DisStr = String.valueOf((int)distance) + "m";
		}
		else
		{
			// At 1000 m and above it shows kilometres with two decimals, so 1500 becomes "1.50km"
			// and exactly 1000 becomes "1.00km".
			DisStr = new DecimalFormat( "#.00" ).format((distance / 1000)) + "km";
		}
		return DisStr;
	}
		
	
	/**
	 * Get Version Info
	 * @param context
	 */
	public static String GetVersionInf(Context context)
	{
		String Version = "";
		try 
		{
			// Looks up this app's own package, so versionName is read from its installed manifest.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
			int myVerCode = packageInfo.versionCode;  
			String myVerName = packageInfo.versionName;
			Version = myVerName;
			System.out.println("[myVerCode]:" + myVerCode + "[myVerName]" + myVerName);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		// Returns an empty string when the package can't be found.
		return Version;
	}
	
	/**
	 * Parallel lists forming a screen-history stack: index i of one list pairs with index i of the
	 * other, and the top is the last entry.
	 */
	public static ArrayList<Class<?>> ActClassList = new ArrayList<Class<?>>();
	public static ArrayList<Bundle> ActBundleList = new ArrayList<Bundle>();
	
	/**
	 * Save Act
	 * @param ActClass
	 * @param ActBundle
	 */
	public static void VisitAct(Class<?> ActClass, Bundle ActBundle)
	{
		// A null bundle becomes an empty one, so every stored entry is non-null and EqualBundles
		// compares like with like.
		if (ActBundle == null)
		{
			ActBundle = new Bundle();
		}
		
		// Reaching ActMain resets the history to a single ActMain entry.
		if (ActClass.getName().equals("com.ie7.e7netparking.ActMain"))
		{
			ActClassList.clear();
			ActClassList.add(ActClass);
			ActBundleList.clear();
			ActBundleList.add(ActBundle);
		}
		else
		{
			int LastIndex = ActClassList.size() - 1;
			int Last2Index = ActClassList.size() - 2;
			// A repeat of the top screen with equal extras leaves the stack unchanged.
			if (LastIndex >= 0 && ActClassList.get(LastIndex).equals(ActClass) && EqualBundles(ActBundleList.get(LastIndex), ActBundle))
			{
				// the same screen made again, as when the phone turns: the stack stays
			}
			else if (Last2Index >= 0)
			{
				Class<?> Last2Act = ActClassList.get(Last2Index);
				Bundle Last2Bundle = ActBundleList.get(Last2Index);
				
				boolean isSameBundle = EqualBundles(Last2Bundle, ActBundle);
				// Returning to the screen just below the top, with the same extras, counts as
				// going back: [ActMain, A, B] plus A becomes [ActMain, A]. Any other screen is
				// pushed, so C gives [ActMain, A, B, C].
				if (Last2Act.equals(ActClass) && isSameBundle)
				{
					ActClassList.remove(LastIndex);
					ActBundleList.remove(LastIndex);
				}
				else
				{
					ActClassList.add(ActClass);
					ActBundleList.add(ActBundle);
				}
			}
			else
			{
				ActClassList.add(ActClass);
				ActBundleList.add(ActBundle);
			}
		}
		
		if (ActClassList.size() > 0)
		{
			if(!ActClassList.get(0).getSimpleName().equals("ActMain"))
			{
				// The bottom class is forced to ActMain, but its bundle is kept. A first visit to
				// X on an empty stack therefore ends as [ActMain] carrying X's bundle.
				ActClassList.set(0, ActMain.class);
			}
		}
		else
		{
			ActClassList.set(0, ActMain.class);
		}

		for(int i=0; i<ActClassList.size(); i++)
		{
			System.out.println("[" + i + "]" + ActClassList.get(i).getSimpleName());
		}
		
		System.out.println("[BundleSize]" + ActBundleList.size());
	}
	
	/**
	 * Get Last Act
	 * @return
	 */
	public static Class<?> GetLastAct()
	{
		// Needs at least one recorded visit, since get(0) on an empty list throws. With a single
		// entry, that entry is returned.
		Class<?> LastClass = ActClassList.get(0);
		
		if (ActClassList.size() > 1)
		{
			LastClass = ActClassList.get(ActClassList.size() - 2);
		}
		
		return LastClass;
	}
	
	/**
	 * Get Last Bundle
	 * @return
	 */
	public static Bundle GetLastBundle()
	{
		// Mirrors GetLastAct so the returned class and bundle come from the same index.
		Bundle LastBundle = ActBundleList.get(0);
		
		if (ActBundleList.size() > 1)
		{
			LastBundle = ActBundleList.get(ActBundleList.size() - 2);
		}
		
		if (LastBundle == null)
		{
			LastBundle = new Bundle();
		}
		
		return LastBundle;
	}
	
	/**
	 * Check two Bundle
	 * @param one
	 * @param two
	 * @return
	 */
	private static boolean EqualBundles(Bundle one, Bundle two) 
	{
	    // Two null bundles are equal; a null and a non-null bundle are not.
	    if( one == null && two != null){
	        System.out.println("[A]");
	        return false;
	    }

	    if( one != null && two == null){
	        System.out.println("[B]");
	        return false;
	    }

	    if( one == null && two == null){
	        System.out.println("[C]");
	        return true;
	    }

	    // Equal sizes let a single pass over one's keys cover both bundles.
	    if(one.size() != two.size()){
	    	return false;
	    }

	    Set<String> setOne = one.keySet();
	    Object valueOne;
	    Object valueTwo;

	    for( String key : setOne ) {
	        valueOne = one.get(key);
	        valueTwo = two.get(key);
	        // Nested bundles that differ fail at once; equal nested ones still go on to the equals
	        // check below.
	        if( valueOne instanceof Bundle && valueTwo instanceof Bundle &&
	           !EqualBundles((Bundle) valueOne, (Bundle) valueTwo)) {
	            return false;
	        }
	        // A null value matches only if the other bundle also holds the key with null, not if
	        // the key is absent.
	        if( valueOne == null ){
	            if(valueTwo == null && two.containsKey(key)){
	               continue;
	            }
	            return false;
	        }
	        else if(!valueOne.equals(valueTwo)){
	            return false;
	        }
	    }

	    return true;
	}
	
	/**
	 * Encrypt QRCode String
	 * @param plainText
	 * @return
	 */
	public static String EncryptAES( String plainText )
    {
		
        String result = null;
        
        try {
        	String ivText = "IV_PLACEHOLDER16";
        	String key = "AES_KEY_PLACEHOLDER_32_BYTES_LEN";
        	
            // Both methods build the same IV and key bytes from UTF-8, so DecryptAES reverses
            // EncryptAES.
            byte[] iv = ivText.getBytes("UTF-8");
            byte[] keyBytes = key.getBytes("UTF-8");
            byte[] text = plainText.getBytes("UTF-8");
            AlgorithmParameterSpec mAlgorithmParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(keyBytes, "AES");
            
            
          // CBC with PKCS5 padding. For example, a 5-byte input pads to one 16-byte block, which
          // Base64 turns into 24 characters plus a line break under DEFAULT.
          Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
          mCipher.init(Cipher.ENCRYPT_MODE , mSecretKeySpec, mAlgorithmParameterSpec);
      result = Base64.encodeToString(mCipher.doFinal(text),
Base64.DEFAULT);
       }
       catch( Exception ex ){

       }
        
        // Any exception is swallowed and leaves result null, so callers must treat null as
        // failure.
        return result;
        
    }
	
	/**
	 * Decrypt QRCode String
	 * @param encryptedText
	 * @return
	 */
	public static String DecryptAES( String encryptedText )
    {
		
        String result = null;
        try {
        	String ivText = "IV_PLACEHOLDER16";
        	String key = "AES_KEY_PLACEHOLDER_32_BYTES_LEN";
        	
            byte[] iv = ivText.getBytes("UTF-8");
            byte[] keyBytes = key.getBytes("UTF-8");
            // Reverses the Base64 step of EncryptAES before decrypting; bad input, a wrong key or
            // bad padding all end in a null return.
            byte[] text = Base64.decode(encryptedText.getBytes("UTF-8"),Base64.DEFAULT);
            AlgorithmParameterSpec mAlgorithmParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(keyBytes, "AES");
          Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
          mCipher.init(Cipher.DECRYPT_MODE , mSecretKeySpec, mAlgorithmParameterSpec);
      result = new String(mCipher.doFinal(text),
"UTF-8");
       }
       catch( Exception ex ){

       }
        
        return result;
        
    }
	
	/**
	 * Check GPS & NetWork Support
	 * @param locationManager
	 * @return true:Support
	 */
	public static boolean CheckLocationAvailable(LocationManager locationManager)
	{
		// True if either the network provider or GPS is enabled; the network provider is checked
		// first.
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * Load By Preferences Key
	 * @param Key
	 * @return
	 */ 
	public String GetPreferencesValue(Context context, String Key)
	{
		SharedPreferences settings = context.getSharedPreferences("Preferences.pref",  android.content.Context.MODE_PRIVATE);
		// A missing key returns an empty string, the same value SessionTimeOut writes to clear
		// Session and UserPwd.
		return settings.getString(Key, "");
	}
	
	/**
	 * 設定亮度 / 0: 恢復系統設定 / 1:高亮度
	 * @param Act
	 * @param SetValue
	 */
	public static void SetBrightness(Activity Act,int SetValue)
	{	
		if(SetValue == 1 || SetValue == 0)
		{
			//使用與系統相同亮度為基準
			float BrightValue = -1;
			// -1 (no override) makes the window follow the system brightness, and 1 is full
			// brightness; values other than 0 or 1 change nothing.
			if(SetValue == 1)
			{
				BrightValue = 1;
			}
			
				//調整APP螢幕亮度
				WindowManager.LayoutParams layoutParams = Act.getWindow().getAttributes();
				// The window's attributes are copied, changed and set back, because editing the
				// returned object alone does not apply to the window.
				layoutParams.screenBrightness = BrightValue; 
				Act.getWindow().setAttributes(layoutParams);
		}
	}
	
	/**
	 * 寫入Log
	 */
	public static void WriteLog(String MainType,String SubType,String Content)
	{		
		try 
		{
			//是否有SdCard存在
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) 
			{ 
				
				//取得SdCard路徑
				File SDCardpath = Environment.getExternalStorageDirectory(); 
		
				//指定檔案位置
				File myDataPath = new File(SDCardpath.getAbsolutePath() + "/ie7/Log/");
				
				//無目錄則新增目錄
			    if(!myDataPath.exists())
			    {
			        // Creates the whole /ie7/Log/ path, including missing parent folders.
			        myDataPath.mkdirs();
			    }
				
			    //設定檔名
			    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
			    // One file per day, named yyyyMMdd.txt; it is opened in append mode below, so
			    // entries from the same day add up.
			    String date = sDateFormat.format(new java.util.Date());
			    
			    //Log檔案
			    FileWriter fw = new FileWriter(myDataPath + "/" + date + ".txt", true);
			    // Each entry is written as "HH:mm:ss.SSS - [MainType][SubType]Content".
			    BufferedWriter bw = new BufferedWriter(fw);
			    
			    SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			    String time = TimeFormat.format(new java.util.Date());
			    
			    //要寫入的內容
			    String WriteStr = time + " - [" + MainType + "][" + SubType + "]" + Content + "\n";
			    
			    //寫入
			    bw.write(WriteStr);
			    // The "\n" in WriteStr plus this newLine leave a blank line after each entry.
			    bw.newLine();
			    bw.close();			  
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

}
