/*
 * Validates the user name and password, posts them to VolleyUtil.URL_REGISTER, and on success
 * stores the returned User through MyApplication.setLoginUser before moving on to
 * EditInfoActivity. The checks run in order (empty name, empty password, name neither email nor
 * phone number); the first failure sets an error on its TextInputLayout and stops. One
 * PromptDialog shows progress while the request runs and the failure message after it. The request
 * is tagged so that onDestroy can cancel it, and ErrorClearWatcher hides an input's error as soon
 * as its text is edited.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.lorrovel.basic.utils.RegularUtils;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.utils.Utils;
import cn.lorrovel.htwatch.utils.VolleyUtil;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册页面. A registered user is logged in and goes on to fill in the personal info.
 */
public class RegisterActivity extends ToolbarActivity {

    private EditText mUserNameEdit;
    private EditText mPwdEdit;
    private TextInputLayout mUserNameInputLayout;
    private TextInputLayout mPwdInputLayout;

    /**
     * One dialog serves for progress, failure messages and dismissal, so each step just changes
     * what it shows.
     */
    private PromptDialog mPromptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    @Override
    public int toolbarTitle() {
        return R.string.register_title;
    }

    private void initView() {
        mPromptDialog = new PromptDialog(this);

        mUserNameEdit = (EditText) findViewById(R.id.user_name_edit);
        mPwdEdit = (EditText) findViewById(R.id.pwd_edit);
        mUserNameInputLayout = (TextInputLayout) findViewById(R.id.user_name_input_layout);
        mPwdInputLayout = (TextInputLayout) findViewById(R.id.pwd_input_layout);

        mUserNameEdit.addTextChangedListener(new ErrorClearWatcher(mUserNameInputLayout));
        mPwdEdit.addTextChangedListener(new ErrorClearWatcher(mPwdInputLayout));

        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
    }

    /**
     * 注册
     */
    private void doRegister() {
        // Trimmed, so a name made only of spaces counts as empty.
        String userName = mUserNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            mUserNameInputLayout.setError(getString(R.string.please_input_mailbox_and_phone_number));
            return;
        }

        // Also trimmed, so leading and trailing spaces of the password are never sent.
        String passWord = mPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(passWord)) {
            mPwdInputLayout.setError(getString(R.string.please_input_password));
            return;
        }

        boolean isEmail = RegularUtils.isEmail(userName);
        boolean isPhoneNumber = RegularUtils.isPhoneNumber(userName);
        // Either pattern is enough; for example "abc" matches neither and gets the format error.
        if (!isEmail && !isPhoneNumber) {
            mUserNameInputLayout.setError(getString(R.string.mailbox_and_phone_number_error));
            return;
        }

        // Shown only after every local check passes, so a validation error never opens the dialog.
        mPromptDialog.showProgress(R.string.please_wait, false);

        final Map<String, String> params = new HashMap<>();
        params.put("userName", userName);
        params.put("password", passWord);

        FvGenericObjectRequest<User> request = new FvGenericObjectRequest<User>(Request.Method.POST, VolleyUtil.URL_REGISTER,
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error, a timeout included, shows the same network message.
                        mPromptDialog.showFailed(R.string.err_network);
                    }
                }, new FvGenericObjectRequest.FvListener<User>() {
            @Override
            public void onResponse(GenericObjectResult<User> result) {
                // parserResult receives the dialog; only when it returns true is the user read
                // from the result.
                boolean status = VolleyUtil.parserResult(result, mPromptDialog);
                if (status) {
                    User user = result.getData();
                    // If the user cannot be stored, the screen stays open with the data error
                    // shown in the dialog.
                    if (MyApplication.getInstance().setLoginUser(user)) {
                        // A new user fills in the personal info first, as a new third-party user does.
                        mPromptDialog.dismiss();
                        Intent intent = new Intent(mContext, EditInfoActivity.class);
                        // Passing the User as an extra requires it to be Serializable or
                        // Parcelable.
                        intent.putExtra("user", user);
                        startActivity(intent);
                        // Finishing here means back from EditInfoActivity does not return to the
                        // registration form.
                        finish();
                    } else {
                        mPromptDialog.showFailed(R.string.err_data);
                    }
                }
            }
        }, User.class, params);
        // The same tag is cancelled in onDestroy.
        request.setTag(RequestTag.Register);
        FastVolley.getInstance().oneShotRequest(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending request so its listener does not drive the dialog of a destroyed
        // activity; the dialog is dismissed afterwards.
        FastVolley.getInstance().cancelAll(RequestTag.Register);
        Utils.dialogDismiss(mPromptDialog);
    }

    /**
     * Hides an input's error as soon as its text changes.
     */
    private static class ErrorClearWatcher implements TextWatcher {
        private TextInputLayout mInputLayout;

        ErrorClearWatcher(TextInputLayout inputLayout) {
            mInputLayout = inputLayout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Turning errors off also removes their space; the next setError with a message turns
            // them back on.
            mInputLayout.setErrorEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * A tag private to this activity, so cancelAll here cannot cancel the requests of other
     * screens.
     */
    private enum RequestTag {
        Register
    }
}
