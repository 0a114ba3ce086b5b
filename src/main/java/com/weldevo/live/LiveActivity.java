/*
 * Shows one camera's live video, or plays back a recorded event, through a native session layer
 * reached via JniIntf. initialize runs from onCreate and onNewIntent: it picks the camera from the
 * intent, builds the toolbar and layout, registers mHandler as the session notifier and starts a
 * 500 ms timer. The first timer tick opens the session, and later ticks poll session info to
 * refresh the status line, the recording indicator and the device flags. Native callbacks arrive
 * as Messages on mHandler, which updates the connection text, closes a lost session and completes
 * queued ioctrl requests through endAction. mCameraActived keeps a session from being opened or
 * closed twice, and onPause and onDestroy close the session, release the wake lock and stop the
 * timer.
 */
package com.weldevo.live;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirotro.adpl.DeviceInfo;
import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.SessionInfo;
import com.prirotro.util.CalendarUtil;
import com.prirotro.util.NetworkCheck;
import com.prirotro.util.Util;
import com.prirotro.widget.LiveView;
import com.prirotro.widget.SimpleGestureFilter;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the gesture listener so swipes on the live view send pan commands and single taps
 * show or hide the bars.
 */
public class LiveActivity extends BaseActivity implements SimpleGestureFilter.SimpleGestureListener {
	/**
	 * Camera taken from the application list at index mPos; its session id is the handle passed to
	 * every native call.
	 */
	private JCamera mCamera;
	/**
	 * Whether the session is treated as active; ActiveCamera and ActivePlayback act only when
	 * asked for the other state.
	 */
	private boolean mCameraActived = false;
	/**
	 * Set by initialize and onResume so the next onTimer tick opens the session, then cleared by
	 * that tick.
	 */
	private boolean mCameraAutoActive = false;
	/**
	 * Mirrors whether the center progress bar is shown, so ShowProcessDialog toggles it only on a
	 * change and onTimer skips status text while it is up.
	 */
	private boolean mShowProgress = false;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private int mRecvChannel = 0;
	/**
	 * Base receive mode for ChangeRecvMode; initialize ORs in 8 for playback and ChangeRecvMode
	 * sets or clears bit 4 for talk.
	 */
	private int mRecvMode = 3;
	private boolean mPlayback = false;
	/**
	 * Index into the application's event list; -1 means live view, any value of 0 or more means
	 * playback.
	 */
	private int mPlayCursor = -1;
	/**
	 * Set when a playback session is opened; the next timer poll that finds the session up starts
	 * playing the event and clears it.
	 */
	private boolean mActionPending = false;
	private boolean mPaused = false;
	private int mToolbarId = TOOLBAR_ICON_PLAY;
	private Date mDate = new Date();
	private TextView mStateInfo = null;
	private boolean mLandscape = false;
	/**
	 * Tick of the last device info request; 0 makes the next successful poll request it at once.
	 */
	private long mGetDevInfoTick = 0;
	/**
	 * A single queued action code, run by doAction on the next successful live poll and then reset
	 * to 0.
	 */
	private int mActionToDo = 0;
	/**
	 * Bits for ioctrl requests still waiting for their completion message in endAction.
	 */
	private int mActionFlags = 0;
	private boolean mTimerActive = false;
	private ImageButton mRecButton = null;
	private int mRecState = REC_STATE_NONE;
	/**
	 * Counts polls made while the device is recording; updateRecIndicator uses its parity to blink
	 * the icon.
	 */
	private int mRecCounter = 0;
	private LiveView live_view;
	/**
	 * Time the last warning was shown; updateStateInfo leaves the text alone for 1500 ms after it,
	 * and 0 means no warning.
	 */
	private long mShowWarningTick = 0;
	private JCameraApp mApp = null;
	PowerManager.WakeLock mWakeLock = null;
	PowerManager mPowerManager = null;
	private SessionInfo mSessionInfo = new SessionInfo();
	private DeviceInfo mDeviceInfo = new DeviceInfo();
	private StringBuilder mStringBuilder = new StringBuilder(256);
	private SimpleGestureFilter detector = null;
	/**
	 * Device flag bits read in several places: bit 0x1 selects the channel picker and hides the
	 * talk button, bit 0x10 selects the stream picker, and bit 0x10000 picks status formats
	 * without a frame rate.
	 */
	private int mDevFlags = 6;
	/**
	 * Index of the camera now shown; initialize compares it with the intent to ignore a repeated
	 * request.
	 */
	private int mPos = -1;
	private boolean mNetworkEnabled = false;
	/**
	 * Reused by ShowMore for each launch of the settings screen, together with mBundle.
	 */
	private final Intent mIntent = new Intent();
	private final Bundle mBundle = new Bundle();
	private boolean mUpdatePushIp = false;
	private boolean mPlaySound = false;
	private long mPlaySoundTick = 0;
	
	static final int MENU_ID_REFRESH = 1;
	static final int MENU_ID_SNAPSHOT = 2;
	static final int MENU_ID_SETTINGS = 3;
	static final int MENU_ID_PREV = 4;
	static final int MENU_ID_PLAYPAUSE = 5;
	static final int MENU_ID_NEXT = 6;
	static final int MENU_ID_MORE = 7;
	static final int MENU_ID_VIDEO = 8;
	static final int MENU_ID_TALK = 9;
	
	static final int TOOLBAR_ICON_PLAY = 0;
	static final int TOOLBAR_ICON_PAUSE = 1;
	static final int TOOLBAR_ICON_REFRESH = 2;
	
	public static final int ACTION_FLAG_GETDEVINFO = 0x0001;
	public static final int ACTION_FLAG_MANUALRECSTART = 0x0002;
	public static final int ACTION_FLAG_MANUALRECSTOP = 0x0004;
	public static final int ACTION_FLAG_SETPUSHSERVER = 0x0008;
	
	/**
	 * Minimum time in milliseconds between device info requests issued from onTimer.
	 */
	public static final int GET_DEVINFO_INTERVAL = 5000; //5 seconds
	
