/*
 * Sets the text of a TextView found by id under an activity or a view.
 */
package com.garretix.apputil;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class ViewUtils {

    /**
     * The cast throws ClassCastException if the view is not a TextView, and a missing id gives a
     * NullPointerException.
     */
    public static void setText(Activity activity, int id, CharSequence text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void setText(View root, int id, CharSequence text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
