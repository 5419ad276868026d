/*
 * Exercises app start-up, the battery indicator and the two preference dialogs through the
 * CameraTestCase helpers. The start-up tests check that saved preferences reach both the camera
 * parameters and the button images, that a refused licence shows a platform toast and finishes the
 * activity, and that a widget launch is finishing earlier than a plain launch. The dialog tests
 * click a list item and then the positive button. They run the main looper before reading what the
 * done listener reported.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppTest extends CameraTestCase {
	@Test
	public void startRunsRefusedLicenceCheckAndRestoresSettings() {
		// Preferences are written before start so that the activity reads them while it is
		// created. The text "640x480" must arrive as a picture width of 640.
		prefs().edit().putString(MainActivity.PREFERENCE_KEY_WHITE_BALANCE, "daylight")
				.putInt(MainActivity.PREFERENCE_KEY_ZOOM, 6)
				.putString(MainActivity.PREFERENCE_KEY_PICTURE_SIZE, "640x480").commit();
		start();
		// ShadowToast reads the platform Toast here, whereas toastText reads the in-app
		// RotateToast layout.
		assertEquals(context().getString(R.string.not_licensed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(2, ((ViewGroup) view(R.id.preview)).getChildCount());
		assertEquals(View.VISIBLE, view(R.id.shutterbutton1).getVisibility());
		assertEquals(R.drawable.shutter_on, imageOf(R.id.shutterbutton1));
		assertEquals(R.drawable.bt_wb_daylight, imageOf(R.id.whitebalance_preference));
		Camera.Parameters p = params();
		assertEquals("daylight", p.getWhiteBalance());
		assertEquals(6, p.getZoom());
		assertEquals(640, p.getPictureSize().width);
	}

	@Test
	public void widgetStartFinishesBeforeTheLicenceAnswers() {
		assertTrue(finishingWhenCreated(new Intent(Intent.ACTION_MAIN).putExtra("isWidget", true)));
		assertFalse(finishingWhenCreated(new Intent(Intent.ACTION_MAIN)));
	}

	/**
	 * The check is posted to the main looper before create, so it is queued ahead of anything
	 * onCreate posts. It runs at idle(0) and samples isFinishing as it stands right after
	 * onCreate. The one-element array lets the lambda hand its result back.
	 */
	private static boolean finishingWhenCreated(Intent intent) {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		final boolean[] finishing = new boolean[1];
		new Handler(Looper.getMainLooper()).post(() -> finishing[0] = controller.get().isFinishing());
		controller.create();
		idle(0);
		return finishing[0];
	}

	@Test
	public void batteryIconFollowsBroadcastAndTapShowsPercentage() {
		start();
		// A level of 15 on a scale of 100 is 15 percent. It must select battery_1 and show as
		// battery_remain followed by " 15%".
		context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		idle(0);
		assertEquals(R.drawable.battery_1, imageOf(R.id.batteryimg));
		click(R.id.batteryimg);
		assertEquals(context().getString(R.string.battery_remain) + " 15%", toastText());
		// With the charging status set, the icon expected at 90 percent is battery_power rather
		// than a level image.
		context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		idle(0);
		assertEquals(R.drawable.battery_power, imageOf(R.id.batteryimg));
	}

	@Test
	public void checkboxDialogSavesEachTickAndReportsThemOnOk() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// "ka" starts ticked, so after item 1 ("kb") is clicked both entries must be true.
		prefs().edit().putBoolean("ka", true).commit();
		final boolean[][] done = new boolean[1][];
		MyCheckboxPreferenceDialog dialog = new MyCheckboxPreferenceDialog(host, "Title", null,
				new String[] { "A", "B" }, new String[] { "ka", "kb" });
		// Cloning keeps a snapshot of the checked array as it was when the listener was called.
		dialog.setOnDoneListener((items, checked, keys) -> done[0] = checked.clone());
		dialog.show();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking an item saves its key at once, before OK is pressed.
		shadowOf(shown).clickOnItem(1);
		assertTrue(prefs().getBoolean("kb", false));
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is run after OK so that anything the dialog posts has completed before done
		// is read.
		idle(0);
		assertArrayEquals(new boolean[] { true, true }, done[0]);
	}

	@Test
	public void selectboxDialogSavesTheChoiceAndReportsItsKeyOnOk() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] done = new String[1];
		MySelectboxPreferenceDialog dialog = new MySelectboxPreferenceDialog(host, "Title", null, "key",
				new String[] { "A", "B" }, new String[] { "ka", "kb" });
		dialog.setOnDoneListener(key -> done[0] = key);
		dialog.show();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(shown).clickOnItem(1);
		// The stored value is the key "kb" at index 1, not the label "B".
		assertEquals("kb", prefs().getString("key", null));
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("kb", done[0]);
	}
}
