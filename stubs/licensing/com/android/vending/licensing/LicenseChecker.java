/*
 * Ignores its context and binds no licence service, unlike the market client.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the market's licence service client, which can't be had here.
 * It refuses every check: the answer comes on the main thread, as the service's would.
 */
public class LicenseChecker {
	public interface Callback {
		void dontAllow();
	}

	public LicenseChecker(Context context) {
	}

	public void checkAccess(final Callback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		});
	}
}
