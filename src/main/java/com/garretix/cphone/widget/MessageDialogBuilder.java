/*
 * Gathers dialog settings through chained calls; show then hands them to MessageDialog.newInstance
 * and maps its primary and secondary clicks to the DialogCallback's positive and negative. Call
 * build before show when no button was added, so the dialog gets a default one.
 */
package com.garretix.cphone.widget;

import android.support.v4.app.FragmentManager;

import com.garretix.cphone.update.MessageDialog;

/** Builds and shows a MessageDialog with one or two buttons. */
public class MessageDialogBuilder {
    private String title = "";
    private String message = "";
    private final String[] buttons = new String[2];
    private int buttonCount;
    private boolean cancelable = true;
    private DialogCallback callback;

    /**
     * Null for create(), so the dialog gets no icon name; only createVip sets it.
     */
    private String icon;

    public static MessageDialogBuilder create() {
        return new MessageDialogBuilder();
    }

    /** A dialog about the VIP service, with the warning icon. */
    public static MessageDialogBuilder createVip() {
        MessageDialogBuilder builder = new MessageDialogBuilder();
        builder.icon = "warning";
        return builder;
    }

    public MessageDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public MessageDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /** Adds a line to the message. */
    public MessageDialogBuilder addMessage(String line) {
        // Example: on "", adding "a" gives "a", and adding "b" then gives "a\nb".
        message = message.isEmpty() ? line : message + "\n" + line;
        return this;
    }

    public MessageDialogBuilder addButton(String text) {
        // There are only two slots, so a third call throws ArrayIndexOutOfBoundsException.
        buttons[buttonCount++] = text;
        return this;
    }

    public MessageDialogBuilder setCallback(DialogCallback callback) {
        this.callback = callback;
        return this;
    }

    public MessageDialogBuilder build() {
        if (buttonCount == 0) {
            addButton("确定");
        }
        return this;
    }

    public MessageDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public MessageDialog show(FragmentManager fm) {
        // With one button the second text is null; with a null callback, both clicks do nothing
        // here.
        return MessageDialog.newInstance(fm, icon, title, message, buttons[0], buttons[1], cancelable,
                new MessageDialog.DialogListener() {
                    @Override
                    public void onPrimaryClick() {
                        if (callback != null) {
                            callback.onPositive();
                        }
                    }

                    @Override
                    public void onSecondaryClick() {
                        if (callback != null) {
                            callback.onNegative();
                        }
                    }
                });
    }
}
