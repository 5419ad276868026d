/*
 * Runs a full-screen camera screen: it stacks a CameraPreview and an OverlayView in the preview
 * frame, and wires on-screen buttons, hardware keys, a self-timer and a Bluetooth peer to the
 * shutter. Each setting button cycles a value stored in SharedPreferences and pushes it to
 * CameraPreview. initByPreferences replays all stored values once the preview reports it was
 * created. The shared isSaving flag blocks setting changes during a capture and keeps
 * SavingImageThread animating until a shutter or save callback clears it. Sensor callbacks rotate
 * the controls and release shots that wait for a steady device.
 */
package jp.co.caldeza.android.angelcameradx;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements GestureDetector.OnDoubleTapListener ,GestureDetector.OnGestureListener{

	/**
	 * Saved in onCreate before the music stream is raised to a minimum level, and written back in
	 * onDestroy.
	 */
	AudioManager mAudioManager;
	int mOldVolume;
	CameraPreview mCameraPreview;
	OverlayView mOverlayView;
	/**
	 * The four players below are created once in onCreate and released in onDestroy. The
	 * self-timer beeps play only when the shutter-sound preference is on, and the zoom beeps only
	 * when the sound toggle is checked.
	 */
	MediaPlayer mSelfBeep;
	MediaPlayer mSelfBeepLast;
	MediaPlayer mZoomBeepUp;
	MediaPlayer mZoomBeepDown;
	/**
	 * Partial wake lock acquired in onCreate and onRestart, and released in onStop and onDestroy,
	 * so it is held only while the activity is not stopped.
	 */
	PowerManager.WakeLock wakelock;
	SharedPreferences mPreferences;
	MySensorListener mSensorListener;
	private GestureDetector mGestureDetector;
	/**
	 * Last focus value read from preferences by initByPreferences; it picks the focus icon, with
	 * anything other than "auto" or "infinity" shown as macro.
	 */
	private String mCurrentFocus = "";
	private ImageButton scene_preferences;
	private ImageButton mFocusButton;
	private ImageButton gps_mode_preferences;
	private ImageButton white_balance_preferences;
	private ImageButton grid_mode_preferences;
	private ImageButton self_timer_preferences;
	private ImageButton setting_preferences;
	/**
	 * Static because the static batteryReceiver writes its icon; it is assigned in onCreate before
	 * the receiver is registered.
	 */
	private static ImageView mBatteryImageView;
	/**
	 * Last battery percentage computed by batteryReceiver, shown in a toast when the battery icon
	 * is tapped.
	 */
	static int mCurrentBattery = 0;
	private TextView mTotalPictureView;
	private ToggleButton flashmode_preferences;
	private ToggleButton shutter_sound_preferences;
	private ImageButton zoom_plus_preferences;
	private ImageButton zoom_minus_preferences;
	private ImageButton efect_preferences;
	private ImageView zoom_level_img;
	private ImageView zoom_bg;
	private ImageView handle_img;
	private ImageButton exposure_preferences;
	private ImageButton shuttermode_preferences;
	private ImageButton shutter_button1;
	ImageButton mMovieRecButtton;
	private ImageButton mThumbnailButton;
	private ImageView mSavingImageView;
	/**
	 * Path of the most recently saved file, opened by the thumbnail button; while it is null a tap
	 * does nothing.
	 */
	private String mCurrentThumbnailPath = null;
	RotateListScrollView prefView;
	boolean mIsSupportedExposure = false;

	/**
	 * Either "camera" or "movie". It decides whether the shutter starts and stops recording, which
	 * flash background is used, how createThumbnail decodes the file, and which buttons
	 * setPreferencesVisible hides.
	 */
	private String cameraSwitchMode = "camera";
	
	/**
	 * One of "none", "sec3", "sec5", "sec10" or "sec20", as cycled by createSelfTimerPreferences;
	 * any value other than "none" routes shutter presses into takeSelfTimer.
	 */
	private String mSelfTimerStatus = "none";
	/**
	 * True from takeSelfTimer until the shutter callback reports a shot, so a second press during
	 * a countdown does not start another timer.
	 */
	private boolean mNowSelfTimer = false;
	/**
	 * Shutter mode string "normal", "continue", "fine" or "movie", taken from the shutter-mode
	 * preference; it picks the capture call in the click, touch and key handlers.
	 */
	private String mCurrentContinueShutterMode = "normal";
	/**
	 * Toggled by a single tap; setPreferencesVisible shows or hides the control buttons from it.
	 */
	boolean mCurrentPreferencesVislble = true;
	FrameLayout m_previewLayout = null;
	
	/**
	 * Spinner thread started by setSavingImage and stopped by setThumbnail; each capture replaces
	 * the reference with a new thread.
	 */
	private SavingImageThread mSaveImageThread;
	
	/**
	 * The drawable ids in this block are filled by setBaseColor, either with the default pink
	 * drawables or with colour-suffixed ones, and are read whenever a button icon is refreshed.
	 */
	private int mSceneModeActionId;
	private int mSceneModeBeachId;           
	private int mSceneModeCandlelightId;
	private int mSceneModeFireworksId;
	private int mSceneModeLandScapeId;
	private int mSceneModeNightId;
	private int mSceneModeNightportraitId;
	private int mSceneModePartyId;
	private int mSceneModePortraitId;
	private int mSceneModeSnowId;
	private int mSceneModeSportsId;
	private int mSceneModeSteadyphotoId;
	private int mSceneModeSunsetId;
	private int mSceneModeTheaterId;
	
	private int mEffectModeAquaId; 
	private int mEffectModeBeautyId;
	private int mEffectModeBlackboardId;
	private int mEffectModeMonoId;
	private int mEffectModeNegativeId;
	private int mEffectModePosterizeId;
	private int mEffectModeSepiaId;
	private int mEffectModeSolarizeId;
	private int mEffectModeWhiteboardId;
	private int mShutterModeFineId; 
	private int mShutterModeMovieId; 
	private int mFlashModeOffId; 
	private int mSoundModeOffId;
	private int mBluetoothModeConId;
	private int mBluetoothModeOnId;
	private int mSutterButtonOnId;
	private int mSutterButtonRemoteOnId;
	private int mSutterButtonOffId;
	private int mSutterButtonRemoteOffId;
	private int mSelfTimerMode3Id; 
	private int mSelfTimerMode5Id;
	private int mSelfTimerMode10Id;
	private int mSelfTimerMode20Id;
	private int mZoomLevel1Id; 
	private int mZoomLevel2Id; 
	private int mZoomLevel3Id; 
	private int mZoomLevel4Id; 
	private int mZoomLevel5Id; 
	private int mZoomLevel6Id; 
	private int mZoomLevel7Id; 
	private int mZoomLevelPlusId;
	private int mZoomLevelMinusId;
	private int mGpsModeOnId;
	private int mExposureP1Id;
	private int mExposureP2Id;
	private int mExposureM1Id;
	private int mExposureM2Id;
	private int mMovieRecButtonOnId;
	private int mVideoLightOff;
	
	/**
	 * Keys under which the settings live in the default SharedPreferences; MainPreference and the
	 * button handlers here share them.
	 */
	public static final String PREFERENCE_KEY_WHITE_BALANCE = "key_white_balance_preference";
	public static final String PREFERENCE_KEY_SCENE_MODE = "key_scene_mode_preference";
	public static final String PREFERENCE_KEY_EFECT_MODE = "key_efect_mode_preference";
	public static final String PREFERENCE_KEY_FOCUS= "key_focus_preference";
	public static final String PREFERENCE_KEY_ANTIBINDING= "key_antibinding_preference";
	public static final String PREFERENCE_KEY_FLASH_MODE= "key_flash_mode_preference";
	public static final String PREFERENCE_KEY_PICTURE_SIZE= "key_picture_size_preference";
	public static final String PREFERENCE_KEY_SHUTTER_SOUND= "key_shutter_sound_preference";
	public static final String PREFERENCE_KEY_GRID_MODE= "key_grid_mode_preference";
	public static final String PREFERENCE_KEY_GPS_MODE= "key_gps_mode_preference";
	public static final String PREFERENCE_KEY_SELF_TIMER_MODE= "key_self_timer_preference";
	public static final String PREFERENCE_KEY_SHUTTER_MODE= "key_shutter_mode_preference";
	public static final String PREFERENCE_KEY_VIDEO_SIZE = "key_video_size_preference";
	public static final String PREFERENCE_KEY_WIDGET_LAUNCH_GALLERY = "key_widget_launch_gallery_preference";
	public static final String PREFERENCE_KEY_EXPOSURE = "key_exposure_preference";
	public static final String PREFERENCE_KEY_ZOOM = "key_zoom_preference";
	public static final String PREFERENCE_KEY_ANTIVIBRATION= "key_antivibration_preference";
	public static final String PREFERENCE_KEY_PREFOCUS_MODE= "key_prefocus_preference";
	public static final String PREFERENCE_KEY_SAVE_FILE_PATH="key_save_file_path";
	public static final String PREFERENCE_KEY_BASE_COLOR="key_base_color_preference";
	
	/**
	 * Support flags set from the camera's supported values in initByPreferences; buttonAnimation
	 * and setPreferencesVisible skip the buttons of unsupported features so hidden views stay
	 * hidden.
	 */
	private boolean mIsSupportedAntibinding = false;
	private boolean mIsSupportedFlash = false;
	private boolean mIsSupportedZoom = false;
	private boolean mIsSupportedEfect = false;
	private boolean mIsSupportedScene = false;
	
	/**
	 * Anti-vibration preference; when true, a shot is held back until the sensor callback reports
	 * a steady reading.
	 */
	private boolean mAntiVibrationStatus =false;
	
	/**
	 * Number of shots reported through the shutter callback this session, shown as " pics: N".
	 */
	private int mTotalPictures = 0;
	/**
	 * True from the shutter press until the shutter callback reports off or setThumbnail runs.
	 * While true, every setting handler returns without acting and SavingImageThread keeps
	 * animating.
	 */
	private boolean isSaving = false;
	
	/**
	 * Orientation state kept by buttonRotation and setPreferencesVisible: at most one of the two
	 * is true, and together they decide the -90 or 0 degree rotation of buttons, toasts and the
	 * preference list.
	 */
	private boolean mVRotStatus = false;
	private boolean mHRotStatus = false;
	
	/**
	 * Previous sensor sample stored by checkAntiVibration, compared with each new sample to judge
	 * steadiness.
	 */
	private int mAntiVibrationX = 0;
	private int mAntiVibrationY = 0;
	private int mAntiVibrationZ = 0;
	
	/**
	 * Set by the sensor callback when checkAntiVibration sees a steady reading; the threads
	 * waiting to shoot poll it and reset it to false once they use it.
	 */
	private boolean mAntiVibration = false;
	
	/**
	 * Current zoom step, kept within 0..mMaxZoomValue by the zoom handlers and stored under
	 * PREFERENCE_KEY_ZOOM.
	 */
	private int mCurrentZoomValue = 0;
	private int mMaxZoomValue = 0;
	/**
	 * Loop flag for the zoom repeat threads: set on ACTION_DOWN of a zoom button and cleared on
	 * ACTION_UP, which ends the thread.
	 */
	private boolean mZoomStatus = false;
	
	/**
	 * Latest y value from the sensor, reused by the preview-created callback and
	 * setPreferencesVisible to rotate the buttons without waiting for a new sample.
	 */
	private int mNowY = 0;
	/**
	 * Stays false until CameraPreview's create callback runs; both rotation routines ignore the
	 * sensor until then.
	 */
	private boolean mCameraPreviewCreated = false;

	/**
	 * Built during activity construction on the main thread, so its posts run on the UI thread;
	 * worker threads use it to touch views.
	 */
	Handler mHandler = new Handler();
	
	///////  BlueTooth //////
	private static final String TAG = "BluetoothActivity";
	/**
	 * When true, the Bluetooth paths write their Log messages.
	 */
	private static final boolean D = true;
	  private BluetoothAdapter mBluetoothAdapter = null;
	    // Member object for the Bluetooth service
	    private BluetoothService mService = null;
	    // Intent request codes
	    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	    private static final int REQUEST_ENABLE_BT = 3;
	    // Key names received from the BluetoothService Handler
	    public static final String DEVICE_NAME = "device_name";
	    public static final String TOAST = "toast";
	    // Name of the connected device
	    private String mConnectedDeviceName = null;
	   
	    /**
	     * Set when the peer asks this device to shoot; onSave then sends the saved file back over
	     * Bluetooth and clears it.
	     */
	    boolean isRemoteTakePicture = false;
	 ///////////////////
	    boolean mBlueToothEnable = false; 
	   
	    /**
	     * Lets initByPreferences apply the system-stream mute from the stored shutter-sound value
	     * only on its first call; later changes go through createShutterSoundPreferences.
	     */
	    boolean mFirstStreamMute = true;
	    
	    boolean mIsPrefDisplay = false; 
	    
	    /**
	     * Set when the activity was started with ACTION_IMAGE_CAPTURE. onSave then returns
	     * RESULT_OK and finishes instead of showing a thumbnail, and mExternalOutputFile holds the
	     * path taken from EXTRA_OUTPUT.
	     */
	    boolean mIsExternalOutput = false; 
	    String mExternalOutputFile;
	    
	    /**
	     * Static receiver for ACTION_BATTERY_CHANGED, registered in onCreate and unregistered in
	     * onDestroy; it updates mCurrentBattery and the battery icon.
	     */
	    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver(){
		     int scale = 100;
		     int level = 0;
		     @Override
		     public void onReceive(Context context, Intent intent) {
		      if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
		       level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		       scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		       // Level and scale give a percentage, for example level 45 with scale 100 gives
		       // 45.0, truncated to 45, which falls in the 20 to 50 band and shows battery_2.
		       float fl = (float)level / scale * 100;
		       int percent = (int)fl;
		       mCurrentBattery = percent;
		      // Pick the battery icon for the remaining percentage
		      int resid = R.drawable.battery_empty;
		      if( percent <= 10) resid = R.drawable.battery_empty;
		      else if( percent > 10 && percent <= 20 ) resid = R.drawable.battery_1;
		      else if( percent > 20 && percent <= 50 ) resid = R.drawable.battery_2;
		      else if( percent > 50 && percent <= 80 ) resid = R.drawable.battery_3;
		      else if( percent > 80 ) resid = R.drawable.battery_4;

		      // It is being charged
		      if(intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING){
		       resid = R.drawable.battery_power;
		      }

		      mBatteryImageView.setImageResource(resid);
		     }
		     }
		    };

	 // Handler of messages from the Bluetooth service.
	 // Service state 3 means connected.
	    private final Handler mBluetoothHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // msg.what selects the kind of event sent by BluetoothService; values 1, 2, 4 and
	            // 5 are handled and 3 is ignored.
	            switch (msg.what) {
	            case 1:
	                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
	                // For arg1 values 0, 1 and 4 the icons are refreshed from mService.getState()
	                // rather than from arg1, so the shutter and Bluetooth buttons always match the
	                // live connection.
	                switch (msg.arg1) {
	                case 0:
	                case 1:
	                case 4:
	                	if ( mService.getState() != 3){
	                		shutter_button1.setImageResource(mSutterButtonOnId);
	                		setting_preferences.setImageResource(mBluetoothModeOnId);
	                	}else{
	                		shutter_button1.setImageResource(mSutterButtonRemoteOnId);
	                    	setting_preferences.setImageResource(mBluetoothModeConId);
	                	}
	                    break;
	                }
	                break;
	            case 3:
	                break;
	            case 2:
	                // Data from the peer. arg2 tells text from binary, and its values 1 and 2 are
	                // the same type bytes that sendMessage and sendBinaryMessage pass to write.
	                byte[] readBuf = (byte[]) msg.obj;
	                if ( msg.arg2 == 1 ){
	                	// arg1 is taken as the number of valid bytes in readBuf, so only that
	                	// prefix is decoded.
	                	String message = new String(readBuf,0,msg.arg1);
	                	// The peer asked this device to shoot: it marks the request as remote,
	                	// shows the spinner, dims the shutter and takes a normal or fine picture,
	                	// and onSave later sends the file back.
	                	if ( message.endsWith("takepicture")){
	                		isRemoteTakePicture = true;
	                		setSavingImage();
	                    	if ( mService.getState() != 3){
	                    		shutter_button1.setImageResource(mSutterButtonOffId);
	                    	}else{
	                        	shutter_button1.setImageResource(mSutterButtonRemoteOffId);
	                    	}
		                	isSaving = true;
		                	if ( mCurrentContinueShutterMode.equals("normal")){
		                		mCameraPreview.takePicture(mVRotStatus);
		                	}else{
		                		mCameraPreview.takeFinePicture(mVRotStatus);
		                	}
	                	}	                	
	                }else if ( msg.arg2 == 2 ){
	                	// The peer's photo bytes arrive here and are handed to CameraPreview to
	                	// store; afterwards the shutter and Bluetooth icons return to their idle
	                	// state for the current connection.
	                	mCameraPreview.saveRawFile(readBuf);
                		if ( mService.getState() != 3){
                    		shutter_button1.setImageResource(mSutterButtonOnId);
                    		setting_preferences.setImageResource(mBluetoothModeOnId);
                		}else{
                			setting_preferences.setImageResource(mBluetoothModeConId);
                			shutter_button1.setImageResource(mSutterButtonRemoteOnId);
                    	}

	            	}
	                break;
	            case 4:
	                // save the connected device's name
	                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
	                showToast(getText(R.string.device_conncted).toString()+" "+mConnectedDeviceName,400);
	            	shutter_button1.setImageResource(R.drawable.shutter_remote);
	            	setting_preferences.setImageResource(mBluetoothModeConId);
	                break;
	                
	            case 5:
	                // The toast text comes from the message bundle under the TOAST key.
	                showToast(msg.getData().getString(TOAST),400);
	            	
	                break;
	            }
	        }
	    };
	    
	    /**
	     * Sends a text command to the peer with type byte 1; the shutter paths use it with
	     * "takepicture" so that the connected peer shoots instead of this device.
	     */
	    public void sendMessage(String message) {
	        // Check that we're actually connected before trying anything
	        if (mService.getState() != 3) {
	            showToast(getText(R.string.not_connected).toString(),400);
	            return;
	        }

	        // Check that there's actually something to send
	        if (message.length() > 0) {
	            // Get the message bytes and tell the BluetoothService to write
	            byte[] send = message.getBytes();
	            mService.write(send,(byte) 1);
	        }
	    }
	    
	    /**
	     * Sends raw bytes with type byte 2; onSave uses it to return a whole photo file to the
	     * peer that asked for it.
	     */
	    public void sendBinaryMessage(byte[] message) {
	        // Check that we're actually connected before trying anything
	        if (mService.getState() != 3) {
	            showToast(getText(R.string.not_connected).toString(),400);
	            return;
	        }

	        // Check that there's actually something to send
	        if (message.length > 0) {
	             mService.write(message,(byte) 2);
	        }
	    }
	    	    
	    /**
	     * Handles results from the Bluetooth device list, the enable-Bluetooth request and the
	     * settings screen (request code 1001).
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if(D) Log.d(TAG, "onActivityResult " + resultCode);
	        switch (requestCode) {
	        case REQUEST_CONNECT_DEVICE_SECURE:
	            // When DeviceListActivity returns with a device to connect
	            if (resultCode == Activity.RESULT_OK) {
	                connectDevice(data, true);
	            }
	            break;
	        case REQUEST_CONNECT_DEVICE_INSECURE:
	            if (resultCode == Activity.RESULT_OK) {
	                connectDevice(data, false);
	            }
	            break;
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	                // Bluetooth is now enabled, so set up the Bluetooth service
	                    if (mService == null) {
	                    	// The service is created and started only once; if one already exists,
	                    	// enabling again leaves it as it is.
	                    	mService = new BluetoothService(this, mBluetoothHandler);
	                    	mService.start();
	                		mBlueToothEnable = true;
	                		setting_preferences.setImageResource(mBluetoothModeOnId);
	                    }
	            } else {
	                // User did not enable Bluetooth or an error occured
	                showToast(getText(R.string.bt_not_enabled_leaving).toString(),400);
	                mBlueToothEnable = false;
	            }
	            // Runs after both outcomes of the enable request, so the preview resumes whether
	            // or not Bluetooth was turned on.
	            mCameraPreview.onResume();
	            break;
	            
	        // Back from MainPreference: the theme colour, picture size, save folder,
	        // anti-vibration and pre-focus settings may have changed, so each is read again and
	        // applied.
	        case 1001:
	        	setBaseColor();
	            // 設定画面
	            String csString = mPreferences.getString( PREFERENCE_KEY_PICTURE_SIZE, null);
	            if (csString != null) {
	               // Split up the pixels.
	               String[] csStrings = csString.split("x");
	               // The stored size has the form "WxH", for example "1600x1200", which gives
	               // width 1600 and height 1200.
	               mCameraPreview.setPictureSize(Integer.parseInt(csStrings[0]),Integer.parseInt(csStrings[1]));
	            	 
	            }
	           
	            csString = mPreferences.getString( PREFERENCE_KEY_SAVE_FILE_PATH, null);
	            if (csString != null) {
	            	mCameraPreview.setSaveDir(csString); 
	            }
	            
	            // Anti-vibration defaults to on and pre-focus to off when the keys are missing;
	            // initByPreferences uses the same defaults.
	            mAntiVibrationStatus = mPreferences.getBoolean(PREFERENCE_KEY_ANTIVIBRATION, true );
	            mIsPreFocusMode= mPreferences.getBoolean(PREFERENCE_KEY_PREFOCUS_MODE, false );
	        	break;
	        }
	    }
	    
	    /**
	     * Uses the address returned by DeviceListActivity to get the remote device and asks the
	     * service to connect, in secure or insecure mode as the request code chose.
	     */
	    private void connectDevice(Intent data, boolean secure) {
	        // Get the device MAC address
	        String address = data.getExtras()
	            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	        // Get the BLuetoothDevice object
	        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	        // Attempt to connect to the device
	        mService.connect(device, secure);
	    }
	    
	    /**
	     * Applies the theme colour preference (default "pink"). It sets a half-transparent overlay
	     * colour, then picks the drawable ids for every themed button, and finally refreshes the
	     * icons that are already on screen. It needs the buttons found in onCreate, so it runs at
	     * the end of onCreate and after the settings screen closes.
	     */
	    private void setBaseColor(){
	    	
            String colorString = mPreferences.getString( PREFERENCE_KEY_BASE_COLOR, "pink");
            // Pink is the fallback overlay colour, so an unknown colour name still gets alpha 128
            // pink. For example "green" gives argb(128, 0, 255, 127).
            int color = Color.argb(128, 255, 0, 127);
            if (colorString.equals("pink")){
            	color = Color.argb(128, 255, 0, 127);
            }else if (colorString.equals("green")){
            	color = Color.argb(128, 0, 255, 127);
            }else if (colorString.equals("blue")){
            	color = Color.argb(128, 0, 127, 255);
            }else if (colorString.equals("purple")){
            	color = Color.argb(128, 212, 0, 255);
            }else if (colorString.equals("yellow")){
            	color = Color.argb(128, 255, 250, 0);
            }else if (colorString.equals("orange")){
            	color = Color.argb(128, 255, 127, 0);
            }
            mOverlayView.setBaseColor(color);
            mCameraPreview.setBaseColor(colorString);
            // The default pink ids are set first, then set again in the pink branch below, or
            // replaced in the else branch.
            mSutterButtonOnId = R.drawable.shutter_on;
            mSutterButtonOffId = R.drawable.shutter_off;
            mSutterButtonRemoteOnId = R.drawable.shutter_remote;
            mSutterButtonRemoteOffId = R.drawable.shutter_remote02;
            
            mShutterModeFineId = R.drawable.bt_shot_fine;
            mShutterModeMovieId = R.drawable.bt_shot_video;
            mFlashModeOffId = R.drawable.flashmode_background;
            mSoundModeOffId = R.drawable.soundmode_background;
            mBluetoothModeConId = R.drawable.bt_bluetooth_con;
            mBluetoothModeOnId = R.drawable.bt_bluetooth_on;
            mSelfTimerMode3Id = R.drawable.bt_selftimer_3;
            mSelfTimerMode5Id = R.drawable.bt_selftimer_5;
            mSelfTimerMode10Id = R.drawable.bt_selftimer_10;
            mSelfTimerMode20Id = R.drawable.bt_selftimer_20;
            
            mEffectModeAquaId = R.drawable.bt_effect_aqua;
            mEffectModeBeautyId = R.drawable.bt_effect_beauty;
            mEffectModeBlackboardId = R.drawable.bt_effect_blackboard;
            mEffectModeMonoId = R.drawable.bt_effect_mono;
            mEffectModeNegativeId = R.drawable.bt_effect_negative;
            mEffectModePosterizeId = R.drawable.bt_effect_posterize;
            mEffectModeSepiaId = R.drawable.bt_effect_sepia;
            mEffectModeSolarizeId = R.drawable.bt_effect_solarize;
            mEffectModeWhiteboardId = R.drawable.bt_effect_whiteboard;

            mSceneModeActionId = R.drawable.bt_scene_action;
            mSceneModeBeachId = R.drawable.bt_scene_beach;
            mSceneModeCandlelightId = R.drawable.bt_scene_candlelight;
            mSceneModeFireworksId = R.drawable.bt_scene_fireworks;
            mSceneModeLandScapeId = R.drawable.bt_scene_landscape;
            mSceneModeNightId = R.drawable.bt_scene_night;
            mSceneModeNightportraitId = R.drawable.bt_scene_nightportrait;
            mSceneModePartyId = R.drawable.bt_scene_party;
            mSceneModePortraitId = R.drawable.bt_scene_portrait;
            mSceneModeSnowId = R.drawable.bt_scene_snow;
            mSceneModeSportsId = R.drawable.bt_scene_sports;
            mSceneModeSteadyphotoId = R.drawable.bt_scene_steadyphoto;
            mSceneModeSunsetId = R.drawable.bt_scene_sunset;
            mSceneModeTheaterId = R.drawable.bt_scene_theatre;

            mZoomLevel1Id = R.drawable.zoom_level_1;
            mZoomLevel2Id = R.drawable.zoom_level_2;
            mZoomLevel3Id = R.drawable.zoom_level_3;
            mZoomLevel4Id = R.drawable.zoom_level_4;
            mZoomLevel5Id = R.drawable.zoom_level_5;
            mZoomLevel6Id = R.drawable.zoom_level_6;
            mZoomLevel7Id = R.drawable.zoom_level_7;
           
            mZoomLevelPlusId = R.drawable.bt_zoom_plus;
            mZoomLevelMinusId = R.drawable.bt_zoom_minus;
            mGpsModeOnId = R.drawable.bt_gps_on;
            mExposureP1Id = R.drawable.bt_ev_p05;
            mExposureP2Id = R.drawable.bt_ev_p10;
            mExposureM1Id = R.drawable.bt_ev_m05;
            mExposureM2Id = R.drawable.bt_ev_m10;
            mMovieRecButtonOnId = R.drawable.bt_rec_on;
            mVideoLightOff = R.drawable.flashmode_background_video;
        
         
	    	// Pink uses the drawables without a suffix; every other colour looks up drawables
	    	// whose names end in "_" plus the colour, for example "shutter_on_green".
	    	if ( colorString.equals("pink")){
	            mSutterButtonOnId = R.drawable.shutter_on;
	            mSutterButtonOffId = R.drawable.shutter_off;
	            mSutterButtonRemoteOnId = R.drawable.shutter_remote;
	            mSutterButtonRemoteOffId = R.drawable.shutter_remote02;
	            
	            mShutterModeFineId = R.drawable.bt_shot_fine;
	            mShutterModeMovieId = R.drawable.bt_shot_video;
	            mFlashModeOffId = R.drawable.flashmode_background;
	            mSoundModeOffId = R.drawable.soundmode_background;
	            mBluetoothModeConId = R.drawable.bt_bluetooth_con;
	            mBluetoothModeOnId = R.drawable.bt_bluetooth_on;
	            mGpsModeOnId = R.drawable.bt_gps_on;
	            mSelfTimerMode3Id = R.drawable.bt_selftimer_3;
	            mSelfTimerMode5Id = R.drawable.bt_selftimer_5;
	            mSelfTimerMode10Id = R.drawable.bt_selftimer_10;
	            mSelfTimerMode20Id = R.drawable.bt_selftimer_20;
	            
	            mEffectModeAquaId = R.drawable.bt_effect_aqua;
	            mEffectModeBeautyId = R.drawable.bt_effect_beauty;
	            mEffectModeBlackboardId = R.drawable.bt_effect_blackboard;
	            mEffectModeMonoId = R.drawable.bt_effect_mono;
	            mEffectModeNegativeId = R.drawable.bt_effect_negative;
	            mEffectModePosterizeId = R.drawable.bt_effect_posterize;
	            mEffectModeSepiaId = R.drawable.bt_effect_sepia;
	            mEffectModeSolarizeId = R.drawable.bt_effect_solarize;
	            mEffectModeWhiteboardId = R.drawable.bt_effect_whiteboard;

	            mSceneModeActionId = R.drawable.bt_scene_action;
	            mSceneModeBeachId = R.drawable.bt_scene_beach;
	            mSceneModeCandlelightId = R.drawable.bt_scene_candlelight;
	            mSceneModeFireworksId = R.drawable.bt_scene_fireworks;
	            mSceneModeLandScapeId = R.drawable.bt_scene_landscape;
	            mSceneModeNightId = R.drawable.bt_scene_night;
	            mSceneModeNightportraitId = R.drawable.bt_scene_nightportrait;
	            mSceneModePartyId = R.drawable.bt_scene_party;
	            mSceneModePortraitId = R.drawable.bt_scene_portrait;
	            mSceneModeSnowId = R.drawable.bt_scene_snow;
	            mSceneModeSportsId = R.drawable.bt_scene_sports;
	            mSceneModeSteadyphotoId = R.drawable.bt_scene_steadyphoto;
	            mSceneModeSunsetId = R.drawable.bt_scene_sunset;
	            mSceneModeTheaterId = R.drawable.bt_scene_theatre;

	            mZoomLevel1Id = R.drawable.zoom_level_1;
	            mZoomLevel2Id = R.drawable.zoom_level_2;
	            mZoomLevel3Id = R.drawable.zoom_level_3;
	            mZoomLevel4Id = R.drawable.zoom_level_4;
	            mZoomLevel5Id = R.drawable.zoom_level_5;
	            mZoomLevel6Id = R.drawable.zoom_level_6;
	            mZoomLevel7Id = R.drawable.zoom_level_7;
	           
	            mZoomLevelPlusId = R.drawable.bt_zoom_plus;
	            mZoomLevelMinusId = R.drawable.bt_zoom_minus;
	            mExposureP1Id = R.drawable.bt_ev_p05;
	            mExposureP2Id = R.drawable.bt_ev_p10;
	            mExposureM1Id = R.drawable.bt_ev_m05;
	            mExposureM2Id = R.drawable.bt_ev_m10;
	            mMovieRecButtonOnId = R.drawable.bt_rec_on;
	            mVideoLightOff = R.drawable.flashmode_background_video;
	    	}else{
	    		// getIdentifier resolves the name at run time within this package's drawables, so
	    		// each colour needs its own set of drawables with these names.
	    		mSutterButtonOnId = getResources().getIdentifier("shutter_on_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSutterButtonOffId = getResources().getIdentifier("shutter_off_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSutterButtonRemoteOnId = getResources().getIdentifier("shutter_remote_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSutterButtonRemoteOffId = getResources().getIdentifier("shutter_remote02_"+colorString, "drawable", 
	                    getPackageName()); 
	    		
	    		mShutterModeFineId = getResources().getIdentifier("bt_shot_fine_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mShutterModeMovieId = getResources().getIdentifier("bt_shot_video_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mFlashModeOffId = getResources().getIdentifier("flashmode_background_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSoundModeOffId = getResources().getIdentifier("soundmode_background_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mBluetoothModeConId = getResources().getIdentifier("bt_bluetooth_con_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mBluetoothModeOnId = getResources().getIdentifier("bt_bluetooth_on_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mGpsModeOnId = getResources().getIdentifier("bt_gps_on_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSelfTimerMode3Id = getResources().getIdentifier("bt_selftimer_3_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSelfTimerMode5Id = getResources().getIdentifier("bt_selftimer_5_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSelfTimerMode10Id = getResources().getIdentifier("bt_selftimer_10_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSelfTimerMode20Id = getResources().getIdentifier("bt_selftimer_20_"+colorString, "drawable", 
	                    getPackageName()); 
	           
	    		mEffectModeAquaId = getResources().getIdentifier("bt_effect_aqua_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mEffectModeBeautyId = getResources().getIdentifier("bt_effect_beauty_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mEffectModeBlackboardId = getResources().getIdentifier("bt_effect_blackboard_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mEffectModeMonoId = getResources().getIdentifier("bt_effect_mono_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mEffectModeNegativeId = getResources().getIdentifier("bt_effect_negative_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mEffectModePosterizeId = getResources().getIdentifier("bt_effect_posterize_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mEffectModeSepiaId = getResources().getIdentifier("bt_effect_sepia_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mEffectModeSolarizeId = getResources().getIdentifier("bt_effect_solarize_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mEffectModeWhiteboardId = getResources().getIdentifier("bt_effect_whiteboard_"+colorString, "drawable", 
	                    getPackageName()); 
	           
	    		
	    		mSceneModeActionId = getResources().getIdentifier("bt_scene_action_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeBeachId = getResources().getIdentifier("bt_scene_beach_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeCandlelightId = getResources().getIdentifier("bt_scene_candlelight_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeFireworksId = getResources().getIdentifier("bt_scene_fireworks_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeLandScapeId = getResources().getIdentifier("bt_scene_landscape_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeNightId = getResources().getIdentifier("bt_scene_night_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeNightportraitId = getResources().getIdentifier("bt_scene_nightportrait_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModePartyId = getResources().getIdentifier("bt_scene_party_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModePortraitId = getResources().getIdentifier("bt_scene_portrait_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeSnowId = getResources().getIdentifier("bt_scene_snow_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeSportsId = getResources().getIdentifier("bt_scene_sports_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeSteadyphotoId = getResources().getIdentifier("bt_scene_steadyphoto_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeSunsetId = getResources().getIdentifier("bt_scene_sunset_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mSceneModeTheaterId = getResources().getIdentifier("bt_scene_theatre_"+colorString, "drawable", 
	                    getPackageName()); 

	    		
	    		mZoomLevel1Id = getResources().getIdentifier("zoom_level_1_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mZoomLevel2Id = getResources().getIdentifier("zoom_level_2_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mZoomLevel3Id = getResources().getIdentifier("zoom_level_3_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mZoomLevel4Id = getResources().getIdentifier("zoom_level_4_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mZoomLevel5Id = getResources().getIdentifier("zoom_level_5_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mZoomLevel6Id = getResources().getIdentifier("zoom_level_6_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mZoomLevel7Id = getResources().getIdentifier("zoom_level_7_"+colorString, "drawable", 
	                    getPackageName()); 
	           
	    		mZoomLevelPlusId = getResources().getIdentifier("bt_zoom_plus_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mZoomLevelMinusId = getResources().getIdentifier("bt_zoom_minus_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mExposureP1Id = getResources().getIdentifier("bt_ev_p05_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mExposureP2Id = getResources().getIdentifier("bt_ev_p10_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mExposureM1Id = getResources().getIdentifier("bt_ev_m05_"+colorString, "drawable", 
	                    getPackageName()); 
	    		mExposureM2Id = getResources().getIdentifier("bt_ev_m10_"+colorString, "drawable", 
	                    getPackageName()); 
	            // The recording-on icon keeps the unthemed drawable for every colour.
	            mMovieRecButtonOnId = R.drawable.bt_rec_on;
	            mVideoLightOff = getResources().getIdentifier("flashmode_background_video_"+colorString, "drawable", 
                        getPackageName()); 

	    	}
        // The ids may have just changed, so the flash, sound, Bluetooth, shutter and zoom icons on
        // screen are set again; the flash background depends on photo or movie mode.
        if (cameraSwitchMode.equals("camera")){
        	flashmode_preferences.setBackgroundResource(mFlashModeOffId);
        }else{
        	flashmode_preferences.setBackgroundResource(mVideoLightOff);            		
        }
        shutter_sound_preferences.setBackgroundResource(mSoundModeOffId);
        // With Bluetooth enabled, the icons follow the live connection state; otherwise the
        // Bluetooth button shows off and the shutter shows the local icon.
        if ( mBlueToothEnable ){
        	if ( mService.getState() != 3){
        		setting_preferences.setImageResource(mBluetoothModeOnId);
        	}else{
        		setting_preferences.setImageResource(mBluetoothModeConId);
        		shutter_button1.setImageResource(mSutterButtonRemoteOnId);
        	}
        }else{
     		setting_preferences.setImageResource(R.drawable.bt_bluetooth_off);
    		shutter_button1.setImageResource(mSutterButtonOnId);
        }
        zoom_plus_preferences.setImageResource(mZoomLevelPlusId);
        zoom_minus_preferences.setImageResource(mZoomLevelMinusId);
	}

	
	/**
	 * Ends the saving state and shows the saved file as a thumbnail. isSaving is cleared before
	 * stopThread because stopThread waits until the spinner thread ends, and that thread's loop
	 * runs only while isSaving is true.
	 */
	private void setThumbnail(String path){
		isSaving = false;
		if ( mSaveImageThread != null )
		  mSaveImageThread.stopThread();
		if ( path != null ){
			Bitmap bmp = createThumbnail(path);
			// The view is looked up again here before its bitmap is set.
			mThumbnailButton = (ImageButton)findViewById(R.id.thumbnail);
			if ( bmp != null )
		       mThumbnailButton.setImageBitmap(bmp);
		    // The path is kept even when no thumbnail could be made, so tapping the thumbnail
		    // still opens the file.
		    mCurrentThumbnailPath = path;
		    if ( bmp == null )
		       return;
			AnimationSet animation = new AnimationSet(true);
		    animation.addAnimation(new ScaleAnimation(0.0f,1.0f,0.0f,1.0f));
		    // The thumbnail grows from zero size while sliding in from half its bitmap size, over
		    // 100 ms with a bounce.
		    animation.addAnimation(new TranslateAnimation((bmp.getWidth()/2), 0, (bmp.getHeight()/2), 0));
	        animation.setDuration(100);
	        animation.setInterpolator(this, android.R.anim.bounce_interpolator); 
		    mThumbnailButton.startAnimation(animation);
		}	
	}
	
	
	/**
	 * Opens MainPreference with the supported picture and video sizes as "WxH" strings, plus the
	 * current picture size and a fixed default video size; the result comes back to
	 * onActivityResult under request code 1001.
	 */
	public void showMainPreference(){
		// 写真サイズ一覧
		List<Camera.Size> sizes = mCameraPreview.getSupportedPictureSizes();
		String[] pixels = new String[sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
			   int w = sizes.get(i).width;
			   int h = sizes.get(i).height;
			   pixels[i] = w + "x" + h;
		}
		
		// ビデオサイズ一覧
		List<Camera.Size> sizes2 = mCameraPreview.getSupportedVideoSizes();
		String[] pixels2 = new String[sizes2.size()];
		for (int i = 0; i < sizes2.size(); i++) {
			   int w = sizes2.get(i).width;
			   int h = sizes2.get(i).height;
			   pixels2[i] = w + "x" + h;
		}

		
		// デフォルトの写真サイズ
		Camera.Size size = mCameraPreview.getPictureSize();
		String defaultPixels = size.width + "x" + size.height;
		
		
		// デフォルトのビデオサイズ
		String defaultPixels2 = "640x480";

		Intent intent = new Intent(this, MainPreference.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("pixels", pixels);
		intent.putExtra("videoPixels", pixels2);
		intent.putExtra("defaultPixels", defaultPixels);
		intent.putExtra("defaultVideoPixels", defaultPixels2);
        startActivityForResult(intent,1001);
        
	}
	
	
	/**
	 * Called when the shutter button or key is released in pre-focus mode. Without anti-vibration,
	 * pre-focusing ends at once. Otherwise a background thread polls every 10 ms until the sensor
	 * reports a steady reading, resets that flag so the next wait needs a new one, and then ends
	 * pre-focusing.
	 */
	private void waitAntiBlurShot(){
        if ( mAntiVibrationStatus == false ){
    		mCameraPreview.setPreFocusing(false);
        }else{
        	new Thread(new Runnable(){
				@Override
				public void run() {
					while ( mAntiVibration == false ){
						try{
							Thread.sleep(10);
						}catch(Exception e){
						
						}
					}
					mAntiVibration = false;
			        mCameraPreview.setPreFocusing(false);
				}
        	}).start();
        }

  	}
	
	  
	/**
	 * Shared shot path for normal and fine modes. With a self-timer set, it starts the countdown
	 * once. Without one, if no save is in progress, it marks saving, shows the spinner and shoots
	 * either locally or, when connected, by asking the peer with "takepicture". With
	 * anti-vibration on, a background thread waits for a steady reading before it shoots.
	 */
	private void takeNormalFinePicutre(){
		if ( mCurrentContinueShutterMode.equals("normal") || mCurrentContinueShutterMode.equals("fine")  ){
			// With a timer set and none running, only the countdown starts; takeSelfTimer takes
			// the picture itself.
			if ( !mSelfTimerStatus.equals("none") && mNowSelfTimer == false ){
				shutter_button1.setImageResource(mSutterButtonOffId );
				takeSelfTimer();
			}else if ( mSelfTimerStatus.equals("none")  && isSaving == false){
				if ( 	mService != null ){
					if ( mService.getState() != 3){
						shutter_button1.setImageResource(mSutterButtonOffId );
					}else{
						shutter_button1.setImageResource(mSutterButtonRemoteOffId );
					}
				}else{
					shutter_button1.setImageResource(mSutterButtonOffId );
				}
				isSaving = true;
				setSavingImage();
				// Without anti-vibration the shot is taken at once. When the service reports state
				// 3, the command goes to the peer instead and no local picture is taken.
				if ( mAntiVibrationStatus == false ){
					if ( mCurrentContinueShutterMode.equals("normal") ){
						if ( 	mService != null ){
							if ( mService.getState() != 3){
								mCameraPreview.takePicture(mVRotStatus);
							}else{
								sendMessage("takepicture");
							}
						}else{
							mCameraPreview.takePicture(mVRotStatus);
						}
					}else{
						if ( 	mService != null ){
							if ( mService.getState() != 3){
								mCameraPreview.takeFinePicture(mVRotStatus);
							}else{
								sendMessage("takepicture");
							}
						}else{
							mCameraPreview.takeFinePicture(mVRotStatus);
						}
					}
				}else{
					// Waits on a background thread, polling the sensor flag every 10 ms; the same
					// normal, fine and remote choice is made once the device is steady.
					new Thread(new Runnable(){
						@Override
						public void run() {
							while ( mAntiVibration == false ){
								try{
									Thread.sleep(10);
								}catch(Exception e){
								
								}
							}
							// Resetting the flag means the next shot must wait for a new steady
							// reading rather than reuse this one.
							mAntiVibration = false;
							if ( 	mService != null ){
								if ( mService.getState() != 3){
									if ( mCurrentContinueShutterMode.equals("normal") ){
										mCameraPreview.takePicture(mVRotStatus);
									}else{
										mCameraPreview.takeFinePicture(mVRotStatus);
									}
								}else{
									sendMessage("takepicture");
								}
							}else{
								if ( mCurrentContinueShutterMode.equals("normal") ){
									mCameraPreview.takePicture(mVRotStatus);
								}else{
									mCameraPreview.takeFinePicture(mVRotStatus);
								}
							}
						}
					}).start();
				}
			}
		}
	}
	

    /**
     * Pre-focus preference. When true, the click handler does not shoot; the shot is started on
     * touch-down or key-down, with pre-focusing on, and waitAntiBlurShot runs on release.
     */
    boolean mIsPreFocusMode = false;
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  // The license check runs only when PaymentUtil reports a paid build.
	  if ( PaymentUtil.isPaymentApp( this.getApplicationContext() )){ 
	     AndroidMarketLicenseCheck.getInstance().onCreate(this);
	  }
	 
	  
	  Intent intent = getIntent();
	  boolean isWidget = intent.getBooleanExtra("isWidget", false );
	  if ( isWidget ){
		  finish();
	  }
		 
	  mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	
	  mGestureDetector = new GestureDetector( this, this );

	  // Full screen and screen kept on; the title feature is requested before setContentView
	  // because the platform accepts window features only before the content is set.
	  this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | //フルスクリーン（バッテリー、時計等が表示されない）
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //画面をつけたままにする

	  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 
      setContentView(R.layout.main);
      
      prefView = (RotateListScrollView)findViewById(R.id.pref);
      // The rotating preference list stays hidden until one of the show...Pref methods fills it.
      prefView.setVisibility(View.GONE);
	 
	  PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
	  wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
	  wakelock.acquire();
	
	
	  // Raises the music stream to at least 40% of its maximum for the app's sounds. For example,
	  // with a maximum of 15 the floor is 6.0, so a volume of 4 becomes 6 while 10 stays 10.
	  // onDestroy restores the old value.
	  mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	  mOldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	  int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	  float minVolume = maxVolume / 2.5f;
	  int newVolume;
	  if ( mOldVolume < minVolume ){
		  newVolume = (int)minVolume;
	  }else{
		  newVolume = mOldVolume;
	  }
	  mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
			  newVolume,
	      0);

	  mSelfBeep = MediaPlayer.create(this, R.raw.beep1);
	  mSelfBeepLast = MediaPlayer.create(this, R.raw.beep_up);
	  mZoomBeepUp= MediaPlayer.create(this, R.raw.zoom_up);
	  mZoomBeepDown = MediaPlayer.create(this, R.raw.zoom_down);
 
      mMovieRecButtton = (ImageButton)findViewById(R.id.movie_rec);

	  Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
	  DisplayMetrics dm = new DisplayMetrics();
	float s_width = 0;  
	float s_height = 0;
	display.getMetrics(dm);

	// Both branches read the same metrics, so the screen size is the same on every SDK level.
	int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	if (sdkVersion >= Build.VERSION_CODES.FROYO) {
	    s_width = dm.widthPixels;
	    s_height = dm.heightPixels;

	}
	else {
	    s_width = dm.widthPixels;
	    s_height = dm.heightPixels;
	}
	
	// The float sizes are rounded half-up to whole pixels before the nearest preview size is
	// looked up by width.
	BigDecimal biw =new BigDecimal(String.valueOf(s_width));
	int si_width=biw.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
	BigDecimal bih =new BigDecimal(String.valueOf(s_height));
	int si_height=bih.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
	// This opens and releases the camera to read its preview sizes before CameraPreview is built;
	// if the camera cannot be opened, the activity shows a toast and finishes.
	List<Integer> result = getNearlyPreviewSize(si_width);
	
	int w = result.get(0);
	int h = result.get(1);
	
	mCameraPreview = new CameraPreview(this);
	// The create callback may not run on the UI thread, so the setup is posted to mHandler. The
	// created flag is set first so that buttonRotation, called from setPreferencesVisible, will
	// rotate the controls.
	mCameraPreview.setOnCreateListener(new CameraPreview.OnCreateListener() {
			@Override
			public void onCreate() {
				mHandler.post(new Runnable() {
				public void run() {
					mCameraPreviewCreated = true;
	                
					initByPreferences();
					setPreferencesVisible(true);
	                buttonRotation(mNowY);
				}});
			}
	});
	
	mSavingImageView = (ImageView)findViewById(R.id.savingImage);
	// on=true marks a shot: the overlay shows focus, the counter rises and the self-timer state
	// ends. on=false ends the saving state. In both cases the shutter icon returns to idle after
	// 300 ms, remote-styled when the service reports state 3.
	mCameraPreview.setOnShutterListener(new CameraPreview.OnShutterListener() {
			@Override
			public void onShutter(boolean on) {
				if ( on ){
					mOverlayView.setFocus();
					mTotalPictures++;
					final String s = " pics: "+mTotalPictures;
					mHandler.post(new Runnable() {
					public void run() {
						// The counter text is posted because the shutter callback may run off the
						// UI thread.
						mTotalPictureView.setText(s);
					}});
					if ( mNowSelfTimer == true)
		              mNowSelfTimer = false;
				}else{
					isSaving = false;
				}
				mHandler.postDelayed(new Runnable() {
				public void run() {
					if (	mService != null ){
						if (mService.getState() != 3){
							shutter_button1.setImageResource(mSutterButtonOnId);
						}else{
							shutter_button1.setImageResource(mSutterButtonRemoteOnId);
						}
					}else{
						shutter_button1.setImageResource(mSutterButtonOnId);
					}
				}}, 300);

				
			}});
	
	// Called with the saved file path. An external capture request just returns RESULT_OK and
	// closes. Otherwise the thumbnail is updated and, for a shot the peer asked for, the file is
	// sent back.
	mCameraPreview.setOnSaveListener(new CameraPreview.OnSaveListener() {
		@Override
		public void onSave(String path) {
			if ( mIsExternalOutput ){
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}else{
				setThumbnail(path);
				if ( isRemoteTakePicture ){
					// The file is read in 1 KB chunks into memory and sent as a single binary
					// message; a read error is printed and the message is not sent.
					byte[] buffer = new byte[1024];
					try( FileInputStream fis = new FileInputStream(path) ){
	    			   ByteArrayOutputStream output = new ByteArrayOutputStream();
	    			   int totalLength = 0;
	    			   while( true ){
	    			     int len = fis.read(buffer, 0, 1024);
	    			     if ( len == -1 ){
	    				   break;
	    				 }
	    				 output.write(buffer, 0, len);
	    				 totalLength += len;
	    			   }
	    			   output.flush();
					   sendBinaryMessage(output.toByteArray());
		    	
	    			   output.close();
			      }catch(Exception e ){
			    	  e.printStackTrace();
			      }
				  // Cleared even when sending failed, so a later local shot is not sent to the
				  // peer.
				  isRemoteTakePicture = false;
				}
			}
		}
	});
	
	// Started by another app to capture an image: the EXTRA_OUTPUT value becomes the save URI and
	// its path, and the shutter mode is forced to "normal" in preferences so that
	// initByPreferences sets up single shots.
	if (  intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)){
        Object output = intent.getExtras() == null ? null : intent.getExtras().get(MediaStore.EXTRA_OUTPUT);
        Uri fileUri = output == null ? null : Uri.parse(output.toString());
        mExternalOutputFile = fileUri == null ? null : fileUri.getPath();
        mIsExternalOutput = true;
        mCameraPreview.setSaveUri(fileUri  );
	    SharedPreferences.Editor edit = mPreferences.edit();
	    edit.putString( PREFERENCE_KEY_SHUTTER_MODE,"normal");
	    edit.commit();
	}
	
	mOverlayView = new OverlayView(this);
	m_previewLayout = (FrameLayout)findViewById(R.id.preview);
    // The overlay is added after the preview, so the FrameLayout draws it on top.
    m_previewLayout.addView(mCameraPreview);
    m_previewLayout.addView(mOverlayView);
	
	// The overlay is sized to the supported preview size whose width is closest to the screen
	// width.
	mOverlayView.getLayoutParams().width = w;
	mOverlayView.getLayoutParams().height = h;
	
	mOverlayView.requestLayout();
	mOverlayView.setViewSize(w, h);
	
	shutter_button1 = (ImageButton)findViewById(R.id.shutterbutton1);
	// In movie mode the click starts or stops recording. In photo modes it shoots through
	// takeNormalFinePicutre unless pre-focus mode is on, in which case the touch listener already
	// started the shot.
	shutter_button1.setOnClickListener(new View.OnClickListener(){
	@Override
	public void onClick(View view) {
			if (cameraSwitchMode.equals("movie")){
				if (mCameraPreview.isNowRecording() == false ){
					shutter_button1.setImageResource(mSutterButtonOffId);
                    mCameraPreview.startMovie(mVRotStatus);
                    setSavingImage();
                    mMovieRecButtton.setImageResource(mMovieRecButtonOnId);
                    // The flash and sound toggles cannot be clicked while recording; they come
                    // back on stop, and the light is turned on again if flash is checked.
                    flashmode_preferences.setClickable(false);
                    shutter_sound_preferences.setClickable(false);
                    isSaving = true;
				}else{
					mCameraPreview.stopMovie();
					shutter_button1.setImageResource(mSutterButtonOnId);
					mMovieRecButtton.setImageResource(R.drawable.bt_rec_off);
				    flashmode_preferences.setClickable(true);
                    shutter_sound_preferences.setClickable(true);
                    if (mIsSupportedFlash) {
                       if ( flashmode_preferences.isChecked()){
                         mCameraPreview.setFlash(true);
                       }
                    }
				}
			}else{
				if ( mIsPreFocusMode == false ){

					takeNormalFinePicutre();
				}
			}
		}
	});
	
	// Handles press and release for the shutter button. In continuous mode, down starts a burst
	// and up ends it; in pre-focus mode, down starts focusing and the shot, and up waits for a
	// steady device. It returns false so the click listener still receives the event.
	shutter_button1.setOnTouchListener( new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (mCurrentContinueShutterMode.equals("continue")) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				   if (!mSelfTimerStatus.equals("none") && mNowSelfTimer == false) {
					   shutter_button1.setImageResource(mSutterButtonOffId);
					   takeSelfTimer();
			       } else if ( mSelfTimerStatus.equals("none")  && isSaving == false) {
						shutter_button1.setImageResource(mSutterButtonOffId);
						isSaving = true;
						setSavingImage();
						if ( 	mService != null ){
							if ( mService.getState() != 3){
			                    mCameraPreview.takeContinuousPictureStart(mVRotStatus);
							}else{
								sendMessage("takepicture");
							}
						}else{
		                    mCameraPreview.takeContinuousPictureStart(mVRotStatus);
						}

                   }
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	     mCameraPreview.takeContinuousPictureEnd();
				}
			}else if ( mCurrentContinueShutterMode.equals("fine") || mCurrentContinueShutterMode.equals("normal")){
                Log.v("HOGE101", "MainActivity shutter_button1 onTouch");
				if ( mIsPreFocusMode ){
	        	     if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	    	 mCameraPreview.setPreFocusing(true);
	        	    	 takeNormalFinePicutre();
	 		         } else if (event.getAction() == MotionEvent.ACTION_UP) {
	 		        	 waitAntiBlurShot();
	 		         }
				}
			}
        	return false;
	    }
	});
	
	mBatteryImageView = (ImageView)findViewById(R.id.batteryimg);
	// The battery icon and the counter stay hidden until setPreferencesVisible shows the controls.
	mBatteryImageView.setVisibility(View.GONE);
	
	mBatteryImageView.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
				showToast( getText(R.string.battery_remain)+" "+ String.valueOf(mCurrentBattery)+"%",300 );
		  }
	});
	
	mTotalPictureView = (TextView)findViewById(R.id.totalpictures);
	mTotalPictureView.setVisibility(View.GONE);
	
	mFocusButton = (ImageButton)findViewById(R.id.focusmode);
	mFocusButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
        	buttonClickAnimation(view);
        	createFocusPreferences();
		}
	});
	
	 setting_preferences = (ImageButton)findViewById(R.id.setting_preference);
	 if ( setting_preferences == null )
	      Log.v("MainActivity", "setting_preferences is null" );
	 // This button controls Bluetooth, not general settings; see createSettingPreferences.
	 setting_preferences.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            buttonClickAnimation(view);
	 	    createSettingPreferences();	
		}
	 });
	 
	 efect_preferences = (ImageButton)findViewById(R.id.efect_mode_preference);
	 if ( efect_preferences == null )
	      Log.v("MainActivity", "efect_preferences is null" );
	 efect_preferences.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
            buttonClickAnimation(view);
	 	    createEfectPreferences();	
		}
	 });
	 
	 scene_preferences = (ImageButton)findViewById(R.id.scene_mode_preference);
	 if ( scene_preferences == null )
	      Log.v("MainActivity", "scene_preferences is null" );
     scene_preferences.setOnClickListener(new View.OnClickListener() {
 		@Override
 		public void onClick(View view) {
            buttonClickAnimation(view);
 	 	    createScenePreferences();	
 		}
     });
     
     zoom_plus_preferences  = (ImageButton)findViewById(R.id.zoom_plus);
	 if ( zoom_plus_preferences == null )
	      Log.v("MainActivity", "zoom_plus_preferences is null" );
	 
     // Holding the button repeats zoom-in on a worker thread until ACTION_UP clears mZoomStatus.
     // With a maximum zoom of 5 or less each step waits 70 ms, about 14 steps a second; larger
     // ranges wait 5 ms. The step method posts its icon change to the UI thread.
     zoom_plus_preferences.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ){
				  mZoomStatus = true;
			      new Thread(new Runnable() {
			        	    public void run() {
			      		       while ( mZoomStatus == true ){
			      		 		createZoomPlusPreferences();	
							    try{
			        	    	   if ( mMaxZoomValue <= 5){
								     Thread.sleep(70);
			        	    	   }else{
								     Thread.sleep(5);
			        	    	   }
							    }catch(Exception e){
			        	    		
			        	    	}
			      		       }
			        	    }
			      }).start();
				}else if ( event.getAction() == MotionEvent.ACTION_UP ){
					mZoomStatus = false;
				}
	             return false;
	    	}
	 });
		 
     zoom_minus_preferences  = (ImageButton)findViewById(R.id.zoom_minus);
	 if ( zoom_minus_preferences == null )
	       Log.v("MainActivity", "zoom_minus_preferences is null" );
	 
	     // Same repeat loop as zoom-in, stepping down; both buttons share mZoomStatus, so
	     // releasing either one stops whichever loop is running.
	     zoom_minus_preferences.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if ( event.getAction() == MotionEvent.ACTION_DOWN ){
						mZoomStatus = true;
						new Thread(new Runnable() {
				        	   public void run() {
				      		       while ( mZoomStatus == true ){
				      		 		createZoomMinusPreferences();	
								    try{
				        	    	   if ( mMaxZoomValue <= 5){
									     Thread.sleep(70);
				        	    	   }else{
									     Thread.sleep(5);
				        	    	   }
								    }catch(Exception e){
				        	    		
				        	    	}
				      		       }
				        	    }
						}).start();
			 		}else if (event.getAction() == MotionEvent.ACTION_UP ){
			 			mZoomStatus = false; 
					}
		             return false;
		    	}
		 });
	 
	 zoom_level_img  = (ImageView)findViewById(R.id.zoom_level);
	 zoom_bg  = (ImageView)findViewById(R.id.zoom_bg);
	 // Background strip behind the right-hand buttons; setRightButtonsBackground picks its
	 // drawable.
	 handle_img  = (ImageView)findViewById(R.id.bg);
	 
     exposure_preferences  = (ImageButton)findViewById(R.id.exposure_preference);
	 if ( exposure_preferences == null )
	       Log.v("MainActivity", "exposure_preferences is null" );
	 exposure_preferences.setOnClickListener(new View.OnClickListener() {
	     	 @Override
	     	 public void onClick(View view) {
                 buttonClickAnimation(view);
	     	     createExposurePreferences();
	     	 }
	     	 
	  });
	 
     grid_mode_preferences = (ImageButton)findViewById(R.id.grid_mode_preference);
	 if ( grid_mode_preferences == null )
	       Log.v("MainActivity", "grid_mode_preferences is null" );
	 grid_mode_preferences.setOnClickListener(new View.OnClickListener() {
 		 @Override
 		 public void onClick(View view) {
            buttonClickAnimation(view);
 		    createGridModePreferences();	
 	     }
     });
	 
     self_timer_preferences = (ImageButton)findViewById(R.id.self_timer_preference);
	 if ( self_timer_preferences == null )
	       Log.v("MainActivity", "self_timer_preferences is null" );
	 self_timer_preferences.setOnClickListener(new View.OnClickListener() {
	     @Override
	     public void onClick(View view) {
	    	 buttonClickAnimation(view);
	    	 createSelfTimerPreferences();
	     }
	 });
	     
	 shutter_sound_preferences   = (ToggleButton)findViewById(R.id.soundmode);
	 if ( shutter_sound_preferences == null )
	       Log.v("MainActivity", "shtter_button_preferences is null" );
	 shutter_sound_preferences.setOnClickListener(new View.OnClickListener() {
	     	 @Override
	     	 public void onClick(View view) {
                 buttonClickAnimation(view);
	     	     createShutterSoundPreferences();	
	     	 }
	  });
	 
	 white_balance_preferences = (ImageButton)findViewById(R.id.whitebalance_preference);
	 if ( white_balance_preferences == null )
	       Log.v("MainActivity", "shtter_button_preferences is null" );
	 white_balance_preferences.setOnClickListener(new View.OnClickListener() {
	     	 @Override
	     	 public void onClick(View view) {
                 buttonClickAnimation(view);
	     	     createWhiteBalancePreferences();	
	     	 }
	  });
	 
	 shuttermode_preferences = (ImageButton)findViewById(R.id.shuttermode);
	 if ( shuttermode_preferences == null )
	       Log.v("MainActivity", "shtter_button_preferences is null" );
	 shuttermode_preferences.setOnClickListener(new View.OnClickListener() {
	     	 @Override
	     	 public void onClick(View view) {
                 buttonClickAnimation(view);
	     	     createShutterModePreferences();	
	     	 }
	  });
	 
	flashmode_preferences = (ToggleButton)findViewById(R.id.flashmode_preference);
	 if ( flashmode_preferences == null )
	       Log.v("MainActivity", "flashmode_preferences is null" );
	 flashmode_preferences.setOnClickListener(new View.OnClickListener() {
	     	 @Override
	     	 public void onClick(View view) {
                 buttonClickAnimation(view);
	     	     createFlashModePreferences();
	     	 }
	  });
	 
	 mThumbnailButton = (ImageButton)findViewById(R.id.thumbnail);
		if ( mThumbnailButton == null )
			Log.v("MainActivity", "mThumbnailButton is null" );
		mThumbnailButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	          	if ( mCurrentThumbnailPath != null ){
		            Intent intent = new Intent(); 
		            intent.setAction(Intent.ACTION_VIEW); 
		            File f = new File(mCurrentThumbnailPath);
		            Uri hacked_uri = Uri.parse("file://"+f.getPath());
		            String mimeType = "image/*"; 
		            if ( f.getPath().endsWith("mp4")){
		            	mimeType = "video/mp4";  
		            }
		            intent.setDataAndType(hacked_uri, mimeType);
		            startActivity(intent);
	          	}
	        }
	    });
		
		gps_mode_preferences = (ImageButton)findViewById(R.id.gps_mode_preference);
		 if ( gps_mode_preferences == null )
		       Log.v("MainActivity", "gps_mode_preferences is null" );
		 gps_mode_preferences.setOnClickListener(new View.OnClickListener() {
	     	 @Override
	     	 public void onClick(View view) {
                 buttonClickAnimation(view);
 	     	     createGPSModePreferences();
	     	 }
	  });
	
	mSensorListener = new MySensorListener(this);
	// All-zero samples are ignored. The steady flag is only computed while it is false, so once
	// set it stays true until a waiting shot resets it. Every other sample also drives the
	// overlay's level display and the button rotation.
	mSensorListener.setOnMySensorListenter(new MySensorListener.OnMySensorListener(){
		public void onMySensor(int x,int y,int z){
			if ( x != 0 || y != 0 || z != 0 ){
				
				if ( mAntiVibration == false ){
					mAntiVibration = checkAntiVibration(x,y,z);
				}
				mOverlayView.setRotationData( x,y,z );
				mNowY = y;
				buttonRotation(y);
			}
			
		}});
	
	IntentFilter filter = new IntentFilter();
	filter.addAction(Intent.ACTION_BATTERY_CHANGED);
	// Battery changes are a sticky broadcast, so registering delivers the current level at once
	// and the icon is set without waiting for a change.
	registerReceiver(batteryReceiver, filter);
	
	 // Get local Bluetooth adapter
	 mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	 // If the adapter is null, then Bluetooth is not supported
	 if (mBluetoothAdapter == null) {
			 showToast( getText(R.string.bt_not_enabled_leaving).toString(),400);
	     finish();
	     return;
	 }   else {
	   if ( !mBluetoothAdapter.isEnabled() ){
		   setting_preferences.setImageResource(R.drawable.bt_bluetooth_off);
	   }else{
	       // With Bluetooth already on, the service is created here; with it off, the service is
	       // created later in onActivityResult after the user agrees to enable it.
	       if (mService == null) {
	    	   mService = new BluetoothService(this, mBluetoothHandler);
	   	       mBlueToothEnable = true;
	       }
		   setting_preferences.setImageResource(mBluetoothModeOnId);
	   }
	   
	   if ( mService != null ){
		   // The service is started here only when it reports state 0.
		   if (mService.getState() == 0) {
	         // Start the Bluetooth service
			   mService.start();
		   }
	   }
	   
    // Runs last because it touches every button and, when Bluetooth is enabled, the service state.
    setBaseColor();
	 }
	}
	
	public void showBluetoothConnectPref(){
    	// The device list result returns as REQUEST_CONNECT_DEVICE_SECURE, so the connection is
    	// made in secure mode.
    	Intent serverIntent = new Intent(	this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
	}
	public void showBluetoothDiscoverablePref(){
        // Asks the user to make the device discoverable for 300 seconds, unless it already is.
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
	}
	
	
	/**
	 * Rebuilds the rotating list with the supported values under camera index 2, the index stored
	 * under the antibanding preference, and checks the entry whose key matches the stored value.
	 * Choosing an entry applies it to the camera and stores its key.
	 */
	public void showAntiBandingPref(){
		  prefView.removeAllViews();
          prefView.mRotateListView.removeAllViews();
          prefView.mRotateListView.mList.clear();
          
          prefView.setVisibility(View.VISIBLE);
          // Each list view is sized by its caller: 250 by 220 here, 250 by 280 for picture sizes,
          // and 300 by 140 for the top menu.
          prefView.setSize( 250, 220,true );
          AlphaAnimation animation = new AlphaAnimation(0, 1);
          animation.setDuration(500);
          prefView.startAnimation(animation);
          String which = mPreferences.getString( PREFERENCE_KEY_ANTIBINDING, "auto");
          final List<CameraSupportedParams> params = mCameraPreview.getSupportedCamaraPrams(2);
          for ( int i = 0 ; i < params.size() ;i++ ){
        	  final String key = params.get(i).mKey;
        	  final String val = params.get(i).mValue;
        	  if ( which != null && which.equals(key) ){ 
                  prefView.add(val,true);
        	  }else{
        		  prefView.add(val,false);
        	  }
          }
          prefView.setRotate(mHRotStatus);
          prefView.setOnSelectChangedListener(new RotateListScrollView.OnSelectChangedListener() {
		       @Override
			   public void OnSelectChanged(int position) {
				  String css =  params.get(position).mKey;
				  mCameraPreview.setCamaraParam(2, css);
	              SharedPreferences.Editor editor = mPreferences.edit();
                  editor.putString( PREFERENCE_KEY_ANTIBINDING,css);
                  editor.commit();
		       }
          });
	}
	
	/**
	 * Lists every supported picture size as "WxH", checks the stored one, and on selection applies
	 * the size and stores the same "WxH" string that initByPreferences parses.
	 */
	public void showPictureSizePref(){
          prefView.removeAllViews();
          prefView.mRotateListView.removeAllViews();
          prefView.mRotateListView.mList.clear();
          
          prefView.setVisibility(View.VISIBLE);
          prefView.setSize( 250, 280,true );
          AlphaAnimation animation = new AlphaAnimation(0, 1);
          animation.setDuration(500);
          prefView.startAnimation(animation);
		  String which = mPreferences.getString( PREFERENCE_KEY_PICTURE_SIZE, null);
		  
		  final List<Camera.Size> sizes = mCameraPreview.getSupportedPictureSizes();
		  for ( int i = 0 ; i < sizes.size() ;i++ ){
			   int w =  sizes.get(i).width;
			   int h =  sizes.get(i).height;
			   String s = w + "x" + h;
		       if ( which != null && which.equals(s) ){ 
			      prefView.add(s,true);
		       }else{
		    	  prefView.add(s,false);    
				}
		  }
          prefView.setRotate(mHRotStatus);
          prefView.setOnSelectChangedListener(new RotateListScrollView.OnSelectChangedListener() {
		  @Override
		  public void OnSelectChanged(int position) {
			  Camera.Size cs = sizes.get(position);
			  String css = cs.width + "x" + cs.height;
			  mCameraPreview.setPictureSize(cs);
	          SharedPreferences.Editor editor = mPreferences.edit();
	          editor.putString( PREFERENCE_KEY_PICTURE_SIZE,css);
	          editor.commit();
		  }
       });
	}
	
	/**
	 * Shows the two-entry top menu only while the list is hidden. Entry 0 opens picture sizes and
	 * entry 1, added only when antibanding values exist, opens antibanding; the list hides itself
	 * before the sub-list is built.
	 */
	public void showPref(){
	        if ( prefView.getVisibility() != View.VISIBLE){
	          prefView.removeAllViews();
	          prefView.mRotateListView.removeAllViews();
	          prefView.mRotateListView.mList.clear();
	          
	          prefView.setVisibility(View.VISIBLE);
	          prefView.setSize( 300, 140,true );
	          AlphaAnimation animation = new AlphaAnimation(0, 1);
	          animation.setDuration(500);
	          prefView.startAnimation(animation);
			  prefView.add(" "+getText(R.string.top_pref_fine_mode).toString(),false);
			  List<CameraSupportedParams> params = mCameraPreview.getSupportedCamaraPrams(2);
			  if ( params.size() > 0 )
			      prefView.add(" "+getText(R.string.top_pref_antibinding),false);
	          prefView.setRotate(mHRotStatus);
	          prefView.setOnSelectChangedListener(new RotateListScrollView.OnSelectChangedListener() {
			       @Override
				   public void OnSelectChanged(int position) {
			        prefView.setVisibility(View.GONE);
			        if ( position == 0 ){
			        	showPictureSizePref();
			        }else if ( position == 1 ){
			        	showAntiBandingPref();
			        }
			  }
	          });
	        }
	}
	
	/**
	 * Shows a RotateToast for 2000 ms in the shared toast layout, turned to match the horizontal
	 * state, at the given width.
	 */
	public void showToast( String text ,int width){
        LinearLayout toast = (LinearLayout)findViewById(R.id.toast);
        RotateToast.makeText(toast, text, 2000).show(mHRotStatus,width);
	}
	
	/**
	 * Press feedback: the button grows from half size toward its centre with a bounce. In the
	 * vertical state a fixed -90 degree rotation is added because this animation replaces the
	 * button's rotation animation, and fillAfter keeps the button turned afterwards.
	 */
	private void buttonClickAnimation(View v){
		  AnimationSet animation = new AnimationSet(true);
	      animation.addAnimation(new TranslateAnimation((v.getWidth()/2), 0, (v.getHeight()/2), 0));
	      animation.addAnimation(new ScaleAnimation(0.5f,1.0f,0.5f,1.0f));
		  float width = v.getWidth() / 2f;
		  float height = v.getHeight() / 2f;
		  if ( mVRotStatus ){
	        animation.addAnimation(new RotateAnimation( -90, -90, width, height ) );
		  }
	        animation.setDuration(200);
	        animation.setFillAfter(true);
	        animation.setInterpolator(this, android.R.anim.bounce_interpolator); 
	        v.startAnimation(animation);
	}
	

	
	/**
	 * Returns true when x, y and z each moved by less than 2 since the stored sample. For example
	 * (10,20,5) followed by (11,21,6) gives true. When x and y are both unchanged it returns false
	 * and keeps the old sample, whatever z did.
	 */
	boolean checkAntiVibration( int x, int y, int z ){
		 boolean result = false;
		 int ax = Math.abs(x - mAntiVibrationX);
		 int ay = Math.abs(y - mAntiVibrationY);
		 int az = Math.abs(z - mAntiVibrationZ);
		 if ( ax == 0 && ay == 0 ){
			 result = false;
		 }else {
		   if ( ax < 2 && ay < 2 && az < 2 ){
			   result = true;
	       }
		   mAntiVibrationX = x;
		   mAntiVibrationY = y;
		   mAntiVibrationZ = z;
		 }
		 return result;
	 }
	
	 /**
	  * Applies every stored setting to the camera and the button icons. It runs from the
	  * preview-created callback and again when the shutter mode changes, and it relies on
	  * setBaseColor having set the themed drawable ids.
	  */
	 public void initByPreferences(){
		 Log.v("HOGE202", "initByPreferences");
		  // iniialize.
		  mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		  //写真サイズ
		  String which = mPreferences.getString( PREFERENCE_KEY_PICTURE_SIZE, null);
		  // Without a stored size, the camera's current picture size is set again.
		  if ( which != null ){
		  String[] wh = which.split("x");  
		  int w = Integer.parseInt(wh[0]);
		  int h = Integer.parseInt(wh[1]);
	      Log.v("HOGE202", "initByPreferences setPictureSize w:"+w+" h:"+h);
		  mCameraPreview.setPictureSize(w,h);
		  }else{
		      Camera.Size size = mCameraPreview.getPictureSize();
		      mCameraPreview.setPictureSize(size.width,size.height);
		  }
		  
		  
		  //シャッターモード
		  String shutterMode = mPreferences .getString( PREFERENCE_KEY_SHUTTER_MODE, "normal");
		  // Each shutter mode sets the camera mode and sizes the overlay to the view size it
		  // returns: movie passes 2 and the photo modes pass 1. Only fine mode turns fine capture
		  // on, and the record button icon appears only in movie mode.
		  mCurrentContinueShutterMode = shutterMode;
		  if (shutterMode.equals("normal")){
		     shuttermode_preferences.setImageResource(R.drawable.bt_shot_single);
		     int[] viewSize = mCameraPreview.setCameraMovieMode(1,true);
             mOverlayView.setViewSize(viewSize[0], viewSize[1]);
             mCameraPreview.setFineMode(false);
             cameraSwitchMode = "camera";
        	 mMovieRecButtton.setImageResource(R.drawable.bt_trans);
		  }else if (shutterMode.equals("continue")){
		     shuttermode_preferences.setImageResource(R.drawable.bt_shot_multi);
		     int[] viewSize = mCameraPreview.setCameraMovieMode(1,true);
             mOverlayView.setViewSize(viewSize[0], viewSize[1]);
             mCameraPreview.setFineMode(false);
             cameraSwitchMode = "camera";
        	 mMovieRecButtton.setImageResource(R.drawable.bt_trans);
		  }else if (shutterMode.equals("fine")){
		     mCameraPreview.setFineMode(true);
		     shuttermode_preferences.setImageResource(mShutterModeFineId);
		     int[] viewSize = mCameraPreview.setCameraMovieMode(1,true);
             mOverlayView.setViewSize(viewSize[0], viewSize[1]);
        	 cameraSwitchMode = "camera";
        	 mMovieRecButtton.setImageResource(R.drawable.bt_trans);
		  }else if (shutterMode.equals("movie")){
			  shuttermode_preferences.setImageResource(mShutterModeMovieId);
			    int[] viewSize = mCameraPreview.setCameraMovieMode(2,true);
	             mOverlayView.setViewSize(viewSize[0], viewSize[1]);
	             mCameraPreview.setFineMode(false);
		          cameraSwitchMode = "movie";
             	mMovieRecButtton.setImageResource(R.drawable.bt_rec_off);
             	mOverlayView.setFocusImage(OverlayView.FOCUS_IMAGE_VIDEO);
		  }
		  
		  
		  
		  String result = mPreferences.getString( PREFERENCE_KEY_GPS_MODE, "off" );
		  if (result.equals("off")){
			  gps_mode_preferences.setImageResource(R.drawable.bt_gps_off);
			  mCameraPreview.setGPSMode(false);
		  }else if (result.equals("on")){
			  // GPS stays off if setGPSMode(true) reports failure: the icon is not switched on and
			  // a toast says no GPS is available.
			  if ( mCameraPreview.setGPSMode(true) ){
				 gps_mode_preferences.setImageResource(mGpsModeOnId);
	        	}else{
	        		showToast( getText(R.string.no_gps).toString(),250);
	        	}
		  }
		  
		  
		  // The stored grid value sets two overlay flags: "grid" and "hgrid" set one each, and
		  // "both" sets both.
		  result = mPreferences.getString( PREFERENCE_KEY_GRID_MODE, "none");
		  if (result.equals("none")){
			  mOverlayView.setGrid(false);
			  mOverlayView.setHGrid(false);
		  }else if (result.equals("grid")){
			  mOverlayView.setGrid(true);
			  mOverlayView.setHGrid(false);
		  }else if (result.equals("hgrid")){
			  mOverlayView.setGrid(false);
			  mOverlayView.setHGrid(true);
		  }else if (result.equals("both")){
			  mOverlayView.setGrid(true);
			  mOverlayView.setHGrid(true);
		  }
		  
		  
		  which = mPreferences.getString( PREFERENCE_KEY_SELF_TIMER_MODE, "none");
		  mSelfTimerStatus = which;
		  if (mSelfTimerStatus.equals("none")){
			  self_timer_preferences.setImageResource(R.drawable.bt_selftimer_off);
		  }else if (mSelfTimerStatus.equals("sec3")){
			  self_timer_preferences.setImageResource(mSelfTimerMode3Id);
		  }else if (mSelfTimerStatus.equals("sec5")){
			  self_timer_preferences.setImageResource(mSelfTimerMode5Id);
		  }else if (mSelfTimerStatus.equals("sec10")){
			  self_timer_preferences.setImageResource(mSelfTimerMode10Id);
		  }else if (mSelfTimerStatus.equals("sec20")){
			  self_timer_preferences.setImageResource(mSelfTimerMode20Id);
		  }
		  //初期化
	     
	      mAntiVibrationStatus = mPreferences.getBoolean(PREFERENCE_KEY_ANTIVIBRATION, true );
	      mIsPreFocusMode= mPreferences.getBoolean(PREFERENCE_KEY_PREFOCUS_MODE, false );
		  
		  // The stored white-balance string is sent to the camera as is; the branches only choose
		  // the icon, so a value not listed leaves the icon unchanged.
		  which = mPreferences.getString( PREFERENCE_KEY_WHITE_BALANCE, "auto");
		  mCameraPreview.setCamaraParam(3, which);
		  if ( which.equals("auto")){
			  white_balance_preferences.setImageResource(R.drawable.bt_wb_auto);
		  }else if ( which.equals("cloudy-daylight")){
			  white_balance_preferences.setImageResource(R.drawable.bt_wb_cludy);
		  }else if ( which.equals("daylight")){
			  white_balance_preferences.setImageResource(R.drawable.bt_wb_daylight);
		  }else if ( which.equals("fluorescent")){
			  white_balance_preferences.setImageResource(R.drawable.bt_wb_fluorescent1);
		  }else if ( which.equals("incandescent")){
			  white_balance_preferences.setImageResource(R.drawable.bt_wb_incandescent);
		  }else if ( which.equals("shade")){
			  white_balance_preferences.setImageResource(R.drawable.bt_wb_shade);
		  }else if ( which.equals("twilight")){
			  white_balance_preferences.setImageResource(R.drawable.bt_wb_twilight);
		  }else if ( which.equals("warm-fluorescent")){
			  white_balance_preferences.setImageResource(R.drawable.bt_wb_fluorescent2);
		  }
		  
		  
		  which = mPreferences.getString( PREFERENCE_KEY_FOCUS, "auto");
		  mCameraPreview.setCamaraParam(1, which);
		  mCurrentFocus = which;
		  if ( mCurrentFocus.equals("auto")){
			  mFocusButton.setImageResource(R.drawable.bt_focus_auto);
		  }else if ( mCurrentFocus.equals("infinity")){
			  mFocusButton.setImageResource(R.drawable.bt_focus_infinity);
		  }else{
			  mFocusButton.setImageResource(R.drawable.bt_focus_macro);
		  }
	      List<CameraSupportedParams> supportedParam = mCameraPreview.getSupportedCamaraPrams(2);
          // When antibanding is supported it is set to "auto" here, and the stored value applied
          // further down replaces it if one exists.
          if (  supportedParam.isEmpty() ){
        	  mIsSupportedAntibinding = false;
          }else{
        	  mIsSupportedAntibinding = true;
        	  mCameraPreview.setCamaraParam(2, "auto");
          }
		  
	  		//エフェクト
		  if ( mCameraPreview.getSupportedCamaraPrams(7).isEmpty() ){
	        	  mIsSupportedEfect = false;
	      }else{
	    	    which = mPreferences.getString( PREFERENCE_KEY_EFECT_MODE, "none");
	            mIsSupportedEfect = true;
	            
	            if ( which.equals("BeautyWhite") ){
  				   mCameraPreview.setCamaraParam(7, "none");
	               mCameraPreview.setBihaku(true);
			    }else{
				   mCameraPreview.setBihaku(false);
 		           which = mPreferences.getString( PREFERENCE_KEY_EFECT_MODE, "none");
  				   mCameraPreview.setCamaraParam(7, which);
			    }
	            
	           
	            if (which.equals("aqua") == true ){
	               efect_preferences.setImageResource(mEffectModeAquaId);
	            }else if (which.equals("blackboard") == true ){
 	               efect_preferences.setImageResource(mEffectModeBlackboardId);
 	            }else if (which.equals("mono") == true ){
 	               efect_preferences.setImageResource(mEffectModeMonoId);
 	            }else if (which.equals("negative") == true ){
 	               efect_preferences.setImageResource(mEffectModeNegativeId);
 	            }else if (which.equals("none") == true ){
 	               efect_preferences.setImageResource(R.drawable.bt_effect_off);
 	            }else if (which.equals("posterize") == true ){
 	               efect_preferences.setImageResource(mEffectModePosterizeId);
 	            }else if (which.equals("sepia") == true ){
 	               efect_preferences.setImageResource(mEffectModeSepiaId);
 	            }else if (which.equals("solarize") == true ){
 	               efect_preferences.setImageResource(mEffectModeSolarizeId);
 	            }else if (which.equals("whiteboard") == true ){
  	              efect_preferences.setImageResource(mEffectModeWhiteboardId);
  	            }else if (which.equals("BeautyWhite") == true ){
  	              efect_preferences.setImageResource(mEffectModeBeautyId);
 	            }

	      }
		  
		  //シーンモード
		  if ( mCameraPreview.getSupportedCamaraPrams(6).isEmpty() ){
			  mIsSupportedScene = false;
	      }else{
	            mIsSupportedScene = true;
	            which = mPreferences.getString( PREFERENCE_KEY_SCENE_MODE, "auto");
	      		mCameraPreview.setCamaraParam(6, which);
	            if (which.equals("action") == true ){
	          	   scene_preferences.setImageResource(mSceneModeActionId);
	            }else if (which.equals("auto") == true ){
	          	   scene_preferences.setImageResource(R.drawable.bt_scene_auto);
	            }else if (which.equals("beach") == true ){
	          	   scene_preferences.setImageResource(mSceneModeBeachId);
	            }else if (which.equals("candlelight") == true ){
	          	  scene_preferences.setImageResource(mSceneModeCandlelightId);
	            }else if (which.equals("fireworks") == true ){
	          	  scene_preferences.setImageResource(mSceneModeFireworksId);
	            }else if (which.equals("landscape") == true ){
	          	  scene_preferences.setImageResource(mSceneModeLandScapeId);
	            }else if (which.equals("night") == true ){
	          	  scene_preferences.setImageResource(mSceneModeNightId);
	            }else if (which.equals("night-portrait") == true ){
	          	  scene_preferences.setImageResource(mSceneModeNightportraitId);
	            }else if (which.equals("party") == true ){
	          	  scene_preferences.setImageResource(mSceneModePartyId);
	            }else if (which.equals("portrait") == true ){
	          	  scene_preferences.setImageResource(mSceneModePortraitId);
	            }else if (which.equals("snow") == true ){
	          	  scene_preferences.setImageResource(mSceneModeSnowId);
	            }else if (which.equals("sports") == true ){
	          	  scene_preferences.setImageResource(mSceneModeSportsId);
	            }else if (which.equals("steadyphoto") == true ){
	          	  scene_preferences.setImageResource(mSceneModeSteadyphotoId);
	            }else if (which.equals("sunset") == true ){
	          	  scene_preferences.setImageResource(mSceneModeSunsetId);
	            }else if (which.equals("theatre") == true ){
	          	  scene_preferences.setImageResource(mSceneModeTheaterId);
	            }
	      }
		  
		  //ムービ解像度 
		  String quality = mPreferences.getString( PREFERENCE_KEY_VIDEO_SIZE, "640x480");
		  mCameraPreview.setVideoQuality(quality ,false);
		  
		  //シャッター音
	      boolean soundOn = mPreferences.getBoolean(PREFERENCE_KEY_SHUTTER_SOUND, false );
	      shutter_sound_preferences.setChecked( soundOn  );
	      if ( mFirstStreamMute ){
	         AudioManager systemService = (AudioManager)getSystemService(AUDIO_SERVICE);
	         systemService.setStreamMute(AudioManager.STREAM_SYSTEM, !soundOn );
	         mFirstStreamMute = false;
	      }

	       // フラッシュ
	      if ( mCameraPreview.getSupportedCamaraPrams(4).isEmpty() ){
	    	  mIsSupportedFlash = false;
	      }else{
	          mIsSupportedFlash = true;
	          boolean flashOn = mPreferences.getBoolean( PREFERENCE_KEY_FLASH_MODE, false );
	          mCameraPreview.setFlashMode( flashOn );
	          flashmode_preferences.setChecked( flashOn);
	          if (cameraSwitchMode.equals("camera")){
	        	  flashmode_preferences.setBackgroundResource(mFlashModeOffId);
	          }else{
	        	  flashmode_preferences.setBackgroundResource(mVideoLightOff);            		
	          }
	          if ( flashOn ){
	             mCameraPreview.setCamaraParam(4, "on");
	             if (cameraSwitchMode.equals("movie")){
	             mCameraPreview.setFlash(true);
	             }
	          }else{
	             mCameraPreview.setCamaraParam(4, "off");
	          }
	       }
	       
	       // ズーム
	       mMaxZoomValue =  mCameraPreview.getMaxZoom();
	       // A negative maximum from CameraPreview marks zoom as unsupported and hides all zoom
	       // controls; otherwise the stored step is applied.
	       if ( mMaxZoomValue < 0 ){
	    	   mIsSupportedZoom = false;
	    	   zoom_plus_preferences.setVisibility(View.GONE);
		       zoom_minus_preferences.setVisibility(View.GONE);
	    	   zoom_level_img.setVisibility(View.GONE);
	    	   zoom_bg.setVisibility(View.GONE);
	       }else{
	    	   zoom_plus_preferences.setVisibility(View.VISIBLE);
		       zoom_minus_preferences.setVisibility(View.VISIBLE);
	    	   zoom_level_img.setVisibility(View.VISIBLE);
	    	   zoom_bg.setVisibility(View.VISIBLE);
	    	   mIsSupportedZoom = true;
	           mCurrentZoomValue = mPreferences.getInt( PREFERENCE_KEY_ZOOM, 0);
	           mCameraPreview.setCamaraParam(5, Integer.toString(mCurrentZoomValue));
	       }
	       
	       int resId = 0;
	       // The zoom icon shows the step as a share of the maximum. For example, step 7 of 30 is
	       // 23.3%, which picks level 3; step 0 picks level 1 and step 30 picks level 7.
	       float zoomPercent = ((float)mCurrentZoomValue / mMaxZoomValue )*100f;
	       if ( zoomPercent == 0 ){
	    	   resId = mZoomLevel1Id;
	       }else if( zoomPercent > 0 && zoomPercent <= 20 ){
	    	   resId = mZoomLevel2Id;
	       }else if( zoomPercent > 20 && zoomPercent <= 40 ){
	    	   resId = mZoomLevel3Id;
	       }else if( zoomPercent > 40 && zoomPercent <= 60 ){
	    	   resId = mZoomLevel4Id;
	       }else if( zoomPercent > 60 && zoomPercent <= 80 ){
	    	   resId = mZoomLevel5Id;
	       }else if( zoomPercent > 80 && zoomPercent < 100){
	    	   resId = mZoomLevel6Id;
	       }else if( zoomPercent == 100){
	    	   resId = mZoomLevel7Id;
	       }
     	   zoom_level_img.setImageResource(resId);
	           
     	  //アンチバンディング
          which = mPreferences.getString( PREFERENCE_KEY_ANTIBINDING, null);
          if ( which != null )
            mCameraPreview.setCamaraParam(2, which);
          
          //露出
          which = mPreferences.getString( PREFERENCE_KEY_EXPOSURE, null);
          // Exposure keys map to the steps passed to setExposure: e0 to 0, ep1 to 1, ep2 to 2, em1
          // to -1 and em2 to -2. Without a stored key nothing is applied.
          if ( which != null ){
        	 if (which.equals("e0") == true ){
        		 mCameraPreview.setExposure(0);
        		 exposure_preferences.setImageResource(R.drawable.bt_ev_0);
              }else if (which.equals("ep1") == true ){
        		  mCameraPreview.setExposure(1);
        		  exposure_preferences.setImageResource(mExposureP1Id);
              }else if (which.equals("ep2") == true ){
            	  mCameraPreview.setExposure(2);
       		      exposure_preferences.setImageResource(mExposureP2Id);
              }else if (which.equals("em1") == true ){
            	  mCameraPreview.setExposure(-1);
     		      exposure_preferences.setImageResource(mExposureM1Id);
              }else if (which.equals("em2") == true ){
            	  mCameraPreview.setExposure(-2);
      		      exposure_preferences.setImageResource(mExposureM2Id);
              }
          }
        
          // The flag is only ever set to true, so once found it lasts for the life of the
          // activity.
          if ( mCameraPreview.isSupportedExposure() ){
        	  mIsSupportedExposure = true;
          }
	 }
	 
	 
	 /**
	  * Counts the visible right-hand buttons (shutter mode, flash, focus, sound) and picks a strip
	  * that fits: 1, 2 or 3 visible use bg_1, bg_2 or bg_3, and 4 or 0 use bg.
	  */
	 private void setRightButtonsBackground(){
		 int count = 0;
		 if ( shuttermode_preferences.getVisibility() == View.VISIBLE )
			 count++;
		 
		 if ( flashmode_preferences.getVisibility() == View.VISIBLE )
			 count++;
		 
		 if ( mFocusButton.getVisibility() == View.VISIBLE )
			 count++;
		 
		 if ( shutter_sound_preferences.getVisibility() == View.VISIBLE )
			 count++;

		 int did = R.drawable.bg;
		 switch (count){ 
         case 1:  did = R.drawable.bg_1; 
                  break;
         case 2:  did = R.drawable.bg_2;
                  break;
         case 3:  did = R.drawable.bg_3;
                  break;
         case 4:  did = R.drawable.bg;
                  break;
		 }

		 handle_img.setImageResource(did);
		 
	 }
	 
	 
	 /**
	  * Reorients the controls when the device crosses an orientation band: y between -30 and 30
	  * turns them -90 degrees, and y between -70 and -90 turns them back to 0. Each state flag
	  * blocks its own branch, so a band triggers the animation only when the state changes, and
	  * nothing moves before the preview exists.
	  */
	 public void buttonRotation( int y ){
		 int ro=0,start_ro=0;
		 boolean hit = false;
		 if ( mVRotStatus == false && y > -30 && y < 30 && mCameraPreviewCreated ){
			 ro = -90;
			 start_ro=0;
			 hit = true;
			 mVRotStatus = true;
			 mHRotStatus = false;
		 }else if ( mHRotStatus == false && y > -90 && y < -70 && mCameraPreviewCreated ){
			 ro = 0; 
			 start_ro = -90;
			 hit = true;
			 mVRotStatus = false;
			 mHRotStatus = true;
		 }
		 if ( hit ){
			 prefView.setRotate(mHRotStatus);
			 buttonAnimation(start_ro,ro,false);
		 }
	 }
	 
	 
	 /**
	  * Rotates every control about a pivot of size by size pixels: 44 for the left column, 30 for
	  * the right column, 45 for zoom and 60 for the shutter. Exposure, effect, scene and flash are
	  * animated only when supported.
	  */
	 private void buttonAnimation(int start_ro, int ro,boolean reset ){
		  animStart( grid_mode_preferences, start_ro, ro, 44,reset  );
		  if ( mIsSupportedExposure)
			  animStart( exposure_preferences, start_ro, ro, 44,reset );
		  animStart( white_balance_preferences, start_ro, ro, 44 ,reset );
		  if ( mIsSupportedEfect)
			  animStart( efect_preferences, start_ro, ro, 44 ,reset);
		  if ( mIsSupportedScene)
			  animStart( scene_preferences, start_ro, ro, 44 ,reset);
		  animStart( self_timer_preferences, start_ro, ro, 44,reset );
		  animStart( shuttermode_preferences, start_ro, ro, 30 ,reset);
		  if ( mIsSupportedFlash)
			  animStart( flashmode_preferences, start_ro, ro, 30 ,reset);
		  animStart( mFocusButton, start_ro, ro, 30 ,reset);
		  animStart( shutter_sound_preferences, start_ro, ro, 30 ,reset);
		  animStart( shutter_button1, start_ro, ro, 60 ,reset);
		  animStart( zoom_plus_preferences, start_ro, ro, 45 ,reset);
		  animStart( zoom_minus_preferences, start_ro, ro, 45 ,reset);
		  animStart( mBatteryImageView, start_ro, ro, 30 ,reset);
		  animStart( setting_preferences, start_ro, ro, 30 ,reset);
		  animStart( gps_mode_preferences, start_ro, ro, 30 ,reset);
		  animStart( mMovieRecButtton, start_ro, ro, 30 ,reset);

	 }
	 
	 
	 /**
	  * reset drops the old animation and uses a zero duration, so the rotation jumps to its end;
	  * otherwise it turns over 500 ms. fillAfter keeps the final angle. Views that are GONE are
	  * skipped, and when Build.MODEL is "IS03" nothing is animated.
	  */
	 public void animStart( View view, int start_ro, int ro, int size ,boolean reset){
		  if ( reset )
		     view.setAnimation(null);
          if ( Build.MODEL.equals("IS03") == false){
        	  if ( view.getVisibility() != View.GONE ){
        		  RotateAnimation animation = new RotateAnimation( start_ro, ro, size, size );
        		  if ( reset )
        		      animation.setDuration(0);
        		  else
        			  animation.setDuration(500);
        		  animation.setFillAfter(true);
        		  view.startAnimation(animation);
        	  }
		  }
	 }

	 
	 /**
	  * One zoom step up, ignored while saving. The value is clamped at the maximum, and the beep
	  * plays only when the step actually changed. It can run on the zoom worker thread, so the
	  * icon change is posted to the UI thread, and the new step is stored each time.
	  */
	 public void createZoomPlusPreferences(){
		 if ( isSaving  == false ){
		     mCurrentZoomValue++;
	         if ( mCurrentZoomValue > mMaxZoomValue ){
	        	 mCurrentZoomValue = mMaxZoomValue;
	         }else{
	        	 if ( shutter_sound_preferences.isChecked() ) {
	        	      mZoomBeepUp.start();
	        	 }
	         }
	         mCameraPreview.setCamaraParam(5, Integer.toString(mCurrentZoomValue));
	         
	         int resId = 0;
		     float zoomPercent = ((float)mCurrentZoomValue / mMaxZoomValue )*100f;
		     if ( zoomPercent == 0 ){
		    	 resId = mZoomLevel1Id;
		     }else if( zoomPercent > 0 && zoomPercent <= 20 ){
		    	 resId = mZoomLevel2Id;
		     }else if( zoomPercent > 20 && zoomPercent <= 40 ){
		    	 resId = mZoomLevel3Id;
		     }else if( zoomPercent > 40 && zoomPercent <= 60 ){
		    	 resId = mZoomLevel4Id;
		     }else if( zoomPercent > 60 && zoomPercent <= 80 ){
		    	 resId = mZoomLevel5Id;
		     }else if( zoomPercent > 80 && zoomPercent < 100){
		    	 resId = mZoomLevel6Id;
		     }else if( zoomPercent == 100){
		    	 resId = mZoomLevel7Id;
		     }
		     final int finalResId = resId;
			 mHandler.post(new Runnable() {
				 public void run() {
				    zoom_level_img.setImageResource(finalResId);
			     }});
	         SharedPreferences.Editor editor = mPreferences.edit();
             editor.putInt( PREFERENCE_KEY_ZOOM, mCurrentZoomValue);
             editor.commit();
         }
	 }
	 
	 /**
	  * One zoom step down, mirroring zoom-in, with the value clamped at 0; the same percentage
	  * bands pick the icon.
	  */
	 public void createZoomMinusPreferences(){
		 if ( isSaving  == false ){
		     mCurrentZoomValue--;
	         if ( mCurrentZoomValue < 0 ){
	        	 mCurrentZoomValue = 0;
	         }else{
	        	 if ( shutter_sound_preferences.isChecked() ) {
	        	      mZoomBeepDown.start();
	        	 }
	         }
	         mCameraPreview.setCamaraParam(5, Integer.toString(mCurrentZoomValue));
	         
		     int resId = 0;
		     float zoomPercent = ((float)mCurrentZoomValue / mMaxZoomValue )*100f;
		     if ( zoomPercent == 0 ){
		    	 resId = mZoomLevel1Id;
		     }else if( zoomPercent > 0 && zoomPercent <= 20 ){
		    	 resId = mZoomLevel2Id;
		     }else if( zoomPercent > 20 && zoomPercent <= 40 ){
		    	 resId = mZoomLevel3Id;
		     }else if( zoomPercent > 40 && zoomPercent <= 60 ){
		    	 resId = mZoomLevel4Id;
		     }else if( zoomPercent > 60 && zoomPercent <= 80 ){
		    	 resId = mZoomLevel5Id;
		     }else if( zoomPercent > 80 && zoomPercent < 100){
		    	 resId = mZoomLevel6Id;
		     }else if( zoomPercent == 100){
		    	 resId = mZoomLevel7Id;
		     }
		     final int finalResId = resId;
			 mHandler.post(new Runnable() {
				 public void run() {
				    zoom_level_img.setImageResource(finalResId);
			     }});
	         SharedPreferences.Editor editor = mPreferences.edit();
             editor.putInt( PREFERENCE_KEY_ZOOM, mCurrentZoomValue);
             editor.commit();
        }
	 }
	 
	 /**
	  * A ToggleButton has already flipped its checked state when onClick runs, so isChecked here
	  * is the new value: checked unmutes the system stream and unchecked mutes it, then the value
	  * is stored and CameraPreview reads it again.
	  */
	 public void createShutterSoundPreferences(){
		 if ( isSaving  == false ){
	     	     if ( shutter_sound_preferences.isChecked() ) {
	     		     AudioManager systemService = (AudioManager)getSystemService(AUDIO_SERVICE);
	                 systemService.setStreamMute(AudioManager.STREAM_SYSTEM, false );
	     	     }else{
	     		     AudioManager systemService = (AudioManager)getSystemService(AUDIO_SERVICE);
	    	         systemService.setStreamMute(AudioManager.STREAM_SYSTEM, true );
	     	     }
	    	     SharedPreferences.Editor editor = mPreferences.edit();
	             editor.putBoolean( PREFERENCE_KEY_SHUTTER_SOUND, shutter_sound_preferences.isChecked());
	             editor.commit();
	             mCameraPreview.setShutterSound();
	       }
	 }
	 
	 
	 public void createSelfTimerPreferences(){
		 if ( isSaving  == false ){
			  // Timer values and icons in cycle order; setMultiImageButton moves to the entry
			  // after the stored one and wraps from "sec20" back to "none".
			  String pref_items_keys[] = { "none", "sec3", "sec5","sec10","sec20" };
			  int pref_items_values[] = { R.drawable.bt_selftimer_off, mSelfTimerMode3Id,mSelfTimerMode5Id,mSelfTimerMode10Id,mSelfTimerMode20Id };
			  mSelfTimerStatus = setMultiImageButton( PREFERENCE_KEY_SELF_TIMER_MODE , self_timer_preferences, pref_items_values, pref_items_keys,null,false,0);
		 }
	 }
	 
	 /**
	  * Bluetooth button. With Bluetooth enabled it opens the device list when the service does not
	  * report state 3 and stops the service when it does. With Bluetooth disabled it asks the
	  * system to enable it, and the answer returns to onActivityResult.
	  */
	 public void createSettingPreferences(){
		 if ( isSaving  == false ){
			 if ( mBlueToothEnable ){
		    	 if ( mService.getState() != 3){
		    		 showBluetoothConnectPref();
		    	 }else{
		    		 mService.stop();
		    	 }
		     }else{
		    	 Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                 startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		     }
		 }
	 }
	 
	 
	 public void createEfectPreferences(){
		 if ( isSaving  == false ){
			  // setMultiImageButton does not send "BeautyWhite" to the camera, so when it is
			  // chosen the camera effect is set to "none" and the beauty filter is turned on here.
			  String result = setMultiImageButton( PREFERENCE_KEY_EFECT_MODE , efect_preferences, null,null, "none",true,7);
			  if ( result.equals("BeautyWhite") ){
				   mCameraPreview.setCamaraParam(7, "none");
	               mCameraPreview.setBihaku(true);
			  }
		 }
	 }
	 
	 
	 public void createScenePreferences(){
		 if ( isSaving  == false ){
			  // Choosing a scene resets white balance to "auto" in preferences, on the button and
			  // on the camera; createWhiteBalancePreferences does the same for scene, so only one
			  // of the two is ever non-auto.
			  setMultiImageButton( PREFERENCE_KEY_SCENE_MODE, scene_preferences,null,null,"auto" ,true, 6);
			  SharedPreferences.Editor editor = mPreferences.edit();
			  editor.putString( PREFERENCE_KEY_WHITE_BALANCE, "auto");
	          editor.commit();
	          white_balance_preferences.setImageResource(R.drawable.bt_wb_auto);
			  mCameraPreview.setCamaraParam(3 ,"auto");
		 }
	 }
	 
	 
	 public void createWhiteBalancePreferences(){
		 if ( isSaving  == false ){
			  setMultiImageButton( PREFERENCE_KEY_WHITE_BALANCE, white_balance_preferences,null,null,"auto",true,3);
			  SharedPreferences.Editor editor = mPreferences.edit();
			  editor.putString( PREFERENCE_KEY_SCENE_MODE, "auto");
	          editor.commit();
		      scene_preferences.setImageResource(R.drawable.bt_scene_auto);
			  mCameraPreview.setCamaraParam(6, "auto");
		 }
	 }
	 
	 
	 /**
	  * Moves a button to the next value in its cycle. For camera parameters the values and icons
	  * come from the supported list under cameraMode; otherwise the caller's arrays are used. The
	  * value after the stored one is chosen, wrapping at the end, then applied, shown and stored.
	  * A stored value not in the list changes nothing and is returned as it is.
	  */
	 public String setMultiImageButton( String key, ImageButton button, int drawable[], String mode[], String defaultStringValue ,boolean isCameraParam,int cameraMode ){
		  if ( isCameraParam ){
			  List<CameraSupportedParams> supportedParam = mCameraPreview.getSupportedCamaraPrams(cameraMode);
	          if (  supportedParam == null ){
	        	  // A null supported list returns null, and the callers that compare the result
	        	  // would then hit a null value.
	        	  return null;  
	          }else{
	        	  mode =  new String[supportedParam.size()];
	        	  drawable =  new int[supportedParam.size()];
	        	  for ( int i = 0 ; i < mode.length ; i++ ){
	        		  CameraSupportedParams cp = supportedParam.get(i);
	        		  mode[i] = cp.mKey;
	        		  drawable[i] = cp.mDrawableId;
	        	  } 
	          }
		  }
          String currentMode = mPreferences.getString(key, defaultStringValue );
          if ( currentMode == null ){
        	  // With no stored value the first entry is taken as current, so the first press picks
        	  // the second entry: for the grid cycle the stored null becomes "none" and the press
        	  // selects "grid".
        	  currentMode = mode[0];
          }
	      for ( int i = 0 ; i < mode.length ; i++ ){
		    if (currentMode.equals(mode[i]) == true ){
		    	int nextId = i+1;
		    	if ( nextId >= mode.length ){
		    		nextId = 0;
		    	}
			    currentMode = mode[nextId];
			    if ( isCameraParam ){
					 // "BeautyWhite" is never sent as a camera value; every other value is sent
					 // and turns the beauty filter off.
					 if ( currentMode.equals("BeautyWhite") == false ){
		                 mCameraPreview.setCamaraParam(cameraMode, currentMode);
		                 mCameraPreview.setBihaku(false);
                     }
				}
			    button.setImageResource(drawable[nextId] );
	            SharedPreferences.Editor editor = mPreferences.edit();
	            editor.putString( key, currentMode );
	            editor.commit();
	            break;
		    }
	      }
          return currentMode;
	 }
	 
	 
	 public void createFocusPreferences(){
		 if ( isSaving  == false ){
			 setMultiImageButton( PREFERENCE_KEY_FOCUS, mFocusButton,null,null,"auto",true ,1);
	         
		 }
	 }
	 
	 public void createExposurePreferences(){
		 if ( isSaving  == false ){
			  String pref_items_keys[] = { "e0", "ep1", "ep2","em1","em2" };
		      int pref_items_values[] = { R.drawable.bt_ev_0, mExposureP1Id, mExposureP2Id, mExposureM1Id, mExposureM2Id };
			  // The chosen key is stored by setMultiImageButton and again at the end of this
			  // method; the branches turn it into an exposure step, the same way initByPreferences
			  // does.
			  String selected  = setMultiImageButton( PREFERENCE_KEY_EXPOSURE, exposure_preferences,pref_items_values,pref_items_keys,"e0",false,0);
			  
			  if ( selected.equals("e0") == true ){
             		 mCameraPreview.setExposure(0);
	          }else if (selected.equals("ep1") == true ){
             		 mCameraPreview.setExposure(1);
	          }else if (selected.equals("ep2") == true ){
             		 mCameraPreview.setExposure(2);
	          }else if (selected.equals("em1") == true ){
             		 mCameraPreview.setExposure(-1);
	          }else if (selected.equals("em2") == true ){
	             	 mCameraPreview.setExposure(-2);
	          }
	      SharedPreferences.Editor editor = mPreferences.edit();
          editor.putString( PREFERENCE_KEY_EXPOSURE, selected);
          editor.commit();
		 }
	 }
	 
	 public void createGridModePreferences(){
		 if ( isSaving  == false ){
			  String pref_items_keys[] = { "none", "grid", "both" ,"hgrid"};
		      // All four grid states use the same icon, so only the overlay shows which state is
		      // active; the cycle order is none, grid, both, hgrid.
		      int pref_items_values[] = { R.drawable.bt_guide, R.drawable.bt_guide, R.drawable.bt_guide, R.drawable.bt_guide };
			  String result = setMultiImageButton( PREFERENCE_KEY_GRID_MODE, grid_mode_preferences, pref_items_values, pref_items_keys,null,false ,0);
			  if (result.equals("none")){
				  mOverlayView.setGrid(false);
				  mOverlayView.setHGrid(false);
			  }else if (result.equals("grid")){
				  mOverlayView.setGrid(true);
				  mOverlayView.setHGrid(false);
			  }else if (result.equals("hgrid")){
				  mOverlayView.setGrid(false);
				  mOverlayView.setHGrid(true);
			  }else if (result.equals("both")){
				  mOverlayView.setGrid(true);
				  mOverlayView.setHGrid(true);
			  }
		 }
	 }
	 
	 
	 public void createGPSModePreferences(){
		 if ( isSaving  == false ){
	          String pref_items_keys[] = { "off", "on" };
		      int pref_items_values[] = { R.drawable.bt_gps_off, mGpsModeOnId };
			  String result = setMultiImageButton( PREFERENCE_KEY_GPS_MODE, gps_mode_preferences, pref_items_values, pref_items_keys,null ,false,0);
			  if (result.equals("off")){
				  mCameraPreview.setGPSMode(false);
			  }else if (result.equals("on")){
				  // If GPS cannot be turned on, the icon still shows whatever setMultiImageButton
				  // set and a toast is shown.
				  if ( mCameraPreview.setGPSMode(true) ){
					 gps_mode_preferences.setImageResource(mGpsModeOnId);
				  }else{
				      showToast( getText(R.string.no_gps).toString(),250);
				  }
			  }
	        }
	      }
	 
	 
	 /**
	  * Cycles the shutter mode normal, continue, fine, movie. Leaving movie mode for photo mode or
	  * entering fine mode re-runs initByPreferences so the camera mode and overlay size are reset.
	  * Entering movie from photo mode moves the flash to the video light state. The chosen mode is
	  * stored at the end.
	  */
	 public void createShutterModePreferences(){
		 if ( isSaving  == false ){
	        String pref_items_keys[] = { "normal", "continue", "fine", "movie" };
		    int pref_items_values[] = { R.drawable.bt_shot_single, R.drawable.bt_shot_multi,mShutterModeFineId,mShutterModeMovieId };
		    String result = setMultiImageButton( PREFERENCE_KEY_SHUTTER_MODE, shuttermode_preferences, pref_items_values, pref_items_keys,null,false ,0);
		    mCurrentContinueShutterMode = result;
		    if ( result.equals("fine") ){
			      showToast(getText(R.string.shutter_mode_fine).toString(),280);
			      Log.v("HOGE202","MainActivity fine1 cameraSwitchMode:"+cameraSwitchMode);
			      mCameraPreview.setFineMode(true);
			      Log.v("HOGE202","MainActivity fine2");
			      cameraSwitchMode = "camera";
			      initByPreferences();
			      setPreferencesVisible(true);
		     }else if ( result.equals("normal") ){
		    	 showToast(getText(R.string.shutter_mode_normal).toString(),240);
		         mCameraPreview.setFineMode(false);
		         if (cameraSwitchMode.equals("movie")){
		        	 cameraSwitchMode = "camera";
			         initByPreferences();
			         setPreferencesVisible( true );
		        	 mMovieRecButtton.setImageResource(R.drawable.bt_trans);
		        	 mOverlayView.setFocusImage(OverlayView.FOCUS_IMAGE_CAMERA);
		        	 flashmode_preferences.setBackgroundResource(mFlashModeOffId);
		         }
		     }else if( result.equals("continue") ){
		    	 showToast(getText(R.string.shutter_mode_sequence).toString(),200);
		         if (cameraSwitchMode.equals("movie")){
		        	 cameraSwitchMode = "camera";
		        	 setPreferencesVisible( true );
		         }
		         mCameraPreview.setFineMode(false);
		     }else if( result.equals("movie") ){
		    	 showToast(getText(R.string.shutter_mode_movie).toString(),350);
		    	 if (cameraSwitchMode.equals("camera")){
		    		 cameraSwitchMode = "movie";
		    		 // Movie mode keeps the current visibility choice, but setPreferencesVisible
		    		 // hides the self-timer, Bluetooth and GPS buttons in movie mode.
		    		 setPreferencesVisible( mCurrentPreferencesVislble );
		        	 mMovieRecButtton.setImageResource(R.drawable.bt_rec_off);
		        	 mOverlayView.setFocusImage(OverlayView.FOCUS_IMAGE_VIDEO);
		        	 flashmode_preferences.setBackgroundResource(mVideoLightOff);            		
		        	 if ( flashmode_preferences.isChecked() ){
			        	 mCameraPreview.setFlash(true);
		        	 }else{
		        		 mCameraPreview.setFlash(false);
		        	 }
		        	 initByPreferences();
		         }
		     }
	         SharedPreferences.Editor editor = mPreferences.edit();
	         editor.putString( PREFERENCE_KEY_SHUTTER_MODE, result);
	         editor.commit();
		 }
	 }
	 
	 
	 /**
	  * The ToggleButton has already flipped, so isChecked is the new flash state. It is sent to
	  * the camera parameter and the flash mode and stored; in movie mode the light also follows
	  * the state at once.
	  */
	 public void createFlashModePreferences(){
		 Log.v("HOGE200", "createFlashModePreferences");
		if ( isSaving  == false ){
			if (	flashmode_preferences.isChecked() ){
            	 mCameraPreview.setCamaraParam(4 ,"on");
            }else{
 		        mCameraPreview.setCamaraParam(4 ,"off");
            }
            mCameraPreview.setFlashMode(	flashmode_preferences.isChecked());
            
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean( PREFERENCE_KEY_FLASH_MODE, 	flashmode_preferences.isChecked());
            editor.commit();
            
            if (cameraSwitchMode.equals("movie")){
                if ( flashmode_preferences.isChecked() ){
		        	 mCameraPreview.setFlash(true);
                }else{
                	mCameraPreview.setFlash(false);
                }
            }
        }
	}
	 
     /**
      * Opens the camera and returns the supported preview size whose width is closest to w. For
      * example, with w 800 and widths 640, 720 and 864, the differences are 160, 80 and 64, so 864
      * and its height are returned. With an empty list the starting values of 1000000 are
      * returned, and if the camera cannot be opened the activity finishes.
      */
     List<Integer> getNearlyPreviewSize(int w){   
          int nearlySizeWidth = 1000000;
          int nearlySizeHeight = 1000000;
          int nearlySizeDiff = 1000000;
          Camera camera  = null;
          try{
              camera = Camera.open();
 	          Camera.Parameters params = camera.getParameters();
 	          List<Camera.Size> supportedPreviewList =  params.getSupportedPreviewSizes();
 	          for(int i = 0 ; i < supportedPreviewList.size() ; i ++){
 	              Camera.Size size = supportedPreviewList.get(i);
 	              int width = size.width;
 	              int height = size.height;
 	              int diff = 0;
 	              if ( (w - width ) > 0 ){
 	            	 diff = w - width;
 	              }else{
 	            	 diff = -(w - width);
 	              }
 	              if ( diff < nearlySizeDiff ){
 	            	  nearlySizeDiff = diff;
 	            	  nearlySizeWidth = width;
 	            	  nearlySizeHeight = height;
 	              }
 	          }
 	          camera.release();
 	      }catch( Exception e ){
 	    	  Toast.makeText(this, "camera is busy. Angel Camara not started", 3000).show();
 	    	  if ( camera != null ){
 	    		 camera.release();
 	    	  }
 	    	 finish();
 	      }
	      ArrayList<Integer> result = new ArrayList<Integer>();
	      result.add(nearlySizeWidth);
	      result.add(nearlySizeHeight);

          return result;
     }
	 
     
     /**
      * Replaces the thumbnail with the spinner and starts a new spinner thread. That thread's loop
      * runs only while isSaving is true, and setThumbnail undoes both view changes.
      */
     public void setSavingImage(){
    	 mThumbnailButton.setVisibility(View.GONE);
         mSavingImageView.setVisibility(View.VISIBLE);
         mSaveImageThread = new SavingImageThread();
         mSaveImageThread.start();
     }
     
     
     
     /**
      * Spinner animation thread: while isSaving holds it posts frames rotate01 to rotate04, one
      * every 50 ms, checking the flag between frames. isRunning lets stopThread wait until the
      * loop has ended.
      */
     public class SavingImageThread extends Thread{
		 boolean isRunning;
		 
		 public void start(){
			 super.start();
		 }
		 
		 /**
		  * Waits in 5 ms steps until run has ended, then swaps the spinner back to the thumbnail.
		  * setThumbnail clears isSaving first, since otherwise this wait would not end.
		  */
		 public void stopThread(){
			 while ( isRunning ){
				 try{
				     Thread.sleep(5);
				 }catch( Exception e ){}
			 }
		     mSavingImageView.setVisibility(View.GONE);
		     mThumbnailButton.setVisibility(View.VISIBLE);
		 }
		 
		 public void run(){
			 isRunning = true;
			
			 while ( isSaving ){
				 mHandler.post(new Runnable() {
				   public void run() {
				     mSavingImageView.setImageResource(R.drawable.rotate01);
				 }});
				 try{
					 Thread.sleep(50);
				 }catch(Exception e){}
				 
				 
				 if ( isSaving == false )
					 break;
				 
				 mHandler.post(new Runnable() {
				  public void run() {
				    mSavingImageView.setImageResource(R.drawable.rotate02);
				}});
				try{
					Thread.sleep(50);
				}catch(Exception e){}
				 
				 
			    if ( isSaving == false )
				     break;

				 mHandler.post(new Runnable() {
				 public void run() {
				    mSavingImageView.setImageResource(R.drawable.rotate03);
				}});
				try{
					Thread.sleep(50);
				}catch(Exception e){}
				
				
				if ( isSaving == false )
					break;

				mHandler.post(new Runnable() {
				public void run() {
					mSavingImageView.setImageResource(R.drawable.rotate04);
			     }});
				try{
					Thread.sleep(50);
				}catch(Exception e){}
			 }
			 isRunning = false;
		 }
     }
	 
     
	 /**
	  * Builds a small framed thumbnail. A photo is decoded at a quarter of its size and scaled to
	  * 120 px on its long side; a video frame is scaled to 100 px. The image is masked to rounded
	  * corners, given a 3 px white rounded border, and turned -90 degrees when it is taller than
	  * wide. Decode or allocation failures show a toast and return null.
	  */
	 public Bitmap createThumbnail(String path) {
		Bitmap src = null;
		int destFixSize = 0;
		if (cameraSwitchMode.equals("camera")) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = 4;
				src = BitmapFactory.decodeFile(path, options);
				if (src == null) {
					showToast("taking a picture failed. not enoph memory", 250);
					return null;
				}
				destFixSize = 120;
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
				showToast("taking a picture failed. not enoph memory", 250);
				return null;
			}
		} else {
			src = ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Images.Thumbnails.MICRO_KIND);
			if (src == null) {
				showToast("taking a picture failed. not enoph memory", 250);
				return null;
			}
			destFixSize = 100;
		}
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		float dstWidth = destFixSize;
		// The height is computed in integer arithmetic before it becomes a float. For example, a
		// 640x480 decode gives 480*120/640 = 90, so the result is 120 by 90. A taller source swaps
		// the roles: 480x640 gives 90 by 120.
		float dstHeight = (srcHeight * destFixSize) / srcWidth;

		if (srcWidth < srcHeight) {
			dstHeight = destFixSize;
			dstWidth = (srcWidth * destFixSize) / srcHeight;
		}

		Bitmap clipArea = Bitmap.createBitmap((int) dstWidth, (int) dstHeight,
				Bitmap.Config.ARGB_8888);
		Canvas clipCanvas = new Canvas(clipArea);
		RectF r = new RectF(0, 0, dstWidth, dstHeight);
		Paint clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Opaque rounded rectangle with a 6 px corner radius that serves as the mask for the next
		// drawing step.
		clipCanvas.drawRoundRect(r, 6, 6, clipPaint);
		int bmWidth = (int) dstWidth;
		int bmHeight = (int) dstHeight;
		Bitmap newImage;
		try {
			newImage = Bitmap.createBitmap(bmWidth, bmHeight,
					Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			showToast("taking a picture failed. not enoph memory", 250);
			return null;
		}

		// 画像枠の描画領域
		Canvas canvas = new Canvas(newImage);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(clipArea, 0, 0, paint);
		// With SRC_IN the photo is drawn only where the mask is opaque, which cuts the rounded
		// corners out of the scaled image.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(0, 0, srcWidth, srcHeight), new Rect(0,
				0, (int) dstWidth, (int) dstHeight), paint);

		src.recycle();

		// The framed bitmap is 6 px larger in each direction and the image is drawn at offset 3,
		// leaving a 3 px white rounded border; 120x90 becomes 126x96.
		bmWidth = (int) dstWidth + 6;
		bmHeight = (int) dstHeight + 6;
		Bitmap newImage2;
		try {
			newImage2 = Bitmap.createBitmap(bmWidth, bmHeight,
					Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			showToast("taking a picture failed. not enoph memory", 250);
			return null;
		}

		// 画像枠の描画領域
		Canvas canvas2 = new Canvas(newImage2);
		Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint2.setColor(Color.WHITE);
		RectF r2 = new RectF(0, 0, dstWidth + 6, dstHeight + 6);
		canvas2.drawRoundRect(r2, 8, 8, paint2);
		canvas2.drawBitmap(newImage, 3, 3, paint2);

		clipArea.recycle();
		newImage.recycle();

		// Portrait results are turned -90 degrees so the thumbnail is always landscape: 96x126
		// becomes 126x96.
		if (newImage2.getWidth() < newImage2.getHeight()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(-90);
			try {
				newImage2 = Bitmap.createBitmap(newImage2, 0, 0,
						newImage2.getWidth(), newImage2.getHeight(), matrix,
						true);
			} catch (Exception e) {
				showToast("taking a picture failed. not enoph memory", 250);
				return null;
			}
		}
		return newImage2;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2,
		            float velocityX, float velocityY) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	/**
	 * A double tap jumps between the zoom extremes. At the maximum the step is set to 1 and one
	 * step down gives 0; otherwise it is set to max-1 and one step up gives the maximum. The step
	 * method applies, shows and stores the value, and beeps if sound is on.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		 if ( mIsSupportedZoom ){
			 if ( mCurrentZoomValue == mMaxZoomValue ){
				 mCurrentZoomValue = 1;
			 	 createZoomMinusPreferences();	
			 }else{
				 mCurrentZoomValue = mMaxZoomValue - 1;
				 createZoomPlusPreferences();	
			 }
		 }
		return false;
	}

	/**
	 * A single tap closes an open preference list first; only when no list is open does it toggle
	 * the control buttons.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
        if ( prefView.getVisibility() == View.VISIBLE ){
        	prefView.setVisibility(View.GONE);
        	return true;
        }else{
            if ( mCurrentPreferencesVislble){
    		     mCurrentPreferencesVislble = false;
    		}else{
    		     mCurrentPreferencesVislble = true;
    		}
    	    setPreferencesVisible(mCurrentPreferencesVislble);
    	}
		return false;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Touches on the activity go to the gesture detector, which calls this class's tap
	    // callbacks; events it does not use go to the default handling.
	    if (mGestureDetector.onTouchEvent(event)){
	    	return true;
	    }
	    else{
	        return super.onTouchEvent(event);
	    }
	}
	
	 
	 /**
	  * Starts the self-timer on a background thread: beeps and flash blinks repeat in two phases,
	  * then a final beep with a longer flash comes just before the shot. Roughly, sec3 blinks in
	  * 400 ms cycles until 500 ms has passed, then the final 2000 ms follows, and the shot comes
	  * at about 2.8 s. For sec10, 2000 ms cycles run to 4000 ms, 1000 ms cycles to 7000 ms, then
	  * 3000 ms, about 10 s in all.
	  */
	 public void takeSelfTimer(){
		   mOverlayView.setSelfTimer();
           mNowSelfTimer = true;
           int delaySec1 = 0, delaySec2 = 0, sleepTime1 = 0, sleepTime2 = 0,sleepTime3 = 0;
           if ( !mSelfTimerStatus.equals("none") ){
        	        	
               	if ( mSelfTimerStatus.equals("sec3") ){
            	   delaySec1 = 500;
            	   delaySec2 = 500;
       			   sleepTime1 = 200;
       			   sleepTime2 = 200;
       			   sleepTime3 = 2000;
               	}else if (  mSelfTimerStatus.equals("sec5") ){
                   delaySec1 = 2000;
               	   delaySec2 = 2000;
      			   sleepTime1 = 1500;
      			   sleepTime2 = 1500;
      			   sleepTime3 = 2000;
                }else if (  mSelfTimerStatus.equals("sec10") ){
                   delaySec1 = 4000;
               	   delaySec2 = 7000;
      			   sleepTime1 = 1000;
      			   sleepTime2 = 500;
      			   sleepTime3 = 3000;
               	}else if (  mSelfTimerStatus.equals("sec20") ){
                    delaySec1 = 14000;
                	delaySec2 = 17000;
       			   sleepTime1 = 1000;
       			   sleepTime2 = 500;
     			   sleepTime3 = 3000;
                }

                final int f_delaySec1 = delaySec1, f_delaySec2 = delaySec2, f_sleepTime1 = sleepTime1, f_sleepTime2 = sleepTime2, f_sleepTime3 = sleepTime3;
                new Thread(new Runnable() {
      	            @Override
      	            public void run() {
   		               long oldSec = System.currentTimeMillis();
        		       while (true) {
        		    	  long nowSec = System.currentTimeMillis();
        			      // A phase runs whole cycles: one starts if the elapsed time is still
        			      // within the limit, even when the cycle will go past it. For sec5 the
        			      // first 3000 ms cycle already passes both 2000 ms limits.
        			      if ( (nowSec  - oldSec) <= f_delaySec1 ){
        			      	  try {
        			      		  if ( mPreferences.getBoolean(PREFERENCE_KEY_SHUTTER_SOUND, false ) )
        			      		     mSelfBeep.start();
                        		  mCameraPreview.setFlash(true);
        					      Thread.sleep(f_sleepTime1);
        					      mCameraPreview.setFlash(false);
        					      Thread.sleep(f_sleepTime1);
        					      continue;
        				      } catch (Exception e) {
        				      }
        			      }else if ( (nowSec  - oldSec) > f_delaySec1 && (nowSec  - oldSec) <= f_delaySec2 ){
        			      	  try {
        			      		  if ( mPreferences.getBoolean(PREFERENCE_KEY_SHUTTER_SOUND, false ) )
        			      		      mSelfBeep.start();
        			      		  mCameraPreview.setFlash(true);
        					      Thread.sleep(f_sleepTime2);
        					      mCameraPreview.setFlash(false);
        					      Thread.sleep(f_sleepTime2);
        					      continue;
                              } catch (Exception e) {
        				      }
        			      } else {
        			    	  // When time is past the first limit but not yet past the second, the
        			    	  // loop spins with no pause until the second limit is passed.
        			    	  if ((nowSec  - oldSec) <= f_delaySec2){
        			    		  continue;
        			    	  }
        			    	  // last beep and flash before the shot
        			    	  try {
        			    		  if ( mPreferences.getBoolean(PREFERENCE_KEY_SHUTTER_SOUND, false ) )
        			    			  mSelfBeepLast.start();
        			    		  // Final flash, then the flash is switched off and flash mode is
        			    		  // turned off before the shot.
        			    		  mCameraPreview.setFlash(true);
        			    		  Thread.sleep(f_sleepTime3);
        			    		  mCameraPreview.setFlash(false);
        			    		  mCameraPreview.setFlashMode(false);
        			    	  } catch (Exception e) {
        			    	  }
        			      }
        			      break;
        		       }
        		       // Fine mode takes a fine picture; every other mode, continuous included,
        		       // takes a single normal picture. The shutter callback later clears
        		       // mNowSelfTimer.
        		       if ( mCurrentContinueShutterMode.equals("fine")  )
        		           mCameraPreview.takeFinePicture(mVRotStatus);
        		       else
        		    	   mCameraPreview.takePicture(mVRotStatus);
        		       mOverlayView.deleteSelfTimer();
        		       }
        		   }).start();
		 }
     }
		 
		 
     /**
      * Shows or hides the control buttons together. Unsupported features stay as they are, and
      * movie mode always hides the self-timer, Bluetooth and GPS buttons. It then updates the
      * right-hand strip and sets the rotation from the last y value with reset, so the new layout
      * appears already turned.
      */
     public void setPreferencesVisible(boolean value){
    	      
	            int realValue;
	            if ( value ){
	            	realValue = View.VISIBLE;
	            }else{
	            	realValue= View.GONE;
	            }

                grid_mode_preferences.setVisibility(realValue);
                if ( mIsSupportedExposure)
                  exposure_preferences.setVisibility(realValue);
                white_balance_preferences.setVisibility(realValue);
                if ( mIsSupportedEfect)
					efect_preferences.setVisibility(realValue);
                if ( mIsSupportedScene)
					scene_preferences.setVisibility(realValue);
                
                if (cameraSwitchMode.equals("movie"))
                  self_timer_preferences.setVisibility(View.GONE);
                else
                  self_timer_preferences.setVisibility(realValue);
               
                if ( mIsSupportedZoom ){
                   zoom_plus_preferences.setVisibility(realValue);
                   zoom_minus_preferences.setVisibility(realValue);
             	   zoom_level_img.setVisibility(realValue);
                   zoom_bg.setVisibility(realValue);
                }
             	mTotalPictureView.setVisibility(realValue);
             	handle_img.setVisibility(realValue);
                mBatteryImageView.setVisibility(realValue);
                if (cameraSwitchMode.equals("movie"))
                  setting_preferences.setVisibility(View.GONE);
                else
                  setting_preferences.setVisibility(realValue);
                
                if (cameraSwitchMode.equals("movie"))
                  gps_mode_preferences.setVisibility(View.GONE);
                else
                  gps_mode_preferences.setVisibility(realValue);
                
                if ( mIsSupportedFlash )
                   flashmode_preferences.setVisibility(realValue);
                
                shutter_sound_preferences.setVisibility(realValue);
                mFocusButton.setVisibility(realValue);
                shuttermode_preferences.setVisibility(realValue);
             	setRightButtonsBackground();
             	
                int ro = 0,start_ro = 0;
                // Unlike buttonRotation, the vertical band is applied here even if the state was
                // already vertical, so a redraw always turns the controls back to -90 degrees.
                if (  mNowY > -30 && mNowY < 30  && mCameraPreviewCreated ){
		 			 ro = -90;
		 			 start_ro=0;
		 			 mVRotStatus = true;
		 			 mHRotStatus = false;
		 		}else if ( mHRotStatus == false && mNowY > -90 && mNowY < -70 && mCameraPreviewCreated ){
		 			 ro = 0; 
		 			 start_ro = -90;
		 			 mVRotStatus = false;
		 			 mHRotStatus = true;
		 		}
                buttonAnimation(start_ro, ro ,true );
     }
     
     
     /**
      * Maps hardware keys. Menu opens the settings screen on key-down. The power, camera and
      * volume keys act as the shutter for every mode, and all of these keys are reported as used
      * so the system does not act on them. Other keys keep the default handling.
      */
     @Override
     public boolean dispatchKeyEvent(KeyEvent e) {

        final int keyCode = e.getKeyCode();
        boolean isConsumed;
        
        if ( keyCode == KeyEvent.KEYCODE_MENU ) {

           if ( e.getAction() == KeyEvent.ACTION_DOWN ) {
        	   showMainPreference();
            }
            isConsumed = true;
            
          
        } else {
            
            if ( keyCode == KeyEvent.KEYCODE_POWER ||
            		keyCode == KeyEvent.KEYCODE_CAMERA ||
            		   keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                          keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            	
        	    // Releasing the key ends a burst in continuous mode and, in pre-focus mode, waits
        	    // for a steady device before the shot.
        	    if ( e.getAction() == KeyEvent.ACTION_UP && mCurrentContinueShutterMode.equals("continue")  ){
                    // キーを離した
            	    mCameraPreview.takeContinuousPictureEnd();
                }
        	    
        	    if (e.getAction() == KeyEvent.ACTION_UP && mIsPreFocusMode ){
        	    	waitAntiBlurShot();
 		         }

                // Only the first key-down acts; auto-repeat events from a held key have a count
                // above 0 and are ignored.
                if ( e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0 ) {
                	if (cameraSwitchMode.equals("movie")){
                		if (mCameraPreview.isNowRecording() == false ){
    						shutter_button1.setImageResource(mSutterButtonOffId);
                            mCameraPreview.startMovie(mVRotStatus);
                            setSavingImage();
                            mMovieRecButtton.setImageResource(mMovieRecButtonOnId);
                            flashmode_preferences.setClickable(false);
                            shutter_sound_preferences.setClickable(false);
                            isSaving = true;
    					}else{
    		    			mCameraPreview.stopMovie();
    						shutter_button1.setImageResource(mSutterButtonOnId);
                			mMovieRecButtton.setImageResource(R.drawable.bt_rec_off);
                		    flashmode_preferences.setClickable(true);
                            shutter_sound_preferences.setClickable(true);
                            if (mIsSupportedFlash) {
                                if ( flashmode_preferences.isChecked()){
                                  mCameraPreview.setFlash(true);
                                }
                            }
    					}
                	}else{
                        // キーを押した
                        if (mCurrentContinueShutterMode.equals("continue")) {
                		    // In continuous mode the key marks saving and starts the spinner only
                		    // when no save is in progress, then starts a burst locally or, when
                		    // the service reports state 3, asks the peer to shoot.
                		    if (isSaving == false) {
                		    	if (	mService != null ){
                		    		if (mService.getState() != 3) {
                		    			shutter_button1.setImageResource(R.drawable.shutter_off);
                		    		} else {
                		    			shutter_button1.setImageResource(R.drawable.shutter_remote02);
                		    		}
                		    	}else{
                		    		shutter_button1.setImageResource(R.drawable.shutter_off);
                		    	}
    						    isSaving = true;
    						    setSavingImage();
                            }
    					    if (	mService != null ){
    							if (mService.getState() != 3) {
                                    mCameraPreview.takeContinuousPictureStart(mVRotStatus);
    							} else {
    								sendMessage("takepicture");
    							}
    						}else{
                                mCameraPreview.takeContinuousPictureStart(mVRotStatus);
    						}
                
                		} else if (mCurrentContinueShutterMode.equals("normal")
                				|| mCurrentContinueShutterMode.equals("fine")) {
	                		// Both branches shoot through takeNormalFinePicutre; pre-focus mode
	                		// also turns pre-focusing on first, and it ends on key release.
	                		if ( mIsPreFocusMode ){
	        	    	         mCameraPreview.setPreFocusing(true);
	                		     takeNormalFinePicutre();
	                		}else{
	                			 takeNormalFinePicutre();
	                		}
                        }
                	}
                }
                isConsumed = true;
            } else {
                isConsumed = super.dispatchKeyEvent(e);
            }
            
        }
        return isConsumed;
	}
     

	@Override
	public void onResume() {
	  super.onResume();
	  // The shutter icon is refreshed for the current connection, since the connection may have
	  // changed while the activity was in the background.
	  if ( mService != null ){
		  if ( mService.getState() != 3){
		    	shutter_button1.setImageResource(mSutterButtonOnId);
		  }else{
		    	shutter_button1.setImageResource(mSutterButtonRemoteOnId);
		  }
	  }
	  // Sensor updates run only between onResume and onPause, so rotation and steadiness are not
	  // tracked while paused.
	  mSensorListener.onResume();
	}
	
	
	@Override
	public void onPause() {
	 super.onPause();
	 mSensorListener.onPause();
	}
	
	@Override
	public void onStop() {
	 // Paired with the acquire in onRestart, so the lock is held only while the activity is not
	 // stopped.
	 wakelock.release();
	 super.onStop();
	}
	
	@Override
	public void onRestart() {
	 super.onRestart();
	 wakelock.acquire();
	}
	

	
	@Override
	public void onDestroy() {
		
	  // Shuts down in order: pauses the preview, restores the music volume saved in onCreate,
	  // releases the beep players, unmutes the system stream, unregisters the battery receiver,
	  // stops the Bluetooth service and releases the wake lock if it is still held.
	  mCameraPreview.onPause();
	  if (mAudioManager != null) {
	      mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
	      mOldVolume, 0);
	  }
	  if ( mSelfBeep != null ){
	        mSelfBeep.release();
	  }
	  if ( mSelfBeepLast != null ){
	    	mSelfBeepLast.release();
	  }
	  if ( mZoomBeepUp != null ){
		    mZoomBeepUp.release();
      }
      if ( mZoomBeepDown != null ){
            mZoomBeepDown.release();
	  }
	  
	  AudioManager systemService = (AudioManager)getSystemService(AUDIO_SERVICE);
      systemService.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	  unregisterReceiver(batteryReceiver);
	  if ( mService != null ){
	    mService.stop();
	  }
	  if ( wakelock != null && wakelock.isHeld() ){
        wakelock.release();
	  }
	  super.onDestroy();
	}
	
}
