/*
 * Runs the live-streaming screen: it previews a camera, lets the user start and stop a broadcast,
 * and mirrors its state to a connected watch. A start goes through a two-second delayed
 * refreshConfig, which calls broadcaster.start. The broadcaster and stream session then report
 * back through the listener methods, and each report sets appState. appState picks which layout
 * setAppState shows and is pushed to the watch. Settings flow into the connection and encoder
 * configs through applyConnectionSettings and applyStreamSettings on create, on every preference
 * change while resumed, and after each camera selection. Loading the camera list, selecting a
 * camera and releasing it follow the activity's resume and pause.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteza.gocoder.analytics.Analytics;
import com.lanteza.gocoder.broadcast.BroadcastConfig;
import com.lanteza.gocoder.broadcast.BroadcastListener;
import com.lanteza.gocoder.broadcast.Broadcaster;
import com.lanteza.gocoder.broadcast.ConnectionConfig;
import com.lanteza.gocoder.broadcast.StreamMetadata;
import com.lanteza.gocoder.device.AudioEncoder;
import com.lanteza.gocoder.device.CameraDevice;
import com.lanteza.gocoder.device.CameraView;
import com.lanteza.gocoder.device.WearConnection;
import com.lanteza.gocoder.device.wear.WearAppInfo;
import com.lanteza.gocoder.device.wear.WearMessageListener;
import com.lanteza.gocoder.stream.StreamEncoderConfig;
import com.lanteza.gocoder.stream.StreamSession;
import com.lanteza.gocoder.stream.StreamSessionListener;
import com.lanteza.gocoder.util.FrameSize;
import com.lanteza.gocoder.util.NetworkUtils;
import com.lanteza.gocoder.widget.AudioMeter;
import com.lanteza.gocoder.widget.FocusIndicator;
import com.lanteza.gocoder.widget.RecordingTimer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class MainActivity
  extends FragmentActivity
  implements BroadcastListener, StreamSessionListener, WearMessageListener
{
  private final String logTag = getClass().getName();
  /**
   * Static, so the broadcaster and the stream session outlive any one activity instance; each
   * onCreate points their listeners at the newest instance.
   */
  private static Broadcaster broadcaster = new Broadcaster();
  static StreamSession streamSession = new StreamSession();
  /**
   * Holds the connection settings and stream metadata handed to the broadcaster; the same object
   * is reused for every start.
   */
  BroadcastConfig streamConfig;
  Context themedContext;
  StreamSettings settings;
  AppStateTracker stateTracker;
  /**
   * Filled once by loadCameras in camera id order and kept across pauses; null until the first
   * resume.
   */
  private ArrayList<CameraDevice> cameraList = null;
  /**
   * The camera being previewed, or null when video is off, after a release, or when a frame size
   * change asks applyCameraState to select again.
   */
  CameraDevice activeCamera = null;
  CameraView cameraView = null;
  FocusIndicator focusIndicator;
  private FrameLayout helpScreenView;
  private RecordingTimer streamingTimer;
  private ImageView toggleStreamButton;
  private ImageView torchButton;
  private ImageView switchCameraButton;
  private TextView videoBitrateText;
  private RelativeLayout bitrateTimerLayout;
  private RelativeLayout cameraControlsLayout;
  private RelativeLayout appSettingsLayout;
  private RelativeLayout audioOnlyLayout;
  private RelativeLayout audioSharingLayout;
  private RelativeLayout audioWidgetsLayout;
  private AudioMeter audioMeter;
  private AudioEncoder audioDevice = null;
  private ImageView microphoneButton;
  private ImageView shareButton;
  private ProgressDialog progressDialog;
  private GestureDetectorCompat gestureDetector;
  private Properties appProperties;
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
  private SharedPreferences preferences;
  private boolean hockeyEnabled;
  /**
   * True between onPause and onResume; the delayed start tasks read it to turn a start into
   * autoStartRequested instead.
   */
  private boolean paused = false;
  /**
   * Audio mute flag; onToggleStream clears it before each start or stop, so every session begins
   * unmuted.
   */
  private boolean muted = false;
  /**
   * Asks the next onResume to connect. It is set by onNewIntent's autoStart extra or by a delayed
   * start that found the activity paused, and it is cleared at the end of each onResume.
   */
  private boolean autoStartRequested = false;
  /**
   * Set when the share chooser opens; the next resume then reconnects and reports the stream as
   * resumed.
   */
  boolean shareInProgress = false;
  /**
   * Whether the broadcast being set up is a resume. refreshConfig sets it, setAppState passes it
   * to the connecting and streaming layouts, and it is cleared once streaming starts.
   */
  private boolean restartFlag = false;
  private boolean firstResume = true;
  /**
   * Elapsed-realtime time of the last click that isClickAllowed accepted.
   */
  private long lastActionTime = 0L;
  WearConnection wearService = null;
  /**
   * State codes as used here: 0 idle, 1 connecting, 2 connected, 3 streaming, 4 stopping. The
   * value -1 marks a released camera and is the start value, so the first setAppState(0) always
   * applies.
   */
  private int appState = -1;
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.paused = false;
    
    // Many resource lookups, toasts and the properties loader use this themed context rather than
    // the activity.
    this.themedContext = new ContextThemeWrapper(this, com.medial.mediallive.R.style.AppTheme);
    
    setContentView(com.medial.mediallive.R.layout.activity_main);
    
    this.helpScreenView = findViewById(com.medial.mediallive.R.id.vwHelpScreen);
    
    this.cameraView = findViewById(com.medial.mediallive.R.id.wgCameraView);
    this.focusIndicator = findViewById(com.medial.mediallive.R.id.wgFocusIndicator);
    this.cameraControlsLayout = findViewById(com.medial.mediallive.R.id.vwCameraControls);
    
    this.torchButton = findViewById(com.medial.mediallive.R.id.icToggleTorch);
    this.switchCameraButton = findViewById(com.medial.mediallive.R.id.icSwitchCamera);
    this.appSettingsLayout = findViewById(com.medial.mediallive.R.id.vwAppSettings);
    
    this.audioOnlyLayout = findViewById(com.medial.mediallive.R.id.vwAudioOnlyContainer);
    
    this.audioSharingLayout = findViewById(com.medial.mediallive.R.id.vwAudioSharing);
    this.audioWidgetsLayout = findViewById(com.medial.mediallive.R.id.vwAudioWidgets);
    this.audioMeter = findViewById(com.medial.mediallive.R.id.wgAudioLevelMeter);
    this.microphoneButton = findViewById(com.medial.mediallive.R.id.icMicrophone);
    this.shareButton = findViewById(com.medial.mediallive.R.id.icShare);
    
    this.toggleStreamButton = findViewById(com.medial.mediallive.R.id.icToggleStreaming);
    this.bitrateTimerLayout = findViewById(com.medial.mediallive.R.id.vwBitrateTimer);
    this.streamingTimer = findViewById(com.medial.mediallive.R.id.wgStreamingTimer);
    this.videoBitrateText = findViewById(com.medial.mediallive.R.id.txtVideoBitrate);
    
    this.progressDialog = null;
    
    // The properties are loaded before Analytics.init, which takes them.
    this.appProperties = new AppPropertiesLoader(this.themedContext).load();
    Analytics.init(this.appProperties);
    
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Settings come from the launching intent's data when it has any, and otherwise from the plain
    // StreamSettings constructor.
    this.settings = getIntent().getData() != null ? StreamSettings.fromIntent(this, getIntent()) : new StreamSettings(this);
    
    this.streamConfig = new BroadcastConfig();
    this.streamConfig.setEnabled(true);
    
    // Stays "(unknown)" when the package info lookup throws.
    String versionName = "(unknown)";
    try
    {
      versionName = this.themedContext.getPackageManager().getPackageInfo(this.themedContext.getPackageName(), 0).versionName;
    }
    catch (Exception localException) {}
    // Built once per create; refreshConfig adds a broadcastDate entry on each start.
    StreamMetadata metadata = new StreamMetadata();
    metadata.put("author", getResources().getString(com.medial.mediallive.R.string.pref_default_dstAuthor));
    metadata.put("title", getResources().getString(com.medial.mediallive.R.string.pref_default_dstTitle));
    
    metadata.put("applicationName", getResources().getString(com.medial.mediallive.R.string.app_label));
    metadata.put("applicationVersion", versionName);
    metadata.put("applicationPlatform", "android");
    
    metadata.put("androidRelease", Build.VERSION.RELEASE);
    metadata.put("androidSdk", String.valueOf(Build.VERSION.SDK_INT));
    metadata.put("deviceManufacturer", Build.MANUFACTURER);
    metadata.put("deviceBrand", Build.BRAND);
    metadata.put("deviceModel", Build.MODEL);
    
    this.streamConfig.setMetadata(metadata);
    
    // The connection config is filled before it is given to the broadcaster, and the listener is
    // replaced so that callbacks reach this instance.
    applyConnectionSettings(this.streamConfig.getConnectionConfig(), this.settings);
    broadcaster.setConfig(this.streamConfig);
    broadcaster.setListener(this);
    
    // One audio encoder is shared by the stream session for output and by the audio meter for
    // levels; muting sets its skip-output flag.
    this.audioDevice = new AudioEncoder();
    applyStreamSettings(streamSession.getEncoderConfig(), this.settings);
    streamSession.setCameraView(this.cameraView);
    streamSession.setAudioDevice(this.audioDevice);
    streamSession.setListener(this);
    
    this.audioMeter.setCaptureDevice(this.audioDevice);
    
    // Incoming watch messages arrive at onWearMessage. The connection is opened in onResume and
    // closed by releaseCamera.
    this.wearService = new WearConnection(this, this);
    
    // Registered in onResume and removed in onPause, and briefly removed by selectCamera while it
    // saves.
    this.preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
      {
        // Every change reloads all settings and re-applies the connection, encoder and camera
        // state, whatever key changed.
        MainActivity.this.settings.reload();
        // A new frame size re-selects the camera at it, as applyCameraState selects only when none is active.
        if (("frameParameters".equals(key)) && (MainActivity.this.settings.isVideoEnabled().booleanValue())) {
          MainActivity.this.activeCamera = null;
        }
        MainActivity.this.applyConnectionSettings(MainActivity.this.streamConfig.getConnectionConfig(), MainActivity.this.settings);
        MainActivity.this.applyStreamSettings(streamSession.getEncoderConfig(), MainActivity.this.settings);
        MainActivity.this.applyCameraState(MainActivity.this.settings.isVideoEnabled().booleanValue(), MainActivity.this.settings.isAudioEnabled().booleanValue());
      }
    };
    
    // Touches reach this detector through onTouchEvent.
    this.gestureDetector = new GestureDetectorCompat(this, new PreviewGestureListener(this));
    this.stateTracker = new AppStateTracker();
    
    // Crash reporting is on unless the hockeyAppEnabled preference is stored as false.
    this.hockeyEnabled = ((this.preferences.getBoolean("hockeyAppEnabled", true)) && ("YOUR_HOCKEYAPP_APP_ID".length() > 0));
    
    // The device details logged here add the ABI and build identifiers to what the stream metadata
    // carries.
    HashMap<String, String> deviceInfo = new HashMap<String, String>();
    deviceInfo.put("deviceManufacturer", Build.MANUFACTURER);
    deviceInfo.put("deviceBrand", Build.BRAND);
    deviceInfo.put("deviceModel", Build.MODEL);
    deviceInfo.put("deviceABI", Build.CPU_ABI);
    deviceInfo.put("androidRelease", Build.VERSION.RELEASE);
    deviceInfo.put("androidIncrementalVersion", Build.VERSION.INCREMENTAL);
    deviceInfo.put("androidCodename", Build.VERSION.CODENAME);
    deviceInfo.put("androidSdk", String.valueOf(Build.VERSION.SDK_INT));
    Analytics.logEventWithParams("ANDROID_ON_CREATE", deviceInfo);
    
    this.firstResume = true;
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    if (this.hockeyEnabled) {
      net.hockeyapp.android.CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }
    Analytics.startSession(this);
    Analytics.logEvent("ANDROID_ON_RESUME");
    
    this.paused = false;
    
    // Cameras are loaded before setAppState(0), so showIdleUi finds cameraList set, and before
    // applyCameraState, so a camera can be selected.
    loadCameras();
    this.cameraView.onResume();
    if (this.wearService != null) {
      this.wearService.connect();
    }
    // appState is -1 after a release, so this redraws the idle layout even when the last state
    // shown was already idle.
    setAppState(0);
    // With video on and no active camera, this selects the stored camera; with video off, it
    // closes any camera and shows the audio-only layout.
    applyCameraState(this.settings.isVideoEnabled().booleanValue(), this.settings.isAudioEnabled().booleanValue());
    this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
    
    boolean connectOnResume = false;
    // Until the EULA is accepted, nothing connects on its own.
    if (!this.settings.isEulaAccepted()) {
      showEula();
    } else {
      Intent localIntent = getIntent();
      boolean autoStart = (localIntent != null) && (localIntent.getBooleanExtra("autoStart", false));
      if ((autoStart) || (this.autoStartRequested)) {
        Analytics.logEvent("AUTO_START_STREAMING");
      }
      // A share that paused a running stream, an autoStart extra or a pending request each makes
      // this resume connect.
      connectOnResume = this.shareInProgress | autoStart | this.autoStartRequested;
    }
    // The help screen is shown once only, and not on a resume that is about to connect.
    if ((!this.settings.isHelpShown().booleanValue()) && (!connectOnResume)) {
      showHelpScreen(true);
      this.settings.setHelpShown(true);
      this.settings.savePreferences();
    }
    this.firstResume = false;
    this.autoStartRequested = false;
    if (connectOnResume)
    {
      // The dialog text tells a share reconnect apart from a fresh connect.
      showProgressDialog(this.shareInProgress ? "Reconnecting..." : "Connecting...");
      new Handler().postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          // A reconnect that a pause overtook is taken up by the next resume, as an auto-start.
          if (MainActivity.this.paused) {
            MainActivity.this.autoStartRequested = true;
            return;
          }
          // The share flag is used up here, so only this one start is reported as resumed.
          boolean resumed = MainActivity.this.shareInProgress;
          MainActivity.this.shareInProgress = false;
          MainActivity.this.refreshConfig(resumed);
        }
      }, 2000L);
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    Analytics.logEvent("ANDROID_ON_PAUSE");
    Analytics.endSession(this.themedContext);
    
    this.paused = true;
    
    // Preference changes are not followed while paused; the listener comes back in onResume.
    this.preferences.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
    // Only the streaming state defers the release; in any other state, including connecting, the
    // camera is closed at once.
    if (getAppState() == 3)
    {
      // Release the camera once the running broadcast has stopped
      this.stateTracker.runWhenIdle(new Runnable()
      {
        @Override
        public void run()
        {
          MainActivity.this.releaseCamera();
        }
      });
      stopBroadcast();
    }
    else
    {
      releaseCamera();
    }
  }
  
  /**
   * Closes the camera and preview, drops the active camera and the wear connection, and sets
   * appState straight to -1 without calling setAppState. No layout or tracker update runs here,
   * and the next setAppState(0) is never skipped as unchanged.
   */
  final void releaseCamera()
  {
    this.cameraView.closeCamera();
    this.cameraView.onPause();
    this.activeCamera = null;
    if (this.wearService != null) {
      this.wearService.disconnect();
    }
    this.appState = -1;
  }
  
  @Override
  protected void onDestroy()
  {
    // The camera view is released before the superclass finishes destroying the activity.
    this.cameraView.release();
    super.onDestroy();
  }
  
  @Override
  protected void onNewIntent(Intent paramIntent)
  {
    Analytics.logEvent("ANDROID_ON_NEW_INTENT");
    // The new intent is not stored with setIntent, so onResume, which reads getIntent, sees this
    // intent's autoStart flag only through this field.
    this.autoStartRequested = ((paramIntent != null) && (paramIntent.getBooleanExtra("autoStart", false)));
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    // Only logs the event; nothing is read from the bundle.
    Analytics.logEvent("ANDROID_ON_RESTORE_INSTANCE_STATE");
  }
  
  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    // Only logs the event; nothing is written to the bundle.
    Analytics.logEvent("ANDROID_ON_SAVE_INSTANCE_STATE");
  }
  
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
    Analytics.logEvent("ANDROID_ON_LOW_MEMORY");
    Toast.makeText(this.themedContext, "Low memory detected", Toast.LENGTH_LONG).show();
    // Only the streaming state is stopped; other states are left as they are.
    if (getAppState() == 3) {
      stopBroadcast();
    }
    Analytics.logWarning(this.logTag, "Low memory detected");
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // The immersive full-screen flags are set again each time the window regains focus, such as
    // after a dialog closes.
    if (hasFocus)
    {
      View localView = getWindow().getDecorView().findViewById(android.R.id.content);
      if (localView != null) {
        localView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    updateDisplayOrientation();
  }
  
  private void updateDisplayOrientation()
  {
    // With no active camera there is no preview to rotate; selectCamera sets the orientation
    // itself when it opens a camera.
    if (this.activeCamera != null) {
      this.cameraView.setDisplayOrientation(getResources().getConfiguration().orientation);
    }
  }
  
  // Ignores clicks that follow the last accepted one within a second
  private boolean isClickAllowed()
  {
    boolean allowed;
    // A refused click does not move lastActionTime. With a click accepted at 5000 ms, clicks at
    // 5600 and 5999 ms are refused and one at 6000 ms passes. Watch-driven toggles pass through
    // this gate as well.
    if (SystemClock.elapsedRealtime() - this.lastActionTime < 1000L) {
      allowed = false;
    } else {
      this.lastActionTime = SystemClock.elapsedRealtime();
      allowed = true;
    }
    return allowed;
  }
  
  private void showEula()
  {
    // The EULA URL is empty, so no dialog is shown
    if ("".length() != 0)
    {
      // Declining finishes the activity; accepting dismisses the dialog.
      AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(com.medial.mediallive.R.string.eula_title).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false);
      
      WebView localWebView = new WebView(this);
      localWebView.loadUrl("");
      ScrollView localScrollView = new ScrollView(this);
      localScrollView.addView(localWebView);
      localBuilder.setView(localScrollView);
      
      localBuilder.setPositiveButton(com.medial.mediallive.R.string.accept, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      }).setNegativeButton(com.medial.mediallive.R.string.decline, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          MainActivity.this.finish();
        }
      });
      
      localBuilder.show();
    }
  }
  
  public void showHelpScreen(boolean show)
  {
    this.helpScreenView.setVisibility(View.VISIBLE);
  }
  
  public void onHelpScreenClick(View view)
  {
    if (isClickAllowed())
    {
      // Fades the clicked view out over 200 ms and hides the help screen when the fade ends.
      AlphaAnimation localAlphaAnimation = new AlphaAnimation(1.0F, 0.0F);
      localAlphaAnimation.setDuration(200L);
      localAlphaAnimation.setRepeatCount(0);
      localAlphaAnimation.setAnimationListener(new Animation.AnimationListener()
      {
        @Override
        public void onAnimationStart(Animation paramAnimation) {}
        
        @Override
        public void onAnimationRepeat(Animation paramAnimation) {}
        
        @Override
        public void onAnimationEnd(Animation paramAnimation)
        {
          MainActivity.this.helpScreenView.setVisibility(View.GONE);
        }
      });
      view.startAnimation(localAlphaAnimation);
    }
  }
  
  public void onToggleStream(View view)
  {
    onToggleStream();
  }
  
  private void onToggleStream()
  {
    if (isClickAllowed())
    {
      // Mute is cleared on every start or stop, so the encoder never carries a muted state into
      // the next session.
      this.muted = false;
      this.audioDevice.setSkipOutput(false);
      this.restartFlag = false;
      // Only the idle state starts a stream; connecting, connected, streaming and stopping all
      // take the stop path.
      if (getAppState() == 0)
      {
        Analytics.logEvent("UI_STREAMING_START");
        // Network and host are checked before any dialog appears, so a failure shows only the
        // error dialog; a host of only spaces counts as missing.
        if (NetworkUtils.isConnected(this.themedContext))
        {
          String host = this.settings.getHost();
          if ((host != null) && (host.trim().length() != 0))
          {
            showProgressDialog("Connecting...");
            // The two-second delay keeps the Connecting dialog up before refreshConfig starts the
            // broadcaster.
            new Handler().postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                // A start that a pause overtook is taken up by the next resume, as an auto-start.
                if (MainActivity.this.paused) {
                  MainActivity.this.autoStartRequested = true;
                  return;
                }
                MainActivity.this.refreshConfig(false);
              }
            }, 2000L);
          }
          else
          {
            showErrorDialog("You must specify a host in the connection settings");
          }
        }
        else
        {
          showErrorDialog("You must be connected to a network");
        }
      }
      else
      {
        Analytics.logEvent("UI_STREAMING_STOP");
        // Stopping also waits two seconds and then stops the stream session; the broadcaster is
        // disconnected in onStreamingStopped.
        showProgressDialog("Disconnecting...");
        new Handler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            MainActivity.this.stopBroadcast();
          }
        }, 2000L);
      }
    }
  }
  
  public void onConnectSettings(View view)
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    ServerSettingsDialog connectionDialog = new ServerSettingsDialog();
    connectionDialog.show(fragmentManager, "connect_settings");
  }
  
  public void onOptionsSettings(View view)
  {
    if (isClickAllowed())
    {
      // The dialog is given the current camera id before it is shown.
      OptionsDialog optionsDialog = new OptionsDialog();
      optionsDialog.setCameraId(this.settings.getCameraId());
      optionsDialog.setShowsDialog(true);
      optionsDialog.show(getSupportFragmentManager(), "options");
    }
  }
  
  public void onSwitchCamera(View view)
  {
    onSwitchCamera();
  }
  
  private void onSwitchCamera()
  {
    if (isClickAllowed())
    {
      // Picks the first camera that reports itself inactive; when every camera reports active,
      // nothing happens.
      CameraDevice camera = findInactiveCamera(this.cameraList);
      if (camera != null)
      {
        // Id 1 is logged as the front camera and any other id as the back camera.
        Analytics.logEvent(camera.getId() == 1 ? "UI_FRONT_CAMERA" : "UI_BACK_CAMERA");
        selectCamera(camera.getId());
      }
    }
  }
  
  public CameraDevice findInactiveCamera(ArrayList<CameraDevice> paramArrayList)
  {
    // Returns the first camera in list order whose isActive is false, or null when all are active
    // or the list is empty.
    Iterator<CameraDevice> localIterator = paramArrayList.iterator();
    CameraDevice camera;
    while (localIterator.hasNext())
    {
      camera = localIterator.next();
      if (!camera.isActive()) {
        return camera;
      }
    }
    camera = null;
    return camera;
  }
  
  public void onToggleTorch(View view)
  {
    onToggleTorch(true);
  }
  
  private void onToggleTorch(boolean notifyWatch)
  {
    // Needs an active camera; a RuntimeException from the torch call is shown in an error dialog
    // instead of propagating.
    if ((isClickAllowed()) && (this.activeCamera != null)) {
      try
      {
        this.activeCamera.toggleTorch();
        updateTorchButton();
        // onWearMessage passes false here, while a tap passes true and sends the new state to the
        // watch.
        if (notifyWatch) {
          pushWearState();
        }
      }
      catch (RuntimeException localRuntimeException)
      {
        showErrorDialog(localRuntimeException.getMessage());
      }
    }
  }
  
  private void updateTorchButton()
  {
    int torchImage = com.medial.mediallive.R.drawable.flash_off_selector;
    // With no active camera, the button is left as it was. A camera with a torch gets an enabled
    // button showing on or off; a camera without one gets a disabled off image.
    if (this.activeCamera != null) {
      if (this.activeCamera.hasTorch())
      {
        if (this.activeCamera.isTorchOn()) {
          torchImage = com.medial.mediallive.R.drawable.flash_on_selector;
        }
        setButtonImage(this.torchButton, true, torchImage);
      }
      else
      {
        setButtonImage(this.torchButton, false, com.medial.mediallive.R.drawable.flash_off_selector);
      }
    }
  }
  
  public void onBitrateSettings(View view)
  {
    if (isClickAllowed())
    {
      FragmentManager fragmentManager = getSupportFragmentManager();
      BitrateSettingsDialog bitrateDialog = new BitrateSettingsDialog();
      bitrateDialog.show(fragmentManager, "bitrate_settings");
    }
  }
  
  public void updateBitrateText()
  {
    TextView localTextView = findViewById(com.medial.mediallive.R.id.txtVideoBitrate);
    // Shows the stored video bit rate; for example, 1500 gives "1500 kbps".
    localTextView.setText(Integer.toString(this.settings.getVideoBitRate().intValue()) + " kbps");
  }
  
  public void onToggleMute(View view)
  {
    onToggleMute(true);
  }
  
  private void onToggleMute(boolean notifyWatch)
  {
    if (isClickAllowed())
    {
      this.muted = (!this.muted);
      // Meter state 17 goes with muted and 16 with live audio, the same pair the streaming and
      // stopping layouts use.
      this.audioMeter.setState(this.muted ? 17 : 16);
      // Muting is passed to the audio encoder that the stream session shares.
      this.audioDevice.setSkipOutput(this.muted);
      this.microphoneButton.setImageDrawable(getResources().getDrawable(this.muted ? com.medial.mediallive.R.drawable.ic_icon_mic_off : com.medial.mediallive.R.drawable.ic_icon_mic_on));
      this.microphoneButton.refreshDrawableState();
      if (notifyWatch) {
        pushWearState();
      }
      Analytics.logEvent(this.muted ? "UI_MUTE_ON" : "UI_MUTE_OFF");
    }
  }
  
  public void onShareURL(View view)
  {
    String shareUrl = this.settings.getSharingUrl();
    String shareMessage = this.settings.getSharingMessage();
    
    // Builds a plain-text share intent from the sharing URL and message templates stored in
    // settings.
    Intent localIntent = new Intent("android.intent.action.SEND");
    
    HashMap<String, String> values = new HashMap<String, String>();
    // Values come from the connection config the broadcaster uses, with the port turned into text.
    values.put("host", this.streamConfig.getConnectionConfig().getHost());
    values.put("port", Integer.toString(this.streamConfig.getConnectionConfig().getPort()));
    values.put("app", this.streamConfig.getConnectionConfig().getApplicationName());
    values.put("stream", this.streamConfig.getConnectionConfig().getStreamName());
    for (String key : values.keySet())
    {
      // The {host}, {port}, {app} and {stream} placeholders are matched without regard to case, so
      // "{PORT}" becomes "1935" just as "{port}" does. Values are quoted, so a '$' or '\' in them
      // stays as it is.
      shareUrl = shareUrl.replaceAll("(?i)\\{" + key + "\\}", java.util.regex.Matcher.quoteReplacement(values.get(key)));
      shareMessage = shareMessage.replaceAll("(?i)\\{" + key + "\\}", java.util.regex.Matcher.quoteReplacement(values.get(key)));
    }
    // A message that is blank after substitution falls back to the default sharing message
    // resource.
    if (shareMessage.trim().length() == 0) {
      shareMessage = this.themedContext.getResources().getString(com.medial.mediallive.R.string.pref_default_sharingMessage);
    }
    // A non-blank URL is added after a prefix resource and also put in EXTRA_STREAM as a string;
    // for example, the template "{app}/{stream}" with app "live" and stream "cam1" gives
    // "live/cam1".
    if (shareUrl.trim().length() > 0)
    {
      shareMessage = shareMessage + " " + this.themedContext.getResources().getString(com.medial.mediallive.R.string.sharingURLPrefix) + " " + shareUrl.trim();
      localIntent.putExtra("android.intent.extra.STREAM", shareUrl.trim());
    }
    // Set before the chooser opens, so the pause the chooser causes stops a running stream and the
    // next resume reconnects.
    this.shareInProgress = true;
    
    localIntent.setType("text/plain");
    localIntent.putExtra("android.intent.extra.SUBJECT", this.themedContext.getResources().getString(com.medial.mediallive.R.string.sharingSubject));
    localIntent.putExtra("android.intent.extra.TEXT", shareMessage);
    startActivity(Intent.createChooser(localIntent, this.themedContext.getResources().getString(com.medial.mediallive.R.string.sharingDialogTitle)));
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    // Every touch goes to the gesture detector first; the return value is still that of the
    // default handling.
    this.gestureDetector.onTouchEvent(paramMotionEvent);
    return super.onTouchEvent(paramMotionEvent);
  }
  
  protected void showIdleUi()
  {
    // Needs cameraList, which onResume loads before entering idle; switching is offered only with
    // two or more cameras.
    setButtonEnabled(this.switchCameraButton, this.cameraList.size() > 1);
    this.cameraControlsLayout.setVisibility(this.settings.isVideoEnabled().booleanValue() ? View.VISIBLE : View.GONE);
    this.appSettingsLayout.setVisibility(View.VISIBLE);
    
    setButtonImage(this.toggleStreamButton, true, com.medial.mediallive.R.drawable.record_selector);
    this.streamingTimer.setVisibility(View.GONE);
    this.videoBitrateText.setVisibility(View.VISIBLE);
    this.bitrateTimerLayout.setVisibility(this.settings.isVideoEnabled().booleanValue() ? View.VISIBLE : View.GONE);
    
    // The screen may sleep again once no stream is running.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    // Closes any Connecting or Disconnecting dialog.
    dismissProgressDialog();
  }
  
  protected void showConnectingUi(boolean resumed)
  {
    // Hides the camera and settings controls and disables the toggle, so no second start can be
    // made while connecting.
    this.cameraControlsLayout.setVisibility(View.GONE);
    this.appSettingsLayout.setVisibility(View.GONE);
    setButtonEnabled(this.toggleStreamButton, false);
    this.videoBitrateText.setVisibility(View.GONE);
    this.bitrateTimerLayout.setVisibility(View.GONE);
  }
  
  protected void showStoppingUi()
  {
    // Hides every streaming control and leaves the toggle disabled with the stop image until the
    // idle layout restores the record image.
    this.cameraControlsLayout.setVisibility(View.GONE);
    this.audioSharingLayout.setVisibility(View.GONE);
    this.audioWidgetsLayout.setVisibility(View.GONE);
    this.audioMeter.setState(17);
    this.audioMeter.setVisibility(View.GONE);
    setButtonImage(this.toggleStreamButton, false, com.medial.mediallive.R.drawable.stop_recording_selector);
    this.bitrateTimerLayout.setVisibility(View.GONE);
    this.streamingTimer.setState(17);
    this.streamingTimer.setVisibility(View.GONE);
  }
  
  protected void showStreamingUi(boolean resumed)
  {
    // The toast is skipped while the activity is paused.
    if (!this.paused)
    {
      String message = "Streaming " + (resumed ? "resumed" : "started");
      // Audio off adds "(video only)"; otherwise, video off adds "(audio only)". For example, a
      // share reconnect with both on shows "Streaming resumed".
      if (!this.settings.isAudioEnabled()) {
        message = message + " (video only)";
      } else if (!this.settings.isVideoEnabled().booleanValue()) {
        message = message + " (audio only)";
      }
      Toast.makeText(this.themedContext, message, Toast.LENGTH_SHORT).show();
    }
    if ((this.activeCamera != null) && (this.settings.isVideoEnabled().booleanValue()))
    {
      // While streaming, switching is offered only if the other camera supports the current frame
      // size.
      setButtonEnabled(this.switchCameraButton, canUseCameraFormat(this.activeCamera.getFrameSize(), this.cameraList));
      this.cameraControlsLayout.setVisibility(View.VISIBLE);
    }
    if (this.settings.isAudioEnabled().booleanValue())
    {
      this.microphoneButton.setImageDrawable(getResources().getDrawable(this.muted ? com.medial.mediallive.R.drawable.ic_icon_mic_off : com.medial.mediallive.R.drawable.ic_icon_mic_on));
      this.audioWidgetsLayout.setVisibility(View.VISIBLE);
      this.audioMeter.setVisibility(View.VISIBLE);
      this.audioMeter.setState(16);
    }
    String sharingUrl = this.settings.getSharingUrl();
    // The share button is made visible only when a sharing URL is set.
    if ((sharingUrl != null) && (sharingUrl.trim().length() > 0)) {
      this.shareButton.setVisibility(View.VISIBLE);
    }
    this.audioSharingLayout.setVisibility(View.VISIBLE);
    setButtonImage(this.toggleStreamButton, true, com.medial.mediallive.R.drawable.stop_recording_selector);
    this.streamingTimer.setState(16);
    this.streamingTimer.setVisibility(View.VISIBLE);
    this.bitrateTimerLayout.setVisibility(View.VISIBLE);
    
    // Keeps the screen on while the stream runs; showIdleUi clears the flag.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    dismissProgressDialog();
  }
  
  private void showErrorDialog(String message)
  {
    // Any progress dialog is closed first, so the error is not left behind it.
    dismissProgressDialog();
    new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).setTitle(com.medial.mediallive.R.string.err_occurred).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(com.medial.mediallive.R.string.close_dialog, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    }).show();
  }
  
  private void showProgressDialog(String message)
  {
    // Only one progress dialog exists at a time, and it is indeterminate and not cancelable; a
    // call while one is up keeps the old message.
    if (this.progressDialog == null) {
      this.progressDialog = ProgressDialog.show(this, "", message, true, false);
    }
  }
  
  private void dismissProgressDialog()
  {
    if (this.progressDialog != null)
    {
      this.progressDialog.dismiss();
      // Clearing the field lets the next showProgressDialog create a new dialog.
      this.progressDialog = null;
    }
  }
  
  private void setButtonEnabled(ImageView button, boolean enabled)
  {
    button.setEnabled(enabled);
    // Disabled buttons are drawn at alpha 90 of 255, about 35% opaque.
    button.setImageAlpha(enabled ? 255 : 90);
  }
  
  private void setButtonImage(ImageView button, boolean enabled, int drawableId)
  {
    // Swaps the drawable, enables or dims the button, then refreshes the drawable state so that
    // selectors pick the matching image.
    button.setImageDrawable(this.themedContext.getResources().getDrawable(drawableId));
    setButtonEnabled(button, enabled);
    button.refreshDrawableState();
  }
  
  private void loadCameras()
  {
    // Runs once per activity; later resumes reuse the list.
    if (this.cameraList == null)
    {
      // Switching stays disabled while cameras are opened and is enabled only if two or more load.
      setButtonEnabled(this.switchCameraButton, false);
      
      this.cameraList = new ArrayList<CameraDevice>();
      int cameraCount = CameraDevice.getCameraCount();
      for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
        // A camera that throws is skipped and reported, and the loop goes on, so the list can be
        // shorter than the count.
        try
        {
          CameraDevice camera = new CameraDevice(cameraId);
          this.cameraList.add(camera);
        }
        catch (RuntimeException localRuntimeException)
        {
          showErrorDialog(localRuntimeException.getMessage());
        }
        catch (Exception localException)
        {
          showErrorDialog("Could not open " + (cameraCount > 1 ? "one of the device's cameras" : "the camera"));
        }
      }
      if (this.cameraList.size() > 1) {
        setButtonEnabled(this.switchCameraButton, true);
      } else if (this.cameraList.size() == 0) {
        this.settings.setVideoEnabled(Boolean.valueOf(false));
        showErrorDialog("A camera was not detected or could not be opened");
      }
    }
  }
  
  private void selectCamera(int cameraId)
  {
    // The camera id is used as the list index; loadCameras adds cameras in id order starting at 0.
    this.activeCamera = this.cameraList.get(cameraId);
    
    // The stored frame size index is resolved against this camera's sizes, and the camera's
    // closest supported size is the one opened.
    int frameSizeIndex = this.settings.getFrameSizeIndex();
    FrameSizeSelector selector = new FrameSizeSelector(this.activeCamera.getSupportedFrameSizes());
    com.lanteza.gocoder.FrameSize option = selector.select(frameSizeIndex);
    FrameSize frameSize = this.activeCamera.getClosestFrameSize(option.width, option.height);
    
    this.cameraView.setOrientationLocked(this.settings.isLockStreamRotation());
    this.cameraView.setDisplayOrientation(getResources().getConfiguration().orientation);
    if (this.cameraView.open(this.activeCamera, frameSize.getWidth(), frameSize.getHeight(), this.settings.getFrameRate().intValue()))
    {
      updateTorchButton();
      // The listener is removed around the save so that the camera id and frame size index written
      // here do not re-enter the change handler, which would reload settings and re-apply camera
      // state in the middle of a selection.
      this.preferences.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
      this.settings.setCameraId(this.activeCamera.getId());
      // option.index is saved, so settings hold the index the selector actually chose, which can
      // differ from the one read above.
      this.settings.setFrameSizeIndex(option.index);
      this.settings.savePreferences();
      this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
      // The text shows the bit rate of the preset just saved.
      updateBitrateText();
      // The connection and encoder configs are refreshed so that the next start follows the saved
      // selection.
      applyConnectionSettings(this.streamConfig.getConnectionConfig(), this.settings);
      applyStreamSettings(streamSession.getEncoderConfig(), this.settings);
      pushWearState();
    }
    else
    {
      showErrorDialog("An error occurred attempting to activate the " + this.activeCamera.toString() + " camera");
    }
  }
  
  public boolean canUseCameraFormat(FrameSize paramFrameSize, ArrayList<CameraDevice> paramArrayList)
  {
    boolean usable = false;
    // True only with two or more cameras and when the first inactive camera lists an equal frame
    // size; for example, streaming at a size the other camera lacks gives false.
    if (this.cameraList.size() >= 2)
    {
      CameraDevice camera = findInactiveCamera(paramArrayList);
      if ((camera != null) && (camera.getSupportedFrameSizes().indexOf(paramFrameSize) != -1)) {
        usable = true;
      }
    }
    return usable;
  }
  
  public CameraDevice getActiveCamera()
  {
    return this.activeCamera;
  }
  
  private void applyCameraState(boolean videoEnabled, boolean audioEnabled)
  {
    // Video on opens the stored camera only if none is active, so a repeated call keeps the
    // current camera; video off closes the camera and clears it.
    if (videoEnabled)
    {
      if (this.activeCamera == null) {
        selectCamera(this.settings.getCameraId().intValue());
      }
    }
    else
    {
      if (this.activeCamera != null) {
        this.cameraView.closeCamera();
      }
      this.activeCamera = null;
    }
    this.audioOnlyLayout.setVisibility(videoEnabled ? View.GONE : View.VISIBLE);
    
    this.cameraView.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
    this.cameraControlsLayout.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
    this.bitrateTimerLayout.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
    
    pushWearState();
  }
  
  public void setAppState(int state)
  {
    // Repeating the current state does nothing: no layout change, no tracker update and no watch
    // push.
    if (this.appState != state)
    {
      this.appState = state;
      switch (this.appState)
      {
      case 0: 
        showIdleUi();
        break;
      // State 2 has no case of its own, so the connecting layout stays until streaming starts.
      case 1: 
        showConnectingUi(this.restartFlag);
        break;
      case 3: 
        showStreamingUi(this.restartFlag);
        // restartFlag is cleared only after the streaming layout, so the connecting layout of the
        // same start sees it too.
        this.restartFlag = false;
        break;
      case 4: 
        showStoppingUi();
      }
      // The tracker is told of every change after the layout is updated.
      this.stateTracker.setState(this.appState);
      
      pushWearState();
    }
  }
  
  public int getAppState()
  {
    return this.appState;
  }
  
  final void refreshConfig(boolean resumed)
  {
    // resumed is kept in restartFlag for setAppState to pass on when the connecting and streaming
    // states arrive.
    this.restartFlag = resumed;
    updateDisplayOrientation();
    
    StreamMetadata metadata = this.streamConfig.getMetadata();
    // Each start stamps the metadata with the current date.
    metadata.put("broadcastDate", new Date());
    this.streamConfig.setMetadata(metadata);
    
    // The broadcaster is given the session's encoder config; its callbacks drive the rest of the
    // start, with onBroadcastConnected starting the session.
    broadcaster.start(streamSession.getEncoderConfig());
  }
  
  final void stopBroadcast()
  {
    // The broadcaster is disconnected in onStreamingStopped, not here.
    streamSession.stop();
  }
  
  private void onStreamError(int code, final String message)
  {
    // For codes 16, 17, 18, 48 and 49, a running session is stopped, or else a connected
    // broadcaster is disconnected. Any other code is logged as unrecognized and nothing is
    // stopped. Both paths show the message.
    switch (code)
    {
    case 16: 
    case 17: 
    case 18: 
    case 48: 
    case 49: 
      if (streamSession.isRunning()) {
        streamSession.stop();
      } else if (broadcaster.isConnected()) {
        broadcaster.disconnect();
      }
      // runOnUiThread lets this be reached from a non-UI thread, while the dialog is always built
      // on the UI thread.
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          MainActivity.this.showErrorDialog(message);
        }
      });
      break;
    default: 
      Analytics.logWarning(this.logTag, "Unrecognized error code received (" + code + ")");
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          MainActivity.this.showErrorDialog(message);
        }
      });
      break;
    }
  }
  
  @Override
  public void onBroadcastConnecting()
  {
    setAppState(1);
  }
  
  @Override
  public void onBroadcastConnected()
  {
    // The connection settings are saved only once a connection has succeeded.
    HostConfig.saveConfig(this, this.streamConfig.getConnectionConfig());
    
    // State 2 is set before the session starts, and the later onStreamingStarted moves it to 3.
    setAppState(2);
    streamSession.start(broadcaster.getOutput());
  }
  
  @Override
  public void onBroadcastStopping()
  {
    setAppState(4);
  }
  
  @Override
  public void onBroadcastStopped()
  {
    setAppState(0);
  }
  
  @Override
  public void onBroadcastError(int code, String message)
  {
    onStreamError(code, message);
  }
  
  @Override
  public void onStreamingStarted()
  {
    setAppState(3);
  }
  
  @Override
  public void onStreamingStopped()
  {
    // Ending the session is what disconnects the broadcaster, so a stop from any path, including
    // errors, low memory and onPause, also closes the connection.
    broadcaster.disconnect();
  }
  
  @Override
  public void onStreamingError(int code, String message)
  {
    onStreamError(code, message);
  }
  
  private void applyConnectionSettings(ConnectionConfig connectionConfig, StreamSettings streamSettings)
  {
    connectionConfig.setHost(streamSettings.getHost());
    connectionConfig.setPort(streamSettings.getPort().intValue());
    connectionConfig.setApplicationName(streamSettings.getApplication());
    connectionConfig.setStreamName(streamSettings.getStreamName());
    connectionConfig.setTransport(streamSettings.getTransport());
    connectionConfig.setUsername(streamSettings.getUserName());
    connectionConfig.setPassword(streamSettings.getPassword());
    // Extra connection parameters come from a string resource, not from user settings; a blank
    // resource leaves the config's earlier parameters in place.
    String connectionParameters = getResources().getString(com.medial.mediallive.R.string.pref_connection_params);
    if ((connectionParameters != null) && (connectionParameters.trim().length() > 0)) {
      connectionConfig.setConnectionParameters(connectionParameters);
    }
  }
  
  private void applyStreamSettings(StreamEncoderConfig encoderConfig, StreamSettings streamSettings)
  {
    // Copies the frame size, frame rate, key frame interval, bit rates, audio format and the video
    // and audio enabled flags from settings.
    encoderConfig.setVideoWidth(streamSettings.getFrameSize().width);
    encoderConfig.setVideoHeight(streamSettings.getFrameSize().height);
    encoderConfig.setFrameRate(streamSettings.getFrameRate().intValue());
    encoderConfig.setKeyFrameInterval(streamSettings.getKeyFrameInterval().intValue());
    encoderConfig.setVideoBitrate(streamSettings.getVideoBitRate().intValue());
    encoderConfig.setAudioSampleRate(streamSettings.getAudioSampleRate().intValue());
    encoderConfig.setAudioChannels(streamSettings.getAudioChannels().intValue());
    encoderConfig.setAudioBitrate(streamSettings.getAudioBitRate().intValue());
    encoderConfig.setVideoEnabled(streamSettings.isVideoEnabled().booleanValue());
    encoderConfig.setAudioEnabled(streamSettings.isAudioEnabled().booleanValue());
  }
  
  /**
   * Synchronized on the activity together with sendWearUpdate and pushWearState.
   */
  public synchronized WearAppInfo buildWearAppInfo()
  {
    WearAppInfo localWearAppInfo = null;
    // Returns null when there is no wear connection.
    if (this.wearService != null)
    {
      localWearAppInfo = new WearAppInfo(this.wearService.getConnectedNode());
      localWearAppInfo.setAppState(this.appState);
      localWearAppInfo.setBroadcasting(this.appState == 3);
      localWearAppInfo.setVideoEnabled(this.settings.isVideoEnabled().booleanValue());
      localWearAppInfo.setAudioEnabled(this.settings.isAudioEnabled().booleanValue());
      localWearAppInfo.setMuted(this.muted);
      
      DisplayMetrics localDisplayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
      localWearAppInfo.setDisplaySize(localDisplayMetrics);
      
      // Torch and camera switch start as false and are set from the active camera only when one
      // exists; the torch is reported on only if the camera has one.
      localWearAppInfo.setHasTorch(false);
      localWearAppInfo.setTorchOn(false);
      localWearAppInfo.setCanSwitchCamera(false);
      if (this.activeCamera != null)
      {
        localWearAppInfo.setHasTorch(this.activeCamera.hasTorch());
        localWearAppInfo.setTorchOn(this.activeCamera.hasTorch() ? this.activeCamera.isTorchOn() : false);
        // Switching is offered with two or more cameras: freely when not streaming, and while
        // streaming only if the other camera shares the current frame size.
        if (this.cameraList.size() > 1) {
          if (this.appState == 3) {
            localWearAppInfo.setCanSwitchCamera(canUseCameraFormat(this.activeCamera.getFrameSize(), this.cameraList));
          } else {
            localWearAppInfo.setCanSwitchCamera(true);
          }
        }
      }
    }
    return localWearAppInfo;
  }
  
  public synchronized void sendWearUpdate(boolean urgent)
  {
    // Nothing is sent until a watch node is connected; buildWearAppInfo is never null on this
    // path.
    if ((this.wearService != null) && (this.wearService.getConnectedNode() != null))
    {
      WearAppInfo localWearAppInfo = buildWearAppInfo();
      this.wearService.sendAppInfo(localWearAppInfo, urgent);
    }
  }
  
  public synchronized void pushWearState()
  {
    // Every push is sent as urgent.
    sendWearUpdate(true);
  }
  
  @Override
  public void onWearMessage(int type, Object payload)
  {
    WearAppInfo localWearAppInfo;
    switch (type)
    {
    // Type 4 carries the watch's wanted state as WearAppInfo; each part is applied only where it
    // differs from the phone's.
    case 4: 
      if (payload != null)
      {
        localWearAppInfo = (WearAppInfo)payload;
        // Mute follows the watch only while streaming with audio on; passing false skips pushing
        // the change back.
        if ((getAppState() == 3) && (this.settings.isAudioEnabled().booleanValue()) && (localWearAppInfo.isMuted() != this.muted)) {
          onToggleMute(false);
        }
        // The torch follows the watch when the active camera has one.
        if ((this.activeCamera != null) && (this.activeCamera.hasTorch()) && (this.activeCamera.isTorchOn() != localWearAppInfo.isTorchOn())) {
          onToggleTorch(false);
        }
        // The watch broadcasting while idle starts a stream, and the watch not broadcasting while
        // streaming stops it; other states ignore it. These toggles still pass isClickAllowed, so
        // a message within a second of a click is dropped.
        if (((getAppState() == 0) && (localWearAppInfo.isBroadcasting())) || ((getAppState() == 3) && (!localWearAppInfo.isBroadcasting()))) {
          onToggleStream();
        }
      }
      break;
    case 5: 
      // Type 5 switches camera under the same rules buildWearAppInfo reports, then pushes state so
      // the watch sees the result even when no switch happened.
      if ((this.activeCamera != null) && (this.cameraList.size() > 1))
      {
        if ((getAppState() == 0) || ((getAppState() == 3) && (canUseCameraFormat(this.activeCamera.getFrameSize(), this.cameraList)))) {
          onSwitchCamera();
        }
        pushWearState();
      }
      break;
    case 7: 
      // Type 7 carries the watch display size as JSON; preview frames captured at that size are
      // forwarded to the watch while a wear connection exists.
      WearAppInfo.DisplaySize localDisplaySize = WearAppInfo.DisplaySize.fromJSON((String)payload);
      this.cameraView.startFrameCapture(localDisplaySize.getWidth(), localDisplaySize.getHeight(), 4, true, new CameraView.FrameListener()
      {
        @Override
        public void onFrame(byte[] paramArrayOfByte)
        {
          if (MainActivity.this.wearService != null) {
            MainActivity.this.wearService.sendFrame(paramArrayOfByte);
          }
        }
      });
      break;
    }
  }
}
