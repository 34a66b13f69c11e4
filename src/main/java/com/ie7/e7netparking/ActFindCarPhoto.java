/*
 * Runs a camera screen where the user first picks a parking lot from a list kept in preferences,
 * then takes a picture whose JPEG bytes are written to a timestamped file and handed, with
 * session, device ID and lot key, to an upload service. The camera is opened in onResume and
 * released in onPause, and the preview surface's callback re-binds it to the holder whenever the
 * surface gets a size. A receiver registered in onCreate and removed in onDestroy, together with a
 * check on every onResume, watches a preference flag and, once it is set, clears it and leaves for
 * the result screen.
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
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 拍照尋車: the camera preview lies under PhotoViewDrawer's red frame. The photo of the spot is
 * saved under /ie7/Pic/ and handed to FTPIntentService with the chosen parking lot. When the
 * result is pushed (pref HasNewPhotoFindCar "T"), the screen goes on to ActFindCar.
 */
public class ActFindCarPhoto extends Activity {
	private SurfaceView surface_Camera;
	private PhotoViewDrawer view_PhotoDrawer;
	private Button btn_Location;
	/**
	 * Opened in onResume and set to null in onPause, so it is only usable while the activity is in
	 * the foreground.
	 */
	private Camera camera;
	private String Session, DeviceID;
	/**
	 * Key of the lot picked in onSelectLocation; while it is still null, onTakePhoto refuses to
	 * shoot.
	 */
	private String LocationPK;
	/**
	 * Parallel lists filled in onCreate: index i of LocationPKList and LocationNameList describe
	 * the same lot, and the dialog's item position indexes both.
	 */
	private ArrayList<String> LocationPKList = new ArrayList<String>();
	private ArrayList<String> LocationNameList = new ArrayList<String>();
	private FindCarPhotoReceiver receiver;
	/**
	 * Shown while a picture is being taken and closed at the end of the picture callback.
	 */
	ProgressDialog LoadingDialog;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_find_car_photo);
		/*----------------register--------------------*/
		IntentFilter filter = new IntentFilter("com.e7net.action.RECEIVE_FINDCARPHOTO");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new FindCarPhotoReceiver();
		// From API 33 the receiver is registered as not exported; older versions instead require
		// senders to hold the app's message permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter, Functions.MessagePermission, null);

		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		Session = Pref.getString("Session", "");
		DeviceID = Pref.getString("DeviceID", "");
		//停車場列表: "LocationPK,LocationName,Longitude,Latitude,Addr;..." (ActLoading)
		String LocationListStr = Pref.getString("PhotoFindCarLocationList", "");
		// An empty preference leaves both lists empty, so the lot dialog then shows no items.
		if (LocationListStr.length() > 0) {
			String[] LocationArr = LocationListStr.split(";");
			for (int i = 0; i < LocationArr.length; i++) {
				// Only the first two comma fields of each entry are kept; for example "12,North
				// Lot,121.5,25.0,Addr" adds "12" to the keys and "North Lot" to the names.
				String[] Location = LocationArr[i].split(",");
				LocationPKList.add(Location[0]);
				LocationNameList.add(Location[1]);
			}
		}

		Bundle bundle = getIntent().getExtras();
		Functions.VisitAct(this.getClass(), bundle);

		FindView();
		SurfaceHolder holder = surface_Camera.getHolder();
		// The push-buffer type is what the old Camera preview needed on early Android versions;
		// later versions set it themselves and ignore this call.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(CameraCallback);
		view_PhotoDrawer.getHolder().addCallback(DrawerCallback);
	}

	private void FindView() {
		surface_Camera = (SurfaceView) findViewById(R.id.surface_Camera);
		view_PhotoDrawer = (PhotoViewDrawer) findViewById(R.id.view_PhotoDrawer);
		btn_Location = (Button) findViewById(R.id.btn_Location);
	}

	private SurfaceHolder.Callback CameraCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		}

		// Runs once the surface has a size and again on each size change; stopping first lets the
		// preview be re-bound to the current holder, and the display is rotated by 90 degrees. Any
		// failure is only printed, leaving the preview stopped.
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			try {
				camera.stopPreview();
				camera.setPreviewDisplay(holder);
				camera.setDisplayOrientation(90);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	// Added after PhotoViewDrawer's own callback, which has set its size by then.
	private SurfaceHolder.Callback DrawerCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			view_PhotoDrawer.DrawMark();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * Builds the items from LocationNameList each time, so the order matches LocationPKList and
	 * the clicked position picks the right key.
	 */
	public void onSelectLocation(View v) {
		String[] LocationNameArr = new String[LocationNameList.size()];
		LocationNameList.toArray(LocationNameArr);
		new AlertDialog.Builder(this)
		.setTitle("請選擇停車場")
		.setIcon(R.drawable.icon_parking)
		.setItems(LocationNameArr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LocationPK = LocationPKList.get(which);
				btn_Location.setText(LocationNameList.get(which));
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * Needs a chosen lot; the progress dialog stays up until PictureCallback runs, which closes it
	 * whether or not saving succeeded.
	 */
	public void onTakePhoto(View v) {
		if (LocationPK == null) {
			Toast.makeText(getApplicationContext(), "請先選擇停車場!", Toast.LENGTH_LONG).show();
			return;
		}
		LoadingDialog = ProgressDialog.show(this, "", "請稍後..", true);
		// Only the JPEG callback is given, so shutter and raw data are not handled.
		camera.takePicture(null, null, PictureCallback);
	}

	private Camera.PictureCallback PictureCallback = new Camera.PictureCallback() {
		// Writes the JPEG into the Pic folder under external storage, creating it if needed, with
		// a name of the form FindCar_yyyyMMddHHmmss.jpg built from the current time.
		public void onPictureTaken(byte[] data, Camera PhotoCamera) {
			File SDCardpath = Environment.getExternalStorageDirectory();
			String PhotoFilePath = SDCardpath.getAbsolutePath() + "/ie7/Pic/";
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String PhotoFileName = "FindCar_" + sDateFormat.format(new java.util.Date()) + ".jpg";
			try {
				File myDataPath = new File(PhotoFilePath);
				if (!myDataPath.exists()) {
					myDataPath.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(PhotoFilePath + PhotoFileName);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try {
					bos.write(data);
					bos.flush();
				} finally {
					bos.close();
				}
				// The upload starts only after the file has been written and closed; a write
				// failure jumps to the catch and no upload is started.
				UploadPhoto(PhotoFilePath, PhotoFileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DismissLoadingDialog();
			// The preview stops after takePicture, so it is restarted here to allow another shot.
			camera.startPreview();
		}
	};

	/**
	 * Passes everything the service needs as extras, then tells the user that the result will be
	 * announced later.
	 */
	private void UploadPhoto(String PhotoFilePath, String PhotoFileName) {
		Intent intent = new Intent(this, FTPIntentService.class);
		intent.putExtra("Session", Session);
		intent.putExtra("DeviceID", DeviceID);
		intent.putExtra("LocationPK", LocationPK);
		intent.putExtra("PhotoFilePath", PhotoFilePath);
		intent.putExtra("PhotoFileName", PhotoFileName);
		startService(intent);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("拍照尋車");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("照片已送出,辨識完成後將通知您!");
		builder.setPositiveButton("確認", null).show();
	}

	/**
	 * Resets the flag to F before leaving, so one result opens ActFindCar only once even though
	 * both onResume and the receiver call this.
	 */
	private void CheckNewPhotoFindCar() {
		SharedPreferences Pref = getSharedPreferences("Preferences.pref", MODE_PRIVATE);
		if (Pref.getString("HasNewPhotoFindCar", "").equals("T")) {
			Functions.WritePref("HasNewPhotoFindCar", "F", this);
			GoToActFindCar();
		}
	}

	/**
	 * finish() closes this screen, which also releases the camera through onPause.
	 */
	private void GoToActFindCar() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("ShowPicContent", "FindCar");
		intent.putExtras(bundle);
		intent.setClass(this, ActFindCar.class);
		startActivity(intent);
		finish();
	}

	public class FindCarPhotoReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			System.out.println("Recv:com.e7net.action.RECEIVE_FINDCARPHOTO");
			CheckNewPhotoFindCar();
		}
	}

	private void DismissLoadingDialog() {
		if (LoadingDialog != null && LoadingDialog.isShowing()) {
			LoadingDialog.dismiss();
		}
	}

	public void onBack(View v) {
		onBackPressed();
	}

	/**
	 * Goes to whatever screen and extras Functions reports as the last one instead of the normal
	 * back-stack step, then finishes.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, Functions.GetLastAct());
		Bundle bundle = Functions.GetLastBundle();
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		System.out.println("[onResume]");
		// Camera.open() takes the first back-facing camera; it is reopened on every resume because
		// onPause releases it.
		camera = Camera.open();
		CheckNewPhotoFindCar();
	}

	@Override
	public synchronized void onPause() {
		System.out.println("[onPause]");
		super.onPause();
		// Releasing here lets other apps use the camera; the null marks it closed until the next
		// onResume.
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		System.gc();
	}
}
