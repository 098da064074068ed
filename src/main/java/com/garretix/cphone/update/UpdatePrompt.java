package com.garretix.cphone.update;

import android.support.v4.app.FragmentActivity;

/** Shows a startup notice as a dialog; a forced one closes the app when dismissed. */
public class UpdatePrompt {
    public interface OnCloseListener {
        void onClose();
    }

    public static void show(VersionInfo version, FragmentActivity activity, final boolean backAllowed,
                            final OnCloseListener listener) {
        MessageDialog.newInstance(activity.getSupportFragmentManager(), null, version.getTitle(), version.getText(),
                "确定", null, backAllowed, new MessageDialog.DialogListenerAdapter() {
                    @Override
                    public void onPrimaryClick() {
                        listener.onClose();
                    }
                });
    }
}
