/*
 * Hosts one cloud-streamed app session on screen, from launch through loading, play, idle and time
 * limits to close or detach. Callers go through tryStart, normalStart or attachStart, which refuse
 * while an instance exists or the manager is busy, and pass the start mode and session details as
 * intent extras. onCreate reads them and startPlay asks GarreTixManager to start or attach. SDK
 * events come back through SdkEventListener, which drives the loading panel, play success, error
 * dialogs and orientation. Main-thread timers for loading timeout, countdown and idle detection
 * share fields, and cancelTimers removes them before each close or restart.
 */
package com.garretix.cphone.GarreTix;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import garvalix.ErrorCode;
import garvalix.VideoDefinition;

import com.garretix.apputil.NetworkStatus;
import com.garretix.corassist.util.TimeFormat;
import com.garretix.apputil.ToastUtils;
import com.garretix.apputil.log.Logger;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.core.Analytics;
import com.garretix.cphone.core.AppConstants;
import com.garretix.cphone.core.DeviceMode;
import com.garretix.cphone.core.NetworkMonitor;
import com.garretix.cphone.core.callback.ApiCallback;
import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.core.event.PlayCloseEvent;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.core.model.ConfigItem;
import com.garretix.cphone.core.model.ConfigList;
import com.garretix.cphone.core.model.FeeTip;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.desktop.DesktopActivity;
import com.garretix.cphone.user.ReceiveVipActivity;
import com.garretix.cphone.user.LoginActivity;
import com.garretix.cphone.widget.DialogCallback;
import com.garretix.cphone.widget.FloatControlPanel;
import com.garretix.cphone.update.MessageDialog;
import com.garretix.cphone.widget.MessageDialogBuilder;
import com.garretix.cphone.widget.PlayLoadingPanel;
import com.garretix.cphonepro.R;
import com.garretix.sdk.common.AssistApi;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;

/**
 * Extends BaseActivity, whose dataManager, logEvent and main-thread post helpers are used
 * throughout.
 */
public class PlayActivity extends BaseActivity {
    private static final String logTag = AppConstants.TAG;
    /**
     * Set in onCreate and restartPlay, cleared in closePlay and onDestroy. While it is non-null, tryStart,
     * normalStart and attachStart return false without starting anything.
     */
    private static PlayActivity currentInstance = null;//播放的唯一实例
    /**
     * Created in onCreate before startPlay and handed to every manager start, attach and close
     * call; it holds the activity only weakly.
     */
    GarreTixCallback sdkCallback = null;

    //是否已经显示过收费提示
    private boolean tipShown = false;
    /**
     * Picked by computeDefinition at each startPlay; initFloatPanel maps it to the panel's quality
     * level.
     */
    private VideoDefinition definition;
    /**
     * Pending 4-second loading fallback posted after a successful start or resume; null when
     * nothing is scheduled.
     */
    private LoadingTimeoutTask loadingTimeoutTask = null;
    private PlayLoadingPanel loadingPanel;
    //是否已收到Play数据，开始播放
    private boolean playStarted = false;
    //空闲计数
    private int idleCountdown = 15;
    //刷新倒计时的任务
    private Runnable countdownTask = null;
    //检测没有操作的任务
    private Runnable idleTask = null;

    /**
     * Singleton shared with the static start checks through canPlay and with closePlay.
     */
    private GarreTixManager garreTixManager;
    //启动方式: try, normal, resume
    private String startMode = "";
    /**
     * Device identifier passed to start and attach; try mode takes it from AppSession rather than
     * from the caller.
     */
    private String virtualId = "";
    // 包名
    private String packName = "";
    //应用名
    private String appName = "";
    //会话编号, 当前会话id
    private String sessionId = "";
    //主机号
    private String hostName = "";
    //最大游戏时长
    private int maxPlayTime = 0;
    //P值
    private int pValue = 0;

    //开始播放的时间
    private long lastActiveTime = 0;

    //是否可以挂机
    private boolean canHangup = false;

    /**
     * Set whenever the definition setting is automatic, whatever quality that picks; onPlaySucceed
     * reads it only on mobile, where automatic always yields Fluent.
     */
    private boolean switchedToFluent = false;  //是否已自动切换到流畅模式
    //悬浮控制面板
    private FloatControlPanel floatPanel = null;

