/*
 * Login screen offering account and password login, third-party login through ShareSDK platforms,
 * and links to password recovery and registration. doLogin validates the fields and posts them. On
 * success, gotoMain stores the user in the application and opens the main screen. A third-party
 * tap runs thirdPartyAuth, whose platform callback hops to the UI thread and calls
 * thirdPartyLogin. That call either sends a new account to EditInfoActivity with profile data
 * parsed from the platform, or goes to gotoMain. Both request paths share one PromptDialog and are
 * cancelled by tag in onDestroy.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.lorrovel.basic.utils.KeyboardUtils;
import cn.lorrovel.basic.utils.RegularUtils;
import cn.lorrovel.basic.utils.ToastSingle;
import cn.lorrovel.basic.widget.KeyboardLinearLayout;
import cn.lorrovel.basic.widget.KeyboardScrollView;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.Utils;
import cn.lorrovel.htwatch.utils.VolleyUtil;
import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText mUserNameEdit;
    private EditText mPwdEdit;
    private TextInputLayout mUserNameInputLayout;
    private TextInputLayout mPwdInputLayout;

    /**
     * Tracks whether the soft keyboard is up, as reported by KeyboardLinearLayout, so a touch on
     * the scroll view can hide it.
     */
    private boolean mKeyboardShowed;

    private PromptDialog mPromptDialog;
    private boolean isZhCN = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
        mPromptDialog = new PromptDialog(this);

        KeyboardLinearLayout keyboardLayout= (KeyboardLinearLayout) findViewById(R.id.keyboard_layout);
        keyboardLayout.setOnKeyboardChangedListener(new KeyboardLinearLayout.OnKeyboardChangedListener() {
            @Override
            public void onKeyboardShow() {
                mKeyboardShowed=true;
            }

            @Override
            public void onKeyboardHide() {
                mKeyboardShowed=false;
            }
        });

        KeyboardScrollView keyboardScrollView= (KeyboardScrollView) findViewById(R.id.keyboard_scroll_view);
        keyboardScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The flag is reset here as well as in onKeyboardHide, so repeated touches do not
                // call hideSoftInputFromWindow again before the layout reports the change.
                if(mKeyboardShowed){
                    mKeyboardShowed=false;
                    KeyboardUtils.hideSoftInputFromWindow(LoginActivity.this);
                }
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls.
                return false;
            }
        });

        mUserNameEdit= (EditText) findViewById(R.id.user_name_edit);
        mPwdEdit= (EditText) findViewById(R.id.pwd_edit);
        mUserNameInputLayout= (TextInputLayout) findViewById(R.id.user_name_input_layout);
        mPwdInputLayout= (TextInputLayout) findViewById(R.id.pwd_input_layout);

        mUserNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing in a field clears the error that doLogin set on it.
                mUserNameInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mPwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPwdInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        findViewById(R.id.wechat_img).setOnClickListener(this);
        findViewById(R.id.qq_img).setOnClickListener(this);
        findViewById(R.id.sina_img).setOnClickListener(this);
        findViewById(R.id.facebook_img).setOnClickListener(this);
        findViewById(R.id.twitter_img).setOnClickListener(this);
        findViewById(R.id.forget_pwd_tv).setOnClickListener(this);

        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.register_btn).setOnClickListener(this);

        isZhCN=Utils.is_zh_cn(this);
        // Only one set of quick-login icons is shown: the zh layout in the Chinese locale and the
        // en layout elsewhere.
        if(isZhCN){
            findViewById(R.id.en_quick_layout).setVisibility(View.GONE);
        }else {
            findViewById(R.id.zh_quick_layout).setVisibility(View.GONE);
        }

        String lastUserName=ConfigSp.getInstance().getUserName();
        // Pre-fills the account name saved by ConfigSp, if there is one.
        if(!TextUtils.isEmpty(lastUserName)){
            mUserNameEdit.setText(lastUserName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.wechat_img:
                thirdPartyAuth(ShareSDK.getPlatform(this,Wechat.NAME));
                break;
            case R.id.qq_img:
                thirdPartyAuth(ShareSDK.getPlatform(this,QQ.NAME));
                break;
            case R.id.sina_img:
                thirdPartyAuth(ShareSDK.getPlatform(this,SinaWeibo.NAME));
                break;
            case R.id.facebook_img:
                thirdPartyAuth(ShareSDK.getPlatform(this,Facebook.NAME));
                break;
            case R.id.twitter_img:
                thirdPartyAuth(ShareSDK.getPlatform(this,Twitter.NAME));
                break;
            case R.id.forget_pwd_tv:
                startActivity(new Intent(this,FindPwdActivity.class));
                break;
            case R.id.login_btn:
                doLogin();
                break;
            case R.id.register_btn:
                startActivity(new Intent(this,RegisterActivity.class));
                break;
        }
    }

    /**
     * 第三方平台
     * @param platform 第三方平台实体类
     */
    private void thirdPartyAuth(Platform platform){
        // A null platform from ShareSDK.getPlatform is ignored silently.
        if(platform==null)return;

        // Only WeChat is checked for an installed client. Other platforms go straight to
        // authorization.
        if(Wechat.NAME.equals(platform.getName()) && !platform.isClientValid()){
            ToastSingle.show(this,"微信没有安装");
            return;
        }

        // Clears any stored authorization so that each tap authorizes again instead of reusing an
        // earlier account.
        platform.removeAccount(true);

        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(final Platform platform, int i, final HashMap<String, Object> hashMap) {
                Log.e("devtag","onComplete");
                // Only completion of the user-info action started by showUser leads to a login.
                // The SDK may call back off the UI thread, so the login and dialog work is posted
                // with runOnUiThread.
                if(i==Platform.ACTION_USER_INFOR){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thirdPartyLogin(platform.getDb().getUserId(),platform.getDb().getUserName(),
                                    platform.getName(),parserFromPlatformInfo(platform,hashMap));
                        }
                    });
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.e("devtag","onError");
                // Clears the failed authorization before the error toast is shown on the UI
                // thread. onCancel clears it too, but shows nothing.
                platform.removeAccount();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastSingle.show(mContext,R.string.auth_error);
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Log.e("devtag","onCancel");
                platform.removeAccount();
            }
        });

        platform.SSOSetting(false);
        // showUser(null) asks for the authorized user's own profile, which produces the
        // ACTION_USER_INFOR completion handled above.
        platform.showUser(null);
    }

    /**
     * Maps each platform's profile keys to sex and avatar URL; 1 marks the female value in every
     * branch. Facebook and any other platform keep the defaults: sex 0 and a null avatar.
     */
    private SimplePersonInfo parserFromPlatformInfo(Platform platform, HashMap<String,Object> hashMap){
        SimplePersonInfo info=new SimplePersonInfo();

        if(QQ.NAME.equals(platform.getName())){
            try{
                String gender= (String) hashMap.get("gender");
                // QQ gives gender as text. Only the female value maps to 1, and anything else,
                // including a missing key, maps to 0.
                if("女".equals(gender)){
                    info.sex=1;
                }else {
                    info.sex=0;
                }

                info.headImgPath= (String) hashMap.get("figureurl_qq_2");
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(SinaWeibo.NAME.equals(platform.getName())){
           try{
               String gender= (String) hashMap.get("gender");
               // Weibo is the reverse of QQ. Only "m" maps to 0, so a missing or unknown gender
               // maps to 1.
               if("m".equals(gender)){
                   info.sex=0;
               }else {
                   info.sex=1;
               }
               info.headImgPath= (String) hashMap.get("avatar_hd");
            }catch (Exception e){
               e.printStackTrace();
           }
        }else if(Wechat.NAME.equals(platform.getName())){
            try {
                // WeChat sex 2 maps to 1 and 1 maps to 0. If the key is missing, unboxing null
                // throws, the catch swallows it and headimgurl is never read, leaving sex 0 and
                // the avatar null.
                info.sex= (Integer) hashMap.get("sex") == 2 ? 1 : 0;
                info.headImgPath= (String) hashMap.get("headimgurl");
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(Facebook.NAME.equals(platform.getName())){
        }

        return info;
    }

    /**
     * Profile data carried from the platform callback into thirdPartyLogin. birthDate is never
     * assigned in this class, so it stays null when copied to the user.
     */
    private class SimplePersonInfo{
        private int sex;
        private String headImgPath;
        private String birthDate;
    }

    /**
     * 第三方登录
     * @param openId 用户唯一标识
     * @param nickName 昵称
     * @param openAppName 第三方类型
     * @param info 用户信息
     */
    private void thirdPartyLogin(String openId,String nickName,String openAppName,final SimplePersonInfo info){
        // Sends the platform user id, the nickname and the platform name. The server answers with
        // a User.
        mPromptDialog.showProgress(R.string.please_wait,false);

        final Map<String,String> params=new HashMap<>();
        params.put("openId",openId);
        params.put("nickName",nickName);
        params.put("openAppName",openAppName);

        FvGenericObjectRequest<User> request=new FvGenericObjectRequest<User>(Request.Method.GET, "http://api.example/open/otherLogin.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mPromptDialog.showFailed(R.string.err_network);
                    }
                }, new FvGenericObjectRequest.FvListener<User>() {
            @Override
            public void onResponse(GenericObjectResult<User> result) {
                boolean status= VolleyUtil.parserResult(result,mPromptDialog);
                if(status){
                    User user=result.getData();
                    // A weight of 0 is what sends the account to EditInfoActivity for completion,
                    // pre-filled with the platform's sex and avatar. That route does not finish
                    // this activity, so login stays on the back stack.
                    if(user!=null && user.getWeight()==0){
                        user.setSex(info.sex);
                        user.setHeadImgPath(info.headImgPath);
                        user.setBirthDate(info.birthDate);
                        mPromptDialog.dismiss();
                        Intent intent=new Intent(mContext,EditInfoActivity.class);
                        intent.putExtra("user",user);
                        startActivity(intent);
                    }else {
                        // A null user or one with a non-zero weight goes straight to gotoMain.
                        gotoMain(user);
                    }
                }
            }
        },User.class,params);
        request.setTag(RequestTag.OtherLogin);
        FastVolley.getInstance().oneShotRequest(request);
    }

    /**
     * 登录
     */
    private void doLogin(){
        // Checks run in order and stop at the first failure: empty name, empty password, then a
        // name that is neither an email nor a phone number. Each failure is shown as an error on
        // its input layout, not in the dialog.
        String userName=mUserNameEdit.getText().toString().trim();
        if(TextUtils.isEmpty(userName)){
            mUserNameInputLayout.setError(getString(R.string.please_input_mailbox_and_phone_number));
            return;
        }

        String passWord=mPwdEdit.getText().toString().trim();
        if(TextUtils.isEmpty(passWord)){
            mPwdInputLayout.setError(getString(R.string.please_input_password));
            return;
        }

        boolean isEmail=RegularUtils.isEmail(userName);
        boolean isPhoneNumber=RegularUtils.isPhoneNumber(userName);
        if(!isEmail && !isPhoneNumber){
            mUserNameInputLayout.setError(getString(R.string.mailbox_and_phone_number_error));
            return;
        }

        // Validation here does not depend on locale, unlike password recovery: email and phone are
        // accepted everywhere.
        mPromptDialog.showProgress(R.string.please_wait,false);

        final Map<String,String> params=new HashMap<>();
        params.put("userName",userName);
        params.put("password",passWord);

        FvGenericObjectRequest<User> request=new FvGenericObjectRequest<User>(Request.Method.POST, "http://api.example/open/loginUser2.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mPromptDialog.showFailed(R.string.err_network);
                    }
                }, new FvGenericObjectRequest.FvListener<User>() {
            @Override
            public void onResponse(GenericObjectResult<User> result) {
                boolean status= VolleyUtil.parserResult(result,mPromptDialog);
                // Only when parserResult returns true is the returned user passed on to gotoMain.
                if(status){
                    User user=result.getData();
                    gotoMain(user);
                }
            }
        },User.class,params);
        request.setTag(RequestTag.Login);
        FastVolley.getInstance().oneShotRequest(request);
    }

    private void gotoMain(User user){
        // The main screen opens and login finishes only if MyApplication accepts the user.
        // Otherwise the dialog shows a data error and the user stays here.
        boolean result= MyApplication.getInstance().setLoginUser(user);
        if(result){
            mPromptDialog.dismiss();
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }else {
            mPromptDialog.showFailed(R.string.err_data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both tagged requests before the dialog is dismissed, so no response arrives for
        // a destroyed activity.
        RequestTag.cancelAll();
        Utils.dialogDismiss(mPromptDialog);
    }

    /**
     * Tags for the password and third-party login requests. cancelAll cancels each in turn.
     */
    private enum RequestTag{
       Login,OtherLogin;

       public static void cancel(RequestTag tag){
          FastVolley.getInstance().cancelAll(tag);
       }

       public static void cancelAll(){
           FastVolley.getInstance().cancelAll(Login);
           FastVolley.getInstance().cancelAll(OtherLogin);
       }
    }
}
