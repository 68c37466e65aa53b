/*
 * Runs a splash screen that first asks for storage permission and then camera permission. It then
 * starts a background task that increments a stored run count and keeps the splash visible for at
 * least 1.5 seconds before opening ActivityMagicViewer. runStartupStep walks phases 0, 1 and 2. A
 * phase advances at once when its permission request returns true; otherwise
 * onRequestPermissionsResult resumes it by request code or shows a retry dialog.
 */
package com.brivilin.magnifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

public class ActivityStartup extends Activity 
{
	private Activity activity;
	/**
	 * Uptime in milliseconds, taken in onCreate; the task measures the minimum display time from
	 * this point.
	 */
	private long    startTime;   // 시동 시작 시각

	// --------------------------------------------------------
	// ** 디버그 로그를 출력한다.
	// --------------------------------------------------------
	private void logDebug(String message)
	{
		Log.d("ActivityStartup", message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		activity = this;
		startTime = SystemClock.uptimeMillis();			// 시동 시작 시간
		
		DisplayConfig.init(this, false);
		ScreenUtil.setTransparentStatusBar(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 로고 및 안내 텍스트의 기준 크기를 계산한다.
		int dispWidth = ScreenUtil.getScreenWidth(this);
		// Fits a reference text into 15% of the screen width, starting from size 18. On a 1080 px
		// wide screen, the target width is 162 px.
		int baseSize = ScreenUtil.fitTextSize(this, 18, (int)(dispWidth*0.15f), "홍길동");
		
		// The sizes below scale baseSize but never drop under fixed minimums. With baseSize 24 the
		// logo, product info and company are 36, 21 and 19 dip; with baseSize 16 the minimums give
		// 30, 16 and 14.
		setContentView(R.layout.activity_startup);
        ((TextView)findViewById(R.id.titleLogo)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(30, (int)(baseSize*1.5f)));
        ((TextView)findViewById(R.id.productInfo)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(16, (int)(baseSize*0.9f)));
        ((TextView)findViewById(R.id.company)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(14, (int)(baseSize*0.8f)));
		
        TextView workMesg = findViewById(R.id.workMesg);
        workMesg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayConfig.textMidSize);
        workMesg.setText("");

        Handler handler = new Handler(Looper.getMainLooper());
		// Deferred by 10 ms on the main looper so the permission requests start after onCreate
		// returns.
		handler.postDelayed(() -> startSequence(), 10);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
        // Returns false for every key without calling the superclass, so no key is handled here.
        return false;
    }
	
	// --------------------------
	// ** 시작 프로세싱
	// --------------------------
	private void runStartupStep(int phase) 
	{
		switch (phase)
		{
		case 0: 	// 스토리지 권한
			// Request code 1600 ties the later answer to case 1600 in onRequestPermissionsResult.
			// A true result skips that wait and moves straight to the next phase.
			if (PermissionUtil.requestPermissions(this, 1600, PermissionUtil.STORAGE_PERMISSIONS) == true)
			{
				runStartupStep(1);
			}
			break;

		case 1: 	// 카메라 권한
			if (PermissionUtil.requestPermissions(this, 1500, PermissionUtil.CAMERA_PERMISSIONS) == true)
			{
				runStartupStep(2);
			}
			break;

		case 2: 	// 백그라운드 처리
			StartupTask startTask = new StartupTask();
			// The task, not this method, later opens the next screen or finishes the activity.
			startTask.start();
			break;
		}
	}

	// --------------------------
	// ** 시작 프로세싱 시작
	// --------------------------
	private void startSequence() 
	{
		runStartupStep(0);
	}
	

	// ============================================================================
	// 권한 안내 다이얼로그의 이벤트를 받는다.
    // ============================================================================
	private void onStoragePermissionResult(int btnId, String selText)
	{
		// Button 1 reruns the storage phase, which asks for permission again. Any other button
		// finishes the activity.
		if (btnId == 1)    
		{
			// 리커시브 콜링
			runStartupStep(0);
		}
		else
		{
			// 실행 종료
			finish();
		}
	}

	private void onCameraPermissionResult(int btnId, String selText)
	{
		if (btnId == 1)    
		{
			// 리커시브 콜링
			runStartupStep(1);
		}
		else
		{
			// 실행 종료
			finish();
		}
	}

	// --------------------------------------------------------
	// ** 권한 요청 결과를 받는다
	// --------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) 
    {
        switch (requestCode) 
        {
        case 1600: 		// 스토리지 권한 응답 처리
        	// When isAllGranted is false, a dialog offers close or retry instead of moving on.
        	if (PermissionUtil.isAllGranted(grantResults) == true)
        	{
        		runStartupStep(1);
        	}
        	else
        	{
    			MessageDialog msgDlg = new MessageDialog(this);
    			msgDlg.setTexts(DisplayConfig.getString(this, R.string.btn_close), DisplayConfig.getString(this, R.string.btn_retry), null);
    			msgDlg.show(100, DisplayConfig.getString(this, R.string.word_permission), 
    					DisplayConfig.getString(this, R.string.mesg_permission_storage), 
    					DisplayConfig.getString(this, R.string.mesg_action_permission));
    			msgDlg.setListener((result, text)-> onStoragePermissionResult(result, text));
        	}
        	break;
        case 1500: 		// 카메라 권한 응답 처리
        	if (PermissionUtil.isAllGranted(grantResults) == true)
        	{
        		runStartupStep(2);
        	}
        	else
        	{
    			MessageDialog msgDlg = new MessageDialog(this);
    			msgDlg.setTexts(DisplayConfig.getString(this, R.string.btn_close), DisplayConfig.getString(this, R.string.btn_retry), null);
    			msgDlg.show(100, DisplayConfig.getString(this, R.string.word_permission), 
    					DisplayConfig.getString(this, R.string.mesg_permission_camera), 
    					DisplayConfig.getString(this, R.string.mesg_action_permission));
    			msgDlg.setListener((result, text)-> onCameraPermissionResult(result, text));
        	}
        	break;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


	// --------------------------------------------------------
	// ** Configration 및 기타 Database 작업을 수행한다.
	// --------------------------------------------------------
	private class StartupTask extends BackgroundThread
	{
	    @Override
	    protected String compute() 
	    {
	    	DatabaseManager dbMgr = DatabaseManager.getInstance(activity);
	    	if (dbMgr == null)  	
	    	{
	    		return "0";		// 실패. 종료.
	    	}
	    	
	    	//------------------------------------------
	    	// 설정 정보를 로딩하고 Run Count를 변경한다
	    	//------------------------------------------
	    	SysConfig conf = new SysConfig(activity);
	    	// Defaults to 0 on the first run, so the stored count is 1 after the first start.
	    	long runCount = conf.getConf("RUN_COUNT", 0l);
	    	logDebug("RUN_COUNT="+runCount);
	    	conf.setConf("RUN_COUNT", runCount+1);
	    	
			// 최소한 1.5초까지 기다린다
			while (true)
			{
				long currTime = SystemClock.uptimeMillis();
				// Pads startup to 1500 ms after startTime. If setup took 400 ms, this loop waits
				// about 1100 ms more in 10 ms sleeps.
				if (currTime - startTime >= 1500)  break;
				
				// An interrupt ends the wait early, and the task still reports success.
				try 
				{
					Thread.sleep(10);
	    		}
				catch (InterruptedException ignored) 	{  break; }
			}
	    	
	    	return "1";		// 성공. Main 실행.
	    }
	    
	    @Override
	    protected void onResult(String startResult) 
	    {
			// On "0" no viewer is started, but the activity still finishes below.
			if ("1".equals(startResult))
			{
				Intent intent = new Intent(activity, ActivityMagicViewer.class);
				startActivityForResult(intent, 4002);
			}
			
			// Finishing right after startActivityForResult takes the splash off the back stack
			// once the viewer opens.
			finish();
	    }
	}
}
