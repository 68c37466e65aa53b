/*
 * Hosts a settings screen made of a white top bar and a PreferenceFragment. Button 0 on the bar
 * closes the activity, and the fragment is loaded from the setting XML into the content frame. The
 * fragment writes the app name and version into one preference. It also listens to two switch
 * preferences and accepts every change, so each change is stored.
 */
package com.brivilin.magnifier;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.Window;

public class ActivityConfig extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		DisplayConfig.init(this, false);
		ScreenUtil.setTransparentStatusBar(this);

		// Requested before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_config);
		
		// 상단 바
		ViewBarTool mTopBar = findViewById(R.id.toolBar);
		mTopBar.setOnNotify(this.toolBarListener);
		mTopBar.setTitleText(DisplayConfig.getString(this, R.string.config_title));
		mTopBar.setButtonImage(0, R.drawable.icb_action_cancel);
		mTopBar.setRootColor(Color.WHITE);
		mTopBar.setTitleTextColor(Color.BLACK);
		mTopBar.setButtonVisible(1, false);
		mTopBar.setButtonVisible(2, false);
		
		// replace swaps whatever fragment is in content_frame for a new SettingsFragment.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
	}

	// --------------------------------------------------------
	// ** 상단 바의 버튼 이벤트
	// --------------------------------------------------------
	private ViewBarTool.ButtonListener toolBarListener = new ViewBarTool.ButtonListener()
	{
		@Override
		public void onButtonClick(View v, int btnId) 
		{
			if (btnId == 0)  finish();
		}
		
		@Override
		public void onButtonLongClick(View v, int btnId) 
		{
		}
	};
	
	// --------------------------------------------------------
	// ** Preference를 이용한 화면 처리 클래스
	// --------------------------------------------------------
	public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
	{
		// --------------------------------------------------------
		// ** 로그 처리
		// --------------------------------------------------------
		private void logMessage(String message)
		{
		}
	
		// --------------------------------------------------------
		// ** PrefenceChange 이벤트를 설정한다.
		// --------------------------------------------------------
		private void bindSwitchPreference(String keyId)
		{
			// Because of the cast, the preference under this key must be a SwitchPreferenceEx or
			// be absent. A missing key gives null and is skipped.
			SwitchPreference pref = (SwitchPreferenceEx)findPreference(keyId);
			if (pref != null)	pref.setOnPreferenceChangeListener(this);
		}

		// --------------------------------------------------------
		// ** SwitchPreference의 객체값을 수정한다.
		// --------------------------------------------------------
		private void updateSwitchValue(SwitchPreferenceEx pref, String keyId, boolean newValue)
		{
			// Only logs the new value. Storing it is left to the preference framework once
			// onPreferenceChange returns true.
			if (pref != null)	
			{
				logMessage("updateSwitchValue():: "+keyId+" = "+newValue);
			}
		}

		// --------------------------------------------------------
		// ** 버전 정보를 표시한다.
		// --------------------------------------------------------
		void showVersionInfo()
		{
			Preference pref = findPreference("TKEY_APP_VERSION");
			// If the loaded preferences have no version entry, the screen is left as it is.
			if (pref == null)  return;
			
			String appName = ScreenUtilInfo.getAppName(getActivity());
			String appVersion = ScreenUtilInfo.getVersionName(getActivity());
					
			// The summary spans two lines; for example, version name 1.2 gives "Build version 1.2"
			// on the first line.
			String strInfo = "Build version " + appVersion + "\nCopyright. Example Soft Ltd.";
			pref.setSummary(strInfo);
			pref.setTitle(appName);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			// Preferences must be loaded from XML before they can be looked up by key below.
			addPreferencesFromResource(R.xml.setting);
			
			// About
			showVersionInfo();

			bindSwitchPreference("BKEY_USE_FOCUS_AUTO");		// 자동 초점
			bindSwitchPreference("BKEY_USE_SPEECH_START");		// 음성입력 자동 수행
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			String keyId = preference.getKey();
			// The new value is unboxed to boolean, which holds for the two bound switch keys. Any
			// other key falls through and is still accepted.
			if (keyId.equals("BKEY_USE_FOCUS_AUTO"))
			{
				updateSwitchValue((SwitchPreferenceEx)preference, "BKEY_USE_FOCUS_AUTO", (boolean)newValue);
			}
			else if (keyId.equals("BKEY_USE_SPEECH_START"))
			{
				updateSwitchValue((SwitchPreferenceEx)preference, "BKEY_USE_SPEECH_START", (boolean)newValue);
			}
			// Returning true lets the framework persist the new value; returning false would
			// reject the change.
			return true;
		}
	}
}
