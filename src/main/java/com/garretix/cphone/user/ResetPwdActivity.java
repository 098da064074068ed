/*
 * Lets a signed-in user change their password. onClickOK checks the new password and its
 * confirmation locally, then sends the old and new passwords through changePassword. On success it
 * logs the session out and returns RESULT_OK. On failure the user stays on the screen with a
 * message.
 */
package com.garretix.cphone.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garretix.apputil.ToastUtils;
import com.garretix.cphone.core.api.ApiService;
import com.garretix.cphone.core.callback.ApiCallback;
import com.garretix.cphone.core.model.ApiResponse;
import com.garretix.cphone.base.BaseActivity;
import com.garretix.cphonepro.R;

public class ResetPwdActivity extends BaseActivity {
    /**
     * Always uses request code 1, so the caller must match on that value in onActivityResult.
     */
    public static void launch(BaseActivity activity) {
        Intent intent = new Intent(activity, ResetPwdActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        bindViews();

    }

    /**
     * Binds the three password fields.
     */
    private void bindViews() {
        oldPwdEdit = findViewById(R.id.et_old_pwd);
        newPwdEdit = findViewById(R.id.et_new_pwd);
        confirmPwdEdit = findViewById(R.id.et_confirm_pwd);

    }

    /**
     * Requires a non-empty new password of at least 6 characters that matches the confirmation.
     * The old password is not checked here; the server decides, which is why code 219 has its own
     * message.
     */
    private boolean isNewPwdValid() {
        if (newPwdEdit == null || confirmPwdEdit == null || TextUtils.isEmpty(newPwdEdit.getText().toString()) || TextUtils.isEmpty(confirmPwdEdit.getText().toString())) {
            return false;
        }

        String newPwd = newPwdEdit.getText().toString();
        String confirmPwd = confirmPwdEdit.getText().toString();
        return newPwd.length() >= 6 && newPwd.equals(confirmPwd);
    }

    public void onClickOK(View view) {
        if (!isNewPwdValid()) {
            ToastUtils.showShortToast("请输入有效密码");
            return;
        }

        // The confirmation text is sent as the new password; validation has already made it equal
        // to the new-password field.
        ApiService.getInstance().changePassword(oldPwdEdit.getText().toString(), confirmPwdEdit.getText().toString()).enqueue(new ApiCallback<Void>() {
            @Override
            public void onResult(ApiResponse response, Void data) {
                if (response.isSuccess()) {
                    ToastUtils.showShortToast("修改密码成功，请重新登录");
                    // Ends the current session before returning, so the user has to sign in again
                    // with the new password.
                    dataManager.logout();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Only 219 gets a specific message; any other failure shows the generic retry
                    // toast.
                    switch (response.getCode()) {
                        case 219:
                            ToastUtils.showShortToast("旧密码错误");
                            break;
                        default:
                            ToastUtils.showShortToast("修改密码失败,请重试");
                            break;
                    }
                }

            }
        });
    }
}
