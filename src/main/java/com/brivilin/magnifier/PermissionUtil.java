package com.brivilin.magnifier;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtil {



    public static final String[] CAMERA_PERMISSIONS = {
        Manifest.permission.CAMERA
    };

	public static final String[] STORAGE_PERMISSIONS = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE
	};

	public static final String[] AUDIO_PERMISSIONS = {
			Manifest.permission.RECORD_AUDIO
	};



    /**
     * 퍼미션을 가지고 있는지 확인합니다.
     * @param activity
     * @param permission : 퍼미션 스트링 배열
     * @return true : 퍼미션을 가지고 있는 경우 or 버전이 마쉬멜로 미만인 경우, false: 퍼미션을 가지고 있지 않은 경우
     */
	public static boolean checkPermissions(Activity activity, String[] permission) {
		// Before API 23 permissions are granted at install time, so the check always passes.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || hasAllPermissions(activity, permission);
	}

	/**
	 * 퍼미션을 확인하고 퍼미션이 없다면 권한 요청을 합니다.
	 * @param activity
	 * @param requestCode : onRequestPermissionsResult 함수 내에서 사용될 요청 코드
	 * @param permission : 퍼미션 스트링 배열
	 * @return true : 퍼미션을 가지고 있는 경우 or 버전이 마쉬멜로 미만인 경우, false : activity가 null이거나 종료 중 또는 destroy 된 상태인 경우 or 권한 요청을 한 경우
	 */
	public static boolean requestPermissions(Activity activity, int requestCode, String[] permission) {
		// The version check comes first. A request then needs a live activity, so null, finishing
		// or destroyed activities return false without asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else if (activity == null) {
			return false;
		} else if (activity.isFinishing()) {
			return false;
		} else if (activity.isDestroyed()) {
			return false;
		}
		if (hasAllPermissions(activity, permission))
			return true;

		// Returns false right away; the user's answer arrives later in onRequestPermissionsResult
		// with this requestCode.
		ActivityCompat.requestPermissions(activity, permission, requestCode);
		return false;
	}

	/**
	 * 모든 권한이 부여되었는지 확인한다.
	 *
	 * @return
	 */
	public static boolean hasAllPermissions(Activity activity, String[] permission) {
		// An empty permission array returns true.
		for (String p : permission) {
			if (hasPermission(activity, p) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 모든 권한이 부여되었는지 검사
	 *
	 * @param grantResults
	 * @return
	 */
	public static boolean isAllGranted(final int[] grantResults) {
		// Both null and an empty array (a cancelled request) count as not granted.
		if (grantResults == null || grantResults.length == 0)
			return false;
		for (final int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	static boolean hasPermission(Activity activity, String permission) {
		// Called from inside the app, so this checks the app's own grant.
		return activity.checkCallingOrSelfPermission(permission)
			== PackageManager.PERMISSION_GRANTED;
	}

}
