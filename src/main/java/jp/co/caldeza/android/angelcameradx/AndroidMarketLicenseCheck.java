/*
 * Runs a license check through the licensing library and, if access is refused, shows a toast and
 * finishes the activity that began the check. getInstance hands out one shared instance. onCreate
 * must run before any callback, because it stores the activity that dontAllow later uses.
 */
package jp.co.caldeza.android.angelcameradx;

import android.app.Activity;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;

/**
 * マーケットのライセンス確認
 */
public class AndroidMarketLicenseCheck implements LicenseChecker.Callback {
	private static AndroidMarketLicenseCheck sInstance;
	private Activity mActivity;

	public static synchronized AndroidMarketLicenseCheck getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidMarketLicenseCheck();
		}
		return sInstance;
	}

	public void onCreate(Activity activity) {
		mActivity = activity;
		// The check reports its result later through this object's callback methods, so mActivity
		// has to be set before it starts.
		new LicenseChecker(activity).checkAccess(this);
	}

	// 許可されない場合は通知して終了する
	@Override
	public void dontAllow() {
		Toast.makeText(mActivity, R.string.not_licensed, Toast.LENGTH_LONG).show();
		mActivity.finish();
	}
}