    /**
     * Layout handed over by onLayoutReady; until it arrives, the countdown, idle hint and float
     * panel are not created.
     */
    private RelativeLayout container = null;
    private TextView countdownText = null;
    private TextView hintText = null;
    /**
     * Holds the trial-end VIP dialog while it is showing; its buttons and closePlay set it back to
     * null.
     */
    private MessageDialog dialog = null;
    /**
     * Last orientation reported to onConfigurationChanged, applied to the float panel when it is
     * created later.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public PlayActivity() {
        super();
        garreTixManager = GarreTixManager.getInstance();
    }

    // 根据横竖屏调整视图
    private void adjustOrientation(int width, int height) {
        // Compares the display's shape with the stream's: a 1920x1080 display with a 720x1280
        // stream asks for portrait, and a tall display with a wide stream asks for landscape;
        // matching shapes leave orientation alone.
        int displayWidth = AssistApi.getScreenWidth(this);
        int displayHeight = AssistApi.getScreenHeight(this);
        if (displayWidth > displayHeight) {
            if (width < height) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                });
            }
        } else {
            if (width > height) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                });
            }
        }
    }

    //按阈值显示收费提示
    private void showVipTip(int yellowCtrl, int blackCtrl, int redCtrl) {
        // At most one fee toast per start, because startPlay resets tipShown.
        if (!tipShown) {//如果还没有显示过收费提示
            Iterator<FeeTip> iterator = dataManager.getPlayConfig().getFeeTips().iterator();
            while (iterator.hasNext()) {
                FeeTip item = iterator.next();
                // Only redCtrl, fed from firstFrameLatency by onResolution, is compared. Tips are
                // scanned in list order and the first threshold it exceeds wins: thresholds 300
                // then 100 with a value of 150 skip the first and show the second.
                if (redCtrl > item.threshold) {
                    ToastUtils.showLongToast(item.message);
                    tipShown = true; //标志已提示
                    break;
                }
            }
        }
    }

    //显示界面进度
    private void showLoading(RelativeLayout layout) {
        // Built once; restartPlay nulls loadingPanel so that a fresh panel is added to the cleared
        // container.
        if (loadingPanel == null) {
            loadingPanel = new PlayLoadingPanel(this);  //设置loadingpanel
            //加载图片尺寸
            int size = getResources().getDimensionPixelSize(R.dimen.play_page_loading_image_size);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            //移动网络下提示流量费用（除非已勾选不再提醒），否则显示正在云端载入
            boolean warn4G = NetworkStatus.getInstance().isMobile() && AppSettings.getInstance().isShowStartAppWith4GTipsWarning();
            String text = warn4G ?
                    "当前处于4G环境，打开云端游戏将产生较高流量费用。" : "正在云端载入...";
            //设置加载提示文字
            loadingPanel.setLoadingText(text);
            if (warn4G) {
                loadingPanel.setOnCheckListener(new FourGPromptCheckListener());
            }
            layout.addView(loadingPanel, params);//添加到界面中
        }

    }

    //切换画质
    private void changeDefinition(VideoDefinition definition) {
        Logger.debug("set definition : " + definition);
        // Changes quality on the live stream only; the stored definition field and the float
        // panel's level stay as they were.
        garreTixManager.changeDefinition(definition);
    }

    //设置错误码文件
    private void handleStartError(ErrorCode reason) {
        String title = "";
        String message = "";
        // Two common reasons get friendly text; any other code puts the described error and the
        // SDK version into the title.
        if (reason == ErrorCode.QCIErr_NO_IDLE_DEVICE) {//获取可用设备失败
            title = "小白现在有点忙哦~";
            message = "暂时没有空闲设备，请稍后再试";
        } else if (reason == ErrorCode.QCIErr_SESSION_NOT_FOUND) {
            title = "加载失败";
            message = "云端应用已经退出";
        } else {
            title = String.format("加载失败(%s)(%s)", GarreTixErrorText.describeError(reason), garreTixManager.getSdkVersion());
            message = "请稍后再试";
        }

        //启动的时候，启动连接失败, 弹出此对话框。
        if (reason == ErrorCode.QCIErr_FORBIDDEN) {
            final String errorTitle = title;
            final String errorMessage = message;
            // A forbidden start may come from a lack of P value, so the task list is
            // force-refreshed before the message is chosen.
            ApiService.getInstance().fetchTaskList().setForceRefresh(true).enqueue(new ApiCallback<ConfigList>() {
                @Override
                public void onResult(ApiResponse response, ConfigList configList) {
                    String nowTitle = errorTitle;
                    String nowMessage = errorMessage;
                    if (response.isSuccess()) {
                        // Adds this launch's cost to the P value already in use and compares the
                        // sum with the user's total: 30 + 80 = 110 against 100 gives the P
                        // shortage text. A failed refresh keeps the generic title and message.
                        int remainP = pValue + configList.getUsedPValue();
                        if (remainP > dataManager.getUserInfo().getTotalPValue()) {
                            nowTitle = "加载失败";
                            nowMessage = "P值不足";
                        }
                    }
                    showErrorDialog(nowTitle, nowMessage);
                }
            });
        } else {
            showErrorDialog(title, message);
        }

        // Analytics get one overall failure event, one event for the start mode, and one for each
        // of the two most frequent reasons.
        logEvent("Operation_PlayFail");

        //每种启动方式各自的启动失败
        if (isNormalMode()) {
            logEvent("Operation_NormalPlayFail");
        } else if (isTryMode()) {
            logEvent("Operation_TryPlayFail");
        } else if (isAttachMode()) {
            logEvent("Operation_AttachPlayFail");
        }
        //两种最常见的启动失败
        if (reason == ErrorCode.QCIErr_NO_IDLE_DEVICE) {
            logEvent("Operation_PlayFailNoDevice");
        } else if (reason == ErrorCode.QCIErr_NETWORK) {
            logEvent("Operation_PlayFailNetwork");
        }
    }

    //显示启动错误的对话框
    private void showErrorDialog(String title, String message) {
        //启动失败点击确认推出播放界面
        MessageDialogBuilder.create().setTitle(title).addMessage(message).addButton("确定").setCallback(new DialogCallback() {
            @Override
            public void onPositive() {
                // finish() leads through onStop, which calls exitPlay, so the session is still
                // closed or detached after this button.
                finish();
            }

            @Override
            public void onNegative() {

            }
        }).build().setCancelable(false).show(getSupportFragmentManager());
    }

    /**
     * Ends the session either way. Without hang-up permission the cloud app is closed; otherwise
     * it is detached to keep running. closeActivity false keeps the screen for a following dialog
     * (trial end, idle or disconnect), which may call restartPlay.
     */
    private void closePlay(boolean closeActivity) {
        Logger.info(logTag, "close. startMode(%s) pack(%s)  session(%s) status(%s) ",
                new Object[]{startMode, packName, sessionId, garreTixManager.getState().toString()});

        if (dialog != null) {
            dialog = null;
        }
        // Timers are removed first so that none fires against a closed session.
        cancelTimers();
        // Clearing the instance lets the static start methods launch again; restartPlay sets it
        // back.
        currentInstance = null;//清除当前实例
        if (!canHangup) { //如果没有挂机权限
            Logger.info(logTag, new Object[]{"close app"});
            garreTixManager.close(sdkCallback);//sdkCallback回调函数在onCreate中被初始化
        } else {
            //计算挂机剩余时间
            long endTime = dataManager.getUserInfo().getVipEndTime();//获取当前用户的vip到期时间
            long nowTime = System.currentTimeMillis() / 1000;//返回当前的时间， 秒级
            // Detach lifetime is the number of VIP seconds left: an end 1000 s after now gives
            // 1000.
            long remainTime = endTime - nowTime;//剩余时间
            String tmpTime = TimeFormat.formatMillis(endTime * 1000);//格式化到期时间
            Logger.info(logTag, "detach vipEndTime(%s)  ttl(%d)", new Object[]{tmpTime, remainTime});//打印剩余时间

            // An expired VIP still detaches, with a 60-second lifetime: an end 10 s ago gives -10,
            // which becomes 60.
            if (remainTime < 0) {
                Logger.warn(logTag, "ttl < 0, set to 60");
                remainTime = 60;
            }
            garreTixManager.detach(remainTime);//设置间隔时间
        }

        if (closeActivity) {
            // The listener is cleared only when the screen itself is closing.
            GarreTixManager.getInstance().clearListener();
            finish();//调用finish函数
        }
    }

