/*
 * Shows an information screen with a transparent top bar whose only visible button closes it. It
 * also has main and sub texts sized from DisplayConfig, and two circular buttons that react only
 * to long presses by showing a toast. Closing sets a result and then finishes the activity.
 */
package com.brivilin.magnifier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

//======================================================================
//========== 역    할 : 정보 화면 클래스
//
public class ActivityAbout extends Activity 
{
	/**
	 * Holds this activity so the anonymous bar listener, where this refers to the listener, can
	 * pass it to ToastUtil.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		activity = this;

		// Called before any DisplayConfig text size is read further down.
		DisplayConfig.init(this, false);
		ScreenUtil.setTransparentStatusBar(this);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		// 상단 정보
		ViewBarTool topBar = findViewById(R.id.topBar);
		topBar.setRootColor(Color.TRANSPARENT);
		topBar.setTitleTextColor(Color.BLACK);
		topBar.setTitleTextSize(DisplayConfig.textMaxSize);
		topBar.setTitleText("");
		topBar.setButtonImage(0, R.drawable.icb_action_cancel);
		topBar.setButtonVisible(1, false);
		topBar.setButtonVisible(2, false);
		topBar.setBottomLineVisible(false);
		// toolBarListener is a field initialised when the activity is constructed, so it is
		// already set when it is registered here.
		topBar.setOnNotify(toolBarListener);
		
		// 중앙 안내 정보
		TextView infoMain = findViewById(R.id.infoMain);
		// The main text is twice the mid size less 2 dip; for example, a mid size of 16 gives 30
		// dip.
		infoMain.setTextSize(TypedValue.COMPLEX_UNIT_DIP,(DisplayConfig.textMidSize*2-2));

		// 하단 영역
		ExTextView infoSub = findViewById(R.id.infoSub);
		infoSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP,DisplayConfig.textMidSize);
		
		// 하단 촬영/거울 버튼 정보
		ViewBtnCircle actionCap = findViewById(R.id.m_actionCap);
		actionCap.setLabelColor(Color.BLACK);
		actionCap.setLabelTextSize(DisplayConfig.textMinSize);
		actionCap.setItemSize(58);
		actionCap.setItemBackground(R.drawable.btn_circle_clear_selector);
		actionCap.setIconBackground(R.drawable.shape_circle_black_norm);
		actionCap.setIconMargin(2);
		actionCap.setIconPadding(6);
		actionCap.setItem(0, R.drawable.ic_title_camera, "돋보기");
		// 촬영 처리
		actionCap.setOnNotifyViewBtnCircle((v, commandId, data, isLongClicked)-> 
		{
			// Every press reaches the handler, and the handler ignores all but long presses.
			showCameraToast(v, commandId, data, isLongClicked);
		});
		
		ViewBtnCircle actionGo = findViewById(R.id.m_actionGo);
		actionGo.setLabelColor(Color.BLACK);
		actionGo.setLabelTextSize(DisplayConfig.textMinSize);
		actionGo.setItemSize(58);
		actionGo.setItemBackground(R.drawable.btn_circle_clear_selector);
		actionGo.setIconBackground(R.drawable.shape_circle_red_norm);
		actionGo.setIconMargin(2);
		actionGo.setIconPadding(7);
		actionGo.setItem(0, R.drawable.ic_title_camera, "거울");
		// 인식 처리
		actionGo.setOnNotifyViewBtnCircle((v, commandId, data, isLongClicked)-> 
		{
			showRecognitionToast(v, commandId, data, isLongClicked);
		});
	}
    
    // --------------------------------------------------------
 	// ** ViewBtnCircle 이벤트를 받는다
 	// --------------------------------------------------------
 	private void showCameraToast(View v, int commandId, String data, boolean isLongClicked) 
 	{
 		// A short tap does nothing; only a long press shows the toast.
 		if (isLongClicked == true)
 		{
 			ToastUtil.showToast(activity, "카메라로 촬영합니다.", 1, 100);
 		}
 	}
 	
 	// --------------------------------------------------------
 	// ** ViewBtnCircle 이벤트를 받는다
 	// --------------------------------------------------------
 	private void showRecognitionToast(View v, int commandId, String data, boolean isLongClicked) 
 	{
 		if (isLongClicked == true)
 		{
 			ToastUtil.showToast(activity, "인식을 수행합니다.", 1, 100);
 		}
 	}
    
	// --------------------------------------------------------
	// ** 상단 바의 버튼 이벤트
	// --------------------------------------------------------
	private ViewBarTool.ButtonListener toolBarListener = new ViewBarTool.ButtonListener()
	{
		@Override
		public void onButtonClick(View v, int nId) 
		{
			// Only button 0 can fire here, because buttons 1 and 2 are hidden in onCreate.
			if (nId == 0)  { finishCanceled(); }
		}
		
		@Override
		public void onButtonLongClick(View v, int nId) 
		{
			if (nId == 0)  
			{
				ToastUtil.showToast(activity, "작업을 취소하고 이전 화면으로 전환합니다.", -1, 60);
			}
		}
	};
    
	// --------------------------------------------------------
	// ** 종료한다.
	// --------------------------------------------------------
	private void finishCanceled()
	{
		// Returns RESULT_OK with an empty intent to the caller, then closes this screen.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}
}
