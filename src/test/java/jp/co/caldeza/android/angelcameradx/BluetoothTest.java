/*
 * Runs the two-phone remote shutter over a Robolectric Bluetooth socket, with the test playing the
 * other phone. It writes frames into the socket's input feeder and reads this phone's frames from
 * its output sink on a background thread. Each frame is one type byte, a four-byte length and the
 * data; type 1 carries the "takepicture" request and type 2 a JPEG. The main test enables
 * Bluetooth, picks the bonded device, checks both shutter directions and a broken picture, then
 * closes the stream to check recovery.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothTest extends CameraTestCase {
	/**
	 * Frames are stored flattened: each adds a one-byte array holding the type, then the data
	 * array. Reading one frame therefore takes two calls to next().
	 */
	private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

	/** The other phone reads what this one sends: type, then the data. */
	private void listen(final DataInputStream in) {
		// Loops until a read throws IOException. The exception is swallowed, so the thread simply
		// ends.
		new Thread(() -> {
			try {
				while (true) {
					byte type = in.readByte();
					// readInt reads big-endian, matching writeInt in send. A length of 11 reads
					// exactly the 11 bytes of "takepicture".
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					received.add(new byte[] { type });
					received.add(data);
				}
			} catch (IOException e) {
			}
		}).start();
	}

	private byte[] next() throws InterruptedException {
		// Waits up to 8 seconds while running the main looper. poll returns null if nothing
		// arrived by then.
		waitFor(() -> !received.isEmpty(), 8000);
		return received.poll();
	}

	/**
	 * Writes the same layout listen reads. flush makes the bytes available to this phone's reader
	 * at once.
	 */
	private static void send(DataOutputStream out, int type, byte[] data) throws IOException {
		out.writeByte(type);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	@Test
	public void remoteShutterWorksBothWays() throws Exception {
		// Anti-vibration is off so that a shot does not wait for steady sensor readings.
		prefs().edit().putBoolean(MainActivity.PREFERENCE_KEY_ANTIVIBRATION, false).commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(phone).setName("Phone B");
		// The single bonded device is the only entry in the device list, which is why item 0 is
		// clicked later.
		shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
		start();
		assertEquals(R.drawable.bt_bluetooth_off, imageOf(R.id.setting_preference));

		// With Bluetooth off, the first click asks for it to be enabled. The result is delivered
		// by hand after setEnabled(true), so the activity sees an enabled adapter.
		click(R.id.setting_preference);
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals(R.drawable.bt_bluetooth_on, imageOf(R.id.setting_preference));
		// listening for the other phone
		assertEquals(1, ReflectionHelpers.<BluetoothService>getField(activity, "mService").getState());

		// Once Bluetooth is on, the same button starts DeviceListActivity for a result.
		click(R.id.setting_preference);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf((ListView) shadowOf(list).getContentView()).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent chosen = shadowOf(list).getResultIntent();
		assertEquals("00:11:22:33:44:55", chosen.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, chosen);

		BluetoothService service = ReflectionHelpers.getField(activity, "mService");
		// Both conditions are awaited: the service reaching state 3 and the shutter showing
		// shutter_remote. waitFor runs the main looper between checks.
		waitFor(() -> service.getState() == 3 && imageOf(R.id.shutterbutton1) == R.drawable.shutter_remote, 5000);
		assertEquals(R.drawable.shutter_remote, imageOf(R.id.shutterbutton1));
		assertEquals(R.drawable.bt_bluetooth_con, imageOf(R.id.setting_preference));
		// The socket is reached through the private fields mConnectedThread and mmSocket, so these
		// names must match the service's code.
		BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mConnectedThread"),
				"mmSocket");
		// Bytes written to the feeder are what this phone reads from the socket; the sink collects
		// what this phone writes.
		DataOutputStream toUs = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		listen(new DataInputStream(shadowOf(socket).getOutputStreamSink()));

		// the other phone's shutter: this one shoots and sends its JPEG back
		send(toUs, 1, "takepicture".getBytes());
		// The reply is a type-2 frame whose data must equal the file this phone has just saved.
		assertArrayEquals(new byte[] { 2 }, next());
		byte[] jpeg = next();
		assertArrayEquals(Files.readAllBytes(savedFiles()[0].toPath()), jpeg);
		idle(400);

		// this phone's shutter asks the other to shoot; its JPEG arrives and is saved here
		click(R.id.shutterbutton1);
		assertArrayEquals(new byte[] { 1 }, next());
		assertEquals("takepicture", new String(next()));
		// Flipping one bit in the middle byte makes the data differ from this phone's own picture.
		// For a 10000-byte JPEG, byte 5000 changes, so the comparison proves the saved file holds
		// the received bytes.
		byte[] theirs = Arrays.copyOf(jpeg, jpeg.length);
		theirs[theirs.length / 2] ^= 1;
		send(toUs, 2, theirs);
		waitFor(() -> savedFiles().length == 2, 5000);
		// Of the two files, the one whose name compares greater is taken as the received picture.
		File saved = savedFiles()[0].getName().compareTo(savedFiles()[1].getName()) > 0 ? savedFiles()[0]
				: savedFiles()[1];
		assertArrayEquals(theirs, Files.readAllBytes(saved.toPath()));
		idle(400);
		assertEquals(R.drawable.shutter_remote, imageOf(R.id.shutterbutton1));

		// a picture that arrives broken is kept, though no thumbnail can be made of it
		click(R.id.shutterbutton1);
		next();
		next();
		// Twenty bytes cannot be decoded as an image, yet a third file must still appear and the
		// shutter must stay in remote mode.
		send(toUs, 2, Arrays.copyOf(jpeg, 20));
		waitFor(() -> savedFiles().length == 3, 5000);
		idle(400);
		assertEquals(3, savedFiles().length);
		assertEquals(R.drawable.shutter_remote, imageOf(R.id.shutterbutton1));

		// the link is lost: back to listening, buttons restored
		toUs.close();
		// Closing the feeder ends this phone's reading. The service must go back to state 1, and
		// the in-app toast must show connection_lost.
		waitFor(() -> service.getState() == 1, 5000);
		idle(0);
		assertEquals(context().getString(R.string.connection_lost), toastText());
		assertEquals(R.drawable.shutter_on, imageOf(R.id.shutterbutton1));
		assertEquals(R.drawable.bt_bluetooth_on, imageOf(R.id.setting_preference));
	}

	@Test
	public void discoverableIsAskedOnlyWhenNotYet() {
		start();
		// While the adapter is not discoverable, the call starts a request for 300 seconds. Once
		// the scan mode is connectable-discoverable, a second call starts nothing.
		activity.showBluetoothDiscoverablePref();
		Intent ask = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
		assertEquals(300, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		activity.showBluetoothDiscoverablePref();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
