/*
 * A started service keeps the CPU awake with a partial wake lock while it works with the assist
 * state through AssistManager. Each start initializes the SDK. If a request is pending, it fetches
 * the assist list and then toggles the assist state, freezing it when active and activating it
 * otherwise. A failure in either phase retries that phase up to three times. The lock is released
 * on success, when no request is pending, or when the retries run out.
 */
package com.garretix.corassist.App;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import garvalix.ErrorCode;

public class AssistService extends Service {
    private static String wakeLockTag = "CrAssistServiceWeakLock";
    /**
     * Both phases use this count. It is reset on each start and again after a successful list
     * fetch, so each phase gets up to three retries of its own.
     */
    int retryCount = 0;
    /**
     * Gets the result of the freeze or activate call: success releases the lock, and a failure
     * calls toggleAssist again while retries remain.
     */
    CloudAssistClient.ResultCallback assistCallback;
    private PowerManager.WakeLock wakeLock = null;

    public AssistService() {
        assistCallback= new CloudAssistClient.ResultCallback() {
            @Override
            public void onResult(int resultCode, CloudAssistClient.ApiResult result) {
                if(result.isSuccess()){
                    releaseWakeLock();
                }else {
                    // retry the request a few times before giving up
                    if(retryCount++ < 3) {
                        toggleAssist();
                    }else{
                        releaseWakeLock();
                    }
                }
            }
        };
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The state is read again on each call, so a retry after a failure acts on whatever state
     * AssistManager reports at that moment.
     */
    public void toggleAssist() {
        AssistManager manager = AssistManager.getInstance();
        if (manager.isActive()) {
            manager.freezeAssist(getApplicationContext(), assistCallback);
        } else {
            manager.activateAssist(getApplicationContext(), assistCallback);
        }
    }

    public void updateAssistInfo(final Context context){
        final AssistManager manager = AssistManager.getInstance();
        manager.initSdk(context, new AssistManager.InitCallback() {
            @Override
            public void onResult(ErrorCode errorCode) {
                // Nothing further runs when no request is pending, and the lock is released.
                if(manager.isRequested()) {
                    manager.getAssistList(getApplicationContext(), new CloudAssistClient.ResultCallback() {
                        @Override
                        public void onResult(int resultCode, CloudAssistClient.ApiResult result) {
                            if (result.isSuccess()) {
                                // Without this reset, the toggle phase would inherit the retries
                                // the list phase had used; for example, after two failed fetches
                                // only one toggle retry would remain.
                                retryCount = 0;
                                toggleAssist();
                            } else {
                                if (retryCount++ < 3) {
                                    updateAssistInfo(context);
                                } else {
                                    releaseWakeLock();
                                }
                            }
                        }
                    });
                } else {
                    releaseWakeLock();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Each start runs its own chain with its own retries and lock.
        releaseWakeLock();
        retryCount = 0;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        wakeLock.acquire();
        updateAssistInfo(getApplicationContext());
        // START_STICKY_COMPATIBILITY lets the system restart the service after it is killed, but
        // it does not promise a new onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }
}
