/*
 * Runs compute() on this worker thread and hands its string to onResult() on the main thread by
 * posting to a main-looper Handler. compute() may call postProgress(), which likewise posts
 * onProgress() calls to the main thread. Calling markFinished() before the posted delivery runs
 * makes it skip onResult().
 */
package com.brivilin.magnifier;

import android.os.Handler;
import android.os.Looper;

// Main UI Thread에서 액티비티 변수를 사용할 수 있도록 대응.
public abstract class BackgroundThread extends Thread {
    private String result;
    private boolean finished = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    BackgroundThread() {
    }

    protected abstract String compute();

    protected abstract void onResult(String result);

    // 메인 UI 쓰레드에서 실행
    private void deliverResult() {
        if (finished) {
            markFinished();
        } else {
            onResult(result);
        }
    }

    void markFinished() {
        finished = true;
    }

    // 메인 UI 쓰레드에서 실행
    private void dispatchProgress(String mesg, int percent) {
        onProgress(mesg, percent);
    }

    void onProgress(String mesg, int percent) {
    }

    protected void postProgress(String mesg, int percent) {
        mainHandler.post(() -> dispatchProgress(mesg, percent));
    }

    @Override
    public void run() {
        result = compute();
        mainHandler.post(() -> deliverResult());
    }
}
