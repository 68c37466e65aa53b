/*
 * Lets the user zoom and pan a drawable by driving this view's image matrix from touch input. The
 * touch listener snapshots currentMatrix into savedMatrix at each gesture start. On every move it
 * rebuilds currentMatrix from that snapshot plus the drag offset or pinch ratio, then passes it
 * through constrainMatrix before applying it. constrainMatrix clamps or centres the translation,
 * rolls back to boundedMatrix when the scale passes zoomMax, and reports whether the image sits at
 * fitScale. fitToView derives fitScale from the view and drawable sizes whenever a bitmap is set
 * or the layout size changes. Double taps toggle between fit and 2x, and a long-press timer plus a
 * delayed release check report press state to the ZoomListener.
 */
package com.brivilin.magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class LibZoomImageView extends SlideImageView {

    /**
     * Upper bound on the matrix scale, checked in constrainMatrix; setZoomMax never lets it drop
     * below 2.
     */
    private float zoomMax = 4f;
    private Matrix currentMatrix = new Matrix();
    /**
     * Snapshot taken at gesture start; moves rebuild from it, so offsets and pinch ratios are
     * measured from the start of the gesture rather than accumulated per event.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Last matrix accepted by constrainMatrix, restored when a new scale exceeds zoomMax.
     */
    private Matrix boundedMatrix = new Matrix();
    /**
     * 0 = moves ignored, 1 = one-finger drag, 2 = pinch (set only when the two fingers start more
     * than 10 px apart).
     */
    private int touchMode = 0;
    /**
     * First finger position at ACTION_DOWN; origin of drag offsets and centre of the double-tap
     * zoom.
     */
    private PointF downPoint = new PointF();
    /**
     * Pivot for pinch scaling, taken when the pinch starts; setZoom also scales about it.
     */
    private PointF midPoint = new PointF();
    private float startSpacing = 1f;
    /**
     * Wall-clock time of the previous ACTION_DOWN; a new down within 340 ms counts as a double
     * tap.
     */
    private long lastTapTime;
    private boolean atFitScale; /* true = image is shown at fit scale */
    private int layoutWidth; /* width of view at last check */
    private int layoutHeight; /* height of view at last check */
    private float widthScale;
    private float heightScale;
    /**
     * Larger of the two axis scales in auto-fit mode (fills the view, may crop), smaller otherwise
     * (whole image visible). Example: view 1080x1920, drawable 540x1280 gives 2 and 1.5, so
     * fitScale is 2 or 1.5.
     */
    private float fitScale;
    /**
     * Set when the long-press countdown finishes with reason 1; blocks the delayed release report.
     */
    private boolean timerFired;
    private boolean longPressPending; /* true = timer is running to wait for long press */
    private boolean multiTouch; /* true = motion involves multiple touch points */
    private boolean autoFit; /* true = scale image so that it fills the whole view */
    private boolean doubleTapped; /* true = double tap action is active */
    private boolean fixImage;
    /**
     * When true, the touch listener consumes every event without acting on it.
     */
    private boolean inputDisabled;
    private View zoomTarget; /* view reported with pan events */
    private CountDownTask timer;
    ZoomListener listener = null;

    /**
     * onPan receives the offset of a one-finger drag released at fit scale. onPressState gets true
     * from the long-press timer and false from the delayed release check. onScaleStateChanged is
     * passed atFitScale after every constrainMatrix call.
     */
    public interface ZoomListener {
        void onPan(View view, int xOffset, int yOffset);

        void onPressState(boolean pressdown);

        void onScaleStateChanged(boolean isMaximumScale);

    }

    public LibZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initView(context);
    }

    /**
     * initView switches to MATRIX scaling and hooks the touch listener; fitScale stays 0 until
     * fitToView runs with a nonzero size.
     */
    public LibZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Replaces the matrix with a pure fitScale scale; constrainMatrix then supplies the
     * translation, centring the image on any axis where it is smaller than the view.
     */
    private void fitImage()
    {
        log("fitImage::m_is_fix_image=" + fixImage + " m_scz=" + fitScale);
        currentMatrix = new Matrix();
        currentMatrix.postScale(fitScale, fitScale);
        constrainMatrix(currentMatrix);
        this.setImageMatrix(currentMatrix);
    }



    private void initView(Context context) {
        fixImage = false;
        timer = null;
        this.setOnTouchListener(touchListener);
        this.setScaleType(ScaleType.MATRIX);
        this.inputDisabled = false;
        this.zoomTarget = this;
    }

    /**
     * Works on the nine raw matrix values and writes them back, so the passed matrix is adjusted
     * in place.
     */
    private void constrainMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        float[] vOld = new float[9];
        boundedMatrix.getValues(vOld);

        Drawable drawable = getDrawable();
        if (drawable == null){
            return;
        }

        int vw = this.getWidth();
        int vh = this.getHeight();
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // Drawn size in whole pixels at the current scale; all bounds below compare against these
        // values.
        int cw = (int) (dw * v[Matrix.MSCALE_X]); /* current drawn width */
        int ch = (int) (dh * v[Matrix.MSCALE_Y]); /* current drawn height */
        boolean fLargeEnoughForPan = (cw >= vw || ch >= vh);
        boolean fSmallEnoughForPan = (cw < vw && ch < vh);

        // An image smaller than the view on both axes snaps back to fitScale, so zooming out past
        // fit is undone. Example: view 1000x800, drawable 500x400 at scale 1.5 gives 750x600,
        // which is reset.
        if (!fLargeEnoughForPan && fSmallEnoughForPan) {
            /* completely remove zoom/pan */
            v[Matrix.MSCALE_X] = fitScale;
            v[Matrix.MSCALE_Y] = fitScale;
            cw = (int) (dw * v[Matrix.MSCALE_X]);
            ch = (int) (dh * v[Matrix.MSCALE_Y]);
        }

        // For an image larger than the view, translation is held in [view - drawn, 0] so no gap
        // shows at an edge. Example: 1000 px view, 1500 px image, x = -700 becomes -500, and x =
        // 50 becomes 0.
        if (v[Matrix.MTRANS_X] < (vw - cw)) {
            /* too far left */
            v[Matrix.MTRANS_X] = (vw - cw);
        }
        if (v[Matrix.MTRANS_Y] < (vh - ch)) {
            /* too far up */
            v[Matrix.MTRANS_Y] = (vh - ch);
        }
        if (v[Matrix.MTRANS_X] > 0) {
            v[Matrix.MTRANS_X] = 0f; /* too far right */
        }
        if (v[Matrix.MTRANS_Y] > 0) {
            v[Matrix.MTRANS_Y] = 0f; /* too far down */
        }

        // Over the limit, scale and translation are taken from the last accepted matrix, so a
        // pinch past zoomMax freezes at the previous state rather than landing exactly on zoomMax.
        if ((v[Matrix.MSCALE_X] > zoomMax) || (v[Matrix.MSCALE_Y] > zoomMax)) {
            /* Scale factor too great.  Back off and use old translation/scaling factors. */
            v[Matrix.MSCALE_X] = vOld[Matrix.MSCALE_X];
            v[Matrix.MSCALE_Y] = vOld[Matrix.MSCALE_Y];
            v[Matrix.MTRANS_X] = vOld[Matrix.MTRANS_X];
            v[Matrix.MTRANS_Y] = vOld[Matrix.MTRANS_Y];
        }

        // Centring comes after clamping, so on an axis narrower than the view it overrides the
        // edge bounds.
        if (cw < vw) {
            /* picture is not as wide as view */
            v[Matrix.MTRANS_X] = (float) vw / 2f - (float) cw / 2f; /* center it horizontally */
        }
        if (ch < vh) {
            v[Matrix.MTRANS_Y] = (float) vh / 2f - (float) ch / 2f; /* center it vertically */
        }

        // Exact float comparison; true only when both scales equal fitScale, as after a snap or a
        // fit matrix.
        atFitScale = (fitScale == v[Matrix.MSCALE_X]) && (fitScale == v[Matrix.MSCALE_Y]);
        matrix.setValues(v);

        // Remembered as the rollback point. The listener is told on every call, even if nothing
        // changed.
        boundedMatrix.set(matrix);
        if (this.listener != null) {
            listener.onScaleStateChanged(atFitScale);
        }
    }

    /**
     * Reads pointers 0 and 1, so it needs an event with at least two pointers.
     */
    private void computeMidPoint(PointF mid, MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        mid.set((x0 + x1) / 2f, (y0 + y1) / 2f);
    }

    /**
     * Euclidean distance between pointers 0 and 1; e.g. (0,0) and (30,40) gives 50.
     */
    private float spacing(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * After 170 ms on the main looper, reports release only if the long press did not fire, no
     * second finger joined, the press is still pending and no double tap is active. The flags are
     * read when the runnable runs, so a new touch within 170 ms can change the outcome.
     */
    private void postDelayedRelease() {
        if (this.listener != null) {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!timerFired && !multiTouch && longPressPending && doubleTapped == false) {
                        listener.onPressState(false);
                    }
                }
            }, 170);
        }
    }

    /**
     * Returns early without a drawable or before layout gives a nonzero size; onLayout retries
     * later.
     */
    private void fitToView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        widthScale = (float) getWidth() / (float) drawable.getIntrinsicWidth();
        heightScale = (float) getHeight() / (float) drawable.getIntrinsicHeight();

        if (this.autoFit) {
            fitScale = Math.max(widthScale, heightScale);
            currentMatrix = new Matrix();
            currentMatrix.postScale(fitScale, fitScale);
            constrainMatrix(currentMatrix);
            this.setImageMatrix(currentMatrix);

            // scale image up to ensure that it fills view completely
            savedMatrix.set(currentMatrix);
            // The 1.01 step about the top-left corner enlarges the fit slightly; constrainMatrix
            // then re-clamps the translation.
            currentMatrix.postScale(1.01f, 1.01f, 0f, 0f);
            constrainMatrix(currentMatrix);
            this.setImageMatrix(currentMatrix);
        } else {
            fitScale = Math.min(widthScale, heightScale);
            this.fitImage();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only real layout changes are considered, and a refit happens only when the size differs
        // from the stored one.
        if (changed == false) {
            return;
        }
        int newWidth = right - left + 1;
        int newHeight = bottom - top + 1;
        if ((layoutWidth != newWidth) || (layoutHeight != newHeight)) {
            fitToView();
            layoutWidth = newWidth;
            layoutHeight = newHeight;
        }
    }

    @Override
    public boolean performClick(){
        return super.performClick();
    }

    /**
     * Any running countdown is killed first. With millis <= 0 the new task is killed at once, so
     * setTimer(0) acts as a cancel.
     */
    private void setTimer(int millis) {
        if (timer != null) {
            timer.kill();
        }
        timer = new CountDownTask();
        if (millis > 0) {
            timer.start(millis);
        } else {
            timer.kill();
        }

        timer.setListener(new CountDownTask.CountDownListener() {

            @Override
            public void onProgress(int percent, int seconds) {
            }

            @Override
            public void onFinish(int ireason) {
                // Only finish reason 1 counts as a completed long press.
                if (ireason == 1) {
                    timerFired = true;
                    if (listener != null) {
                        listener.onPressState(true);
                    }

                }
            }
        });
    }

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Still returns true so the event is consumed while input is off.
            if(inputDisabled == true){
                return true;
            }

            // The listener consumes every event, so the click is triggered here on release to keep
            // click handling and accessibility working.
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                performClick();
            }

            ImageView imageView = (ImageView) view;
            // Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
            // finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    log("ACTION_DOWN::");
                    multiTouch = false;
                    savedMatrix.set(currentMatrix);
                    downPoint.set(event.getX(), event.getY());
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastTapTime;
                    lastTapTime = System.currentTimeMillis();
                    // Example: downs at 1000 ms and 1250 ms give 250 < 340. A zoomed image returns
                    // to fit; a fitted one doubles about the tap, which constrainMatrix rolls back
                    // if 2 x fitScale exceeds zoomMax.
                    if (elapsed < 340) {
                        doubleTapped = true;
                        if (atFitScale == false) {
                            fitImage();
                        } else {
                            log("Zooming...");
                            savedMatrix.set(currentMatrix);
                            // The zoom centre is the tapped spot.
                            currentMatrix.postScale(2f, 2f, downPoint.x, downPoint.y);
                            constrainMatrix(currentMatrix);
                            imageView.setImageMatrix(currentMatrix);

                        }
                        // Mode 0 makes moves ignored until the next down, and setTimer(0) cancels
                        // the long press.
                        touchMode = 0;
                        setTimer(0); // kill press down task.
                    } else {
                        touchMode = 1;
                        doubleTapped = false;
                        timerFired = false;
                        longPressPending = true;
                        // A single down starts an 800 ms countdown that reports a long press
                        // unless a move, second finger or release cancels it.
                        setTimer(800); /* long tap timer */
                    }

                }
                break;

                case MotionEvent.ACTION_POINTER_DOWN: {
                    log("ACTION_POINTER_DOWN: ");
                    multiTouch = true;
                    longPressPending = false;
                    setTimer(0); /* kill long tap timer */
                    startSpacing = spacing(event);
                    // Fingers 10 px apart or closer don't start a pinch; touchMode keeps its
                    // previous value.
                    if (startSpacing > 10f) {
                        longPressPending = false;
                        savedMatrix.set(currentMatrix);
                        computeMidPoint(midPoint, event);
                        touchMode = 2;
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    // getX/getY read pointer 0, so offsets track the first finger from its down
                    // point.
                    float xMove = event.getX() - downPoint.x;
                    float yMove = event.getY() - downPoint.y;
                    float drag = Math.max(Math.abs(xMove), Math.abs(yMove));

                    // Outside a pinch, moves under 20 px on both axes from the first finger's down
                    // point are jitter. They neither cancel the long press nor change the matrix.
                    if (drag < 20 && touchMode != 2) {
                        break; // no significant move...so ignore.
                    }

                    longPressPending = false;

                    if (touchMode == 1) {
                        setTimer(0); /* kill long tap timer */
                        if (atFitScale) {
                            // no panning at fit scale
                            break;
                        }
                        // The drag offset is applied to the gesture-start snapshot. At fit scale
                        // the matrix stays put, and the drag is reported on release instead.
                        currentMatrix.set(savedMatrix);
                        currentMatrix.postTranslate(xMove, yMove);
                    } else if (touchMode == 2) {
                        setTimer(0); /* kill long tap timer */

                        // Example: start spacing 100, now 150, giving a scale of 1.5 about the
                        // pinch midpoint. Spacings of 10 px or less are skipped.
                        float newSpacing = spacing(event);
                        if (newSpacing <= 10f)
                            break;

                        currentMatrix.set(savedMatrix);
                        float scale = newSpacing / startSpacing;
                        currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    } else {
                        break;
                    }
                    // Every matrix change passes through constrainMatrix before it is shown.
                    constrainMatrix(currentMatrix);
                    imageView.setImageMatrix(currentMatrix);
                }
                break;

                case MotionEvent.ACTION_POINTER_UP: { /*
                     * allow multiple fingers to be
                     * released
                     */
                    setTimer(0);
                    longPressPending = false;
                    touchMode = 0;
                }
                break;

                case MotionEvent.ACTION_UP: {
                    setTimer(0);
                    // Offsets are truncated to int, and onPan fires only for a one-finger drag
                    // released at fit scale.
                    postDelayedRelease();
                    if (atFitScale
                            && touchMode == 1) { /* allow horizontal pan */
                        float xMove = event.getX() - downPoint.x;
                        float yMove = event.getY() - downPoint.y;
                        if (LibZoomImageView.this.listener != null) {
                            listener.onPan(zoomTarget, (int) xMove, (int) yMove);
                        }
                    }
                    touchMode = 0;
                }
                break;
            }
            return true;
        }
    };

