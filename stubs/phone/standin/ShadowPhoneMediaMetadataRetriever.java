package standin;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for a phone's media reader under Robolectric; not part of the app.
 * It gives the frame that ShadowPhoneMediaRecorder left in a movie file as the file's picture.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowPhoneMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
	private String mPath;

	@Implementation
	protected void setDataSource(String path) {
		super.setDataSource(path);
		mPath = path;
	}

	@Implementation
	protected byte[] getEmbeddedPicture() {
		try {
			byte[] data = Files.readAllBytes(Paths.get(mPath));
			// Returns the whole file if it starts like a JPEG; a real reader returns embedded art.
			return data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? data : null;
		} catch (IOException e) {
			return null;
		}
	}
}
