/*
 * Turns accelerometer and magnetometer readings into device orientation in whole degrees and
 * passes it to a listener on every sensor event. onResume registers for both sensor types and
 * onPause unregisters. Each event refreshes one reading, rebuilds the rotation matrix from the
 * latest pair and remaps the axes before computing the angles.
 */
package jp.co.caldeza.android.angelcameradx;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * Sensor処理クラス 向きの処理をするクラス
 * 
 */
public class MySensorListener implements SensorEventListener {
	private SensorManager mSensorManager;
	private static final int MATRIX_SIZE = 16;

	float inR[] = new float[MATRIX_SIZE];
	float outR[] = new float[MATRIX_SIZE];
	float I[] = new float[MATRIX_SIZE];

	float orientationValues[] = new float[3];
	float magneticValues[] = new float[3];
	float accelerometerValues[] = new float[3];

	private float mLastX;
	private float mLastY;
	private float mLastZ;

	private long mPreTime;
	private int mShakeCount;

	private OnMySensorListener mListener;
	private boolean mIsMagSensor, mIsAccSensor;
	private Context mContext;

	public MySensorListener(Context context) {
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mContext = context;
	}

	public void setOnMySensorListenter(OnMySensorListener listener) {
		mListener = listener;
	}

	/**
	 * センサーセット
	 */
	public void onResume() {

		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		// With fewer than two sensors of any type, nothing is registered.
		if (sensors.size() < 2) {
			return;
		}

		for (Sensor sensor : sensors) {

			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mSensorManager.registerListener(
						this,
						sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				mIsMagSensor = true;
			}

			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mSensorManager.registerListener(
						this,
						sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				mIsAccSensor = true;
			}
		}
	}

	/**
	 * センサーを止める
	 */
	public void onPause() {
		// Unregisters this listener from every sensor it was registered with.
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * センサーの変更を感知するメソッド
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// The event values are copied so that later events cannot change the stored reading.
			accelerometerValues = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			magneticValues = event.values.clone();
			break;
		default:
			break;
		}

		if (magneticValues == null || accelerometerValues == null) {
			return;
		}

		SensorManager.getRotationMatrix(inR, I, accelerometerValues,
				magneticValues);
		// Remapping the device Y axis to world Z gives angles for a device held upright, its
		// camera facing forward.
		SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X,
				SensorManager.AXIS_Z, outR);
		SensorManager.getOrientation(outR, orientationValues);

		// getOrientation yields azimuth, pitch and roll, which are passed on as z, x and y.
		int z = radianToDegree(orientationValues[0]);
		int x = radianToDegree(orientationValues[1]);
		int y = radianToDegree(orientationValues[2]);

		if (mListener != null) {
			mListener.onMySensor(x, y, z);
		}

	}

	/**
	 * ラジアンから度に変換するメソッド
	 * 
	 * @param rad ラジアン
	 * @return 度(切り捨て)
	 */
	int radianToDegree(float rad) {
		// Rounds toward negative infinity: 0.5 rad is about 28.6 degrees and gives 28, while -0.5
		// rad gives -29.
		return (int) Math.floor(Math.toDegrees(rad));
	}

	public interface OnMySensorListener {
		public void onMySensor(int x, int y, int z);
	}
}