    /**
     * Launches a time-limited trial with no hang-up and no P value, taking the virtual id from
     * AppSession. Returns false when an instance exists or the manager cannot play yet.
     */
    public static boolean tryStart(BaseActivity activity, String packName, int maxPlayTime) {
        boolean canStart = true;

        if (currentInstance != null) {
            Logger.info(logTag, new Object[]{"try Start.  current instance exists. return false"});
            canStart = false;
        } else if (canStart()) {//判断是否可以开始
            Intent intent = new Intent(activity, PlayActivity.class);
            intent.putExtra("StartMode", "try");//启动方式 试用
            intent.putExtra("VirtualId", AppSession.getInstance().getVirtualId());
            intent.putExtra("PackName", packName);
            intent.putExtra("MaxPlayTime", maxPlayTime);
            // Without hang-up, closePlay always closes the cloud app instead of detaching it.
            intent.putExtra("CanHangup", false);
            activity.startActivity(intent);
        } else {
            canStart = false;
        }

        return canStart;
    }

    /**
     * 启动游戏的操作
     **/
    public static boolean normalStart(BaseActivity activity,
                                      String virtualId,
                                      String packName,//包名
                                      String appName,//游戏名字
                                      int pNeed,//需要的P值
                                      boolean canHangup,//是否可以挂机
                                      int playTime//游戏时长
    ) {
        // Returns true once the instance and manager checks pass, even if checkHpAndStart holds
        // the launch behind the P shortage dialog; that method's own result is not used here.
        boolean canStart = true;
        if (currentInstance != null) {
            Logger.info(logTag, new Object[]{"normal Start.  current instance exists. return false"});
            canStart = false;
        } else if (canStart()) {
            Intent intent = new Intent(activity, PlayActivity.class);
            intent.putExtra("StartMode", "normal");//启动方式
            intent.putExtra("VirtualId", virtualId);
            intent.putExtra("PackName", packName);
            intent.putExtra("AppName", appName);
            intent.putExtra("PValue", pNeed);
            intent.putExtra("MaxPlayTime", playTime);
            intent.putExtra("CanHangup", canHangup);
            // The launch itself happens inside checkHpAndStart, either right away or after the
            // shortage flow.
            checkHpAndStart(activity, pNeed, intent);
        } else {
            canStart = false;
        }
        return canStart;
    }

    /**
     * Reconnects to a session already running on a host, so hang-up stays allowed; MaxPlayTime 0
     * means no countdown.
     */
    public static boolean attachStart(BaseActivity activity,
                                      String virtualId,//设备号
                                      String packName,//程序包名称
                                      String hostName,//主机地址
                                      String sessionId
    ) {
        boolean canStart = true;
        if (currentInstance != null) {
            Logger.info(logTag, new Object[]{"attach Start.  current instance exists. return false"});
            canStart = false;
        } else if (canStart()) {
            Intent intent = new Intent(activity, PlayActivity.class);
            intent.putExtra("StartMode", "resume");//模式为恢复
            intent.putExtra("VirtualId", virtualId);
            intent.putExtra("PackName", packName);
            intent.putExtra("Session", sessionId);//sessionID
            intent.putExtra("HostName", hostName);//host
            intent.putExtra("MaxPlayTime", 0);
            intent.putExtra("CanHangup", true);
            activity.startActivity(intent);//启动playactive
        } else {
            canStart = false;
        }

        return canStart;
    }

    private static void showHpShortageDialog(final BaseActivity activity, final int needHp, final Intent intent, final ConfigItem task) {
        // The remark names the app holding the most P value, as chosen by pickTask.
        String remark = task == null ? "" : String.format("是否关闭%s以释放P值", task.getAppName());

        //在这展示不足提示
        MessageDialogBuilder.create().setTitle("剩余P值不足").addMessage(remark).addButton("关闭并继续").addButton("取消").setCallback(new DialogCallback() {
            @Override
            public void onPositive() {
                // Closes that task on the server, then runs the whole check again with the same
                // intent, so the shortage flow can repeat until the check passes or a close fails.
                ApiService.getInstance().closeTask(task.getHostName(), task.getSessionId()).enqueue(new ApiCallback<Void>() {
                    @Override
                    public void onResult(ApiResponse rsp, Void data) {
                        if (rsp.isSuccess()) {
                            checkHpAndStart(activity, needHp, intent);
                        } else {
                            ToastUtils.showLongToast("关闭失败,请稍后再试");
                        }
                    }
                });
            }

            @Override
            public void onNegative() {

            }
        }).build().show(activity.getSupportFragmentManager());
    }

