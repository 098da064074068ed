/*
 * Drives the login screen: initViews shapes the form for the edition, and onClickLogin sends it to
 * loginWithPassword or loginWithVerifyCode. Both call ApiService asynchronously, register the
 * device in the pro edition, and end in finishLogin, which closes the screen. The superMode flag
 * is persisted in AppSettings and read by setSuperMode, the code length checks, the SMS receiver
 * and the error messages. onClickObtainCode requests an SMS code and starts a 60-second countdown,
 * and once RECEIVE_SMS is granted a receiver fills the code field from incoming messages.
 */
package com.garretix.cphone.user;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.garretix.apputil.DeviceInfo;
import com.garretix.apputil.ToastUtils;
import com.garretix.cphone.core.Analytics;
import com.garretix.cphone.core.DeviceMode;
import com.garretix.cphone.core.callback.ApiCallback;
import com.garretix.cphone.core.data.AppSession;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.api.AccountApi;
import com.garretix.cphone.core.api.model.UserInfoBody;
import com.garretix.cphone.b.config.AppSettings;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.core.response.ProfileResponse;
import com.garretix.cphone.core.event.UserInfoUpdatedEvent;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.base.ThisApplication;
import com.garretix.cphone.base.UserAgreement;
import com.garretix.cphonepro.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Login screen with two flows chosen by DeviceMode.isProEdition(): account plus password, or
 * phone number plus SMS code. A hidden admin mode is toggled by tapping the top icon five times.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private TextView registerText;
    private TextView forgetPwdText;
    /**
     * Admin mode flag, mirrored into AppSettings by setSuperMode and read back in onCreate; it
     * changes the code length from 6 to 9 digits and stops SMS auto-fill.
     */
    private boolean superMode = false;
    private EditText verifyCodeInput;
    private EditText accountInput;
    /**
     * Timestamps of the latest taps on the top icon, at most five, created on the first tap.
     */
    private ArrayList<Long> clickTimes = null;
    private Button obtainCodeButton;
    private ProgressBar progressBar;
    private TextView countdownText;
    private TextView serviceProvisionText;
    /**
     * Built lazily by getCountDownTimer, so the same instance is started, restarted and cancelled.
     */
    private CountDownTimer countDownTimer;
    /**
     * Action of the launching intent; finishLogin uses it to decide whether to open the VIP page.
     */
    private String intentAction;
    /**
     * Non-null only while registered; it is the guard against requesting permission or
     * unregistering twice.
     */
    private SmsCodeReceiver smsReceiver = null;
    private CheckBox agreementBox;
    private ImageView topIcon;

    /**
     * Server code 217 is the wrong-code case, with a separate message in admin mode; any other
     * code gets a generic failure toast.
     */
    private void showLoginError(ApiResponse response) {
        int errCode = response.getCode();
        if (errCode == 217) {
            if (superMode) {
                ToastUtils.showLongToast("管理员错误,请确认后重新输入");
            } else {
                ToastUtils.showLongToast("验证码错误,请确认后重新输入");
            }
        } else {
            ToastUtils.showLongToast("处理失败,请稍后再试");
        }
    }

    /**
     * Extracts the code from an SMS body: the body must contain two fixed markers, and then the
     * text between the prefix marker and the next full-width full stop is returned trimmed. Any
     * missing piece yields an empty string, which callers treat as no code. Example: a body with
     * both markers and '验证码是：123456。' gives '123456'.
     */
    private static String parseVerifyCode(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        if (message.indexOf("蓝桥信息") < 0 || message.indexOf("云手机") < 0) {
            return "";
        }
        int start = message.indexOf("验证码是：");
        if (start < 0) {
            return "";
        }
        // The search starts at the prefix, so a full stop earlier in the message is not taken as
        // the end.
        int end = message.indexOf("。", start);
        if (end < 0) {
            return "";
        }
        return message.substring(start + "验证码是：".length(), end).trim();
    }


    /**
     * Persists the flag and reshapes the code field. Admin mode allows 9 masked digits, prefilled
     * with the saved admin code. Normal mode allows 6 visible digits and clears the field. Views
     * are looked up by id, not through the fields, so this does not depend on initViews having
     * assigned them.
     */
    private void setSuperMode(boolean enable) {
        superMode = enable;
        AppSettings.getInstance().setSuperMode(superMode);
        EditText editVerifyCode = this.findViewById(R.id.et_verify_code);
        TextView superModeText = this.findViewById(R.id.super_mode_text);
        if (superMode) {
            // This filter matches the 9-digit check in loginWithVerifyCode.
            editVerifyCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            editVerifyCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            editVerifyCode.setText(AppSettings.getInstance().getSuperCode());
            superModeText.setVisibility(View.VISIBLE);
        } else {
            // This filter matches the 6-digit check in loginWithVerifyCode.
            editVerifyCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            editVerifyCode.setText("");
            editVerifyCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            superModeText.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        topIcon = findViewById(R.id.iv_top_icon);
        accountInput = this.findViewById(R.id.et_access);
        obtainCodeButton = this.findViewById(R.id.btn_obtain_code);
        progressBar = this.findViewById(R.id.pb);
        countdownText = this.findViewById(R.id.tv_countdown);
        verifyCodeInput = this.findViewById(R.id.et_verify_code);
        agreementBox = this.findViewById(R.id.cb);
        forgetPwdText = this.findViewById(R.id.tv_forget_pwd);
        registerText = this.findViewById(R.id.tv_register);
        // The cast expects the layout to give the top icon an AnimationDrawable; any other
        // drawable type throws ClassCastException.
        AnimationDrawable animationDrawable = (AnimationDrawable) topIcon.getDrawable();
        animationDrawable.start();

        serviceProvisionText = this.findViewById(R.id.tv_service_provision);
        TextPaint paint = serviceProvisionText.getPaint();
        paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);

        progressBar.setVisibility(View.GONE);

        // The pro edition shows the register and forgot-password links with account and masked
        // password inputs. Otherwise the obtain-code button is shown with phone and numeric code
        // inputs.
        if (DeviceMode.isProEdition()) {
            registerText.setVisibility(View.VISIBLE);
            forgetPwdText.setVisibility(View.VISIBLE);
            obtainCodeButton.setVisibility(View.GONE);

            accountInput.setHint("请输入账号");
            accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
            verifyCodeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            verifyCodeInput.setHint("请输入密码");
        } else {
            registerText.setVisibility(View.GONE);
            forgetPwdText.setVisibility(View.GONE);
            obtainCodeButton.setVisibility(View.VISIBLE);

            accountInput.setHint("请输入手机号");
            accountInput.setInputType(InputType.TYPE_CLASS_PHONE);
            // Admin mode keeps its code masked, as setSuperMode set it.
            verifyCodeInput.setInputType(superMode ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_NUMBER);
            verifyCodeInput.setHint("请输入验证码");
        }

    }

    /**
     * Checks the phone and code with the server. On success in the pro edition it also registers
     * the device under the current user id and finishes login only if that call succeeds too. A
     * failure from either call goes to showLoginError.
     */
    private void verifyAndLogin(@NonNull final String verifyCode) {
        ApiService.getInstance().checkVerifyCode(accountInput.getText().toString(), verifyCode)
                .enqueue(new ApiCallback<Void>() {
                    @Override
                    public void onResult(ApiResponse response, Void result) {
                        if (response.isSuccess()) {
                            if (DeviceMode.isProEdition()) {
                                ApiService.getInstance().registerDevice(DeviceInfo.getDeviceId(), dataManager.getUserId(), ThisApplication.getInstance().getChannel(),
                                        ThisApplication.getInstance().getVersion()).enqueue(new ApiCallback<UserInfoBody.LoginResult>() {
                                    @Override
                                    public void onResult(ApiResponse response, UserInfoBody.LoginResult loginResult) {
                                        if (response.isSuccess()) {
                                            finishLogin(verifyCode);
                                        } else {
                                            showLoginError(response);
                                        }
                                    }
                                });
                            } else {
                                finishLogin(verifyCode);
                            }
                        } else {
                            showLoginError(response);
                        }
                    }
                });
    }


    /**
     * Validates locally before calling verifyAndLogin. The phone is checked first, then the code
     * must be all digits with exactly 6 characters, or 9 in admin mode. Example: '12345' in normal
     * mode fails the length check and shows the 6-digit hint. If the agreement box is unchecked,
     * nothing is sent and no message appears.
     */
    private void loginWithVerifyCode() {
        Analytics.onEvent(this, "Click_Login_Page_Login");
        String verifyCode = verifyCodeInput.getText().toString();
        int length = superMode ? 9 : 6;
        if (isPhoneInvalid()) {
            Toast.makeText(this, "请输入有效电话号码...", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(verifyCode) || !Pattern.compile("[0-9]*").matcher(verifyCode).matches()
                || verifyCode.length() != length) {
            if (superMode) {
                Toast.makeText(this, String.format(Locale.CHINESE, "请输入%d位数字管理员密码", length), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "请输入6位数字验证码", Toast.LENGTH_SHORT).show();
            }
        } else if (agreementBox.isChecked()) {
            verifyAndLogin(verifyCode);
        }
    }


    /**
     * Runs after a successful server login. In admin mode the entered code is saved so
     * setSuperMode can prefill it next time, and outside the pro edition the profile is refreshed
     * in the background. The screen always finishes; when it was launched with the upload-app
     * action for a free user, the VIP page is opened first.
     */
    private void finishLogin(@NonNull String verifyCode) {
        AppSettings appSettings = AppSettings.getInstance();
        if (superMode) {
            appSettings.setSuperCode(verifyCode);
        }

        if (!DeviceMode.isProEdition()) {
            refreshUserInfo();
        }

        if (TextUtils.isEmpty(intentAction)) {
            finish();
        } else {
            if (intentAction.equals("INTENT_ACTION_FROM_UPLOAD_APP_PAGE")) {
                if (AppSession.getInstance().getUserInfo().isFreeUser()) {
                    ReceiveVipActivity.start(this);
                }
            }
            finish();
        }
    }

    /**
     * Requires an account of letters, digits and hyphens and a non-empty password, and sends
     * nothing while the agreement box is unchecked. In the pro edition a successful login
     * registers the device, and login finishes whatever the registration returns. A failed login
     * shows a retry toast.
     */
    private void loginWithPassword() {
        if (!isAccountValid()) {
            Toast.makeText(this, "请输入有效账号...", Toast.LENGTH_SHORT).show();
        } else {
            final String password = verifyCodeInput.getText().toString();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, String.format(Locale.CHINESE, "请输入密码"), Toast.LENGTH_SHORT).show();
            } else if (agreementBox.isChecked()) {
                ApiService.getInstance().passwordLogin(accountInput.getText().toString(), verifyCodeInput.getText().toString())
                        .enqueue(new ApiCallback<AccountApi.PasswordLoginResult>() {
                            @Override
                            public void onResult(ApiResponse response, AccountApi.PasswordLoginResult loginResult) {
                                if (response.isSuccess()) {
                                    if (DeviceMode.isProEdition()) {
                                        ApiService.getInstance().registerDevice(DeviceInfo.getDeviceId(), dataManager.getUserId(), ThisApplication.getInstance().getChannel(),
                                                ThisApplication.getInstance().getVersion()).enqueue(new ApiCallback<UserInfoBody.LoginResult>() {
                                            @Override
                                            public void onResult(ApiResponse response, UserInfoBody.LoginResult loginResult) {
                                                finishLogin(password);
                                            }
                                        });
                                    }
                                }else{
                                    ToastUtils.showLongToast("登录失败，请重试");
                                }
                            }
                        });
            }
        }
    }

    /**
     * Posts UserInfoUpdatedEvent on the default EventBus after the profile request, whether it
     * succeeded or not, so subscribers are notified on either outcome.
     */
    private void refreshUserInfo() {
        ApiService.getInstance().fetchProfile()
                .enqueue(new ApiCallback<ProfileResponse>() {
                    @Override
                    public void onResult(ApiResponse response, ProfileResponse profile) {
                        EventBus.getDefault().post(new UserInfoUpdatedEvent());
                    }
                });
    }

    @Override
    protected void onDataLoaded() {
        // The form is configured here rather than in onCreate.
        initViews();
    }

    /**
     * Builds one 60-second timer that ticks each second. onTick shows whole seconds left, so 59999
     * ms shows '59s'. onFinish hides the countdown and brings back the button as a resend button.
     * onDestroy also calls this, so a timer may be created only to be cancelled.
     */
    public CountDownTimer getCountDownTimer() {
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // 倒计时
                    countdownText.setText(String.valueOf(millisUntilFinished / 1000 + "s"));
                }

                @Override
                public void onFinish() {
                    progressBar.setVisibility(View.GONE);
                    obtainCodeButton.setVisibility(View.VISIBLE);
                    obtainCodeButton.setText("重新发送");
                    countdownText.setVisibility(View.GONE);
                }
            };
        }
        return countDownTimer;
    }

    /**
     * A phone is valid only when it has 11 digits and starts with 1. '13800000000' passes, while a
     * 10-digit number or one starting with 2 fails. Null text counts as invalid.
     */
    private boolean isPhoneInvalid() {
        boolean isPhoneInvalid = true;
        if (accountInput.getText() != null) {
            String phone = accountInput.getText().toString();
            isPhoneInvalid = TextUtils.isEmpty(phone) || !Pattern.compile("[0-9]*").matcher(phone).matches()
                    || !phone.startsWith("1") || phone.length() != 11;
        }
        return isPhoneInvalid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is the one onClickRegister uses, so a successful registration
                // also closes the login screen.
                case 1:
                    finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses the body of each PDU in an incoming SMS broadcast and fills the code field with any
     * code found. In admin mode it leaves the field alone, so the admin code is not overwritten.
     * With several PDUs, the last one that yields a code wins.
     */
    private class SmsCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sms = "";
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] pdusArray = (Object[]) bundle.get("pdus");
                for (Object aPdusArray : pdusArray) {
                    byte[] data = (byte[]) aPdusArray;
                    SmsMessage message = SmsMessage.createFromPdu(data);
                    sms = parseVerifyCode(message.getDisplayMessageBody());
                    if (!superMode && !TextUtils.isEmpty(sms)) {
                        verifyCodeInput.setText(sms);
                    }
                }
            }
        }
    }

    /**
     * Asks for RECEIVE_SMS only while no receiver is registered, so repeated obtain-code taps do
     * not register a second one. On denial nothing is registered, and the code must be typed.
     */
    private void requestSmsPermission() {
        if (smsReceiver == null) {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    registerSmsReceiver();
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                }
            };

            new TedPermission(this)
                    .setPermissionListener(permissionlistener)
                    .setDeniedMessage("")
                    .setDeniedCloseButtonText("")
                    .setGotoSettingButtonText("")
                    .setPermissions(Manifest.permission.RECEIVE_SMS)
                    .check();
        }
    }

    private void registerSmsReceiver() {
        smsReceiver = new SmsCodeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The receiver stays registered until onDestroy unregisters it.
        this.registerReceiver(smsReceiver, filter);
    }

    private void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            this.unregisterReceiver(smsReceiver);
            // Clearing the field makes a second call harmless and lets requestSmsPermission
            // register again.
            smsReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // setSuperMode is called only when admin mode was saved as on; normal-mode input settings
        // come from initViews.
        this.superMode = AppSettings.getInstance().isSuperMode();
        if (superMode) {
            setSuperMode(superMode);
        }


        findViewById(R.id.iv_top_icon).setOnClickListener(this);


        Intent intent = getIntent();
        intentAction = intent.getAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps the timer's callbacks from touching views after destruction, and
        // unregistering avoids leaking the receiver.
        getCountDownTimer().cancel();
        unregisterSmsReceiver();
    }

    /**
     * Toggles admin mode on five taps within 2.5 seconds. The list keeps the last five timestamps,
     * and once it is full the newest is compared with the oldest. Example: taps at 0, 400, 800,
     * 1200 and 2000 ms span 2000 ms and toggle, while a 2600 ms span does not. Clearing after a
     * toggle means five fresh taps are needed to toggle back.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_top_icon) {
            if (clickTimes == null) {
                clickTimes = new ArrayList<>();
            }
            long now = System.currentTimeMillis();
            clickTimes.add(now);
            while (clickTimes.size() > 5) {
                clickTimes.remove(0);
            }

            if (clickTimes.size() == 5) {
                long timesFromFirst = now - clickTimes.get(0);
                if (timesFromFirst < 2500) {
                    clickTimes.clear();
                    setSuperMode(!superMode);
                    if (superMode) {
                        ToastUtils.showLongToast("切换到管理员模式");
                    } else {
                        ToastUtils.showLongToast("切换到普通模式");
                    }
                }
            }
        }
    }

    public void onClickBack(View view) {
        Analytics.onEvent(this, "Click_Login_Page_Back");
        onBackPressed();
    }

    /**
     * Validates the phone, shows the progress bar in place of the button, asks for SMS permission
     * for auto-fill and requests a code. On success the countdown starts and focus moves to the
     * code field. On failure the button returns, with a rate-limit message for code 201.
     */
    public void onClickObtainCode(View view) {
        if (isPhoneInvalid()) {
            Toast.makeText(this, "请输入有效电话号码...", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        obtainCodeButton.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);

        requestSmsPermission();

        ApiService.getInstance().sendVerifyCode(accountInput.getText().toString())
                .enqueue(new ApiCallback<Void>() {
                    @Override
                    public void onResult(ApiResponse response, Void result) {
                        if (response.isSuccess()) {
                            // 开启定时
                            progressBar.setVisibility(View.GONE);
                            obtainCodeButton.setVisibility(View.GONE);
                            countdownText.setVisibility(View.VISIBLE);
                            getCountDownTimer().start();
                            // 输入框得到焦点
                            verifyCodeInput.requestFocus();
                        } else {
                            int errCode = response.getCode();
                            progressBar.setVisibility(View.GONE);
                            obtainCodeButton.setVisibility(View.VISIBLE);
                            if (errCode == 201) {
                                ToastUtils.showLongToast("您操作太快了,请稍后再试吧~");
                            } else {
                                Toast.makeText(LoginActivity.this, "发送验证码失败,请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    public void onClickRegister(View v) {
        // The result for request code 1 is handled in onActivityResult.
        RegisterActivity.launch(this, 1);
    }

    public void onClickLogin(View view) {
        if (DeviceMode.isProEdition()) {
            loginWithPassword();
        } else {
            loginWithVerifyCode();
        }
    }

    /**
     * Accepts any non-empty mix of letters, digits and hyphens, so 'user-01' is valid and
     * 'user_01' is not.
     */
    private boolean isAccountValid() {
        boolean valid = false;
        if (accountInput != null && !TextUtils.isEmpty(accountInput.getText())) {
            String text = accountInput.getText().toString();
            valid = Pattern.compile("[A-Za-z0-9\\-]+").matcher(text).matches();
        }
        return valid;
    }

    public void onClickUserRule(View v) {
        UserAgreement.show(this);
    }

    public void onClickForgetPwd(View view) {
        ForgetPwdActivity.start(this);
    }
}
