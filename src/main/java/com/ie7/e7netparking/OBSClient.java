/*
 * A background thread that watches a native stream client loaded from the "obsc" library and shows
 * decoded frames in an ImageView of its Activity. connect() starts the native session through
 * obsInit and sets mConnected. frameIn copies each raw frame into a reused RGB_565 Bitmap, posts
 * it to the UI thread and increments mSequence. run() polls obsGetStatus every 50 ms and derives
 * mStatus from the native status, the changes in mSequence and a tick counter. cancel() ends the
 * loop, after which run() calls obsExit, sets ST_EXIT and drops its references to the view and the
 * activity.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class OBSClient extends Thread {
	private static final String TAG = "OBSClient";
	/**
	 * Volatile because cancel() clears it from another thread while run() reads it on every pass
	 * of the loop.
	 */
	private volatile boolean mRunning = false;
	/**
	 * The status derived by run() and returned by getStatus(); it always holds one of the ST_
	 * constants below.
	 */
	private int mStatus;
	/**
	 * Negative constants are failure or end states and non-negative ones are progress states;
	 * run() relies on this split only for mStatus, not for the raw native status.
	 */
	public static final int ST_OBSC_KILLED = -1;
	public static final int ST_CONNECT_FAILED = -2;		// fail to connect after m timeout
	public static final int ST_NO_VALID_DATA = -3;		// no more data after n timeout
	public static final int ST_EXIT = -4;	
	public static final int ST_INIT = 0;
	public static final int ST_READY = 1;
	public static final int ST_CONNECTING = 2;
	public static final int ST_CONNECTED = 3;
	/**
	 * Set by connect() and cleared by disconnect() or by run() when the native status turns
	 * negative; frameIn discards frames while it is false.
	 */
	private boolean mConnected = false;
	private int mOBSCStatus = 0; 
	
	private Activity mParent = null;
	private int mImageId = -1;
	/**
	 * A view id waiting to be applied, with -1 meaning none; frameIn switches to it on the next
	 * frame and allocates a new bitmap.
	 */
	private int mNewImageId = -1;
	private ImageView mImage = null;
	private Bitmap mBitmap = null;
	private Bitmap mBackupImage = null;
	/**
	 * The frame counter; run() treats any change since its last poll as proof that new data
	 * arrived.
	 */
	private int mSequence = 0;
	
	// initialize OBS client
	public OBSClient(Activity act, int ImageId) {
		Log.d(TAG, "Init");
		mParent = act;
		mNewImageId = ImageId;
	}
	
	public native int obsGetStatus();
	public native int obsInit(String ip, int port, long vsId, int streamId, byte[] key);
	public native int obsExit();
	
	static {
		System.loadLibrary("obsc");
	}
	
	/**
	 * Posts the backup bitmap to the view on the UI thread, but only when the activity, the view
	 * and the backup image are all set.
	 */
	private void showBackupImage() {
		// show back-up image
		if(mParent != null && mImage != null && mBackupImage != null) {
			mParent.runOnUiThread(new Runnable() {
				public void run() {					
					mImage.setImageBitmap(mBackupImage);
				}
			});
		}
	}
	
	@Override
	public void run() {
		Log.d(TAG, "thread start...");
		
		mRunning = true;
        int st = ST_INIT;
        // cnt counts 50 ms polls since the last reset, so 100 polls is about 5 s and 200 polls is
        // about 10 s.
        int cnt = 0;
        int last_st = ST_INIT;
        int seq_new = 0;
        int seq_old = 0;
        
		while(mRunning) {
		    try {
	        	st = obsGetStatus();
	        	cnt++;
	        	// The native session is closed only once per connection: mConnected is cleared
	        	// here, so later negative polls skip obsExit.
	        	if(st < 0) {	//disconnected
	        		if(mConnected) {
	        			mStatus = ST_OBSC_KILLED;
	        			obsExit();
	        			mConnected = false;
	        		}	        		
	        	}
	        	else if(st < 2) {	//not connected
	        		// Leaving a negative native status restarts the connect timeout, so time spent
	        		// disconnected does not count toward it.
	        		if(last_st < 0) {
	        			// the thread termination would cause connecting timeout
	        			cnt = 0;	// reset connection timeout counter
	        		}
	        		// check if timeout
	        		if(cnt > 200) {	//10 sec
	        			// cnt keeps rising while the native status stays below 2, so once it
	        			// passes 200 the status remains CONNECT_FAILED until the native status
	        			// changes.
	        			mStatus = ST_CONNECT_FAILED;
	        		} else {
	        			mStatus = ST_CONNECTING;
	        		}
	        	}
	        	else {	// connected to obs
	        		// The first poll in the connected state restarts the counter, and it then
	        		// measures time without frames.
	        		if(last_st < 2) {
	        			cnt = 0;	// reset timeout counter	        			
	        			Log.d(TAG, "Connected");
	        		}	        		
	        		
	        		seq_new = mSequence;
	        		if( seq_new != seq_old ) {	// sequence changed, new frame received
	        			cnt = 0;				// reset timeout counter
	        		    seq_old = seq_new;
	        		    mStatus = ST_CONNECTED;
	        		} else {	// no new data
	        			if(cnt > 100) {	// 5 sec timeout
	        				// While cnt is 100 or less and no frame has arrived, mStatus keeps its
	        				// previous value, such as CONNECTING.
	        				mStatus = ST_NO_VALID_DATA;
	        			}
	        		}
	        	}
	        	
	        	last_st = st;
	        	Thread.sleep(50);
		    } catch(InterruptedException e) {
		        	Log.e(TAG, e.getLocalizedMessage());
            }
		}
		
        // Runs once the loop has ended; ST_EXIT is the last status the thread reports.
        obsExit();
        mConnected = false;
        mStatus = ST_EXIT;
        try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
        // avoid strong reference to prevent memory leak
        mImage = null;
		mParent = null;		
		Log.e(TAG, "Exit");
	}

	/**
	 * Sleeps for one polling period so the loop can notice the cleared flag; it does not wait for
	 * the thread to finish.
	 */
	public void cancel() {
		mRunning = false;
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void obscStatus(int st) {
		Log.d(TAG, "OBSC Status: " + st);
		mOBSCStatus = st;
	}
	
	/**
	 * w and h must be positive, and bb must hold at least w*h*2 bytes, because the bitmap is
	 * RGB_565 and copyPixelsFromBuffer reads raw pixels starting at the rewound position 0.
	 */
	public void frameIn(ByteBuffer bb, int w, int h) {
		if(!mConnected)
			return;
		
		// Applying a pending view change clears mBitmap, so the next step allocates a bitmap at
		// this frame's size.
		if(mNewImageId >= 0) {
		    mImage = null;
		    mImageId = mNewImageId;
		    mNewImageId = -1;
		    mImage = (ImageView)mParent.findViewById(mImageId);
		    mBitmap = null;
		}
		    if(mBitmap == null) {
			    mBitmap = Bitmap.createBitmap(w, h,
					    Bitmap.Config.RGB_565);
		    }
		    
		    // resolution changed, re-allocate bitmap 
		    if(mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
		    	Log.e(TAG, String.format("Resolution changed: %dx%d -> %dx%d",
		    			mBitmap.getWidth(), mBitmap.getHeight(), w, h));
		    	// The view may still be drawing the old bitmap: the UI thread takes it off the view, then recycles it.
		    	final Bitmap old_bitmap = mBitmap;
		    	final ImageView old_image = mImage;
		    	if(mParent != null) {
		    		mParent.runOnUiThread(new Runnable() {
		    			public void run() {
		    				if(old_image != null) old_image.setImageBitmap(null);
		    				old_bitmap.recycle();
		    			}
		    		});
		    	}
		    	mBitmap = null;
		    	
		        // The replacement bitmap is created right away, while the UI thread recycles the
		        // old one later.
		        mBitmap = Bitmap.createBitmap(w, h,
					    Bitmap.Config.RGB_565);
		    }
			
		    ((Buffer) bb).rewind();
		    // Copies the frame bytes directly with no format conversion.
		    mBitmap.copyPixelsFromBuffer(bb);
		    // run() clears mImage when the thread ends, so the queued update keeps its own view.
		    final ImageView image = mImage;
		    if(mParent != null && image != null) {
			    mParent.runOnUiThread(new Runnable() {
				    public void run() {
					    image.setImageBitmap(mBitmap);
				    }
			    });
		    }
		    // Incremented after the frame is queued; the next poll in run() sees the change and
		    // resets the no-data timeout.
		    mSequence++;
	}
	
	/**
	 * Returns true only if no session was active and obsInit returned a value of 0 or more; if a
	 * session is already active, it returns false without calling native code.
	 */
	public boolean connect(String ip, int port, long vs_id, int stream_id, byte[] key) {
		int ret;
		
		if(mConnected == false) {
			Log.d(TAG, "Connect to " + ip + ":" + port + "," + vs_id + "," + stream_id);
			ret = obsInit(ip, port, vs_id, stream_id, key);
			if(ret < 0) {
				mConnected = false;
				return false;
			}
			mConnected = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Calls obsExit whether or not a session is active.
	 */
	public void disconnect() {
		Log.d(TAG, "Disconnect");
		obsExit();
		mConnected = false;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public int getSequence() {
		return mSequence;
	}
	
	/**
	 * The new view id takes effect at the next frameIn, and bmp is kept as the backup image for
	 * showBackupImage.
	 */
	public void setView(int ImageId, Bitmap bmp) {
		mNewImageId = ImageId;
		mBackupImage = bmp;
	}
};