    /**
     * 执行的是检测剩余的HP和 需要的HP
     **/
    private static boolean checkHpAndStart(BaseActivity activity, int needHp, Intent intent) {
        // Free mode skips the P check. Otherwise, with 50 needed and 20 remaining, the task list
        // is fetched and the user is asked to close the costliest task; the method then returns
        // false and the intent waits on that flow.
        boolean canStart = true;
        int remainHp = AppSession.getInstance().getRemainPValue();
        Logger.info(logTag, "needHp(%d)   remainHp(%d)", new Object[]{needHp, remainHp});
        if (DeviceMode.isFreeMode()) {
            activity.startActivity(intent);
        } else if (needHp > remainHp) {//需要的P值大于剩余P值
            //刷新任务列表后弹出对话框
            ApiService.getInstance().fetchTaskList().enqueue(new ApiCallback<ConfigList>() {
                @Override
                public void onResult(ApiResponse rsp, ConfigList data) {
                    if (rsp.isSuccess()) {
                        ConfigItem selectItem = pickTask();
                        // With no running task to close, nothing can free P value, so the user
                        // gets only a toast.
                        if (selectItem == null) {
                            ToastUtils.showLongToast("启动失败(noTask), 请稍后再试");
                        } else {
                            showHpShortageDialog(activity, needHp, intent, selectItem);
                        }
                    } else {
                        ToastUtils.showLongToast("启动失败(getTask), 请稍后再试");
                    }
                }
            });
            canStart = false;
        } else {
            activity.startActivity(intent);//以新的intent界面启动
        }
        return canStart;
    }

    //初选是否可玩
    private static boolean canStart() {
        // Shared gate for all three start methods; a busy manager yields a toast and a refusal.
        if (GarreTixManager.getInstance().canPlay()) {
            return true;
        }
        ToastUtils.showShortToast("正在处理中,请稍后...");
        return false;
    }

    /**
     * Returns the task with the largest P value and keeps the earlier one on ties through >=:
     * values 10, 40, 40 pick the first 40. An empty list gives null.
     */
    private static ConfigItem pickTask() {
        ConfigItem selectItem = null;
        ConfigList taskList = AppSession.getInstance().getTaskList();
        if (!taskList.isEmpty()) {//任务列表不为空
            Iterator<ConfigItem> iterator = taskList.iterator();
            while (iterator.hasNext()) {
                ConfigItem item = iterator.next();
                ConfigItem tmpItem = item;
                if (selectItem != null && selectItem.getPValue() >= item.getPValue()) {
                    tmpItem = selectItem;
                }

                selectItem = tmpItem;
            }
        }
        return selectItem;
    }

    //根据设置和网络计算画质
    private VideoDefinition computeDefinition() {
        // Standard is also the result for any setting outside 0 to 3.
        VideoDefinition realDefinition = VideoDefinition.QCIDefinition_Standard;
        NetworkStatus.NetworkInfo networkInfo = NetworkMonitor.getInstance().getNetworkInfo();
        // Setting 0 picks by network: mobile always gets Fluent; otherwise Gold speed gets High,
        // Mid gets Standard and anything else Fluent.
        switch (AppSettings.getInstance().getDefinition()) {
            case 0://自动模式
                switchedToFluent = true;
                if (networkInfo.isMobile()) {
                    realDefinition = VideoDefinition.QCIDefinition_Fluent;//移动网络使用流畅模式
                } else {
                    NetworkMonitor.SpeedLevel speedLevel = NetworkMonitor.getInstance().getSpeedLevel();
                    if (speedLevel == NetworkMonitor.SpeedLevel.S_Gold) {//高速模式
                        realDefinition = VideoDefinition.QCIDefinition_High;
                    } else if (speedLevel == NetworkMonitor.SpeedLevel.S_Mid) {//中等模式
                        realDefinition = VideoDefinition.QCIDefinition_Standard;
                    } else {
                        realDefinition = VideoDefinition.QCIDefinition_Fluent;//流畅模式
                    }
                }
                break;
            case 1://流畅模式
                realDefinition = VideoDefinition.QCIDefinition_Fluent;
                break;
            case 2://标准模式
                realDefinition = VideoDefinition.QCIDefinition_Standard;
                break;
            case 3://高清模式
                realDefinition = VideoDefinition.QCIDefinition_High;
                break;
        }

        return realDefinition;
    }

    private void startLoadingTimeout() {
        loadingTimeoutTask = new LoadingTimeoutTask();
        // If no view arrives within 4000 ms, LoadingTimeoutTask forces onPlaySucceed so the
        // surface shows anyway.
        postToMainThreadDelayed(loadingTimeoutTask, 4000);
    }

    /**
     * Runs from onViewAdded or from the loading timeout, whichever comes first; playStarted turns
     * the later call into a no-op until the next startPlay.
     */
    private void onPlaySucceed() {
        if (!playStarted) {
            if (loadingTimeoutTask != null) {//如果不等于null
                // Cancels the fallback when the real view arrived first.
                removeFromMainThread(loadingTimeoutTask);
                loadingTimeoutTask = null;
            }
            playStarted = true;
            Analytics.onEvent("Operation_PlaySucceed");
            hideLoadingPanel();//隐藏LoadingPanel
            //记录游戏开始时间，设为当前时间
            lastActiveTime = System.currentTimeMillis();//系统的时间，毫秒
            // initFloatPanel needs the container from onLayoutReady; without it, no panel is
            // added.
            initFloatPanel();
            //判断是否处于移动网络
            if (NetworkStatus.getInstance().isMobile()) {
                if (switchedToFluent) {//自动切换到流畅模式
                    ToastUtils.showLongToast("当前处于4G网络,为帮您节省流量,已自动切换到流畅模式");
                } else {//用户自己设置
                    ToastUtils.showLongToast("当前处于4G网络,继续使用将消耗手机流量");
                }
            }

            if (maxPlayTime > 0) {//有最大游戏时长时显示倒计时
                showCountdown();
                // The countdown starts at maxPlayTime seconds and ticks once a second.
                countdownTask = new CountdownTask(getRunningTimeLimit());//倒计时
                postToMainThreadDelayed(countdownTask, 1000);
            }

            // The first idle check runs after 120 s; IdleTimeoutTask then reschedules itself.
            idleTask = new IdleTimeoutTask(120000);//不操作的任务
            postToMainThreadDelayed(idleTask, 120000);
        }
    }

