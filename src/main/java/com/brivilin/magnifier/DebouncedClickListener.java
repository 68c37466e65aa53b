package com.brivilin.magnifier;

import android.os.SystemClock;
import android.view.View;

// 버튼 등 컨트롤의 클릭 이벤트를 받는다.
// 버튼을 과도하게 반복 누르면 이벤트를 무시한다. (버튼 반응 속도에 맞춘다.)
public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    final public void onClick(View v) {
        final long now = SystemClock.uptimeMillis();
        // Clicks within 400 ms of the last accepted click are dropped. Dropped clicks do not
        // extend the window, and uptimeMillis is unaffected by wall-clock changes.
        if (now - lastClickTime < 400) {
            // 반응 속도 미달 (Too Short Gap)
            return;
        }

        lastClickTime = now;
        onSingleClick(v);
    }

    // 버튼 반응 속도가 정상인 경우에만 호출한다.
    public abstract void onSingleClick(View v);
}
