/*
 * Checks that each setting button changes the live camera parameters, the saved preference and the
 * button image. It also checks that values the camera does not offer are ignored and that controls
 * for missing features are hidden. Each click goes through CameraTestCase.click, which idles the
 * main looper, so the effect can be read at once. params() reads straight from the preview's
 * camera.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class CameraSettingsTest extends CameraTestCase {
	@Test
	public void zoomHeldAndDoubleTapped() throws Exception {
		start();
		// The hold lasts 100 ms of real time, so the number of zoom steps depends on timing. Only
		// zoom > 0 is checked, along with the saved value matching it.
		touch(R.id.zoom_plus, MotionEvent.ACTION_DOWN);
		Thread.sleep(100);
		touch(R.id.zoom_plus, MotionEvent.ACTION_UP);
		Thread.sleep(50);
		idle(0);
		int zoom = params().getZoom();
		assertTrue(zoom > 0);
		assertEquals(zoom, prefs().getInt(MainActivity.PREFERENCE_KEY_ZOOM, -1));
		assertTrue(imageOf(R.id.zoom_level) != R.drawable.zoom_level_1);

		// Whatever zoom the hold left, the first double tap sets zoom 30 (shown as zoom_level_7)
		// and the second sets 0 (zoom_level_1).
		activity.onDoubleTap(null);
		idle(0);
		assertEquals(30, params().getZoom());
		assertEquals(R.drawable.zoom_level_7, imageOf(R.id.zoom_level));
		activity.onDoubleTap(null);
		idle(0);
		assertEquals(0, params().getZoom());
		assertEquals(R.drawable.zoom_level_1, imageOf(R.id.zoom_level));
	}

	@Test
	public void settingButtonsCycleTheCameraAndAreSaved() {
		start();
		// From the default state, one click moves white balance to "cloudy-daylight" and saves it.
		click(R.id.whitebalance_preference);
		assertEquals("cloudy-daylight", params().getWhiteBalance());
		assertEquals("cloudy-daylight", prefs().getString(MainActivity.PREFERENCE_KEY_WHITE_BALANCE, null));
		assertEquals(R.drawable.bt_wb_cludy, imageOf(R.id.whitebalance_preference));

		// Choosing a scene mode puts white balance back to "auto". Choosing a white balance
		// afterwards puts scene mode back to "auto" and saves that.
		click(R.id.scene_mode_preference);
		assertEquals("action", params().getSceneMode());
		assertEquals(R.drawable.bt_scene_action, imageOf(R.id.scene_mode_preference));
		assertEquals("auto", params().getWhiteBalance());
		assertEquals(R.drawable.bt_wb_auto, imageOf(R.id.whitebalance_preference));

		click(R.id.whitebalance_preference);
		assertEquals("auto", params().getSceneMode());
		assertEquals("auto", prefs().getString(MainActivity.PREFERENCE_KEY_SCENE_MODE, null));

		click(R.id.focusmode);
		assertEquals("infinity", params().getFocusMode());
		click(R.id.efect_mode_preference);
		assertEquals("aqua", params().getColorEffect());
		assertEquals(R.drawable.bt_effect_aqua, imageOf(R.id.efect_mode_preference));
		// The camera receives compensation 1, while the preference stores the text "ep1".
		click(R.id.exposure_preference);
		assertEquals(1, params().getExposureCompensation());
		assertEquals("ep1", prefs().getString(MainActivity.PREFERENCE_KEY_EXPOSURE, null));

		// The flash preference is a boolean, but the camera receives the mode "on".
		click(R.id.flashmode_preference);
		assertEquals("on", params().getFlashMode());
		assertTrue(prefs().getBoolean(MainActivity.PREFERENCE_KEY_FLASH_MODE, false));
		// The sound button sets both the saved flag and the camera's shutter-sound setting, read
		// from the private mCamera field.
		click(R.id.soundmode);
		assertTrue(prefs().getBoolean(MainActivity.PREFERENCE_KEY_SHUTTER_SOUND, false));
		Camera camera = ReflectionHelpers.getField(activity.mCameraPreview, "mCamera");
		assertTrue(((ShadowCamera) Shadow.extract(camera)).isShutterSoundEnabled());
	}

	@Test
	public void settingsTheCameraLacksAreLeftOutOrHidden() {
		start();
		CameraPreview preview = activity.mCameraPreview;
		// The camera does not offer "moonlight", so setCamaraParam(3, ...) leaves white balance at
		// "auto".
		preview.setCamaraParam(3, "moonlight");
		assertEquals("auto", params().getWhiteBalance());
		// List 7 is the effects list and ends with BeautyWhite.
		List<CameraSupportedParams> effects = preview.getSupportedCamaraPrams(7);
		assertEquals("BeautyWhite", effects.get(effects.size() - 1).mKey);
		// After setBaseColor("blue"), the drawables in list 6 switch to their blue variants.
		preview.setBaseColor("blue");
		assertEquals(R.drawable.bt_scene_action_blue, preview.getSupportedCamaraPrams(6).get(1).mDrawableId);

		Camera.Parameters p = params();
		p.set("zoom-supported", "false");
		p.remove("effect-values");
		// With zoom reported unsupported and no effect values, list 7 comes back empty. After
		// initByPreferences, getMaxZoom returns -1 and both zoom controls are gone.
		assertTrue(preview.getSupportedCamaraPrams(7).isEmpty());
		activity.initByPreferences();
		assertEquals(-1, preview.getMaxZoom());
		assertEquals(View.GONE, view(R.id.zoom_plus).getVisibility());
		assertEquals(View.GONE, view(R.id.zoom_level).getVisibility());
	}
}
