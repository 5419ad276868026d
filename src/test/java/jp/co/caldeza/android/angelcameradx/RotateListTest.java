/*
 * Exercises the camera screen's rotating quick-settings list, its toast and the turning of its
 * controls under sensor readings, checking camera parameters, saved preferences and view rotation.
 * rows() reads the list afresh on each call because a tap changes its rows (two become four), and
 * tap() idles after the click so the click's posted work has run before any assert.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class RotateListTest extends CameraTestCase {
	private List<CheckedTextView> rows() {
		return activity.prefView.mRotateListView.mList;
	}

	private void tap(int row) {
		rows().get(row).performClick();
		idle(0);
	}

	@Test
	public void quickListSetsPictureSizeAndAntibanding() {
		// Saving 640x480 before start is what leaves row 2 checked once the fine-mode list opens.
		prefs().edit().putString(MainActivity.PREFERENCE_KEY_PICTURE_SIZE, "640x480").commit();
		start();
		activity.showPref();
		assertEquals(View.VISIBLE, activity.prefView.getVisibility());
		assertEquals(2, rows().size());
		assertEquals(" " + context().getString(R.string.top_pref_fine_mode), rows().get(0).getText().toString());

		tap(0);
		assertEquals(4, rows().size());
		assertEquals("640x480", rows().get(2).getText().toString());
		assertTrue(rows().get(2).isChecked());
		assertFalse(rows().get(3).isChecked());
		// Row 3 is 320x240: choosing it moves the check mark and sets both the camera's picture
		// size and the saved preference.
		tap(3);
		assertTrue(rows().get(3).isChecked() && !rows().get(2).isChecked());
		assertEquals(320, params().getPictureSize().width);
		assertEquals("320x240", prefs().getString(MainActivity.PREFERENCE_KEY_PICTURE_SIZE, null));

		activity.prefView.setVisibility(View.GONE);
		activity.showPref();
		tap(1);
		assertEquals("auto", rows().get(0).getText().toString());
		assertTrue(rows().get(0).isChecked());
		tap(1);
		assertEquals("50hz", params().getAntibanding());
		assertEquals("50hz", prefs().getString(MainActivity.PREFERENCE_KEY_ANTIBINDING, null));
	}

	@Test
	public void toastShowsItsTextThenGoes() {
		start();
		activity.showToast("hello", 200);
		assertEquals("hello", toastText());
		// At 1900 ms the first toast still shows; the newer one replaces it, is still up 200 ms
		// later and is gone 2000 ms after it was shown.
		idle(1900);
		assertEquals("hello", toastText());
		activity.showToast("newer", 200);
		idle(200);
		assertEquals("newer", toastText());
		idle(1800);
		assertNull(toastText());
	}

	private float shutterTurnedTo() {
		// The shutter must have an animation set; mToDegrees is the angle that animation turns it
		// to.
		return ReflectionHelpers.getField(view(R.id.shutterbutton1).getAnimation(), "mToDegrees");
	}

	@Test
	public void sensorReadingsTurnControlsListAndToast() {
		addSensors();
		start();
		activity.showPref();
		assertEquals(-90f, activity.prefView.getRotation(), 0);
		assertEquals(-90f, shutterTurnedTo(), 0);

		// A first array mostly on its first axis (9.6, 2, 0) turns everything to 0; one mostly on
		// its second axis (0, 9.8, 1) turns it back to -90.
		sense(new float[] { 9.6f, 2f, 0 }, new float[] { 0, 30, -30 });
		idle(0);
		assertEquals(0f, shutterTurnedTo(), 0);
		assertEquals(0f, activity.prefView.getRotation(), 0);
		activity.showToast("turned", 200);
		assertEquals(0f, view(R.id.toast).getRotation(), 0);

		sense(new float[] { 0, 9.8f, 1f }, new float[] { 0, 30, -30 });
		idle(0);
		assertEquals(-90f, shutterTurnedTo(), 0);
		assertEquals(-90f, activity.prefView.getRotation(), 0);
		activity.showToast("turned", 200);
		assertEquals(-90f, view(R.id.toast).getRotation(), 0);
	}
}
