/*
 * Start screen that initializes the AssistManager SDK once, then loads the assist list with a
 * bounded number of retries. If an assist exists, the user is sent to MainActivity and this screen
 * closes. Otherwise a PackSelectDialog is prepared and shown when the create button is tapped. The
 * screen also sizes its top header from the screen width, needs a second back press within three
 * seconds to exit, and reports resume and pause to the analytics agent.
 */
package com.garretix.corassist.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.garretix.corassist.App.AssistManager;
import com.garretix.corassist.App.CloudAssistClient;
import com.garretix.corassist.R;
import com.garretix.corassist.ui.PackSelectDialog;
import com.garretix.corassist.common.AppConfig;

import garvalix.ErrorCode;

public class LoginActivity extends BaseActivity {
    private PackSelectDialog loginHelper = null;
    private int loginRetryCount = 0;
    private long lastBackPressTime = 0;
    private void initSdk(Context context) {
        AssistManager assistManager = AssistManager.getInstance();
        // A null assistList is taken to mean the SDK is not initialized yet. Otherwise the list is
        // already loaded and routing happens at once.
        if(assistManager.assistList == null) {
            assistManager.initSdk(context, new AssistManager.InitCallback() {
                @Override
                public void onResult(ErrorCode code) {
                    // Any other result code stops here, leaving loginHelper null, so the create
                    // button keeps showing the wait toast.
                    if (code == ErrorCode.QCIErr_INIT_SUCCESS) {
                        LoginActivity.this.checkLoginStatus();
                    }
                }
            });
        } else {
            enterLoginPage();
        }

    }

    private void checkLoginStatus() {
        AssistManager.getInstance().loadAssistList(new CloudAssistClient.ResultCallback() {
            @Override
            public void onResult(int code, CloudAssistClient.ApiResult result) {
                if(result.isSuccess()) {
                    enterLoginPage();
                } else {
                    // With the post-increment, failures seen at counts 0, 1 and 2 each retry. That
                    // gives at most three retries, or four requests in all, before giving up
                    // silently.
                    if(loginRetryCount++ < 3) {
                        checkLoginStatus();
                    }
                }
            }
        });
    }

    private void enterLoginPage() {
        if(AssistManager.getInstance().hasAssist()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing keeps back on MainActivity from returning to this screen.
            finish();
        } else {
            // The dialog is built now but shown only by button_yunLogin.
            loginHelper = new PackSelectDialog(this, AssistManager.getInstance().assistList);
        }
    }

    /**
     * Scales the top layout height to the screen width.
     */
    private void adjustTopLayout() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The design is 598 px tall on a 1080 px wide screen. For example, widthPixels 720 gives
        // dpiFactor 1.5, and 598 / 1.5 = 398.67, truncated to 398, before the extra dimension is
        // added.
        float dpiFactor = (float) 1080 / dm.widthPixels;
        int realHeight = (int) (598 / dpiFactor);
        LinearLayout linearLayout = findViewById(R.id.ll_two);
        // The cast requires ll_two's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
        params.height = realHeight + getResources().getDimensionPixelSize(R.dimen.login_activity_top_frame_extract_height);
        linearLayout.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiaoi_activity_login);
        // Initialize sdk and try login.
        initSdk(LoginActivity.this);
        // adjust top layout.
        adjustTopLayout();
        // show a tip if connected to intranet.
        if (AppConfig.isIntranet) {
            Toast.makeText(this, "当前连接内网环境", Toast.LENGTH_LONG).show();
        }
        initContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsume = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            // A first press, or one more than 3000 ms after the last, only records the time and
            // shows a hint. A second press within 3000 ms finishes the activity. Returning true in
            // both cases stops the default back handling.
            if (lastBackPressTime == 0 || currentTime - lastBackPressTime > 3000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        } else {
            isConsume = super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }

    public void button_yunLogin(View v) {
        // Both must be set: the dialog exists only after the list has loaded and no assist was
        // found.
        if (AssistManager.getInstance().assistList != null && loginHelper != null) {
            MobclickAgent.onEvent(this, "Click_Create");
            loginHelper.display(null);
        } else {
            Toast.makeText(this, "正在获取数据,请稍后……", Toast.LENGTH_SHORT ).show();
        }
    }
    public void main_title_left_back(View view) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with MobclickAgent.onResume below so session timing is recorded.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the onPause call so the analytics agent records this screen's session.
        MobclickAgent.onResume(this);
    }
}