    /**
     * Reconnect path used by the idle and disconnect dialogs, after closePlay(false) has ended the
     * session but kept the activity.
     */
    private void restartPlay() {
        currentInstance = this;//closePlay(false) cleared it; this screen plays again
        // Views are dropped and their fields nulled so showLoading, showCountdown, showIdleHint
        // and initFloatPanel build fresh ones.
        container.removeAllViews();//清空所有的界面
        //所有界面都为null
        floatPanel = null;
        hintText = null;
        countdownText = null;
        loadingPanel = null;

        cancelTimers();//取消任务

        // If the task list holds a task for this package, a normal start is resumed on that host
        // and session instead of being started anew; with no match it stays in normal mode.
        if (isNormalMode()) {
            ConfigItem task = dataManager.getTaskList().findByPackage(packName);
            if (task != null) {
                startMode = "resume";//切换为恢复模式
                hostName = task.getHostName();//主机地址
                sessionId = task.getSessionId();
            }
        }
        startPlay();//再次启动游戏播放游戏
    }

    //刷新任务列表和用户信息
    private void refreshUserData() {
        // Called after a successful start or resume. A normal start with hang-up records its task
        // locally before the forced refresh, attach mode only refreshes, and try mode updates
        // nothing.
        ApiService apiService = ApiService.getInstance();
        if (isNormalMode() && canHangup) {//正常启动且可挂机
            Logger.info("do update user info and task list");
            dataManager.getTaskList().addTask(packName, appName, pValue);
            apiService.fetchTaskList().setForceRefresh(true).enqueue(null);
        } else if (isAttachMode()) {
            apiService.fetchTaskList().setForceRefresh(true).enqueue(null);
        }
    }

    private int getRunningTimeLimit() {
        // Zero or negative falls back to 600 seconds, while 300 stays 300.
        int realTimeOut = maxPlayTime <= 0 ? 600 : maxPlayTime;
        Logger.info(logTag, new Object[]{"checkRunningTime: " + realTimeOut + "S"});
        return realTimeOut;
    }

    //游玩时间到
    private void onTrialTimeUp() {

        // Acts only while the manager still reports playing; closePlay(false) ends the session but
        // keeps the screen for the VIP dialog.
        if (isTrialEnded()) {
            Logger.info("trait time end");
            closePlay(false);
            dialog = MessageDialogBuilder.createVip().setTitle("VIP专属功能").addMessage("无限时长,任你玩").addButton("加入VIP").addButton("关闭").setCallback(new DialogCallback() {
                @Override
                public void onPositive() {

                    dialog = null;
                    // Logged-in users go to the VIP page; others go to login with an action
                    // marking the trial as the origin.
                    if (AppSession.getInstance().isLoggedIn()) {
                        ReceiveVipActivity.start(PlayActivity.this);
                    } else {
                        Intent intent = new Intent(PlayActivity.this, LoginActivity.class);
                        intent.setAction("INTENT_ACTION_FROM_TRY_PLAY");
                        startActivity(intent);
                    }
                    // Both buttons end with exitPlay, which runs closePlay again and finishes the
                    // activity.
                    exitPlay();
                }

                @Override
                public void onNegative() {
                    dialog = null;
                    exitPlay();
                }
            }).build().setCancelable(false).show(getSupportFragmentManager());
        }

    }

    private void exitPlay() {
        // Single exit path used by the float panel, the dialogs, EventBus and onStop.
        closePlay(true);
    }

    /**
     * The loading timeout is cancelled here too, so it cannot fire after a close or restart.
     */
    private void cancelTimers() {
        // Each removal also nulls its field, so later checks in onPlaySucceed or another
        // cancelTimers call see nothing pending.
        if (loadingTimeoutTask != null) {
            removeFromMainThread(loadingTimeoutTask);
            loadingTimeoutTask = null;
        }

        if (countdownTask != null) {
            removeFromMainThread(countdownTask);
            countdownTask = null;
        }

        if (idleTask != null) {
            removeFromMainThread(idleTask);
            idleTask = null;
        }
    }

    private void showCountdown() {
        // Built once per start and pinned bottom-right; restartPlay nulls it so it is rebuilt.
        if (container != null && countdownText == null) {
            countdownText = new TextView(this);
            int size = getResources().getDimensionPixelSize(R.dimen.play_page_countdown_text_size);
            //设置倒计时文字样式
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            countdownText.setTextColor(getResources().getColor(R.color.play_page_count_down_text_color));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            container.addView(countdownText, params);
        }

    }

    private void showIdleHint() {
        // Full-width bar along the bottom with a mostly opaque black background (alpha 190 of
        // 255).
        if (container != null && hintText == null) {
            hintText = new TextView(this);
            hintText.setBackgroundColor(Color.argb(190, 0, 0, 0));
            hintText.setTextColor(Color.WHITE);
            int size = getResources().getDimensionPixelSize(R.dimen.play_page_hint_text_size);

            hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            hintText.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int margin = getResources().getDimensionPixelSize(R.dimen.play_page_hint_frame_vertical_margin);
            hintText.setPadding(0, margin, 0, margin);
            container.addView(hintText, params);
        }

    }

    private void showLoadingPanel() {
        // Assumes showLoading has already created the panel; onLayoutReady calls the two in that
        // order.
        loadingPanel.setVisibility(View.VISIBLE);
        loadingPanel.startLoading();
    }

