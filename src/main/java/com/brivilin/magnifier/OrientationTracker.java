/*
 * Turns raw sensor angles into three buckets and reports a bucket to an OrientationListener only
 * after it has been seen on several readings in a row and differs from the last one reported.
 * setListening() must be called to start readings. It also clears the stability state, so the
 * first stable bucket after enabling is reported.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class OrientationTracker {
    private OrientationEventListener orientationListener;
    private OrientationListener listener = null;
    private int stableCount = 0;
    private int lastOrientation = -1;
    private int confirmedOrientation = -1;

    public interface OrientationListener {
        void onOrientationConfirmed(int orientation, int angle);
    }

    public OrientationTracker(Context context) {
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_GAME) {
            @Override
            public void onOrientationChanged(int angle) {
                int orientation = 0;
                // 240..290 gives 4 and 65..239 gives -1. Everything else gives 0, including 0..64,
                // 291..359 and the -1 the listener sends when the device lies flat.
                if (angle >= 240 && angle <= 290) {
                    orientation = 4;
                } else if (angle <= 290 && angle >= 65) {
                    orientation = -1;
                }

                if (orientation == lastOrientation) {
                    stableCount++;
                } else {
                    stableCount = 0;
                }
                lastOrientation = orientation;

                // Five equal readings in a row confirm a bucket: the first resets the count to 0
                // and the next four raise it to 4, which exceeds 3.
                if (stableCount > 3) {
                    if (confirmedOrientation == lastOrientation) {
                        return;
                    }

                    confirmedOrientation = lastOrientation;
                    if (listener != null) {
                        listener.onOrientationConfirmed(confirmedOrientation, angle);
                    }
                }
            }
        };
    }

    public void setListening(boolean listening) {
        lastOrientation = -1;
        // No bucket is MIN_VALUE, so the -1 bucket is reported too.
        confirmedOrientation = Integer.MIN_VALUE;
        stableCount = 0;
        if (listening && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }
}
