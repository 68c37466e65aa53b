/*
 * Vibrates the device once for the given number of milliseconds through the system vibrator
 * service, with the int widened to a long.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.os.Vibrator;

import androidx.annotation.NonNull;

public class VibratorHelper {


	@SuppressWarnings("deprecation")
	static void vibrate(@NonNull Context mainContext, int milliseconds) {
		Vibrator vibrator = (Vibrator)mainContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milliseconds);
	}

}
