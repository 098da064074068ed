/*
 * Drives one cloud-login session for a chosen game package: it gets or creates an assist session,
 * starts a remote recording session for the package, then gives the user 240 seconds to log in
 * while polling whether the assist has become active. Flow runs startGame → launchApp, whose
 * PlayerCallback first adds a bouncing loading image (onLayoutReady) and then a progress bar that
 * starts the one-second tickRunnable (onViewAdded). The ticks end in finishLogin on detected
 * success or in onTimeout, and each outcome shows an alert through showAlert. Every exit path
 * funnels into exitPage, which the exiting flag limits to one run.
 */
package com.garretix.corassist.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import garvalix.ErrorCode;
import garvalix.PlayerCallback;
import garvalix.RecordManager;

import com.garretix.corassist.R;
import com.garretix.corassist.App.AssistManager;
import com.garretix.corassist.App.CloudAssistClient;
import com.garretix.corassist.util.Logger.ErrorLogger;
import com.garretix.corassist.util.StatusMapper;
import com.garretix.corassist.common.AppConstants;
import com.garretix.corassist.common.AssistEvents;
import com.garretix.corassist.model.ApiModels;
import com.umeng.analytics.MobclickAgent;
import com.widget.dialog.DialogHelper;

import de.greenrobot.event.EventBus;

public class PlayActivity extends BaseActivity implements Animation.AnimationListener {
    /**
     * Intent extra key under which the caller passes the package name to launch.
     */
    public static String packNameExtra = "PackName";
    /**
     * Set to the newest instance in onCreate and never cleared here, so it can still point at a
     * finished activity.
     */
    public static PlayActivity instance = null;

    RelativeLayout container;
    ImageView iconView;
    Button sureButton;

    /**
     * Set by the first exitPage that gets past its guards; later exits, such as a delayed runnable
     * and the countdown both firing, are then skipped.
     */
    private boolean exiting = false;
    /**
     * Only finishLogin sets this to true, after a login is detected; it stops login polling and
     * event restarts, and changes which exits exitPage allows.
     */
    private boolean loginSucceeded = false;

    /**
     * Runs every second on the main-thread handler once the progress view is shown; it advances
     * the counter, redraws progress and reschedules itself until login finishes or 240 seconds
     * pass.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                elapsedSeconds += 1;
                updateProgress();
                // Once finishLogin sets finished, the runnable neither reschedules nor polls, so
                // the loop stops at the next tick.
                if (!finished) {
                    if (elapsedSeconds < 240) {
                        handler.postDelayed(this, 1000);
                    } else {
                        // At elapsedSeconds 240 the loop is not rescheduled, so the timeout alert
                        // shows only once.
                        onTimeout();
                    }

                    // 检测是否已经登录
                    if (elapsedSeconds > 20
                            && !loginSucceeded
                            && (lastCheckTime == 0 || elapsedSeconds - lastCheckTime > 5)) {
                        // Polling starts after 20 seconds and repeats when more than 5 seconds
                        // have passed since the last check; with one-second ticks that is
                        // elapsedSeconds 21, then 27, 33 and so on.
                        final AssistManager assistManager = AssistManager
                                .getInstance();
                        // Recorded before the request goes out, so a slow reply does not cause a
                        // second request on the next tick.
                        lastCheckTime = elapsedSeconds;
                        assistManager
                                .getAssistList(PlayActivity.this,
                                        new CloudAssistClient.ResultCallback() {
                                            @Override
                                            public void onResult(
                                                    int resultCode,
                                                    CloudAssistClient.ApiResult result) {
                                                // 授权成功
                                                if (!loginSucceeded
                                                        && result.isSuccess()
                                                        && assistManager.isActive()
                                                        && assistManager.getAssistId().equals(sessionId)) {
                                                    // Login counts as done only when the list call
                                                    // succeeded, the manager reports active and its
                                                    // assist id matches the id this screen launched
                                                    // with, so an unrelated session cannot end this one.
                                                    finishLogin(0);
                                                }
                                            }
                                        }
                                );
                    }
                }
            } catch (Exception e) {
                // Any failure inside a tick is logged and swallowed; the runnable is then not
                // rescheduled if the exception came before postDelayed.
                ErrorLogger.log(e);
            }
        }
    };

    /**
     * Value of elapsedSeconds at the last login poll; 0 means no poll yet.
     */
    private int lastCheckTime = 0;
    /**
     * Assist id used to start the recording and to match the poll result; filled by startGame
     * before launchApp runs.
     */
    private String sessionId = "";
    /**
     * Time of the first back press in the two-second double-press window; 0 until the first press.
     */
    private long lastBackPress = 0;
    private boolean finished = false;
    /**
     * Created on the main thread in field init, so every runnable posted here runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private DialogHelper dialog = null;
    private View progressFront = null;
    private TextView progressText = null;
    /**
     * Seconds since the progress view appeared; reset to 0 each time onViewAdded fires.
     */
    private int elapsedSeconds = 0;
    private String packName = "";
    private View progressView = null;
    private LoginTimer loginTimer = null;

