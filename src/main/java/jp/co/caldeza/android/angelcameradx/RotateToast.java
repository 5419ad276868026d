/*
 * Shows a text message inside a supplied LinearLayout, turned to match the screen, and hides the
 * layout after a delay. makeText only stores its arguments. show replaces all of the layout's
 * children with a new TextView, so each call discards the previous message.
 */
package jp.co.caldeza.android.angelcameradx;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ボタンと一緒に回転するトースト
 */
public class RotateToast {
	private LinearLayout mToast;
	private String mText;
	private int mDuration;

	public static RotateToast makeText(LinearLayout toast, String text, int duration) {
		RotateToast t = new RotateToast();
		t.mToast = toast;
		t.mText = text;
		t.mDuration = duration;
		return t;
	}

	public void show(boolean horizontal, int width) {
		mToast.removeAllViews();
		TextView tv = new TextView(mToast.getContext());
		tv.setText(mText);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(0xCC000000);
		tv.setPadding(12, 8, 12, 8);
		tv.setWidth(width);
		mToast.addView(tv);
		mToast.setRotation(horizontal ? 0 : -90);
		mToast.setVisibility(View.VISIBLE);
		// The posted Runnable keeps this particular TextView. When the delay ends it can then tell
		// whether a later show has already put a different view in the layout.
		final TextView shown = tv;
		mToast.postDelayed(new Runnable() {
			public void run() {
				// 後から別のトーストが出ていれば消さない
				if (shown.getParent() == mToast) {
					mToast.setVisibility(View.GONE);
				}
			}
		}, mDuration);
	}
}
