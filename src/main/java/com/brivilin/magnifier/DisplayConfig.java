/*
 * Fills static display settings once per process: the cache directory path, one thumbnail size and
 * three text sizes derived from screen width. Each block in init runs only while its value is
 * still unset, so later calls keep the first results.
 */
package com.brivilin.magnifier;

import android.content.Context;

import java.util.Locale;

public class DisplayConfig {

	static String cacheDir = null;
	
	static int thumbPhotoSize = 0;
	static int thumbCardSize = 0;
	
	static int textMaxSize = 0;
	static int textMidSize = 0;
	static int textMinSize = 0;
	
	@SuppressWarnings("deprecation")
	static String getLanguage(){
		return Locale.getDefault().getLanguage();
	}
	
	static String getString(Context mainContext, int strId){
		String str = "???";
		if(mainContext != null)
			str = mainContext.getResources().getString(strId);
		
		return str;
	}
	
	static void init(Context context, boolean isEconomyMode){

		// CACHE_DIR
		if(cacheDir == null)
		{
			cacheDir = context.getCacheDir().getAbsolutePath();
			System.out.println("Cache Dir > " + cacheDir);
		}
		FileUtil.makeDirs(cacheDir);
		
		// Thumbnail size
		if(thumbPhotoSize < 1 || thumbCardSize < 1)
		{
			int scale = (int)(ScreenUtil.getScreenWidth(context)*0.3f);
			// Example: a screen width of 1080 gives scale 324, then 129 after the 0.4 factor,
			// rounded down to the even 128 for both thumbnail sizes.
			thumbCardSize = thumbPhotoSize = (((int)(scale*0.4f))/2)*2;
			System.out.println("THUM SIZE INFO:: THUM_NORM_PHOTO="+thumbPhotoSize+", THUM_NORM_NCARD="+thumbCardSize);
		}
		
		// Text size
		if(textMaxSize == 0)
		{
			int screenWidth = ScreenUtil.getScreenWidth(context);
			// 기본은 16인데,  텍스트를 크게 하려먼 이 값을 키운다.
			int default_size = 16;	
			
			int message_size = ScreenUtil.fitTextSize(context, default_size, (int)( screenWidth * 0.1f ), "홍길동");

			// The base is capped at 30 and each size has a floor; a base of 30 gives 27, 24 and 21
			// in normal mode, and 26, 22 and 19 in economy mode.
			int baseSize = Math.min(30, message_size);
			
			if(isEconomyMode){
				textMaxSize = Math.max(17, (int)(baseSize * 0.88f));
				textMidSize = Math.max(14, (int)(baseSize * 0.75f));
				textMinSize = Math.max(11, (int)(baseSize * 0.65f));
			} else {
				textMaxSize = Math.max(18, (int)(baseSize * 0.90f));
				textMidSize = Math.max(15, (int)(baseSize * 0.80f));
				textMinSize = Math.max(12, (int)(baseSize * 0.70f));
			}
			System.out.println("TextBASE="+baseSize+", TEXT_MAX_VALUE="+textMaxSize +", TEXT_MID_VALUE="+textMidSize+", TEXT_MIN_VALUE="+textMinSize );
		}
		
	}
	
}
