/*
 * Uploads a photo file over FTP, then reports it to a web endpoint with a form POST. It runs as an
 * IntentService, so onHandleIntent executes on a background worker thread. onHandleIntent copies
 * five extras into fields, tries UploadPhoto up to ten times when a network is active, then resets
 * PostCounter and starts the report. The report is a recursive chain: UploadFindCarPhotoPost
 * builds the form, StartUploadCase checks the network and a ping page before posting, and
 * GetUploadResponse parses the JSON reply. Any failure along the way calls UploadFindCarPhotoPost
 * again, and PostCounter ends the chain after ten posts.
 */
package com.ie7.e7netparking;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FTPIntentService extends IntentService {

	/**
	 * Set true only by the FTP listener's completed callback and returned by UploadPhoto, which
	 * resets it before each attempt.
	 */
	private boolean isSuccess = false;
	/**
	 * Report attempts since onHandleIntent reset it to 0; the eleventh call of
	 * UploadFindCarPhotoPost returns without posting.
	 */
	private int PostCounter;
	/**
	 * These values are set once from the intent extras and reused by the FTP upload and by every
	 * re-post, so each retry sends the same data.
	 */
	private String Session;
	private String DeviceID;
	private String LocationPK;
	private String PhotoFilePath;
	private String PhotoFileName;

	
	public FTPIntentService() {
		super("FTPIntentService");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("---Start FTPIntentService---");
		boolean NetworkStatus;
		NetworkStatus = CheckNetworkState();

		// The intent must carry an extras bundle; a missing key leaves its field null.
		Bundle data = intent.getExtras();
		Session = data.getString("Session");

		DeviceID = data.getString("DeviceID");
		LocationPK = data.getString("LocationPK");
		PhotoFilePath = data.getString("PhotoFilePath");
		PhotoFileName = data.getString("PhotoFileName");

		int Counter;
		// With no active network the upload is skipped, but the report below is still attempted.
		if (NetworkStatus) {
			boolean isUpload=false;
			Counter = 0;
			// Counter reaches 10 after the tenth try and ends the loop. A failed try waits 100 ms,
			// and an exception is swallowed so the loop goes on.
			do {
				Counter += 1;
				try {
					isUpload=UploadPhoto(PhotoFilePath, PhotoFileName);
					if (isUpload == false) {
						Thread.sleep(100);
					}
				} catch (Exception e) {
				}
			} while (isUpload==false && Counter < 10);
		}
		// The report is sent whether or not the upload succeeded; the reset gives this intent its
		// own budget of ten posts.
		PostCounter = 0;
		UploadFindCarPhotoPost();
	}

	private void UploadFindCarPhotoPost() {
		PostCounter += 1;
		if (PostCounter > 10) {
			return;
		}
		// PostKey and PostData are parallel lists paired by index in StartUploadCase, so each key
		// and its value must sit at the same position.
		ArrayList<String> PostKey = new ArrayList<String>();
		ArrayList<String> PostData = new ArrayList<String>();
		PostKey.add("DeviceType");
		PostKey.add("Session");
		PostKey.add("DeviceID");
		PostKey.add("LocationPK");
		PostKey.add("PhotoFilePath");
		PostKey.add("PhotoFileName");

		PostData.add("1");
		PostData.add(Session);
		PostData.add(DeviceID);
		PostData.add(LocationPK);
		PostData.add(PhotoFilePath);
		PostData.add(PhotoFileName);

		StartUploadCase("UserAddFindCarPhoto", PostKey, PostData);
	}

	/**
	 * Only the "PostOK" flag hands the body to GetUploadResponse. Every other flag (network, ping,
	 * status or exception failure) starts a fresh attempt through UploadFindCarPhotoPost.
	 */
	private void StartUploadCase(String Page, ArrayList<String> PostKey,
			ArrayList<String> PostData) {

		boolean NetworkStatus;
		String ResultFlag = "";
		String url;
		String responseStr = "";

		// ckeck network status
		NetworkStatus = CheckNetworkState();
		HttpPost request;
		String PingPage;
		boolean PingOK;
		if (NetworkStatus) {
			// check server status
			PingPage = "http://app.service.example/app/PingPage.php";
			// Passing 10 gives connect and read timeouts of 15000 ms each.
			PingOK = CheckIfURLExists(PingPage, 10);

			System.out.println("PingStatus:" + PingOK);
			if (PingOK) {

				url = "http://app.service.example/app/" + Page + ".php";
				System.out.println("Post url:" + url);
				request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The loop runs over PostKey's size, so PostData needs at least as many entries.
				for (int i = 0; i < PostKey.size(); i++) {
					System.out.println("Post:" + PostKey.get(i));
					params.add(new BasicNameValuePair(PostKey.get(i), PostData
							.get(i)));
				}
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

					HttpResponse response = httpclient.execute(request);
					System.out.println("HTTP Code:"
							+ response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						ResultFlag = "PostOK";
						responseStr = EntityUtils.toString(response.getEntity());
						System.out.println(responseStr);
					} else {
						ResultFlag = "StatusCode<>200";
						System.out.println("Error statuscode:"
								+ response.getStatusLine().getStatusCode());
					}
				} catch (Exception e) {
					ResultFlag = "HttpException";
					System.out.println("HTTP exception!");
					e.printStackTrace();
				} finally {
					// Runs on success and failure alike, so this call's connections are released
					// before any recursive retry opens new ones.
					httpclient.getConnectionManager().shutdown();
				}
			} else {
				ResultFlag = "PingPageFailed";
				System.out.println("Ping failed");
			}
		} else {
			ResultFlag = "NetworkProblem";
		}

		if (ResultFlag.equals("PostOK")) {
			GetUploadResponse(responseStr);
		} else {
			// if any error occurs, then re-post...
			UploadFindCarPhotoPost();
		}
	}

	/**
	 * A reply counts as done only when SessionFlag is "T" and StatusCode is 1. A missing key reads
	 * as "" or 0 through the opt getters and so re-posts, as does a body that is not a JSON
	 * object.
	 */
	private void GetUploadResponse(String Message) {
		try {
			JSONObject Object = new JSONObject(Message);
			String SessionFlag = Object.optString("SessionFlag");
			int StatusCode = Object.optInt("StatusCode");
			if (SessionFlag.equals("T")) {
				if (StatusCode != 1) {
					UploadFindCarPhotoPost();
				}
			} else {
				UploadFindCarPhotoPost();
			}
		} catch (Exception e) {
			UploadFindCarPhotoPost();
			e.printStackTrace();
		}
	}

	/**
	 * Joins FilePath and FileName with no separator, so FilePath must end with one. Returns true
	 * only if the completed callback fired during upload.
	 */
	private boolean UploadPhoto(String FilePath, String FileName) {
		FTPClient client = new FTPClient();
		isSuccess = false;
		try {
			client.connect("app.service.example");
			if (client.isConnected()) {
				client.login("FTP_USER", "FTP_PASSWORD");
				if (client.isAuthenticated()) {
					File PhotoPath = new File(FilePath + FileName);
					client.upload(PhotoPath, new FTPDataTransferListener() {
						public void started() {
							System.out.println("[FTP started]");
						}

						public void transferred(int length) {

						}

						public void completed() {
							System.out.println("[FTP completed]");
							isSuccess = true;
						}

						public void aborted() {

						}

						public void failed() {
							System.out.println("[FTP failed]");
						}
					});
				}
				client.disconnect(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				client.disconnect(false);
			} catch (Exception e1) {
			}
		}
		return isSuccess;
	}

	private static void GenerateNotification(Context context, String message) {
		// an icon to appear in the status bar
		int icon = R.drawable.ic_launcher;

		// get Notification Controller
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// create a notification
		Notification notification = new Notification(icon, message, when);

		// define the notification's message and Intent
		String title = context.getString(R.string.app_name);
		Functions fun = new Functions();
		String Session = fun.GetPreferencesValue(context, "Session");
		String UserPwd = fun.GetPreferencesValue(context, "UserPwd");
		Intent notificationIntent;
		Bundle bundle = new Bundle();
		Class<?> cls;
		if (Session.equals("") || UserPwd.equals("")) {
			cls = ActLogin.class;
		} else {
			cls = ActFindCarPhoto.class;
		}
		notificationIntent = new Intent(context, cls);
		notificationIntent.putExtras(bundle);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Pending Intent is when you will be redirected to:
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		// Billboard Notification Effects:
		notification.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND; // add sound
		notification.defaults |= Notification.DEFAULT_VIBRATE; // vibrate
		notificationManager.notify(0, notification);

	}

	/**
	 * Returns true only when the URL answers HTTP 200; any other code, a timeout or an exception
	 * gives false, and an opened connection is always disconnected.
	 */
	private boolean CheckIfURLExists(String host, int seconds) {
		// timeouts are 1.5 times the given seconds, in milliseconds
		try {
			URL url = new URL(host);
			HttpURLConnection httpUrlConn;
			httpUrlConn = (HttpURLConnection) url.openConnection();
			try {
				httpUrlConn.setConnectTimeout(1500 * seconds);
				httpUrlConn.setReadTimeout(1500 * seconds);
				if (httpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return true;
				} else {
					return false;
				}
			} finally {
				httpUrlConn.disconnect();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True only when an active network exists and reports itself available; both a null active
	 * network and an unavailable one give false.
	 */
	private boolean CheckNetworkState() {
		boolean NetworkFlag = false;
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

		if (mNetworkInfo != null) {
			if (mNetworkInfo.isAvailable()) {
				System.out.println("Network OK");
				NetworkFlag = true;
			} else {
				System.out.println("Not Available");
			}
		} else {
			System.out.println("Network not connected");
		}
		return NetworkFlag;
	}
}
