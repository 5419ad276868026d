/*
 * Draws the overlay into a bitmap of its own size and samples pixels to check the grid and level
 * lines. A fixed 640x360 dp landscape configuration keeps the sizes known. Each click on the grid
 * button moves to the next mode and saves it: none, grid, both, a level-only mode, then none
 * again. The lines are drawn in the saved base colour.
 */
package jp.co.caldeza.android.angelcameradx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class OverlayTest extends CameraTestCase {
	private Bitmap drawOverlay() {
		OverlayView overlay = activity.mOverlayView;
		// Undrawn pixels read 0, so any drawn line shows up as a non-zero alpha.
		Bitmap bmp = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bmp));
		return bmp;
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void gridButtonCyclesTheOverlayInTheBaseColour() {
		prefs().edit().putString(MainActivity.PREFERENCE_KEY_BASE_COLOR, "green").commit();
		start();
		assertEquals(R.drawable.bt_guide, imageOf(R.id.grid_mode_preference));
		assertEquals(R.drawable.bt_ev_0, imageOf(R.id.exposure_preference));
		// the overlay lines up with the area in which the preview shows
		int w = activity.mCameraPreview.getWidth(), h = activity.mCameraPreview.getHeight();
		// A vertical grid line lies a third of the way across and the level line crosses the
		// centre. For example, a preview 900 wide gives gridX 300 and levelX 450.
		int gridX = w / 3, level = h / 2 + 20, levelX = w / 2;
		assertEquals(0, drawOverlay().getPixel(gridX, 5));

		click(R.id.grid_mode_preference);
		assertEquals("grid", prefs().getString(MainActivity.PREFERENCE_KEY_GRID_MODE, null));
		int line = drawOverlay().getPixel(gridX, 5);
		// With base colour "green", the grid line is bright green with little red.
		assertTrue(Color.green(line) > 200 && Color.red(line) < 50 && Color.alpha(line) > 0);
		// A horizontal grid line crosses the left edge at a third of the height.
		assertTrue(Color.alpha(drawOverlay().getPixel(5, h / 3)) > 0);
		assertEquals(0, drawOverlay().getPixel(levelX, h / 2));

		click(R.id.grid_mode_preference);
		assertEquals("both", prefs().getString(MainActivity.PREFERENCE_KEY_GRID_MODE, null));
		Bitmap both = drawOverlay();
		assertTrue(Color.alpha(both.getPixel(gridX, 5)) > 0 && Color.alpha(both.getPixel(levelX, h / 2)) > 0);

		click(R.id.grid_mode_preference);
		Bitmap hgrid = drawOverlay();
		assertEquals(0, hgrid.getPixel(gridX, 5));
		assertTrue(Color.alpha(hgrid.getPixel(levelX, h / 2)) > 0);
		// the level line turns with the roll the sensors give
		activity.mOverlayView.setRotationData(0, 20, 0);
		// At a roll of 20, the pixel 60 px right of centre on the midline is empty.
		assertEquals(0, drawOverlay().getPixel(levelX + 60, h / 2));

		click(R.id.grid_mode_preference);
		assertEquals("none", prefs().getString(MainActivity.PREFERENCE_KEY_GRID_MODE, null));
		assertEquals(0, drawOverlay().getPixel(levelX, h / 2));
	}
}
