/*
 * Runs the live preview screen for a connected camera: it plays the device's RTSP stream through
 * the GSY/ijk player, lets the user pick photo, video, slow-motion or timelapse capture, and opens
 * popups for ratio, resolution, speed, timer, exposure and gimbal settings. Blocking camera calls
 * run on MainActivity.executorService. Work-mode switches instead go as messages through
 * StopHandler to the StopThread looper, which handles them one at a time, applies a 100 ms
 * debounce and a 500 ms spacing, calls the matching device mode method and posts a player restart
 * back to the main-thread handler. That handler is also given to PollingThread and
 * MessageReceiver, and handleMessage turns codes 0 to 9 into icon, picker and chooser refreshes
 * read from GlobalData.CAMERA_DEVICE. The static recording and timering flags decide what the
 * shutter does and whether swipes and the timelapse window are allowed.
 */
package com.alnovel.android.pocketpro.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.Scene;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.LogHelper;
import com.selnelor.cameralib.utils.ToastManager;
import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.broadcast.MessageReceiver;
import com.alnovel.android.pocketpro.broadcast.WifiBroadcastReceiver;
import com.alnovel.android.pocketpro.contract.ItemChooseListener;
import com.alnovel.android.pocketpro.dialog.PocketDisconnectWindow;
import com.alnovel.android.pocketpro.fragment.preview.StateExceptionFragment;
import com.alnovel.android.pocketpro.polling.PollingThread;
import com.alnovel.android.pocketpro.utils.Bangjudge;
import com.alnovel.android.pocketpro.utils.DisplayUtil;
import com.alnovel.android.pocketpro.utils.SPUtil;
import com.alnovel.android.pocketpro.utils.TimeTools;
import com.alnovel.android.pocketpro.video.CustomRenderVideoPlayer;
import com.alnovel.android.pocketpro.view.BubbleLayout;
import com.alnovel.android.pocketpro.view.CameraSettingPopupWindow;
import com.alnovel.android.pocketpro.view.CheckableImageView;
import com.alnovel.android.pocketpro.view.CustomPopupWindow;
import com.alnovel.android.pocketpro.view.GridLineView;
import com.alnovel.android.pocketpro.view.ItemChoose;
import com.alnovel.android.pocketpro.view.LoadingView;
import com.alnovel.android.pocketpro.view.ScrollPickerView;
import com.alnovel.android.pocketpro.view.StringScrollPicker;
import com.aldafen.protocol.device.Pocket;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Single click listener for the menu buttons and for every button inside the popups, and
 * Handler.Callback for the main-thread handler; gridVisibility at the end is the setting popup
 * callback, and the wifi callbacks drive reconnect and disconnect handling.
 */
