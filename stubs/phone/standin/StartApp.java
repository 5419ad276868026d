package standin;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.co.caldeza.android.angelcameradx.MainActivity;
import jp.co.caldeza.android.angelcameradx.R;

/**
 * The README's start: MainActivity under Robolectric, launched as the launcher does.
 * Saves target/screen.png and prints what the screen shows. Not part of the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = PhoneHost.launch().get();
		File png = new File("target/screen.png");
		System.out.println("Licence check: " + ShadowToast.getTextOfLatestToast()
				+ (activity.isFinishing() ? " (activity finishing)" : ""));
		StringBuilder shown = new StringBuilder();
		list(activity.getWindow().getDecorView(), shown);
		System.out.println("Controls on screen:" + shown);
		View preview = ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
		Camera.Parameters p = ReflectionHelpers.<Camera>getField(preview, "mCamera").getParameters();
		System.out.println("Camera: picture " + p.get("picture-size") + ", preview " + p.get("preview-size")
				+ ", white balance " + p.getWhiteBalance() + ", scene " + p.getSceneMode() + ", zoom " + p.getZoom()
				+ "/" + p.getMaxZoom());
		PhoneHost.screenshot(activity, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void list(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if ((v instanceof ImageButton || v instanceof ToggleButton) && v.getId() != View.NO_ID) {
			out.append(' ').append(v.getResources().getResourceEntryName(v.getId()));
			if (v instanceof ToggleButton) {
				out.append('(').append(((ToggleButton) v).getText()).append(')');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				list(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
