/*
 * Shows a single-choice dialog bound to one string preference, storing the item key of each picked
 * row at once and reporting the selected key when OK is pressed. setOnDoneListener must be called
 * before the user presses OK.
 */
package jp.co.caldeza.android.angelcameradx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 単一選択ダイアログによる設定 
 */
public class MySelectboxPreferenceDialog {
	private Context mContext;

	private SharedPreferences mPreferences;
	private String[] mItems;
	private String[] mItemKeys;
	private int mCheckedItem = 0;
	private AlertDialog.Builder mAlert;
	private String mPreferenceKey;
	private OnDoneListener mListener;

	/**
	 * Dialog のコンストラクタ
	 * @param context caller のコンテキスト
	 * @param title タイトル
	 * @param message 説明
	 * @param preferenceKey preferenceKey
	 * @param items 表示用項目名
	 * @param itemKeys items の各値に対する登録用キー
	 */
	public MySelectboxPreferenceDialog(Context context, String title,
			String message, String preferenceKey, String[] items,
			String[] itemKeys) {
		mContext = context;
		mItems = items;
		mItemKeys = itemKeys;
		mPreferenceKey = preferenceKey;

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String itemKey = mPreferences.getString(preferenceKey, "");

		// The stored key picks the highlighted row; a missing or unknown key leaves row 0, which
		// is not written until the user taps a row.
		for (int i = 0; i < itemKeys.length; i++) {
			String item = itemKeys[i];
			if (item.equals(itemKey)) {
				mCheckedItem = i;
				break;
			}
		}

		mAlert = new AlertDialog.Builder(mContext);
		mAlert.setTitle(title);
		if (message != null) {
			mAlert.setMessage(message);
		}
		mAlert.setSingleChoiceItems(mItems, mCheckedItem,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCheckedItem = which;
						SharedPreferences.Editor edit = mPreferences.edit();
						// Committed on each tap, so the choice persists even when the dialog
						// closes without OK.
						edit.putString(mPreferenceKey, mItemKeys[which]);
						edit.commit();
					}
				});
		mAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the last tapped key, or the preselected one when no row was tapped.
				mListener.onDone(mItemKeys[mCheckedItem]);
			}
		});
	}

	public void setOnDoneListener(OnDoneListener listener) {
		mListener = listener;
	}

	public void show() {
		mAlert.show();
	}

	public interface OnDoneListener {
		public void onDone(String key);
	}
}