	/**
	 * The order of these values matters: toogleRecord, onTimer and endAction compare states with <
	 * and <=, so NONE < NORMAL < RECORDING < PENDING_START < PENDING_STOP < MEMORY_FULL.
	 */
	public static final int REC_STATE_NONE = 0;
	public static final int REC_STATE_NORMAL = 1;
	public static final int REC_STATE_RECORDING = 2;
	public static final int REC_STATE_PENDING_START = 3;
	public static final int REC_STATE_PENDING_STOP = 4;
	public static final int REC_STATE_MEMORY_FULL = 5;
	
	Ringtone mRingTone = null;
	
	/**
	 * Passed unchanged as the argument of ioctrl 54 when doAction runs action 10.
	 */
	public static final int PUSH_SERVER_IP = -608280518;
	
	/**
	 * Receives session events from the native notifier and timer ticks from the TimerTask, so all
	 * of this screen's work runs on the thread that created the handler.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Codes 0 to 3 carry a session id in arg1 and a result in arg2; code 1 with a positive
			// result changes no text.
			case 0:
			case 1:
			case 2:
			case 3:
				// Drops events for any session other than the current camera's, such as late
				// events from a session closed earlier.
				if( mCamera != null && mCamera.getSessionId() != msg.arg1) {
					break;
				}
				if( msg.what == 0) {
					updateStateInfo(msg.arg2 > 0 ? R.string.connected : R.string.connect_fail);
				} else if(msg.what == 2) {
					updateStateInfo(msg.arg2 > 0 ? R.string.auth_success : R.string.auth_failed);
				} else if(msg.what == 3) {
					updateStateInfo(R.string.connection_lost);
				}
				// A failed step or a lost connection hides the progress bar, but only a loss (code
				// 3) closes the session, so a later refresh can reopen it.
				if(msg.what == 3 || msg.arg2 <= 0) {
					ShowProcessDialog(false);
					if(msg.what == 3) {
						if(mPlayback) {
							ActivePlayback(false, 0);
						} else {
							ActiveCamera(false, true);
						}
					}
				}
				break;
			case 4:
				// Code 4 completes an ioctrl request: arg2 holds the request code and obj the
				// result, both handed to endAction.
				if( mCamera != null && mCamera.getSessionId() != msg.arg1) {
					break;
				}
				endAction(msg.arg2, (Integer)msg.obj);
				break;
			case 5:
				// Hides the progress bar only when the low word of arg2 equals 0x81.
				if (Util.GetLoWord(msg.arg2) == 0x81) {
					ShowProcessDialog(false);
				}
				break;
			// Timer ticks are posted here by the TimerTask so that onTimer runs on the handler's
			// thread and not on the Timer thread.
			case 100://timer
				onTimer();
				break;
			}
		}
	};
	
	/**
	 * Linear search of the application's camera list by device id, compared with Util.CompareDID;
	 * with 3 cameras and no match the loop ends with index 3, which becomes -1.
	 */
	int FindCameraInExistList(String did) {
		int cameraCount = mApp.GetCameraList().size();
		int index;
		for(index = 0; index < cameraCount; index++) {
			JCamera camera = mApp.GetCameraList().get(index);
			if( Util.CompareDID(camera.getDID(), did) ) {
				break;
			}
		}
		if(index >= cameraCount) {
			index = -1;
		}
		return index;
	}
	
	/**
	 * Shared setup for a first launch and for a new intent; it rebuilds the screen only when the
	 * requested camera or play cursor changes.
	 */
	public void initialize() {
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		// A non-empty "guest" device id takes precedence over the "focused" list index.
		String guest = getIntent().getStringExtra("guest");
		clearNotification();
		mApp = (JCameraApp) getApplication();
		initalizeIfNecessary();
		
		int pos = -1;
		if(guest != null && !guest.isEmpty()) {
			pos = FindCameraInExistList(guest);
		} else {
			pos = getIntent().getIntExtra("focused", -1);
		}
		
		// A repeated intent for the same camera and the same play cursor is ignored, so the screen
		// is not rebuilt and the session keeps running. A first intent that finds no camera has
		// nothing to show, so the screen closes.
		if( pos < 0 || pos == mPos ) {
			int cursor = getIntent().getIntExtra("play", -1);
			if( mPlayCursor == cursor ) {
				if( live_view == null ) {
					finish();
				}
				return;
			}
		}
		// When switching from another camera, mCamera still points at the old one here, so its
		// session is closed with a thumbnail before mCamera is replaced.
		if(mPos >= 0) {
			ActiveCamera(false, true);
		}
		mPos = pos;
		
		setContentView(R.layout.live);
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		keepScreenOn(true);
		
		mRecvChannel = getIntent().getIntExtra("channel", 0);
		mPlayCursor = getIntent().getIntExtra("play", -1);
		// Playback is chosen by a play cursor of 0 or more, and the receive mode gains bit 8 for
		// it.
		mPlayback = mPlayCursor >= 0;
		if(mPlayback) {
			mRecvMode = mRecvMode | 8;
		}
		mToolbarId = mPlayback ? TOOLBAR_ICON_PLAY :TOOLBAR_ICON_REFRESH;
		mCamera = mApp.GetCamera(mPos);
		live_view = (LiveView)findViewById(R.id.live_view2);
		mRecButton = (ImageButton)findViewById(R.id.rec_btn);
		mStateInfo = (TextView)findViewById(R.id.stateinfo);
		mRecButton.setOnClickListener(this);
		// force is true so the indicator is drawn and the record button hidden whatever mRecState
		// held before.
		updateRecIndicator(REC_STATE_NONE, true);
		
		if( mCamera != null ) {
			setWindowText(mCamera.getName());
		}
		// The handler is registered before the timer starts so session events from the first open
		// reach this screen.
		JniIntf.set_session_notifier(mHandler);
		CreateBottomMenu();
		if( mCamera != null ) {
			// always is true so the bottom menu is laid out for the camera's stored flags even if
			// they match mDevFlags.
			updateDevFlag(mCamera.getFlag(), true);
		}
		
		mLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		updateOrientation(mLandscape);
		detector = new SimpleGestureFilter(this, this);
		detector.setMode(1);
		live_view.setGestureDetector(detector);
		mNetworkEnabled = NetworkCheck.isNetworkAvailable(this);
		if(!mNetworkEnabled) {
			updateStateInfo(R.string.warning_networkerror);
		}
		// The first tick comes after 500 ms and, with mCameraAutoActive set, opens the session.
		startTimer(500, 500);
		mCameraAutoActive = true;
	}
	
