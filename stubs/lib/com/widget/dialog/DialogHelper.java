package com.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

/**
 * Stand-in for the dialog helper library (not served): a plain Dialog without a title that shows
 * the view it is given. Title, message, buttons and listeners are the library's optional parts;
 * the callers pass none of them.
 */
public class DialogHelper {
    public enum DialogType {
        Alert
    }

    private final Dialog dialog;

    public DialogHelper(String title, String message, String positive, String negative,
                        DialogInterface.OnClickListener onClick, Context context, DialogType type,
                        DialogInterface.OnDismissListener onDismiss) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(onDismiss);
    }

    public void setView(View view) {
        dialog.setContentView(view);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
