package com.garretix.corassist.App;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import garvalix.ErrorCode;

import com.garretix.corassist.common.AppConstants;

/**
 * Alarm-driven receiver that keeps a partial wake lock held while the assist list is refreshed,
 * releasing it once the list loads or the retries run out.
 */
public class AlamReceiver extends BroadcastReceiver {
    private static String logTag = "CorAlarmReceiver";
    private static String wakeLockTag = "CrAssistWeakLock";
    private static PowerManager.WakeLock weakLock = null;
    private int retryCount = 0;

    private void releaseWeakLock() {
        Log.i(AppConstants.TAG, "AlamReceiver.ReleaseWeakLock");
        if (weakLock != null) {
            Log.i(AppConstants.TAG, "AlamReceiver.ReleaseWeakLock");
            weakLock.release();
            // Nulling the field makes any later release call a no-op.
            weakLock = null;
        }
    }

    private void updateAssistInfo(final Context context){
        final AssistManager assistManager = AssistManager.getInstance();
        Log.i(AppConstants.TAG, "AlamReceiver.UpdateAssistInfo");
        assistManager.initSdk(context,new AssistManager.InitCallback() {
            @Override
            public void onResult(ErrorCode rs) {
                if (rs != ErrorCode.QCIErr_INIT_SUCCESS) {
                    Log.i(AppConstants.TAG, "AlamReceiver.IntializeSDK failed: " + rs);
                    releaseWeakLock();
                    return;
                }

                Log.i(AppConstants.TAG, "AlamReceiver.IntializeSDK Succeed! call RequestAssistInfo");
                assistManager.getAssistList(context, new CloudAssistClient.ResultCallback() {
                    @Override
                    public void onResult(int httpRs, CloudAssistClient.ApiResult apiRs) {
                        if(apiRs.isSuccess()){
                            releaseWeakLock();
                        }else {
                            // retry the whole update a few times before giving up
                            if(retryCount++ < 3) {
                                // The counter is compared before it is incremented, so counts 0, 1
                                // and 2 retry: four attempts in total.
                                updateAssistInfo(context);
                            }else{
                                releaseWeakLock();
                            }
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager pM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The update continues through asynchronous callbacks after onReceive returns, so the lock
        // keeps the CPU awake until one of them releases it. An earlier alarm's lock is released
        // first, so the field never loses a held lock.
        releaseWeakLock();
        weakLock = pM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        weakLock.acquire();
        Log.i(AppConstants.TAG,"AlamReceiver.onReceive");
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    updateAssistInfo(context);
                }catch (Exception e){
                   // Only exceptions thrown while starting the update land here; failures reported
                   // later arrive through the callbacks.
                   releaseWeakLock();
                }
            }
        });
    }
}
