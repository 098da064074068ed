/*
 * Shows a message dialog with one or two buttons, an icon, a title and content, and reports button
 * clicks to an optional listener. newInstance stores the texts in the fragment arguments, attaches
 * the listener and shows the dialog at once. onAttach copies the arguments back into fields, and
 * onCreateView then builds the view from them. The icon is either a keyword that picks a bundled
 * drawable or an http(s) URL loaded with Picasso. An empty second button text selects the single
 * wide-button layout.
 */
package com.garretix.cphone.update;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.garretix.apputil.ViewUtils;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphonepro.R;
import com.squareup.picasso.Picasso;

public class MessageDialog extends DialogFragment implements View.OnClickListener {
    private String icon;
    private String title;
    private String content;
    private String button1Text;
    private String button2Text;
    private DialogListener listener;
    private ViewGroup rootView;

    public interface DialogListener {
        void onPrimaryClick();
        void onSecondaryClick();
    }

    /**
     * Gives empty bodies for both callbacks, so a caller overrides only the one it needs.
     */
    public abstract static class DialogListenerAdapter implements DialogListener {
        @Override
        public void onPrimaryClick() {}
        @Override
        public void onSecondaryClick() {}
    }

    /**
     * A null icon becomes "normal" and a null button2Text becomes "", which later selects the
     * single-button layout. The listener is held only in a field, not in the arguments, and
     * onClick checks it for null. The dialog is already being shown when this returns.
     */
    public static MessageDialog newInstance(FragmentManager fm, String icon, String title, String content, String button1Text, String button2Text, boolean cancelable, DialogListener listener) {
        Bundle args = new Bundle();
        args.putString("Icon", (icon == null) ? "normal" : icon);
        args.putString("Title", title);
        args.putString("Content", content);
        args.putString("Button1", button1Text);
        args.putString("Button2", (button2Text == null) ? "" : button2Text);

        MessageDialog fragment = new MessageDialog();
        fragment.setArguments(args);
        fragment.setListener(listener);
        fragment.setCancelable(cancelable);

        fragment.showDialog(fm);
        return fragment;
    }
    
    /**
     * Relies on the fields set in onAttach. icon is never null when the dialog is built through
     * newInstance, because of its "normal" default.
     */
    private void buildView(LayoutInflater inflater, ViewGroup parent) {
        rootView = (ViewGroup)inflater.inflate(R.layout.dialog_cloud_msg, parent, false);

        final ImageView iconImage = rootView.findViewById(R.id.icon);
        if(icon.equals("succeed")) {
            iconImage.setImageResource(R.drawable.dialog_success_icon);
        } else if(icon.equals("warning")) {
            iconImage.setImageResource(R.drawable.dialog_warning_icon);
        } else {
            final String icon = this.icon.toLowerCase();
            if(icon.startsWith("http://") || icon.startsWith("https://")) {
                Picasso.with(ThisApplication.getInstance()).load(this.icon).placeholder(R.drawable.dialog_normal_icon).error(R.drawable.dialog_normal_icon).into(iconImage);
            } else {
                iconImage.setImageResource(R.drawable.dialog_normal_icon);
            }
        }

        ViewUtils.setText(rootView, R.id.title, title);
        ViewUtils.setText(rootView, R.id.content, content);

        // A null or empty second text shows only the large button; otherwise the two small buttons
        // replace it.
        if(TextUtils.isEmpty(button2Text)) {
            TextView button = rootView.findViewById(R.id.button_large);
            button.setVisibility(View.VISIBLE);
            button.setText(button1Text);
            button.setOnClickListener(this);
            rootView.findViewById(R.id.double_button_frame).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.button_large).setVisibility(View.GONE);
            rootView.findViewById(R.id.double_button_frame).setVisibility(View.VISIBLE);

            TextView btn1 = rootView.findViewById(R.id.button_small_1);
            btn1.setText(button1Text);
            btn1.setOnClickListener(this);

            TextView btn2 = rootView.findViewById(R.id.button_small_2);
            btn2.setText(button2Text);
            btn2.setOnClickListener(this);
        }
    }

    private void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Skips showing when the manager is already destroyed. Any other exception from show is
     * swallowed, so the caller gets no sign that the dialog did not appear.
     */
    public void showDialog(FragmentManager fm) {
        try {
            if(!fm.isDestroyed()) {
                super.show(fm, "StartupMsg");
            }
        } catch (Exception ex) {}
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception ex) {}
    }

    /**
     * Arguments are copied here, before onCreateView, so buildView sees them. getArguments is
     * non-null only for fragments made by newInstance.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle bundle = getArguments();
        icon = bundle.getString("Icon");
        title = bundle.getString("Title");
        content = bundle.getString("Content");
        button1Text = bundle.getString("Button1");
        button2Text = bundle.getString("Button2");
    }
    
    @Override
    public void onClick(View v) {
        // The large button and the first small button both count as the primary action. Every
        // handled click dismisses the dialog after the listener runs.
        switch (v.getId()) {
            case R.id.button_large:
            case R.id.button_small_1:
                if(listener != null) {
                    listener.onPrimaryClick();
                }
                dismiss();
                break;
            case R.id.button_small_2:
                if(listener != null) {
                    listener.onSecondaryClick();
                }
                dismiss();
                break;
        }
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        buildView(inflater, container);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
