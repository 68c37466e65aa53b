/*
 * Shows short toasts through one shared Toast object, created with the application context on
 * first use, so later calls change the text and position of that same toast.
 */
package com.brivilin.magnifier;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
    // 토스트 메시지 출력 (메시지, 위치, 띄우는 y위치)
    static void showToast(Activity activity, String mesg, int pos, int padding) {
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(activity.getApplicationContext(), mesg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(mesg);
        }

        // pos below 0 places the toast at the top and above 0 at the bottom, both offset by
        // padding dp (20 dp at density 2 is 40 px); pos 0 centres it and ignores padding.
        int posY = dpToPx(activity, padding);
        if (pos < 0) { //상
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, posY);
        } else if (pos == 0) { //중
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else { // 하
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, posY);
        }

        toast.show();
    }

    private static Toast toast;
    static int dpToPx(final Context context, final int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }
}
