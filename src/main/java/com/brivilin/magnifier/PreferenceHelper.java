/*
 * Wraps the app's default SharedPreferences. Every getInstance call runs loadDefaults, which
 * applies the values from the settings XML only until a marker key has been stored.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PreferenceHelper {
	
	/**
	 * Static, so each constructor call replaces the preferences shared by all instances.
	 */
	private static SharedPreferences prefs = null;
	private static PreferenceHelper instance = null;
	
	public PreferenceHelper(Context context){
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static synchronized PreferenceHelper getInstance(Context context) {
		if(instance == null)
			instance = new PreferenceHelper(context);
		
		instance.loadDefaults(context);
		return instance;
	}
	
	public void loadDefaults(Context context){
		
		if(false == contains("BKEY_LOAD_DEFAULT"))
		{
			Log.i("PREF", "load Default Setting Data...");
			PreferenceManager.setDefaultValues(context, R.xml.setting, false);
			putBoolean("BKEY_LOAD_DEFAULT", true);
		}
	}
	
	
	boolean getBoolean(String key){
		// An absent key or missing preferences reads as false.
		if(prefs == null || prefs.contains(key) == false)
			return false;

		return prefs.getBoolean(key, false);
	}
	
	boolean contains(String key){
		return prefs.contains(key);
	}
	
	void putBoolean(String key, boolean bValue){

		if(prefs == null)
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null)
		{
			return;
		}

		editor.putBoolean(key, bValue);
		// commit writes synchronously, so the value is stored when this returns.
		editor.commit();
	}
}
