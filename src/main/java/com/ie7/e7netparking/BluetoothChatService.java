/*
 * Keeps at most one connecting thread and one reading thread, and reports state changes, received
 * and sent bytes and toasts to the Handler as messages. connect cancels any threads and starts
 * ConnectThread; on success that thread calls connected, which swaps in a ConnectedThread, reports
 * the device name and moves to STATE_CONNECTED. Methods touching the thread fields or mState lock
 * this object, and each thread checks that it is still the current one before reporting, so a
 * superseded attempt stays silent. stop cancels both threads and returns to STATE_NONE.
 */
package com.ie7.e7netparking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial-port (RFCOMM) client link to the gate's Bluetooth module. One thread makes the connection,
 * another reads from it; every event goes to the Handler with ActSpotReserve's MESSAGE_* codes.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		Log.d(TAG, "setState " + mState + " -> " + state);
		mState = state;
		// arg1 carries the new state; arg2 is unused.
		mHandler.obtainMessage(ActSpotReserve.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// Closing the old sockets first keeps a single link at a time.
		CancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Cleared before CancelThreads so the connect thread calling this does not close its own,
		// now connected, socket.
		mConnectThread = null;
		CancelThreads();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(ActSpotReserve.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(ActSpotReserve.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		CancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * Sends the bytes if connected; otherwise nothing happens.
	 */
	public void write(byte[] out) {
		// The thread is picked under the lock but written to outside it, so a slow write does not
		// hold up the synchronized state calls.
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void CancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void SendToast(String text) {
		Message msg = mHandler.obtainMessage(ActSpotReserve.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(ActSpotReserve.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void connectionFailed() {
		SendToast("無法連結裝置");
		setState(STATE_NONE);
	}

	private void connectionLost() {
		SendToast("裝置連結中斷");
		setState(STATE_NONE);
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				if (secure) {
					tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
			} catch (IOException e) {
				Log.e(TAG, "create socket failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			setName("ConnectThread");
			// A running device scan slows down a connection, so it is stopped first.
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (Exception e) {
				Log.e(TAG, "connect failed", e);
				try {
					if (mmSocket != null) mmSocket.close();
				} catch (IOException e2) {
				}
				// A thread replaced by a newer connect or by stop returns without a toast or state
				// change.
				synchronized (BluetoothChatService.this) {
					if (mConnectThread != this) return;
					mConnectThread = null;
				}
				connectionFailed();
				return;
			}
			synchronized (BluetoothChatService.this) {
				// If connect or stop replaced this thread after the socket opened, the socket is
				// closed instead of used.
				if (mConnectThread != this) {
					cancel();
					return;
				}
				connected(mmSocket, mmDevice);
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private volatile boolean mmCanceled = false;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "sockets not created", e);
			}
		}

		public void run() {
			setName("ConnectedThread");
			byte[] buffer = new byte[1024];
			int bytes;
			// read blocks until data arrives; each chunk is copied into its own array so the
			// Handler gets bytes the next read cannot overwrite.
			while (true) {
				try {
					bytes = mmInStream.read(buffer);
					if (bytes < 0) throw new IOException("end of stream");
					byte[] data = new byte[bytes];
					System.arraycopy(buffer, 0, data, 0, bytes);
					mHandler.obtainMessage(ActSpotReserve.MESSAGE_READ, bytes, -1, data).sendToTarget();
				} catch (Exception e) {
					// A read failure after cancel() comes from closing the socket, so only an
					// unexpected end reports the lost link.
					if (!mmCanceled) connectionLost();
					break;
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
				// The bytes are reported only after they were written and flushed.
				mHandler.obtainMessage(ActSpotReserve.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		public void cancel() {
			// The flag is set before closing, so the reading thread sees it when its blocked read
			// fails.
			mmCanceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
