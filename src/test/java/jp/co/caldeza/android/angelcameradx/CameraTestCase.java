/*
 * Shared base for the app's Robolectric tests. It starts MainActivity through PhoneHost and gives
 * subclasses helpers to act on views, run the paused main looper, read camera parameters by
 * reflection, read the in-app toast, list saved pictures and feed sensor readings. Most helpers go
 * through the activity field, so start must be called first.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.PhoneHost;

/** Starts the app as the launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestCase {
	/**
	 * Set by start and null until then; view, params, imageOf and toastText all need it.
	 */
	MainActivity activity;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	MainActivity start() {
		return activity = PhoneHost.launch().get();
	}

	MainActivity start(Intent intent) {
		return activity = PhoneHost.start(intent).get();
	}

	/**
	 * Moves the main looper's clock forward by ms and runs everything that falls due; idle(0) runs
	 * only what is already due.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the app's threads and the main looper run until the condition holds. */
	static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		// Each round sleeps 20 ms so other threads can work and advances the looper 20 ms, keeping
		// both clocks roughly in step. A limit of 8000 ms allows about 400 rounds. It returns
		// silently on timeout, so callers assert afterwards.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle(20);
		}
	}

	Camera.Parameters params() {
		// Reads the preview's private mCamera field, so the parameters returned are the camera's
		// current ones.
		Camera camera = ReflectionHelpers.getField(activity.mCameraPreview, "mCamera");
		return camera.getParameters();
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		// Idling after the click lets work the click posted run before any assertion.
		idle(0);
	}

	void touch(int id, int action) {
		// The event is at (0,0) with zero times. No idle follows, so the caller decides when the
		// looper runs.
		view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	static int resId(Drawable d) {
		// Images are identified by the resource id the shadow recorded when the drawable was
		// created.
		return shadowOf(d).getCreatedFromResId();
	}

	int imageOf(int id) {
		return resId(((ImageView) view(id)).getDrawable());
	}

	String toastText() {
		LinearLayout toast = view(R.id.toast);
		// Returns null once the layout is hidden. Only child 0 is read, which is the message
		// RotateToast.show puts there after clearing the rest.
		return toast.getVisibility() == View.VISIBLE ? ((TextView) toast.getChildAt(0)).getText().toString() : null;
	}

	static File[] savedFiles() {
		// Pictures are looked for in DCIM/Camera; a missing folder gives an empty array rather
		// than null.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		File[] files = dir.listFiles();
		return files == null ? new File[0] : files;
	}

	/** Gives the phone its two orientation sensors; call before start. */
	static void addSensors() {
		SensorManager sm = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	/** One sensor reading: gravity and the magnetic field in the phone's axes. */
	static void sense(float[] gravity, float[] magnetic) {
		SensorManager sm = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		// Every registered sensor gets one event, and any sensor other than the accelerometer gets
		// the magnetic values. This relies on addSensors having registered just the two.
		for (Sensor s : sm.getSensorList(Sensor.TYPE_ALL)) {
			float[] values = s.getType() == Sensor.TYPE_ACCELEROMETER ? gravity : magnetic;
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values)
					.setTimestamp(System.nanoTime()).build());
		}
	}
}
