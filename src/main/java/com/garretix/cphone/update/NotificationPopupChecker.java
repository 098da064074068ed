/*
 * Delivers a cloud message either as a system notification or as an in-app popup, depending on
 * whether an activity is current. showOrNotify first defers to the inherited check and skips a
 * message whose command id is already recorded as shown. With no current activity it posts a
 * notification and keeps its id. On a later call with an activity it cancels that notification,
 * records the command id and shows the popup.
 */
package com.garretix.cphone.update;

import android.app.NotificationManager;
import android.content.Context;

import com.garretix.apputil.log.Logger;
import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.core.model.KeyValuePair;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.base.NotificationHelper;
import com.garretix.cphone.base.ThisApplication;

import java.util.ArrayList;

public class NotificationPopupChecker extends PopupChecker {
    /**
     * Zero means no notification is outstanding. It is set from showNotification and reset to zero
     * after the cancel.
     */
    protected int notificationId = 0;

    @Override
    public boolean isSilent() {
        return true;
    }

    @Override
    public boolean showOrNotify() {
        // A false result from the base check ends here with true, as does an already recorded id,
        // so neither path shows anything.
        if (!super.showOrNotify()) {
            return true;
        }
        if (AppSettings.getInstance().isCurrentCloudMsg(message.getCmdId())) {
            return true;
        }

        ThisApplication application = ThisApplication.getInstance();
        BaseActivity currentActivity = ThisApplication.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            // The notification carries the command id and a source marker as key-value extras.
            // This is the only path that returns false.
            ArrayList<KeyValuePair> items = new ArrayList<>();
            items.add(new KeyValuePair("CmdId", message.getCmdId()));
            items.add(new KeyValuePair("NotificationSource", "CloudName"));
            notificationId = NotificationHelper.showNotification(application, message.getTitle(), message.getContent(), items);
            return false;
        }

        if (notificationId > 0) { // 有通知条，取消它
            NotificationManager mgr = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.cancel(notificationId);
            notificationId = 0;
        }

        Logger.info(TAG, "current not null. show dialog");
        // The id is recorded before the popup is shown, so the check above suppresses repeats of
        // this message.
        AppSettings.getInstance().setCloudMsgShowId(message.getCmdId());
        MessagePopup.show(message, currentActivity, false, null);
        return true;
    }
}
