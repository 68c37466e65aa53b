/*
 * An ImageView that skips drawing a missing or recycled bitmap and turns a mostly horizontal drag
 * into a single onSlide() callback per touch. ACTION_DOWN arms the drag, ACTION_MOVE fires the
 * callback once the drag passes the thresholds and then disarms it, and ACTION_UP clears the state
 * and calls performClick().
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class SlideImageView extends ImageView {
    private PointF touchStart = new PointF();
    private SlideListener slideListener = null;
    private boolean dragging;
    private boolean slideTriggered;

    public SlideImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing a recycled bitmap makes Canvas throw, so both a null and a recycled bitmap end
        // drawing before the superclass runs.
        if (getDrawable() instanceof BitmapDrawable) {
            if (((BitmapDrawable) getDrawable()).getBitmap() == null) {
                return;
            }

            if (((BitmapDrawable) getDrawable()).getBitmap().isRecycled()) {
                Log.d("ExImageView", "isRecycled()............");
                return;
            }
        }
        super.onDraw(canvas);
    }

    // 이벤트 리스너
    public interface SlideListener {
        void onSlide(boolean toRight);  // slide가 발생했음을 알린다.
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                slideTriggered = false;
                touchStart.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging == false) {
                    break;
                }

                float dx = event.getX() - touchStart.x;
                float dy = event.getY() - touchStart.y;

                // The drag must exceed 80 px sideways with |dx| > |dy|. onSlide receives true for
                // a rightward drag and false for a leftward one.
                if (Math.abs(dx) > 80 && Math.abs(dx) > Math.abs(dy)) {
                    Log.d("ACTION_MOVE", "On Drag Right...");
                    // A sideways drag with 50 px or more of vertical travel returns false without
                    // firing and stays armed, so a later move can still slide. For example, dx
                    // -120 with dy 30 calls onSlide(false), while dx 100 with dy 60 does nothing
                    // yet.
                    if (Math.abs(dy) < 50) {
                        if(slideListener != null) {
                            slideListener.onSlide(dx > 0);
                        }
                        slideTriggered = true;
                        dragging = false;
                    }
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
                dragging = false;
                // After a slide, UP still calls performClick() but returns false without passing
                // the event to the superclass; any other UP calls performClick() and then goes on
                // to the superclass.
                if (slideTriggered == true) {
                    slideTriggered = false;
                    performClick();
                    return false;
                }

                performClick();
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // 유저 이벤트 전달을 위한 리스너 등록
    public void setOnSlideNotify(SlideListener listener) {
        slideListener = listener;
    }
}
