/*
 * Follows one trip from the camera screen to the settings screen and back. The menu key starts
 * MainPreference for a result carrying the camera's picture and video size lists; the test builds
 * that screen from the same intent, changes picture size, colour and save folder, then hands the
 * result back to the camera screen. Lifecycle steps and surface callbacks are driven by hand in a
 * phone's order, so the check is that the changes take effect once the surface is made anew.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.PhoneHost;

public class SettingsScreenTest extends CameraTestCase {
	/**
	 * Applies a pick the way a list preference does: the screen's change listener sees it first
	 * and the value is stored only if it returns true. Each preference passed here needs a
	 * listener set.
	 */
	private static void choose(ListPreference list, String value) {
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
			list.setValue(value);
		}
	}

	@Test
	public void menuOpensSettingsAndTheirChangesApplyOnReturn() throws Exception {
		prefs().edit().putBoolean(MainActivity.PREFERENCE_KEY_ANTIVIBRATION, false).commit();
		ActivityController<MainActivity> phone = PhoneHost.launch();
		activity = phone.get();
		// The wake lock follows the lifecycle: held while resumed, released by stop and again by
		// destroy.
		assertTrue(activity.wakelock.isHeld());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// the settings screen covers the camera screen: the window system takes the preview's surface away
		phone.pause().stop();
		assertFalse(activity.wakelock.isHeld());
		CameraPreview preview = activity.mCameraPreview;
		preview.surfaceDestroyed(preview.getHolder());
		// The extras keep the order of each size list, largest first.
		assertArrayEquals(new String[] { "1600x1200", "1280x960", "640x480", "320x240" },
				intent.getStringArrayExtra("pixels"));
		assertArrayEquals(new String[] { "1280x960", "800x480", "640x480", "320x240" },
				intent.getStringArrayExtra("videoPixels"));

		MainPreference screen = Robolectric.buildActivity(MainPreference.class, intent).setup().get();
		ListPreference size = (ListPreference) screen.findPreference(MainActivity.PREFERENCE_KEY_PICTURE_SIZE);
		ListPreference video = (ListPreference) screen.findPreference(MainActivity.PREFERENCE_KEY_VIDEO_SIZE);
		ListPreference color = (ListPreference) screen.findPreference(MainActivity.PREFERENCE_KEY_BASE_COLOR);
		// With no size saved, the screen shows 1280x960 and 640x480 as the current values.
		assertEquals("1280x960", size.getValue());
		assertEquals("640x480", video.getValue());
		assertEquals("Pink", color.getSummary());

		choose(size, "640x480");
		choose(color, "green");
		assertEquals("Green", color.getSummary());
		File folder = new File(context().getFilesDir(), "pictures");
		((EditTextPreference) screen.findPreference(MainActivity.PREFERENCE_KEY_SAVE_FILE_PATH))
				.setText(folder.getPath());
		// the result comes before the surface is given back
		phone.restart();
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
		phone.resume();
		assertTrue(activity.wakelock.isHeld());
		// The new surface gets the preview's own size, as PhoneHost gives it at launch.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());

		assertEquals(640, params().getPictureSize().width);
		assertEquals(R.drawable.shutter_on_green, imageOf(R.id.shutterbutton1));
		assertEquals(R.drawable.bt_zoom_plus_green, imageOf(R.id.zoom_plus));
		click(R.id.shutterbutton1);
		// Waits up to 8000 ms for the picture to land; a width of 640 shows the chosen size
		// reached the camera, and savedFiles() stays empty.
		waitFor(() -> folder.list() != null && folder.list().length == 1, 8000);
		assertEquals(1, folder.list().length);
		assertEquals(640, BitmapFactory.decodeFile(folder.listFiles()[0].getPath()).getWidth());
		assertEquals(0, savedFiles().length);

		// A colour key the screen does not know falls back to the Pink label.
		assertEquals("Green", screen.getColorValue("green"));
		assertEquals("Pink", screen.getColorValue("unknown"));
		phone.pause().stop().destroy();
		assertFalse(activity.wakelock.isHeld());
	}
}
