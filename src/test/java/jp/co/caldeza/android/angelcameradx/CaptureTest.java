/*
 * Takes pictures in each shutter mode and checks what reaches storage. It covers file count, size,
 * EXIF orientation and location, thumbnail, viewer intent and image-capture results.
 * Anti-vibration is turned off before every test; only the anti-vibration test turns it back on.
 * Files are saved off the main thread, so tests use waitForFiles, which polls and then insists on
 * an exact count.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.ShadowPhoneCamera;

public class CaptureTest extends CameraTestCase {
	@Before
	public void noAntiVibration() {
		// Runs before each test, ahead of start, so that the activity reads the setting while it
		// is created.
		prefs().edit().putBoolean(MainActivity.PREFERENCE_KEY_ANTIVIBRATION, false).commit();
	}

	/**
	 * Waits until at least n files exist, then requires exactly n, so an extra shot fails the
	 * test.
	 */
	private void waitForFiles(int n) throws InterruptedException {
		waitFor(() -> savedFiles().length >= n, 8000);
		assertEquals(n, savedFiles().length);
	}

	private void shutterMode(String mode) {
		prefs().edit().putString(MainActivity.PREFERENCE_KEY_SHUTTER_MODE, mode).commit();
	}

	@Test
	public void photoByButtonAndKeyIsSavedWithExifCountAndThumbnail() throws Exception {
		start();
		click(R.id.shutterbutton1);
		waitForFiles(1);
		File f = savedFiles()[0];
		Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
		// The saved picture is 1280 by 960 and carries EXIF orientation "6".
		assertEquals(1280, bmp.getWidth());
		assertEquals(960, bmp.getHeight());
		assertEquals("6", new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
		// The counter text and the thumbnail are checked only after 400 ms of looper time.
		idle(400);
		assertEquals(" pics: 1", ((TextView) view(R.id.totalpictures)).getText().toString());
		assertTrue(((ImageButton) view(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);

		// The volume-up key fires the shutter as well.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitForFiles(2);
	}

	@Test
	public void thumbnailOpensTheLastShotInAViewer() throws Exception {
		start();
		click(R.id.shutterbutton1);
		waitForFiles(1);
		idle(400);
		click(R.id.thumbnail);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
		assertEquals(savedFiles()[0].getPath(), viewer.getData().getPath());
	}

	@Test
	public void fineShotFocusesFirstAtFullQuality() throws Exception {
		shutterMode("fine");
		start();
		click(R.id.shutterbutton1);
		// Fine mode focuses before shooting, so nothing is saved after one capture's time. The
		// picture that follows uses JPEG quality 100.
		idle(ShadowPhoneCamera.CAPTURE_MS);
		assertEquals(0, savedFiles().length);
		waitForFiles(1);
		assertEquals(100, params().getJpegQuality());
	}

	@Test
	public void continuousShotsUntilShutterReleased() throws Exception {
		shutterMode("continue");
		start();
		// The test thread runs the looper while a second thread lifts the finger after 1.5 s of
		// real time, so several shots complete meanwhile.
		touch(R.id.shutterbutton1, MotionEvent.ACTION_DOWN);
		// the finger lifts while the shots go on
		Thread finger = new Thread(() -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			touch(R.id.shutterbutton1, MotionEvent.ACTION_UP);
		});
		finger.start();
		// held for some ten shots' time on the phone's clock, or until the finger lifts
		idle(10 * ShadowPhoneCamera.CAPTURE_MS);
		finger.join();
		idle(500);
		// After the release and 500 ms, at least 3 files must exist. The count must not grow over
		// the next 500 ms, which shows shooting stopped.
		int n = savedFiles().length;
		assertTrue(n >= 3);
		idle(500);
		assertEquals(n, savedFiles().length);
	}

	@Test
	public void selfTimerShootsAfterTheCount() throws Exception {
		prefs().edit().putString(MainActivity.PREFERENCE_KEY_SELF_TIMER_MODE, "sec3").commit();
		start();
		click(R.id.shutterbutton1);
		// The overlay's private mSelfTimer flag is set during the countdown. With "sec3", nothing
		// is saved after 1.5 s of real time plus 200 ms of looper time, and the flag clears after
		// the shot.
		assertTrue(ReflectionHelpers.<Boolean>getField(activity.mOverlayView, "mSelfTimer"));
		Thread.sleep(1500);
		idle(200);
		assertEquals(0, savedFiles().length);
		waitForFiles(1);
		assertFalse(ReflectionHelpers.<Boolean>getField(activity.mOverlayView, "mSelfTimer"));
	}

	@Test
	public void preFocusShootsOnRelease() throws Exception {
		prefs().edit().putBoolean(MainActivity.PREFERENCE_KEY_PREFOCUS_MODE, true).commit();
		start();
		// With pre-focus on, holding the button for 500 ms saves nothing; the release takes the
		// picture.
		touch(R.id.shutterbutton1, MotionEvent.ACTION_DOWN);
		idle(500);
		assertEquals(0, savedFiles().length);
		touch(R.id.shutterbutton1, MotionEvent.ACTION_UP);
		waitForFiles(1);
	}

	@Test
	public void antiVibrationWaitsForSteadyReadings() throws Exception {
		prefs().edit().putBoolean(MainActivity.PREFERENCE_KEY_ANTIVIBRATION, true).commit();
		// Sensors are added before start so that the activity finds them when it is created.
		addSensors();
		start();
		click(R.id.shutterbutton1);
		Thread.sleep(100);
		idle(500);
		assertEquals(0, savedFiles().length);
		// No picture is taken without readings. Two readings whose gravity differs only from 1 to
		// 1.2 on one axis, with the same magnetic field, let the shot proceed.
		sense(new float[] { 0, 9.8f, 1f }, new float[] { 0, 30, -30 });
		sense(new float[] { 0, 9.8f, 1.2f }, new float[] { 0, 30, -30 });
		waitForFiles(1);
	}

	@Test
	public void gpsOnWritesTheLocationIntoExif() throws Exception {
		start();
		// One click from the default turns GPS mode to "on".
		click(R.id.gps_mode_preference);
		assertEquals("on", prefs().getString(MainActivity.PREFERENCE_KEY_GPS_MODE, null));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.6581);
		here.setLongitude(-139.7414);
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// The simulated fix is delivered before the shot. It must appear in EXIF within 0.001
		// degrees of each coordinate.
		shadowOf(lm).simulateLocation(here);
		idle(0);
		click(R.id.shutterbutton1);
		waitForFiles(1);
		ExifInterface exif = new ExifInterface(savedFiles()[0].getPath());
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertEquals(35.6581, latLong[0], 0.001);
		assertEquals(-139.7414, latLong[1], 0.001);
	}

	@Test
	public void gpsWithoutAFixWritesNoLocation() throws Exception {
		start();
		click(R.id.gps_mode_preference);
		click(R.id.shutterbutton1);
		waitForFiles(1);
		// Without any fix, EXIF holds no location at all.
		assertFalse(new ExifInterface(savedFiles()[0].getPath()).getLatLong(new float[2]));
	}

	@Test
	public void gpsWithoutProviderShowsNoGps() {
		// With every provider removed, turning GPS on shows no_gps in the in-app toast.
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).removeProvider(provider);
		}
		start();
		click(R.id.gps_mode_preference);
		assertEquals(context().getString(R.string.no_gps), toastText());
	}

	@Test
	public void imageCaptureSavesToExtraOutputAndReturnsOk() throws Exception {
		// Even with continuous mode saved, the capture intent writes one picture to EXTRA_OUTPUT,
		// sets RESULT_OK and leaves DCIM/Camera empty.
		shutterMode("continue");
		File out = new File(context().getCacheDir(), "capture.jpg");
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
		click(R.id.shutterbutton1);
		waitFor(() -> out.exists(), 8000);
		assertNotNull(BitmapFactory.decodeFile(out.getPath()));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(0, savedFiles().length);
	}

	@Test
	public void imageCaptureWithoutExtraOutputSavesToTheFolderAndReturnsOk() throws Exception {
		// Without EXTRA_OUTPUT the picture goes to DCIM/Camera, and the result is still RESULT_OK
		// once the looper has run.
		start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		click(R.id.shutterbutton1);
		waitForFiles(1);
		idle(0);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void beautyWhiteWhitensTheSavedPicture() throws Exception {
		prefs().edit().putString(MainActivity.PREFERENCE_KEY_EFECT_MODE, "BeautyWhite").commit();
		start();
		assertEquals(R.drawable.bt_effect_beauty, imageOf(R.id.efect_mode_preference));
		click(R.id.shutterbutton1);
		waitForFiles(1);
		// Every channel must rise above the frame's value: red from 90 to over 120, green from 110
		// to over 135, blue from 130 to over 150.
		int corner = BitmapFactory.decodeFile(savedFiles()[0].getPath()).getPixel(5, 5);
		// the camera's frame is rgb(90, 110, 130) there
		assertTrue(Color.red(corner) > 120 && Color.green(corner) > 135 && Color.blue(corner) > 150);
	}
}
