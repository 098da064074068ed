/*
 * Runs account sign-up in two phases: the user asks for an SMS verification code, then submits the
 * registration form. onClickObtainCode checks the mail and phone fields, requests RECEIVE_SMS,
 * calls requestVerifyCode and then starts a shared 60 s countdown that hides the send button until
 * it ends. While the SmsReceiver is registered, it copies any code found in incoming messages into
 * the code field. onClickRegister checks every field, calls register and, on success, returns
 * RESULT_OK to the caller. onDestroy stops the countdown and unregisters the receiver.
 */
package com.garretix.cphone.user;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.garretix.apputil.ToastUtils;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.net.api.UserApi;
import com.garretix.cphone.core.callback.ApiCallback;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphonepro.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity {

    /**
     * extractVerifyCode treats the text between this prefix and the next SUFFIX after it as
     * the code.
     */
    private static final String SMS_VERIFY_CODE_PREFIX = "验证码是：";
    private final static String SMS_VERIFY_CODE_SUFFIX = "。";

    /**
     * The caller gets this request code back in onActivityResult, with RESULT_OK only after a
     * successful registration.
     */
    public static void launch(BaseActivity activity, int requestCode) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private EditText mailEdit;
    private EditText pwdEdit;
    private EditText confirmPwdEdit;
    private EditText phoneEdit;
    private Button obtainCodeButton;
    private ProgressBar progressBar;
    private TextView countdownText;
    private EditText verifyCodeEdit;

    /**
     * Created lazily by getCountDownTimer; always read through that getter so only one instance
     * exists.
     */
    private CountDownTimer countDownTimer;

    /**
     * Non-null exactly while the receiver is registered; requestSmsPermission and
     * unregisterSmsReceiver both rely on this.
     */
    private SmsReceiver smsReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        bindViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so onTick and onFinish do not touch this activity's views after it
        // is destroyed. Going through the getter may create a timer just to cancel it.
        getCountDownTimer().cancel();
        unregisterSmsReceiver();
    }

    private void bindViews() {
        mailEdit = findViewById(R.id.et_mail);
        obtainCodeButton = findViewById(R.id.btn_obtain_code);
        progressBar = findViewById(R.id.pb);
        countdownText = findViewById(R.id.tv_countdown);
        verifyCodeEdit = findViewById(R.id.et_mail_verify);
        pwdEdit = findViewById(R.id.et_pwd);
        phoneEdit = findViewById(R.id.et_phone);
        confirmPwdEdit = findViewById(R.id.et_confirm_pwd);
    }

    private void registerSmsReceiver() {
        smsReceiver = new SmsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The system's incoming-SMS broadcast; SmsReceiver gets it only while registered.
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, intentFilter);
    }

    private void unregisterSmsReceiver() {
        // The null check makes repeated calls harmless, and resetting the field lets a later
        // requestSmsPermission register again.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    private void requestSmsPermission() {
        // Already listening, so a second tap on the send button does not register a second
        // receiver.
        if (smsReceiver != null) {
            return;
        }

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                registerSmsReceiver();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }

        };

        // Asks at runtime for RECEIVE_SMS; the listener registers the receiver only once it is
        // granted.
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("")
                .setDeniedCloseButtonText("")
                .setGotoSettingButtonText("")
                .setPermissions(Manifest.permission.RECEIVE_SMS)
                .check();
    }

    private boolean isMailValid() {
        return mailEdit != null && !TextUtils.isEmpty(mailEdit.getText()) && mailEdit.length() >= 6;
    }

    private boolean isVerifyCodeValid() {
        return verifyCodeEdit != null && !TextUtils.isEmpty(verifyCodeEdit.getText());
    }

    private boolean isPwdValid() {
        // Any characters are accepted; only the length of at least 6 is checked.
        return pwdEdit != null && !TextUtils.isEmpty(pwdEdit.getText()) && pwdEdit.getText().toString().length() >= 6;
    }

    private boolean isConfirmPwdValid() {
        // Only checks equality with the password field; the length rule comes from isPwdValid.
        return confirmPwdEdit != null && !TextUtils.isEmpty(confirmPwdEdit.getText()) && confirmPwdEdit.getText().toString().equals(pwdEdit.getText().toString());
    }

    private boolean isPhoneValid() {
        if (phoneEdit == null || TextUtils.isEmpty(phoneEdit.getText())) {
            return false;
        }

        String phoneNumber = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        // Accepts exactly 11 digits that start with 1: "13800138000" passes, "+8613800138000"
        // fails the digit pattern, and "23800138000" fails the prefix.
        if (!Pattern.compile("[0-9]*").matcher(phoneNumber).matches() || phoneNumber.length() != 11 || !phoneNumber.startsWith("1")) {
            return false;
        }
        return true;
    }


    /**
     * Returns the one resend countdown, created on first use and reused
     * after that. It runs 60 s with 1 s ticks, and start() restarts it from 60 s.
     */
    public CountDownTimer getCountDownTimer() {
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(60 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 59,990 ms left shows "59s".
                    countdownText.setText(String.valueOf(millisUntilFinished / 1000 + "s"));
                }

                @Override
                public void onFinish() {
                    // Restores the send button, now with a resend label, that onClickObtainCode
                    // hid when the request succeeded.
                    progressBar.setVisibility(View.GONE);
                    obtainCodeButton.setVisibility(View.VISIBLE);
                    obtainCodeButton.setText("重新发送");
                    countdownText.setVisibility(View.GONE);
                }
            };
        }

        return countDownTimer;
    }

    // Pulls the verification code out of the service's SMS text, or "" if none is found
    private static String extractVerifyCode(String sms) {
        if (TextUtils.isEmpty(sms)) {
            return "";
        }

        // Both fixed phrases must appear somewhere in the text; any other SMS yields "" and is
        // ignored.
        if (sms.indexOf("示例科技") < 0 || sms.indexOf("云手机") < 0) {
            return "";
        }

        int verifyCodeStart = sms.indexOf(SMS_VERIFY_CODE_PREFIX);
        if (verifyCodeStart < 0) {
            return "";
        }

        // The search starts at the prefix, so a full stop earlier in the message is not taken as
        // the end. For "…验证码是： 4821 。" the slice between prefix end and full stop is " 4821 ", and
        // trim gives "4821".
        int verifyCodeEnd = sms.indexOf(SMS_VERIFY_CODE_SUFFIX, verifyCodeStart);
        // No full stop after the prefix in this part of the message: no whole code to take.
        if (verifyCodeEnd < 0) {
            return "";
        }
        return sms.substring(verifyCodeStart + SMS_VERIFY_CODE_PREFIX.length(), verifyCodeEnd).trim();
    }

    /**
     * Non-static so that it can write into this activity's verifyCodeEdit.
     */
    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each entry in the "pdus" extra is one raw message part; every part is parsed and
                // searched on its own.
                Object[] pdus = (Object[]) bundle.get("pdus");
                for (Object pdu : pdus) {
                    byte[] pduByte = (byte[]) pdu;
                    SmsMessage sms = SmsMessage
                            .createFromPdu(pduByte);
                    String message = sms.getDisplayMessageBody();
                    String verifyCode = extractVerifyCode(message);
                    if (!TextUtils.isEmpty(verifyCode)) {
                        // Only a found code overwrites the field, so unrelated messages leave the
                        // user's input alone.
                        verifyCodeEdit.setText(verifyCode);
                    }
                }
            }
        }
    }

    public void onClickObtainCode(View view) {
        if (!isMailValid()) {
            Toast.makeText(this, "请输入有效用户名...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isPhoneValid()) {
            Toast.makeText(this, "请输入有效电话号码...", Toast.LENGTH_SHORT).show();
            return;
        }

        // The permission prompt and the network request run at the same time, so the receiver may
        // be listening before the SMS arrives.
        requestSmsPermission();
        // While the request is pending only the spinner shows, which blocks a second tap.
        progressBar.setVisibility(View.VISIBLE);
        obtainCodeButton.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
        // Asynchronous: the callback below runs later and is the only place that sets the buttons
        // again. The numeric arguments are passed as they stand.
        ApiService.getInstance().requestVerifyCode(2, mailEdit.getText().toString(), phoneEdit.getText().toString(), 1).enqueue(new ApiCallback<Void>() {
            @Override
            public void onResult(ApiResponse response, Void data) {
                if (response.isSuccess()) {
                    progressBar.setVisibility(View.GONE);
                    obtainCodeButton.setVisibility(View.GONE);
                    countdownText.setVisibility(View.VISIBLE);
                    // start() restarts from 60 s; the send button stays hidden until onFinish.
                    getCountDownTimer().start();
                    verifyCodeEdit.requestFocus();
                } else {
                    int errCode = response.getCode();
                    // Every failure restores the send button so that the user can retry.
                    progressBar.setVisibility(View.GONE);
                    obtainCodeButton.setVisibility(View.VISIBLE);
                    // Code 201 gets its own message; the switch below handles the other codes,
                    // with 206 getting a distinct message and anything else a generic one.
                    if (errCode == 201) {
                        ToastUtils.showShortToast("您操作太快了,请稍后再试吧~");
                    } else {
                        switch (response.getCode()) {
                            case 201:
                                ToastUtils.showShortToast("发送速度太快了");
                                break;
                            case 206:
                                ToastUtils.showShortToast("用户已存在");
                                break;
                            default:
                                ToastUtils.showShortToast("发送验证码失败,请稍后再试");
                                break;
                        }
                    }
                }

            }
        });
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns without sending
     * anything.
     */
    public void onClickRegister(View view) {

        if (!isMailValid()) {
            Toast.makeText(this, "请输入有效用户名...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isVerifyCodeValid()) {
            Toast.makeText(this, "请输入有效验证码...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isPwdValid()) {
            Toast.makeText(this, "请输入6位数密码...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isConfirmPwdValid()) {
            Toast.makeText(this, "请确定两次输入的密码一致...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isPhoneValid()) {
            Toast.makeText(this, "请输入有效电话号码...", Toast.LENGTH_SHORT).show();
            return;
        }

        // The verification code is sent as typed, whether the receiver filled it in or the user
        // did.
        ApiService.getInstance().register(mailEdit.getText().toString(), verifyCodeEdit.getText().toString(), pwdEdit.getText().toString(), phoneEdit.getText().toString()).enqueue(new ApiCallback<UserApi.AssistApi>() {
            @Override
            public void onResult(ApiResponse response, UserApi.AssistApi data) {
                if (response.isSuccess()) {
                    Toast.makeText(RegisterActivity.this, "注册成功!", Toast.LENGTH_SHORT).show();
                    // Delivered to the launch() caller under its request code.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // 206 and 217 get their own messages; any other failure code shows the generic
                    // one.
                    switch (response.getCode()) {
                        case 206:
                            ToastUtils.showShortToast("用户已存在");
                            break;
                        case 217:
                            ToastUtils.showShortToast("验证码错误");
                            break;
                        default:
                            ToastUtils.showShortToast("注册失败,请稍后再试");
                            break;
                    }
                }
            }
        });
    }
}
