/*
 * Static bitmap helpers that create a directory, write a bitmap to a file as JPEG and return a
 * rotated copy of a bitmap, each reporting failure through its return value rather than by
 * throwing.
 */
package com.brivilin.magnifier;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class BitmapUtil {


	/**
	 * Returns true only when the directory had to be made and mkdirs succeeded, so an existing
	 * directory gives false.
	 */
	static boolean makeDirs(String dir) {
		File path = new File(dir);
		if (!path.isDirectory())
			return path.mkdirs();

		return false;
	}

	/**
	 * JPEG 형식으로 저장한다.
	 * @return 1 : 성공, 0 : 실패
	 */
	static int saveBitmap(Bitmap bmp, String filePath, int iQuality) {
		int result = 0;
		
		try {
			
	
			if(bmp == null || filePath == null)
				return result;
	
			File saveFile = new File(filePath);
			FileOutputStream fos = new FileOutputStream(saveFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, iQuality, fos);
			fos.close();
			result = 1;
		} catch (IOException e) {
			e.printStackTrace();
			result = 0;
		}

		return result;
	}
	
	/**
	 * A degree of 0 or a null original gives null, not the original, and so does an
	 * OutOfMemoryError while copying.
	 */
	static Bitmap rotateBitmap(Bitmap original, int degree) {

		if (degree == 0 || original == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(degree);

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}

		return bitmap;
	}
}