	void playSoundIfNecessary() {
		if(!mPlaySound) {
			return;
		}
		if(mPlaySoundTick != 0 && (Util.getSystemTick() - mPlaySoundTick) >= 1000*5) {
			return;
		}
		// Both the "volume" and "vibration" shared settings default to 1, so sound and vibration
		// are on unless set to 0 or less.
		if(Util.getSharedInt(this, "volume", 1) > 0) {
			alert();
		}
		if(Util.getSharedInt(this, "vibration", 1) > 0) {
			vibrate();
		}
		mPlaySoundTick = Util.getSystemTick();
		mPlaySound = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first because initialize reads every extra from getIntent().
		setIntent(intent);
		initialize();
	}
	
	/**
	 * Loads the camera list before initialize looks up mPos in it, then initializes the native and
	 * media layers.
	 */
	void initalizeIfNecessary() {
		mApp.LoadCameraListIfNecessary();
		JniIntf.native_initialize(3);
		JniIntf.native_media_initialize(this);
	}
	
	void clearNotification() {
		final String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(ns);
		// Cancels the notification that was posted with the id R.string.app_name.
		mNotificationManager.cancel(R.string.app_name);
	}
	
	void alert() {
		Uri notification = JCameraApp.getNotificationResource(this);
		if (notification == null) {
			return;
		}
		// Any ringtone still playing is stopped first, so alerts never overlap.
		if(mRingTone != null) {
			mRingTone.stop();
			mRingTone = null;
		}
		mRingTone = RingtoneManager.getRingtone(getApplicationContext(), notification);
		mRingTone.play();
	}
	