    TranslateAnimation loadingUpAnim = null;
    TranslateAnimation loadingDownAnim = null;
    private ImageView loadingImage = null;
    private RelativeLayout loadingLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_2_start_app);
        // A 5-second countdown ticking each second; built before startGame so any alert shown
        // during launch can start it.
        this.loginTimer = new LoginTimer(5000L, 1000L);
        Intent intent = getIntent();
        packName = intent.getStringExtra(packNameExtra);

        MobclickAgent.onEvent(this, "Operation_Login");
        startGame(packName);

        // Registered after startGame, so a ResultEvent can only restart a launch once this
        // activity is set up.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the tick loop so it cannot touch views or poll after the activity is gone.
        handler.removeCallbacks(tickRunnable);
        RecordManager.getInstance().stopRecording();
        super.onDestroy();
        dismissDialog();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A ResultEvent restarts the launch for the event's package unless login has already
     * succeeded.
     */
    public void onEventMainThread(AssistEvents.ResultEvent event) {
        if (!loginSucceeded)
            startGame(event.getPackName());
    }

    /**
     * Ends the session with an error code: 0 means success, other codes mark failure; the state is
     * reported to AssistManager before the UI changes.
     */
    private void finishLogin(final int errorCode) {
        this.finished = true;
        ApiModels.LoginStatus state = StatusMapper.toSessionState(errorCode);
        AssistManager.getInstance().onStatusChanged(this, state);

        this.loginSucceeded = (errorCode == 0);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.INVISIBLE);
                if (loginSucceeded) {
                    // Redundant with the enclosing condition; the flag is already true here.
                    loginSucceeded = true;
                    // 分析
                    MobclickAgent.onEvent(PlayActivity.this, "Operation_LoginSucceed");
                    showAlert("恭喜!云端登录成功!", "关机也能帮您开宝箱哦~", "", R.drawable.xiaoi_dialog_success, false);
                } else {
                    showAlert("", "登录失败", "重试", R.drawable.xiaoi_dialog_error, true);
                }

                // Exits 3 seconds after the alert; on success the 5-second LoginTimer also calls
                // exitPage(true), and the exiting flag turns that second call into a no-op.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(AppConstants.TAG, "loginComplete  Exit true");
                        exitPage(loginSucceeded);
                    }
                }, 3000L);
            }
        });
    }

    /**
     * Builds a fresh alert view each call; with a button, tapping it exits, otherwise the
     * LoginTimer counts down on the button and exits when it runs out.
     */
    private void showAlert(String firstText, String secondText, String buttonText, final int iconRes, boolean hasButton) {
        View view = LayoutInflater.from(this).inflate(R.layout.xiaoi_dialog_alert, null);
        sureButton = view.findViewById(R.id.btn_sure);
        TextView firstTextView = view.findViewById(R.id.first_text);
        TextView secondTextView = view.findViewById(R.id.second_text);
        iconView = view.findViewById(R.id.icon);
        iconView.setImageResource(iconRes);
        firstTextView.setText(firstText);
        secondTextView.setText(secondText);
        if (hasButton) {
            sureButton.setText(buttonText);
            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    // The icon decides the exit: only the success icon goes to the main page,
                    // every other alert returns without it.
                    if (iconRes == R.drawable.xiaoi_dialog_success) {
                        Log.i(AppConstants.TAG, "showAlertView setOnClickListener Exit true");
                        exitPage(true);
                    } else {
                        Log.i(AppConstants.TAG, "showAlertView setOnClickListener Exit false");
                        exitPage(false);
                    }
                }
            });
        } else {
            loginTimer.start();
        }
        // Overwrites the field, so dismissDialog later only closes the most recently shown alert.
        this.dialog = new DialogHelper(null, null, null, null, null, this, DialogHelper.DialogType.Alert, null);
        this.dialog.setView(view);
        this.dialog.show();
    }

    /**
     * Exits at most once. If login succeeded, a false exit is ignored and only a true one, toward
     * the main page, proceeds; this keeps onStop or a stray timer from discarding a successful
     * login.
     */
    private void exitPage(boolean toMainPage) {
        Log.i(AppConstants.TAG, String.format("Exit(%s)", String.valueOf(toMainPage)));
        if (!loginSucceeded || toMainPage) {
            if (exiting) {
                Log.i(AppConstants.TAG, "Exiting, Skip");
            } else {
                if (!toMainPage) {
                    //分析
                    MobclickAgent.onEvent(this, "Operation_LoginFail");
                }
                // Cancelled first so the countdown cannot call back into exitPage after the
                // activity is finishing.
                loginTimer.cancel();
                exiting = true;
                RecordManager.getInstance().stopRecording();
                if (toMainPage) {
                    // Finishes the first LoginActivity in the stack; the break right after the
                    // remove stops iteration, so the loop never continues over a list it just
                    // changed.
                    for (Activity act : activityStack) {
                        if (act instanceof LoginActivity) {
                            act.finish();
                            activityStack.remove(act);
                            break;
                        }
                    }
                    Log.i(AppConstants.TAG, "Go MainActivity");
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("FirstCreate", true);
                    startActivity(intent);
                } else {
                    // On a failed or cancelled login the assist state is reset before this screen
                    // closes.
                    AssistManager.getInstance().resetState();
                    Log.i(AppConstants.TAG, "Finish This");
                }

                this.finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            // First back press, or one more than 2 seconds after the last, only shows a prompt; a
            // second press within 2000 ms cancels the login. Back is always consumed by returning
            // true.
            if (this.lastBackPress == 0 || currentTime - this.lastBackPress > 2000L) {
                this.lastBackPress = System.currentTimeMillis();
                Toast.makeText(this.getApplicationContext(), "再按一次取消云端登录", Toast.LENGTH_SHORT).show();
            } else {
                //分析
                MobclickAgent.onEvent(this, "Operation_LoginUserCancel");
                Log.i(AppConstants.TAG, "KEYCODE_BACK. Exit");
                exitPage(false);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(AppConstants.TAG, "onStop. Exit");
        // Leaving the screen counts as a cancel; after a successful login exitPage ignores this
        // false exit.
        exitPage(false);
    }

    private void updateProgress() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        ViewGroup.LayoutParams lp = this.progressFront.getLayoutParams();
        // Integer division comes first: on a 1080-pixel-wide screen 1080 / 240 = 4, so after 100
        // seconds the bar is 400 pixels wide.
        lp.width = screenWidth / 240 * elapsedSeconds;
        this.progressFront.setLayoutParams(lp);
        // Text shows the seconds left, 240 minus elapsedSeconds.
        String text = "请在" + (240 - elapsedSeconds) + "秒内进行游戏登陆,登陆后开始云端托管";
        this.progressText.setText(text);
    }

    private void onTimeout() {
        progressView.setVisibility(View.INVISIBLE);
        // The timeout alert has a button, so the LoginTimer is not started here; the exit below
        // happens after 3 seconds unless the user taps first.
        showAlert("抱歉", "操作超时", "重试", R.drawable.xiaoi_dialog_error, true);
        //分析
        MobclickAgent.onEvent(this, "Operation_LoginTimeout");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(AppConstants.TAG, "TimeOut. Exit");
                exitPage(false);
            }
        }, 3000L);
    }

    /**
     * Safe to call more than once, since the field is cleared after dismissing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Starts the first upward move 200 ms after the loading layout is added.
     */
    private void scheduleLoadingUp() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoadingUp();
            }
        }, 200);
    }

    /**
     * Cancels both animations and hides the loading layout; each null check covers calls that come
     * before showLoading created them.
     */
    private void stopLoadingAnims() {
        if (loadingUpAnim != null) loadingUpAnim.cancel();
        if (loadingDownAnim != null) loadingDownAnim.cancel();
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Loads the animation once and reuses it; onAnimationEnd compares by reference, so the same
     * instance must be kept.
     */
    private void startLoadingUp() {
        if (loadingUpAnim == null) {
            loadingUpAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.loading_up_ani);
            loadingUpAnim.setAnimationListener(this);
        }
        if (loadingImage != null) {
            loadingImage.startAnimation(loadingUpAnim);
        }
    }

    /**
     * Counterpart of startLoadingUp, again reusing one instance so onAnimationEnd can tell the two
     * apart.
     */
    private void startLoadingDown() {
        if (loadingDownAnim == null) {
            loadingDownAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.loading_down_ani);
            loadingDownAnim.setAnimationListener(this);
        }
        if (loadingImage != null) {
            loadingImage.startAnimation(loadingDownAnim);
        }
    }

    /**
     * Starts the remote session for the package with the current sessionId; the callback only acts
     * on layout-ready, view-added and error-message events, and posts view work to the UI thread
     * whichever thread delivers them.
     */
    private void launchApp(final String packageName) {
        RecordManager.getInstance().startRecordingSession(packageName, "medium", sessionId, false, this, new PlayerCallback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onInfo(ErrorCode errorCode, String info) {
            }

            @Override
            public void onSize(int w, int h) {
            }

            @Override
            public void onWarning(ErrorCode errorCode, String warning) {
            }

            @Override
            public void onErrorCode(ErrorCode errorCode) {
            }

            @Override
            public void onFailure(ErrorCode errorCode, String error) {
            }

            @Override
            public void onViewAdded(final View view) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The added view is used as the container for the progress bar and must be
                        // a RelativeLayout, or this cast fails.
                        container = (RelativeLayout)view;
                        // add progress view
                        finished = false;
                        progressView = LayoutInflater.from(PlayActivity.this)
                                .inflate(R.layout.add_progress_and_timer, null);
                        progressView.setVisibility(View.VISIBLE);
                        progressFront = progressView.findViewById(R.id.processFront);
                        progressText = progressView.findViewById(R.id.processText);
                        elapsedSeconds = 0;
                        updateProgress();
                        container.addView(progressView);
                        // First tick after one second; the runnable keeps itself going from here.
                        handler.postDelayed(tickRunnable, 1000);
                    }
                });
            }

            @Override
            public void onViewRemoved(View view) {
            }

            @Override
            public void onTouch(MotionEvent ev) {
            }

            @Override
            public void onTime(long millis) {
            }

            @Override
            public void onResult(Object result) {
            }

            @Override
            public void onLayoutReady(final RelativeLayout layout) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        container = layout;
                        showLoading();
                    }
                });
            }

            @Override
            public void onTimeUpdated(long timeUpdated) {
            }

            @Override
            public void onErrorMessage(final ErrorCode errorCode, final String errorStr) {
                Log.i("nfoxcr", "onStartAppResult");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading animation stops for every result, success included.
                        stopLoadingAnims();
                    }
                });
                // A start-success code is the only result that shows no alert; a no-idle-device
                // code gets its own message and every other code shows the error text it carries.
                if (errorCode != ErrorCode.QCIErr_START_APP_SUCCESS) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errorCode == ErrorCode.QCIErr_NO_IDLE_DEVICE) {
                                //分析
                                MobclickAgent.onEvent(PlayActivity.this, "Operation_LoginNoDevice");
                                showAlert("抱歉", "当前用户太多,小艾有点忙哦~", "稍后重试", R.drawable.xiaoi_dialog_error,true);
                            } else {
                                //分析
                                MobclickAgent.onEvent(PlayActivity.this, "Operation_LoginError");
                                showAlert("错误", errorStr, "重试", R.drawable.xiaoi_dialog_error, true);
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Reuses an existing assist and its id; otherwise it creates one and launches only if creation
     * succeeds, taking the new id from the result's text.
     */
    public void startGame(final String packageName) {
        final AssistManager assistManager = AssistManager.getInstance();
        if (!assistManager.hasAssist()) {
            AssistManager.getInstance().createAssist(this, packageName,
                    new CloudAssistClient.ResultCallback() {
                        @Override
                        public void onResult(int resultCode,
                                      CloudAssistClient.ApiResult result) {
                            // 创建托管成功
                            if (result.isSuccess()) {
                                // A successful creation result is assumed to be a TextFlagResult;
                                // any other type would throw a ClassCastException here.
                                CloudAssistClient.TextFlagResult r = (CloudAssistClient.TextFlagResult) result;
                                PlayActivity.this.sessionId = r.text;

                                // 登录
                                launchApp(packageName);

                            }
                            // 创建托管失败
                            else {
                                //分析
                                MobclickAgent.onEvent(PlayActivity.this, "Operation_LoginRequestFail");
                                // The creation callback may not run on the UI thread, so the
                                // failure alert is posted there.
                                PlayActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAlert("抱歉", "启动游戏失败", "重试", R.drawable.xiaoi_dialog_error, true);
                                    }
                                });
                            }
                        }
                    });
        } else {
            this.sessionId = assistManager.getAssistId();
            launchApp(packageName);
        }
    }

    /**
     * Posted to the handler so the layout is inflated and added to the container on the UI thread;
     * it fills the container, and the bounce starts after the scheduled delay.
     */
    void showLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingLayout = (RelativeLayout) LayoutInflater.from(PlayActivity.this).inflate(R.layout.ctrl_loading_icon, null);
                loadingImage = loadingLayout.findViewById(R.id.loading_img);
                RelativeLayout.LayoutParams loadingImgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                container.addView(loadingLayout, loadingImgParams);
                scheduleLoadingUp();
            }
        });
    }

    /**
     * Chains the two animations into a loop, up then down then up, until stopLoadingAnims cancels
     * them.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == loadingUpAnim) {
            startLoadingDown();
        } else if (animation == loadingDownAnim) {
            startLoadingUp();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * The 5-second countdown shown on the alert button; each tick updates the label, and onFinish
     * closes the dialog and exits.
     */
    class LoginTimer extends CountDownTimer {
        public LoginTimer(long total, long tick) {
            super(total, tick);
        }

        @Override
        public void onFinish() {
            // Cancelled again on finish so a restarted timer cannot fire twice.
            loginTimer.cancel();
            dismissDialog();
            // Only the success alert has no button, so only it runs this countdown.
            if (loginSucceeded) {
                Log.i(AppConstants.TAG, "TimeCount. Exit true");
                exitPage(true);
            } else {
                Log.i(AppConstants.TAG, "TimeCount. Exit false");
                exitPage(false);
            }
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Disables the button and shows the whole seconds left, e.g. 4000 ms left
                    // gives 4.
                    sureButton.setClickable(false);
                    sureButton.setText("(" + String.valueOf(millisUntilFinished / 1000) + "秒)后进入主界面");
                }
            });
        }
    }
}