    private void hideLoadingPanel() {
        if (loadingPanel != null) {
            loadingPanel.stopLoading();
            loadingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * startMode comes from the StartMode extra, and restartPlay can switch normal to resume.
     */
    private boolean isNormalMode() {
        return startMode.equals("normal");
    }

    private boolean isTryMode() {
        return startMode.equals("try");
    }

    private boolean isAttachMode() {
        return startMode.equals("resume");
    }

    /**
     * True while the manager reports an active stream; the trial timer and the disconnect and
     * crash callbacks use it to ignore events once the session is gone.
     */
    private boolean isTrialEnded() {
        return garreTixManager.isPlaying();
    }

    /**
     * Shared by onCreate and restartPlay. It resets the per-start flags, picks a definition, then
     * starts or attaches according to startMode. Start results come back through onErrorMessage
     * and attach results through onWarning.
     */
    void startPlay() {
        tipShown = false;
        playStarted = false;
        definition = this.computeDefinition();
        logEvent("Operation_Play");
        if (this.isTryMode()) {
            Logger.info(logTag, new Object[]{"start try -> " + packName});
            logEvent("Operation_TryPlay");
            // The two start calls differ only in the sixth argument, which is true for trial mode.
            garreTixManager.start(false, packName, definition, virtualId, false, true,
                    this, this.sdkCallback);
        } else if (this.isNormalMode()) {
            Logger.info(logTag, new Object[]{"start -> " + packName});
            logEvent("Operation_NormalPlay");
            garreTixManager.start(false, packName, definition, virtualId, false, false,
                    this, this.sdkCallback);
        } else if (this.isAttachMode()) {
            Logger.info(logTag, new Object[]{"attach -> " + packName});
            logEvent("Operation_AttachPlay");
            garreTixManager.attach(virtualId, sessionId, definition, hostName, this, this.sdkCallback);
        }
    }

    /**
     * Built once per start after play succeeds; the panel quality index is 1 for High, 2 for
     * Standard and 3 for Fluent.
     */
    public void initFloatPanel() {
        if (container != null && floatPanel == null) {//容器
            int quality;//画质
            //根据画质选择面板档位
            switch (definition) {
                case QCIDefinition_Fluent:
                    quality = 3;
                    break;
                case QCIDefinition_High:
                    quality = 1;
                    break;
                default:
                    quality = 2;
                    break;
            }

            floatPanel = new FloatControlPanel(this, quality);
            // Users who cannot hang up get the exit icon, because closing ends their cloud app.
            if (!canHangup) {//如果该用户没有挂机权限
                floatPanel.setCloseButtonResourceId(R.drawable.play_page_exit);
            }

            container.addView(floatPanel);//把floatPanel添加到容器中
            floatPanel.setOnClickButtonCallback(new FloatControlPanel.OnClickButtonCallback() {
                @Override
                public void onPanelOpened() {
                }

                @Override
                public void onPanelClosed() {
                }

                @Override
                public void onPanelMoved() {
                }

                @Override
                public void onCloseClick() {
                    Logger.info(logTag, new Object[]{"float panel click. close activity"});
                    exitPlay();
                }

                @Override
                public void onFluentClick() {
                    changeDefinition(VideoDefinition.QCIDefinition_Fluent);
                }

                @Override
                public void onStandardClick() {
                    changeDefinition(VideoDefinition.QCIDefinition_Standard);
                }

                @Override
                public void onHighClick() {
                    changeDefinition(VideoDefinition.QCIDefinition_High);
                }
            });
            // Adds a 1x1 non-clickable view centred in the container after the panel.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            View view = new View(this);
            view.setClickable(false);
            floatPanel.setOrientation(orientation);
            container.addView(view, params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The panel may not exist yet; the stored orientation covers that case.
        if (floatPanel != null) {
            floatPanel.setOrientation(newConfig.orientation);
        }
        orientation = newConfig.orientation;//水平或者垂直
        Logger.info(logTag, new Object[]{"PlayActivity.onConfigurationChanged"});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.xiaoi_activity_play);

        Intent intent = this.getIntent();
        // Extras that a start method did not put come back as null or as the given default: attach
        // starts carry no AppName, and try starts carry no Session or HostName.
        this.startMode = intent.getStringExtra("StartMode");
        this.virtualId = intent.getStringExtra("VirtualId");
        this.packName = intent.getStringExtra("PackName");
        this.appName = intent.getStringExtra("AppName");
        this.pValue = intent.getIntExtra("PValue", 0);
        this.sessionId = intent.getStringExtra("Session");//会话id
        this.hostName = intent.getStringExtra("HostName");
        this.maxPlayTime = intent.getIntExtra("MaxPlayTime", 0);
        this.canHangup = intent.getBooleanExtra("CanHangup", false);
        // Marked as the live instance before the SDK is started, so further start calls are
        // refused.
        currentInstance = this;

        Logger.info(logTag, "PlayActivity.onCreate virtualid(%s) pack(%s)  startMode(%s)  session(%s)  hostName(%s)",
                new Object[]{virtualId, packName, startMode, sessionId, hostName});
        // The callback must exist before startPlay, which passes it to the manager.
        this.sdkCallback = new SdkEventListener(this);
        startPlay();//播放

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also cleared here so that destruction without closePlay still lets new starts through.
        currentInstance = null;
    }

    /**
     * EventBus delivers PlayCloseEvent here while the activity is registered, between onStart and
     * onStop.
     */
    public void onEvent(PlayCloseEvent event) {
        exitPlay();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true swallows back, so leaving goes through the
        // panel's close button or the dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is forwarded to the cloud side through sendPendingCommand.
            garreTixManager.sendPendingCommand();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Logs only; the close happens in onStop.
        Logger.info(logTag, new Object[]{"on pause. close activity "});
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Leaving the screen always ends the session: it is closed or detached according to
        // canHangup, and the activity finishes.
        this.exitPlay();
    }




    /**
     * Fallback for a stream that has started but has shown no view within 4 s.
     */
    private class LoadingTimeoutTask implements Runnable {
        @Override
        public void run() {
            // Cleared first so that onPlaySucceed does not try to remove the task that is running
            // now.
            loadingTimeoutTask = null;
            //如果启动的时候，超过一定时间还没有拿到可播的流
            Logger.warn(PlayActivity.logTag, "loading timeout.  hide loading animation and show surface");
            PlayActivity.this.onPlaySucceed();
        }
    }

    /**
     * Self-rescheduling idle watch. Silence longer than the limit starts a warning countdown that
     * ticks once a second; activity resets it and sleeps until the limit could next be reached.
     */
    private class IdleTimeoutTask implements Runnable {
        private long idleLimitMs = 0;

        IdleTimeoutTask(long timeElapsed) {
            idleLimitMs = timeElapsed;
        }

        @Override
        public void run() {
            long threshold = garreTixManager.getElapsed();
            // The last activity is the later of the manager's elapsed value and the play start
            // time, both treated as wall-clock milliseconds.
            long activeTime = threshold < lastActiveTime ? lastActiveTime : threshold;
            long currentTime = System.currentTimeMillis();//获取当前的时间

            long timeElapsed = currentTime - activeTime;
            long delay;
            // With a 120000 ms limit, 100000 ms since the last activity sleeps another 20000 ms,
            // while 130000 ms shows the warning.
            if (timeElapsed > idleLimitMs) {
                showIdleHint();//显示无操作提示
                if (hintText != null) {
                    hintText.setVisibility(View.VISIBLE);
                    if (isTryMode()) {
                        hintText.setText(String.format(Locale.CHINESE, "由于您长时间无操作,将于%d秒后自动关闭", idleCountdown));
                    } else {
                        hintText.setText(String.format(Locale.CHINESE, "由于您长时间无操作,将于%d秒后自动切换到后台运行", idleCountdown));
                    }
                }
                // The hint shows 15 down to 0, one per second; the run that shows 0 drops the
                // count to -1 and closes, about 15 s after the first warning.
                --idleCountdown;//每次减1，小于0时关闭
                if (idleCountdown < 0) {
                    Logger.info(logTag, "idle time limit.(%d)  close activity", new Object[]{timeElapsed});
                    container.removeView(hintText);
                    // Reset so that a reconnect starts with a full countdown.
                    idleCountdown = 15;
                    hintText = null;

                    // The session ends but the activity stays for the choice between desktop and
                    // reconnect.
                    closePlay(false);

                    MessageDialogBuilder.create().setTitle("小白提醒您").addMessage("已为您进入省电模式").addMessage("应用自动切换到后台运行").addButton("返回桌面").addButton("重新连接").setCallback(new DialogCallback() {
                        @Override
                        public void onPositive() {
                            //返回桌面
                            DesktopActivity.start(PlayActivity.this);
                            PlayActivity.this.finish();
                        }

                        @Override
                        public void onNegative() {
                            restartPlay();
                        }
                    }).build().setCancelable(false).show(getSupportFragmentManager());
                    // No repost: the idle watch stops until restartPlay leads to a new
                    // onPlaySucceed.
                    return;
                }
                delay = 1000;
            } else {
                // Activity has resumed, so the warning is hidden and the countdown refilled.
                idleCountdown = 15;
                if (hintText != null) {
                    hintText.setVisibility(View.GONE);
                }
                delay = idleLimitMs - timeElapsed;
            }
            // Reposts through the field, so cancelTimers can remove the task by that reference.
            postToMainThreadDelayed(idleTask, delay);//执行计数线程
        }
    }

    //嵌套类
    private static class SdkEventListener extends GarreTixCallback {
        /**
         * Weak, so pending SDK callbacks do not keep a finished activity in memory; each callback
         * checks for null.
         */
        private WeakReference<PlayActivity> activityRef = null;

        SdkEventListener(PlayActivity instance) {
            activityRef = new WeakReference<>(instance);
        }


        @Override
        public void onReady() {
            //云端应用的闪退
            Analytics.onEvent("Event_CloudAppCrash");

            final PlayActivity activity = activityRef.get();

            // The crash dialog appears only while a stream is active; otherwise only the analytics
            // event is sent.
            if (activity == null || !activity.isTrialEnded()) {
                Logger.warn(logTag, "activity instance is null or not playing, skip");
                return;
            }
            MessageDialogBuilder.create().setTitle("连接中断").addMessage("云端应用错误").addMessage(AppSession.getInstance().getServiceHint()).addButton("关闭").setCallback(new DialogCallback() {
                @Override
                public void onPositive() {
                    activity.exitPlay();
                }

                @Override
                public void onNegative() {

                }
            }).build().setCancelable(false).show(activity.getSupportFragmentManager());
        }

        @Override
        public void onSize(int width, int height) {
            PlayActivity instance = activityRef.get();
            if (instance != null) {
                instance.adjustOrientation(width, height);
            }
        }

        @Override
        public void onResolution(int width, int height, int firstFrameLatency) {
            PlayActivity instance = activityRef.get();
            // Skips a finishing or destroyed activity, because showVipTip reads config and shows a
            // toast.
            if (instance != null && !instance.isFinishing() && !instance.isDestroyed()) {
                // Width, height and latency land in the yellow, black and red parameters; only red
                // is tested.
                instance.showVipTip(width, height, firstFrameLatency);
            }
        }

        @Override
        public void onTouch(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                PlayActivity instance = activityRef.get();
                if (instance != null) {
                    if (instance.floatPanel != null) {
                        // Each touch release in the stream is passed on to the panel.
                        instance.floatPanel.onTouchUp();
                    }
                }
            }
        }

        @Override
        public void onViewAdded(View view) {
            super.onViewAdded(view);
            Logger.info(logTag, new Object[]{"GarreTix callback - getView"});
            PlayActivity instance = activityRef.get();
            if (instance == null) {
                Logger.warn(logTag, "activity instance is null, skip");
            } else {
                // The stream view has been added; onPlaySucceed hides loading unless the timeout
                // has already done so.
                instance.onPlaySucceed();
            }
        }

        @Override
        public void onLayoutReady(RelativeLayout layout) {
            super.onLayoutReady(layout);
            Logger.info(logTag, new Object[]{"GarreTix callback - loading"});
            PlayActivity instance = activityRef.get();
            if (instance == null) {
                Logger.warn(logTag, "activity instance is null, skip");
            } else {
                // The container must be stored before showLoading and before the later view
                // helpers, which all depend on it.
                instance.container = layout;
                instance.showLoading(layout);
                instance.showLoadingPanel();//显示进度界面
            }
        }

        @Override
        public void onErrorCode(ErrorCode reason) {
            Logger.info(logTag, new Object[]{"GarreTix callback - onDisconnect"});
            Analytics.onEvent("Event_OnDisconnect");
            final PlayActivity activity = activityRef.get();
            // The disconnect dialog appears only while playing. The session is closed first and
            // the screen is kept, so the reconnect button can call restartPlay.
            if (activity != null && activity.isTrialEnded()) {
                activity.closePlay(false);//关闭播放
                activity.cancelTimers();
                Logger.info(logTag, new Object[]{"onDisconnect " + reason.toString()});
                String prompt = String.format("网络错误(%s)", GarreTixErrorText.describeError(reason));//断开连接
                MessageDialogBuilder.create().setTitle("连接中断").addMessage(prompt).addMessage(AppSession.getInstance().getServiceHint()).addButton("关闭").addButton("重新连接").setCallback(new DialogCallback() {
                    @Override
                    public void onPositive() {
                        activity.exitPlay();
                    }

                    @Override
                    public void onNegative() {
                        activity.restartPlay();
                    }
                }).build().setCancelable(false).show(activity.getSupportFragmentManager());
            } else {
                Logger.warn(logTag, "activity instance is null or not playing, skip");
            }
        }

        @Override
        public void onErrorMessage(final ErrorCode errCode, String message) {
            super.onErrorMessage(errCode, message);
            final PlayActivity activity = activityRef.get();
            if (activity == null) {//已经关闭
                Logger.warn(logTag, "activity instance is null, skip");
            } else {
                Logger.info(logTag, "PlayActivity  sdk onStart result(%s)  (%s) ", new Object[]{errCode.toString(), String.valueOf(message)});
                // On a successful start, task and user data are refreshed and the loading fallback
                // is armed; any other code hides loading and goes to handleStartError.
                if (errCode == ErrorCode.QCIErr_START_APP_SUCCESS) {
                    Logger.info(logTag, new Object[]{"start app success.  request task list.  request user info"});
                    activity.refreshUserData();
                    //启动即返回，如果在单位时间内拉流没有到即会弹出。
                    activity.startLoadingTimeout();
                } else {
                    activity.hideLoadingPanel();
                    activity.handleStartError(errCode);
                }
            }
        }

        @Override
        public void onResult(Object rawData) {
            String strMsg = "";
            try {
                // A non-String payload fails the cast and is logged, leaving the empty string; a
                // null payload gives null and is skipped.
                strMsg = (String) rawData;
            } catch (Exception ex) {
                Logger.error(ex);
            }

            if (strMsg != null) {//云端发来的客户端消息
                Logger.info(logTag, new Object[]{"sendClientMsg: " + strMsg});
                // The background message ends play. Non-VIP users in normal or attach mode first
                // get a toast, whose text depends on whether the package or app name matches the
                // listed prefixes.
                if (strMsg.equals("background")) {
                    final PlayActivity activity = activityRef.get();
                    if (activity == null) {
                        Logger.warn(logTag, "activity instance is null, skip");
                    } else {
                        if (!AppSession.getInstance().getUserInfo().isVip() && (activity.isNormalMode() || activity.isAttachMode())) {
                            // Null names become empty strings so the prefix checks do not throw.
                            String pack = activity.packName == null ? "" : activity.packName;
                            String name = activity.appName == null ? "" : activity.appName;
                            if (!pack.startsWith("com.cyjh.gundam-") && !pack.startsWith("com.dghghgkgg.dhakhdjsh-") && !name.startsWith("游戏蜂窝")) {
                                ToastUtils.showLongToast("应用正在后台运行");
                            } else {
                                ToastUtils.showLongToast("蜂窝已启动, 请打开相关游戏");
                            }
                        }
                        //退出播放
                        activity.exitPlay();
                    }
                }
            }
        }

        @Override
        public void onWarning(ErrorCode code, String message) {
            super.onWarning(code, message);
            final PlayActivity activity = activityRef.get();
            Logger.info(logTag, "PlayActivity  sdk on attach result(%s)  msg(%s) ", new Object[]{code.toString(), String.valueOf(message)});
            if (activity == null) {
                Logger.warn(logTag, "activity instance is null, skip");
            } else {
                // Attach results are handled the same way as start results in onErrorMessage.
                if (code == ErrorCode.QCIErr_RESUME_SUCCESS) {
                    activity.refreshUserData();
                    activity.startLoadingTimeout();
                } else {
                    activity.hideLoadingPanel();
                    // When the session is not found, the task list is force-refreshed before
                    // handleStartError shows the cloud-app-exited message.
                    if (code == ErrorCode.QCIErr_SESSION_NOT_FOUND) {
                        ApiService.getInstance()
                                .fetchTaskList()
                                .setForceRefresh(true)
                                .enqueue(null);
                    }

                    activity.handleStartError(code);
                }
            }
        }
    }

    //嵌套类
    class CountdownTask implements Runnable {
        /**
         * Counts elapsed seconds once per tick; the remaining time is the total minus the elapsed
         * seconds.
         */
        private int totalSeconds = 0;
        private int elapsedSeconds = 0;

        CountdownTask(int seconds) {
            this.totalSeconds = seconds;
        }

        @Override
        public void run() {
            // The first tick runs 1 s after posting, so a 300 s limit first shows 299 as 04:59.
            ++this.elapsedSeconds;
            int remainSeconds = this.totalSeconds - this.elapsedSeconds;
            if (remainSeconds <= 0) {
                // At zero, onTrialTimeUp acts only if the manager still reports playing; no
                // further tick is posted in either case.
                onTrialTimeUp();
                countdownTask = null;
            } else {
                if (countdownText != null) {
                    // Minutes and seconds, each zero-padded: 75 gives 01:15.
                    String countdownString = String.format("%02d:%02d", remainSeconds / 60, remainSeconds % 60);
                    countdownText.setText(countdownString);
                }
                postToMainThreadDelayed(countdownTask, 1000);
            }
        }
    }
}
