/*
 * Resets a forgotten password in two server calls: the mail field first asks for a verify code,
 * then the code and a new password typed twice go to resetPassword. The four text fields are bound
 * in onCreate and read anew on each click, so nothing else is kept between the calls. A successful
 * code request only moves focus to the code field, and a successful reset shows a toast and closes
 * the screen.
 */
package com.garretix.cphone.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garretix.apputil.ToastUtils;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.callback.ApiCallback;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphonepro.R;

/**
 * Forgotten password of a signed-out user: a verify code sent to the account's mail, then the new
 * password twice. After the reset the user signs in with the new password.
 */
public class ForgetPwdActivity extends BaseActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, ForgetPwdActivity.class));
    }

    private EditText mailEdit;
    private EditText verifyCodeEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        initOnCreate = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        mailEdit = findViewById(R.id.et_mail);
        verifyCodeEdit = findViewById(R.id.et_mail_verify);
        newPwdEdit = findViewById(R.id.et_new_pwd);
        confirmPwdEdit = findViewById(R.id.et_confirm_pwd);
    }

    /** The rule of the change-password screen: at least 6 characters, typed the same twice. */
    private boolean isNewPwdValid() {
        String newPwd = newPwdEdit.getText().toString();
        // Example: "abc12" fails at five characters, and "abc123" with "abc124" in the confirm
        // field fails the match.
        return newPwd.length() >= 6 && newPwd.equals(confirmPwdEdit.getText().toString());
    }

    public void onClickObtainCode(View view) {
        // Only emptiness is checked here; the mail text goes to the server as typed.
        if (TextUtils.isEmpty(mailEdit.getText())) {
            ToastUtils.showShortToast("请输入有效用户名...");
            return;
        }
        ApiService.getInstance().requestVerifyCode(2, mailEdit.getText().toString(), "", 2).enqueue(new ApiCallback<Void>() {
            @Override
            public void onResult(ApiResponse response, Void data) {
                if (response.isSuccess()) {
                    // Focus moves on to the code field and nothing else changes, so the code can
                    // be requested again.
                    verifyCodeEdit.requestFocus();
                } else {
                    ToastUtils.showShortToast("发送验证码失败,请稍后再试");
                }
            }
        });
    }

    public void onClickOK(View view) {
        if (TextUtils.isEmpty(verifyCodeEdit.getText())) {
            ToastUtils.showShortToast("请输入有效验证码...");
            return;
        }
        // The mail field is not checked again here; it is read as it stands when OK is pressed.
        if (!isNewPwdValid()) {
            ToastUtils.showShortToast("请输入有效密码");
            return;
        }
        ApiService.getInstance().resetPassword(mailEdit.getText().toString(), verifyCodeEdit.getText().toString(),
                newPwdEdit.getText().toString()).enqueue(new ApiCallback<Void>() {
            @Override
            public void onResult(ApiResponse response, Void data) {
                if (response.isSuccess()) {
                    ToastUtils.showShortToast("密码已重置，请登录");
                    finish();
                } else if (response.getCode() == 217) {
                    ToastUtils.showShortToast("验证码错误");
                } else {
                    ToastUtils.showShortToast("重置密码失败,请重试");
                }
            }
        });
    }
}
