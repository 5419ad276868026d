package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for a phone's camera under Robolectric; not part of the app.
 * It reports a phone's settings and sizes, answers autofocus, and hands back a real JPEG
 * of the set picture size, each a little after the call, on the main thread, as a phone does.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
	public static final long FOCUS_MS = 50;
	public static final long CAPTURE_MS = 100;
	private static final String[][] PHONE = {
			{ "picture-size-values", "1600x1200,1280x960,640x480,320x240" },
			{ "preview-size-values", "1280x960,800x480,640x480,320x240" },
			{ "focus-mode-values", "auto,infinity,macro" },
			{ "flash-mode-values", "off,auto,on,torch" },
			{ "flash-mode", "off" },
			{ "whitebalance-values", "auto,incandescent,fluorescent,warm-fluorescent,daylight,cloudy-daylight,twilight,shade" },
			{ "whitebalance", "auto" },
			{ "scene-mode-values", "auto,action,portrait,landscape,night,night-portrait,theatre,beach,snow,sunset,steadyphoto,fireworks,sports,party,candlelight" },
			{ "scene-mode", "auto" },
			{ "effect-values", "none,mono,negative,solarize,sepia,posterize,whiteboard,blackboard,aqua" },
			{ "effect", "none" },
			{ "antibanding-values", "auto,50hz,60hz,off" },
			{ "antibanding", "auto" },
			{ "zoom-supported", "true" },
			{ "max-zoom", "30" },
			{ "zoom", "0" },
			{ "jpeg-quality", "90" } };

	@RealObject
	private Camera mRealCamera;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters p = super.getParameters();
		// A real camera reports its hardware's lists; these are fixed, filled in whenever the
		// white-balance list is absent.
		if (p.get("whitebalance-values") == null) {
			for (String[] kv : PHONE) {
				p.set(kv[0], kv[1]);
			}
		}
		return p;
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Focus always reports success FOCUS_MS later; a real camera can report failure.
				if (hasRequestedAutoFocus()) {
					invokeAutoFocusCallback(true, mRealCamera);
				}
			}
		}, FOCUS_MS);
	}

	@Implementation
	protected void lock() {
		reconnect();
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		stopPreview();
		final Camera.Parameters p = getParameters();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (raw != null) {
					raw.onPictureTaken(null, mRealCamera);
				}
				Camera.Size size = p.getPictureSize();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The JPEG is a drawn frame, not sensor output, at the set size and quality.
				frame(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, p.getJpegQuality(), out);
				if (jpeg != null) {
					jpeg.onPictureTaken(out.toByteArray(), mRealCamera);
				}
			}
		}, CAPTURE_MS);
	}

	/** What the lens sees: a mid-grey scene with a round subject. */
	public static Bitmap frame(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.rgb(90, 110, 130));
		Paint paint = new Paint();
		paint.setColor(Color.rgb(200, 150, 120));
		c.drawCircle(w / 2f, h / 2f, h / 4f, paint);
		return bmp;
	}
}
