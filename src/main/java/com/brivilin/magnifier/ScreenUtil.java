/*
 * Static screen helpers: display size from the WindowManager, dp-to-pixel conversion rounded to
 * the nearest pixel, a loop that searches for a font size that fills a pixel width, and a black
 * status bar.
 */
package com.brivilin.magnifier;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtil {
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the point stays at (0, 0), so callers that scale by it get zero
        // sizes.
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        }
        return size;
    }

    public static int getScreenWidth(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getSize(size);
        }

        return size.x;
    }

    static public int dpToPx(final Context context, final int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 7 dp at density 1.5 is 10.5 +
        // 0.5 = 11 px.
        return (int) ((float) dp * density + 0.5f);
    }

    /**
     * Grows the size by 1 dp from basic until the text's measured pixel width reaches targetSize.
     * The result is capped at 30, so the growth stops there: a fit that would need 34, or an empty
     * text that never reaches the width, returns 30.
     */
    public static int fitTextSize(Context context, int basic, int targetSize, String text) {
        Paint paint = new Paint();
        Rect boundsBuffer = new Rect();

        int textSize = basic;
        int width = 0;

        while (true) {
            // Each step converts the dp size to pixels for the Paint and measures the text's width
            // on one line in pixels, so targetSize is a pixel count; a basic at or above 30
            // returns 30 after one measurement.
            paint.setTextSize(ToastUtil.dpToPx(context, textSize));
            width = (int) Math.ceil(paint.measureText(text));

            if (width >= targetSize || textSize >= 30) {
                int font = Math.min(30, textSize);
                System.out.println("getTextSize:" + text + ", font=" + font + " width=" + width + " targetSize=" + targetSize);
                return font;
            }

            textSize++;
        }
    }

    public static void setTransparentStatusBar(Activity activity) {
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        // Below Lollipop the window is left unchanged. From Lollipop on, the window draws its own
        // system-bar background, the translucent status flag is cleared and the status bar becomes
        // black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // 상태바 색상 블랙
            window.setStatusBarColor(Color.BLACK);
        }
    }
}
