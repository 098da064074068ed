/*
 * Main screen that shows the assistant's state and the player's box status as a column of message
 * bubbles that fade in one at a time. On create it either uses the assistant state already held by
 * AssistManager or runs ensureLogin. Then onAssistReady registers for sticky EventBus events,
 * sends the user to LoginActivity when no assistant exists, and otherwise fills the messages and
 * requests the box list. Messages enter the shared items list through queueItem or
 * updateOrQueueItem, and one ItemAttachTask at a time, posted on the main-thread handler, attaches
 * them; clearItems resets both items and refreshTask. EventBus callbacks re-run refreshStatus and
 * requestBoxList when the assistant starts, stops or changes.
 */
package com.garretix.corassist.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import garvalix.ErrorCode;

import com.widget.dialog.DialogHelper;
import com.umeng.analytics.MobclickAgent;
import com.garretix.corassist.R;
import com.garretix.corassist.App.AssistManager;
import com.garretix.corassist.App.CloudAssistClient;
import com.garretix.corassist.util.CommonUtil;
import com.garretix.corassist.util.Logger.ErrorLogger;
import com.garretix.corassist.common.AppConfig;
import com.garretix.corassist.common.AppConstants;
import com.garretix.corassist.common.AssistEvents;
import com.garretix.corassist.common.BoxType;
import com.garretix.corassist.widget.StatusBoxItemView;
import com.garretix.corassist.model.ApiModels;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private boolean boxFlag = false;
    /**
     * Read from the "FirstCreate" intent extra; when true, onAssistReady skips the box-list
     * request, refreshStatus adds the checking line, and buildBoxSummary picks the current-check
     * wording.
     */
    private boolean firstCreate = false;
    /**
     * Post-incremented against 3 in ensureLogin, so failures seen while it is 0, 1 and 2 each
     * rerun the login, giving at most three reruns.
     */
    private int loginRetries = 0;
    /**
     * Reset to 0 on a successful box list and pre-incremented on failure, so only the first and
     * second failures in a row trigger a retry.
     */
    private int boxListRetries = 0;
    /**
     * Main-looper handler; every delayed attach and scroll goes through it, which is why onDestroy
     * can cancel them all at once.
     */
    private Handler handler = null;
    /**
     * Non-null while an attach chain is scheduled or running; queueItem uses it as the flag that
     * keeps a second chain from starting.
     */
    private MainActivity.ItemAttachTask refreshTask = null;
    /**
     * Ordered message queue matching on-screen order; an item whose view is still null is waiting
     * for ItemAttachTask to attach it.
     */
    ArrayList<DescItem> items = new ArrayList<>();
    private LinearLayout contentLayout;
    /**
     * Time of the last accepted bottom-button click, 0 until the first one.
     */
    private long lastClickTime = 0;
    private ImageButton pauseButton;
    private ScrollView scrollView;

    /**
     * Counts boxes per type whose state is S_READY or S_PENDING, skipping types BoxType.indexOf
     * maps to -1, and returns the summary text with the number of distinct types counted. Example:
     * two boxes at type index 1 and one at index 4 give buffer slots 2 and 1, boxKindCount 2 and
     * totalBoxCount 3.
     */
    private BoxSummary buildBoxSummary(List<AppConstants.BoxItem> boxes) {
        int[] boxCountBuffer = new int[BoxType.TYPE_COUNT];
        int i;
        for (i = 0; i < BoxType.TYPE_COUNT; ++i) {
            boxCountBuffer[i] = 0;
        }

        int boxKindCount = 0;

        AppConstants.BoxItem boxItem;
        int typeIndex;
        ApiModels.ItemState state;
        for (i = 0; i < boxes.size(); ++i) {
            boxItem = boxes.get(i);
            typeIndex = BoxType.indexOf(boxItem.getBoxType());
            state = boxItem.getState();
            if (typeIndex != -1 && (state == ApiModels.ItemState.S_READY || state == ApiModels.ItemState.S_PENDING)) {
                // Only a type's first counted box raises the kind count, so boxKindCount ends
                // equal to the number of non-zero buffer slots.
                if (boxCountBuffer[typeIndex] == 0) {
                    ++boxKindCount;
                }

                ++boxCountBuffer[typeIndex];
            }
        }

        StringBuilder descBuilder = new StringBuilder();
        int totalBoxCount = 0;

        // Text is built in BoxType index order, not in the order of the boxes list.
        for (i = 0; i < BoxType.TYPE_COUNT; ++i) {
            int boxesOfType = boxCountBuffer[i];
            if (boxesOfType != 0) {
                // The separator goes only between entries, so the first type listed gets none.
                if (totalBoxCount > 0) {
                    descBuilder.append("");
                }

                String name = BoxType.labelOf(i);
                String tmp = String.format("", boxesOfType, name);
                descBuilder.append(tmp);
                totalBoxCount += boxesOfType;
            }
        }

        String summaryText;
        if (totalBoxCount > 0) {
            summaryText = !this.firstCreate ? "" : "";
            summaryText = summaryText + descBuilder.toString();
        } else if (this.firstCreate) {
            summaryText = "当前没有未解锁的宝箱，快去赢取宝箱吧~";
        } else {
            summaryText = "上次检测你没有未解锁的宝箱，快去赢取宝箱吧~";
        }

        return new BoxSummary(summaryText, boxKindCount);
    }

    /**
     * Creates a bubble, appends it at the bottom of contentLayout with the dimension resource as
     * its bottom margin, scrolls down and starts the fade-in; the returned view is stored on its
     * DescItem so later text updates and removals reach it.
     */
    private StatusBoxItemView addItemView(String text, StatusBoxItemView.ItemType type) {
        StatusBoxItemView itemView = new StatusBoxItemView(this, text, type);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.box_status_item_margin_vertical);
        this.contentLayout.addView(itemView, layoutParams);
        // scrollToBottom posts its work to the handler, so the scroll runs on a later loop turn
        // rather than inside this call.
        this.scrollToBottom(this.scrollView, this.contentLayout);
        itemView.startFadeIn();
        return itemView;
    }

    /**
     * Removes only the first item of the given type from both the list and the layout; index
     * follows the iterator's position so remove(index) drops that same item, and the break right
     * after keeps the iterator from being used once the list has changed.
     */
    private void removeItem(MainActivity.DescType type) {
        int index = 0;
        Iterator<DescItem> iterator = this.items.iterator();

        while (iterator.hasNext()) {
            MainActivity.DescItem item = iterator.next();
            if (item.type == type) {
                this.items.remove(index);
                if (item.view != null) {
                    this.contentLayout.removeView(item.view);
                }
                break;
            }

            ++index;
        }
    }

    /**
     * Appends a view-less item; if no chain is running one starts after 100 ms, otherwise the
     * running task reaches the new item on a later tick because each tick takes the first
     * view-less item.
     */
    private void queueItem(String text, MainActivity.DescType type, StatusBoxItemView.ItemType style) {
        this.items.add(new MainActivity.DescItem(text, type, style));
        if (this.refreshTask == null) {
            this.refreshTask = new MainActivity.ItemAttachTask();
            this.handler.postDelayed(this.refreshTask, 100L);
        }
    }

    /**
     * Replaces the text of an existing item of the same type in place, on screen too when it is
     * attached; otherwise queues a new item. An unlocking-box item is kept above the lock-box item
     * by pulling that item out and queueing it again after the new one.
     */
    private void updateOrQueueItem(String text, MainActivity.DescType type, StatusBoxItemView.ItemType style) {
        boolean updated = false;
        MainActivity.DescItem loadingItem = null;

        // update the item of the same type; otherwise remember the last lock-box item so an unlocking-box item is placed before it
        MainActivity.DescItem finalLoadingItem;
        // The loop's update clause copies finalLoadingItem into loadingItem after each
        // non-matching item, so loadingItem ends as the last T_LockBoxDesc seen before a match or
        // the end.
        for (Iterator<DescItem> iterator = this.items.iterator(); iterator.hasNext(); loadingItem = finalLoadingItem) {
            MainActivity.DescItem item = iterator.next();
            if (item.type == type) {
                updated = true;
                item.text = text;
                if (item.view != null) {
                    item.view.setItemText(text);
                }
                break;
            }

            finalLoadingItem = loadingItem;
            if (item.type == MainActivity.DescType.T_LockBoxDesc) {
                finalLoadingItem = item;
            }
        }

        if (!updated) {
            // Example: items Welcome, Welcome, LockBoxDesc and no unlocking item give Welcome,
            // Welcome, UnlockingBoxDesc, LockBoxDesc; the lock-box entry keeps its text and style
            // but gets a fresh view that fades in again.
            if (type == MainActivity.DescType.T_UnlockingBoxDesc && loadingItem != null) {
                this.contentLayout.removeView(loadingItem.view);
                this.items.remove(loadingItem);
                this.queueItem(text, type, style);
                this.queueItem(loadingItem.text, loadingItem.type, loadingItem.style);
            } else {
                this.queueItem(text, type, style);
            }
        }
    }

    /**
     * Initialises the SDK, then fetches the assistant list; success goes on to onAssistReady and
     * failure reruns the whole sequence from initSdk while retries remain.
     */
    private void ensureLogin() {
        final AssistManager manager = AssistManager.getInstance();
        manager.initSdk(this, new AssistManager.InitCallback() {
            @Override
            public void onResult(ErrorCode errorCode) {
                // 获取助手列表，成功则刷新界面，失败则重试登录（最多3次）
                manager.getAssistList(MainActivity.this, new CloudAssistClient.ResultCallback() {
                    @Override
                    public void onResult(int id, CloudAssistClient.ApiResult result) {
                        if (result.isSuccess()) {
                            MainActivity.this.onAssistReady();
                        } else if (MainActivity.this.loginRetries++ < 3) {
                            MainActivity.this.ensureLogin();
                        }
                    }
                });
            }
        });
    }

    private void onAssistReady() {
        AssistManager manager = AssistManager.getInstance();
        // Sticky registration also delivers the last sticky event of each subscribed type right
        // away, so state posted before this screen was ready still reaches the handlers below.
        EventBus.getDefault().registerSticky(this);
        // Without an assistant the user is sent to LoginActivity and this screen closes.
        if (!manager.hasAssist()) {
            Log.i(AppConstants.TAG, "IsAssistCreated false!  Start CloudLoginSelectAreaActivity");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // Pause icon while active and begin icon while frozen by the user or automatically;
            // any other state keeps the icon the layout set.
            if (manager.isActive()) {
                pauseButton.setImageResource(R.drawable.main_bottom_button_pause_bg_selector);
            } else if (manager.isFrozen() || manager.isAutoFrozen()) {
                pauseButton.setImageResource(R.drawable.main_bottom_button_begin_bg_selector);
            }

            refreshStatus();
            // On first create a fixed "not yet unlocked" text is shown instead of requesting the
            // box list.
            if (this.firstCreate) {
                TextView tv = findViewById(R.id.box_info_text);
                tv.setText("小艾尚未帮你解锁宝箱~");
            } else {
                requestBoxList();
            }
        }
    }

    /**
     * Clears every queued and attached message, then queues the two welcome lines for the current
     * state; a state other than these three leaves the column empty.
     */
    private void refreshStatus() {
        this.clearItems();
        AssistManager manager = AssistManager.getInstance();
        if (manager.isActive()) {
            // queueItem is used because both lines share T_Welcome; updateOrQueueItem would
            // overwrite the first line instead of adding the second.
            this.queueItem("小艾每小时为你更新箱子状态并自动解锁。", MainActivity.DescType.T_Welcome, StatusBoxItemView.ItemType.T_Normal);
            this.queueItem("为更好的游戏体验，游戏前记得暂停助手。", MainActivity.DescType.T_Welcome, StatusBoxItemView.ItemType.T_Normal);
            if (this.firstCreate) {
                // Adds the loading line that refreshBoxInfo later removes once box data is shown.
                this.showCheckingMessage();
            }
        } else if (manager.isFrozen()) {
            this.queueItem("你已暂停开箱助手。", MainActivity.DescType.T_Welcome, StatusBoxItemView.ItemType.T_Active);
            this.queueItem("小艾在这里等你，记得回来开宝箱哦~", MainActivity.DescType.T_Welcome, StatusBoxItemView.ItemType.T_Normal);
        } else if (manager.isAutoFrozen()) {
            this.queueItem("宝箱开完了，小艾已暂停开箱。", MainActivity.DescType.T_Welcome, StatusBoxItemView.ItemType.T_Active);
            this.queueItem("打满别忘了来点一下启动开箱哦~", MainActivity.DescType.T_Welcome, StatusBoxItemView.ItemType.T_Normal);
        }
    }

    private void showCheckingMessage() {
        this.updateOrQueueItem("小艾正在检测宝箱状态，数据更新中…", MainActivity.DescType.T_Loading, StatusBoxItemView.ItemType.T_Normal);
    }

    private void clearItems() {
        // The pending attach task is cancelled before refreshTask is dropped so the old chain
        // cannot keep reposting; then the layout and the list are emptied together.
        this.handler.removeCallbacks(this.refreshTask);
        this.refreshTask = null;
        this.contentLayout.removeAllViews();
        this.items.clear();
    }

    /**
     * Drops both box lines and shows the checking line again, used when the next server update is
     * close.
     */
    private void resetBoxMessages() {
        this.removeItem(MainActivity.DescType.T_UnlockingBoxDesc);
        this.removeItem(MainActivity.DescType.T_LockBoxDesc);
        this.showCheckingMessage();
    }

    /**
     * Runs only while the assistant is active. When the next update is more than a minute away it
     * swaps the loading line for the box lines, otherwise it resets them to the checking line.
     */
    private void refreshBoxInfo() {
        AssistManager manager = AssistManager.getInstance();
        if (manager.isActive()) {
            if (!this.isUnlockImminent()) {
                this.removeItem(MainActivity.DescType.T_Loading);
                List<AppConstants.BoxItem> boxes = manager.getBoxes();
                BoxSummary summary = buildBoxSummary(boxes);
                String lockBoxDesc = "";
                int lockBoxKindCount = 0;
                if (summary != null) {
                    lockBoxKindCount = summary.count;  // 未解锁箱子的种类数
                    lockBoxDesc = summary.text;
                }

                // 查找正在开箱中
                AppConstants.BoxItem unlockingBox = null;
                // Only the first box in S_TICKTACK state is described, even if more are unlocking.
                for (AppConstants.BoxItem boxItem : boxes) {
                    if (boxItem.getState() == ApiModels.ItemState.S_TICKTACK) {
                        unlockingBox = boxItem;
                        break;
                    }
                }

                if (unlockingBox != null) {  // 如果正在开箱中
                    String boxName = BoxType.nameOf(unlockingBox.getBoxType());
                    String unlockingDesc;
                    // A non-negative unlocking index means the finish time from getUnlockTime is
                    // known and included; otherwise only the box name is given.
                    if (manager.getUnlockingIndex() >= 0) {
                        unlockingDesc = String.format("正在为你解锁%s,预计%s完成解锁。", boxName, CommonUtil.formatTime(manager.getUnlockTime()));
                    } else {
                        unlockingDesc = String.format("你有一个%s正在解锁中。", boxName);
                    }

                    this.updateOrQueueItem(unlockingDesc, MainActivity.DescType.T_UnlockingBoxDesc, StatusBoxItemView.ItemType.T_Active);
                }

                String lockBoxCountDesc = this.formatUnlockCountdown();
                // How the summary joins the countdown depends on the kind count: more than one
                // kind, exactly one, or none, where a CRLF line break is placed between them.
                lockBoxDesc = lockBoxKindCount > 1 ? lockBoxDesc + "" + lockBoxCountDesc : (lockBoxKindCount <= 0 ? lockBoxDesc + "\r\n" + lockBoxCountDesc : lockBoxDesc + "" + lockBoxCountDesc);
                this.updateOrQueueItem(lockBoxDesc, MainActivity.DescType.T_LockBoxDesc, StatusBoxItemView.ItemType.T_Normal);
            } else {
                this.resetBoxMessages();  // 临近下次更新（1分钟内）时，重置宝箱信息
            }
        }
    }

    /**
     * True when the next update time is less than 60,000 ms after now, including times already
     * past. Example: an update due in 30 s gives true, one due in 2 min gives false.
     */
    private boolean isUnlockImminent() {
        long nextUpdateTime = AssistManager.getInstance().getNextUpdateTime();
        return nextUpdateTime < System.currentTimeMillis() + 60000L;
    }

    /**
     * Formats the absolute next-update timestamp with CommonUtil.formatTime and inserts it into
     * the countdown text.
     */
    private String formatUnlockCountdown() {
        long nextUpdateTime = AssistManager.getInstance().getNextUpdateTime();
        String time = CommonUtil.formatTime(nextUpdateTime);
        return String.format("", time);
    }

    /**
     * Scrolls so the bottom of the content meets the bottom of the viewport, using measured
     * content height minus viewport height clamped at 0. Example: content 1200 px in an 800 px
     * view scrolls to 400; content of 500 px stays at 0.
     */
    public void scrollToBottom(final View scroll, final View inner) {
        this.handler.post(new Runnable() { // run on main thread
            @Override
            public void run() {
                if (scroll != null && inner != null) {
                    int offset = inner.getMeasuredHeight() - scroll.getHeight();
                    if (offset < 0) {
                        offset = 0;
                    }

                    scroll.scrollTo(0, offset);
                }
            }
        });
    }

    public void requestBoxList() {
        ErrorLogger.log(null, new Object[]{"RequestBoxList ->"});
        // On success the retry count resets and the kind field of an AssistDataResult is shown as
        // the total number of boxes unlocked so far, green text with the number in yellow, before
        // refreshBoxInfo redraws the box lines from the manager's boxes. A successful result of
        // another class changes nothing.
        AssistManager.getInstance().getBoxList(this, new CloudAssistClient.ResultCallback() {
            @Override
            public void onResult(int id, CloudAssistClient.ApiResult result) {
                if (result.isSuccess()) {
                    MainActivity.this.boxListRetries = 0;
                    if (result instanceof CloudAssistClient.AssistDataResult) {
                        AssistManager manager = AssistManager.getInstance();
                        manager.getBoxes();
                        int count = ((CloudAssistClient.AssistDataResult) result).kind;
                        if (count > 0) {  // if any box has been unlocked
                            String htmlString = String.format("<font color=\'#54ff98\'>小艾已累计为你解锁宝箱</font><font color=\'#FFEB50\'>%d</font><font color=\'#54ff98\'>个</font>", new Object[]{Integer.valueOf(count)});
                            ((TextView) MainActivity.this.findViewById(R.id.box_info_text)).setText(Html.fromHtml(htmlString));
                        } else {
                            ((TextView) MainActivity.this.findViewById(R.id.box_info_text)).setText("小艾尚未帮你解锁宝箱~");
                        }

                        MainActivity.this.refreshBoxInfo();
                    }
                } else if (++MainActivity.this.boxListRetries < 3) {
                    MainActivity.this.requestBoxList();
                }
            }
        });
    }

    public void main_title_left_back(View view) {
        this.finish();
    }

    /**
     * Shows the logout dialog; OK asks the server to close the assistant and, on success, finishes
     * the first MainActivity found in BaseActivity.activityStack, removes it from the stack, opens
     * LoginActivity and finishes this screen. Cancel only dismisses the dialog.
     */
    public void main_title_right_more(View view) {
        final DialogHelper dialogHelper = new DialogHelper(null, null, null, null, null, this, DialogHelper.DialogType.Alert, null);
        View layoutInflater = LayoutInflater.from(this).inflate(R.layout.xiaoi_dialog_logout, null);
        layoutInflater.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssistManager.getInstance().closeAssist(MainActivity.this.getApplicationContext(), new CloudAssistClient.ResultCallback() {
                    @Override
                    public void onResult(int id, CloudAssistClient.ApiResult result) {
                        // Requires both a successful request and an IdResult; a successful
                        // IdResult that reports failure shows the error toast, and any other
                        // result leaves the screen unchanged.
                        if (result.isSuccess() && result instanceof CloudAssistClient.IdResult) {
                            if (((CloudAssistClient.IdResult) result).isSuccess()) {
                                // The stack entry is removed inside the for-each loop and the
                                // break follows at once, so the iterator is not advanced after the
                                // change.
                                for (Activity activity : BaseActivity.activityStack) {
                                    if (activity instanceof MainActivity) {
                                        activity.finish();
                                        BaseActivity.activityStack.remove(activity);
                                        break;
                                    }
                                }
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                MainActivity.this.startActivity(intent);
                                MainActivity.this.finish();
                            } else {
                                Toast.makeText(MainActivity.this.getApplicationContext(),
                                        MainActivity.this.getResources().getText(R.string.error_string),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });

        layoutInflater.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogHelper.dismiss();
            }
        });

        dialogHelper.setView(layoutInflater);
        dialogHelper.show();
    }

    /**
     * Dispatches by view id: the bottom button toggles the assistant and the other buttons open
     * the donate screen or web pages.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.main_bottom_btn) {
            long now = System.currentTimeMillis();
            // A tap within 1200 ms of the last accepted tap only shows a wait toast and leaves
            // lastClickTime alone, so repeated taps do not extend the window. Example: accepted at
            // 0 ms, tap at 800 ms rejected, tap at 1300 ms accepted.
            if (this.lastClickTime != 0L && now - this.lastClickTime < 1200L) {
                CommonUtil.showShortToast(this, "正在处理中, 请稍后再试...");
            } else {
                CommonUtil.cancelToast();
                this.lastClickTime = now;
                final AssistManager manager = AssistManager.getInstance();
                this.lastClickTime = System.currentTimeMillis();
                if (manager.isActive()) {
                    MobclickAgent.onEvent(this, "Click_Stop");
                    ErrorLogger.log(null, "MainActivity. call freeze assist", new Object[0]);
                    // The button stays disabled until the server replies, so a second request
                    // cannot start; it is re-enabled on success and failure alike. The icon is not
                    // changed here but in the AssistActiveEvent and AssistStopEvent handlers.
                    this.pauseButton.setEnabled(false);
                    manager.freezeAssist(this, new CloudAssistClient.ResultCallback() {
                        @Override
                        public void onResult(int id, CloudAssistClient.ApiResult result) {
                            MainActivity.this.pauseButton.setEnabled(true);
                            if (!result.isSuccess()) {
                                CommonUtil.showLongToast(MainActivity.this, "");
                            }
                        }
                    });
                } else if (manager.isFrozen() || manager.isAutoFrozen()) {
                    MobclickAgent.onEvent(this, "Click_Start");
                    ErrorLogger.log(null, "MainActivity. call active assist", new Object[0]);
                    this.pauseButton.setEnabled(false);
                    manager.activateAssist(this, new CloudAssistClient.ResultCallback() {
                        @Override
                        public void onResult(int id, CloudAssistClient.ApiResult result) {
                            MainActivity.this.pauseButton.setEnabled(true);
                            if (!result.isSuccess()) {
                                CommonUtil.showLongToast(MainActivity.this, "");
                            }
                        }
                    });
                }
            }
        } else if (id == R.id.ib_donate_card) {
            this.startActivity(new Intent(this, DonateCardsActivity.class));
        } else if (id == R.id.recommend_card) {
            WebViewActivity.launch(this, "", "http://www.cardgame.example/api/kpapi/index.html");
        } else if (id == R.id.card_forecast) {
            WebViewActivity.launch(this, "", "http://www.cardgame.example/api/kpapi/chestOrder.php");
        } else if (id == R.id.championship) {
            WebViewActivity.launch(this, "", "http://blog.cardgame.example/jbs/");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything is queued, since queueItem, scrollToBottom and clearItems all
        // post through it.
        this.handler = new Handler(Looper.getMainLooper());
        this.setContentView(R.layout.xiaoi_activity_main);
        this.firstCreate = this.getIntent().getBooleanExtra("FirstCreate", false);
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ImageButton imageButton = (ImageButton) view;
                switch (event.getAction()) {
                    case 0:  // ACTION_DOWN
                        imageButton.setScaleX(0.8F);
                        imageButton.setScaleY(0.8F);
                        break;
                    case 1:  // ACTION_UP
                    case 3:  // ACTION_CANCEL
                        imageButton.setScaleX(1.0F);
                        imageButton.setScaleY(1.0F);
                }

                // Returning false lets the click listener still receive the touch, so the scale
                // effect only adds press feedback.
                return false;
            }
        };

        ImageButton donateCardBtn = this.findViewById(R.id.ib_donate_card);
        donateCardBtn.setOnTouchListener(onTouchListener);
        donateCardBtn.setOnClickListener(this);

        ImageButton forecastBtn = this.findViewById(R.id.recommend_card);
        forecastBtn.setOnTouchListener(onTouchListener);
        forecastBtn.setOnClickListener(this);

        ImageButton cardForecastBtn = this.findViewById(R.id.card_forecast);
        cardForecastBtn.setOnTouchListener(onTouchListener);
        cardForecastBtn.setOnClickListener(this);

        ImageButton championshipBtn = this.findViewById(R.id.championship);
        championshipBtn.setOnTouchListener(onTouchListener);
        championshipBtn.setOnClickListener(this);

        this.contentLayout = this.findViewById(R.id.main_sc_ll);
        this.pauseButton = this.findViewById(R.id.main_bottom_btn);
        this.scrollView = this.findViewById(R.id.main_scroll_view);
        this.scrollView.setVerticalScrollBarEnabled(false);
        this.pauseButton.setOnClickListener(this);

        // Goes straight to onAssistReady only when this is not a first create and the manager
        // already reports a completed request; otherwise the full login runs.
        if (!this.firstCreate && AssistManager.getInstance().isRequested()) {
            this.onAssistReady();
        } else {
            this.ensureLogin();
        }

        this.initContent();
        if (AppConfig.isIntranet) {
            Toast.makeText(this, "当前连接内网环境", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping every pending runnable keeps attach and scroll tasks from touching views after
        // the screen is gone.
        this.handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered by EventBus on the main thread; switches to the pause icon, redraws the welcome
     * lines, asks for the assistant list without a callback and reloads the box list.
     */
    public void onEventMainThread(AssistEvents.AssistActiveEvent event) {
        this.pauseButton.setImageResource(R.drawable.main_bottom_button_pause_bg_selector);
        ErrorLogger.log((Object) ("on assist active " + event.id + "  request assist, box info"));
        this.refreshStatus();
        AssistManager.getInstance().getAssistList(this, null);
        this.requestBoxList();
    }

    /**
     * Switches to the begin icon; refreshStatus clears the box lines, so only the paused-state
     * welcome lines remain.
     */
    public void onEventMainThread(AssistEvents.AssistStopEvent event) {
        this.pauseButton.setImageResource(R.drawable.main_bottom_button_begin_bg_selector);
        this.refreshStatus();
    }

    /**
     * While active the box list is reloaded; when automatically frozen the paused-state lines and
     * begin icon are shown instead.
     */
    public void onEventMainThread(AssistEvents.AssistInfoChangedEvent event) {
        AssistManager manager = AssistManager.getInstance();
        ErrorLogger.log(null, "EventDef.AssistInfoChangedEvent. id(%s) status(%s)  loginStatus(%s).  update time text",
                new Object[]{event.id,
                        manager.getAssistStatus().toString(),
                        manager.getLoginStatus()});
        if (manager.isActive()) {
            this.requestBoxList();
        }

        if (manager.isAutoFrozen()) {
            this.refreshStatus();
            this.pauseButton.setImageResource(R.drawable.main_bottom_button_begin_bg_selector);
        }
    }

    /**
     * Lets the event refresh its boxes and asks for the assistant list without a callback; the box
     * lines here change only through later events or requests.
     */
    public void onEventMainThread(AssistEvents.BoxInfoUpdatedEvent event) {
        ErrorLogger.log(null, new Object[]{"onEventMainThread.BoxInfoUpdatedEvent"});
        ErrorLogger.log(null, new Object[]{"BoxInfoUpdatedEvent ->  "});
        Arrays.asList(event.getBoxes());
        event.refreshBoxes();
        AssistManager.getInstance().getAssistList(this, null);

        ErrorLogger.log(null, new Object[]{"Do AddBoxInfo"});
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page end in onPause pairs with page start in onResume, both keyed by the simple class
        // name, so analytics records time spent on this screen.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    /**
     * Summary text plus the number of distinct box types counted.
     */
    private static class BoxSummary {
        String text;
        int count;

        BoxSummary(String text, int count) {
            this.text = text;
            this.count = count;
        }
    }

    /**
     * Each run attaches the first view-less item and reposts itself 1400 ms later; when none is
     * left it clears refreshTask so the next queueItem starts a new chain. Example: three queued
     * items attach at 100, 1500 and 2900 ms, and the run at 4300 ms stops the chain.
     */
    private class ItemAttachTask implements Runnable {

        @Override
        public void run() {
            MainActivity.DescItem finalItem = null;

            if (!MainActivity.this.items.isEmpty()) {
                Iterator<DescItem> iterator = MainActivity.this.items.iterator();

                while (iterator.hasNext()) {
                    MainActivity.DescItem item = iterator.next();
                    if (item.view == null) {
                        finalItem = item;
                        break;
                    }
                }

                if (finalItem == null) {
                    MainActivity.this.refreshTask = null;
                } else {
                    finalItem.view = MainActivity.this.addItemView(finalItem.text, finalItem.style);
                    MainActivity.this.handler.postDelayed(MainActivity.this.refreshTask, 1400L);
                }
            } else {
                MainActivity.this.refreshTask = null;
            }

        }
    }

    /**
     * One message in the column; view stays null until ItemAttachTask attaches it, and style
     * chooses the bubble's look.
     */
    private static class DescItem {
        public String text;
        public MainActivity.DescType type;
        public StatusBoxItemView.ItemType style;
        public StatusBoxItemView view = null;

        public DescItem(String text, MainActivity.DescType type, StatusBoxItemView.ItemType style) {
            this.text = text;
            this.type = type;
            this.style = style;
        }
    }

    /**
     * Message kinds used to find and replace lines; the constructor maps any code outside -1..3 to
     * -1, the value of T_Unknown.
     */
    private static enum DescType {
        T_Unknown(-1),
        T_Welcome(0),
        T_Loading(1),
        T_UnlockingBoxDesc(2),
        T_LockBoxDesc(3);

        private final int code;

        private DescType(int code) {
            if (code < -1 || code > 3) {
                code = -1;
            }

            this.code = code;
        }
    }
}
