/*
 * Runs a two-step password reset from a toolbar menu button whose action depends on which of two
 * panels is visible. step1 validates the account name and sends either a reset email or an SMS
 * code. The email path ends the activity once the success prompt closes. The phone path slides in
 * the second panel through nextStep, and step2 then posts the stored phone number, the code and
 * the new password. One PromptDialog is shared by all steps, and its dismiss listener is swapped
 * to decide what happens after each success prompt.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import cn.lorrovel.basic.utils.RegularUtils;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.utils.Utils;
import cn.lorrovel.htwatch.utils.VolleyUtil;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class FindPwdActivity extends ToolbarActivity {

    /**
     * Panels for the two steps. The visibility of mNextLayout is the only state
     * onOptionsItemSelected uses to pick between step1 and step2.
     */
    private View mFirstLayout;
    private View mNextLayout;

    private EditText mUserNameEdit;
    private EditText mAuthCodeEdit;
    private EditText mPwdEdit;

    private PromptDialog mPromptDialog;
    /**
     * Replaced in initView by the device locale check. When false, only email accounts are
     * accepted and the phone route is never offered.
     */
    private boolean isZhCN = true;

    /**
     * Set only by nextStep, which runs after an SMS code has been sent, so step2 always posts the
     * number the code went to.
     */
    private String mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        initView();
    }

    @Override
    public int toolbarTitle() {
        return R.string.find_pwd;
    }

    private void initView() {
        mPromptDialog = new PromptDialog(this);

        mFirstLayout = findViewById(R.id.first_layout);
        mNextLayout = findViewById(R.id.next_layout);
        mUserNameEdit = (EditText) findViewById(R.id.user_name_edit);
        mAuthCodeEdit = (EditText) findViewById(R.id.auth_code_edit);
        mPwdEdit = (EditText) findViewById(R.id.pwd_edit);

        isZhCN = Utils.is_zh_cn(this);
        // Outside the Chinese locale the account field accepts only a mailbox, so the hint is
        // narrowed to match.
        if(!isZhCN){
            mUserNameEdit.setHint(R.string.mailbox);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_one_text, menu);
        // One menu item serves as the "next step" button for both panels.
        MenuItem menuItem = menu.findItem(R.id.menu_text1);
        menuItem.setTitle(R.string.next_step);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.menu_text1){
            // mNextLayout becomes VISIBLE at the start of nextStep, so the button switches to
            // step2 as soon as the slide-in begins.
            if(mNextLayout.getVisibility()==View.VISIBLE){
                step2();
            }else {
                step1();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void step1(){
        String userName=mUserNameEdit.getText().toString().trim();

        // The empty-input message names phone numbers only in the Chinese locale, matching what
        // validation accepts below.
        if(TextUtils.isEmpty(userName)) {
            if(isZhCN){
                mPromptDialog.showInfo(R.string.please_input_mailbox_and_phone_number);
            }else {
                mPromptDialog.showInfo(R.string.please_input_mailbox);
            }
            return;
        }

        boolean isEmail = RegularUtils.isEmail(userName);
        boolean isPhoneNumber = RegularUtils.isPhoneNumber(userName);

        // Locale decides what is valid. For example, an 11-digit number that passes isPhoneNumber
        // is rejected outside the Chinese locale but accepted within it.
        if(!isZhCN){
            if (!isEmail) {
                mPromptDialog.showInfo(R.string.mailbox_error);
                return;
            }
        }else {
            if (!isEmail && !isPhoneNumber) {
                mPromptDialog.showInfo(R.string.mailbox_and_phone_number_error);
                return;
            }
        }

        // The email check wins, so sendCode is reached only by input that failed isEmail and
        // passed isPhoneNumber.
        if(isEmail){
            sendEmail(userName);
        }else {
            sendCode(userName);
        }
    }

    private void sendEmail(final String userName){
        mPromptDialog.showProgress(R.string.please_wait,false);

        final Map<String,String> params=new HashMap<>();
        params.put("email",userName);

        FvGenericObjectRequest<Void> request=new FvGenericObjectRequest<Void>(Request.Method.GET, "http://api.example/open/sendMail.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mPromptDialog.showFailed(R.string.err_network);
                    }
                }, new FvGenericObjectRequest.FvListener<Void>() {
            @Override
            public void onResponse(GenericObjectResult<Void> result) {
                boolean status= VolleyUtil.parserResult(result,mPromptDialog);
                if(status){
                    // The listener is set before showSuccess so that closing the success prompt
                    // finishes the activity. The email route never reaches the second panel.
                    mPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    mPromptDialog.showSuccess(R.string.email_send_success,false);
                }
            }
        },Void.class,params);

        request.setTag(RequestTag.SendMail);
        FastVolley.getInstance().oneShotRequest(request);
    }

    /**
     * Sends an SMS code to the number. Only after the success prompt is dismissed does the flow
     * move to the second panel.
     */
    private void sendCode(final String userName){
        mPromptDialog.showProgress(R.string.please_wait,false);

        final Map<String,String> params=new HashMap<>();
        params.put("phoneNum",userName);

        FvGenericObjectRequest<Void> request=new FvGenericObjectRequest<Void>(Request.Method.GET, "http://api.example/open/sendCode.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mPromptDialog.showFailed(R.string.err_network);
                    }
                }, new FvGenericObjectRequest.FvListener<Void>() {
            @Override
            public void onResponse(GenericObjectResult<Void> result) {
                boolean status= VolleyUtil.parserResult(result,mPromptDialog);
                if(status){
                    mPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The listener clears itself first so that later dismissals of the
                            // shared dialog, such as step2's input prompts, do not run nextStep
                            // again.
                            mPromptDialog.setOnDismissListener(null);
                            nextStep(userName);
                        }
                    });
                    mPromptDialog.showSuccess(R.string.code_send_success,false);
                }
            }
        },Void.class,params);

        request.setTag(RequestTag.SendCode);
        // Enables session retrieval on the code request. The reset request in step2 is flagged
        // with enableSetSession, so both flags belong to the same exchange.
        request.enableGetSession();
        FastVolley.getInstance().oneShotRequest(request);
    }

    private void nextStep(String userName){
        mPhoneNumber=userName;

        // The old panel is hidden only when its slide-out ends, so it stays visible while
        // animating instead of vanishing at once.
        Animation out= AnimationUtils.loadAnimation(this,R.anim.slide_left_out);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mFirstLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mFirstLayout.startAnimation(out);

        // The new panel must be VISIBLE before its slide-in starts, or the animation would not be
        // drawn.
        mNextLayout.setVisibility(View.VISIBLE);
        mNextLayout.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_left_in));
    }

    /**
     * Requires both fields to be non-empty after trimming, checking the code first, and shows one
     * prompt for the first field that is missing.
     */
    private void step2(){
        final String authCode=mAuthCodeEdit.getText().toString().trim();
        if(TextUtils.isEmpty(authCode)){
            mPromptDialog.showInfo(R.string.please_input_auth_code);
            return;
        }
        final String password=mPwdEdit.getText().toString().trim();
        if(TextUtils.isEmpty(password)){
            mPromptDialog.showInfo(R.string.please_input_new_pwd);
            return;
        }

        mPromptDialog.showProgress(R.string.please_wait,false);

        final Map<String,String> params=new HashMap<>();
        params.put("phoneNum",mPhoneNumber);
        params.put("code",authCode);
        params.put("newPwd",password);

        FvGenericObjectRequest<Void> request=new FvGenericObjectRequest<Void>(Request.Method.POST, "http://api.example/open/updateUserPwd.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mPromptDialog.showFailed(R.string.err_network);
                    }
                }, new FvGenericObjectRequest.FvListener<Void>() {
            @Override
            public void onResponse(GenericObjectResult<Void> result) {
                boolean status= VolleyUtil.parserResult(result,mPromptDialog);
                if(status){
                    // A successful reset finishes the activity when the success prompt is closed.
                    mPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    mPromptDialog.showSuccess(R.string.modify_pwd_success,false);
                }
            }
        },Void.class,params);

        request.setTag(RequestTag.UpdateUserPwd);
        request.enableSetSession();
        FastVolley.getInstance().oneShotRequest(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the shared dialog and cancels every tagged request, so no network callback
        // tries to show a prompt after the activity is destroyed.
        Utils.dialogDismiss(mPromptDialog);
        RequestTag.cancelAll();
    }

    /**
     * Tags for this screen's requests. cancelAll cancels each of the three tags in turn through
     * FastVolley.
     */
    private enum RequestTag{
        SendMail,SendCode,UpdateUserPwd;

        public static void cancel(RequestTag tag){
            FastVolley.getInstance().cancelAll(tag);
        }

        public static void cancelAll(){
            FastVolley.getInstance().cancelAll(SendMail);
            FastVolley.getInstance().cancelAll(SendCode);
            FastVolley.getInstance().cancelAll(UpdateUserPwd);
        }
    }
}
