/*
 * Builds the camera settings screen, filling the picture-size and video-size lists with the size
 * strings passed in the launching intent and showing the saved marker color by its display name.
 * onCreate reads each stored value from the default shared preferences, selects the matching list
 * index and sets the summary by hand. onPreferenceChange then keeps the summaries current as the
 * user picks values. getColorValue maps a stored color key to its display name through two
 * parallel resource arrays.
 */
package jp.co.caldeza.android.angelcameradx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

/**
 * 自分のカメラ設定の処理を担う
 * 
 */
public class MainPreference extends PreferenceActivity implements
		OnPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The preferences must be inflated before findPreference can find the lists used below.
		addPreferencesFromResource(R.xml.setting);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Both size arrays must be present, since their lengths are read below; the default
		// strings apply only when nothing is stored yet.
		Intent i = getIntent();
		String[] pixels = i.getStringArrayExtra("pixels");
		String[] vpixels = i.getStringArrayExtra("videoPixels");
		String defaultSize = i.getStringExtra("defaultPixels");
		String defaultvSize = i.getStringExtra("defaultVideoPixels");

		ListPreference list = (ListPreference) findPreference("key_picture_size_preference");
		CharSequence entries[] = new CharSequence[pixels.length];
		CharSequence entryValues[] = new CharSequence[pixels.length];

		int idx, idxsaved;
		for (idx = 0; idx < pixels.length; idx++) {
			entries[idx] = pixels[idx];
			entryValues[idx] = pixels[idx];
		}

		list.setEntries(entries);
		list.setEntryValues(entryValues);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String saved = prefs.getString("key_picture_size_preference", defaultSize);
		list.setOnPreferenceChangeListener(this);

		// Selects the first entry equal to the stored size, or index 0 when none matches; the
		// summary then shows that entry.
		idxsaved = 0;
		for (int j = 0; j < entryValues.length; j++) {
			if (((String) entryValues[j]).equals(saved)) {
				idxsaved = j;
				break;
			}
		}
		list.setValueIndex(idxsaved);
		list.setSummary(entryValues[idxsaved]);

		// ---------マーカーの色設定の処理--------
		ListPreference color = (ListPreference) findPreference("key_base_color_preference");
		// 保存された値を取得
		String colorSaved = prefs.getString("key_base_color_preference", "pink");
		// summaryに表示する値を取得
		String colorName = getColorValue(colorSaved);
		// summaryに設定
		color.setSummary(colorName);
		// OnPreferenceChangeListenerの設定
		color.setOnPreferenceChangeListener(this);
		// デフォルト値の設定
		color.setDefaultValue(colorName);
		// 表示用(entries)の配列
		Resources res = getResources();
		// The display name is matched against the entries array, and since getColorValue falls
		// back to entry 0, an unknown stored key selects the first color.
		String[] colorEntries = res
				.getStringArray(R.array.entries_base_color_list_preference);
		// 保存された値のインデックスを取得
		int colorIndex = 0;
		for (int k = 0; k < colorEntries.length; k++) {
			if (colorEntries[k].equals(colorName)) {
				colorIndex = k;
				break;
			}
		}
		// 保存された値をデフォルトにセット
		color.setValueIndex(colorIndex);

		// ---------動画サイズの設定の処理---------
		ListPreference vlist = (ListPreference) findPreference("key_video_size_preference");

		CharSequence ventries[] = new CharSequence[vpixels.length];
		CharSequence ventryValues[] = new CharSequence[vpixels.length];

		for (idx = 0; idx < vpixels.length; idx++) {
			ventries[idx] = vpixels[idx];
			ventryValues[idx] = vpixels[idx];
		}

		vlist.setEntries(ventries);
		vlist.setEntryValues(ventryValues);

		// Here the summary is the stored string itself, even when it is not one of the list
		// entries.
		String vsaved = prefs.getString("key_video_size_preference", defaultvSize);
		vlist.setSummary(vsaved);
		vlist.setOnPreferenceChangeListener(this);
		vlist.setDefaultValue(vsaved);

		int vidxsaved = 0;
		// With no break, the last of any duplicate matches wins; no match leaves index 0.
		for (int l = 0; l < ventryValues.length; l++) {
			if (((String) ventryValues[l]).equals(vsaved)) {
				vidxsaved = l;
			}
		}
		vlist.setValueIndex(vidxsaved);
	}

	/**
	 * 引数のkey(内部値)から表示用の値に変更するメソッド
	 * @param key 内部値
	 * @return 表示用の値
	 */
	public String getColorValue(String key) {
		Resources res = getResources();
		// 表示用(entries)の配列
		String[] colorEntries = res
				.getStringArray(R.array.entries_base_color_list_preference);
		// 内部値(entryvalues)の配列
		String[] colorEntryValues = res
				.getStringArray(R.array.entryvalues_base_color_list_preference);

		// 引数の内部値のインデックスを取得
		int i = 0;
		boolean isexist = false;
		// The key's position in the entry values picks the name at the same position in entries,
		// so the two arrays must line up: a key at index 2 returns entries[2], and an unknown or
		// null key returns entries[0].
		for (i = 0; i < colorEntryValues.length; i++) {
			if (colorEntryValues[i].equals(key)) {
				isexist = true;
				break;
			}
		}
		String colorValue = colorEntries[0];
		if (isexist) {
			colorValue = colorEntries[i];
		}
		return colorValue;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Every click is reported as handled and the superclass method is not called.
		return true;
	}

	/**
	 * 設定の変更された時の処理を行うメソッド
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Summaries are set by hand, so each change refreshes them here, with color keys shown by
		// display name and sizes as they are.
		if (preference.getKey().equals("key_picture_size_preference")) {
			preference.setSummary((String) newValue);
		} else if (preference.getKey().equals("key_base_color_preference")) {
			String colorValue = getColorValue((String) newValue);
			preference.setSummary(colorValue);
		} else if (preference.getKey().equals("key_video_size_preference")) {
			preference.setSummary((String) newValue);
		}

		// Returning true lets the new value be stored in the preferences.
		return true;
	}

	/**
	 * 画面を閉じる時の処理
	 */
	@Override
	public void onDestroy() {
		// Requests landscape as the screen closes, replacing the unspecified orientation set in
		// onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onDestroy();
	}
}
