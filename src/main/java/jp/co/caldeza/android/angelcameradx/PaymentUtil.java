/*
 * Reports whether the running app's package name equals PAYMENT_PACKAGE, which marks the paid
 * build.
 */
package jp.co.caldeza.android.angelcameradx;

import android.content.Context;

/**
 * 有料版かどうかを判定するクラス
 */
public class PaymentUtil {
	/** 有料版のパッケージ名 */
	public static final String PAYMENT_PACKAGE = "jp.co.caldeza.android.angelcameradx";

	public static boolean isPaymentApp(Context context) {
		return PAYMENT_PACKAGE.equals(context.getPackageName());
	}
}
