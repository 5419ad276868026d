/*
 * Drives the device camera behind a SurfaceView. It opens the camera when a surface appears and
 * picks a preview size that matches the photo or video aspect ratio. It applies the settings
 * chosen in the UI and takes still pictures, whether single, focused, pre-focused or continuous.
 * It saves those pictures with EXIF data and records MP4 video with MediaRecorder. Shot requests
 * are posted to a main-looper handler so they run one after another, and the picture callback
 * restarts preview, saves, then either shoots again or clears mTaking. Listeners learn when the
 * surface is first ready, when the shutter opens and closes, and the path of each saved file. Most
 * public setters assume the camera is open and read its parameters fresh on every call.
 */
package jp.co.caldeza.android.angelcameradx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * カメラのプレビューと撮影、保存、動画撮影を行うクラス
 * 設定の種類: 1 フォーカス, 2 アンチバンディング, 3 ホワイトバランス, 4 フラッシュ, 5 ズーム, 6 シーン, 7 エフェクト
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraPreview";
	private static final String BEAUTY_WHITE = "BeautyWhite";
	// アイコンのある値
	private static final String[] FOCUS_MODES = { "auto", "infinity", "macro" };
	/**
	 * Kept in the same order as WHITE_BALANCE_ICONS, because getSupportedCamaraPrams pairs the two
	 * arrays by index; a new value needs its icon name at the same position.
	 */
	private static final String[] WHITE_BALANCES = { "auto", "cloudy-daylight", "daylight", "fluorescent",
			"incandescent", "shade", "twilight", "warm-fluorescent" };
	private static final String[] WHITE_BALANCE_ICONS = { "bt_wb_auto", "bt_wb_cludy", "bt_wb_daylight",
			"bt_wb_fluorescent1", "bt_wb_incandescent", "bt_wb_shade", "bt_wb_twilight", "bt_wb_fluorescent2" };
	private static final String[] SCENE_MODES = { "auto", "action", "beach", "candlelight", "fireworks",
			"landscape", "night", "night-portrait", "party", "portrait", "snow", "sports", "steadyphoto", "sunset",
			"theatre" };
	private static final String[] EFFECTS = { "none", "aqua", "blackboard", "mono", "negative", "posterize",
			"sepia", "solarize", "whiteboard" };

	private Context mContext;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume reopens the camera only while a
	 * surface exists.
	 */
	private boolean mSurfaceReady = false;
	/**
	 * Makes OnCreateListener fire only on the first surfaceChanged that finds an open camera.
	 */
	private boolean mCreated = false;
	/**
	 * 1 for photo and 2 for video; remembered so that surface changes and onResume reapply the
	 * same mode.
	 */
	private int mMovieMode = 1;
	private String mBaseColor = "pink";
	private boolean mFineMode = false;
	private boolean mBihaku = false;
	private boolean mFlashMode = false;
	private boolean mGPSRunning = false;
	private boolean mVertical = false;
	/**
	 * Volatile because callers set these flags from their own threads while camera callbacks read
	 * them.
	 */
	private volatile boolean mContinuous = false;
	private volatile boolean mTaking = false;
	private boolean mPreFocusing = false;
	/**
	 * Marks a shot that was requested during pre-focus; it is taken when setPreFocusing(false)
	 * runs.
	 */
	private boolean mShotWaiting = false;
	private String mSaveDir;
	private Uri mSaveUri;
	private MyExif mExif;
	private MediaRecorder mRecorder;
	private String mMoviePath;
	private boolean mRecording = false;
	/**
	 * 640x480 until setVideoQuality changes it; used both for the video preview aspect and for the
	 * recorder size.
	 */
	private int mVideoWidth = 640;
	private int mVideoHeight = 480;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private OnCreateListener mCreateListener;
	private OnShutterListener mShutterListener;
	private OnSaveListener mSaveListener;

	public CameraPreview(Context context) {
		super(context);
		mContext = context;
		mExif = new MyExif(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older Android versions need the push-buffers type for a camera preview surface; newer
		// ones set it themselves.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setOnCreateListener(OnCreateListener listener) {
		mCreateListener = listener;
	}

	public void setOnShutterListener(OnShutterListener listener) {
		mShutterListener = listener;
	}

	public void setOnSaveListener(OnSaveListener listener) {
		mSaveListener = listener;
	}

	//
	// プレビュー
	//
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// If the camera failed to open, nothing is sized and the create listener never fires.
		if (mCamera == null) {
			return;
		}
		// Re-running the current mode with restart sizes the preview for the new surface and
		// starts it.
		setCameraMovieMode(mMovieMode, true);
		if (!mCreated) {
			mCreated = true;
			if (mCreateListener != null) {
				mCreateListener.onCreate();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// カメラは開いたまま。プレビューだけ止め、次の面で同じ設定のまま再開する
		mSurfaceReady = false;
		stopPreview();
	}

	public void onResume() {
		if (mCamera == null && mSurfaceReady) {
			// A camera released in onPause is reopened here only if a surface still exists;
			// otherwise surfaceCreated opens it later.
			openCamera();
			setCameraMovieMode(mMovieMode, true);
		}
	}

	public void onPause() {
		// stopPreview also ends any recording, so the recorder lets go of the camera before it is
		// released.
		stopPreview();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		mExif.release();
	}

	private void stopPreview() {
		// A running recording is finished and its file reported before the preview stops.
		stopMovie();
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	// 開いていなければ開き、今の面に映す
	private void openCamera() {
		try {
			if (mCamera == null) {
				mCamera = Camera.open();
			}
			// The display is attached again even when the camera was already open, so a recreated
			// surface gets the preview.
			mCamera.setPreviewDisplay(mHolder);
		} catch (Exception e) {
			// Errors are only logged, and mCamera may stay null; surfaceChanged and requestShot
			// check for that.
			Log.e(TAG, "camera open failed", e);
		}
	}

	/**
	 * 写真(1)か動画(2)かに合わせてプレビューサイズを選ぶ
	 * @param restart true ならプレビューを止めて新しいサイズで再開する
	 * @return プレビューが映るビューの {幅, 高さ}
	 */
	public int[] setCameraMovieMode(int mode, boolean restart) {
		mMovieMode = mode;
		Camera.Parameters p = mCamera.getParameters();
		float aspect;
		if (mode == 2) {
			// Example: video 640x480 gives 1.333, and a photo size of 3264x2448 gives the same
			// 1.333.
			aspect = (float) mVideoWidth / mVideoHeight;
		} else {
			Camera.Size ps = p.getPictureSize();
			aspect = (float) ps.width / ps.height;
		}
		// 縦横比が最も近く、その中で最も大きいサイズ
		Camera.Size best = null;
		for (Camera.Size s : p.getSupportedPreviewSizes()) {
			if (best == null) {
				best = s;
				continue;
			}
			float d = Math.abs((float) s.width / s.height - aspect);
			float bd = Math.abs((float) best.width / best.height - aspect);
			// Aspect ratios within 0.01 of each other count as equal, and then the wider size
			// wins. With a target of 1.333, 640x480 beats 1280x720 (difference 0.444), and 800x600
			// then replaces 640x480 as a wider tie. The first size is taken as is and only
			// compared afterwards.
			if (d < bd - 0.01f || (Math.abs(d - bd) <= 0.01f && s.width > best.width)) {
				best = s;
			}
		}
		p.setPreviewSize(best.width, best.height);
		// Preview size can only change while preview is stopped, so with restart the parameters
		// are applied between stop and start; without it the caller must make sure preview is not
		// running.
		if (restart) {
			mCamera.stopPreview();
		}
		mCamera.setParameters(p);
		if (restart) {
			mCamera.startPreview();
		}
		// 画面上の大きさ: プレビューはビュー全体に映る
		int w = getWidth(), h = getHeight();
		// Before layout the view has no size yet, so the chosen preview size is returned instead.
		if (w == 0 || h == 0) {
			return new int[] { best.width, best.height };
		}
		return new int[] { w, h };
	}

	//
	// サイズ
	//
	public List<Camera.Size> getSupportedPictureSizes() {
		return mCamera.getParameters().getSupportedPictureSizes();
	}

	public Camera.Size getPictureSize() {
		return mCamera.getParameters().getPictureSize();
	}

	public void setPictureSize(int w, int h) {
		Camera.Parameters p = mCamera.getParameters();
		p.setPictureSize(w, h);
		mCamera.setParameters(p);
	}

	public void setPictureSize(Camera.Size size) {
		setPictureSize(size.width, size.height);
	}

	// 動画サイズが無い機種ではプレビューサイズが動画サイズになる
	public List<Camera.Size> getSupportedVideoSizes() {
		Camera.Parameters p = mCamera.getParameters();
		List<Camera.Size> sizes = p.getSupportedVideoSizes();
		// A null list means the device reports no separate video sizes.
		return sizes != null ? sizes : p.getSupportedPreviewSizes();
	}

	/**
	 * @param quality "幅x高さ"
	 * @param apply true なら動画モードのプレビューにすぐ反映する
	 */
	public void setVideoQuality(String quality, boolean apply) {
		// Example: "1280x720" gives 1280 and 720; a string without an x leads to an exception.
		String[] wh = quality.split("x");
		mVideoWidth = Integer.parseInt(wh[0]);
		mVideoHeight = Integer.parseInt(wh[1]);
		// The size is applied at once only in video mode; photo mode picks it up the next time
		// mode 2 is set.
		if (apply && mMovieMode == 2) {
			setCameraMovieMode(2, true);
		}
	}

	//
	// カメラ設定
	//
	private List<String> getSupportedValues(Camera.Parameters p, int type) {
		// Zoom (5) has no value list, so it returns null like an unknown type, and callers treat
		// null as unsupported.
		switch (type) {
		case 1:
			return p.getSupportedFocusModes();
		case 2:
			return p.getSupportedAntibanding();
		case 3:
			return p.getSupportedWhiteBalance();
		case 4:
			return p.getSupportedFlashModes();
		case 6:
			return p.getSupportedSceneModes();
		case 7:
			return p.getSupportedColorEffects();
		}
		return null;
	}

	private int getIcon(String name, boolean colored) {
		// Pink uses the plain resource name; another colour X turns "bt_effect_sepia" into
		// "bt_effect_sepia_X". getIdentifier returns 0 when no such drawable exists.
		if (colored && !mBaseColor.equals("pink")) {
			name = name + "_" + mBaseColor;
		}
		return getResources().getIdentifier(name, "drawable", mContext.getPackageName());
	}

	/**
	 * カメラが対応し、アイコンのある値の一覧。対応しない設定では空
	 */
	public List<CameraSupportedParams> getSupportedCamaraPrams(int type) {
		List<CameraSupportedParams> result = new ArrayList<CameraSupportedParams>();
		List<String> supported = getSupportedValues(mCamera.getParameters(), type);
		if (supported == null) {
			return result;
		}
		String[] known;
		if (type == 1) {
			known = FOCUS_MODES;
		} else if (type == 3) {
			known = WHITE_BALANCES;
		} else if (type == 6) {
			known = SCENE_MODES;
		} else if (type == 7) {
			known = EFFECTS;
		} else {
			// Types without a known array, such as antibanding and flash, list every supported
			// value as is, with no icon (0).
			for (String s : supported) {
				result.add(new CameraSupportedParams(s, s, 0));
			}
			return result;
		}
		for (int i = 0; i < known.length; i++) {
			String key = known[i];
			// Values the camera does not support are skipped, and supported values missing from
			// the array never appear, so the list follows the array's order.
			if (!supported.contains(key)) {
				continue;
			}
			int icon;
			if (type == 1) {
				icon = getIcon("bt_focus_" + key, false);
			} else if (type == 3) {
				icon = getIcon(WHITE_BALANCE_ICONS[i], false);
			} else if (type == 6) {
				// Dashes are removed for the resource name, so "night-portrait" looks up
				// "bt_scene_nightportrait".
				icon = key.equals("auto") ? R.drawable.bt_scene_auto
						: getIcon("bt_scene_" + key.replace("-", ""), true);
			} else {
				icon = key.equals("none") ? R.drawable.bt_effect_off : getIcon("bt_effect_" + key, true);
			}
			result.add(new CameraSupportedParams(key, key, icon));
		}
		// BeautyWhite is not a camera value: setCamaraParam ignores it because it fails the
		// supported check, and the whitening is switched through setBihaku instead.
		if (type == 7 && !result.isEmpty()) {
			// 美白はソフトウェアで行う
			result.add(new CameraSupportedParams(BEAUTY_WHITE, BEAUTY_WHITE, getIcon("bt_effect_beauty", true)));
		}
		return result;
	}

	public void setCamaraParam(int type, String value) {
		Camera.Parameters p = mCamera.getParameters();
		if (type == 5) {
			if (p.isZoomSupported()) {
				// Clamped to 0..max, so "40" with a maximum of 30 becomes 30; a non-numeric value
				// throws NumberFormatException.
				p.setZoom(Math.max(0, Math.min(Integer.parseInt(value), p.getMaxZoom())));
				mCamera.setParameters(p);
			}
			return;
		}
		List<String> supported = getSupportedValues(p, type);
		// Unsupported values are ignored without notice, so callers can pass stored preferences as
		// they are.
		if (supported == null || !supported.contains(value)) {
			return;
		}
		switch (type) {
		case 1:
			p.setFocusMode(value);
			break;
		case 2:
			p.setAntibanding(value);
			break;
		case 3:
			p.setWhiteBalance(value);
			break;
		case 4:
			p.setFlashMode(value);
			break;
		case 6:
			p.setSceneMode(value);
			break;
		case 7:
			p.setColorEffect(value);
			break;
		}
		mCamera.setParameters(p);
	}

	public void setBaseColor(String color) {
		mBaseColor = color;
	}

	public void setBihaku(boolean on) {
		mBihaku = on;
	}

	// ズーム非対応なら -1
	public int getMaxZoom() {
		Camera.Parameters p = mCamera.getParameters();
		return p.isZoomSupported() ? p.getMaxZoom() : -1;
	}

	/**
	 * 露出補正 -2..2 (0.5EV 単位)
	 */
	public void setExposure(int level) {
		Camera.Parameters p = mCamera.getParameters();
		float step = p.getExposureCompensationStep();
		if (step <= 0) {
			return;
		}
		// level counts in 0.5 EV steps. For example, level 2 is 1.0 EV, and with a device step of
		// 0.5 that gives index 2; the result is then clamped to the device range.
		int index = Math.round(level * 0.5f / step);
		index = Math.max(p.getMinExposureCompensation(), Math.min(p.getMaxExposureCompensation(), index));
		p.setExposureCompensation(index);
		mCamera.setParameters(p);
	}

	public boolean isSupportedExposure() {
		Camera.Parameters p = mCamera.getParameters();
		// A range of 0..0 means the camera has no exposure compensation.
		return p.getMinExposureCompensation() != 0 || p.getMaxExposureCompensation() != 0;
	}

	// 写真のフラッシュ
	public void setFlashMode(boolean on) {
		// Remembered so that setFlash(false) can return to this choice after the torch has been
		// on.
		mFlashMode = on;
		setCamaraParam(4, on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
	}

	// ライトをすぐに点灯・消灯する (ビデオライト、セルフタイマー)
	public void setFlash(boolean on) {
		if (mCamera == null) {
			return;
		}
		setCamaraParam(4, on ? Camera.Parameters.FLASH_MODE_TORCH
				: (mFlashMode ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF));
	}

	public void setShutterSound() {
		boolean on = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean(MainActivity.PREFERENCE_KEY_SHUTTER_SOUND, false);
		mCamera.enableShutterSound(on);
	}

	public boolean setGPSMode(boolean on) {
		if (on) {
			// Holds whatever startGPS reports, so pictures get a location only if GPS actually
			// started.
			mGPSRunning = mExif.startGPS();
		} else {
			mExif.stopGPS();
			mGPSRunning = false;
		}
		return mGPSRunning;
	}

	public void setSaveDir(String dir) {
		mSaveDir = dir;
	}

	public void setSaveUri(Uri uri) {
		mSaveUri = uri;
	}

	//
	// 撮影
	//
	public void setFineMode(boolean fine) {
		mFineMode = fine;
	}

	public void takePicture(boolean vertical) {
		requestShot(vertical, false);
	}

	// ピントを合わせてから撮る
	public void takeFinePicture(boolean vertical) {
		requestShot(vertical, true);
	}

	public void takeContinuousPictureStart(boolean vertical) {
		// The flag is set before the request so that the first shot's callback already sees it and
		// chains the next shot.
		mContinuous = true;
		requestShot(vertical, false);
	}

	public void takeContinuousPictureEnd() {
		// Only stops the chain; the shot in progress still completes and clears mTaking.
		mContinuous = false;
	}

	/**
	 * true でピントを合わせ、その間に頼まれた撮影を待たせる。false で待たせた撮影をする
	 */
	public void setPreFocusing(final boolean on) {
		mHandler.post(new Runnable() {
			public void run() {
				mPreFocusing = on;
				if (on) {
					// ピントを合わせるだけ。撮影は false の時に行う
					mCamera.autoFocus(new Camera.AutoFocusCallback() {
						// The focus result is not used; this call only settles focus ahead of the
						// shot.
						public void onAutoFocus(boolean success, Camera camera) {
						}
					});
				} else if (mShotWaiting) {
					mShotWaiting = false;
					capture();
				}
			}
		});
	}

	private void requestShot(final boolean vertical, final boolean focus) {
		mHandler.post(new Runnable() {
			public void run() {
				// Requests that come in while a shot is running, or while the camera is closed,
				// are dropped rather than queued.
				if (mTaking || mCamera == null) {
					return;
				}
				mTaking = true;
				mVertical = vertical;
				if (mPreFocusing) {
					// The shot waits for setPreFocusing(false), and mTaking stays true meanwhile,
					// so further requests are dropped.
					mShotWaiting = true;
				} else if (focus) {
					mCamera.autoFocus(new Camera.AutoFocusCallback() {
						public void onAutoFocus(boolean success, Camera camera) {
							// The picture is taken whether or not focusing succeeded.
							capture();
						}
					});
				} else {
					capture();
				}
			}
		});
	}

	private void capture() {
		Camera.Parameters p = mCamera.getParameters();
		// Quality is 100 in fine mode and 85 otherwise; whiten re-encodes with the same setting.
		p.setJpegQuality(mFineMode ? 100 : 85);
		mCamera.setParameters(p);
		mCamera.takePicture(new Camera.ShutterCallback() {
			public void onShutter() {
				if (mShutterListener != null) {
					mShutterListener.onShutter(true);
				}
			}
		}, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				// Preview stops after takePicture, so it is restarted before the slower save.
				camera.startPreview();
				String path = savePicture(data);
				if (path != null && mSaveListener != null) {
					mSaveListener.onSave(path);
				}
				// In continuous mode the next shot starts from this callback, so shots never
				// overlap; mTaking stays true until continuous mode is turned off.
				if (mContinuous) {
					capture();
				} else {
					mTaking = false;
					if (mShutterListener != null) {
						mShutterListener.onShutter(false);
					}
				}
			}
		});
	}

	private String savePicture(byte[] data) {
		if (mBihaku) {
			// Whitening happens before the write, so both the file and its EXIF describe the
			// whitened image.
			data = whiten(data);
		}
		String path = writeFile(data, "jpg");
		if (path != null) {
			mExif.setFilename(path);
			// Orientation is recorded as an EXIF tag instead of rotating the pixels.
			mExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(mVertical
					? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_NORMAL));
			if (mGPSRunning) {
				mExif.setGPSLocation();
			}
			mExif.save();
		}
		return path;
	}

	// 美白: 各画素を白に近づける
	private byte[] whiten(byte[] data) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null) {
			return data;
		}
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			// Each channel moves a quarter of the way toward 255: 100 becomes 100 + 155/4 = 138,
			// and 255 stays 255, so a value never overflows.
			r += (255 - r) / 4;
			g += (255 - g) / 4;
			b += (255 - b) / 4;
			// Alpha is kept from the original pixel.
			pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		Bitmap out = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		out.compress(Bitmap.CompressFormat.JPEG, mFineMode ? 100 : 85, bos);
		bmp.recycle();
		out.recycle();
		return bos.toByteArray();
	}

	private File newFile(String ext) {
		File dir = mSaveDir != null ? new File(mSaveDir)
				: new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		// Names use the time to the millisecond; a name that already exists gets _1, _2 and so on,
		// such as name_1.jpg.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		File f = new File(dir, name + "." + ext);
		for (int i = 1; f.exists(); i++) {
			f = new File(dir, name + "_" + i + "." + ext);
		}
		return f;
	}

	// 外部アプリから頼まれた時はそのファイルに保存する
	private String writeFile(byte[] data, String ext) {
		// When a save URI is set, its path is used directly as the file, so every picture written
		// while it is set goes to that one file.
		File f = mSaveUri != null ? new File(mSaveUri.getPath()) : newFile(ext);
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
			return f.getPath();
		} catch (Exception e) {
			Log.e(TAG, "save failed", e);
			// A null path makes callers skip onSave.
			return null;
		}
	}

	/**
	 * 相手の端末から届いた JPEG を新しい写真として保存する
	 */
	public void saveRawFile(byte[] data) {
		// The shutter listener is switched on and off around the save, just as for a camera shot.
		if (mShutterListener != null) {
			mShutterListener.onShutter(true);
		}
		String path = writeFile(data, "jpg");
		if (path != null && mSaveListener != null) {
			mSaveListener.onSave(path);
		}
		if (mShutterListener != null) {
			mShutterListener.onShutter(false);
		}
	}

	//
	// 動画
	//
	public void startMovie(boolean vertical) {
		mMoviePath = newFile("mp4").getPath();
		// Unlocking hands the camera to MediaRecorder; it is locked again on failure or in
		// stopMovie. The setters follow MediaRecorder's required order: sources, format, then
		// size, encoders and output.
		mCamera.unlock();
		mRecorder = new MediaRecorder();
		mRecorder.setCamera(mCamera);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setVideoSize(mVideoWidth, mVideoHeight);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(mMoviePath);
		mRecorder.setPreviewDisplay(mHolder.getSurface());
		mRecorder.setOrientationHint(vertical ? 90 : 0);
		try {
			mRecorder.prepare();
			mRecorder.start();
			mRecording = true;
		} catch (Exception e) {
			// On failure the recorder is freed and the camera relocked while mRecording stays
			// false, so stopMovie does nothing and no file is reported.
			Log.e(TAG, "recording failed", e);
			mRecorder.release();
			mRecorder = null;
			mCamera.lock();
		}
	}

	public void stopMovie() {
		// Does nothing when not recording, so stopPreview can always call it.
		if (!mRecording) {
			return;
		}
		mRecording = false;
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		mCamera.lock();
		if (mSaveListener != null) {
			// The path is reported only after stop has finished the file.
			mSaveListener.onSave(mMoviePath);
		}
	}

	public boolean isNowRecording() {
		return mRecording;
	}

	public interface OnCreateListener {
		public void onCreate();
	}

	public interface OnShutterListener {
		public void onShutter(boolean on);
	}

	public interface OnSaveListener {
		public void onSave(String path);
	}
}
