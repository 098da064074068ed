package com.garretix.cphone.update;

import com.garretix.cphone.base.BaseActivity;

/** Shows a cloud message as a dialog over the screen in front. */
public class MessagePopup {

    public static MessageDialog show(CloudCmd message, BaseActivity activity, boolean cancelable,
                                     MessageDialog.DialogListener listener) {
        return MessageDialog.newInstance(activity.getSupportFragmentManager(), null, message.getTitle(),
                message.getContent(), "知道了", null, cancelable, listener);
    }
}
