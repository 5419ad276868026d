/*
 * Shows a multiple-choice dialog whose ticks mirror boolean preferences, one per item key, and
 * reports the final state when OK is pressed. The constructor reads the stored states and builds
 * the dialog, and show opens it. setOnDoneListener must be called before the user presses OK.
 */
package jp.co.caldeza.android.angelcameradx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * チェックボックスのある設定を自分で書くクラス
 * 
 */
public class MyCheckboxPreferenceDialog {
	private Context mContext;

	private SharedPreferences mPreferences;
	private String[] mItems;
	private String[] mItemKeys;
	private boolean[] mCheckedItems;
	private AlertDialog.Builder mAlert;
	private OnDoneListener mListener;
	private String mPreferenceKey;

	/**
	 * Dialogのコンストラクター
	 * @param context caller のコンテキスト
	 * @param title diaogのタイトル
	 * @param message 説明
	 * @param items 表示用項目名
	 * @param itemKeys items の各値に対する登録用キー
	 */
	public MyCheckboxPreferenceDialog(Context context, String title, String message, String[] items, String[] itemKeys) {
		mContext = context;
		mItems = items;
		mItemKeys = itemKeys;

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// items and itemKeys are parallel arrays; each state is read under its key, defaulting to
		// false.
		mCheckedItems = new boolean[itemKeys.length];

		for (int i = 0; i < itemKeys.length; i++) {
			String itemKey = itemKeys[i];
			mCheckedItems[i] = mPreferences.getBoolean(itemKey, false);
		}

		mAlert = new AlertDialog.Builder(mContext);
		mAlert.setTitle(title);
		if(message != null) {
			mAlert.setMessage(message);
		}

		mAlert.setMultiChoiceItems(mItems, mCheckedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						mCheckedItems[which] = isChecked;
						// Each tick is committed at once, so the change persists even if the
						// dialog is dismissed without OK.
						SharedPreferences.Editor edit = mPreferences.edit();
						edit.putBoolean(mItemKeys[which], isChecked);
						edit.commit();
					}
				}
		);
		mAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener gets the same array the dialog updates, holding the state after the
				// last tick.
				mListener.onDone(mItems, mCheckedItems, mItemKeys);
			}
		});
	}

	public void show() {
		mAlert.show();
	}

	public void setOnDoneListener(OnDoneListener listener) {
		mListener = listener;
	}

	public interface OnDoneListener {
		public void onDone(String[] items, boolean[] checkedItems, String[] itemKeys);
	}
}
