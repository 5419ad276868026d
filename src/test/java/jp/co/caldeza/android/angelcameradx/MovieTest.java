/*
 * Records a movie with the shutter button in "movie" mode. It checks the recorder's state and
 * size, the camera lock, the saved file, the button images, the thumbnail and the viewer intent.
 * The recorder is read from the preview's private mRecorder field after recording starts, and the
 * same shadow is checked again after the stop.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class MovieTest extends CameraTestCase {
	@Test
	public void movieIsRecordedSavedAndShown() {
		prefs().edit().putString(MainActivity.PREFERENCE_KEY_SHUTTER_MODE, "movie")
				.putBoolean(MainActivity.PREFERENCE_KEY_FLASH_MODE, true).commit();
		start();
		// With the flash preference on, movie mode sets the flash to "torch", not "on".
		assertEquals("torch", params().getFlashMode());
		assertEquals(R.drawable.bt_rec_off, imageOf(R.id.movie_rec));

		click(R.id.shutterbutton1);
		assertTrue(activity.mCameraPreview.isNowRecording());
		assertEquals(R.drawable.bt_rec_on, imageOf(R.id.movie_rec));
		MediaRecorder recorder = ReflectionHelpers.getField(activity.mCameraPreview, "mRecorder");
		ShadowMediaRecorder shadow = Shadow.extract(recorder);
		// Recording runs at 640 by 480 with the camera unlocked, as MediaRecorder requires while
		// it drives the camera.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(640, shadow.getVideoWidth());
		assertEquals(480, shadow.getVideoHeight());
		assertFalse(shadowOf(shadow.getCamera()).isLocked());
		String path = shadow.getOutputPath();
		assertTrue(path.endsWith(".mp4"));

		// The second click stops and releases the recorder and relocks the camera. It leaves a
		// non-empty .mp4 file and restores the rec and shutter images.
		click(R.id.shutterbutton1);
		assertFalse(activity.mCameraPreview.isNowRecording());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		assertTrue(shadowOf(shadow.getCamera()).isLocked());
		assertTrue(new File(path).length() > 0);
		assertEquals(R.drawable.bt_rec_off, imageOf(R.id.movie_rec));
		assertEquals(R.drawable.shutter_on, imageOf(R.id.shutterbutton1));
		assertTrue(((ImageButton) view(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);

		// The thumbnail now opens the movie, typed video/mp4, rather than a picture.
		click(R.id.thumbnail);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("video/mp4", viewer.getType());
		assertEquals(path, viewer.getData().getPath());
	}
}
