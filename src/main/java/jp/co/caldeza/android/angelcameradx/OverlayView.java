/*
 * Draws guides over the camera preview: a rule-of-thirds grid, a level line tilted by the reported
 * roll, a focus frame for a short time after setFocus, and a self-timer mark. Setters only store
 * state and request a redraw, and onDraw reads all of it. Volatile fields and postInvalidate let
 * sensor or camera threads call the setters off the UI thread.
 */
package jp.co.caldeza.android.angelcameradx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * プレビューの上に重ねる表示 (フォーカス枠、グリッド、水平線、セルフタイマー)
 */
public class OverlayView extends View {
	public static final int FOCUS_IMAGE_CAMERA = 1;
	public static final int FOCUS_IMAGE_VIDEO = 2;
	/** フォーカス枠を表示する時間 (ms) */
	private static final long FOCUS_TIME = 500;

	private int mWidth, mHeight;
	private int mFocusImage = FOCUS_IMAGE_CAMERA;
	private volatile boolean mGrid, mHGrid, mSelfTimer;
	/**
	 * An absolute time in ms; onDraw shows the focus frame only while the current time is earlier
	 * than this.
	 */
	private volatile long mFocusUntil;
	private volatile int mRotY;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public OverlayView(Context context) {
		super(context);
		mPaint.setColor(Color.argb(128, 255, 0, 127));
		mPaint.setStrokeWidth(3);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setViewSize(int w, int h) {
		mWidth = w;
		mHeight = h;
		postInvalidate();
	}

	public void setBaseColor(int color) {
		mPaint.setColor(color);
		postInvalidate();
	}

	public void setFocusImage(int image) {
		mFocusImage = image;
		postInvalidate();
	}

	// 撮影時にフォーカス枠を少しの間表示する
	public void setFocus() {
		mFocusUntil = System.currentTimeMillis() + FOCUS_TIME;
		postInvalidate();
		// A second redraw after FOCUS_TIME clears the frame even if nothing else invalidates the
		// view.
		postDelayed(new Runnable() {
			public void run() {
				invalidate();
			}
		}, FOCUS_TIME);
	}

	public void setGrid(boolean on) {
		mGrid = on;
		postInvalidate();
	}

	public void setHGrid(boolean on) {
		mHGrid = on;
		postInvalidate();
	}

	public void setRotationData(int x, int y, int z) {
		mRotY = y;
		// Sensor updates trigger a redraw only while the level line is shown.
		if (mHGrid) {
			postInvalidate();
		}
	}

	public void setSelfTimer() {
		mSelfTimer = true;
		postInvalidate();
	}

	public void deleteSelfTimer() {
		mSelfTimer = false;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A size given through setViewSize takes the place of the view's own size.
		int w = mWidth > 0 ? mWidth : getWidth();
		int h = mHeight > 0 ? mHeight : getHeight();
		if (mGrid) {
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, mPaint);
				canvas.drawLine(0, h * i / 3f, w, h * i / 3f, mPaint);
			}
		}
		if (mHGrid) {
			// 水平線: ロール y だけ傾ける (横持ちでは y が -90 付近)
			int angle = (mRotY > -45) ? mRotY : mRotY + 90;
			canvas.save();
			canvas.rotate(angle, w / 2f, h / 2f);
			canvas.drawLine(w / 4f, h / 2f, w * 3 / 4f, h / 2f, mPaint);
			canvas.restore();
		}
		if (System.currentTimeMillis() < mFocusUntil) {
			// Example: a 1080x1920 area gives s = 180, so the photo frame is 360 square and the
			// video frame is 540x360.
			float s = Math.min(w, h) / 6f;
			if (mFocusImage == FOCUS_IMAGE_VIDEO) {
				canvas.drawRect(w / 2f - s * 1.5f, h / 2f - s, w / 2f + s * 1.5f, h / 2f + s, mPaint);
			} else {
				canvas.drawRect(w / 2f - s, h / 2f - s, w / 2f + s, h / 2f + s, mPaint);
			}
		}
		if (mSelfTimer) {
			canvas.drawCircle(w - 40, 40, 20, mPaint);
			canvas.drawLine(w - 40, 40, w - 40, 26, mPaint);
		}
	}
}
