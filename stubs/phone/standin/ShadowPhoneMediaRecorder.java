package standin;

import android.graphics.Bitmap;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for a phone's video recorder under Robolectric; not part of the app.
 * No encoder runs here: on stop it leaves at the output path one frame of the recorded size
 * as a JPEG, where a phone leaves the movie, so that a thumbnail can be made from the file.
 */
@Implements(MediaRecorder.class)
public class ShadowPhoneMediaRecorder extends ShadowMediaRecorder {
	@Implementation
	protected void stop() {
		super.stop();
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			// Quality is fixed at 80; a failed write throws IllegalStateException from stop().
			ShadowPhoneCamera.frame(getVideoWidth(), getVideoHeight()).compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
