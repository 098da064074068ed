package com.garretix.corassist.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import garvalix.ErrorCode;

import com.garretix.corassist.R;
import com.garretix.corassist.App.AssistManager;
import com.garretix.corassist.App.CloudAssistClient;
import com.garretix.corassist.util.CommonUtil;
import com.garretix.corassist.util.NetworkUtils;
import com.garretix.corassist.util.Logger.ErrorLogger;
import com.garretix.corassist.common.AppConfig;
import com.garretix.corassist.common.AssistPrefs;
import com.umeng.analytics.MobclickAgent;
import com.widget.dialog.DialogHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen that runs the startup chain: network check, SDK init, auth list, then assist list.
 * It moves on only once the 3500 ms minimum has passed and the chain has succeeded. Any failure in
 * the chain shows a retry dialog.
 */
public class StartupActivity extends Activity {
    private ImageView welcomeView=null;
    private DialogHelper dialog;
    private int splashLoop=0;
    private Handler handler = new Handler();
    /**
     * timeUp and networkOk gate enterApp. Both are written only on the main thread, and whichever
     * becomes true second calls enterApp.
     */
    private boolean timeUp = false;
    private boolean networkOk = false;
    private ImageView eyeImage ;

    @Override
    public void onBackPressed(){
        // While a dialog exists and its f() check passes, back is routed to dialog.g() instead of
        // closing the splash.
        if(dialog !=null && dialog.isShowing()){
            dialog.dismiss();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Posted by the dialog button to rerun the whole chain from the network check.
     */
    Runnable initRunnable = new Runnable(){
        public void run(){
            initApp();
        }
    };

    private void startSplash(){
        // Sets the minimum splash time. If the chain has already finished, this leaves at once;
        // otherwise checkServer leaves when the chain finishes.
        handler.postDelayed(new Runnable(){
            public void run() {
                timeUp=true;
                if(networkOk){
                    enterApp();
                }
            }
        }, 3500);

        // The flag is only set after a successful submission in checkGamePackages, so a failed or
        // empty check repeats on the next launch.
        if(!AssistPrefs.isGameChecked(getApplicationContext())){
            handler.postDelayed(new Runnable(){
                public void run() {
                    checkGamePackages();
                }
            }, 4000);
        }

        if (AppConfig.isIntranet){
            Toast.makeText(this, "当前连接内网环境", Toast.LENGTH_LONG).show();
        }

        // The chain starts together with the timer, so a fast network does not stretch the splash
        // past 3500 ms.
        initApp();
    }

    /**
     * Builds and shows the alert dialog. The button shows str, except that with the error icon it
     * is forced to the retry label. Pressing it drops the dialog and reruns initApp after 1000 ms.
     */
    private void showDialog(String first,String second,int resId,String str){
        View root = LayoutInflater.from(this).inflate(R.layout.xiaoi_dialog_alert,null);
        Button button = root.findViewById(R.id.btn_sure);
        TextView firstText=root.findViewById(R.id.first_text);
        TextView secondText=root.findViewById(R.id.second_text);
        ImageView iv=root.findViewById(R.id.icon);
        Button cancel = root.findViewById(R.id.btn_cancel);

        firstText.setText(first);
        secondText.setText(second);
        iv.setImageResource(resId);
        button.setVisibility(View.VISIBLE);
        button.setText(str);
        if (resId==R.drawable.xiaoi_dialog_error){
            button.setText("重试");
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing() ){
                    dialog.dismiss();
                    dialog =null;
                }
                Handler postHandler = new Handler();
                postHandler.postDelayed(initRunnable,1000);
            }
        });

