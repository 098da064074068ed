/*
 * Builds in code a floating bar made of a toggle button and a hidden menu, which holds three
 * quality buttons and a close button. The toggle shows or hides the menu, and onTouchUp hides it
 * from outside; both report through the one optional callback. A quality click marks that button
 * and reports its level. The marking lives only in the button text colors, which select sets from
 * the constructor's start level onward.
 */
package com.garretix.cphone.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garretix.cphonepro.R;

/**
 * The floating menu over the stream: a button that opens it, then the three qualities (the
 * current one marked) and the close button.
 */
public class FloatControlPanel extends LinearLayout {
    public interface OnClickButtonCallback {
        void onPanelOpened();

        void onPanelClosed();

        void onPanelMoved();

        void onCloseClick();

        void onFluentClick();

        void onStandardClick();

        void onHighClick();
    }

    private final ImageButton toggle;
    private final LinearLayout menu;
    /**
     * Index i holds level i + 1, so index 0 is high, 1 is standard and 2 is fluent, in the same
     * order as names and ids.
     */
    private final Button[] qualities = new Button[3];
    private final ImageButton close;
    private OnClickButtonCallback callback;

    /** quality: 1 high, 2 standard, 3 fluent. */
    public FloatControlPanel(Context context, int quality) {
        super(context);
        toggle = new ImageButton(context);
        toggle.setId(R.id.float_panel_toggle);
        toggle.setImageResource(R.drawable.play_page_menu);
        toggle.setContentDescription("菜单");
        addView(toggle);
        menu = new LinearLayout(context);
        menu.setVisibility(GONE);
        addView(menu);
        String[] names = {"高清", "标清", "流畅"};
        int[] ids = {R.id.float_panel_high, R.id.float_panel_standard, R.id.float_panel_fluent};
        for (int i = 0; i < 3; i++) {
            // A final copy of the level for the click listener, which cannot use the changing loop
            // index.
            final int level = i + 1;
            qualities[i] = new Button(context);
            qualities[i].setId(ids[i]);
            qualities[i].setText(names[i]);
            // Without the theme's minimum width the whole menu fits a 320 dp portrait screen.
            qualities[i].setMinWidth(0);
            qualities[i].setMinimumWidth(0);
            qualities[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is marked before the callback runs, so the color follows the
                    // click even when no callback is set.
                    select(level);
                    if (callback != null) {
                        if (level == 1) {
                            callback.onHighClick();
                        } else if (level == 2) {
                            callback.onStandardClick();
                        } else {
                            callback.onFluentClick();
                        }
                    }
                }
            });
            menu.addView(qualities[i]);
        }
        close = new ImageButton(context);
        close.setId(R.id.float_panel_close);
        close.setImageResource(R.drawable.play_page_hangup);
        close.setContentDescription("关闭");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCloseClick();
                }
            }
        });
        menu.addView(close);
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than VISIBLE counts as closed, so the click opens the menu from
                // either GONE or INVISIBLE.
                boolean open = menu.getVisibility() != VISIBLE;
                menu.setVisibility(open ? VISIBLE : GONE);
                if (callback != null) {
                    if (open) {
                        callback.onPanelOpened();
                    } else {
                        callback.onPanelClosed();
                    }
                }
            }
        });
        // Marks the start level; a value outside 1 to 3 leaves all three buttons gray.
        select(quality);
    }

    private void select(int level) {
        for (int i = 0; i < 3; i++) {
            // Example: level 2 colors index 1 blue and leaves indexes 0 and 2 dark gray.
            qualities[i].setTextColor(i + 1 == level ? Color.rgb(46, 109, 176) : Color.DKGRAY);
        }
    }

    public void setCloseButtonResourceId(int resId) {
        close.setImageResource(resId);
    }

    public void setOnClickButtonCallback(OnClickButtonCallback callback) {
        this.callback = callback;
    }

    /** Lays the menu out along the screen's longer side. */
    public void setOrientation(int orientation) {
        // Takes a Configuration orientation, not LinearLayout's constants: landscape stacks the
        // panel vertically, and any other value, portrait or undefined, lines it up horizontally.
        super.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? VERTICAL : HORIZONTAL);
    }

    /** A touch on the stream ended: the open menu closes. */
    public void onTouchUp() {
        // Reports onPanelClosed only when the menu was open, so repeated touches cause no extra
        // callbacks.
        if (menu.getVisibility() == VISIBLE) {
            menu.setVisibility(GONE);
            if (callback != null) {
                callback.onPanelClosed();
            }
        }
    }
}
