/*
 * Links this device to one other device over Bluetooth RFCOMM for the remote shutter, moving
 * through states 0 none, 1 listening, 2 connecting and 3 connected. start opens a secure and an
 * insecure listener, and connect dials a chosen device. Whichever side succeeds first calls
 * connected, which tears down every other thread and runs a ConnectedThread that reads and writes
 * length-prefixed frames. Every event reaches the UI only as Handler messages with the codes
 * listed above. The synchronized methods on this object guard mState and the thread fields, and
 * the worker threads take the same lock before touching them.
 */
package jp.co.caldeza.android.angelcameradx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth でもう一台の端末とつなぐクラス (リモートシャッター)
 * 状態: 0 なし, 1 待ち受け, 2 接続中, 3 接続済み
 * 送るデータ: 種類 1 バイト (1 テキスト, 2 JPEG)、長さ 4 バイト、本体
 * Handler へのメッセージ: 1 状態変化, 2 受信, 3 送信, 4 接続した端末名, 5 トースト
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final String NAME_SECURE = "CameraRemoteSecure";
	private static final String NAME_INSECURE = "CameraRemoteInsecure";
	private static final UUID UUID_SECURE = UUID.fromString("28506fdb-6657-4679-ad10-48fb08b8bedc");
	private static final UUID UUID_INSECURE = UUID.fromString("b717024a-2470-4777-8f7a-a11474c153fb");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private final Context mContext;
	private AcceptThread mSecureAcceptThread;
	private AcceptThread mInsecureAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = 0;

	public BluetoothService(Context context, Handler handler) {
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state and arg2 is unused, so the UI can read the state straight
		// from the message.
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	// 待ち受けを始める
	public synchronized void start() {
		// Any outgoing attempt or live link is dropped first, so a lost connection falls back
		// cleanly to listening; listeners that are already running are kept as they are.
		cancelConnect();
		cancelConnected();
		setState(1);
		if (mSecureAcceptThread == null) {
			mSecureAcceptThread = new AcceptThread(true);
			mSecureAcceptThread.start();
		}
		if (mInsecureAcceptThread == null) {
			mInsecureAcceptThread = new AcceptThread(false);
			mInsecureAcceptThread.start();
		}
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// Only a pending outgoing attempt is replaced here; the listeners keep running, so an
		// incoming connection can still win while this one dials.
		if (mState == 2) {
			cancelConnect();
		}
		cancelConnected();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(2);
	}

	/**
	 * Reached from either an accept thread or a connect thread; cancelling all three kinds of
	 * thread leaves at most one live link.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnect();
		cancelConnected();
		// Closing the server sockets makes their blocked accept calls throw, and that ends the
		// AcceptThread loops.
		cancelAccept();
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// State 3 is set last, after message 4 with the device name, so the UI already has the
		// name when it sees the connected state.
		setState(3);
	}

	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		cancelAccept();
		setState(0);
	}

	/**
	 * @param type 1 テキスト, 2 JPEG
	 */
	public void write(byte[] data, byte type) {
		ConnectedThread r;
		// The thread reference is taken under the lock but the write happens outside it, so a long
		// send does not block state changes; outside state 3 the data is dropped without notice.
		synchronized (this) {
			if (mState != 3) {
				return;
			}
			r = mConnectedThread;
		}
		r.write(data, type);
	}

	private void cancelConnect() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnected() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private void cancelAccept() {
		if (mSecureAcceptThread != null) {
			mSecureAcceptThread.cancel();
			mSecureAcceptThread = null;
		}
		if (mInsecureAcceptThread != null) {
			mInsecureAcceptThread.cancel();
			mInsecureAcceptThread = null;
		}
	}

	private void sendToast(int resId) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString(MainActivity.TOAST, mContext.getString(resId));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	// 接続できなかった・切れた時は待ち受けに戻る
	private void connectionFailed(int resId) {
		sendToast(resId);
		start();
	}

	private class AcceptThread extends Thread {
		private BluetoothServerSocket mmServerSocket;

		AcceptThread(boolean secure) {
			try {
				mmServerSocket = secure ? mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, UUID_SECURE)
						: mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, UUID_INSECURE);
			} catch (IOException e) {
				Log.e(TAG, "listen failed", e);
			}
		}

		public void run() {
			// The loop ends once the state reaches 3; if listening failed, mmServerSocket is null
			// and the thread exits at once.
			while (mmServerSocket != null && mState != 3) {
				BluetoothSocket socket;
				try {
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					// accept throws when cancel closes the server socket, and that is how this
					// thread is stopped.
					break;
				}
				synchronized (BluetoothService.this) {
					// Connections are taken while listening or while dialing out; in state 3 a
					// link already exists, so the extra socket is closed.
					if (mState == 1 || mState == 2) {
						connected(socket, socket.getRemoteDevice());
					} else {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		void cancel() {
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
			}
			interrupt();
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;
		private final boolean mmSecure;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mmDevice = device;
			mmSecure = secure;
		}

		public void run() {
			// Discovery is stopped first because an ongoing scan slows RFCOMM connection setup.
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmSecure ? mmDevice.createRfcommSocketToServiceRecord(UUID_SECURE)
						: mmDevice.createInsecureRfcommSocketToServiceRecord(UUID_INSECURE);
				mmSocket.connect();
			} catch (IOException e) {
				// On failure the socket is closed and connectionFailed shows the toast and returns
				// the service to listening.
				cancel();
				connectionFailed(R.string.unable_to_connect);
				return;
			}
			synchronized (BluetoothService.this) {
				// Clearing the field before connected() keeps its cancelConnect call from closing
				// the socket that this thread is about to hand over.
				mConnectThread = null;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private volatile boolean mmCanceled = false;
		private DataInputStream mmIn;
		private DataOutputStream mmOut;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmIn = new DataInputStream(socket.getInputStream());
				mmOut = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				Log.e(TAG, "streams failed", e);
			}
		}

		// 1 件ずつ、長さ分すべて読んでから渡す
		public void run() {
			while (true) {
				try {
					// A frame is one type byte, a 4-byte big-endian length, then the body. For
					// example, text "abc" arrives as 01 00 00 00 03 61 62 63, giving message 2
					// with arg1 3, arg2 1 and the bytes as obj.
					int type = mmIn.readByte();
					int length = mmIn.readInt();
					byte[] buffer = new byte[length];
					mmIn.readFully(buffer);
					mHandler.obtainMessage(2, length, type, buffer).sendToTarget();
				} catch (IOException e) {
					// mmCanceled tells a deliberate close apart from a dropped link, so only an
					// unexpected loss shows a toast and restarts listening.
					if (!mmCanceled) {
						connectionFailed(R.string.connection_lost);
					}
					break;
				}
			}
		}

		void write(byte[] data, byte type) {
			try {
				// Locking the stream keeps a frame's header and body together when two threads
				// write at the same time.
				synchronized (mmOut) {
					mmOut.writeByte(type);
					mmOut.writeInt(data.length);
					mmOut.write(data);
					mmOut.flush();
				}
				// Message 3 echoes the sent bytes to the UI only after the flush has succeeded.
				mHandler.obtainMessage(3, -1, -1, data).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			mmCanceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
