/*
 * Holds one choosable camera setting: the value sent to the camera, its label and its icon
 * resource id, which is 0 when there is none.
 */
package jp.co.caldeza.android.angelcameradx;

/**
 * カメラ設定の一つの値
 */
public class CameraSupportedParams {
	/** カメラに渡す値 (例 "daylight") */
	public String mKey;
	/** 一覧に表示するラベル */
	public String mValue;
	/** ボタンのアイコン */
	public int mDrawableId;

	public CameraSupportedParams(String key, String value, int drawableId) {
		mKey = key;
		mValue = value;
		mDrawableId = drawableId;
	}
}
