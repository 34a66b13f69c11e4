/*
 * Receives push messages from the GCM library and turns each one into a status-bar notification, a
 * local broadcast, or both, choosing by the "MsgType" extra and using "MsgContent" as the payload.
 * The notification builders follow one pattern: two saved preferences ("Session" and "UserPwd")
 * are read through Functions, and if either is empty the tap opens ActLogin; otherwise it opens
 * the screen for that message. Every notification is posted with id 0, so a new one replaces the
 * one before it. Broadcasts for Mye7Update and PhotoFindCar go out only when GetCurrentActivity
 * reports that the matching screen is on top.
 */
package com.ie7.e7netparking;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The string given to the base constructor is the sender id that the GCM library uses when
        // it registers this device.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        // The app server is told to drop the id only when GCMRegistrar has recorded a successful
        // server registration; otherwise the callback is just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
        	GCMServerUtilities.unregister(context, registrationId);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");
        
        // A message that lacks either extra is dropped by the null check below, so no notification
        // or broadcast results.
        String MsgType = intent.getExtras().getString("MsgType");
    	String MsgContent = intent.getExtras().getString("MsgContent");
    	System.out.println("[GCM]MsgType:" + MsgType + ";MsgContent:" + MsgContent);
        
        if(MsgContent != null && MsgType != null) {
			if (MsgType.equals("Msg")) {
				generateNotification(context, MsgContent);
			} else if (MsgType.equals("Coupon") || MsgType.equals("OrderStatus")) {

			} else if (MsgType.equals("SpotReserve")) {
				RecvSpotReserve(context, MsgContent);
			} else if (MsgType.equals("Mye7Update")) {
				// The comparison uses the short class name without its leading dot, so a top
				// activity ".ActMye7" matches "ActMye7"; this message type never produces a
				// notification.
				if (GetCurrentActivity().equals("ActMye7")) {
					Intent in = new Intent();
            		in.setAction("com.e7net.action.RECEIVE_MYE7UPDATE");
            		sendBroadcast(in);
				}
			} else if (MsgType.equals("ParkingNotification")) {
				RecvParkingNotification(context, MsgContent);
			} else if (MsgType.equals("PhotoFindCar")) {
				//該來拍照找車的畫面才會收這個訊息，畫面在背景時收到要自動更新
				if (GetCurrentActivity().equals("ActFindCarPhoto")) {
					Intent in = new Intent();
            		in.setAction("com.e7net.action.RECEIVE_FINDCARPHOTO");
            		sendBroadcast(in);
				}
				// The notification is issued whichever screen is on top; only the refresh
				// broadcast above depends on the top activity.
				RecvPhotoFindCar(context, MsgContent);	
			} else if (MsgType.equals("Pickup")) {
				generateNotification(context, MsgContent);
			}
		}
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    public void onError(Context context, String errorId) {
        System.out.println("Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        System.out.println("Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String message) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message text serves as the ticker and also, below, as the notification body.
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        
        // Login state comes from two saved preferences; an empty string in either one counts as
        // logged out.
        Functions fun = new Functions();
        String Session = fun.GetPreferencesValue(context, "Session");
		String UserPwd = fun.GetPreferencesValue(context, "UserPwd");
		Class<?> cls;
		Bundle bundle = new Bundle();
		if(Session.equals("") || UserPwd.equals("")) {
			//未登入，去登入
			cls = ActLogin.class;
		}
		else {
			cls = ActMye7.class;
			// Only the logged-in route carries extras, StartPage=MessageCenter; the login route
			// gets an empty bundle.
			bundle.putString("StartPage", "MessageCenter");
		}
        Intent notificationIntent = new Intent(context, cls);
        notificationIntent.putExtras(bundle);
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task,
        // so the tap returns to that instance instead of stacking a new one on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and no update flag, Android matches an existing PendingIntent for
        // the same target without comparing extras, so the one already pending for that target is
        // reused.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, intent);
        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Play default notification sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // All builders in this class post with id 0, so a spot-reserve, parking or photo
        // notification replaces whichever of them came before.
        notificationManager.notify(0, notification);        

    }
    
    /**
     * Opens ActSpotReserve with no login check, and the ticker is a fixed text; MsgContent appears
     * only in the notification body.
     */
    private void RecvSpotReserve(Context context, String MsgContent) {
    	int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, "點擊查看車位預約訊息", when);
		String title = context.getString(R.string.app_name);		
		Intent notificationIntent = new Intent(context, ActSpotReserve.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, title, MsgContent, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Play default notification sound      
        notification.defaults |= Notification.DEFAULT_SOUND;        
        // Vibrate if vibrate is enabled
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(0, notification);
    }
    
    /**
     * Queries only the single most recent running task and returns its top activity's short class
     * name without the first character: ".ActFindCarPhoto" becomes "ActFindCarPhoto".
     */
    public String GetCurrentActivity() {
    	ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
    	return componentInfo.getShortClassName().substring(1);
    }
    
    /**
     * Routes the same way as generateNotification (login screen, or ActMye7 opening on the message
     * center) and shows the received text as both ticker and body.
     */
    private void RecvParkingNotification(Context context, String message) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        
        Functions fun = new Functions();
        String Session = fun.GetPreferencesValue(context, "Session");
		String UserPwd = fun.GetPreferencesValue(context, "UserPwd");
		Class<?> cls;
		Bundle bundle = new Bundle();
		if(Session.equals("") || UserPwd.equals("")) {
			//未登入，去登入
			cls = ActLogin.class;
		}
		else {
			cls = ActMye7.class;
			bundle.putString("StartPage", "MessageCenter");
		}
        Intent notificationIntent = new Intent(context, cls);
        notificationIntent.putExtras(bundle);
        notificationIntent.putExtras(bundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, intent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Play default notification sound
        notification.defaults |= Notification.DEFAULT_SOUND;
        
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(0, notification);        

    }
    
    /**
     * The received content is not shown; a fixed prompt is used as both ticker and body, and
     * logged-in users are sent to ActFindCarPhoto.
     */
    private void RecvPhotoFindCar(Context context, String Msg) {
    	String message = "點擊查看拍照尋車辨識結果!";
     	
    	int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        
        Functions fun = new Functions();
        String Session = fun.GetPreferencesValue(context, "Session");
		String UserPwd = fun.GetPreferencesValue(context, "UserPwd");
		// The "HasNewPhotoFindCar" flag is written before the notification is posted, so it is set
		// even if the user never taps the notification.
		Functions.WritePref("HasNewPhotoFindCar", "T", this);
		Class<?> cls;
		Bundle bundle = new Bundle();
		if(Session.equals("") || UserPwd.equals("")) {
			//未登入，去登入
			cls = ActLogin.class;		
		}
		else {
			cls = ActFindCarPhoto.class;
		}
      // set intent so it does not start a new activity
      Intent notificationIntent = new Intent(context, cls);
      notificationIntent.putExtras(bundle);
      // SINGLE_TOP together with CLEAR_TOP hands the intent to an existing ActFindCarPhoto instead
      // of recreating that screen.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                      Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent intent =
              PendingIntent.getActivity(context, 0, notificationIntent, 0);
      notification.setLatestEventInfo(context, title, message, intent);
      notification.flags |= Notification.FLAG_AUTO_CANCEL;

      // Play default notification sound
      notification.defaults |= Notification.DEFAULT_SOUND;
      
      notification.defaults |= Notification.DEFAULT_VIBRATE;
      notificationManager.notify(0, notification);  
    }
}
