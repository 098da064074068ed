/*
 * Builds one status-list row by inflating a layout into this RelativeLayout and then styling its
 * text and background by item type. After that, the text can be replaced and the row can be faded
 * in.
 */
package com.garretix.corassist.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garretix.corassist.R;

public class StatusBoxItemView extends RelativeLayout {

    /**
     * The layout must be inflated first, because the background and text views only exist as
     * children after inflation.
     */
    public StatusBoxItemView(Context context, String text, ItemType type) {
        super(context);

        inflateLayout(context);
        RelativeLayout background = this.findViewById(R.id.item_bkg);
        TextView textView = this.findViewById(R.id.item_text);
        textView.setText(text);
        // Normal rows get white text on the normal drawable, and active rows get dark blue-grey
        // text on the active drawable.
        switch (type) {
        case T_Normal:
            textView.setTextColor(Color.argb(255, 255, 255, 255));
            background.setBackgroundResource(R.drawable.box_status_item_bkg_normal);
            break;
        case T_Active:
            textView.setTextColor(Color.argb(255, 10, 29, 48));
            background.setBackgroundResource(R.drawable.box_status_item_bkg_activing);
            break;
        }
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ctrl_box_status_item, this);
    }

    private AlphaAnimation fadeAnimation;

    /**
     * Fades from fully transparent to opaque over 1.4 s. Fill-after keeps the row opaque when the
     * animation ends instead of snapping back.
     */
    public void startFadeIn() {
        fadeAnimation = new AlphaAnimation(0, 1);
        fadeAnimation.setDuration(1400);
        fadeAnimation.setFillAfter(true);
        this.startAnimation(fadeAnimation);
    }

    public void setItemText(String text) {
        ((TextView)this.findViewById(R.id.item_text)).setText(text);
    }

    public enum ItemType {
        T_Normal,
        T_Active
    }
}
