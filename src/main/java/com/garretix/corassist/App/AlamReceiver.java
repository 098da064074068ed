/*
 * Runs on each received broadcast: it holds a partial wake lock while AssistManager initializes
 * the SDK and then requests the assist list. A failed list request restarts the whole
 * init-and-request sequence, up to three times. Each end of the sequence releases the lock: init
 * failure, success, retries used up, or an exception while the work starts. The work is posted to
 * a Handler, so it runs after onReceive has returned.
 */
package com.garretix.corassist.App;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import garvalix.ErrorCode;

import com.garretix.corassist.common.AppConstants;

public class AlamReceiver extends BroadcastReceiver {
    private static String logTag = "CorAlarmReceiver";
    private static String wakeLockTag = "CrAssistWeakLock";
    /**
     * Static so that a later broadcast, even one handled by another receiver object, can release a
     * lock taken for an earlier one; null means no lock is held.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * The check retryCount++ < 3 passes at 0, 1 and 2, so one sequence makes at most four list
     * attempts before it gives up and releases the lock.
     */
    private int retryCount = 0;

    private void releaseWakeLock() {
        Log.i(AppConstants.TAG, "AlamReceiver.ReleaseWeakLock");
        if (wakeLock != null) {
            Log.i(AppConstants.TAG, "AlamReceiver.ReleaseWeakLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * A failed list request calls this method again, so each retry also initializes the SDK again
     * before it asks for the list.
     */
    private void updateAssistInfo(final Context context){
        final AssistManager assistManager = AssistManager.getInstance();
        Log.i(AppConstants.TAG, "AlamReceiver.UpdateAssistInfo");
        assistManager.initSdk(context,new AssistManager.InitCallback() {
            @Override
            public void onResult(ErrorCode errorCode) {
                if (errorCode != ErrorCode.QCIErr_INIT_SUCCESS) {
                    Log.i(AppConstants.TAG, "AlamReceiver.IntializeSDK failed: " + errorCode);
                    releaseWakeLock();
                    return;
                }

                Log.i(AppConstants.TAG, "AlamReceiver.IntializeSDK Succeed! call RequestAssistInfo");
                assistManager.getAssistList(context, new CloudAssistClient.ResultCallback() {
                    @Override
                    public void onResult(int resultCode, CloudAssistClient.ApiResult result) {
                        if(result.isSuccess()){
                            releaseWakeLock();
                        }else {
                            // retry the whole update a few times before giving up
                            if(retryCount++ < 3) {
                                updateAssistInfo(context);
                            }else{
                                releaseWakeLock();
                            }
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The update continues through asynchronous callbacks after onReceive returns, so the lock
        // keeps the CPU awake until one of them releases it. An earlier alarm's lock is released
        // first, so the field never loses a held lock.
        releaseWakeLock();
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        wakeLock.acquire();
        Log.i(AppConstants.TAG,"AlamReceiver.onReceive");
        // Built without a looper argument, this Handler uses the current thread's looper, so the
        // update runs on that thread once onReceive has finished.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    updateAssistInfo(context);
                }catch (Exception e){
                   releaseWakeLock();
                }
            }
        });
    }
}
