/*
 * Shows an app update prompt as a dialog fragment and runs the download through the UpdateChecker
 * singleton, acting as that download's listener. Clicking update, or the single button before a
 * download, switches to the progress layout and starts the download. Progress and result callbacks
 * then update the bar and status, and a successful result triggers install and dismissal. The
 * private DownloadState records the current phase, and the single install/cancel button acts
 * differently in each. For a forced update the two-button choice is hidden and a running download
 * cannot be cancelled.
 */
package com.garretix.cphone.update;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garretix.apputil.ToastUtils;
import com.garretix.apputil.ViewUtils;
import com.garretix.apputil.log.Logger;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphonepro.R;

public class LiveUpdateDialog extends DialogFragment implements View.OnClickListener, DownloadListener {
    private ViewGroup rootView = null;
    private enum DownloadState {
        S_Init,
        S_Downloading,
        S_DownloadSucceed,
        S_DownloadFail
    }
    /**
     * Starts at S_Init and is changed only by the show* methods. onProgress ignores updates unless
     * the state is S_Downloading.
     */
    private DownloadState state = DownloadState.S_Init;
    /**
     * Set in onCreateView. The click and callback handlers dereference it, so they rely on the
     * view having been created.
     */
    private UpdateChecker updater = null;

    public static LiveUpdateDialog newInstance() {
        LiveUpdateDialog fragment = new LiveUpdateDialog();
        return fragment;
    }
        
    /**
     * Only code 104 gets a message (a checksum failure); any other failure clears the status text.
     * The progress layout stays visible, so the single button can retry from S_DownloadFail.
     */
    private void showDownloadFailed(ApiResponse response) {
        state = DownloadState.S_DownloadFail;
        installButton.setText("");
        statusText.setTextColor(getResources().getColor(R.color.common_stress));
        String message = "";
        if(response.getCode() == 104) {
            message = "下载失败(校验错误)";
        }
        statusText.setText(message);
    }

    private View updateFrame;
    private View descFrame;
    private View twoButtonFrame;
    private View oneButtonFrame;
    private TextView updateButton;
    private TextView cancelButton;
    private TextView installButton;
    private TextView statusText;
    private ProgressBar progressBar;
    /**
     * Must run after rootView is inflated in onCreateView, since every later show* method writes
     * to these views.
     */
    private void bindViews() {
        updateFrame = rootView.findViewById(R.id.update_frame);
        descFrame = rootView.findViewById(R.id.desc_frame);
        twoButtonFrame = rootView.findViewById(R.id.two_button_frame);
        oneButtonFrame = rootView.findViewById(R.id.one_button_frame);
        updateButton = rootView.findViewById(R.id.update_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
        installButton = rootView.findViewById(R.id.install_or_cancel_button);
        statusText = rootView.findViewById(R.id.status_text);
        progressBar = rootView.findViewById(R.id.progres_bar);
    }
    
    /**
     * Swaps the description and two-button frames for the progress frame and the single button,
     * and resets the bar to 0. For a forced update the button is drawn in the disabled color,
     * because onClick does not cancel in that case.
     */
    private void showDownloading() {
        state = DownloadState.S_Downloading;
        descFrame.setVisibility(View.GONE);
        twoButtonFrame.setVisibility(View.GONE);
        updateFrame.setVisibility(View.VISIBLE);
        oneButtonFrame.setVisibility(View.VISIBLE);
        final Resources res = getResources();
        statusText.setTextColor(res.getColor(R.color.common_text_topic));
        statusText.setText("");
        installButton.setText("");
        if(updater.isForceUpdate()) {
            installButton.setTextColor(res.getColor(R.color.common_disable));
        } else {
            installButton.setTextColor(res.getColor(R.color.common_main));
        }
        progressBar.setProgress(0);
    }

    /**
     * Entering the succeed state lets a later click on the single button call install again.
     */
    private void showDownloadSucceed() {
        state = DownloadState.S_DownloadSucceed;
        String message = "下载完成,正在为您安装...";
        statusText.setText(message);
        ToastUtils.showLongToast(message);
        installButton.setTextColor(getResources().getColor(R.color.common_main));
        installButton.setText("");
    }

    /**
     * Any exception from the base show is logged and swallowed. The dialog is returned either way,
     * so calls can be chained.
     */
    public LiveUpdateDialog show(FragmentManager fm) {
        try {
            super.show(fm, "liveupdate");
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return this;
    }

    @Override
    public void onProgress(float progress) {
        // The download can report after the fragment has left its activity. Touching views or
        // getResources then would fail, so late callbacks are dropped.
        if(super.isRemoving() || super.isDetached() || !super.isAdded()) {
            return;
        }
        if(state != DownloadState.S_Downloading) return;
        // Progress is a fraction scaled by 10000 for the bar, so 0.25 becomes 2500.
        progressBar.setProgress((int)(progress * 10000));
        statusText.setText(String.format("", progress * 100));
    }

    @Override
    public void onResult(ApiResponse response, String localPath) {
        if(super.isRemoving() || super.isDetached() || !super.isAdded()) {
            return;
        }
        // On success the dialog installs at once and then closes. If install returns false a toast
        // is shown, but the dialog still closes.
        if(response.isSuccess()) {
            showDownloadSucceed();
            if(!updater.install()) {
                ToastUtils.showLongToast("");
            }
            dismiss();
        } else {
            showDownloadFailed(response);
        }
    }

    /**
     * Any exception from the base dismiss is logged rather than thrown, since this is also reached
     * from click handlers and download callbacks.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // update_button, and the single button in S_Init or S_DownloadFail, all call
        // showDownloading before startDownload, so the state is already S_Downloading when the
        // first progress callback arrives. In S_Downloading the single button cancels only when
        // the update is not forced; otherwise the click does nothing.
        switch (v.getId()) {
            case R.id.update_button:
                showDownloading();
                updater.startDownload(this);
                break;
            case R.id.cancel_button:
                updater.declineUpdate();
                dismiss();
                break;
            case R.id.install_or_cancel_button:
                if(state == DownloadState.S_Init) {
                    showDownloading();
                    updater.startDownload(this);
                } else if(state == DownloadState.S_Downloading) {
                    if(!updater.isForceUpdate()) {
                        updater.cancelDownload();
                        dismiss();
                    }
                } else if(state == DownloadState.S_DownloadSucceed) {
                    updater.install();
                } else if(state == DownloadState.S_DownloadFail) {
                    showDownloading();
                    updater.startDownload(this);
                }
                break;
        }
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The singleton is fetched before any click listener is attached, so no click can reach a
        // null updater.
        updater = UpdateChecker.getInstance();

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        rootView = (ViewGroup)inflater.inflate(R.layout.dialog_live_update, container, false);
        bindViews();

        // Back presses and outside touches cannot close the dialog. It closes only through the
        // buttons or a finished download.
        setCancelable(false);
        // A forced update hides the cancel choice and shows only the single button from the start.
        if(updater.isForceUpdate()) {
            // 强制更新
            twoButtonFrame.setVisibility(View.GONE);
            oneButtonFrame.setVisibility(View.VISIBLE);
            installButton.setText("");
        }
        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        installButton.setOnClickListener(this);

        ViewUtils.setText(rootView, R.id.title, "");
        ViewUtils.setText(rootView, R.id.text, updater.getDescription());
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if(window != null) {
                // Keeps the window's current width and sets the height from a dimension resource.
                // This runs on every resume, when the window already exists.
                window.setLayout(window.getAttributes().width, getContext().getResources().getDimensionPixelSize(R.dimen.live_update_dialog_height));
                window.setGravity(Gravity.CENTER);
            }
        }
    }
}
