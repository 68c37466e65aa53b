/*
 * Shows the rear camera preview full screen and lets the user zoom, toggle the torch, tap to
 * focus, freeze a frame, and trigger these actions by voice. startCamera opens the camera, picks a
 * preview size that matches the screen shape, and installs a CameraPreview surface with a
 * FocusOverlay on top; the surface callbacks then configure and start the camera. A capture is a
 * flag that the next preview frame consumes, turning that frame into a rotated bitmap shown by the
 * result view. Voice control binds a separate service and exchanges Messenger messages with it,
 * and the speechPaused flag decides whether its commands and status codes take effect. The service
 * is closed on pause or stop, and the camera is rebuilt shortly after each resume.
 */
package com.brivilin.magnifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Most camera state lives in activity fields that the inner CameraPreview, FocusOverlay and
 * callbacks read and write directly. As a result, the preview's release path can set the camera
 * field to null and startCamera can open it again.
 */
public class ActivityMagicViewer extends Activity {

    /**
     * Assigned before setupWindow runs, because setupWindow reads the screen size through it; the
     * orientation tracker also uses it.
     */
    private Context appContext;
    private Activity activity;

    private View decorView;
    /**
     * Fullscreen flag, plus immersive-sticky from API 19, OR-ed onto the decor view's current
     * visibility. Built once in setupWindow and applied in onWindowFocusChanged.
     */
    private int systemUiFlags;

    // 카메라에 전달할 Preview 사이즈
    private Point previewSize = new Point();

    // surface 관련 객체
    private Camera camera = null;
    /**
     * Replaced on every startCamera call, after the old instance's focus task is told to stop. It
     * is null until the first startCamera, which is why onPause and finishWithResult check it
     * before use.
     */
    private CameraPreview cameraPreview = null;
    /**
     * Screen size in pixels, taken in setupWindow. selectPreviewRatio compares its width/height
     * against each preview shape, and startCamera uses the width as the preview frame width.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * True while an autofocus run is in progress. doFocus, requestAutoFocus and the autofocus
     * callback write it; FocusTask's loop and FocusOverlay.onDraw read it, and the overlay
     * outlines the focus area only while it is true.
     */
    private volatile boolean focusing = false;

    /**
     * Set by the capture button or the voice command, and consumed by the next preview frame in
     * onFrame, which clears it after converting that frame. startCamera clears it so a request
     * made before a restart does not fire on the new preview.
     */
    private volatile boolean captureRequested = false;
    /**
     * True while the result view shows a frozen frame. onFrame ignores every frame until
     * hideTakeResult clears it, the back key goes to the result view instead of finishing, and the
     * focus task leaves the bitmap alone when it ends.
     */
    private volatile boolean captured = false;

    // Services
    private boolean serviceBound = false;
    /**
     * Set when the speech service connects and cleared on an unexpected disconnect. sendControl
     * and sendBundle do nothing while it is null, so messages sent before the connection completes
     * are dropped.
     */
    private Messenger serviceMessenger = null;
    /**
     * Passed as replyTo with the connect and close messages, so replies from the service reach
     * SpeechHandler, which was created on the main thread together with the activity.
     */
    private final Messenger replyMessenger = new Messenger(new SpeechHandler());

    /**
     * Last orientation value the tracker reported, stored by rotateViews.
     */
    private int orientation;
    private OrientationTracker tracker;

    // saved path
    private String savePath;

    /**
     * Gate for voice input: while true, recognized commands are ignored and status codes from the
     * service change nothing. It is set on pause, capture and finish, and cleared on resume, on
     * return from another activity, when the result view is dismissed and when listening starts.
     */
    private boolean speechPaused;
    private RelativeLayout speechView;
    /**
     * Zoom position on the seek bar's 0..100 scale. onCreate loads it from settings, setZoomValue
     * saves it, and setInitParameters turns it into a camera zoom index. The -1 start value is
     * replaced in onCreate before any use.
     */
    private int zoomPos = -1;

    /**
     * Tracks whether the torch is lit, so setFlash(true) can flip it; startCamera resets it to off
     * together with the button icon.
     */
    private boolean flashOn = false;
    /**
     * Read from the package manager's flash feature in startCamera. When it is false, the flash
     * button is hidden and setFlash only shows a toast.
     */
    private boolean flashSupported;

    /**
     * Toolbar button 0 leaves the screen, 1 toggles speech and 2 opens settings; the same indices
     * are used for images, padding, enabling and rotation.
     */
    private ViewBarTool toolBar;
    private ViewBtnCircle speechButton;
    private ViewBtnCircle captureButton;
    private ViewBtnCircle flashButton;
    private ViewTakeResult takeResultView;
    private FocusOverlay focusView;

    /**
     * Focus mode chosen by CameraPreview.setFocusMode. Null means no usable mode, which turns off
     * autofocus requests, the default focus area and tap-to-focus. requestFocus(false) puts the
     * camera back into this mode after a focus run.
     */
    String focusMode = null;
    /**
     * Single path for zoom changes: the user's drag and zoomStep both move this bar, and its
     * listener applies the value through setZoomValue.
     */
    private SeekBar zoomSeekBar;

    /**
     * With openOnly set, opens speech only when audio permission is already held, as after the
     * grant in onRequestPermissionsResult or when surfaceChanged starts speech from the stored
     * preference. Otherwise it toggles based on the speech view's visibility, which follows the
     * status codes the service sends: a visible view closes the service, a hidden one opens it.
     */
    private void toggleSpeech(boolean openOnly) {
        logMessage("changeSpeech():flag=" + openOnly);

        if (openOnly) {
            // open
            if (PermissionUtil.checkPermissions(ActivityMagicViewer.this, PermissionUtil.AUDIO_PERMISSIONS)) {
                openSpeechService();
            }
        } else {
            // toggle: close when shown, open otherwise
            if (speechView.getVisibility() == View.VISIBLE) {
                closeService();
                toolBar.setButtonImage(1, R.drawable.icw_action_mic);
            } else {
                // 중지 상태일 때....
                openSpeechService();
            }
        }
    }