        dialog = new DialogHelper(null,null, null, null, null,
                StartupActivity.this, DialogHelper.DialogType.Alert, null);
        dialog.setView(root);
        dialog.show();
    }

    /**
     * Last step of the chain. A successful response with zero assists still counts as a server
     * error; only a non-empty list sets networkOk.
     */
    private void checkServer(){
        final AssistManager assistManager = AssistManager.getInstance();
        assistManager.loadAssistList(new CloudAssistClient.ResultCallback() {
            public void onResult(int statusCode, CloudAssistClient.ApiResult result) {
                if (result.isSuccess()) {
                    if (assistManager.getAssistCount() <= 0) {//服务器有问题
                        runOnUiThread(new Runnable(){
                            public void run() {
                                showDialog("","服务器错误",R.drawable.xiaoi_dialog_error, "重试" );
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Set on the main thread, like timeUp, so the two gate checks
                                // cannot interleave.
                                networkOk = true;
                                if (timeUp) {
                                    enterApp();
                                }
                            }
                        });
                    }
                }else{//拉取数据失败
                    showNetworkError();
                    runOnUiThread(new Runnable(){
                        public void run() {
                            showDialog("错误","错误(pack)",R.drawable.xiaoi_dialog_error, "重试" );
                        }
                    });
                }
            }
        });
    }

    /**
     * Picks the next screen by login state, then finishes so back does not return to the splash.
     */
    private void enterApp(){
        // The user left the splash with back before it moved on: no screen opens after that.
        if (isFinishing()) {
            return;
        }
        if (AssistManager.getInstance().isLoginSucceeded()) {//已经登录
            startActivity(new Intent(this, MainActivity.class));
        }
        else {
            startActivity(new Intent(this, LoginActivity.class));
        }

        finish();
    }

    private void showNetworkError(){
        if (AppConfig.isIntranet){
            Toast.makeText(this, "初始化失败, 当前内网环境,请确认连接正确的路由器",Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Second step of the chain. On success it goes on to checkServer; otherwise it shows the retry
     * dialog.
     */
    private void verifyAuth(){
        AssistManager.getInstance().getAssistList(this, new CloudAssistClient.ResultCallback() {
            public void onResult(int statusCode, CloudAssistClient.ApiResult result) {
                // ErrorLogger is set up on the first auth result after firstRun was set;
                // layoutSplash sets it to true again.
                if (firstRun) {
                    firstRun = false;
                    ErrorLogger.init(StartupActivity.this);
                }

                if (result.isSuccess()) {//连接服务器成功
                    checkServer();
                }else{//连接服务器失败
                    runOnUiThread(new Runnable(){
                        public void run() {
                            showDialog("错误","错误(ass)",R.drawable.xiaoi_dialog_error, "重试" );
                        }
                    });
                    showNetworkError();
                }
            }
        });
    }

    /**
     * First step of the chain. When offline, the retry dialog shows without calling the SDK. Any
     * init code other than QCIErr_INIT_SUCCESS shows the dialog with that code's description.
     */
    private void initApp(){
        if (NetworkUtils.isNetworkAvailable(this)){
            AssistManager.getInstance().initSdk(this, new AssistManager.InitCallback() {
                @Override
                public void onResult(final ErrorCode code) {
                    if (code == ErrorCode.QCIErr_INIT_SUCCESS) {//初始化成功 验证身份
                        verifyAuth();
                    } else {//初始化失败
                        runOnUiThread(new Runnable(){
                            public void run() {
                                String first=String.format("小艾初始化失败(%s)",CommonUtil.describeError(code));
                                showDialog(first,"请再次尝试吧!",R.drawable.xiaoi_dialog_error, "重试" );
                            }
                        });
                        showNetworkError();
                    }
                }
            });
        }
        else {
            runOnUiThread(new Runnable(){
                public void run() {
                    showDialog("主人~网络不支持,","请到好的环境下使用哦",R.drawable.xiaoi_dialog_error, "重试" );
                }
            });
        }
    }
    private boolean firstRun=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AssistManager is initialised before super.onCreate and before setMode below.
        AssistManager.getInstance().init(getApplicationContext());

        super.onCreate(savedInstanceState);

        final AssistManager assistManager = AssistManager.getInstance();
        // Mode is 0 when the launching intent has no NETWORK_STATUS extra.
        int mode = getIntent().getIntExtra("NETWORK_STATUS",0);
        assistManager.setMode(mode);

        setContentView(R.layout.activity_splash_0);
        welcomeView=findViewById(R.id.welcome_iv);
        MobclickAgent.onEvent(this, "init");

        // The eye placement needs the view's measured height, so it runs from the layout listener
        // rather than directly in onCreate.
        findViewById(R.id.welcome_iv).addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
            public void onLayoutChange(View v, int left, int top, int right,
                                                 int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom){
                layoutSplash();
            }
        });

        startSplash();
    }

    private boolean splashShown=false;

    /**
     * Places the eye animation over the splash. The splash is scaled by the smaller of the two
     * bitmap-to-view ratios, so one side fits and the other overflows, centred. Example: a
     * 1080x1920 bitmap in a 720x1200 view gives ratios 1.5 and 1.6. The scale is 1.5, the image
     * becomes 720x1280, and eyeY shifts by (1200-1280)/2 = -40.
     */
    private void layoutSplash(){
        if (splashShown) {
            return;
        }
        splashShown = true;
        firstRun=true;

        ImageView view= findViewById(R.id.welcome_iv);
        int viewHeight =  view.getHeight();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // An unmeasured view reports height 0, so the screen height stands in.
        viewHeight = viewHeight != 0? viewHeight : screenHeight;

        InputStream inputStream = getResources().openRawResource(R.drawable.new_splash);
        Bitmap splashBitmap = BitmapFactory.decodeStream(inputStream);
        CommonUtil.closeStream(inputStream);
        int splashWidth = splashBitmap.getWidth();
        int splashHeight = splashBitmap.getHeight();
        float scale = Math.min(splashWidth/(float)screenWidth,splashHeight/(float)viewHeight);
        splashWidth = (int)(splashWidth/scale);
        splashHeight = (int)(splashHeight/scale);

        eyeImage = findViewById(R.id.eye_image);
        // Eye position as fractions of the scaled splash: 45.743% across and 31% down.
        int eyeX = (int)(splashWidth*0.45743f);
        int eyeY = (int)(splashHeight*0.31f);

        // Differences of 2 px or less are treated as rounding and left uncentred.
        if (Math.abs(screenWidth-splashWidth) > 2){
            eyeX += (screenWidth-splashWidth)/2;
        }
        if (Math.abs(viewHeight-splashHeight) > 2){
            eyeY += (viewHeight-splashHeight)/2;
        }

        InputStream eyeStream = getResources().openRawResource(R.drawable.new_splash_eye_1);
        Bitmap eyeBitmap = BitmapFactory.decodeStream(eyeStream);
        CommonUtil.closeStream(eyeStream);
        int eyeWidth = eyeBitmap.getWidth();
        int eyeHeight = eyeBitmap.getHeight();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) eyeImage.getLayoutParams();
        // The eye bitmap uses the same scale so it stays in proportion with the splash.
        lp.width = (int)(eyeWidth/scale);
        lp.height = (int)(eyeHeight/scale);

        lp.leftMargin = eyeX;
        lp.topMargin = eyeY;

        eyeImage.setLayoutParams(lp);
        startEyeAnimation();
    }

    private void startEyeAnimation(){
        eyeImage.setImageResource(R.anim.splash_anim_loading);
        AnimationDrawable animation = (AnimationDrawable) eyeImage.getDrawable();
        eyeImage.setVisibility(View.VISIBLE);
        // Stopping first makes the animation restart from frame one, since start has no effect on
        // a running animation.
        animation.stop();
        animation.start();
    }

    /**
     * a() here pairs with b() in onResume.
     */
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Submits the installed package names that contain the prefix with its trailing dot, so the
     * bare package name itself does not match. With no matches it returns without marking the
     * check done.
     */
    private void checkGamePackages(){
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        if ( packs==null || packs.isEmpty() ){
            return;
        }

        ArrayList<String> pkgList = new ArrayList<String>();
        for(PackageInfo p : packs) {
            String pkgName = p.packageName;
            if ( pkgName.contains("com.supercell.clashroyale.") ){
                pkgList.add(pkgName);
            }
        }

        if ( pkgList.isEmpty() ){
            return;
        }

        String[] names = new String[pkgList.size()];
        pkgList.toArray(names);

        CloudAssistClient.submitGameList(names, new CloudAssistClient.ResultCallback() {
            public void onResult(int code, CloudAssistClient.ApiResult result) {
                if ( result.isSuccess() ){
                    AssistPrefs.markGameChecked(getApplicationContext());
                }
            }
        });
    }
}
