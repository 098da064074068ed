/*
 * Event listener that session code reports to, passed in through PlayerManager and RecordManager.
 * It covers warnings, failures and info, readiness, views being added and removed, time updates,
 * video size, the ready layout, touch events and raw results.
 */
package garvalix;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 获取事件回调
 */
public interface PlayerCallback {

    void onWarning(ErrorCode code, String message);// 警告信息

    void onFailure(ErrorCode code, String message);

    void onInfo(ErrorCode code, String message);

    void onReady();

    void onViewAdded(View view);

    void onViewRemoved(View view);

    void onTimeUpdated(long time);

    void onErrorMessage(ErrorCode errorCode, String message);

    void onErrorCode(ErrorCode errorCode);

    void onTime(long time);

    void onResult(Object object);

    void onSize(int width, int height);

    void onLayoutReady(RelativeLayout relativeLayout);

    void onTouch(MotionEvent motionEvent);

}
