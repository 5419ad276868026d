/*
 * Writes EXIF tags, including GPS position, into an image file and collects that position from the
 * location service. setFilename opens the file's tags, setAttribute and setGPSLocation stage
 * values, and save writes them back. startGPS requests updates from the best enabled provider, and
 * the fix stored by onLocationChanged is what setGPSLocation writes. Until a fix arrives, the
 * coordinates hold a value above 20000, which setGPSLocation treats as no position.
 */
package jp.co.caldeza.android.angelcameradx;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;

import java.util.List;

/**
 * Exif書き込み及び GPS処理クラス
 * 
 */
public class MyExif implements LocationListener {
	String mFilename;
	ExifInterface mExifInterface;
	double mLat = 20001.0;
	double mLon = 20001;
	boolean mGPSRunning = false;
	Context mContext;
	LocationManager mLocationManager;

	public MyExif(Context context) {
		this.mContext = context;
	}

	/**
	 * GPSをサポートするかのメソッド
	 * @return boolean
	 */
	public boolean IsGPSSupported() {
		// Uses the manager obtained by startGPS, so startGPS must have run first.
		LocationManager locationManager = mLocationManager;

		List<String> listPro = locationManager.getAllProviders();
		if (listPro.size() == 0) {
			return false;
		}

		return true;
	}

	public void setFilename(String filename) {
		this.mFilename = filename;
		// On failure the exception is printed, and no tags are written until the next file.
		try {
			mExifInterface = new ExifInterface(filename);
		} catch (Exception e) {
			e.printStackTrace();
			mExifInterface = null;
		}
	}

	public void setAttribute(String name, String value) {
		if (this.mExifInterface != null)
			this.mExifInterface.setAttribute(name, value);
	}

	/**
	 * ファイルまで保存するメソッド
	 * @return boolean
	 */
	public boolean save() {
		try {
			// If setFilename failed, the interface is null, the call throws inside the try and
			// false is returned.
			mExifInterface.saveAttributes();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * GPSをスタートさせるメソッド
	 * 
	 * @return boolean
	 */
	public boolean startGPS() {
		try {
			mLocationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);

			List<String> listPro = mLocationManager.getAllProviders();
			if (listPro.size() == 0) {
				mGPSRunning = false;
				return false;
			}
			
			Criteria criteria = new Criteria();
			String provider = mLocationManager.getBestProvider(criteria, true);
			// Asks for updates at most every 30000 ms and 5 m; any exception from these calls
			// leaves mGPSRunning false.
			mLocationManager.requestLocationUpdates(provider, 30000, 5, this);
			mGPSRunning = true;
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			mGPSRunning = false;
			return false;
		}
	}

	public void stopGPS() {

		if (mGPSRunning == true) {

			if (mLocationManager != null) {
				mLocationManager.removeUpdates(this);
			}
			mGPSRunning = false;
		}
	}

	/**
	 * GPSを止めて解放するメソッド
	 */
	public void release() {
		stopGPS();
	}

	/**
	 * 位置情報が取得済みなら Geolocationタグを書き込む。
	 */
	public void setGPSLocation() {
		if (mLat < 20000 && mLon < 20000) {
			// 緯度(Latitude)。符号は GPSLatitudeRef で表す
			setAttribute("GPSLatitude", latlong2GeoFormat(Math.abs(mLat)));

			// 経度(Longitude)。符号は GPSLongitudeRef で表す
			setAttribute("GPSLongitude", latlong2GeoFormat(Math.abs(mLon)));

			// 北緯なら N、南緯なら S
			setAttribute("GPSLatitudeRef", mLat < 0 ? "S" : "N");

			// 東経なら E、西経なら W
			setAttribute("GPSLongitudeRef", mLon < 0 ? "W" : "E");

		}
	}

	/**
	 * GPS 用にStringに変換するメソッド
	 * 
	 * @param geo
	 * @return String 経緯
	 */
	public static String latlong2GeoFormat(double geo) {
		// Splits decimal degrees into whole degrees, whole minutes and seconds scaled by 100000,
		// the rational form EXIF uses: 35.6895 gives 35, then 41.37 minutes so 41, then about 22.2
		// seconds, written as about 2220000/100000.
		int d = (int) geo;

		double m_d = (geo - d) * 60;
		int m = (int) m_d;

		int s = (int) (((m_d - m) * 60) * 100000);

		return String.format("%d/1,%d/1,%d/100000", d, m, s);
	}

	//
	// Location listener
	//
	@Override
	public void onLocationChanged(Location location) {
		mLat = location.getLatitude();
		mLon = location.getLongitude();
		// Updates stop after the first fix, though mGPSRunning stays true until stopGPS.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
