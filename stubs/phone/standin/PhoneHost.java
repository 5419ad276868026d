package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.caldeza.android.angelcameradx.MainActivity;
import jp.co.caldeza.android.angelcameradx.R;

/**
 * The phone's system part for a run under Robolectric; not part of the app.
 * It starts MainActivity as the launcher does, gives the sounds their media info and
 * hands the preview its surface as the window system would.
 */
public class PhoneHost {
	public static ActivityController<MainActivity> start(Intent intent) {
		// Every sound reports a fixed 100 ms duration and no preparation delay, whatever the file
		// holds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		FrameLayout preview = controller.get().findViewById(R.id.preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0))
				.getFakeSurfaceHolder();
		// Callbacks run at once with the preview frame's size; a real window system calls them
		// later with the surface's own size.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	public static ActivityController<MainActivity> launch() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static Bitmap screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bmp;
	}
}