    /**
     * With start false, puts back the focus mode that setFocusMode recorded; the autofocus
     * callback calls this when a run ends. With start true, it shows a toast and, when the current
     * mode is not auto, switches to auto or else macro, writes the parameters and asks the preview
     * for an autofocus run. If neither mode is listed, the parameters are written back unchanged.
     */
    private void requestFocus(boolean start) {

        logMessage("requestFocus:: flag=" + start);
        Camera.Parameters params;

        if (camera == null) {
            return;
        }
        params = camera.getParameters();
        if (params == null) {
            return;
        }

        if (!start) {
            // Focus Mode 원상 복귀함.
            params.setFocusMode(focusMode);
            camera.setParameters(params);
            return;
        }

        ToastUtil.showToast(activity,"Focusing...",0,0);

        String defMode = params.getFocusMode();
        if (defMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
            //이미 정해져 있음. 다른 모드 체크 불필요
        }
        else {
            List<String> modeList = params.getSupportedFocusModes();
            if (modeList != null) {
                boolean result = modeList.contains(Camera.Parameters.FOCUS_MODE_AUTO);

                if (result == false) {
                    result = modeList.contains(Camera.Parameters.FOCUS_MODE_MACRO);
                    if (result) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    }
                } else {
                    // 설정함
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            camera.setParameters(params);
            cameraPreview.requestAutoFocus(autoFocusCallback);
        }
    }

    /**
     * Request code 4001 is the one onActivityResult matches to recompute the focus mode when
     * settings close.
     */
    private void openConfig() {
        Intent intent = new Intent(activity, ActivityConfig.class);
        startActivityForResult(intent, 4001);
    }

    /**
     * Handles one recognized word between control codes 102 and 101 sent to the service; 101 is
     * also what startListening sends. Commands are dropped while speechPaused is set. The five
     * known words map to the torch toggle, a capture request, one zoom step in, one zoom step out,
     * and finishing with a result; any other word shows a retry toast.
     */
    private void doSpeechCommand(String command) {

        sendControl(102);

        if (!speechPaused && command != null) {
            logMessage("SPEECH::doSpeechCommandControl() cmd=" + command);

            switch (command) {
                case "조명":
                    setFlash(true);
                    break;
                case "저장":
                    // Only raises the flag; the actual capture happens on the next preview frame
                    // in onFrame.
                    captureRequested = true;
                    break;
                case "줌인":
                    zoomStep(true);
                    break;
                case "줌아웃":
                    zoomStep(false);
                    break;
                case "종료":
                    finishWithResult();
                    break;
                default:
                    //재시도
                    ToastUtil.showToast(activity, DisplayConfig.getString(activity,R.string.mesg_speech_retry), 0, 0);
                    break;
            }
        }
        sendControl(101);
    }

    /**
     * Can be called repeatedly: message 502 (with replyTo) and the unbind happen only while
     * serviceBound is true, and the flag is cleared afterwards. If sending fails, the
     * RemoteException is logged and unbinding still proceeds. The speech view is hidden in every
     * case.
     */
    public void closeService() {

        logMessage("doCloseService()........");
        if (serviceBound) {
            if (serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 502);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    logMessage("RemoteException::" + e);
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        speechView.setVisibility(View.GONE);
    }

    /**
     * serviceBound takes bindService's return value at once, before onServiceConnected, so
     * closeService can unbind even if the connection never completed. The mic toolbar button stays
     * disabled until startListening re-enables it 100 ms later on the main looper.
     */
    public void openSpeechService() {

        boolean res;
        // Returns false when permission still has to be asked. The answer arrives in
        // onRequestPermissionsResult with code 1800, which calls toggleSpeech(true) again.
        res = PermissionUtil.requestPermissions(ActivityMagicViewer.this,
                1800, PermissionUtil.AUDIO_PERMISSIONS);
        if (res == false) {
            return;
        }
        speechButton.setItemBackground(R.drawable.shape_circle_white);
        toolBar.setButtonEnabled(1, false);
        Intent intent = new Intent(activity, ServiceSpeechCommand.class);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> ActivityMagicViewer.this.startListening(), 100);
    }

    /**
     * Insets the rectangle equally on all sides by ratio times the longer side. Example: 1080x1920
     * with ratio 0.06 gives offset 115 (1920*0.06 = 115.2, truncated), so the rect is
     * 115,115,965,1805.
     */
    public void computeRect(Rect rect, int dev_width, int dev_height, float ratio) {
        int offset = (int) (Math.max(dev_width, dev_height) * ratio);
        rect.left = offset;
        rect.top = offset;
        rect.right = dev_width - offset;
        rect.bottom = dev_height - offset;
    }

    /**
     * Every close, including finishWithResult and the denied camera permission path, plays the
     * slide-back animation, the reverse of the slide-in set in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Each entry is a two-element array logged as min then max; a null list logs nothing.
     */
    public void logFpsRanges(String title, List<int[]> ranges) {
        if (ranges == null) {
            return;
        }
        int n = ranges.size();

        logMessage("[" + title + "]" + n);

        int[] range;
        for (int i = 0; i < n; i++) {
            range = ranges.get(i);
            logMessage("Item [" + i + "]: Min:" + range[0] + " Max:" + range[1]);
        }
    }

    /**
     * Any returning activity clears speechPaused, so voice commands work again. For the settings
     * screen (4001) the focus mode is recomputed, since setFocusMode reads a stored preference and
     * picks the mode afresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logMessage("onActivityResult:: resultCode=" + resultCode + " requestCode=" + requestCode);
        speechPaused = false;
        switch (requestCode) {
            case 4001:
                // 설정창으로부터 복귀임.
                cameraPreview.setFocusMode();
                break;
        }
    }

    /**
     * Builds the views only. The camera is not opened here but from onResume, through the delayed
     * restartIfAlive. appContext and the activity reference are set first because setupWindow and
     * the helpers below use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        appContext = getApplicationContext();
        activity = this;
        camera = null;
        cameraPreview = null;
        orientation = 0;
        DisplayConfig.init(this,true);
        setupWindow();

        StoragePaths path = new StoragePaths(activity);
        String root = path.resolvePath("");

        // The result view is given this path, and the caller receives it as SAVE_PATH in
        // finishWithResult; the directory is created just below.
        savePath  = root + "/cap.jpg.tmp";

        BitmapUtil.makeDirs(root);

        setContentView(R.layout.activity_magic_viewer);

        speechView = findViewById(R.id.speechView);
        speechView.setVisibility(View.GONE);

        // --------------------------------------------------
        toolBar = findViewById(R.id.toolBar);
        // Alpha is zero, so the toolbar lies over the preview without a visible background.
        toolBar.setRootColor(0x00FFFFFF);
        toolBar.setButtonImage(0, R.drawable.ic_title_cancel);// left back
        toolBar.setButtonImage(1, R.drawable.icw_action_micoff);// mic
        toolBar.setButtonImage(2, R.drawable.icw_action_settings);// menu...
        toolBar.setButtonPadding(0, 5);
        toolBar.setButtonPadding(1, 5);
        toolBar.setButtonPadding(2, 5);
        toolBar.setTitleTextSize(DisplayConfig.textMaxSize);
        toolBar.setSubTextSize(DisplayConfig.textMinSize);

        String title = DisplayConfig.getString(activity,R.string.app_name);

        toolBar.setTitle(title, Gravity.START);
        toolBar.setBottomLineVisible(false);

        // Back and settings are posted 50 ms later on the main looper instead of running inside
        // the click callback; the mic button toggles directly.
        toolBar.setOnNotify(new ViewBarTool.ButtonListener() {
            private void exitWithResult() {
                finishWithResult();
            }

            private void openSettings() {
                openConfig();
            }

            @Override
            public void onButtonClick(View v, int index) {
                Handler handler;
                switch (index) {
                    case 0:
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> exitWithResult(), 50);
                        break;
                    case 1:
                        toggleSpeech(false);
                        break;
                    case 2:
                        handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> openSettings(), 50);
                        break;
                }
            }

            @Override
            public void onButtonLongClick(View v, int index) {

            }
        });

        takeResultView = findViewById(R.id.takeResult);
        takeResultView.setSource(this, savePath);
        takeResultView.setBgColor(Color.BLACK);
        takeResultView.setVisibility(View.GONE);
        // Dismissing the result view calls hideTakeResult, which lets frames be captured again.
        takeResultView.setOnNotifyViewTakeResult(index -> hideTakeResult(index));

        speechButton = findViewById(R.id.speech);
        speechButton.setItemSize(60);
        speechButton.setIconMargin(3);
        speechButton.setIconPadding(10);
        speechButton.setItem(0, R.drawable.icb_action_mic, null);
        speechButton.setIconBackground(R.drawable.shape_circle_white);
        speechButton.setItemBackground(R.drawable.shape_circle_white);
        speechButton.setOnNotifyViewBtnCircle((v, index, key, checked) -> onSpeechNotify(v, index, key, checked));

        captureButton = findViewById(R.id.btnCapture);
        captureButton.setItemSize(52);
        captureButton.setIconMargin(3);
        captureButton.setIconPadding(10);
        captureButton.setItem(0, R.drawable.icb_action_camera, null);
        captureButton.setIconBackground(R.drawable.shape_circle_white);
        captureButton.setOnNotifyViewBtnCircle((v, index, key, checked) -> onCaptureClick(v, index, key, checked));

        flashButton = findViewById(R.id.btnFlash);
        flashButton.setItemSize(52);
        flashButton.setIconMargin(3);
        flashButton.setIconPadding(10);
        flashButton.setItem(0, R.drawable.icy_action_flash, null);
        flashButton.setIconBackground(R.drawable.shape_circle_white);
        flashButton.setOnNotifyViewBtnCircle((v, index, key, checked) -> onFlashClick(v, index, key, checked));

        SysConfig sysConfig = new SysConfig(activity);
        //0~100까지 정수값이 전달되어야함.
        zoomPos = (int) sysConfig.getConf("<ZOOM_POS>", 50L);

        zoomSeekBar = findViewById(R.id.seekBar1);
        // The listener is attached after this call, so setting the initial position does not
        // trigger setZoomValue. The saved zoom is applied later in setInitParameters.
        zoomSeekBar.setProgress(zoomPos);

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for setProgress calls from zoomStep alike, since
                // fromUser is not checked.
                setZoomValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The tracker keeps listening for the activity's lifetime and is stopped only in
        // onDestroy; each report rotates the icons through rotateViews.
        tracker = new OrientationTracker(appContext);
        tracker.setListening(true);
        tracker.setListener((orientation, i) -> rotateViews(orientation,i));
    }

    /**
     * Returns true for every key, so no key reaches the default handling. Back goes through
     * handleBack, which closes the result view when a frame is shown and otherwise finishes with a
     * result; handleBack's false return is inverted into the true result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode != KeyEvent.KEYCODE_BACK || !handleBack();
    }

    private boolean handleBack() {
        if (captured) {
            takeResultView.notifyCompleted();
        }
        else {
            finishWithResult();
        }
        return false;
    }

    /**
     * Once setupWindow has stored decorView, the super call is skipped and only focus gains do
     * anything; losing focus changes nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        //하단 Navigation Bar 를 Swipe 해도 지속적으로 감춰지게 하기 위해서....
        if (decorView != null) {
            if (hasFocus) {
                decorView.setSystemUiVisibility(systemUiFlags);
            }
        } else {
            super.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Stops orientation updates, so the tracker no longer calls rotateViews on a destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        tracker.setListening(false);
        logMessage( "onDestroy");
    }

    /**
     * Marks speech as paused before closing the service, so any command or status message still
     * arriving is ignored, and stops the focus task's loop. The camera itself is released by
     * surfaceDestroyed when the preview surface goes away.
     */
    @Override
    protected void onPause() {
        overridePendingTransition(0,0);
        super.onPause();
        speechPaused = true;
        closeService();

        if (cameraPreview != null) {
            cameraPreview.stopTask();
        }
        logMessage( "onPause");
    }

    /**
     * The posted restartIfAlive checks for finishing and destroyed state because it can run after
     * finish() was requested.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logMessage( "onResume");
        // 10 밀리초 후에 카메라를 재개 시킴.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> ActivityMagicViewer.this.restartIfAlive(), 10);
        speechPaused = false;
    }

    /**
     * Closes the service again; when onPause has already unbound it, closeService only hides the
     * speech view.
     */
    @Override
    protected void onStop() {
        closeService();
        super.onStop();
        logMessage( "onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();
        logMessage("onStart");
    }

    /**
     * A recreated instance with saved state closes itself at once instead of rebuilding camera and
     * speech state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finish();
    }

    /**
     * Code 1800 is the audio request from openSpeechService and 1500 the camera request from
     * startCamera. A denied camera permission ends the screen, while a denied microphone
     * permission only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        logMessage("onRequestPermissionsResult::");

        switch (requestCode) {
            case 1800:
                if (PermissionUtil.isAllGranted(grantResults)) {
                    // 권한이 있는 경우
                    toggleSpeech(true);
                } else {
                    // 권한이 없는 경우
                    ToastUtil.showToast(ActivityMagicViewer.this, DisplayConfig.getString(activity,R.string.mesg_deny_permission), 0, 0);
                }
                break;
            case 1500:
                if (PermissionUtil.isAllGranted(grantResults)) {
                    // 권한이 있는 경우
                    startCamera();
                } else {
                    // 권한이 없는 경우
                    ToastUtil.showToast(ActivityMagicViewer.this, DisplayConfig.getString(activity,R.string.mesg_deny_permission), 0, 0);
                    finish();
                }
                break;
        }
    }

    // 화면 상태 갱신....
    private void restartIfAlive() {
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        // Each resume rebuilds the preview through startCamera and may then offer the store rating
        // dialog.
        startCamera();
        requestStoreGrade();
    }

    /**
     * Called from onFrame with the converted frame. Turns the torch off, closes voice control, and
     * sets captured and speechPaused, which together stop frame processing and voice commands
     * until hideTakeResult runs; hideTakeResult does not reopen the speech service.
     */
    private void showCapturedBitmap(Bitmap bm) {

        if (flashSupported) {
            setFlash(false);
        }

        closeService();

        captured = true;
        speechPaused = true;

        takeResultView.showBitmap(bm);
        takeResultView.setVisibility(View.VISIBLE);
    }

    //snapshot
    private void onCaptureClick(View v, int index, String key, boolean checked) {
        // Only raises the flag; onFrame turns the next preview frame into the capture.
        captureRequested = true;
    }

    private void onFlashClick(View v, int index, String key, boolean checked) {
        setFlash(true);
    }

    private void onSpeechNotify(View v, int index, String key, boolean checked) {
        toggleSpeech(false);
    }

    private void logMessage(String describe) {
        Log.d("ActivityMagicViewer", describe);
    }

    /**
     * Orientation value 4 rotates the three round buttons and toolbar buttons 1 and 2 by 90
     * degrees; any other value sets them back to 0. The back button at index 0 is never rotated.
     */
    private void rotateViews(int orientation, int sensorAngle) {
        this.orientation = orientation;

        int angle = 0;

        if (orientation == 4) {
            angle = 90;
        }
        captureButton.setIconRotation(angle);
        speechButton.setIconRotation(angle);
        flashButton.setIconRotation(angle);

        toolBar.setButtonRotation(1, angle);
        toolBar.setButtonRotation(2, angle);
    }

    /**
     * Code 1 is treated as agreement: the rating is marked confirmed with the current time, and
     * the store app is opened with a market URI, falling back to the store's web page when no app
     * handles that URI. Any other code records the check time, so requestStoreGrade waits at least
     * a week before asking again.
     */
    private void handleGradeResult(SysConfig config, int code, String str) {
        if (code == 1) {
            String pkgName = activity.getPackageName();
            try {
                // Executed when Market is available !//
                config.setConf("GRADE_CONFIRM", 1);
                config.setConf("GRADE_DATE", DateUtil.now());

                Uri uri = Uri.parse("market://details?id=" + pkgName);
                Intent market = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(market);
            } catch (ActivityNotFoundException e) {
                // Executed when Market is NOT available on the device //
                config.setConf("GRADE_CONFIRM", 1);
                config.setConf("GRADE_DATE", DateUtil.now());

                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        } else {
            config.setConf("GRADE_CONFIRM", 0);
            config.setConf("GRADE_CHECK_DATE", DateUtil.now());
            ToastUtil.showToast(activity,"더 사용해 보시고 평가해 주세요...", 0, 0);
        }
    }

    /**
     * Asks for a store rating only when GRADE_CONFIRM is not 1, RUN_COUNT is at least 25, and
     * either no check time is stored or at least 7 days have passed since it. Example: a count of
     * 30 with a check 3 days ago returns early; the same count with a check 8 days ago, or with
     * none, shows the dialog.
     */
    private void requestStoreGrade() {

        logMessage("requestStoreGrade()");
        SysConfig config = new SysConfig(activity);

        long confirm = config.getConf("GRADE_CONFIRM", 0);

        logMessage("requestStoreGrade()::confirm=" + confirm);
        if (confirm == 1) {
            // 평가함.
            logMessage("requestStoreGrade()::평가일자:" + DateUtil.formatDateTime(config.getConf("GRADE_DATE", -1)));
            return;
        }

        long count = config.getConf("RUN_COUNT", 0);
        logMessage("requestStoreGrade()::count=" + count);

        int maxCount = 25;
        if (count < maxCount) {
            return;
        }

        long last = config.getConf("GRADE_CHECK_DATE", -1);
        String sd1 = DateUtil.formatDateTime(last);

        int since = DateUtil.dayDiff(last);
        boolean yet = true;
        if (last > 0) {
            // 일주일이 경과하면 물어봄.
            if (since < 7) {
                yet = false;
            }
        }
        logMessage("requestStoreGrade()::최근 검사일:" + sd1 + " [" + since + "]일 경과됨.");
        if (!yet) {
            return;
        }
        // 요청함.

        MessageDialog dlg;
        dlg = new MessageDialog(this);
        dlg.setTexts("나중에...", "리뷰남기기", "");
        dlg.setGravityMode(0);
        dlg.show(100, "알림창"
                , "앱 스토어에 별점 리뷰를 남겨주세요.\n더 좋은 서비스를 위해 노력하겠습니다."
                , "지금 평가 리뷰를 작성할까요 ?");
        // The listener is attached after show(); the answer goes to handleGradeResult together
        // with the same config object.
        dlg.setListener((code, str) -> handleGradeResult(config, code, str));
    }

    private void hideTakeResult(int id) {
        takeResultView.setVisibility(View.GONE);
        captured = false;
        //화면정지 해제....
        speechPaused = false;
    }

    // 최종 결과값 반환....
    private void finishWithResult() {
        // Pauses speech and closes the service before finishing, so no late voice command acts on
        // a closing screen. The result is RESULT_OK with AUTO_CAPTURE false and the temporary
        // capture path, including when reached from a camera error in startCamera or
        // surfaceChanged.
        speechPaused = true;
        closeService();

        if (cameraPreview != null) {
            cameraPreview.stopTask();
        }

        Intent intent = new Intent();

        intent.putExtra("AUTO_CAPTURE",false);
        // 결과값에 현재 파일 경로 설정
        intent.putExtra("SAVE_PATH", savePath);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the system UI flags but does not apply them; they take effect on the first window
     * focus gain in onWindowFocusChanged. The window flags hide the status bar and keep the screen
     * on while this window is visible.
     */
    private void setupWindow() {
        decorView = getWindow().getDecorView();

        // 스테이터스바를 감춤.
        systemUiFlags = decorView.getSystemUiVisibility();
        systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Immersive sticky mode exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 디바이스의 Width, Height 를 알아냄.....
        Point size = ScreenUtil.getScreenSize(appContext);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Camera.open throws a RuntimeException when the rear camera is busy or absent. That becomes a
     * false return with a null camera, so startCamera can show a message and finish.
     */
    private boolean openCamera() {
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
            return false;
        }
    }


    /**
     * Runs 100 ms after binding. If the connection has not completed by then, sendControl drops
     * the 101 message because serviceMessenger is still null, but the mic button is re-enabled
     * anyway.
     */
    private void startListening() {
        speechPaused = false;
        sendControl(101);
        toolBar.setButtonImage(1, R.drawable.icw_action_micoff);
        toolBar.setButtonEnabled(1, true);
    }

    //Recogniton...
    @SuppressLint("HandlerLeak")
    private class SpeechHandler extends Handler {
        /**
         * 503 carries a recognized word under the data key and acts only when arg1 is 1, hiding
         * the speech view before the command runs. 505 passes arg1 to showStatus, 507 is accepted
         * and ignored, and anything else goes to the default Handler.
         */
        @Override
        public void handleMessage(Message msg) {

            logMessage("SPEECH::handleMessage:msg.what=" + msg.what + ", value=" + msg.arg1);
            switch (msg.what) {
                case 503:

                    String command = msg.getData().getString("<DATA_TAG>");
                    if (msg.arg1 == 1) {
                        speechView.setVisibility(View.GONE);
                        doSpeechCommand(command);
                    }
                    break;
                case 505:
                    showStatus(msg.arg1);
                    break;
                case 507:
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Ignored unless the service is bound and speech is not paused. Code -2 closes the service, -1
     * hides the speech view, and 0 and 999 show it. Code 1 turns the mic button red, while -1, 0
     * and 2 set it white; any other value changes nothing.
     */
    private void showStatus(int code) {

        logMessage("SPEECH::showStatus() std = " + code);

        if (!serviceBound) {
            return;
        }
        if (speechPaused) {
            return;
        }

        switch (code) {
            case -2:
                closeService();
                break;
            case -1:
                speechView.setVisibility(View.GONE);
                speechButton.setItemBackground(R.drawable.shape_circle_white);
                break;
            case 0:
                speechView.setVisibility(View.VISIBLE);
                speechButton.setItemBackground(R.drawable.shape_circle_white);
                break;
            case 1:
                speechButton.setItemBackground(R.drawable.shape_circle_red);
                break;
            case 2:
                speechButton.setItemBackground(R.drawable.shape_circle_white);
                break;
            case 999:
                speechView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Resets capture and torch state, checks camera permission (a pending request returns here and
     * onRequestPermissionsResult calls back), opens the rear camera if none is held, replaces the
     * old preview, then sizes the preview frame. Opening here, before any surface exists, lets
     * selectPreviewRatio and selectPreviewSize read supported sizes; openAndPreview later reuses
     * this camera. Any failure shows a toast and finishes with a result.
     */
    private void startCamera() {

        captureRequested = false;

        flashOn = false;
        flashButton.setIconResource(R.drawable.icy_action_flash);

        // 권한이 있는지 다시한번 체크....
        boolean res = PermissionUtil.requestPermissions(ActivityMagicViewer.this,
                1500, PermissionUtil.CAMERA_PERMISSIONS);
        if (res == false) {
            return;
        }

        if (camera == null) {
            if (!openCamera()) {
                ToastUtil.showToast(activity, DisplayConfig.getString(activity,R.string.mesg_device_camera), -1, 60);
                finishWithResult();
                return;
            }
        }

        // The old preview's focus task is stopped before the reference is replaced; its surface is
        // dropped by removeAllViews below.
        if (cameraPreview != null) {
            cameraPreview.stopTask();
        }

        cameraPreview = new CameraPreview(activity);

        this.flashSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!flashSupported) {
            flashButton.setVisibility(View.INVISIBLE);
        }
        logMessage("Flash Support is =" + flashSupported);

        logMessage("FRAME m_dev_width=" + screenWidth + " Height=" + screenHeight);

        // Camera 에 전달할 프리뷰 SetSize.
        float ratioPrev = selectPreviewRatio();

        if (ratioPrev == 0) {
            ToastUtil.showToast(this, DisplayConfig.getString(activity,R.string.mesg_device_camera2), -1, 60);
            finishWithResult();
            return;
        }
        previewSize = selectPreviewSize(ratioPrev);
        if (previewSize == null) {
            ToastUtil.showToast(this, DisplayConfig.getString(activity,R.string.mesg_device_camera2), -1, 60);
            finishWithResult();
            return;
        }

        // 디바이스화면 Width 값에 맞추고 Preview Size에 맞게 산출함.
        float ratio = previewSize.y / (float) previewSize.x;
        int width = screenWidth;
        int height = (int) (width / ratio);
        logMessage("FRAME Width=" + width + " Height=" + height + " Ratio=" + ratio + ", ZOOM=" + (float)previewSize.y/width);

        // Only the width of the outer layout is set; its height stays as the layout file defines
        // it.
        RelativeLayout layout = findViewById(R.id.viewLayout);

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = width;
        layout.setLayoutParams(params);

        //기존 Frame Layout 제거
        FrameLayout previewLayout = findViewById(R.id.viewFrame);
        previewLayout.removeAllViews();

        params = previewLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        previewLayout.setLayoutParams(params);

        // Camera Preview Frame 추가
        focusView = new FocusOverlay(activity);
        // Margin for the darkened border: 6% of the longer side on every edge, applied through
        // computeRect in FocusOverlay.onSizeChanged.
        focusView.setRatio(0.06f);

        // The overlay is added after the preview and then brought to the front, so it stays above
        // the camera surface in the frame.
        previewLayout.addView(cameraPreview);
        previewLayout.addView(focusView);

        focusView.bringToFront();
    }

    // 화면 비율에 가장 가까운 Preview 비율 선택
    private float selectPreviewRatio() {

        // Returns the height/width shape of the supported preview size closest to the screen's
        // width/height. Example: a 1080x1920 screen gives 0.5625; against 1920x1080 (0.5625) and
        // 640x480 (0.75) it picks 0.5625. Returns 0 when there is no camera, the parameters fail,
        // or no size list exists, which startCamera treats as failure; an empty list returns the
        // 0.75 start value.
        if (camera == null) {
            return 0;
        }
        float device_ratio = screenWidth / (float) screenHeight;

        logMessage("Device Ratio=" + device_ratio);

        List<Camera.Size> previewSizeList = null;
        try {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                previewSizeList = params.getSupportedPreviewSizes();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
        if (previewSizeList == null) {
            logMessage("Select Ratio=0.0");
            return 0;
        }

        Camera.Size item;

        float min = 9999;
        float select = 0.75f;

        for (int i = 0; i < previewSizeList.size(); i++) {
            item = previewSizeList.get(i);
            float calc = (float) item.height / (float) item.width;

            logMessage("Ratio Info:: item[" + i + "]:  Width=" + item.width + " Height=" + item.height + ", [" + calc + "]");

            //차이....
            calc = device_ratio - calc;
            if (min > Math.abs(calc)) {
                min = Math.abs(calc);
                select = (float) item.height / (float) item.width;
            }
        }
        logMessage("Select Ratio=" + select);
        return select;

    }

    // 주어진 비율 중 가장 큰 Preview Size 선택
    private Point selectPreviewSize(float ratio) {

        // Among sizes whose height/width equals the ratio exactly, keeps the one with the greatest
        // height. Exact float comparison works here because the ratio was produced by the same
        // division on the same camera's sizes. Example: at 0.5625 with 1280x720 and 1920x1080
        // listed, 1920x1080 is returned. If nothing matches, the returned point is 0,0.
        logMessage("selectPrevSize():: ratio=" + ratio);

        if (camera == null) {
            return null;
        }

        List<Camera.Size> previewSizeList = null;

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return null;
            }
            previewSizeList = parameters.getSupportedPreviewSizes();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        if (previewSizeList == null) {
            return null;
        }

        Camera.Size item;
        int select_height = 0;

        Point point = new Point();
        //width, height...
        for (int i = 0; i < previewSizeList.size(); i++) {

            item = previewSizeList.get(i);

            float ratioSelect = (float) item.height / (float) item.width;

            logMessage("prev item[" + i + "]:  Width=" + item.width + " Height=" + item.height + ", [" + ratioSelect + "]");

            if (ratioSelect == ratio) {
                // 가장큰사이즈.
                if (item.height > select_height) {
                    select_height = item.height;
                    point.x = item.width;
                    point.y = item.height;
                }
            }
        }
        logMessage("selectPrevSize():: Width=" + point.x + " Height=" + point.y);
        return point;
    }

    /**
     * Transparent view stacked over the preview. It darkens everything outside a centered frame
     * and, while focusing is set, outlines the current focus area. The dark bands are painted into
     * an offscreen bitmap whenever the size changes, so onDraw only copies that bitmap and draws
     * the focus rectangles.
     */
    class FocusOverlay extends View {
        /**
         * Derived from frameRect on each size change. focusRect is inset by 20% of the frame's
         * width and height on each side, and innerRect by 8 dp (4 times 2 dp); CameraPreview
         * accepts taps only inside innerRect.
         */
        Rect focusRect = null;
        Rect  innerRect = null;
        private Rect  baseRect = null;

        private Bitmap overlayBitmap = null;
        private Bitmap focusBitmap = null;

        Canvas overlayCanvas = null;

        private Rect frameRect = null;

        /**
         * A 1 dp stroke used for focus area outlines in onDraw, thinner than the 2 dp the paint
         * starts with.
         */
        private final int strokeSize = ScreenUtil.dpToPx(getApplicationContext(), 1);

        private float zoomProgress = 0;
        private float ratio;

        private final Paint focusPaint;
        private final Paint overlayPaint;

        public FocusOverlay(Context context) {
            super(context);

            int stroke = ScreenUtil.dpToPx(getApplicationContext(), 2);

            focusPaint = new Paint();
            focusPaint.setStyle(Paint.Style.STROKE);
            focusPaint.setStrokeWidth(stroke);
            focusPaint.setColor(Color.CYAN);
            focusPaint.setTextSize(20);

            overlayPaint = new Paint();
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setColor(Color.BLACK);
            overlayPaint.setStrokeWidth(stroke);
            overlayPaint.setTextSize(20);
        }

        /**
         * Replaces the overlay bitmap and its canvas for a new view size, recycling the old bitmap
         * first; a zero or negative size leaves everything as it was. An IllegalStateException is
         * printed and not rethrown.
         */
        private void createOverlayBitmap(int width, int height) {
            if (width <= 0 || height <= 0) {
                return;
            }
            try {
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    overlayBitmap.recycle();
                }
                if (overlayCanvas != null) {
                    overlayCanvas.restore();
                }
                overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                overlayCanvas = new Canvas(overlayBitmap);
                overlayCanvas.drawColor(Color.TRANSPARENT);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Makes a black bitmap the size of focusRect, so it must run after drawOverlay has set
         * focusRect.
         */
        private void createFocusBitmap() {
            try {
                if (focusBitmap != null) {
                    focusBitmap.recycle();
                }
                focusBitmap = Bitmap.createBitmap(focusRect.width(), focusRect.height(), Bitmap.Config.ARGB_8888);

                Canvas fc = new Canvas();
                fc.setBitmap(focusBitmap);
                fc.drawColor(Color.BLACK);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Paints four black bands into the overlay bitmap: full-width strips above and below
         * frameRect, then strips left and right of it limited to the frame's height. This covers
         * each corner once and leaves the frame itself transparent. frameRect must be set before
         * this runs, as onSizeChanged ensures.
         */
        private void drawOverlay(int width, int height) {

            createOverlayBitmap(width, height);
            if (overlayCanvas == null) {
                return;
            }

            Rect rect = new Rect();
            rect.set(0, 0, width, frameRect.top);
            overlayCanvas.drawRect(rect, overlayPaint);

            rect.set(0, frameRect.bottom, width, height);
            overlayCanvas.drawRect(rect, overlayPaint);

            rect.set(0, frameRect.top, frameRect.left, frameRect.bottom);
            overlayCanvas.drawRect(rect, overlayPaint);

            rect.set(frameRect.right, frameRect.top, width, frameRect.bottom);
            overlayCanvas.drawRect(rect, overlayPaint);

            if (focusRect == null) {
                focusRect = new Rect();
            }
            if (innerRect == null) {
                innerRect = new Rect();
            }
            if (baseRect == null) {
                baseRect = new Rect();
            }

            focusRect.set(frameRect);
            innerRect.set(frameRect);
            baseRect.set(frameRect);
            int inset = ScreenUtil.dpToPx(activity, 2);
            // Example: an 850x1690 frame gives a focusRect inset by 170 on the left and right and
            // by 338 on the top and bottom.
            focusRect.inset((int) (baseRect.width() * 0.20f), (int) (baseRect.height() * 0.20f));
            innerRect.inset(inset * 4, inset * 4);

            createFocusBitmap();
        }

        // 앞뒤 Margin %
        public void setRatio(float value) {
            this.ratio = value;
        }

        /**
         * Values above 1 are clamped to 1; values below 0 are kept as given.
         */
        public void setProgress(float progress) {
            this.zoomProgress = progress;
            if (progress > 1f) {
                this.zoomProgress = 1f;
            }
        }

        /**
         * With reset, the previous rectangles are discarded; otherwise the new one is appended.
         * Both callers in CameraPreview pass true, so at most one area is drawn. Coordinates come
         * in the preview's pixels and are drawn unchanged.
         */
        public void addFocusArea(boolean reset, int left, int top, int right, int bottom) {

            if (focusAreas == null) {
                focusAreas = new ArrayList<>();
            } else {
                if (reset) {
                    focusAreas = new ArrayList<>();
                }
            }
            Rect area = new Rect();

            area.set(left, top, right, bottom);
            focusAreas.add(area);
        }

        private ArrayList<Rect> focusAreas = null;

        /**
         * Nothing is drawn before the first size change sets frameRect. Focus rectangles appear
         * only while focusing is true; the autofocus callback clears it and invalidates, which
         * removes them.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Rect rect;
            if (frameRect == null) {
                return;
            }
            canvas.drawBitmap(overlayBitmap, 0, 0, null);

            if (focusing) {
                if (focusAreas != null) {
                    focusPaint.setStrokeWidth(strokeSize);
                    for (int i = 0; i < focusAreas.size(); i++) {
                        rect = focusAreas.get(i);
                        canvas.drawRect(rect, focusPaint);
                    }
                }
            }
        }

        /**
         * The frame and overlay are rebuilt from the new size on every size change, including the
         * first layout.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (frameRect == null) {
                frameRect = new Rect();
            }
            computeRect(frameRect, width, height, this.ratio);

            drawOverlay(width, height);
            invalidate();
        }
    }

    //Zoom 조정.

    private void setZoomValue(int progress) {

        if (camera == null) {
            return;
        }
        logMessage("setZoomValue():: pos=" + progress);

        // A repeated position returns before any camera parameters are read or written.
        if (zoomPos == progress) {
            return;
        }
        zoomPos = progress;

        Camera.Parameters params = camera.getParameters();
        if (params == null) {
            return;
        }
        // check if zoom is supported
        boolean supported = params.isZoomSupported();
        if (supported == false) {
            return;
        }

        //사용자 설정값 저장....

        SysConfig config = new SysConfig(activity);
        // Stored on the same 0..100 scale that onCreate reads back into the seek bar.
        config.setConf("<ZOOM_POS>",zoomPos);

        // Example: with a maximum zoom of 60, progress 50 gives index 30 (60*0.5), and progress
        // 100 gives the maximum.
        int zoom = (int) (params.getMaxZoom() * (progress / 100.0f));
        params.setZoom(zoom);
        camera.setParameters(params);
    }

    /**
     * toggle false forces the torch off and resets the icon, as showCapturedBitmap needs. toggle
     * true flips between torch and off with a toast for each. Example: with flashOn false it sets
     * torch mode, shows the turn-on toast and switches to the lit icon. Both paths require a
     * supported flash and an open camera.
     */
    private void setFlash(boolean toggle) {

        if (this.flashSupported == false) {
            ToastUtil.showToast(activity, DisplayConfig.getString(activity,R.string.mesg_device_camera), 0, 0);
            return;
        }
        if (camera == null) {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        if (params == null) {
            return;
        }
        String mode = Camera.Parameters.FLASH_MODE_TORCH;
        if (toggle == false) {
            mode = Camera.Parameters.FLASH_MODE_OFF;
            params.setFlashMode(mode);
            camera.setParameters(params);
            flashOn = false;
            flashButton.setIconResource(R.drawable.icy_action_flash);
            return;
        }
        try {
            if (flashOn) {
                ToastUtil.showToast(activity, DisplayConfig.getString(activity,R.string.mesg_flash_turn_off), 0, 0);
                mode = Camera.Parameters.FLASH_MODE_OFF;
            } else {
                ToastUtil.showToast(activity, DisplayConfig.getString(activity,R.string.mesg_flash_turn_on), 0, 0);
            }
            params.setFlashMode(mode);
            camera.setParameters(params);

            flashOn = !flashOn;
            if (flashOn) {
                flashButton.setIconResource(R.drawable.icb_action_flash);
            }
            else {
                flashButton.setIconResource(R.drawable.icy_action_flash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves zoom by a tenth of the maximum index, clamped to 0..max, and hands the result to the
     * seek bar, not the camera. Example: max 60, current 30, zoom in: step 6 gives 36, progress
     * ceil(60.0) = 60, and setZoomValue computes 60*0.6 = 36. With max 99 and index 9, progress is
     * ceil(9.09) = 10, and 99*0.10 truncates back to 9. Below a max of 10 the step is 0.
     */
    private void zoomStep(boolean zoomIn) {
        int zoom;
        int max;

        Camera.Parameters params = camera.getParameters();
        // check if zoom is supported
        boolean supported = params != null && params.isZoomSupported();
        if (supported == false) {
            ToastUtil.showToast(activity, DisplayConfig.getString(activity,R.string.mesg_device_camera), 0, 0);
            return;
        }
        ToastUtil.showToast(activity, DisplayConfig.getString(activity,zoomIn?R.string.mesg_zoom_in:R.string.mesg_zoom_out), 0, 0);

        zoom = params.getZoom();
        max = params.getMaxZoom();

        int step;
        step = max / 10;

        if (zoomIn) {
            // 줌인
            zoom += step;
        } else {
            zoom -= step;
        }
        if (zoom < 0) {
            zoom = 0;
        }
        if (zoom > max) {
            zoom = max;
        }
        // The value reaches the camera through the seek bar listener, which calls setZoomValue
        // and stores the position. The seek bar works in 0..100, so the zoom index is turned
        // into that scale, rounded up so that setZoomValue's truncation lands on the same index.
        zoomSeekBar.setProgress((int) Math.ceil(zoom * 100.0 / max));
    }

    /**
     * Surface for the preview that also owns camera configuration. surfaceCreated opens the camera
     * and applies fixed parameters; surfaceChanged sets preview size, frame rate and focus and
     * starts the preview; surfaceDestroyed releases the camera. Frames arrive in onPreviewFrame,
     * where a pending capture is converted. It reads and writes the activity's camera, focusMode
     * and focusing fields directly.
     */
    private class CameraPreview extends SurfaceView implements
            SurfaceHolder.Callback, Camera.PreviewCallback {

        /**
         * Actual preview size and format, read back in surfaceChanged; createBitmap needs them to
         * interpret raw frame bytes.
         */
        private int frameWidth;
        private int frameHeight;
        /**
         * Chosen in setInitParameters and applied in surfaceChanged only when both are positive.
         */
        private int fpsMin;
        private int fpsMax;

        /**
         * Most recent capture. It is recycled before the next capture replaces it, and when the
         * focus task ends while no capture is shown.
         */
        volatile Bitmap frameBitmap = null;
        private int previewFormat;
        private final SurfaceHolder holder;
        /**
         * Redraw loop started in surfaceChanged; a new one replaces the previous one, which is
         * told to finish first.
         */
        FocusTask task = null;

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            //카메라의 실화면은 90도 회전되어 공급됨.
            //640x480 의경우 -> 480x640 으로 회전된 것임.
            //역으로 640x480 으로 Bitmap 생성시 90도 회전시켜야함.
            onFrame(data);
        }

        /**
         * Frames are ignored while a capture is shown. For a pending request, the frame buffer is
         * cloned before decoding, and the request flag is cleared once the bitmap is built.
         */
        private void onFrame(byte[] data) {
            if (captured) {
                return;
            }
            if (captureRequested) {
                byte[] copied = data.clone();
                if (frameBitmap != null) {
                    frameBitmap.recycle();
                }
                frameBitmap = createBitmap(copied, 1);
                captureRequested = false;
                showCapturedBitmap(frameBitmap);
            }
        }

        //Camera-Open & Preview...
        public void openAndPreview() {
            // Reuses the camera startCamera opened, or opens the rear camera itself when an
            // earlier release left none. Display orientation 90 rotates only the on-screen
            // preview; frame bytes keep the sensor orientation, which is why createBitmap rotates
            // its output. On an IOException the camera is released and the field cleared, so the
            // later callbacks find no camera and return.
            if (camera == null) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
            camera.setDisplayOrientation(90);

            try {
                camera.setPreviewCallback(this);
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                //release resources
                camera.release();
                camera = null;
                e.printStackTrace();
            }
        }

        //Camera-Release
        public void releaseCamera() {

            // Ends the focus task, detaches this surface's callback, and clears the preview
            // callback before stopping and releasing, so no frame arrives on a released camera.
            // The activity's camera field is nulled, so the next startCamera opens a fresh one.
            if (task != null) {
                task.markFinished();
                task = null;
            }

            if (holder != null) {
                holder.removeCallback(this);
            }
            // stop preview
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            }
            camera = null;
        }
        // -------------------------------------------------------------------

        // 최소값이 가장 큰 FPS 범위 선택
        private int[] pickFpsRange(List<int[]> fpsRanges) {
            // Keeps the first range with the largest minimum. Example: [15000,30000] and
            // [30000,30000] give [30000,30000]. An empty list returns {0,0}, which the positive
            // check in surfaceChanged skips.
            int[] result = {0, 0};

            int[] range;
            for (int i = 0, count = fpsRanges.size(); i < count; i++) {
                range = fpsRanges.get(i);
                if (result[0] < range[0]) {
                    result[0] = range[0];
                    result[1] = range[1];
                }
            }
            return result;
        }

        /**
         * Turns one preview frame into an upright bitmap using the size and format recorded in
         * surfaceChanged. NV21 data goes through YuvImage and a quality-35 JPEG before decoding;
         * JPEG and RGB_565 bytes go straight to the decoder. divide becomes inSampleSize, so 1
         * keeps full resolution and 2 halves each side. Each decoded bitmap is rotated 90 degrees
         * and the unrotated one recycled; unknown formats or decode failures give null.
         */
        public Bitmap createBitmap(byte[] data, int divide) {

            Bitmap bitmap = null;
            if (data == null) {
                return null;
            }
            logMessage("CreateBitmap()::start.");

            int width = this.frameWidth;
            int height = this.frameHeight;

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inSampleSize = divide;
            options.inJustDecodeBounds = false;
            options.inDither = true;
            options.inPurgeable = true;
            switch (previewFormat) {
                case ImageFormat.NV21:
                    //Yuv Convert to Bitmap.
                    YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuv.compressToJpeg(new Rect(0, 0, width, height),
                            35, out);

                    byte[] bytes = out.toByteArray();
                    try {
                        Bitmap bm2 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                        if (bm2 != null) {
                            //출력 회전....
                            bitmap = BitmapUtil.rotateBitmap(bm2, 90);
                            bm2.recycle();
                        }
                    }
                    catch(Exception err) {
                        logMessage("CreateBitmap()::decode error");
                        err.printStackTrace();
                        return null;
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case ImageFormat.JPEG:
                case ImageFormat.RGB_565:
                    logMessage("Type = JPEG, RGB_565");
                    try {
                        Bitmap bm2 = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                        if (bm2 != null) {
                            //출력 회전....
                            bitmap = BitmapUtil.rotateBitmap(bm2, 90);

                            bm2.recycle();
                        }
                    }
                    catch(Exception err) {
                        logMessage("CreateBitmap()::decode error");
                        err.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            logMessage("CreateBitmap()::Ok.");
            return bitmap;
        }

        /**
         * Preference order: continuous picture when the stored auto-focus preference is on and the
         * mode is supported, then auto, then macro. If none is available, it returns early and
         * leaves focusMode unchanged. Parameters are written only when the mode differs from the
         * current one; focusMode is recorded either way so requestFocus can restore it.
         */
        public void setFocusMode() {

            Camera.Parameters params;

            if (camera == null) {
                return;
            }
            params = camera.getParameters();
            if (params == null) {
                return;
            }

            List<String> modeList = params.getSupportedFocusModes();
            if (modeList == null) {
                return;
            }

            //사용자 설정값...
            PreferenceHelper helper;
            helper = PreferenceHelper.getInstance(activity);
            boolean value = helper.getBoolean("BKEY_USE_FOCUS_AUTO");
            String mode = null;
            if (value && modeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // CAF(연속촛점) supported
                mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            } else if (modeList.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else if (modeList.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                mode = Camera.Parameters.FOCUS_MODE_MACRO;
            }
            if (mode == null) {
                return;
            }
            if (!params.getFocusMode().equalsIgnoreCase(mode)) {
                focusMode = mode;

                params.setFocusMode(focusMode);
                camera.setParameters(params);
            } else {
                focusMode = mode;
            }
            logMessage("setFocusMode:: "+focusMode);
        }

        /**
         * Places a square with a 30 dp half size at the preview's center, used both as the drawn
         * focus area and as the camera's focus and metering area. Example: a 1080x1920 view with
         * half size 90 gives the on-screen square 450,870 to 630,1050, which calcRect maps to
         * -94,-167,93,166 with weight 1000. Skipped when no focus mode was chosen or the camera
         * supports neither area kind.
         */
        private void defaultFocusArea() {
            logMessage("defaultFocusArea()::");
            if (focusMode == null) {
                logMessage("defaultFocusArea():: Not supported.");
                return;
            }
            Camera.Parameters params = camera.getParameters();
            if (params == null) {
                return;
            }
            int countFocusArea = params.getMaxNumFocusAreas();
            int countMeteringArea = params.getMaxNumMeteringAreas();

            logMessage("maxNumFocusAreas=" + countFocusArea);
            logMessage("maxNumMeteringAreas=" + countMeteringArea);

            if ((countFocusArea < 1) && (countMeteringArea < 1)) {
                // focus areas not supported
                logMessage("defaultFocusArea():: Skip... Not Supported....");
                return;
            }
            int centerX = (getWidth() / 2);
            int centerY = (getHeight() / 2);

            int halfSize = ScreenUtil.dpToPx(activity, 30);

            focusView.addFocusArea(true, centerX - halfSize, centerY - halfSize,
                    centerX + halfSize, centerY + halfSize);

            Point dSize = new Point(this.getWidth(), this.getHeight());

            Rect focusRect = calcRect(halfSize, centerX, centerY, dSize);
            List<Camera.Area> areaList = new ArrayList<>();
            areaList.add(new Camera.Area(focusRect, 1000));

            logMessage("setAutoFocusArea2 (L,T,R,B)::"
                    + focusRect.left + "," + focusRect.top + "," + focusRect.right + "," + focusRect.bottom);
            applyFocusAreas(areaList);
        }

        /**
         * The same list is used for focus and metering, and each is set only when the camera
         * reports at least one area of that kind; setParameters is called either way.
         */
        private void applyFocusAreas(List<Camera.Area> focusAreas) {
            if (camera == null) {
                return;
            }
            Camera.Parameters params;
            params = camera.getParameters();
            if (params == null) {
                return;
            }
            int countFocusArea = params.getMaxNumFocusAreas();
            int countMeteringArea = params.getMaxNumMeteringAreas();

            if (countFocusArea > 0) {
                params.setFocusAreas(focusAreas);
            }
            if (countMeteringArea > 0) {
                params.setMeteringAreas(focusAreas);
            }
            camera.setParameters(params);
        }

        /**
         * Tap version of defaultFocusArea: centers the square on the touch point and uses the
         * given view size as the base for calcRect.
         */
        public void setFocusArea(int clickXCoordinate, int clickYCoordinate, int halfSize, Point base) {
            focusView.addFocusArea(true, clickXCoordinate - halfSize, clickYCoordinate - halfSize,
                    clickXCoordinate + halfSize, clickYCoordinate + halfSize);

            Rect focusRect = calcRect(halfSize, clickXCoordinate, clickYCoordinate, base);
            List<Camera.Area> areaList = new ArrayList<>();
            areaList.add(new Camera.Area(focusRect, 1000));
            Log.d("FOCUS", "setAutoFocusArea2 (L,T,R,B)::"
                    + focusRect.left + "," + focusRect.top + "," + focusRect.right + "," + focusRect.bottom);
            applyFocusAreas(areaList);
        }

        // 화면 좌표를 카메라 영역 좌표(-1000~1000)로 변환
        public Rect calcRect(int half, int xc, int yc, Point dSize) {
            // Clamps the square to the view, then maps each edge into the camera's -1000..1000
            // space as (int)(edge*2000/size) - 1000. The vertical values fill the Rect's left and
            // right slots, and the horizontal ones its top and bottom. Example: in a 1080x1920
            // view, top 870 gives (int)906.25 - 1000 = -94, and left 450 gives (int)833.3 - 1000 =
            // -167.
            int top, left, right, bottom;
            top = yc - half;
            left = xc - half;
            bottom = yc + half;
            right = xc + half;
            if (top < 0) {
                top = 0;
            }
            if (left < 0) {
                left = 0;
            }
            if (bottom >= dSize.y) {
                bottom = dSize.y - 1;
            }
            if (right >= dSize.x) {
                right = dSize.x - 1;
            }

            Rect result = new Rect(
                    (int) (top * 2000f / dSize.y) - 1000,
                    (int) (left * 2000f / dSize.x) - 1000,
                    (int) (bottom * 2000f / dSize.y) - 1000,
                    (int) (right * 2000f / dSize.x) - 1000);
            return result;
        }

        /**
         * Runs on each surface creation, before surfaceChanged. One write applies flash off, the
         * saved zoom, the NV21 preview format and the JPEG picture format. Separate writes then
         * apply auto white balance and an exposure adjustment, each in its own try block so a
         * rejected value does not stop the rest. The antibanding block only logs the current
         * setting.
         */
        private void setInitParameters() {

            Camera.Parameters params;
            if (camera == null) {
                return;
            }
            params = camera.getParameters();
            if (params == null) {
                return;
            }

            logMessage("setInitParameters:: Start -------------------------------------------------------------------");

            // check for supported flash mode
            List<String> flashModes = params.getSupportedFlashModes();
            boolean result;
            result = false;
            if (flashModes != null) {
                result = flashModes.contains(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (result) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            //Zoom
            int maxZoom = params.getMaxZoom();
            logMessage("Max Zoom:: " + maxZoom);
            // Example: zoomPos 50 with a maximum zoom of 60 gives index 30.
            params.setZoom((int) (params.getMaxZoom() * (zoomPos / 100.0f)));
            int curZoom = params.getZoom();
            logMessage("Current Zoom:: " + curZoom);

            List<String> antiBandModes = params.getSupportedAntibanding();
            result = false;
            if (antiBandModes != null) {
                result = antiBandModes.contains(Camera.Parameters.ANTIBANDING_AUTO);
            }
            if (result) {
                String antiBandMode = params.getAntibanding();
                logMessage("setAntibanding:: defalut=" + antiBandMode);
            }

            int[] range;
            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
            range = pickFpsRange(fpsRanges);
            if (range != null) {
                fpsMin = range[0];
                fpsMax = range[1];
            }

            // it sets the preview format to YCbCr_420_SP (also known as NV21)
            params.setPreviewFormat(ImageFormat.NV21);

            // Frames are requested as NV21, which createBitmap converts through YuvImage; the
            // format actually in use is read back in surfaceChanged.
            params.setPictureFormat(ImageFormat.JPEG);

            try {
                camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //white balance
            params = camera.getParameters();
            if (params != null) {
                List<String> wbList = params.getSupportedWhiteBalance();
                if (wbList != null) {
                    result = wbList.contains(Camera.Parameters.WHITE_BALANCE_AUTO);
                    if (result) {
                        try {
                            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                            logMessage("setWhiteBalance:: set=" + params.getWhiteBalance());
                            camera.setParameters(params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            params = camera.getParameters();
            if (params != null) {
                //Exposure: 노출보상을 최소값의 1/4 만큼 낮춤.
                try {
                    boolean can;
                    can = params.isAutoExposureLockSupported();

                    if (can) {
                        // Example: min -12 and current 0 give calc 3, so -3 is set; the change is
                        // skipped if the result would fall below min. It runs only when
                        // auto-exposure lock is supported, and it also unlocks auto exposure.
                        int min, max, curr, calc;
                        max = params.getMaxExposureCompensation();
                        min = params.getMinExposureCompensation();
                        curr = params.getExposureCompensation();
                        calc = Math.abs(min) / 4;
                        logMessage("getMaxExposureCompensation:: curr=" + curr + " max=" + max + " min=" + min);
                        logMessage("getExposureCompensation:: set=" + (curr - calc) + "(" + calc + ")");
                        if ((curr - calc) >= min) {
                            params.setAutoExposureLock(false);
                            params.setExposureCompensation(curr - calc);
                            logMessage("getExposureCompensation:: get=" + params.getExposureCompensation());
                            camera.setParameters(params);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            logMessage("setInitParameters:: End -------------------------------------------------------------------");
        }

        /**
         * Cancels a run still marked as in progress before starting another, so two requests do
         * not overlap. With no focus mode the request is dropped and focusing is cleared, which
         * hides any drawn focus area on the next redraw.
         */
        public void requestAutoFocus(Camera.AutoFocusCallback cb) {
            if (camera == null) {
                return;
            }
            if (cb == null) {
                return;
            }
            if (focusMode == null) {
                logMessage("requestFocus::Not supported.");
                focusing = false;
                return;
            }
            if (focusing) {
                try {
                    logMessage("requestFocus:: cancelAutoFocus() - try ...");
                    focusing = false;
                    camera.cancelAutoFocus();
                } catch (RuntimeException e) {
                    logMessage("requestFocus:: cancelAutoFocus() - RuntimeException.");
                }
            }
            doFocus(cb);
        }

        /**
         * focusing is set before autoFocus, so the overlay shows the area at once. If autoFocus
         * throws, the flag is cleared and the run is cancelled; a second failure is only logged.
         */
        private void doFocus(Camera.AutoFocusCallback cb) {
            try {
                logMessage("doFocus:: Try ...");
                focusing = true;
                camera.autoFocus(cb);
            } catch (RuntimeException e) {
                try {
                    logMessage("doFocus:: autoFocus() - error. try cancelAutoFocus()...");
                    focusing = false;
                    camera.cancelAutoFocus();
                } catch (RuntimeException e2) {
                    logMessage("doFocus:: cancelAutoFocus() - RuntimeException.");
                }
            }
        }

        /**
         * Sets the loop's stop flag directly; the task field keeps its reference until
         * releaseCamera or the next surfaceChanged replaces it.
         */
        public void stopTask() {
            if (task != null) {
                task.stopped = true;
            }
        }

        /**
         * Consumes every touch. A press inside the overlay's inner frame, when a focus mode
         * exists, moves the focus area to the touch point and starts autofocus; requestFocus(true)
         * then also switches to auto or macro mode when needed. Release events become performClick
         * for accessibility.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (focusView.innerRect.contains((int) event.getX(), (int) event.getY())) {
                        if (focusMode == null) {
                            return true;
                        }
                        int halfSize = ScreenUtil.dpToPx(activity, 30);
                        cameraPreview.setFocusArea((int) event.getX(), (int) event.getY(), halfSize,
                                new Point(this.getWidth(), this.getHeight()));
                        cameraPreview.requestAutoFocus(autoFocusCallback);

                        ActivityMagicViewer.this.requestFocus(true);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean performClick() {
            // Calls the super implementation, which generates an AccessibilityEvent
            // and calls the onClick() listener on the view, if any
            return super.performClick();
        }

        /**
         * focusMode is cleared so each new preview chooses its mode again in surfaceChanged.
         * Registering the holder callback is what drives the camera setup.
         */
        public CameraPreview(Context context) {
            super(context);
            focusMode = null;
            holder = getHolder();
            holder.addCallback(this);
        }

        /**
         * Opening must come before setInitParameters, which returns without a camera.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openAndPreview();
            setInitParameters();
        }

        /**
         * Uses the preview size chosen by startCamera instead of the surface's own width and
         * height, then reads back the actual size and format because createBitmap depends on them.
         * Failing to read parameters finishes the screen. After focus setup and startPreview, it
         * may open speech when the stored preference asks for it, and it restarts the focus redraw
         * task.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            Camera.Parameters params;
            if (camera == null) {
                return;
            }

            params = camera.getParameters();
            if (params == null) {
                ToastUtil.showToast(activity, DisplayConfig.getString(activity,R.string.mesg_device_camera2), -1, 60);
                finishWithResult();
                return;
            }

            if (ActivityMagicViewer.this.previewSize != null) {
                width = ActivityMagicViewer.this.previewSize.x;
                height = ActivityMagicViewer.this.previewSize.y;
            }
            params.setPreviewSize(width, height);

            List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
            logFpsRanges("getSupportedPreviewFpsRange", fpsRanges);

            if (fpsMin > 0 && fpsMax > 0) {
                params.setPreviewFpsRange(fpsMin, fpsMax);
                logMessage("Set PrevFrameRate: MIN=" + fpsMin + " MAX=" + fpsMax);
            }
            camera.setParameters(params);

            Camera.Size pSizeActual;
            pSizeActual = params.getPreviewSize();

            if (pSizeActual == null) {
                ToastUtil.showToast(activity, DisplayConfig.getString(activity,R.string.mesg_device_camera2), -1, 60);
                finishWithResult();
                return;
            }
            logMessage("Format: " + format);
            logMessage("PreviewSize: Width=" + pSizeActual.width + " Height=" + pSizeActual.height);

            previewFormat = params.getPreviewFormat();
            frameWidth = pSizeActual.width;
            frameHeight = pSizeActual.height;

            int[] range = new int[2];
            params.getPreviewFpsRange(range);
            logMessage("PrevFrameRate: MIN=" + range[0] + " MAX=" + range[1]);

            setFocusMode();

            // Must follow setFocusMode, because defaultFocusArea returns early while focusMode is
            // null.
            cameraPreview.defaultFocusArea();

            camera.startPreview();

            if (PreferenceHelper.getInstance(activity).getBoolean("BKEY_USE_SPEECH_START")) {
                toggleSpeech(true);
            }

            // Any earlier task is told to finish before a new one starts, since surfaceChanged can
            // run more than once for the same surface.
            if (task != null) {
                task.markFinished();
            }
            task = new FocusTask();
            task.start();
        }

        /**
         * The camera is released whenever the surface goes away.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCamera();
        }

        /**
         * Polls about every 10 ms until stopped, posting 2 while a focus run is active and 0
         * otherwise. onProgress turns each post into an overlay redraw, so the focus outline
         * follows the focusing flag.
         */
        private class FocusTask extends BackgroundThread {
            /**
             * Written by stopTask and markFinished and read by the polling loop, hence volatile.
             */
            volatile boolean stopped;

            @Override
            protected String compute() {
                while (!stopped) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException | IllegalArgumentException e) {
                        break;
                    }
                    postProgress("", focusing ? 2 : 0);
                }
                return "1";
            }

            @Override
            void markFinished() {
                stopped = true;
            }

            @Override
            protected void onResult(String result) {
                logMessage("BackgroundTask::onPostExecute::");
                // The last captured bitmap is released when the task ends, unless the result view
                // still shows it.
                if (frameBitmap != null && !captured) {
                    frameBitmap.recycle();
                }
                frameBitmap = null;
            }

            /**
             * Uses postInvalidate, which may be called from any thread. A progress of 0 also
             * resets the overlay's progress value.
             */
            @Override
            void onProgress(String message, int progress) {

                focusView.postInvalidate();
                if (progress == 0) {
                    focusView.setProgress(0f);
                    focusView.postInvalidate();
                }
            }
        }
    }

    /**
     * Runs when an autofocus run ends, whether or not focus was achieved. It restores the recorded
     * focus mode, logs the optimal focus distance, then clears focusing and redraws the overlay so
     * the area outline disappears.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        //bool refers to if focus was achieved
        @Override
        public void onAutoFocus(boolean b, Camera camera) {

            ActivityMagicViewer.this.requestFocus(false);

            float[] distances = new float[3];
            Camera.Parameters params = camera.getParameters();
            if (params == null) {
                return;
            }
            params.getFocusDistances(distances);
            // Output is in meters
            logMessage("onAutoFocus():: focused = " + b + " Distance=" + distances[Camera.Parameters.FOCUS_DISTANCE_OPTIMAL_INDEX]);

            focusing = false;
            focusView.invalidate();
        }
    };

    /**
     * On connect, registers replyMessenger with message 501, then sends the listen settings (type
     * WORD, filter TAG_CAPTURE) through sendBundle. sendBundle needs serviceBound and
     * serviceMessenger, which are set just above.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;
            serviceMessenger = new Messenger(service);
            logMessage("SPEECH::onServiceConnected::");

            // We want to monitor the service for as long as we are
            // connected to it.
            try {
                Message mm = Message.obtain(null, 501);
                mm.replyTo = replyMessenger;
                serviceMessenger.send(mm);

                Bundle data = new Bundle();
                data.putString("<LISTEN_TYPE>", "WORD");
                data.putString("<LISTEN_FILTER>", "TAG_CAPTURE");
                sendBundle(data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until closeService unbinds it; the system reconnects meanwhile.
            serviceMessenger = null;
            logMessage("SPEECH::onServiceConnected::");
        }
    };



    /**
     * Sends message 506 with the command integer in its data bundle. Nothing is sent, and no error
     * is reported, while the service is unbound or not yet connected.
     */
    private void sendControl(int cmd) {
        logMessage("SPEECH::sendControl() cmd=" + cmd);
        if (!serviceBound || serviceMessenger == null) {
            return;
        }
        try {
            Message message = Message.obtain(null, 506);

            Bundle data = new Bundle();
            data.putInt("<DATA_TAG>", cmd);
            message.setData(data);
            logMessage("SPEECH::sendControl() send=" + cmd);
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            logMessage("RemoteException::" + e);
        }
    }

    /**
     * Same guard as sendControl; the caller's bundle is nested under the data key of message 508.
     */
    private void sendBundle(Bundle aData) {
        logMessage("SPEECH::sendControl()::mIsBound=" + serviceBound + " m_ms_service=" + serviceMessenger+" data="+aData);
        if (!serviceBound || serviceMessenger == null) {
            return;
        }
        try {
            Message message = Message.obtain(null, 508);

            Bundle data = new Bundle();
            data.putBundle("<DATA_TAG>", aData);
            message.setData(data);
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            logMessage("RemoteException::" + e);
        }
    }

}