	void vibrate() {
		Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vib != null) {
			// Android reads this as wait 100 ms, vibrate 200 ms, pause 100 ms, vibrate 300 ms; the
			// -1 means the pattern plays once.
			long[] pattern = new long[]{100, 200, 100, 300};
			vib.vibrate(pattern, -1);
		}
	}
	
	/**
	 * Creates the wake lock lazily and drops it on release, so the next enable makes a new one;
	 * nothing happens before initialize sets mPowerManager.
	 */
	public void keepScreenOn(boolean bEnable){
		if (bEnable) {
			if (mWakeLock == null && mPowerManager != null) {
				mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
							"CameraLive");
			}
			if (mWakeLock != null && !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} else {
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}
	
	public void CreateBottomMenu() {
		// Playback gets previous, play/pause and next buttons and hides the more button; live view
		// gets snapshot, refresh, talk and settings.
		if( mPlayback ) {
			addMenuItem(MENU_ID_PREV, R.drawable.ic_prev);
			addMenuItem(MENU_ID_PLAYPAUSE, R.drawable.ic_play);
			addMenuItem(MENU_ID_NEXT, R.drawable.ic_next);
			View btn = findViewById(R.id.more_btn);
			btn.setVisibility(View.GONE);
		} else {
			addMenuItem(MENU_ID_SNAPSHOT, R.drawable.icon_snapshot);
			addMenuItem(MENU_ID_REFRESH, R.drawable.icon_refresh);
			addMenuItem(MENU_ID_TALK, R.drawable.icon_mic);
			addMenuItem(MENU_ID_SETTINGS, R.drawable.icon_settings);
			
			ImageButton btn = (ImageButton) findViewById(MENU_ID_TALK);
			// Push to talk: a long press turns talk on and lifting the finger turns it off.
			btn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					enableTalk(true);
					return true;
				}
			});
			btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP) {
						enableTalk(false);
					}
					// Returning false lets the button keep its normal handling, so the long click
					// can still fire.
					return false;
				}
			});
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		updateOrientation(mLandscape);
	}
	
	/**
	 * Landscape puts the status bar at the top, hides the top bar and gives the video frame weight
	 * 1; portrait puts the status bar above the bottom bar with weight 0.6.
	 */
	void updateOrientation(boolean landscape) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if(landscape) {
			findViewById(R.id.bottom_bar).setBackgroundColor(getResources().getColor(R.color.bar_color));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			findViewById(R.id.bottom_bar).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_striped_split));
			params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
		}
		findViewById(R.id.top_bar).setVisibility(landscape ? View.GONE : View.VISIBLE);
		findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.statebar).setVisibility(View.VISIBLE);
		findViewById(R.id.statebar).setLayoutParams(params);
		
		float weight = landscape ? 1 : 0.6f;
		LinearLayout.LayoutParams liveParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, weight);
		findViewById(R.id.frame_live).setLayoutParams(liveParams);
		
		params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The record button sits at the top right and the mic icon at the top left, inset by the
		// same two margins.
		params.setMargins(0, (int)getResources().getDimension(R.dimen.rec_v_margin), (int)getResources().getDimension(R.dimen.rec_h_margin), 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRecButton.setLayoutParams(params);
		mRecButton.setVisibility(mRecState != REC_STATE_NONE ? View.VISIBLE : View.GONE);
		
		params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int)getResources().getDimension(R.dimen.rec_h_margin), (int)getResources().getDimension(R.dimen.rec_v_margin), 0, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		findViewById(R.id.ic_mic).setLayoutParams(params);
		
		if(live_view != null) {
			live_view.invalidate();
		}
		// Preview mode 2 is sent for landscape and 0 for portrait, but only while a session id
		// exists.
		if(mCamera != null && mCamera.getSessionId() >= 0) {
			JniIntf.native_set_preview_mode(mCamera.getSessionId(), mLandscape ? 2 : 0);
		}
	}
	
	/**
	 * In playback only the play/pause icon changes, following mToolbarId; in live view the
	 * settings icon, the more button and the talk button follow mDevFlags.
	 */
	public void updateBottomMenu() {
		if( mPlayback ) {
			ImageButton switchButton = (ImageButton) findViewById(MENU_ID_PLAYPAUSE);
			if( switchButton != null ) {
				switch(mToolbarId) {
				case TOOLBAR_ICON_PAUSE:
					switchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
					break;
				case TOOLBAR_ICON_PLAY:
					switchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
					break;
				case TOOLBAR_ICON_REFRESH:
					switchButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_refresh));
					break;
				default:
					break;
				}
			}
		} else {
			ImageButton btn = (ImageButton) findViewById(R.id.more_btn);
			if (btn != null) {
				ImageButton btnSettings = ((ImageButton) findViewById(MENU_ID_SETTINGS));
				if ((mDevFlags & 0x1) != 0) {
					btn.setVisibility(View.VISIBLE);
					btnSettings.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings));
				} else {
					// With bit 0x10 the settings button shows the stream in use: channel 0 gets
					// the 720p icon and any other the 480p icon.
					if ((mDevFlags & 0x10) != 0) {
						btn.setVisibility(View.VISIBLE);
						if( mRecvChannel == 0 ) {
							btnSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_720p));
						} else {
							btnSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_480p));
						}
					} else {
						btn.setVisibility(View.GONE);
					}
				}
				if(btn.getVisibility() == View.VISIBLE) {
					btn.setOnClickListener(this);
				}
			}
			
			btn = (ImageButton) findViewById(MENU_ID_TALK);
			if (btn != null) {
				if ((mDevFlags & 0x1) != 0) {
					btn.setVisibility(View.GONE);
				} else {
					btn.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Leaving the screen closes the session, capturing a thumbnail in live view, and stops the
	 * timer; onResume brings both back.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
		if(mPlayback) {
			ActivePlayback(false, 0);
		} else {
			ActiveCamera(false, true);
		}
		keepScreenOn(false);
		stopTimer();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    keepScreenOn(true);
	    // Takes the notifier back in case another screen registered its own handler while this one
	    // was paused.
	    if( JniIntf.get_session_notifier() != mHandler){
    		JniIntf.set_session_notifier(mHandler);
    	}
	    mNetworkEnabled = NetworkCheck.isNetworkAvailable(this);
		if(!mCameraAutoActive) {
			// Makes the next timer tick reopen the session that onPause closed.
			mCameraAutoActive = true;
		}
		
		startTimer(500, 500);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
		// The timer is stopped first so no tick arrives while the session is being torn down.
		stopTimer();
		if(mPlayback) {
			ActivePlayback(false, 0);
		} else {
			ActiveCamera(false, true);
		}
		keepScreenOn(false);
		if( JniIntf.get_session_notifier() == mHandler){
    		JniIntf.set_session_notifier(null);
    	}
		if( live_view != null ) {
			live_view.setGestureDetector(null);
		}
		
		// Later code checks mStringBuilder and mSessionInfo for null before use.
		mStringBuilder = null;
		mSessionInfo = null;
		mTimer = null;
		mTimerTask = null;
		mHandler = null;
	}
	
	@Override
	public boolean onMenuItemSelected(int itemId) {
		switch(itemId) {
		case MENU_ID_REFRESH:
			if(!mNetworkEnabled) {
				updateStateInfo(R.string.warning_networkerror);
			} else {
				RefreshCamera();
			}
			break;
		case MENU_ID_SNAPSHOT:
			if( mCamera != null && mCamera.getSessionId() >= 0 ) {
				// The first path, built with true, is the folder to create; the second, built with
				// false, is the file the native snapshot writes.
				String path = Util.getSnapshotPath("CameraLive", mCamera.getIdStr(), true);
				Util.createDirIfNotExists(path);
				
				path = Util.getSnapshotPath("CameraLive", mCamera.getIdStr(), false);
				if( JniIntf.native_snapshot(mCamera.getSessionId(), 80, path) >= 0 ) {
					DialogUtil.showToast(this, R.string.snap_saved);
				} else {
					DialogUtil.showToast(this, R.string.snap_fail);
				}
			}
			break;
		case MENU_ID_SETTINGS:
			if ((mDevFlags & 0x1) != 0) {
				ShowChannelSelector(4);
			} else {
				if ((mDevFlags & 0x10) != 0) {
					ShowStreamSelector(2);
				} else {
					ShowMore();
				}
			}
			break;
		case MENU_ID_PREV:
			playnext(false);
			break;
		case MENU_ID_PLAYPAUSE:
			// Restarts the event when session info fails, elapse is negative or playback is within
			// 500 ms of the end; for example elapse 29600 with duration 30000 gives 30100 >=
			// 30000, so the event is closed and reopened unless paused.
			if( mCamera.getSessionId() >= 0 ) {
				int elapse = JniIntf.native_playback_elapse(mCamera.getSessionId());
				int duration = JniIntf.native_playback_duration(mCamera.getSessionId());
				int result = JniIntf.native_get_session_info(mCamera.getSessionId(),  null);
				if( result <= 0 || elapse < 0 ) {
					RefreshCamera();
				} else if( elapse+500 >= duration ) {
					if(!mPaused) {
						ActivePlayback(false, mPlayCursor);
						ActivePlayback(true, mPlayCursor);
					}
				} else {
					playpause(!mPaused);
				}
			}
			break;
		case MENU_ID_NEXT:
			playnext(true);
			break;
		case R.id.rec_btn:
			toogleRecord();
			break;
		case R.id.more_btn:
			ShowMore();
			break;
		}
		return true;
	}
	
	/**
	 * Reads the device's recording state and queues the opposite request (7 to stop, 6 to start)
	 * for the next timer poll, showing the pressed icon meanwhile.
	 */
	public void toogleRecord() {
		if( mCamera != null ) {
			int result = JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo);
			if(result > 0){
				if( mSessionInfo.getRecord() != 0) {
					if( mRecState <= REC_STATE_PENDING_START) {
						goingToDo(7);
						updateRecIndicator(REC_STATE_PENDING_STOP, false);
					}
				} else {
					// Only REC_STATE_NORMAL passes this range test, so a start is queued only from
					// the idle state; a full memory repeats the warning.
					if(mRecState >= REC_STATE_NORMAL && mRecState < REC_STATE_RECORDING) {
						goingToDo(6);
						updateRecIndicator(REC_STATE_PENDING_START, false);
					} else if(mRecState == REC_STATE_MEMORY_FULL) {
						showWarning(R.string.sdmemfull);
						updateRecIndicator(REC_STATE_MEMORY_FULL, false);
					}
				}
			}
		}
	}
	
	/**
	 * The mic icon always follows enable, but the native call is made only when the talk state
	 * differs; if session info fails, talk counts as off.
	 */
	public void enableTalk(boolean enable) {
		if(mCamera != null) {
			int talk = 0;
			int result = JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo);
			View view = findViewById(R.id.ic_mic);
			view.setVisibility(enable ? View.VISIBLE:View.GONE);
			if(result > 0) {
				talk = JniIntf.native_get_talk(mCamera.getSessionId());
			}
			if((talk > 0) != enable){
				JniIntf.native_set_talk(mCamera.getSessionId(), enable, false);
			}
		}
	}
	
	/**
	 * mTimerActive keeps the task from being scheduled twice; the task only posts message 100 so
	 * the work runs in onTimer on the handler's thread.
	 */
	public void startTimer(long delay, long period) {
		if (!mTimerActive) {
			if (mTimer == null) {
				mTimer = new Timer();
			}

			if (mTimerTask == null) {
				mTimerTask = new TimerTask() {
					public void run() {
						Message message = new Message();
						message.what = 100;
						mHandler.sendMessage(message);
					}
				};
			}
			mTimer.schedule(mTimerTask, delay, period);
			mTimerActive = true;
		}
	}
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so both the timer and the task are
	 * dropped and startTimer builds new ones.
	 */
	public void stopTimer() {
		if( mTimerActive ) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
				mTimerTask = null;
			}
			mTimerActive = false;
		}
	}
	
	/**
	 * Bit 4 is set only while talk is on in live view with flag 0x1 clear: mode 3 becomes 7 with
	 * talk and stays 3 without, and playback mode 11 keeps 11.
	 */
	public void ChangeRecvMode(int channel, int mode) {
		if (mCamera != null) {
			if(JniIntf.native_get_talk(mCamera.getSessionId()) > 0 && !mPlayback && (mDevFlags & 0x1) == 0 ) {
				mode = mode | 4;
			} else {
				mode = mode & ~4;
			}
			JniIntf.native_set_recv_mode(mCamera.getSessionId(), channel, mode);
			JniIntf.native_set_preview_mode(mCamera.getSessionId(), mLandscape ? 2 : 0 );
			Util.trace("Change channel: "+channel+", mode: "+mode);
		}
	}
	
	/**
	 * Called every 500 ms; the first tick after activation opens the session, and later ticks poll
	 * the session to refresh status text, device flags, queued actions and the recording
	 * indicator.
	 */
	void onTimer() {
		if (mCamera != null && mNetworkEnabled) {
			if(mPlayback) {
				if( mCameraAutoActive && !mCameraActived ) {
					ActivePlayback(true, mPlayCursor);
					mCameraAutoActive = false;
				} else {
					int result = JniIntf.native_get_session_info(mCamera.getSessionId(),  null);
					if(result > 0) {
						ShowProcessDialog(false);
						if( mActionPending ) {
							// The event starts only once session info reports the session up,
							// because mActionPending was set when the session was opened.
							JniIntf.native_play_event(mCamera.getSessionId(), mApp.getEventIdx(mPlayCursor), 0, live_view);
							mPaused = false;
							mActionPending = false;
						}
					}
					if(!mShowProgress) {
						updateState();
					}
				}
			} else {
				if( mCameraAutoActive && !mCameraActived) {
					ActiveCamera(true, false);
					mCameraAutoActive = false;
				} else if(mSessionInfo != null) {
					int result = JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo);
					if( result > 0 ) {
						updateDevFlag(mSessionInfo.getFlag(), false);
					}
					if( mShowProgress) {
						// While the progress bar is up, only a result of 2 removes it; the status
						// text waits until the bar is gone.
						if( result == 2) {
							ShowProcessDialog(false);
						}
					} else if(result > 0 && mSessionInfo != null ) {
						String stateinfo;
						if((mDevFlags & 0x1) != 0) {
							if((mDevFlags & 0x10000) != 0) {
								// The relay or p2p label depends on a positive peer id, and the
								// bitrate is shown as bitrate*8/1024, so 64000 prints as 500.
								stateinfo = String.format(getResources().getString(R.string.live_stateinfo_format3), (mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p)), mRecvChannel + 1, (mSessionInfo.getBitrate() * 8 / 1024));
							} else {
								stateinfo = String.format(getResources().getString(R.string.live_stateinfo_format1), (mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p)), mRecvChannel + 1, mSessionInfo.getFramerate(), (mSessionInfo.getBitrate() * 8 / 1024));
							}
						} else {
							if((mDevFlags & 0x10000) != 0) {
								stateinfo = String.format(getResources().getString(R.string.live_stateinfo_format4), (mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p)), (mSessionInfo.getBitrate() * 8 / 1024));
							} else {
								stateinfo = String.format(getResources().getString(R.string.live_stateinfo_format2), (mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p)), mSessionInfo.getFramerate(), (mSessionInfo.getBitrate() * 8 / 1024));
							}
						}
						updateStateInfo(stateinfo);
						
						// A push server request takes precedence over the device info request for
						// this poll.
						if(mUpdatePushIp) {
							mActionToDo = 10;
							mUpdatePushIp = false;
						} else {
							// Device info is requested at most once per GET_DEVINFO_INTERVAL and
							// only when no other action is queued, so a queued record request runs
							// first.
							if((mGetDevInfoTick == 0 || Util.getSystemTick() - mGetDevInfoTick >= GET_DEVINFO_INTERVAL)
									&& mActionToDo == 0) {
								mActionToDo = 5;
								mGetDevInfoTick = Util.getSystemTick();
							}
						}
						if(mActionToDo != 0) {
							doAction(mActionToDo);
							mActionToDo = 0;
						}
						// A pending start becomes RECORDING once the device reports recording, and
						// a pending stop becomes NORMAL once it reports none.
						if(mRecState == REC_STATE_PENDING_START && mSessionInfo.getRecord() != 0) {
							mRecState = REC_STATE_RECORDING;
						}
						if(mRecState == REC_STATE_PENDING_STOP && mSessionInfo.getRecord() == 0) {
							updateRecIndicator(REC_STATE_NORMAL, false);
						}
						// While the device records, the indicator is redrawn each poll so the
						// counter's parity makes it blink; a stop seen from RECORDING turns it
						// back to NORMAL.
						if(mSessionInfo.getRecord() != 0) {
							++mRecCounter;
							if(mRecState <= REC_STATE_RECORDING) {
								updateRecIndicator(REC_STATE_RECORDING, false);
							}
						} else {
							if(mRecState == REC_STATE_RECORDING) {
								updateRecIndicator(REC_STATE_NORMAL, false);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Queues the action for the next live poll and makes sure this handler receives its completion
	 * message.
	 */
	void goingToDo(int action) {
		if( mCamera != null ) {
			if( JniIntf.get_session_notifier() != mHandler){
				JniIntf.set_session_notifier(mHandler);
			}
			mActionToDo = action;
		}
	}
	
	/**
	 * Maps action codes to ioctrl requests: 5 to 23, 6 to 24, 7 to 25 and 10 to 54; only 23 and 54
	 * are tracked in mActionFlags.
	 */
	void doAction(int action) {
		if(action == 5) {
			if(mActionFlags != 0) {
				mActionFlags = 0; //cancel all pending request when issue the GET_DEVINFO request.
			}
			if(JniIntf.native_post_ioctrl(mCamera.getSessionId(), 23, 0, 0) >= 0) {
				mActionFlags |= ACTION_FLAG_GETDEVINFO;
			}
		} else if(action == 6) {
			JniIntf.native_post_ioctrl(mCamera.getSessionId(), 24, mRecvChannel, 0);
		} else if(action == 7) {
			JniIntf.native_post_ioctrl(mCamera.getSessionId(), 25, mRecvChannel, 0);
		} else if(action == 10) {
			if(mActionFlags != 0) {
				mActionFlags = 0; //cancel all pending request when issue the SET_PUSHSERVER request.
			}
			if(JniIntf.native_post_ioctrl(mCamera.getSessionId(), 54, PUSH_SERVER_IP, 0) >= 0) {
				mActionFlags |= ACTION_FLAG_SETPUSHSERVER;
			}
		}
	}
	
	/**
	 * Handles completed ioctrl requests; for device info it shows a full memory as a warning, no
	 * storage as a hidden record button, and otherwise NORMAL unless recording or pending.
	 */
	void endAction(int event, int result) {
		if(event == 23) {
			mActionFlags &= ~ACTION_FLAG_GETDEVINFO;
			if( JniIntf.native_get_device_info(mCamera.getSessionId(), mDeviceInfo) >= 0) {
				if(mDeviceInfo.getTotalSpace() > 0 && mDeviceInfo.isMemoryFull()) {
					updateRecIndicator(REC_STATE_MEMORY_FULL, false);
					showWarning(R.string.sdmemfull);
				} else if(mDeviceInfo.getTotalSpace() > 0 && mRecState < REC_STATE_RECORDING){
					updateRecIndicator(REC_STATE_NORMAL, false);
				} else if(mDeviceInfo.getTotalSpace() <= 0) {
					updateRecIndicator(REC_STATE_NONE, false);
				}
			}
		} else if(event == 54) {
			mActionFlags &= ~ACTION_FLAG_SETPUSHSERVER;
		}
	}
	
	/**
	 * Rebuilds the live bottom menu only when the flags change or always is set, and writes any
	 * new flags back to the camera.
	 */
	void updateDevFlag(int flag, boolean always) {
		if( mDevFlags != flag || always ) {
			mDevFlags = flag;
			if(!mPlayback) {
				updateBottomMenu();
			}
		}
		if(mCamera != null && mCamera.getFlag() != flag ) {
			mCamera.setFlag(flag);
		}
	}
	
	/**
	 * Builds the playback status line "date time  CHn mm:ss/mm:ss" from the event time and the
	 * playback position.
	 */
	void updateState() {
		if(mCamera == null) {
			return;
		}
		int result = JniIntf.native_get_session_info(mCamera.getSessionId(), null);
		if( result > 0) {
			long evt_time = mApp.getEventTime(mPlayCursor);
			int evt_channel = mApp.getEventChannel(mPlayCursor);
			if(evt_time > 0) {
				// The event time is in seconds, so it is multiplied by 1000 for Date.
				mDate.setTime(evt_time*1000);
			}
			int elapse = JniIntf.native_playback_elapse(mCamera.getSessionId());
			int duration = JniIntf.native_playback_duration(mCamera.getSessionId());
			if( elapse < 0 ) {
				elapse = 0;
			}
			if( duration < 0 ) {
				duration = 0;
			}
			// Rounds milliseconds to whole seconds: elapse 75400 gives 75, printed as 01:15, and
			// duration 30000 gives 30, printed as 00:30.
			elapse = (elapse + 500) / 1000; //round to the nearest number in second
			duration = (duration + 500) / 1000;
			if(mStringBuilder != null) {
				mStringBuilder.setLength(0);
				mStringBuilder.append(CalendarUtil.convertDateTimeToString(mDate, "yyyy-MM-dd HH:mm:ss  "));
				// The channel is printed only for channels 0 to 3, shown as 1 to 4.
				if(evt_channel < 4) {
					mStringBuilder.append(getResources().getString(R.string.state_CH)).append(""+(evt_channel+1)+" ");
				}
				if(elapse / 60 < 10) {
					mStringBuilder.append(0);
				}
				mStringBuilder.append(elapse/60).append(":");
				if(elapse % 60 < 10) {
					mStringBuilder.append(0);
				}
				mStringBuilder.append(elapse%60).append("/");
				if(duration / 60 < 10) {
					mStringBuilder.append(0);
				}
				mStringBuilder.append(duration/60).append(":");
				if(duration % 60 < 10) {
					mStringBuilder.append(0);
				}
				mStringBuilder.append(duration%60);
				updateStateInfo(mStringBuilder.toString());
			}
			// Equal rounded elapse and duration mean the event has ended, so the play icon is
			// shown.
			updateToolbar( duration == elapse, result);
		} else {
			updateStateInfo(R.string.connection_lost);
			updateToolbar( false, result);
		}
	}
	
	/**
	 * Acts only on a change, and showing the bar also sets the connecting message.
	 */
	void ShowProcessDialog(boolean bShow) {
		if(mShowProgress != bShow) {
			showCenterProgressbar(bShow);
			if(bShow) {
				updateStateInfo(R.string.connting2yourcamera);
			}
			mShowProgress = bShow;
		}
	}
	
	/**
	 * Text is ignored for 1500 ms after showWarning so a warning stays readable; a zero tick means
	 * no warning is active.
	 */
	void updateStateInfo(String strInfo) {
		if( mShowWarningTick <= 0 || Util.getSystemTick() - mShowWarningTick >= 1500 ) {
			if( mStateInfo == null ) {
				mStateInfo = (TextView)findViewById(R.id.stateinfo);
			}
			if(mStateInfo != null) {
				mStateInfo.setText(strInfo);
				mStateInfo.setTextColor(getResources().getColor(R.color.state_text_normal));
			}
		}
	}

	void updateStateInfo(int resid) {
		if( mShowWarningTick <= 0 || Util.getSystemTick() - mShowWarningTick >= 1500 ) {
			if( mStateInfo == null ) {
				mStateInfo = (TextView)findViewById(R.id.stateinfo);
			}
			if(mStateInfo != null) {
				mStateInfo.setText(resid);
				mStateInfo.setTextColor(getResources().getColor(R.color.state_text_normal));
			}
		}
	}
	
	/**
	 * Uses the error color and starts the 1500 ms window in which normal updates are ignored.
	 */
	void showWarning(int resid) {
		if( mStateInfo == null ) {
			mStateInfo = (TextView)findViewById(R.id.stateinfo);
		}
		if(mStateInfo != null) {
			mStateInfo.setText(resid);
			mStateInfo.setTextColor(getResources().getColor(R.color.state_text_error));
		}
		mShowWarningTick = Util.getSystemTick();
	}
	
	/**
	 * Picks the play icon when finished or paused, pause while playing, and refresh when session
	 * info fails; the menu is redrawn only when the icon changes.
	 */
	void updateToolbar(boolean show_play, int result) {
		if( mPlayback) {
			int iconId;
			if( result > 0) {
				if(show_play || mPaused) {
					iconId = TOOLBAR_ICON_PLAY;
				} else {
					iconId = TOOLBAR_ICON_PAUSE;
				}
			} else {
				iconId = TOOLBAR_ICON_REFRESH;
			}
			if(iconId != mToolbarId) {
				mToolbarId = iconId;
				updateBottomMenu();
			}
		}
	}
	
	/**
	 * Sends play command 2 to pause and 3 to resume, only when the requested state differs from
	 * mPaused.
	 */
	void playpause(boolean pause) {
		if( pause != mPaused ) {
			mPaused = pause;
			if( mPaused ) {
				JniIntf.native_play_event(mCamera.getSessionId(), mApp.getEventIdx(mPlayCursor), 2, null);
			} else {
				JniIntf.native_play_event(mCamera.getSessionId(), mApp.getEventIdx(mPlayCursor), 3, null);
			}
		}
	}
	
	/**
	 * Steps the play cursor and clamps it to 0..count-1; with 5 events, next from 4 stays 4 and
	 * previous from 0 stays 0, so nothing restarts at either end.
	 */
	void playnext(boolean next) {
		if(mPlayback) {
			if( mCamera.getSessionId() >= 0 ) {
				int play = mPlayCursor;
				int count = mApp.GetEventList().size();
				if(next) {
					play = play + 1;
				} else {
					play = play - 1;
				}
				if(play >= count-1) {
					play = count-1;
				}
				if(play <= 0) {
					play = 0;
				}
				if( play != mPlayCursor ) {
					// The old event is closed with the old cursor before the cursor moves and the
					// new event is opened.
					ActivePlayback(false, mPlayCursor);
					mPlayCursor = play;
					ActivePlayback(true, mPlayCursor);
				}
			}
		}
	}
	
	void ShowMore() {
		// Passes the camera index and the "more" view type to the settings screen.
		mBundle.putSerializable("focused", mPos);
		mBundle.putSerializable("view", PrefrenceActivity.PREF_VIEW_TYPE_MORE);
		mIntent.putExtras(mBundle);
		mIntent.setClass(this, PrefrenceActivity.class);
		startActivity(mIntent);
	}
	
	/**
	 * Does nothing for one channel or fewer; the list items come from a resource array, and a
	 * choice is applied at once through ChangeRecvMode.
	 */
	void ShowChannelSelector(int channelCount) {
		if( channelCount <= 1 ) {
			return;
		}
		Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.select_channel)
			    .setSingleChoiceItems(R.array.menu_channels, mRecvChannel, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int whichButton) {
		                 if(mRecvChannel != whichButton) {
		                	 mRecvChannel = whichButton;
		                 }
		                 ChangeRecvMode(mRecvChannel, mRecvMode);
		                 dialog.dismiss();
		             }
		         }).create();
		dialog.show();
	}
	
	void ShowStreamSelector(int channelCount) {
		if(channelCount <= 1) {
			return;
		}
		// The stream index is stored in mRecvChannel, and after a choice the settings icon is
		// updated to match it.
		Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.select_stream)
			    .setSingleChoiceItems(R.array.menu_streams, mRecvChannel, new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int whichButton) {
		                 if(mRecvChannel != whichButton) {
		                	 mRecvChannel = whichButton;
		                 }
		                 ChangeRecvMode(mRecvChannel, mRecvMode);
		                 updateStreamIcon(mRecvChannel);
		                 dialog.dismiss();
		             }
		         }).create();
		dialog.show();
	}
	
	void updateStreamIcon(int channel) {
		ImageButton btnSettings = ((ImageButton) findViewById(MENU_ID_SETTINGS));
		if((mDevFlags & 0x10) != 0) {
			if( channel == 0 ) {
				btnSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_720p));
			} else {
				btnSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_480p));
			}
		} else {
			btnSettings.setImageDrawable(getResources().getDrawable(R.drawable.icon_settings));
		}
	}
	
	/**
	 * This closes any session and clears mCameraActived, also when no session could be opened.
	 * ActiveCamera and ActivePlayback do nothing unless the requested state differs from it, so
	 * without this reset the reopen below would be skipped.
	 */
	void RefreshCamera() {
		if(mCamera != null) {
			if( mCamera.getSessionId() >= 0 ) {
				JniIntf.native_close_session(mCamera.getSessionId(), false);
			}
			mCameraActived = false;
		}
		if( mPlayback ) {
			ActivePlayback(true, mPlayCursor);
		} else {
			ActiveCamera(true, false);
		}
	}
	
	/**
	 * Reuses the session when native_check_session accepts it and otherwise opens a new one; the
	 * id is stored even when negative so a failed open is remembered.
	 */
	void ActiveCamera(boolean active, boolean getThumbnail) {
		if(mCamera == null) {
			return;
		}
		if (!mPlayback) {
			int sid = mCamera.getSessionId();
			if (active != mCameraActived) {
				if (active) {
					if (sid < 0 || JniIntf.native_check_session(sid, mCamera.getDID()) < 0) {
						sid = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword());
					}
					if(sid >= 0) {
						JniIntf.native_active(sid, live_view, null);
					}
					if (mCamera.getSessionId() != sid) {
						mCamera.setSessionId(sid);
					}
					if (sid >= 0) {
						ChangeRecvMode(mRecvChannel, mRecvMode);
						updateStreamIcon(mRecvChannel);
					}
					// Resetting both ticks lets the status show right away and requests device
					// info on the first good poll.
					mShowWarningTick = 0;
					mGetDevInfoTick = 0;
				} else {
					if (sid >= 0) {
						String path = null;
						// On close, a thumbnail path is built only when asked for, and the camera
						// is marked updated; native_active with a null view stops rendering.
						if(getThumbnail) {
							path = Util.getThumbnailPath("CameraLive", mCamera.getIdStr(), true);
							Util.createDirIfNotExists(path);
							
							path = Util.getThumbnailPath("CameraLive", mCamera.getIdStr(), false);
							mCamera.setUpdated(true);
						}
						JniIntf.native_active(sid, null, path);
					}
				}
				// The record indicator resets on every state change, and the progress bar stays up
				// after activation until a poll or handler event hides it.
				updateRecIndicator(REC_STATE_NONE, false);
				mCameraActived = active;
				ShowProcessDialog(active);
			}
		}
	}
	
	/**
	 * Opening only prepares the session and sets mActionPending; onTimer starts the event later,
	 * and closing sends play command 1 for the current cursor.
	 */
	void ActivePlayback(boolean active, int play) {
		int sid = mCamera.getSessionId();
		if( mPlayback ) {
			if(active && JniIntf.get_session_notifier() != mHandler){
	    		JniIntf.set_session_notifier(mHandler);
	    	}
			if( active != mCameraActived ) {
				if( active ) {
					if (sid < 0 || JniIntf.native_check_session(sid, mCamera.getDID()) < 0) {
						sid = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword());
					}
					if (mCamera.getSessionId() != sid) {
						mCamera.setSessionId(sid);
					}
					if( sid >= 0 ) {
						ChangeRecvMode(mRecvChannel, mRecvMode);
					}
					mActionPending = true;
				} else {
					if (sid >= 0) {
						JniIntf.native_play_event(sid, mApp.getEventIdx(mPlayCursor), 1, null);
						mActionPending = false;
					}
				}
				mCameraActived = active;
				ShowProcessDialog(active);
			}
		}
	}

	/**
	 * In live view with an open session, each swipe direction sends its own pan command (2 up, 1
	 * down, 4 left, 3 right) with the value 100.
	 */
	@Override
	public void onSwipe(int direction) {
		int sid = mCamera.getSessionId();
		if (sid >= 0) {
			if( !mPlayback ) {
				switch (direction) {
				case SimpleGestureFilter.SWIPE_UP:
					JniIntf.native_ptz_control(sid, 2, 100);
					break;
				case SimpleGestureFilter.SWIPE_DOWN:
					JniIntf.native_ptz_control(sid, 1, 100);
					break;
				case SimpleGestureFilter.SWIPE_LEFT:
					JniIntf.native_ptz_control(sid, 4, 100);
					break;
				case SimpleGestureFilter.SWIPE_RIGHT:
					JniIntf.native_ptz_control(sid, 3, 100);
					break;
				}
			}
		}
	}

	@Override
	public void onDoubleTap() {
	}

	/**
	 * Toggles the status and bottom bars together, plus the top bar in portrait; the record button
	 * is shown only when bars are visible and a record state is known.
	 */
	@Override
	public void onSingleTapUp() {
	    LinearLayout statebar = (LinearLayout)findViewById(R.id.statebar);
		if( mLandscape ) {
			if(statebar.getVisibility() == View.GONE) {
				statebar.setVisibility(View.VISIBLE);
				findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			} else {
				statebar.setVisibility(View.GONE);
				findViewById(R.id.bottom_bar).setVisibility(View.GONE);
			}
		} else {
			if(statebar.getVisibility() == View.GONE) {
				statebar.setVisibility(View.VISIBLE);
				findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
			} else {
				statebar.setVisibility(View.GONE);
				findViewById(R.id.bottom_bar).setVisibility(View.GONE);
				findViewById(R.id.top_bar).setVisibility(View.GONE);
			}
		}
		mRecButton.setVisibility((mRecState != REC_STATE_NONE && statebar.getVisibility() != View.GONE) ? View.VISIBLE:View.GONE);
	}
	
	/**
	 * Skips a repeat of the same state unless force is set or the state is RECORDING, which is
	 * redrawn each poll to blink: counter 3 shows record_none and 4 shows record_normal.
	 */
	void updateRecIndicator(int state, boolean force) {
		if((mRecState == state && state != REC_STATE_RECORDING) && !force) {
			return;
		}
		int resid = 0;
		// Hidden bars keep the record button hidden in every state.
		boolean hide = findViewById(R.id.statebar).getVisibility() == View.GONE;
		switch(state) {
		case REC_STATE_NONE:
			resid = R.drawable.record_normal;
			mRecButton.setVisibility(View.GONE);
			break;
		case REC_STATE_NORMAL:
			resid = R.drawable.record_normal;
			mRecButton.setVisibility(hide ? View.GONE: View.VISIBLE);
			break;
		case REC_STATE_RECORDING:
			if((mRecCounter % 2) == 0) {
				resid = R.drawable.record_normal;
			} else {
				resid = R.drawable.record_none;
			}
			mRecButton.setVisibility(hide ? View.GONE: View.VISIBLE);
			break;
		case REC_STATE_PENDING_START:
		case REC_STATE_PENDING_STOP:
			resid = R.drawable.record_pressed;
			mRecButton.setVisibility(hide ? View.GONE: View.VISIBLE);
			break;
		case REC_STATE_MEMORY_FULL:
			resid = R.drawable.record_disabled;
			mRecButton.setVisibility(hide ? View.GONE: View.VISIBLE);
			break;
		}
		if(resid != 0) {
			mRecButton.setImageResource(resid);
		}
		mRecState = state;
	}
}
