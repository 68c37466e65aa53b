/*
 * A singleton that sets the app's directory layout on first use: Temp, Data and NDK under the
 * internal files directory, a Share folder on external storage, and the database file path. It
 * creates the directories as it is built.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

public class StoragePaths {

	/**
	 * The field initializer runs before the constructor body, so this path is set when makeDirs is
	 * called on it.
	 */
	private String shareDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MAGNIFER/Share"; 
	private String tempDir;
	private String dataDir;
	private String ndkDir;
	private String basePath;

	private String dbPath;
	
	StoragePaths(Context context){

		String cache;

		cache = context.getCacheDir().getAbsolutePath();

		String data = context.getFilesDir().getAbsolutePath();
		tempDir = data + "/Temp";
		dataDir = data + "/Data";
		ndkDir = data + "/NDK";

		dbPath = context.getDatabasePath("magnifier.db").getAbsolutePath();
		context.getDatabasePath("magnifier_pic.db").getAbsolutePath();

		FileUtil.makeDirs(ndkDir);
		FileUtil.makeDirs(dataDir);
		FileUtil.makeDirs(tempDir);
		FileUtil.makeDirs(shareDir);

		basePath = tempDir;
	}


	// ----------------------------------------------------------------------------------------------------------------------------------------
	// -- Singleton
	// ----------------------------------------------------------------------------------------------------------------------------------------
	private static StoragePaths instance = null;
	public static synchronized StoragePaths getInstance(Context context){
		if (instance == null) {
			instance = new StoragePaths(context);
			Log.i("DataPath", "getInstance()::Allocate ...");
		}

		return instance;
	}

	public String getDbPath(){
		return dbPath;
	}

	/**
	 * Joins onto the Temp directory: "a.jpg" becomes ".../Temp/a.jpg", while a null or empty name
	 * gives the Temp directory itself.
	 */
	public String resolvePath(String name){

		if(name != null && name.length() >= 1)
		{
			return basePath + "/" + name;
		}
		else
		{
			return basePath;
		}
	}

}