public class PreviewActivity extends BaseActivity implements View.OnClickListener, Handler.Callback,
		WifiBroadcastReceiver.CallBack, CameraSettingPopupWindow.SettingPopCallback {

	private static final String TAG = "PreviewActivity";
	/**
	 * Handled as a no-op in handleMessage; its value lies well away from the small codes 0 to 9
	 * that the other cases use, so the two cannot collide.
	 */
	private final int MSG_PREVIEW_SIZE_CHANGED = 546;

	/* Layout Params */
	private FrameLayout flMask;
	/**
	 * Exposure summary row; tapping it toggles isoWindow, and enterRecordOrTimer hides it while
	 * recording or a timer countdown runs.
	 */
	private ConstraintLayout clIso;
	/**
	 * Overwritten by each animateTimerPhoto call; its listener drives the countdown digits.
	 */
	private AlphaAnimation alphaAnimation;
	/**
	 * Large digit shown over the preview during a timer photo countdown, cleared by
	 * stopTimerPhotograph when the timer is cancelled.
	 */
	private TextView tvTimerPhotoCountdown;

	/**
	 * Container that the photo and video menu scenes swap into; every scene change replaces the
	 * menu views, which is why each scene reruns findMenuView on enter.
	 */
	private ViewGroup menuGroup;
	private ImageView ivHome;
	/**
	 * Inflated from the video_mode transition resource and used to enter the video menu scene,
	 * while the photo scene is entered with the default TransitionManager.go.
	 */
	private TransitionManager tmForDelayTime;
	private ImageView ivSetting;
	/**
	 * The same button shows the aspect-ratio icon in photo modes and the resolution or slow-speed
	 * icon in video modes, and opens the matching popup.
	 */
	private CheckableImageView ivRatio;
	private ImageView ivAlbum;
	/**
	 * Opens the gimbal mode popup; its checked state tracks whether that popup is open.
	 */
	private CheckableImageView ivPocket;
	private ImageView ivShutter;
	private ImageView ivCenter;
	private ImageView ivRoll;
	private Scene menuPhotoScene;
	private Scene menuVideoScene;
	/**
	 * Positions follow WorkModePosition: 0 photo, 1 video, 2 slow motion, 3 timelapse.
	 */
	private ItemChoose modeChooser;
	private CheckableImageView ivDelayTime;
	private ImageView ivIsoArrow;
	private TextView tvIso;
	private TextView tvShutter;
	private TextView tvEv;
	/**
	 * Main-thread handler with this activity as callback; PollingThread, MessageReceiver and
	 * StopThread all post to it, so every UI update they trigger lands on the main thread.
	 */
	private Handler handler;
	/**
	 * Enabled in onResume and disabled in onStop, so popups are only re-laid out while the screen
	 * is visible.
	 */
	private OrientationDetector orientationDetector;
	private WifiBroadcastReceiver wifiReceiver;
	private MessageReceiver messageReceiver;
	/**
	 * Shown while the player surface is destroyed during a mode switch and hidden once the new
	 * surface reports its size.
	 */
	private LoadingView loadingView;
	private GridLineView mGridLineView;
	/**
	 * Working copy of the stored grid preference; the mode chooser forces it to false outside
	 * photo mode, and the player callback applies it after each switch.
	 */
	private boolean isShowGridLine = false;


	/* Pop Params */
	private PopupWindow videoTimeWindow;
	/**
	 * Only the most recently shown anchored popup (pocket, ratio, timer, resolution or slow
	 * speed); each show method overwrites it, and dismissPopupWindow and orientation changes act
	 * on this one alone.
	 */
	private CustomPopupWindow currentPopupWindow;
	private CheckableImageView ivHalfLock;
	private CheckableImageView ivAllLock;
	private CheckableImageView ivNoLock;
	private CheckableImageView ivFpv;
	private CheckableImageView ivFollowMax;
	private CheckableImageView ivFollowMin;
	/**
	 * Ticks every second while the record time window is open, showing elapsed time and blinking
	 * the red spot.
	 */
	private CountDownTimer countUpTimer;
	private ImageView ivRedSpot;
	/**
	 * Ticks every second to show the recording time left on the SD card.
	 */
	private CountDownTimer countDownTimer;
	private TextView tvTimeLeft;
	private TextView tvTimePast;
	private CheckableImageView ciTimerOff;
	private CheckableImageView ciTimer3;
	private CheckableImageView ciTimer5;
	private CheckableImageView ciTimer10;
	private CheckableImageView ci169;
	private CheckableImageView ci43;
	private CheckableImageView ci32;
	private CheckableImageView ci1080p2x;
	private CheckableImageView ci720p4x;
	private CheckableImageView ci4k30;
	private CheckableImageView ci2700p30;
	private CheckableImageView ci1080p60;
	private CheckableImageView ci1080p30;
	private CheckableImageView ci720p30;
	/**
	 * Pickers of the exposure popup; they stay bound to the last popup built, and onIsoChanged
	 * only touches them while that popup is open.
	 */
	private StringScrollPicker sspIso;
	private StringScrollPicker sspShutter;
	private StringScrollPicker sspEv;
	private CustomPopupWindow isoWindow;
	/**
	 * Transient centered confirmation shown after a gimbal command; at most one exists at a time.
	 */
	private PopupWindow centerFeedbackWindow;
	/**
	 * Kept in step with isoWindow by its dismiss listener, so a dismiss by touching outside also
	 * resets it.
	 */
	private boolean isISOWindowShow = false;

	/**
	 * Vertical drag distance in pixels, accumulated in yOffset, that steps the mode chooser by one
	 * position.
	 */
	private final int SLIDE = 50;
	/**
	 * Accumulated drag distance; it is reset only after a swipe passes SLIDE, so shorter drags
	 * keep adding up across gestures.
	 */
	private float yOffset;
	/**
	 * Y of the previous touch event, so each move adds only its own delta to yOffset.
	 */
	private float lastDown;

	private final String ISO = "ISO";
	private final String SHUTTER = "Shutter";
	private final String EV = "EV";

	/**
	 * Static, so it is shared by every instance in the process; shutterClick flips it and onResume
	 * sets it when the device work state reads "20".
	 */
	public static boolean recording;
	/**
	 * True from enterTimer until cancelTimer; while true the shutter cancels the countdown instead
	 * of starting one, and the countdown animation updates its digit.
	 */
	public static boolean timering;
	/**
	 * Filled in onCreate from getStatusBarHeight and exposed statically for other classes.
	 */
	public static int statusBarHeight;

	/**
	 * Replaced on every startPlay after the previous player is released, because each layout
	 * inflation brings a new player view.
	 */
	private CustomRenderVideoPlayer videoPlayer;

	/**
	 * Disconnect dialog; a new one is built only when none is showing, and a reconnect dismisses
	 * it.
	 */
	private PocketDisconnectWindow pocketDisconnectWindow;

	private boolean showDismissCenter = false;
	/**
	 * Handler on stopThread's looper; every work-mode switch goes through it as a MSG_STOP message
	 * with the mode code in arg1.
	 */
	private StopHandler stopHandler;
	/**
	 * Created with the activity, started in onCreate and quit in onDestroy.
	 */
	private StopThread stopThread = new StopThread("stop");
	/**
	 * Chooser position last picked; it gates the grid overlay and the grid switch in the settings
	 * popup.
	 */
	private int mCurModePosition;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Picks the layout from the current orientation; both paths bind the menu, build the
		// scenes, set up the chooser and start playback.
		if (isPortrait()) {
			findPortraitView();
		} else {
			findLandscapeView();
		}
		// When Bangjudge.isBang reports true, the menu container's margins are zeroed by giving it
		// a copy of its layout params with all margins set to 0.
		if (Bangjudge.isBang(this)) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(menuGroup.getLayoutParams());
			lp.setMargins(0, 0, 0, 0);
			menuGroup.setLayoutParams(lp);
		}
		// Fullscreen hides the status bar over the preview.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// From API 28, the window is kept out of the display cutout area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
			getWindow().setAttributes(lp);
		}

    // Must run before stopHandler is built, because getLooper on a HandlerThread that has not been
    // started returns null.
    stopThread.start();

    stopHandler = new StopHandler(stopThread.getLooper());
    // Created only after the layout has been bound above, so the first findMenuView call in
    // onCreate still sees a null handler.
    handler = new Handler(this);
    // Reads the stored grid preference once at start; the mode chooser listener overrides it for
    // non-photo modes.
    isShowGridLine = SPUtil.getInstance(this).getCameraGridVisibility();
    //状态栏高度赋值
    statusBarHeight = getStatusBarHeight();
	/* 创建旋转监听器 */
		orientationDetector = new OrientationDetector(this);
	}

	@Override
	public void onWifiConnected(NetworkInfo netWorkInfo) {
		// Written here and never read in this class.
		isWifiConnected = true;
		// Registration runs on the executor because it retries with a 200 ms sleep until
		// registerClient returns 0, which would freeze the main thread.
		MainActivity.executorService.execute(new Runnable() {
			@Override
			public void run() {
				// There is no retry limit; the loop only ends when registration succeeds.
				while (GlobalData.CAMERA_DEVICE.registerClient() != 0) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
        // View and player changes must happen on the main thread, so they are posted back after
        // registration.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Restarts the stream only if there is no player or it is not playing, so an unbroken
            // stream is not reset.
            if (videoPlayer == null || !videoPlayer.isInPlayingState()) {
              startPlay();
            }
            if (pocketDisconnectWindow != null) {
              pocketDisconnectWindow.dismiss();
            }
            // Hides the disconnect mask and brings back the state fragment that onWifiDisconnected
            // hid.
            findViewById(R.id.wifi_disconnect_mask).setVisibility(View.GONE);
            findViewById(R.id.state_exception_fragment).setVisibility(View.VISIBLE);
          }
        });
			}
		});
	}

  @Override
  public void onWifiDisconnected(NetworkInfo netWorkInfo) {
	  // Only builds a dialog when none is showing, so repeated disconnect events do not stack
	  // dialogs or timeouts.
	  if (pocketDisconnectWindow == null || !pocketDisconnectWindow.isShowing()) {
		  pocketDisconnectWindow = new PocketDisconnectWindow
				  .Builder(this).cancelCallback(new PocketDisconnectWindow.CancelCallback() {
			  @Override
			  public void onCancel() {
          // Cancelling the dialog leaves the preview screen at once.
          finish();
			  }
		  }).create();
		  findViewById(R.id.wifi_disconnect_mask).setVisibility(View.VISIBLE);
		  pocketDisconnectWindow.show();
      // After 2 * 60 * 1000 = 120000 ms still disconnected, the dialog is closed and the activity
      // finishes; a reconnect in the meantime dismisses the dialog, so this check then fails and
      // nothing happens.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (pocketDisconnectWindow != null && pocketDisconnectWindow.isShowing()) {
            pocketDisconnectWindow.dismiss();
            finish();
          }
        }
      }, 2 * 60 * 1000);
	  }
	  // The state fragment is hidden on every disconnect event, even when the dialog was already
	  // showing.
	  findViewById(R.id.state_exception_fragment).setVisibility(View.GONE);
  }

	@Override
	public void onRssiChanged() {
		// Looks the fragment up only when the field is still null; if the layout has no fragment
		// at that id the call below throws.
		if (stateExceptionFragment == null) {
			findStateExceptionFragment();
		}
		stateExceptionFragment.onRssiChanged();
	}

	/**
	 * Deferred switch. Recording the mode in latestMode first lets StopThread drop this request if a
	 * newer one arrives within its 100 ms wait.
	 */
	private void changeWorkMode(int mode) {
    Message msg = Message.obtain();
    msg.what = StopHandler.MSG_STOP;
    msg.arg1 = mode;
    stopThread.setLatestMode(mode);
    // StopThread handles messages one at a time, so two switches never run on the device together.
    stopHandler.sendMessage(msg);
	}

	/**
	 * Immediate switch. It skips the 100 ms wait but leaves latestMode unchanged and still waits out the
	 * 500 ms since the last switch in StopThread.
	 */
	private void changeWorkModeNow(int mode) {
    Message msg = Message.obtain();
    msg.what = StopHandler.MSG_STOP;
    msg.arg1 = mode;
    // The flag is shared rather than carried in the message, so whichever message StopThread
    // handles next sees it, which may be an earlier deferred request still in the queue.
    stopThread.setChangeNow(true);
    stopHandler.sendMessage(msg);
	}


	/**
	 * Called by OrientationDetector only when the coarse orientation bucket changes; the argument
	 * is unused, and only the tracked popup is asked to invalidate.
	 */
	public void onOrientationChanged(int orientation) {
		if (currentPopupWindow != null) {
			currentPopupWindow.invalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
    // PollingThread gets the handler on every resume and loses it in onStop, so it has no activity
    // handler while the screen is stopped.
    PollingThread.getInstance().setPreviewHandler(handler);
    // The isAlive check keeps start() from being called on a thread that is already running, which
    // would throw IllegalThreadStateException.
    if (!PollingThread.getInstance().isAlive()) {
      PollingThread.getInstance().start();
    }
		// Moves the chooser to whatever mode the device is currently in, since it may have changed
		// while the screen was away.
		workModeChanged();
		// With no SD card info, or sdState 2, the shutter and album are greyed out and made
		// unclickable.
		if (GlobalData.CAMERA_DEVICE.sdCardInfo == null || GlobalData.CAMERA_DEVICE.sdCardInfo.sdState == 2) {
			disableShutter();
		}
		// Starts the sensor listener that re-lays out the current popup on rotation.
		orientationDetector.enable();
		findStateExceptionFragment();

    // Both receivers are registered here and released in onStop, where the fields are nulled so
    // they are not unregistered twice. After a pause without a stop they are still registered.
    if (wifiReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
      intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      wifiReceiver = new WifiBroadcastReceiver();
      wifiReceiver.setCallBack(this);
      registerReceiver(wifiReceiver, intentFilter);
    }

		if (messageReceiver == null) {
			messageReceiver = new MessageReceiver();
			IntentFilter messageFilter = new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION");
			registerReceiver(messageReceiver, messageFilter);
			messageReceiver.setHandler(handler);
		}

		// The 200 ms delay gives the layout time to attach before popups are shown; if the device
		// work state reads "20", recording is assumed and the record UI is entered.
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showTimelapseTopWindow();
					if (GlobalData.CAMERA_DEVICE.currentWorkState.state.equals("20"))
						recording = true;
					if (recording) {
						enterRecord();
					}
				}
			}, 200);
		}
	}

  @Override
  public View onCreateView(String name, Context context, AttributeSet attrs) {
    return super.onCreateView(name, context, attrs);
  }

  @Override
	protected void onStop() {
		super.onStop();
    // Clearing the polling handler means status messages are no longer posted to this screen while
    // it is stopped.
    PollingThread.getInstance().setPreviewHandler(null);
    orientationDetector.disable();
    if (wifiReceiver != null) {
      unregisterReceiver(wifiReceiver);
      wifiReceiver = null;
    }
    if (messageReceiver != null) {
      unregisterReceiver(messageReceiver);
      messageReceiver = null;
    }
	}

	/**
	 * Inflates the portrait layout and rebinds everything tied to its views: menu, scenes, chooser
	 * and player. onConfigurationChanged calls it again on rotation, so each step must tolerate
	 * running more than once.
	 */
	private void findPortraitView() {
		setContentView(R.layout.activity_preview_portrait);
		findMenuView();
		setMenuTransition();
		setModeChooser();
		// Playback restarts on every layout change, because the player view is new after
		// setContentView.
		startPlay();

	}

  /**
   * Landscape counterpart of findPortraitView, using the landscape layout and video scene.
   */
  private void findLandscapeView() {
		setContentView(R.layout.activity_preview_landscape);
		findMenuView();
		setMenuTransitionLand();
		setModeChooser();
		startPlay();
	}
	private StateExceptionFragment stateExceptionFragment;

	/**
	 * Refreshes the cached field and returns it; the result is null if the current layout has no
	 * fragment with that id, and shutterClick calls methods on it directly.
	 */
	private StateExceptionFragment findStateExceptionFragment() {
		stateExceptionFragment = (StateExceptionFragment) getSupportFragmentManager()
				.findFragmentById(R.id.state_exception_fragment);
		return stateExceptionFragment;
	}

	/**
	 * Rebinds all menu view fields from the current content and reattaches listeners; it runs
	 * after every layout inflation and on each scene enter through findMenuViewRunnable, since a
	 * scene change swaps in new menu views.
	 */
	private void findMenuView() {
		menuGroup = findViewById(R.id.fl_menu);
		ivHome = findViewById(R.id.iv_home);
		ivSetting = findViewById(R.id.iv_setting);
		ivRatio = findViewById(R.id.iv_ratio);
		ivAlbum = findViewById(R.id.iv_album);
		ivPocket = findViewById(R.id.iv_pocket);
		// The pocket icons are fixed, unlike the ratio and delay icons, which depend on device
		// state.
		setPocketImage();
		// The empty catch covers layouts or scenes without the delay button (findViewById returns
		// null) and the first call from onCreate, made before handler exists; in both cases
		// messages 0 and 2 are not sent.
		try {
			ivDelayTime = findViewById(R.id.iv_delay_time);
			ivDelayTime.setOnClickListener(this);
			// Messages 0 and 2 are delivered one second from now, after the stop thread has
			// applied the switch that changed the menu.
			handler.sendEmptyMessageDelayed(0, 1000);
			handler.sendEmptyMessageDelayed(2,1000);
		} catch (Exception e) {

		}
		// The loading overlay always reads "switching" because it is only shown while the player
		// surface is rebuilt.
		loadingView = findViewById(R.id.lv_loading);
		loadingView.setText(R.string.switching);
		tvTimerPhotoCountdown = findViewById(R.id.tv_timer_photo_countdown);

		ivHome.setOnClickListener(this);
		ivSetting.setOnClickListener(this);
		ivRatio.setOnClickListener(this);
		ivPocket.setOnClickListener(this);
		ivAlbum.setOnClickListener(this);
		ivShutter = findViewById(R.id.iv_shutter);
		ivCenter = findViewById(R.id.iv_return_center);
		ivRoll = findViewById(R.id.iv_roll);
		ivShutter.setOnClickListener(this);
		ivCenter.setOnClickListener(this);
		ivRoll.setOnClickListener(this);
		tvIso = findViewById(R.id.tv_iso);
		tvShutter = findViewById(R.id.tv_shutter);
		tvEv = findViewById(R.id.tv_ev);
		ivIsoArrow = findViewById(R.id.iv_arrow);
		clIso = findViewById(R.id.cl_iso);
		clIso.setOnClickListener(this);
		flMask = findViewById(R.id.fl_mask);
		mGridLineView = findViewById(R.id.grid_line_view);
	}

	/**
	 * Resolution and slow-speed strings in the form GlobalData reports them; compared by value to
	 * pick icons and checked buttons.
	 */
	private final String str720p30 = "720P30";
	private final String str1080p30 = "1080P30";
	private final String str1080p60 = "1080P60";
	private final String str2700p30 = "2.7K30";
	private final String str4k30 = "4K30";
	private final String str1080P2X = "1080P 2X";
	private final String str720P4X = "720P 4X";
	private boolean isWifiConnected = false;

	/**
	 * Releases any previous player, binds the player view of the current layout, applies the ijk
	 * options to the shared GSYVideoManager, then starts playback of the device's RTSP URL.
	 */
	private void startPlay() {
		if (videoPlayer != null) {
			videoPlayer.release();
		}
		videoPlayer = findViewById(R.id.videoPlayer);
		// Silences ijk's native logging for the whole process.
		IjkPlayerManager.setLogLevel(IjkMediaPlayer.IJK_LOG_SILENT);
		GSYVideoManager.instance().setOptionModelList(videoOptions());
		String url = GlobalData.CAMERA_DEVICE.getVideoRtspURL();
		videoPlayer.setUp(url, true, "");
		videoPlayer.getTitleTextView().setVisibility(View.GONE);
		videoPlayer.startPlayLogic();
		// The callback drives the loading overlay and grid placement when the surface changes.
		videoPlayer.setCallback(playerCallback);
	}

	/**
	 * ijk options for a live feed: RTSP over TCP, video only, infbuf on, player packet buffering
	 * off, flushed packets and small probe and analyze limits, which shorten stream probing before
	 * the first frame.
	 */
	private List videoOptions() {
		List list = new ArrayList();
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp"));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_flags", "prefer_tcp"));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_media_types", "video"));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 20000));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "buffer_size", 1316));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "infbuf", 1));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1));
		list.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0));
		return list;
	}

	/**
	 * Handles rotation in place rather than through recreation: popups are closed, the record time
	 * window is re-anchored for the new orientation, and the whole layout is rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			dismissPopupWindow();
			dismissTimeLapseWindow();
			// The time window is moved before the layout rebuild; its timers keep running, so the
			// recording display continues.
			if (recording) {
				relocationTimeWindow();
			}
			findLandscapeView();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			dismissPopupWindow();
			if (recording) {
				relocationTimeWindow();
			}
			dismissTimeLapseWindow();
			findPortraitView();
		}
	}

	/**
	 * In video modes the shutter icon reflects the static recording flag.
	 */
	private void updateVideoButtonImage() {
		if (recording) {
			ivShutter.setImageResource(R.drawable.ic_preview_recording);
		} else {
			ivShutter.setImageResource(R.drawable.ic_preview_record);
		}
	}

	private void setPocketImage() {
		ivPocket.setUncheckImageResource(R.drawable.ic_preview_pocket);
		ivPocket.setCheckedImageResource(R.drawable.ic_preview_pocket_selected);
	}

	/**
	 * Each of these icon helpers replaces both the unchecked and the checked drawable of ivRatio,
	 * so the button keeps its checked look when a popup opens.
	 */
	private void setRatioImage32() {
		ivRatio.setUncheckImageResource(R.drawable.ic_ratio_3_2);
		ivRatio.setCheckedImageResource(R.drawable.ic_ratio_3_2_selected);
	}

	private void setRatioImage43() {
		ivRatio.setUncheckImageResource(R.drawable.ic_ratio_4_3);
		ivRatio.setCheckedImageResource(R.drawable.ic_ratio_4_3_selected);
	}

	private void setRatioImage169() {
		ivRatio.setUncheckImageResource(R.drawable.ic_ratio_16_9);
		ivRatio.setCheckedImageResource(R.drawable.ic_ratio_16_9_selected);
	}

	private void setResolution720p30() {
		ivRatio.setUncheckImageResource(R.drawable.icon_camera_720_30);
		ivRatio.setCheckedImageResource(R.drawable.icon_camera_720_30_small_select);
	}

	private void setResolution1080p30() {
		ivRatio.setUncheckImageResource(R.drawable.icon_camera_1080_30);
		ivRatio.setCheckedImageResource(R.drawable.icon_camera_1080_30_small_select);
	}

	private void setResolution1080p60() {
		ivRatio.setCheckedImageResource(R.drawable.icon_camera_1080_60_small_select);

		ivRatio.setUncheckImageResource(R.drawable.icon_camera_1080_60);
	}

	private void setResolution2700p30() {
		ivRatio.setUncheckImageResource(R.drawable.ic_27k30f);
		ivRatio.setCheckedImageResource(R.drawable.ic_27k30f_select);
	}

	private void setResolution4k30() {
		ivRatio.setUncheckImageResource(R.drawable.icon_camera_4k_30);
		ivRatio.setCheckedImageResource(R.drawable.icon_camera_4k_30_small_select);
	}

	private void setSlowSpeed1080p2x() {
		ivRatio.setUncheckImageResource(R.drawable.ic_1080p2x);
		ivRatio.setCheckedImageResource(R.drawable.ic_1080p2x_select);
	}

	private void setSlowSpeed720p4x() {
		ivRatio.setUncheckImageResource(R.drawable.ic_720p4x);
		ivRatio.setCheckedImageResource(R.drawable.ic_720p4x_select);
	}

	/**
	 * The delay icon helpers return early when the current layout or scene has no delay button.
	 */
	private void setDelayImage3() {
		if (ivDelayTime == null) {
			return;
		}
		ivDelayTime.setUncheckImageResource(R.drawable.ic_delay_3);
		ivDelayTime.setCheckedImageResource(R.drawable.ic_delay_3_selected);
	}

	private void setDelayImage5() {
		if (ivDelayTime == null) {
			return;
		}
		ivDelayTime.setUncheckImageResource(R.drawable.ic_delay_5);
		ivDelayTime.setCheckedImageResource(R.drawable.ic_delay_5_selected);
	}

	private void setDelayImage10() {
		if (ivDelayTime == null) {
			return;
		}
		ivDelayTime.setUncheckImageResource(R.drawable.ic_delay_10);
		ivDelayTime.setCheckedImageResource(R.drawable.ic_delay_10_selected);
	}

	private void setDelayTimeOFF() {
		if (ivDelayTime == null) {
			return;
		}
		ivDelayTime.setUncheckImageResource(R.drawable.ic_delay_off);
		ivDelayTime.setCheckedImageResource(R.drawable.ic_delay_off_selected);
	}

	/**
	 * Builds the two portrait menu scenes: the photo scene wraps the existing cl_menu view, the
	 * video scene inflates scene_menu_video_portrait. Both rerun findMenuView on enter, since
	 * otherwise the fields would point to views removed from the window.
	 */
	private void setMenuTransition() {

		menuPhotoScene = new Scene(menuGroup, menuGroup.findViewById(R.id.cl_menu));
		menuPhotoScene.setEnterAction(findMenuViewRunnable);
		menuVideoScene = Scene.getSceneForLayout(menuGroup, R.layout.scene_menu_video_portrait, this);
		menuVideoScene.setEnterAction(findMenuViewRunnable);
		tmForDelayTime = TransitionInflater.from(this).inflateTransitionManager(R.transition.video_mode, menuGroup);

	}

	/**
	 * Same as setMenuTransition, but the video scene uses the landscape layout.
	 */
	private void setMenuTransitionLand() {
		menuPhotoScene = new Scene(menuGroup, menuGroup.findViewById(R.id.cl_menu));
		menuPhotoScene.setEnterAction(findMenuViewRunnable);
		menuVideoScene = Scene.getSceneForLayout(menuGroup, R.layout.scene_menu_video_land, this);
		menuVideoScene.setEnterAction(findMenuViewRunnable);
		tmForDelayTime = TransitionInflater.from(this).inflateTransitionManager(R.transition.video_mode, menuGroup);

	}

	/**
	 * Mode string last picked on the chooser, empty until the first pick; handleMessage compares
	 * it with the device mode, and showISOWindow uses it to decide whether the full shutter list
	 * is offered.
	 */
	private String currentMode = "";
	private ImageView ivArrow;
	private StringScrollPicker sspInterval;
	private StringScrollPicker sspPeriod;
	/**
	 * Interval and duration chooser that opens below the timelapse top window.
	 */
	private CustomPopupWindow timelapseChooseWindow;
	private PopupWindow timelapseTopWindow;
	private TextView tvInterval;
	private TextView tvPeriod;

	/**
	 * Fills the chooser with four labels in WorkModePosition order and maps each pick to a menu
	 * scene, a currentMode string and a device mode code sent to StopThread.
	 */
	private void setModeChooser() {
		modeChooser = findViewById(R.id.mode_choose);
		modeChooser.setData(new ArrayList(
				Arrays.asList(getString(R.string.photo), getString(R.string.video), getString(R.string.main_slow), getString(R.string.main_lapse))));
		modeChooser.setOnSelectedListener(
				new ItemChooseListener() {
					@Override
					public void onClick(final int position) {
						switch (position) {
							// Photo keeps timer photo if the device is already in it (code 4,
							// deferred); otherwise single photo (code 0) is applied at once.
							case WorkModePosition.NORMAL_PHOTO:
								TransitionManager.go(menuPhotoScene);
								if ("DLAY_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
									currentMode = "DLAY_PHOTO";
									changeWorkMode(4);
								} else {
									currentMode = "SING_PHOTO";
									changeWorkModeNow(0);
								}
								ivShutter.setImageResource(R.drawable.ic_preview_shoot);
								dismissPopupWindow();
								dismissTimeLapseWindow();
								break;

							case WorkModePosition.NORMAL_VIDEO:
								// The three video modes share one menu scene; they differ in the
								// ratio button's icon and in the mode code sent (1 video, 2 slow,
								// 3 timelapse).
								tmForDelayTime.transitionTo(menuVideoScene);
								currentMode = "NORM_REC";
								updateVideoButtonImage();
								setResolutionImg();
								changeWorkMode(1);
								dismissPopupWindow();
								dismissTimeLapseWindow();
								break;

							case WorkModePosition.SLOW_VIDEO:
								tmForDelayTime.transitionTo(menuVideoScene);
								currentMode = "SLOW_REC";
								updateVideoButtonImage();
								setSlowSpeedImg();
								changeWorkMode(2);
								dismissPopupWindow();
								dismissTimeLapseWindow();
								break;

							// Timelapse shows the top window for interval and duration instead of
							// closing it like the other modes.
							case WorkModePosition.TIMELAPSE_VIDEO:
								tmForDelayTime.transitionTo(menuVideoScene);
								currentMode = "LPSE_REC";
								updateVideoButtonImage();
								setResolutionImg();
								changeWorkMode(3);
								dismissPopupWindow();
								showTimelapseTopWindow();
								break;
							default:
								break;
						}
						// mCurModePosition holds the chooser position. The grid preference is
						// honoured only at position 0, and every other mode hides the grid.
						mCurModePosition = position;
						if (position == WorkModePosition.NORMAL_PHOTO) {
							isShowGridLine = SPUtil.getInstance(PreviewActivity.this).getCameraGridVisibility();
						} else {
							isShowGridLine = false;
						}
					}

				});
	}

	/**
	 * Any resolution other than the first four strings, null included, shows the 4K30 icon; for
	 * example "720P60" would show 4K30.
	 */
	private void setResolutionImg() {
		if (str720p30.equals(GlobalData.CAMERA_DEVICE.resolution)) {
			setResolution720p30();
		} else if (str1080p30.equals(GlobalData.CAMERA_DEVICE.resolution)) {
			setResolution1080p30();
		} else if (str1080p60.equals(GlobalData.CAMERA_DEVICE.resolution)) {
			setResolution1080p60();
		} else if (str2700p30.equals(GlobalData.CAMERA_DEVICE.resolution)) {
			setResolution2700p30();
		} else {
			setResolution4k30();
		}
	}

	/**
	 * Any slow speed other than "1080P 2X", null included, shows the 720P 4X icon.
	 */
	private void setSlowSpeedImg() {
		if (str1080P2X.equals(GlobalData.CAMERA_DEVICE.slowSpeed)) {
			setSlowSpeed1080p2x();
		} else {
			setSlowSpeed720p4x();
		}
	}

	/**
	 * Moves the chooser to the device's current mode; an unrecognised or null mode leaves the
	 * chooser where it is.
	 */
	private void workModeChanged() {
		if ("SING_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
			modeChooser.setSelectPosition(WorkModePosition.NORMAL_PHOTO);
			setDelayTimeOFF();
		} else if ("DLAY_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
			modeChooser.setSelectPosition(WorkModePosition.NORMAL_PHOTO);
			// In timer photo mode the delay icon must follow the device's delay time, which
			// message 2 reads.
			handler.sendEmptyMessage(2);
		} else if ("NORM_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
			modeChooser.setSelectPosition(WorkModePosition.NORMAL_VIDEO);
		} else if ("LPSE_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
			modeChooser.setSelectPosition(WorkModePosition.TIMELAPSE_VIDEO);
		} else if ("SLOW_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
			modeChooser.setSelectPosition(WorkModePosition.SLOW_VIDEO);
		}
	}

	/**
	 * Dispatches by view id, covering both the fixed menu buttons and the buttons inside each
	 * popup; popup buttons are bound to this listener each time their popup is built.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Toggles the exposure popup and flips the arrow; the window's dismiss listener resets
			// the flag and arrow when it closes another way.
			case R.id.cl_iso:
				if (isISOWindowShow) {
					isISOWindowShow = false;
					isoWindow.dismiss();
					ivIsoArrow.setImageResource(R.drawable.ic_preview_arrow_right_white);
				} else {
					isISOWindowShow = true;
					showISOWindow(clIso);
					ivIsoArrow.setImageResource(R.drawable.ic_preview_arrow_up_white);
				}
				break;

			case R.id.iv_pocket:
				// The anchor's checked state is cleared 20 ms after its popup is dismissed; while
				// it is checked a tap only closes the popup, otherwise any open popup is closed
				// before the new one opens.
				if (ivPocket.isChecked()) {
					dismissPopupWindow();
				} else {
					dismissPopupWindow();
					showPocketWindow((CheckableImageView) v);
				}
				break;
			case R.id.iv_ratio:
				if (ivRatio.isChecked()) {
					dismissPopupWindow();
				} else {
					dismissPopupWindow();
					// The popup depends on the device mode: ratio for the two photo modes,
					// resolution for video and timelapse, speed for slow motion; any other mode
					// opens nothing.
					if ("SING_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)
							|| "DLAY_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
						showRatioWindow((CheckableImageView) v);
					} else if ("NORM_REC".equals(GlobalData.CAMERA_DEVICE.mode)
							|| "LPSE_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
						showResolutionWindow((CheckableImageView) v);
					} else if ("SLOW_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
						showSpeedSlowWindow((CheckableImageView) v);
					}
				}
				break;
			// Each ratio button checks itself and clears the other two at once, then sends the
			// ratio to the device and re-applies the current mode on the executor.
			case R.id.ci_ratio_169:
				ci32.setChecked(false);
				ci169.setChecked(true);
				ci43.setChecked(false);
				executeChangeRatio("16:9");
				break;
			case R.id.ci_ratio_32:
				ci32.setChecked(true);
				ci169.setChecked(false);
				ci43.setChecked(false);
				executeChangeRatio("3:2");
				break;
			case R.id.ci_ratio_43:
				ci32.setChecked(false);
				ci169.setChecked(false);
				ci43.setChecked(true);
				executeChangeRatio("4:3");
				break;
			// The two speed buttons work as a pair; the device switch is sent through the deferred
			// path.
			case R.id.ci_720p_4x:
				ci720p4x.setChecked(true);
				ci1080p2x.setChecked(false);
				executeChangeSlowSpeed("720P 4X");
				break;
			case R.id.ci_1080p_2x:
				ci720p4x.setChecked(false);
				ci1080p2x.setChecked(true);
				executeChangeSlowSpeed("1080P 2X");
				break;
			case R.id.iv_shutter:
				// A null SD card info stops here with a toast; the card-full check comes later in
				// shutterClick.
				if (GlobalData.CAMERA_DEVICE.sdCardInfo == null) {
					ToastManager.displayToast(this, R.string.please_insert_sd);
					return;
				}
				shutterClick();
				break;
			case R.id.iv_album:
				startActivity(new Intent(this, DeviceAlbumActivity.class));
				break;
			// Each resolution button checks itself among the five, then sends the value and
			// re-applies the current mode on the executor.
			case R.id.ci_720_30:
				resolution720p30();
				executeChangeResolution("720P30");
				break;
			case R.id.ci_1080_30:
				resolution1080p30();
				executeChangeResolution("1080P30");
				break;
			case R.id.ci_1080_60:
				resolution1080p60();
				executeChangeResolution("1080P60");
				break;
			case R.id.ci_2700_30:
				resolution2700p30();
				executeChangeResolution("2.7K30");
				break;
			case R.id.ci_4000_30:
				resolution4k30();
				executeChangeResolution("4K30");
				break;
			case R.id.iv_delay_time:
				if (ivDelayTime.isChecked()) {
					dismissPopupWindow();
				} else {
					dismissPopupWindow();
					showTimerWindow((CheckableImageView) v);
				}
				break;
			// OFF switches straight to single photo mode; any other value stores the delay and
			// switches to timer photo only if the device is not already in it.
			case R.id.ci_timer_off:
				timerOff();
				executeChangeTimer("OFF");
				break;
			case R.id.ci_timer_3:
				timer3();
				executeChangeTimer("3Sec");
				break;
			case R.id.ci_timer_5:
				timer5();
				executeChangeTimer("5Sec");
				break;
			case R.id.ci_timer_10:
				timer10();
				executeChangeTimer("10Sec");
				break;
			// Home behaves exactly like the back key.
			case R.id.iv_home:
				onBackPressed();
				break;
			case R.id.iv_setting:
			    // A new settings popup is built on each tap; its grid switch is offered only at
			    // the photo position, and its grid toggle calls back into gridVisibility.
			    CameraSettingPopupWindow window = new CameraSettingPopupWindow(this, ivSetting);
			    window.setSettingPopCallback(this);
			    window.setGridSwitchVisibility(mCurModePosition == WorkModePosition.NORMAL_PHOTO);
                break;
			// Pocket calls run here on the main thread, unlike camera device calls, which go
			// through the executor.
			case R.id.iv_return_center:
				Pocket.getInstance().center();
				showCenterClickFeedback(R.drawable.icon_camera_center_big, R.string.main_huizhong);
				break;
			case R.id.iv_roll:
				Pocket.getInstance().roll();
				showCenterClickFeedback(R.drawable.icon_camera_roll_big, R.string.main_fanzhuan);
				break;
			// The lock buttons update the popup's checks, then send the lock mode: 0 with allLock,
			// 1 with halfLock, 2 with noLock, matching refreshPocketMode; FPV is sent as
			// setRemoteFpv(1). Only full lock shows no feedback popup.
			case R.id.iv_lock:
				allLock();
				Pocket.getInstance().setRemoteLockMode(0);
				break;
			case R.id.iv_fpv:
				showCenterClickFeedback(R.drawable.icon_fpv_big, R.string.fpv);
				fpvEnable();
				Pocket.getInstance().setRemoteFpv(1);
				break;
			case R.id.iv_no_lock:
				showCenterClickFeedback(R.drawable.icon_follow_big, R.string.no_lock);
				noLock();
				Pocket.getInstance().setRemoteLockMode(2);
				break;
			case R.id.iv_h_f:
				showCenterClickFeedback(R.drawable.icon_h_f_big, R.string.half_lock);
				halfLock();

				Pocket.getInstance().setRemoteLockMode(1);
				break;
			// Sport mode 1 goes with the sensitive button and 0 with the soft one, the same
			// mapping refreshPocketMode reads back.
			case R.id.iv_follow_max:
				showCenterClickFeedback(R.drawable.icon_follow_fast_center, R.string.follow_sensitive);
				sportModeSensitive();
				Pocket.getInstance().setRemoteSportMode(1);
				break;
			case R.id.iv_follow_min:
				showCenterClickFeedback(R.drawable.icon_follow_slow_center, R.string.follow_soft);
				sportModeSoft();
				Pocket.getInstance().setRemoteSportMode(0);
				break;
      case R.id.wifi_disconnect_mask:
      	break;
		}
	}


	/**
	 * Shows a 100 dp centered confirmation for 2 s. Any earlier one is dismissed and its pending
	 * auto-dismiss removed first, so quick taps restart the 2 s instead of letting an old timer
	 * close the new popup early.
	 */
	private void showCenterClickFeedback(int imageId, int operationId) {
		if (centerFeedbackWindow != null) {
			centerFeedbackWindow.dismiss();
		}
		// Removal works because centerRunnable is one shared instance rather than a new Runnable
		// per call.
		handler.removeCallbacks(centerRunnable);
		centerFeedbackWindow = new PopupWindow();
		View content = LayoutInflater.from(this).inflate(R.layout.popup_center_roll, null);
		ImageView ivImage = content.findViewById(R.id.iv_image);
		TextView tvOperation = content.findViewById(R.id.tv_operation);
		ivImage.setImageResource(imageId);
		tvOperation.setText(getString(operationId));
		centerFeedbackWindow.setContentView(content);
		handler.postDelayed(centerRunnable, 2000);
		centerFeedbackWindow.setWidth(DisplayUtil.dip2px(this, 100));
		centerFeedbackWindow.setHeight(DisplayUtil.dip2px(this, 100));
		centerFeedbackWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Shared dismiss task for the feedback popup; it acts on whichever popup the field holds when
	 * it runs.
	 */
	private Runnable centerRunnable = new Runnable() {
		@Override
		public void run() {
			if (centerFeedbackWindow != null) {
				centerFeedbackWindow.dismiss();
			}
		}
	};

	/**
	 * Scene enter action; it rebinds every menu field to the views the scene just inflated.
	 */
	private Runnable findMenuViewRunnable = new Runnable() {
		@Override
		public void run() {
			findMenuView();
		}
	};

	/**
	 * Capture flash: fades the mask to full opacity over 200 ms, then on end resets it to alpha 0
	 * and hides it, ready for the next shot.
	 */
	private void animateNormalPhoto() {
		flMask.animate().alpha(1f).setDuration(200).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				flMask.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				flMask.setAlpha(0f);
				flMask.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).start();
	}

	/**
	 * Plays repeat + 1 cycles of 910 ms, each fading the digit out while growing it from half
	 * size; the alpha animation's listener changes the digit at the start and on every repeat.
	 */
	private void animateTimerPhoto(final TextView tvCountDown, final int repeat) {
		alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setDuration(910);
		alphaAnimation.setRepeatMode(AlphaAnimation.RESTART);
		alphaAnimation.setRepeatCount(repeat);
		alphaAnimation.setInterpolator(new LinearInterpolator());

		ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1, 0.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation
				.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(910);
		scaleAnimation.setRepeatMode(ScaleAnimation.RESTART);
		scaleAnimation.setRepeatCount(repeat);
		scaleAnimation.setInterpolator(new LinearInterpolator());

		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.cancel();
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			// Starts one above repeat so the first digit equals the full delay; with repeat 4 the
			// digits shown are 5, then 4, 3, 2, 1 on the four repeats.
			int count = repeat + 1;

			@Override
			public void onAnimationStart(Animation animation) {
				tvCountDown.setVisibility(View.VISIBLE);
				tvCountDown.setText("" + count);
				count--;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tvCountDown.setVisibility(View.GONE);
				// At the end, if the timer was not cancelled meanwhile, the flash runs and the UI
				// leaves timer state.
				if (timering) {
					animateNormalPhoto();
					cancelTimer();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (timering) {
					tvCountDown.setText(count + "");
					count--;
				}
			}
		});
		tvCountDown.startAnimation(animationSet);
	}

	/**
	 * Runs on the executor: takes the picture and, only when returnCode is 0, plays the flash on
	 * the UI thread; a failure is only logged with its errorCode.
	 */
	private Runnable photograph = new Runnable() {
		@Override
		public void run() {
			Common.Result result = GlobalData.CAMERA_DEVICE.photograph();
			if (result.returnCode == 0) {
				Log.d(TAG, "photograph: ");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						animateNormalPhoto();
					}
				});
			} else {
				Log.d(TAG, "photograph: " + result.errorCode);
			}
		}
	};

	/**
	 * Starts the device timer on the executor, then runs the countdown animation on the UI thread.
	 */
	private Runnable timerPhotograph = new Runnable() {
		@Override
		public void run() {
			GlobalData.CAMERA_DEVICE.timerPhoto();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The delay string is parsed for its number: "5Sec" splits to "5", so the
					// animation gets repeat 4 and shows five digits.
					animateTimerPhoto(tvTimerPhotoCountdown,
							Integer.parseInt(GlobalData.CAMERA_DEVICE.delayTime.split("Sec")[0]) - 1);
				}
			});
		}
	};

	/**
	 * Stops the device timer, then removes the countdown digit and its animation on the UI thread.
	 */
	private Runnable stopTimerPhotograph = new Runnable() {
		@Override
		public void run() {
			GlobalData.CAMERA_DEVICE.stopTimerPhoto();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tvTimerPhotoCountdown.clearAnimation();
					tvTimerPhotoCountdown.setVisibility(View.GONE);
				}
			});
		}
	};

	/**
	 * The record runnables only make blocking device calls; shutterClick updates the UI
	 * immediately without waiting for their result.
	 */
	private Runnable startRecord = new Runnable() {
		@Override
		public void run() {
			GlobalData.CAMERA_DEVICE.startRecord();
		}
	};

	private Runnable stopRecord = new Runnable() {
		@Override
		public void run() {
			GlobalData.CAMERA_DEVICE.stopRecord();
		}
	};

	private Runnable slowRecord = new Runnable() {
		@Override
		public void run() {
			GlobalData.CAMERA_DEVICE.slowRecord();
		}
	};

	private Runnable stopSlowRecord = new Runnable() {
		@Override
		public void run() {
			GlobalData.CAMERA_DEVICE.stopSlowRecord();
		}
	};

	private Runnable timelapseRecord = new Runnable() {
		@Override
		public void run() {
			GlobalData.CAMERA_DEVICE.timelapseRecord();
		}
	};

	private Runnable stopTimelapseRecord = new Runnable() {
		@Override
		public void run() {
			GlobalData.CAMERA_DEVICE.stopTimelapseRecord();
		}
	};

	/**
	 * Dispatches by the device mode, not by chooser position. The photo modes return early; the
	 * video modes fall through to the shared toggle at the end, which changes the UI and flips
	 * recording. Each start path first returns when the state fragment reports the SD card full.
	 */
	private void shutterClick() {
		if ("SING_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
			if (findStateExceptionFragment().checkSdFull()) {
				return;
			}
			MainActivity.executorService.execute(photograph);
			return;
		} else if ("DLAY_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
			// Not counting yet: start the countdown; counting: cancel it on both the UI and the
			// device.
			if (!timering) {
				if (findStateExceptionFragment().checkSdFull()) {
					return;
				}
				enterTimer();
				MainActivity.executorService.execute(timerPhotograph);
			} else {
				cancelTimer();
				MainActivity.executorService.execute(stopTimerPhotograph);
			}
			return;
		} else if ("NORM_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
			// Stopping is always allowed; only starting is checked against a full card.
			if (recording) {
				MainActivity.executorService.execute(stopRecord);
			} else {
				if (findStateExceptionFragment().checkSdFull()) {
					return;
				}
				MainActivity.executorService.execute(startRecord);
			}
		} else if ("SLOW_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
			if (recording) {
				MainActivity.executorService.execute(stopSlowRecord);
			} else {
				if (findStateExceptionFragment().checkSdFull()) {
					return;
				}
				MainActivity.executorService.execute(slowRecord);
			}
		} else if ("LPSE_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
			if (recording) {
				MainActivity.executorService.execute(stopTimelapseRecord);
				// cancelRecord also calls showTimelapseTopWindow, but recording is still true at
				// that point, so that call shows nothing.
				cancelRecord();
				recording = !recording;
				// shown only now, as the window is not shown while still recording
				showTimelapseTopWindow();
				return;
			} else {
				if (findStateExceptionFragment().checkSdFull()) {
					return;
				}
				MainActivity.executorService.execute(timelapseRecord);
				dismissTimelapseTopWindow();
			}
		}
		// Shared toggle for normal and slow video; recording is flipped only after the UI change,
		// so enterRecord and cancelRecord still see the old value.
		if (recording) {
			cancelRecord();
		} else {
			enterRecord();
		}
		recording = !recording;
	}

	/**
	 * Locks the menu and shows the elapsed-time window; onResume also calls it when the device is
	 * already recording.
	 */
	private void enterRecord() {
		enterRecordOrTimer();
		ivShutter.setImageResource(R.drawable.ic_preview_recording);
		showTimeWindow();
	}

	/**
	 * Unlocks the menu, closes the time window and offers the timelapse top window again, which
	 * appears only in timelapse mode.
	 */
	private void cancelRecord() {
		cancelRecordOrTimer();
		ivShutter.setImageResource(R.drawable.ic_preview_video);
		showTimelapseTopWindow();
	}

	/**
	 * On top of the shared lock, the delay button is greyed and made unclickable so the delay
	 * cannot change mid-countdown.
	 */
	private void enterTimer() {
		enterRecordOrTimer();
		timering = true;
		int color = Color.parseColor("#99000000");
		ivHome.setColorFilter(color);
		ivDelayTime.setColorFilter(color);
		ivDelayTime.setClickable(false);
		ivShutter.setImageResource(R.drawable.icon_camera_timer_stop);
	}

	/**
	 * Undoes enterTimer, returning the shutter to the photo icon.
	 */
	private void cancelTimer() {
		cancelRecordOrTimer();
		timering = false;
		ivDelayTime.setColorFilter(null);
		ivDelayTime.setClickable(true);
		ivShutter.setImageResource(R.drawable.ic_preview_shoot);
	}

	/**
	 * Greys out and disables home, settings, ratio and album, hides the chooser and the exposure
	 * row, and closes the timelapse top window; cancelRecordOrTimer undoes each of these and also
	 * closes the time window.
	 */
	private void enterRecordOrTimer() {
		// "#99000000" is black with alpha 0x99 (153 of 255, about 60 %), used as a tint over the
		// locked icons.
		int color = Color.parseColor("#99000000");
		ivHome.setColorFilter(color);
		ivHome.setClickable(false);
		ivSetting.setColorFilter(color);
		ivSetting.setClickable(false);
		ivRatio.setColorFilter(color);
		ivRatio.setClickable(false);
		ivAlbum.setColorFilter(color);
		ivAlbum.setClickable(false);
		modeChooser.setVisibility(View.INVISIBLE);
		dismissTimelapseTopWindow();
		clIso.setVisibility(View.GONE);

	}

	private void cancelRecordOrTimer() {
		ivHome.setColorFilter(null);
		ivHome.setClickable(true);
		ivSetting.setColorFilter(null);
		ivSetting.setClickable(true);
		ivRatio.setColorFilter(null);
		ivRatio.setClickable(true);
		ivAlbum.setColorFilter(null);
		ivAlbum.setClickable(true);
		modeChooser.setVisibility(View.VISIBLE);
		dismissTimeWindow();
		clIso.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the executor because setDelayTime is a blocking device call; the mode switch itself
	 * is only queued.
	 */
	private void executeChangeTimer(final String time) {
		MainActivity.executorService.execute(new Runnable() {
			@Override
			public void run() {
				if (time.equals("OFF")) {
					changeWorkModeNow(0);
				} else {
					GlobalData.CAMERA_DEVICE.setDelayTime(time);
					tryChangeToTimerPhoto();
				}
			}
		});
	}

	/**
	 * @return 是否改变
	 */
	private boolean tryChangeToTimerPhoto() {
		// Already in timer photo: the new delay was stored and no switch is needed.
		if ("DLAY_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
			return false;
		}
		changeWorkModeNow(4);
		return true;
	}

	/**
	 * Called after a ratio or resolution change and re-applies the device's current mode
	 * immediately; any mode not listed, NORM_REC and null included, maps to code 1.
	 */
	private void refreshWorkMode() {
		if ("DLAY_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
			changeWorkModeNow(4);
		} else if ("LPSE_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
			changeWorkModeNow(3);
		} else if ("SING_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
			changeWorkModeNow(0);
		} else if ("SLOW_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
			changeWorkModeNow(2);
		} else {
			changeWorkModeNow(1);
		}
	}

	/**
	 * Sets the ratio on the device, then re-applies the current mode, both on the executor.
	 */
	private void executeChangeRatio(final String ratio) {
		MainActivity.executorService.execute(new Runnable() {
			@Override
			public void run() {
				GlobalData.CAMERA_DEVICE.setPhotoRatio(ratio);
				refreshWorkMode();
			}
		});
	}

	private void executeChangeResolution(final String resolution) {
		MainActivity.executorService.execute(new Runnable() {
			@Override
			public void run() {
				GlobalData.CAMERA_DEVICE.setResolution(resolution);
				refreshWorkMode();
			}
		});
	}

	/**
	 * Uses the deferred path with code 2, so the switch is dropped if a changeWorkMode call with
	 * another mode follows within 100 ms.
	 */
	private void executeChangeSlowSpeed(final String slowSpeed) {
		MainActivity.executorService.execute(new Runnable() {
			@Override
			public void run() {
				GlobalData.CAMERA_DEVICE.setSpeed(slowSpeed);
				changeWorkMode(2);
			}
		});
	}

	/**
	 * Returns if the window is already showing, so a second enterRecord does not start duplicate
	 * timers. needPullWorkState stays true while it is open and is cleared by the dismiss
	 * listener.
	 */
	private void showTimeWindow() {
		if (videoTimeWindow != null && videoTimeWindow.isShowing()) {
			return;
		}
		PollingThread.needPullWorkState = true;
		videoTimeWindow = new PopupWindow();
		View view = LayoutInflater.from(this).inflate(R.layout.popup_video_time, null);
		videoTimeWindow.setContentView(view);
		tvTimePast = view.findViewById(R.id.tv_time);
		tvTimeLeft = view.findViewById(R.id.tv_sd_left);
		tvTimePast.setText("00:" + "00:" + "00");
		videoTimeWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				PollingThread.needPullWorkState = false;
			}
		});
		ivRedSpot = view.findViewById(R.id.iv_red_spot);
    // Long.MAX_VALUE makes the timer practically endless, so it stops only when dismissTimeWindow
    // cancels it.
    countUpTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
			public void onTick(long millisUntilFinished) {
			  if (!GlobalData.CAMERA_DEVICE.currentWorkState.pasttime.equals("")) {
					tvTimePast.setText(TimeTools.getCountTimeByInt(Integer.valueOf(GlobalData.CAMERA_DEVICE.currentWorkState.pasttime)));
				}
        // Toggling each 1 s tick gives the red spot a 2 s blink cycle.
        if (ivRedSpot.getVisibility() == View.VISIBLE) {
          ivRedSpot.setVisibility(View.GONE);
        } else {
          ivRedSpot.setVisibility(View.VISIBLE);
        }
			}

			public void onFinish() {
			}
		};
		countUpTimer.start();
		// Skips ticks while there is no SD card info.
		countDownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
			public void onTick(long millisUntilFinished) {
				if (GlobalData.CAMERA_DEVICE.sdCardInfo == null) {
					return;
				}
				tvTimeLeft.setText(TimeTools.getCountTimeByInt(GlobalData.CAMERA_DEVICE.sdCardInfo.remain));
			}

			public void onFinish() {
			}
		};
		countDownTimer.start();
		// 125 × 21 dp, converted to pixels for the current density.
		videoTimeWindow.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources()
				.getDisplayMetrics()));
		videoTimeWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, getResources()
				.getDisplayMetrics()));
		// 60 dp from the top in portrait and 15 dp in landscape; relocationTimeWindow and the
		// timelapse top window use the same offsets.
		videoTimeWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int)
				(isPortrait() ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
						.getDisplayMetrics()) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources
						().getDisplayMetrics())));
	}

	/**
	 * Cancels both timers even if the window was never shown.
	 */
	private void dismissTimeWindow() {
		if (countUpTimer != null) {
			countUpTimer.cancel();
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (videoTimeWindow != null) {
			// Reset to "0", which the next window's first tick shows instead of the last
			// recording's time.
			GlobalData.CAMERA_DEVICE.currentWorkState.pasttime = "0";
			videoTimeWindow.dismiss();
		}
	}

	/**
	 * Re-shows the existing window at the offset for the new orientation; the timers keep running.
	 */
	private void relocationTimeWindow() {
		if (videoTimeWindow != null) {
			videoTimeWindow.dismiss();
			GlobalData.CAMERA_DEVICE.currentWorkState.pasttime = "0";
			videoTimeWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
					(int) (isPortrait() ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
							getResources().getDisplayMetrics()) :
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
									getResources().getDisplayMetrics())));
		}
	}

	/**
	 * Closes only the popup tracked in currentPopupWindow.
	 */
	private void dismissPopupWindow() {
		if (currentPopupWindow != null && currentPopupWindow.isShowing()) {
			currentPopupWindow.dismiss();
		}
	}

	/**
	 * Closes the timelapse top window and its chooser if either is showing.
	 */
	private void dismissTimeLapseWindow() {
		if (timelapseTopWindow != null && timelapseTopWindow.isShowing()) {
			timelapseTopWindow.dismiss();
		}
		if (timelapseChooseWindow != null && timelapseChooseWindow.isShowing()) {
			timelapseChooseWindow.dismiss();
		}
	}

	/**
	 * Builds a bubble popup of gimbal buttons anchored to the pocket button; the timelapse top
	 * window is hidden while it is open and shown again on dismiss.
	 */
	private void showPocketWindow(final CheckableImageView anchor) {
		dismissTimelapseTopWindow();
		// Stays true while this popup is open and is cleared in the dismiss listener below.
		PollingThread.needPullPocketMode = true;
		BubbleLayout root = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.popup_pocket_mode, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		root.addView(view, params);
		CustomPopupWindow popupWindow = new CustomPopupWindow(this, root);
		this.currentPopupWindow = popupWindow;
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showTimelapseTopWindow();
				PollingThread.needPullPocketMode = false;
				// The anchor is unchecked 20 ms after dismissal rather than at once.
				anchor.postDelayed(new Runnable() {
					@Override
					public void run() {
						anchor.setChecked(false);
					}
				}, 20);
			}
		});
		popupWindow.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 185, getResources()
				.getDisplayMetrics()));
		popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, getResources()
				.getDisplayMetrics()));
		// The showOnAnchor arguments are swapped between orientations: (2, 0) in portrait and (0,
		// 2) in landscape.
		if (isPortrait()) {
			popupWindow.showOnAnchor(anchor, 2, 0, true);
		} else {
			popupWindow.showOnAnchor(anchor, 0, 2, true);
		}

		// These fields stay null until the first pocket popup; refreshPocketMode from message 8
		// before then throws, and handleMessage's catch absorbs it.
		ivFollowMin = view.findViewById(R.id.iv_follow_min);
		ivFollowMax = view.findViewById(R.id.iv_follow_max);
		ivFpv = view.findViewById(R.id.iv_fpv);
		ivAllLock = view.findViewById(R.id.iv_lock);
		ivHalfLock = view.findViewById(R.id.iv_h_f);
		ivNoLock = view.findViewById(R.id.iv_no_lock);
		refreshPocketMode();
		ivFollowMin.setOnClickListener(this);
		ivFollowMax.setOnClickListener(this);
		ivFpv.setOnClickListener(this);
		ivAllLock.setOnClickListener(this);
		ivHalfLock.setOnClickListener(this);
		ivNoLock.setOnClickListener(this);
	}

	/**
	 * Sets the popup checks from Pocket state: sport mode 1 checks sensitive, anything else soft.
	 */
	private void refreshPocketMode() {
		if (Pocket.getInstance().getSportMode() == 1) {
			sportModeSensitive();
		} else {
			sportModeSoft();
		}
		// FPV non-zero checks FPV; otherwise lock mode 1 checks half lock, 2 no lock, and 0 or
		// another value leaves the lock checks as they were.
		if (Pocket.getInstance().getFpv() == 0) {
			int lockMode = Pocket.getInstance().getLockMode();
			switch (lockMode) {
				case 1:
					halfLock();
					break;
				case 0:
					break;
				case 2:
					noLock();
			}
		} else {
			fpvEnable();
		}
	}

	/**
	 * 获取状态栏高度
	 **/
	private int getStatusBarHeight() {
		// Stays 0 only if both the reflective read and the fallback fail to set it.
		int result = 0;
		try {
			// Reads the framework's internal status_bar_height id by reflection, then resolves it
			// through this app's resources.
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			Object dimenInstance = dimenClass.newInstance();
			int dimenId = (Integer) dimenClass.getField("status_bar_height").get(dimenInstance);
			result = getResources().getDimensionPixelSize(dimenId);
		} catch (Exception e) {
			e.printStackTrace();
			// Fallback: the top of the visible display frame.
			Rect frameRect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frameRect);
			result = frameRect.top;
		}
		return result;
	}

	private void showPocketMode() {
		if (Pocket.getInstance().getFpv() == 0) {
			int lockMode = Pocket.getInstance().getLockMode();
			switch (lockMode) {
				case 1:
					showCenterClickFeedback(R.drawable.icon_h_f_big, R.string.half_lock);
					break;
				case 0:
					break;
				case 2:
					showCenterClickFeedback(R.drawable.icon_follow_big, R.string.no_lock);
			}
		} else {
			showCenterClickFeedback(R.drawable.icon_fpv_big, R.string.fpv);
		}
	}

	private void sportModeSensitive() {
		ivFollowMax.setChecked(true);
		ivFollowMin.setChecked(false);
	}

	private void sportModeSoft() {
		ivFollowMax.setChecked(false);
		ivFollowMin.setChecked(true);
	}

	/**
	 * Each of the four lock and FPV helpers checks one button and unchecks the other three,
	 * keeping them mutually exclusive.
	 */
	private void fpvEnable() {
		ivFpv.setChecked(true);
		ivNoLock.setChecked(false);
		ivHalfLock.setChecked(false);
		ivAllLock.setChecked(false);
	}

	private void noLock() {
		ivNoLock.setChecked(true);
		ivFpv.setChecked(false);
		ivHalfLock.setChecked(false);
		ivAllLock.setChecked(false);
	}

	private void halfLock() {
		ivNoLock.setChecked(false);
		ivFpv.setChecked(false);
		ivHalfLock.setChecked(true);
		ivAllLock.setChecked(false);
	}

	private void allLock() {
		ivNoLock.setChecked(false);
		ivFpv.setChecked(false);
		ivHalfLock.setChecked(false);
		ivAllLock.setChecked(true);
	}

	/**
	 * Ratio popup, 205 × 83 dp, whose buttons click back into onClick.
	 */
	private void showRatioWindow(final CheckableImageView anchor) {
		BubbleLayout root = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.popup_ratio, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		root.addView(view, params);
		CustomPopupWindow popupWindow = new CustomPopupWindow(this, root);
		this.currentPopupWindow = popupWindow;
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				anchor.postDelayed(new Runnable() {
					@Override
					public void run() {
						anchor.setChecked(false);
					}
				}, 20);
			}
		});
		popupWindow.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 205, getResources()
				.getDisplayMetrics()));
		popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 83, getResources()
				.getDisplayMetrics()));
		if (isPortrait()) {
			popupWindow.showOnAnchor(anchor, 2, 0, true);
		} else {
			popupWindow.showOnAnchor(anchor, 0, 2, true);
		}
		ci169 = view.findViewById(R.id.ci_ratio_169);
		ci43 = view.findViewById(R.id.ci_ratio_43);
		ci32 = view.findViewById(R.id.ci_ratio_32);
		ci169.setOnClickListener(this);
		ci43.setOnClickListener(this);
		ci32.setOnClickListener(this);
		// Any ratio other than "3:2" or "4:3" checks 16:9.
		if (GlobalData.CAMERA_DEVICE.ratio.equals("3:2")) {
			ci32.setChecked(true);
			ci169.setChecked(false);
			ci43.setChecked(false);
		} else if (GlobalData.CAMERA_DEVICE.ratio.equals("4:3")) {
			ci32.setChecked(false);
			ci169.setChecked(false);
			ci43.setChecked(true);
		} else {
			ci32.setChecked(false);
			ci169.setChecked(true);
			ci43.setChecked(false);
		}
	}

	/**
	 * Timer popup, 271 × 68 dp, with off, 3, 5 and 10 second buttons.
	 */
	private void showTimerWindow(final CheckableImageView anchor) {
		BubbleLayout root = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.popup_timer_photo, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		root.addView(view, params);
		CustomPopupWindow popupWindow = new CustomPopupWindow(this, root);
		this.currentPopupWindow = popupWindow;
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				anchor.postDelayed(new Runnable() {
					@Override
					public void run() {
						anchor.setChecked(false);
					}
				}, 20);
			}
		});
		popupWindow.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 271, getResources()
				.getDisplayMetrics()));
		popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources()
				.getDisplayMetrics()));
		if (isPortrait()) {
			popupWindow.showOnAnchor(anchor, 2, 0, true);
		} else {
			popupWindow.showOnAnchor(anchor, 0, 2, true);
		}
		ciTimerOff = view.findViewById(R.id.ci_timer_off);
		ciTimer3 = view.findViewById(R.id.ci_timer_3);
		ciTimer5 = view.findViewById(R.id.ci_timer_5);
		ciTimer10 = view.findViewById(R.id.ci_timer_10);
		ciTimer10.setOnClickListener(this);
		ciTimerOff.setOnClickListener(this);
		ciTimer3.setOnClickListener(this);
		ciTimer5.setOnClickListener(this);
		// Outside timer photo mode OFF is checked; in timer mode an unrecognised delayTime leaves
		// the buttons as inflated.
		if (!"DLAY_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
			timerOff();
		} else {
			if ("3Sec".equals(GlobalData.CAMERA_DEVICE.delayTime)) {
				timer3();
			} else if ("5Sec".equals(GlobalData.CAMERA_DEVICE.delayTime)) {
				timer5();
			} else if ("10Sec".equals(GlobalData.CAMERA_DEVICE.delayTime)) {
				timer10();
			}
		}
	}

	/**
	 * The timer helpers each check one of the four buttons and clear the other three.
	 */
	private void timerOff() {
		ciTimerOff.setChecked(true);
		ciTimer3.setChecked(false);
		ciTimer5.setChecked(false);
		ciTimer10.setChecked(false);
	}

	private void timer3() {
		ciTimerOff.setChecked(false);
		ciTimer3.setChecked(true);
		ciTimer5.setChecked(false);
		ciTimer10.setChecked(false);
	}

	private void timer5() {
		ciTimerOff.setChecked(false);
		ciTimer3.setChecked(false);
		ciTimer5.setChecked(true);
		ciTimer10.setChecked(false);
	}

	private void timer10() {
		ciTimerOff.setChecked(false);
		ciTimer3.setChecked(false);
		ciTimer5.setChecked(false);
		ciTimer10.setChecked(true);
	}

	/**
	 * Resolution popup, 347 × 68 dp; the timelapse top window is closed while it is open.
	 */
	private void showResolutionWindow(final CheckableImageView anchor) {
		dismissTimelapseTopWindow();
		BubbleLayout root = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.popup_resolution, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		root.addView(view, params);
		CustomPopupWindow popupWindow = new CustomPopupWindow(this, root);
		this.currentPopupWindow = popupWindow;
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The top window is restored on dismiss only in timelapse mode.
				if ("LPSE_REC".equals(GlobalData.CAMERA_DEVICE.mode)) {
					showTimelapseTopWindow();
				}
				anchor.postDelayed(new Runnable() {
					@Override
					public void run() {
						anchor.setChecked(false);
					}
				}, 20);
			}
		});
		popupWindow.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 347, getResources()
				.getDisplayMetrics()));
		popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources()
				.getDisplayMetrics()));
		if (isPortrait()) {
			popupWindow.showOnAnchor(anchor, 2, 0, true);
		} else {
			popupWindow.showOnAnchor(anchor, 0, 2, true);
		}
		ci720p30 = view.findViewById(R.id.ci_720_30);
		ci1080p30 = view.findViewById(R.id.ci_1080_30);
		ci1080p60 = view.findViewById(R.id.ci_1080_60);
		ci2700p30 = view.findViewById(R.id.ci_2700_30);
		ci4k30 = view.findViewById(R.id.ci_4000_30);
		ci720p30.setOnClickListener(this);
		ci1080p30.setOnClickListener(this);
		ci1080p60.setOnClickListener(this);
		ci2700p30.setOnClickListener(this);
		ci4k30.setOnClickListener(this);
		// The checked button uses the same fallback to 4K30 as setResolutionImg.
		if (str720p30.equals(GlobalData.CAMERA_DEVICE.resolution)) {
			resolution720p30();
		} else if (str1080p30.equals(GlobalData.CAMERA_DEVICE.resolution)) {
			resolution1080p30();
		} else if (str1080p60.equals(GlobalData.CAMERA_DEVICE.resolution)) {
			resolution1080p60();
		} else if (str2700p30.equals(GlobalData.CAMERA_DEVICE.resolution)) {
			resolution2700p30();
		} else {
			resolution4k30();
		}
	}

	/**
	 * The resolution helpers each check one of the five buttons and clear the other four.
	 */
	private void resolution720p30() {
		ci720p30.setChecked(true);
		ci1080p30.setChecked(false);
		ci1080p60.setChecked(false);
		ci2700p30.setChecked(false);
		ci4k30.setChecked(false);
	}

	private void resolution1080p30() {
		ci720p30.setChecked(false);
		ci1080p30.setChecked(true);
		ci1080p60.setChecked(false);
		ci2700p30.setChecked(false);
		ci4k30.setChecked(false);
	}

	private void resolution1080p60() {
		ci720p30.setChecked(false);
		ci1080p30.setChecked(false);
		ci1080p60.setChecked(true);
		ci2700p30.setChecked(false);
		ci4k30.setChecked(false);
	}

	private void resolution2700p30() {
		ci720p30.setChecked(false);
		ci1080p30.setChecked(false);
		ci1080p60.setChecked(false);
		ci2700p30.setChecked(true);
		ci4k30.setChecked(false);
	}

	private void resolution4k30() {
		ci720p30.setChecked(false);
		ci1080p30.setChecked(false);
		ci1080p60.setChecked(false);
		ci2700p30.setChecked(false);
		ci4k30.setChecked(true);
	}

	/**
	 * Three pickers filled from the device lists and preset to the current values; each pick sends
	 * its value on the executor. It is kept in isoWindow, not currentPopupWindow, so
	 * dismissPopupWindow leaves it open.
	 */
	private void showISOWindow(View anchor) {
		BubbleLayout root = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.popup_iso_choose, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		root.addView(view, params);
		isoWindow = new CustomPopupWindow(this, root);
		isoWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isISOWindowShow = false;
				ivIsoArrow.setImageResource(R.drawable.ic_preview_arrow_right_white);
			}
		});
		sspIso = view.findViewById(R.id.ssp_iso);
		sspEv = view.findViewById(R.id.ssp_ev);
		sspShutter = view.findViewById(R.id.ssp_shutter);
		sspIso.setData(Arrays.asList(GlobalData.CAMERA_DEVICE.getAllIso()));
		// Outside single photo, judged by currentMode, the shutter picker offers only "Auto".
		if ("SING_PHOTO".equals(currentMode)) {
			sspShutter.setData(Arrays.asList(GlobalData.CAMERA_DEVICE.getAllShutter()));
		} else {
			sspShutter.setData(Arrays.asList("Auto"));
		}
		sspEv.setData(Arrays.asList(GlobalData.CAMERA_DEVICE.getAllEv()));
		sspIso.setSelectString(GlobalData.CAMERA_DEVICE.iso);
		sspShutter.setSelectString(GlobalData.CAMERA_DEVICE.shutter);
		sspEv.setSelectString(GlobalData.CAMERA_DEVICE.ev);
		sspIso.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
			@Override
			public void onSelected(final ScrollPickerView scrollPickerView, final int position) {
				MainActivity.executorService.execute(new Runnable() {
					@Override
					public void run() {
						GlobalData.CAMERA_DEVICE.setIso((String) scrollPickerView.getData().get(position));
					}
				});
			}
		});
		sspShutter.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
			@Override
			public void onSelected(final ScrollPickerView scrollPickerView, final int position) {
				MainActivity.executorService.execute(new Runnable() {
					@Override
					public void run() {
						GlobalData.CAMERA_DEVICE.setShutter((String) scrollPickerView.getData().get(position));
					}
				});
			}
		});
		sspEv.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
			@Override
			public void onSelected(final ScrollPickerView scrollPickerView, final int position) {
				MainActivity.executorService.execute(new Runnable() {
					@Override
					public void run() {
						GlobalData.CAMERA_DEVICE.setEv((String) scrollPickerView.getData().get(position));
					}
				});
			}
		});
		isoWindow.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 338, getResources()
				.getDisplayMetrics()));
		isoWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources()
				.getDisplayMetrics()));
		// Anchor arguments are (3, 0) in portrait and (1, 0) in landscape, different from the menu
		// popups.
		if (isPortrait()) {
			isoWindow.showOnAnchor(anchor, 3, 0, true);
		} else {
			isoWindow.showOnAnchor(anchor, 1, 0, true);
		}
	}

	/**
	 * Message 4: refreshes the summary texts from the device values.
	 */
	private void onIsoChanged() {
		tvIso.setText(GlobalData.CAMERA_DEVICE.iso);
		tvShutter.setText(GlobalData.CAMERA_DEVICE.shutter);
		tvEv.setText(GlobalData.CAMERA_DEVICE.ev);
		// Pickers are moved only while the popup is open and not being scrolled, so an in-progress
		// drag is not overridden.
		if (isISOWindowShow) {
			if (!sspIso.isScrolling()) {
				sspIso.setSelectString(GlobalData.CAMERA_DEVICE.iso);
			}
			if (!sspShutter.isScrolling()) {
				sspShutter.setSelectString(GlobalData.CAMERA_DEVICE.shutter);
			}
			if (!sspEv.isScrolling()) {
				sspEv.setSelectString(GlobalData.CAMERA_DEVICE.ev);
			}
		}
	}

	/**
	 * Slow-speed popup, 149 × 68 dp, with the 720P 4X and 1080P 2X buttons.
	 */
	private void showSpeedSlowWindow(final CheckableImageView anchor) {
		BubbleLayout root = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.popup_slow_speed_window,
				null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		root.addView(view, params);
		CustomPopupWindow popupWindow = new CustomPopupWindow(this, root);
		this.currentPopupWindow = popupWindow;
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				anchor.postDelayed(new Runnable() {
					@Override
					public void run() {
						anchor.setChecked(false);
					}
				}, 20);
			}
		});
		popupWindow.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 149, getResources()
				.getDisplayMetrics()));
		popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources()
				.getDisplayMetrics()));
		if (isPortrait()) {
			popupWindow.showOnAnchor(anchor, 2, 0, true);
		} else {
			popupWindow.showOnAnchor(anchor, 0, 2, true);
		}
		ci720p4x = view.findViewById(R.id.ci_720p_4x);
		ci1080p2x = view.findViewById(R.id.ci_1080p_2x);
		ci720p4x.setOnClickListener(this);
		ci1080p2x.setOnClickListener(this);
		// Anything other than "1080P 2X" checks 720P 4X.
		if (str1080P2X.equals(GlobalData.CAMERA_DEVICE.slowSpeed)) {
			ci1080p2x.setChecked(true);
			ci720p4x.setChecked(false);
		} else {
			ci1080p2x.setChecked(false);
			ci720p4x.setChecked(true);
		}
	}


	/**
	 * Always closes the previous window first, then shows a new one only when not recording and
	 * the chooser is at the timelapse position, so callers can invoke it in any mode.
	 */
	private void showTimelapseTopWindow() {
		dismissTimelapseTopWindow();

		if (recording) {
			return;
		}
		if (modeChooser.getCurrentPosition() != WorkModePosition.TIMELAPSE_VIDEO) {
			return;
		}

		timelapseTopWindow = new PopupWindow();
		// Stays true while the window is shown and is cleared by its dismiss listener.
		PollingThread.needPullTimelapseVideo = true;
		View view = LayoutInflater.from(this).inflate(R.layout.popup_timelapse_top_window, null);

		tvInterval = view.findViewById(R.id.tv_interval);
		tvPeriod = view.findViewById(R.id.tv_period);
		ivArrow = view.findViewById(R.id.iv_timelapse_arrow);

		tvInterval.setText(GlobalData.CAMERA_DEVICE.interval);
		tvPeriod.setText(GlobalData.CAMERA_DEVICE.duration);

		timelapseTopWindow.setContentView(view);
		// Tapping the window toggles the interval and duration chooser and flips the arrow icon.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timelapseChooseWindow != null && timelapseChooseWindow.isShowing()) {
					timelapseChooseWindow.dismiss();
					ivArrow.setImageResource(R.drawable.icon_time_lapse_guanbi);
					return;
				} else {
					ivArrow.setImageResource(R.drawable.icon_time_lapse_zhankai);
					showTimelapseChooser(timelapseTopWindow.getContentView());
				}
			}
		});
		timelapseTopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				PollingThread.needPullTimelapseVideo = false;
			}
		});
		timelapseTopWindow.setWidth(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 104, getResources().getDisplayMetrics()));
		timelapseTopWindow.setHeight(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21, getResources().getDisplayMetrics()));
		// If showing throws, the same show is retried once after 200 ms.
		try {
			timelapseTopWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (isPortrait() ? TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()) :
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics())));
		} catch (Exception e) {
			// No retry is scheduled when handler is still null.
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						timelapseTopWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity
								.CENTER_HORIZONTAL, 0, (int) (isPortrait() ? TypedValue.applyDimension(TypedValue
								.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()) : TypedValue
								.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics())));
					}
				}, 200);
			}
		}
	}

	/**
	 * Both branches just return; dismiss on a PopupWindow that is not showing does nothing.
	 */
	private void dismissTimelapseTopWindow() {
		if (timelapseTopWindow != null) {
			timelapseTopWindow.dismiss();
			return;
		} else {
			return;
		}
	}

	/**
	 * Interval and duration pickers built fresh each time; the arrow is reset when the chooser is
	 * dismissed.
	 */
	private void showTimelapseChooser(View anchor) {
		BubbleLayout root = (BubbleLayout) LayoutInflater.from(this).inflate(R.layout.popup_window, null);
		ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.popup_timelapse_unfold,
				null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
				.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		root.addView(view, params);
		CustomPopupWindow popupWindow = new CustomPopupWindow(this, root);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				ivArrow.setImageResource(R.drawable.icon_time_lapse_guanbi);
			}
		});
		timelapseChooseWindow = popupWindow;

		sspInterval = view.findViewById(R.id.ssp_interval);
		// The picker's list is a copy of the device's array, and its start position is the index
		// of the current value.
		sspInterval.setData(new ArrayList<String>(Arrays.asList(GlobalData.CAMERA_DEVICE.getAllInterval())));
		sspInterval.setSelectedPosition(sspInterval.getData().indexOf(GlobalData.CAMERA_DEVICE.interval));
		sspInterval.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
			@Override
			public void onSelected(final ScrollPickerView scrollPickerView, final int position) {
				MainActivity.executorService.execute(new Runnable() {
					@Override
					public void run() {
						GlobalData.CAMERA_DEVICE.setInterval((String) scrollPickerView.getData().get(position));
						// Each pick stores the value and re-applies timelapse mode (code 3) at
						// once.
						changeWorkModeNow(3);
					}
				});
			}
		});

		sspPeriod = view.findViewById(R.id.ssp_duration);
		sspPeriod.setData(new ArrayList<String>(Arrays.asList(GlobalData.CAMERA_DEVICE.getAllDuration())));
		sspPeriod.setSelectedPosition(sspPeriod.getData().indexOf(GlobalData.CAMERA_DEVICE.duration));
		sspPeriod.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
			@Override
			public void onSelected(final ScrollPickerView scrollPickerView, final int position) {
				MainActivity.executorService.execute(new Runnable() {
					@Override
					public void run() {
						GlobalData.CAMERA_DEVICE.setCurrentDuration((String) scrollPickerView.getData().get(
								position));
						changeWorkModeNow(3);
					}
				});
			}
		});


		popupWindow.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 338, getResources()
				.getDisplayMetrics()));
		popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 137, getResources()
				.getDisplayMetrics()));
		// Both orientations anchor to timelapse_top_stub with the same arguments.
		if (isPortrait()) {
			popupWindow.showOnAnchor(findViewById(R.id.timelapse_top_stub), 2, 0, true);
		} else {
			popupWindow.showOnAnchor(findViewById(R.id.timelapse_top_stub), 2, 0, true);
		}
	}

	/**
	 * ORIENTATION_LANDSCAPE is 2, so both ORIENTATION_PORTRAIT (1) and ORIENTATION_UNDEFINED (0)
	 * count as portrait.
	 */
	private boolean isPortrait() {
		return getResources().getConfiguration().orientation < Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Main-thread UI refresh keyed by message code; each case reads GlobalData.CAMERA_DEVICE and
	 * updates views. Any exception is printed and swallowed, so a code arriving before its views
	 * exist changes nothing. Returning false lets the Handler's own handleMessage run afterwards.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
				case MSG_PREVIEW_SIZE_CHANGED:
					break;
				// 0: ratio changed, or the menu views found again. A null ratio skips both the icon
				// and the mode sync; any ratio other than 4:3 or 3:2 shows the 16:9 icon.
				case 0:
					if (null == GlobalData.CAMERA_DEVICE.ratio) {
						break;
					}
					if (GlobalData.CAMERA_DEVICE.ratio.equals("4:3")) {
						setRatioImage43();
					} else if (GlobalData.CAMERA_DEVICE.ratio.equals("3:2")) {
						setRatioImage32();
					} else {
						setRatioImage169();
					}
					// Syncing the chooser to the mode last chosen on it would enter its menu scene
					// again, and findMenuView would send this message once more.
					if (!currentMode.equals(GlobalData.CAMERA_DEVICE.mode)) {
						workModeChanged();
					}
					break;
				// 1 refreshes the resolution icon.
				case 1:
					setResolutionImg();
					break;
				// 2: outside timer mode the delay icon shows OFF and the method returns early; in
				// timer mode an unrecognised delay leaves the icon unchanged.
				case 2: {
          if (!"DLAY_PHOTO".equals(GlobalData.CAMERA_DEVICE.mode)) {
            setDelayTimeOFF();
            return false;
          }
          String currentDelayTime = GlobalData.CAMERA_DEVICE.delayTime;
          if ("3Sec".equals(currentDelayTime)) {
            setDelayImage3();
          } else if ("5Sec".equals(currentDelayTime)) {
            setDelayImage5();
          } else if ("10Sec".equals(currentDelayTime)) {
            setDelayImage10();
          }
        }
				break;

				// 3 moves the chooser to the device mode unconditionally, unlike code 0.
				case 3:
					workModeChanged();
					break;
				case 4:
					onIsoChanged();
					break;
				case 5:
					setSlowSpeedImg();
					break;
				// 6 and 7 update the timelapse interval and duration in the picker and top window
				// if they have ever been created.
				case 6:
					if (sspInterval != null) {
						sspInterval.setSelectString(GlobalData.CAMERA_DEVICE.interval);
					}
					if (tvInterval != null) {
						tvInterval.setText(GlobalData.CAMERA_DEVICE.interval);
					}
					break;
				case 7:
					if (sspPeriod != null) {
						sspPeriod.setSelectString(GlobalData.CAMERA_DEVICE.duration);
					}
					if (tvPeriod != null) {
						tvPeriod.setText(GlobalData.CAMERA_DEVICE.duration);
					}
					break;
				// 8 refreshes the gimbal checks of the pocket popup.
				case 8:
					refreshPocketMode();
					break;
				// 9 presses the shutter as if tapped, but without the null SD card check that
				// onClick makes.
				case 9:
					shutterClick();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Called from onResume when there is no SD card info or sdState is 2; enableShutter reverses
	 * it.
	 */
	public void disableShutter() {
		int color = Color.parseColor("#99000000");
		ivAlbum.setColorFilter(color);
		ivAlbum.setClickable(false);
		ivShutter.setColorFilter(color);
		ivShutter.setClickable(false);
	}

	public void enableShutter() {
		ivAlbum.setColorFilter(null);
		ivAlbum.setClickable(true);
		ivShutter.setColorFilter(null);
		ivShutter.setClickable(true);
	}

	/**
	 * Vertical swipes anywhere on the screen step the mode chooser, except while recording. The
	 * event is always passed on afterwards, so buttons still receive the touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (recording) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastDown = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				yOffset += ev.getY() - lastDown;
				lastDown = ev.getY();
				break;
			// Down past 50 px selects the next position, up past 50 px the previous; for example
			// drags of +30 and +30 px give yOffset 60, which selects the next mode on the second
			// release.
			case MotionEvent.ACTION_UP:
					 if (yOffset > SLIDE) {
					modeChooser.setSelectPosition(modeChooser.getCurrentPosition()+1);
					yOffset = 0;
				} else if (yOffset < -SLIDE) {
					modeChooser.setSelectPosition(modeChooser.getCurrentPosition()-1);
					yOffset = 0;
				}
				break;
			default:
				break;

		}
		return super.dispatchTouchEvent(ev);
	}


	@Override
	protected void onDestroy() {
		// Closes popups and cancels the time window's timers before the window goes away.
		dismissPopupWindow();
		dismissTimeWindow();
		// quitSafely lets messages already due finish but drops those still delayed.
		if (stopThread!=null) {
      stopThread.quitSafely();
    }
		if (videoPlayer != null) {
			videoPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Turns sensor angles into two buckets and reports only bucket changes to the activity.
	 */
	private class OrientationDetector extends OrientationEventListener {

		/**
		 * Stays -1 until the first angle inside either bucket.
		 */
		private int lastOrientation = -1;

		public OrientationDetector(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int degrees) {
			// angles outside both ranges keep the previous value
			int newOrientation = lastOrientation;
			// 270 gives 1 and 90 gives 2, while 0, 180 and ORIENTATION_UNKNOWN (-1) fall outside
			// both.
			if (degrees < 300 && degrees > 240) {
				newOrientation = 1;
			} else if (degrees > 60 && degrees < 120) {
				newOrientation = 2;
			}

			if (lastOrientation != newOrientation) { // notify orientation changed
				lastOrientation = newOrientation;
				PreviewActivity.this.onOrientationChanged(lastOrientation);
			}
		}
	}

	/**
	 * Shows the grid only if requested and the chooser is at the photo position; invalidate
	 * redraws it at its current line positions.
	 */
	private void setGridViewVisibility(boolean isShow) {
		if (isShow && mCurModePosition == WorkModePosition.NORMAL_PHOTO) {
			mGridLineView.setVisibility(View.VISIBLE);
			mGridLineView.invalidate();
		} else {
			mGridLineView.setVisibility(View.GONE);
		}
	}

	private boolean switching = false;

	/**
	 * Tracks player surface changes during mode switches: a new surface size ends the switch and a
	 * destroyed surface starts one.
	 */
	private CustomRenderVideoPlayer.Callback playerCallback = new CustomRenderVideoPlayer.Callback() {
		private PopupWindow popupWindow = new PopupWindow();

		// Positions the grid for the new frame size, applies the grid preference and hides the
		// loading overlay.
		@Override
		public void onSurfaceSizeChanged(Surface surface, int width, int height) {
			mGridLineView.setGridLinePosition(videoPlayer, width, height);
			setGridViewVisibility(isShowGridLine);
			loadingView.setVisibility(View.GONE);
			switching = false;
		}

		// Shows the loading overlay until the next surface reports its size.
		@Override
		public void onSurfaceDestroyed(Surface surface) {
			loadingView.setVisibility(View.VISIBLE);
			switching = true;
		}
	};

	/**
	 * Called by the settings popup's grid switch; setGridViewVisibility still hides the grid
	 * outside photo mode.
	 */
	@Override
	public void gridVisibility(boolean isShow) {
		setGridViewVisibility(isShow);
	}

	/**
	 * Positions 0 to 3 equal the device mode codes sent to changeWorkMode; TIMER_PHOTO (4) matches
	 * code 4 but has no chooser entry, because timer photo sits at NORMAL_PHOTO.
	 */
	@interface WorkModePosition {
		int NORMAL_PHOTO = 0;
		int NORMAL_VIDEO = 1;
		int SLOW_VIDEO = 2;
		int TIMELAPSE_VIDEO = 3;
		int TIMER_PHOTO = 4;
	}

  /**
   * HandlerThread that applies work-mode switches in arrival order; its fields are written from
   * other threads through the setters and read in stopPlayer.
   */
  class StopThread extends HandlerThread {
		/**
		 * Mode of the most recent deferred request, set before its message is queued.
		 */
		private int latestMode;
		/**
		 * Read and cleared by whichever message is handled next.
		 */
		private boolean changeNow = false;
		/**
		 * Wall-clock milliseconds of the last applied switch, used to space switches 500 ms apart.
		 */
		private long lastTime=0;

		public StopThread(String name) {

			super(name);
		}

				/**
				 * Called before the message is sent, so a later call overwrites the value that an
				 * already queued message will compare against.
				 */
				public void setLatestMode(int latestMode) {
			this.latestMode = latestMode;
		}

		public void setChangeNow(boolean changeNow) {
			this.changeNow = changeNow;
		}

		/**
		 * Runs on the stop thread and applies one work-mode switch. A deferred request (changeNow
		 * false) waits 100 ms. It is dropped if latestMode was overwritten meanwhile, so of several quick
		 * changeWorkMode calls only the last takes effect. For example, modes 1 and then 2 within
		 * 100 ms: the message for 1 sees latestMode == 2 and returns, and the message for 2 is applied.
		 */
		public void stopPlayer(int mode) {
			if (!changeNow) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (latestMode != mode) {
					return;
				}
			}else{
				// The immediate path skips the wait and the latestMode check. It clears the flag here so
				// the next message is deferred again unless changeWorkModeNow sets it anew.
				changeNow=false;
			}
			// A switch arriving within 500 ms of the last applied one waits until the 500 ms are
			// over. For example, if a switch is applied at t=0, one at t=300 ms is applied at t=500
			// ms. lastTime starts at 0, so the first switch goes through at once.
			long wait = lastTime + 500 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			lastTime=System.currentTimeMillis();
			// Codes 0 to 4 map to the device mode calls; any other code still updates lastTime and
			// restarts playback.
			switch (mode) {

				case 0:
					GlobalData.CAMERA_DEVICE.normalPhotoMode();
					break;
				case 1:
					GlobalData.CAMERA_DEVICE.normalVideoMode();
					break;
				case 2:
					GlobalData.CAMERA_DEVICE.slowVideoMode();
					break;
				case 3:
					GlobalData.CAMERA_DEVICE.timelapseVideoMode();
					break;
				case 4:
					GlobalData.CAMERA_DEVICE.delayPhotoMode();
					break;
			}
			// The restart is posted to the main-thread handler once the blocking device call has
			// returned, since the player belongs to the UI thread.
			try {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						videoPlayer.startPlayLogic();
					}
				},0);
			} catch (Exception ex) {
				// If posting throws, it waits 100 ms and posts once more.
				LogHelper.d("PreviewActivity", ex.getMessage());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					LogHelper.d("PreviewActivity", e.getMessage());
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						videoPlayer.startPlayLogic();
					}
				},0);
			}

		}

	}

  /**
   * Static handler bound to the stop thread's looper; every message with MSG_STOP is turned into a
   * stopPlayer call on that thread.
   */
  static class StopHandler extends Handler {
		public static final int MSG_STOP=0;
		private StopThread stopThread;

		public StopHandler(Looper looper) {
			super(looper);
			// The cast holds as long as the looper came from a StopThread, as it does in onCreate.
			stopThread = (StopThread) looper.getThread();
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_STOP:
					// arg1 carries the device mode code chosen by changeWorkMode or
					// changeWorkModeNow.
					stopThread.stopPlayer(msg.arg1);
					break;
				default:
			}
		}
	}

}
