/*
 * Stacks a loading image, a white text line and a hidden checkbox, centered vertically. The image
 * turns only between startLoading and stopLoading, and the checkbox appears once a listener is
 * set.
 */
package com.garretix.cphone.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.cphonepro.R;

/** The loading sign over the stream: a turning image, a text and an optional "don't remind me" box. */
public class PlayLoadingPanel extends LinearLayout {
    private final ImageView image;
    private final TextView text;
    private final CheckBox check;

    public PlayLoadingPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        image = new ImageView(context);
        image.setImageResource(R.drawable.play_page_loading);
        addView(image);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        addView(text);
        check = new CheckBox(context);
        check.setText("不再提醒");
        check.setTextColor(Color.WHITE);
        check.setVisibility(GONE);
        addView(check);
    }

    public void setLoadingText(String value) {
        text.setText(value);
    }

    /** Shows the box and reports its changes. */
    public void setOnCheckListener(final OnCheckListener listener) {
        // Each call replaces the previous listener, and changes made in code are reported too.
        check.setVisibility(VISIBLE);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                listener.onChecked(checked);
            }
        });
    }

    public void startLoading() {
        // The pivot sits at half the image's own width and height, so the image spins in place,
        // one full turn each second, without end.
        RotateAnimation turn = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(1000);
        turn.setRepeatCount(Animation.INFINITE);
        // Starting again replaces the running animation, so repeated calls don't stack.
        image.startAnimation(turn);
    }

    public void stopLoading() {
        // Clearing the animation returns the image to its unturned state.
        image.clearAnimation();
    }
}