/**
     * Set the maximum scale factor allowed for this image.  The image can still be
     * reduced below the set value to fill the area available for display of the image.
     * @param max maximum scale factor; values below 2 are raised to 2.  The default is 4.
     */
    public void setZoomMax(float max) {
        // Example: setZoomMax(1.5) stores 2.
        zoomMax = Math.max(2, max);
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Clearing the stored size makes the next onLayout change refit even if the size matches
        // the old one.
        layoutWidth = 0; // force size evaluation at next size change.
        layoutHeight = 0;
        if (bm == null) {
            return;
        }

        // Fits immediately; if the view is not laid out yet, fitToView returns and onLayout fits
        // later.
        fitToView();
    }

    public void setOnNotify(ZoomListener listener) {
        this.listener = listener;
    }

    public void setAutoFit(boolean afit) {
        // Read only by fitToView, so it takes effect at the next bitmap or size change.
        this.autoFit = afit;
    }

    public void setZoomingAction(boolean fixImage) {
        this.fixImage = fixImage;

        if (fixImage) {

            setScaleType(ImageView.ScaleType.MATRIX);

        } else {

            // ImageView applies the image matrix only in MATRIX scale type, so with CENTER this
            // class's matrix is not shown.
            setScaleType(ImageView.ScaleType.CENTER);

        }
        log("setZoomingAction::m_is_fix_image=" + fixImage);

    }

    public void setZoom(float scale) { /*
     * Allows external code to set the
     * zoom level
     */
        this.currentMatrix.set(this.savedMatrix);
        this.currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
        constrainMatrix(this.currentMatrix);
        this.setImageMatrix(this.currentMatrix);
    }

    /**
     * Body is empty, so every log call has no effect.
     */
    private void log(String msg) {
    }

}
