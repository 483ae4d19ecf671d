/*
 * Lets the user edit a profile (avatar, nickname, sex, birth year, height and weight) and send it
 * to a server. The user comes from the "user" intent extra, or from the application's login user
 * when that extra is absent, and initView fills the widgets from it, replacing out-of-range values
 * with defaults. Tapping the avatar starts a camera or gallery flow whose results arrive in
 * onActivityResult, lead into a crop, and leave the cropped file in mNewAvatarFile. Before leaving
 * for another app, a two-minute app-resume ignore window is set, and mClearIgnore marks when
 * onStart may clear it. Saving sends the form fields as a GET request; on success it copies them
 * into the user, persists it, and closes the screen once the success dialog is dismissed.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.lorrovel.basic.utils.CameraUtil;
import cn.lorrovel.basic.utils.ToastSingle;
import cn.lorrovel.basic.widget.RulerView;
import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.User;
import cn.lorrovel.htwatch.db.dao.UserDao;
import cn.lorrovel.htwatch.utils.Utils;
import cn.lorrovel.htwatch.utils.VolleyUtil;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EditInfoActivity extends ToolbarActivity implements ViewSwitcher.ViewFactory {
    /**
     * The three request codes tell activity results apart; both the capture and the pick results
     * start a crop, whose result comes back under the third code.
     */
    private static final int REQUEST_CODE_CAPTURE_CROP_PHOTO = 1;
    private static final int REQUEST_CODE_PICK_CROP_PHOTO = 2;
    private static final int REQUEST_CODE_CROP_PHOTO = 3;

    private SimpleDraweeView mAvatarDraweeView;
    private RadioGroup mSexGroup;
    private EditText mNickNameEdit;

    private RulerView mHeightRulerView;
    private RulerView mWeightRulerView;
    private RulerView mBirthdayRulerView;

    private PromptDialog mPromptDialog;

    /**
     * Holds the camera output first and is then replaced by the crop output before cropping
     * starts, so in the crop result it points at the cropped file.
     */
    private Uri mNewPhotoUri;//拍照或者裁剪输出的照片URI
    /**
     * Assigned only on the camera path, where the captured file becomes the crop source.
     */
    private Uri mTempPhotoUri;//临时的拍照照片URI，裁剪后删除
    /**
     * Set only after a successful crop; save copies its absolute path into the user only when the
     * file exists.
     */
    private File mNewAvatarFile;//新头像文件

    private User mUser;
    /**
     * False while a camera, gallery or crop screen is in flight, and set true when that flow ends
     * by cancel, failure or crop result, so that a later onStart clears the ignore window.
     */
    private boolean mClearIgnore = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null, in which case both initView and save fall back to the login user.
        mUser = getIntent().getParcelableExtra("user");
        setContentView(R.layout.activity_register_info);
        initView();
    }
    private void initView(){
        User user = mUser;
        if(mUser==null){
            user = MyApplication.getInstance().getLoginUser();
        }
        mPromptDialog = new PromptDialog(this);
        mAvatarDraweeView = (SimpleDraweeView) findViewById(R.id.avatar_drawee_view);
        mNickNameEdit = (EditText) findViewById(R.id.nick_name_edit);
        mSexGroup = (RadioGroup) findViewById(R.id.sex_group);
        final TextSwitcher birthdaySwitcher = (TextSwitcher) findViewById(R.id.birthday_switcher);
        mBirthdayRulerView = (RulerView) findViewById(R.id.birthday_ruler_view);
        final TextSwitcher heightSwitcher = (TextSwitcher) findViewById(R.id.height_switcher);
        mHeightRulerView = (RulerView) findViewById(R.id.height_ruler_view);
        final TextSwitcher weightSwitcher = (TextSwitcher) findViewById(R.id.weight_switcher);
        mWeightRulerView = (RulerView) findViewById(R.id.weight_ruler_view);

        Utils.showAvatar(mAvatarDraweeView,user.getHeadImgPath());
        mAvatarDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectAvatarDialog();
            }
        });
        mNickNameEdit.setText(user.getNickName());
        // A sex of 0 checks the man radio; every other value checks the woman radio, matching the
        // 0/1 mapping in save.
        mSexGroup.check(user.getSex() == 0 ? R.id.sex_man_radio : R.id.sex_woman_radio);
        // One pair of fade animations is shared by all three switchers.
        Animation in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);

        // The activity is the factory, so every TextView inside each switcher comes from makeView.
        birthdaySwitcher.setFactory(this);
        birthdaySwitcher.setInAnimation(in);
        birthdaySwitcher.setOutAnimation(out);

        heightSwitcher.setFactory(this);
        heightSwitcher.setInAnimation(in);
        heightSwitcher.setOutAnimation(out);

        weightSwitcher.setFactory(this);
        weightSwitcher.setInAnimation(in);
        weightSwitcher.setOutAnimation(out);

        // Date.getYear counts years since 1900, so adding 1900 gives the current calendar year as
        // the ruler's upper end.
        mBirthdayRulerView.setRuler(1900,new Date().getYear()+1900,1,1);
        mBirthdayRulerView.setCenterLineColor(getResources().getColor(R.color.primaryColor));
        mBirthdayRulerView.setPrimaryColor(Color.GRAY);
        mBirthdayRulerView.setScaleWidth(35);
        mBirthdayRulerView.setTextSize(24);
        mBirthdayRulerView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float v) {
                // The ruler reports floats; casting to int drops the fraction before display.
                birthdaySwitcher.setText(String.valueOf((int)v));
            }
        });

        // The birth date is stored as a string, so a null, empty or non-numeric value leaves 0
        // here, which the check below turns into 1990.
        int birthday = 0;
        try {
            birthday = Integer.parseInt(user.getBirthDate());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if(birthday<1900){
            birthday = 1990;
        }
        // A year later than the current one also falls back to 1990, keeping the value inside the
        // ruler's range.
        if(birthday>new Date().getYear() + 1900){
            birthday = 1990;
        }
        mBirthdayRulerView.setValue(birthday);
        birthdaySwitcher.setText(String.valueOf(birthday));

        mHeightRulerView.setRuler(100,250,10,10);
        mHeightRulerView.setCenterLineColor(getResources().getColor(R.color.primaryColor));
        mHeightRulerView.setPrimaryColor(Color.GRAY);
        mHeightRulerView.setTextSize(24);
        mHeightRulerView.setScaleWidth(70);
        mHeightRulerView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float v) {
                heightSwitcher.setText(String.valueOf((int)v));
            }
        });

        // The accepted range equals the ruler's range of 100 to 250; anything outside it, such as
        // an unset 0, shows 165.
        int height = user.getHeight();
        if(height<100)height = 165;
        if(height>250)height = 165;
        mHeightRulerView.setValue(height);
        heightSwitcher.setText(String.valueOf(height));

        mWeightRulerView.setRuler(30,150,10,10);
        mWeightRulerView.setCenterLineColor(getResources().getColor(R.color.primaryColor));
        mWeightRulerView.setPrimaryColor(Color.GRAY);
        mWeightRulerView.setTextSize(24);
        mWeightRulerView.setScaleWidth(70);
        mWeightRulerView.setOnValueChangeListener(new RulerView.OnValueChangeListener() {
            @Override
            public void onValueChange(float v) {
                weightSwitcher.setText(String.valueOf((int)v));
            }
        });
        // Same clamp as height: outside the ruler's range of 30 to 150, for example 0, the value
        // becomes 50.
        int weight = user.getWeight();
        if(weight<30)weight = 50;
        if(weight>150)weight = 50;
        mWeightRulerView.setValue(weight);
        weightSwitcher.setText(String.valueOf(weight));
    }

    @Override
    public int toolbarTitle() {
        return R.string.personal_info;
    }

    @Override
    public View makeView() {
        // The dimension is read with getDimension, which already converts it to pixels, so the
        // size is applied in pixel units.
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_normal));
        t.setTextColor(getResources().getColor(R.color.primaryColor));
        return t;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_one_text, menu);
        // The shared one-item menu is reused here by renaming its only item to the save label.
        menu.findItem(R.id.menu_text1).setTitle(R.string.save);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only the save item is handled here; every other item, such as navigation, goes to the
        // superclass.
        if(item.getItemId() == R.id.menu_text1){
            save();
            result = true;
        }else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    private void showSelectAvatarDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence[] items = {getString(R.string.take_photo), getString(R.string.photo_album)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Index 0 is the first entry, taking a photo; any other index opens the album.
                if (which == 0){
                    takePhoto();
                }else {
                    selectPhoto();
                }
            }
        });
        builder.setTitle(R.string.setting_avatar);
        builder.show();
    }
    private void takePhoto(){
        // The output URI is chosen before launching, so the camera writes to a known file and the
        // result intent does not need to carry the image.
        mNewPhotoUri = CameraUtil.getOutputMediaFileUri(this,CameraUtil.MEDIA_TYPE_IMAGE);
        CameraUtil.captureImage(this,mNewPhotoUri,REQUEST_CODE_CAPTURE_CROP_PHOTO);
        //拍照期间暂时忽略应用恢复事件（两分钟）
        mClearIgnore = false;
        MyApplication.getInstance().setIgnoreAppResume(120 * 1000);
    }
    private void selectPhoto(){
        CameraUtil.pickImageSimple(this,REQUEST_CODE_PICK_CROP_PHOTO);
        //选择图片期间暂时忽略应用恢复事件（两分钟）
        mClearIgnore = false;
        MyApplication.getInstance().setIgnoreAppResume(120 * 1000);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Clears the app-resume suppression only once a camera, gallery or crop flow has finished.
        if(mClearIgnore)MyApplication.getInstance().clearIgnoreAppResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_CAPTURE_CROP_PHOTO){
            //RESULT_OK = -1
            if(resultCode == RESULT_OK){
                if(mNewPhotoUri!=null){
                    // The captured file is kept as a temporary source, and a fresh URI is made for
                    // the crop output so the crop does not write over its own input.
                    mTempPhotoUri = mNewPhotoUri;
                    mNewPhotoUri = CameraUtil.getOutputMediaFileUri(this,CameraUtil.MEDIA_TYPE_IMAGE);
                    CameraUtil.cropImage(this,mTempPhotoUri,mNewPhotoUri,REQUEST_CODE_CROP_PHOTO,1,1,300,300);
                }else {
                    mClearIgnore = true;
                    ToastSingle.show(this,R.string.c_take_picture_failed);
                }
            }else {
                mClearIgnore = true;
            }
        }else if(requestCode == REQUEST_CODE_PICK_CROP_PHOTO){
            if(resultCode == RESULT_OK){
                if(data!=null && data.getData()!=null ){
                    // The gallery URI is resolved to a file path and wrapped as a file URI to
                    // serve as the crop source; that picked file is never deleted.
                    String selectImagePath = CameraUtil.getImagePathFromUri(this,data.getData());
                    Uri srcUri = Uri.fromFile(new File(selectImagePath));
                    mNewPhotoUri = CameraUtil.getOutputMediaFileUri(this,CameraUtil.MEDIA_TYPE_IMAGE);
                    CameraUtil.cropImage(this,srcUri,mNewPhotoUri,REQUEST_CODE_CROP_PHOTO,1,1,300,300);
                }else {
                    mClearIgnore = true;
                    ToastSingle.show(this,R.string.c_photo_album_failed);
                }
            }else {
                mClearIgnore = true;
            }
        } else if(requestCode == REQUEST_CODE_CROP_PHOTO){
            // The pre-crop file is deleted whether the crop succeeded or was cancelled.
            deleteTempUri(mTempPhotoUri);
            if(resultCode == RESULT_OK){
                if(mNewPhotoUri!=null ){
                    mNewAvatarFile = new File(mNewPhotoUri.getPath());
                    // Only the preview changes here; the new avatar reaches the user record in
                    // save.
                    mAvatarDraweeView.setImageURI(Uri.fromFile(mNewAvatarFile));
                }else {
                    ToastSingle.show(this, R.string.c_crop_failed);
                }
            }
            // The crop result ends the flow in every case, so the ignore window may now be
            // cleared.
            mClearIgnore = true;
        }
    }
    /**
     * Deletion errors are only logged; a missing file simply makes File.delete return false.
     */
    private void deleteTempUri(Uri uri){
        //删除裁剪前的临时照片文件
        if(uri!=null){
            try {
                new File(uri.getPath()).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty or whitespace-only nickname shows a prompt and sends nothing.
     */
    private void save(){
        final String nickName = mNickNameEdit.getText().toString().trim();
        if(TextUtils.isEmpty(nickName)){
            mPromptDialog.showInfo(R.string.please_input_nickname);
        }else {
            mPromptDialog.showProgress(R.string.please_wait,false);
            Map<String,String> params = new HashMap<>();
            // Same fallback as initView, so the request carries the guestId of the user shown on
            // screen.
            User user = mUser;
            if(mUser==null){
                user = MyApplication.getInstance().getLoginUser();
            }
            params.put("guestId",String.valueOf(user.getGuestId()));
            params.put("nickName",nickName);
            params.put("flag","0");
            // Any checked id other than the man radio is sent as 1.
            final int sex = mSexGroup.getCheckedRadioButtonId() == R.id.sex_man_radio ? 0 : 1;
            params.put("sex",String.valueOf(sex));
            // The values are captured as final locals so the response listener stores exactly what
            // was sent, even if the rulers move while the request is pending.
            final int birthday = (int) mBirthdayRulerView.getValue();
            params.put("birthDate",String.valueOf(birthday));
            final int height = (int)mHeightRulerView.getValue();
            params.put("height",String.valueOf(height));
            final int weight = (int)mWeightRulerView.getValue();
            params.put("weight",String.valueOf(weight));

            // All form fields travel as request parameters, and a network error only changes the
            // dialog to a failure message.
            FvGenericObjectRequest<Void> request = new FvGenericObjectRequest<Void>(Request.Method.GET, "http://watch-service.example/open/updatePersonInfo.action", new FvErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mPromptDialog.showFailed(R.string.err_network);
                }
            }, new FvGenericObjectRequest.FvListener<Void>() {
                @Override
                public void onResponse(GenericObjectResult<Void> result) {
                    // The local user is updated only when parserResult accepts the server result.
                    boolean ok = VolleyUtil.parserResult(result,mPromptDialog);
                    if(ok){
                        User user = mUser;
                        if(mUser==null){
                            user = MyApplication.getInstance().getLoginUser();
                        }
                        user.setNickName(nickName);
                        user.setSex(sex);
                        user.setBirthDate(String.valueOf(birthday));
                        user.setHeight(height);
                        user.setWeight(weight);
                        // The head image path changes only if a crop produced a file that still
                        // exists, so the old avatar is kept otherwise.
                        if(mNewAvatarFile!=null && mNewAvatarFile.exists()){
                            user.setHeadImgPath(mNewAvatarFile.getAbsolutePath());
                        }
                        boolean saved;
                        // Without a user extra the record is written through UserDao; with one it
                        // is stored as the login user.
                        if(mUser==null){
                            saved = UserDao.getInstance().createOrUpdateUser(user);
                        }else {
                            saved = MyApplication.getInstance().setLoginUser(user);
                        }
                        if(saved){
                            // The listener is set before showSuccess so the screen closes only
                            // after the success dialog is dismissed.
                            mPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Without a user extra the caller gets RESULT_OK; with one,
                                    // MainActivity is started before this screen finishes.
                                    if(mUser==null){
                                        setResult(RESULT_OK);
                                    }else {
                                        startActivity(new Intent(mContext, MainActivity.class));
                                    }
                                    finish();
                                }
                            });
                            mPromptDialog.showSuccess(R.string.save_success,true);
                        }else {
                            mPromptDialog.showFailed(R.string.err_data);
                        }
                    }
                }
            },Void.class,params);
            // The tag lets onDestroy cancel this request if the screen closes first.
            request.setTag(RequestTag.UpdatePersonInfo);
            FastVolley.getInstance().oneShotRequest(request);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the tagged request stops a late response from updating the dialog of a
        // destroyed activity.
        RequestTag.cancelAll();
        Utils.dialogDismiss(mPromptDialog);
    }
    /**
     * Tags for this screen's requests; cancelAll cancels the single UpdatePersonInfo tag, which is
     * the only constant.
     */
    private static enum RequestTag{
        UpdatePersonInfo;
        public static void cancel(RequestTag which){
            FastVolley.getInstance().cancelAll(which);
        }
        public static void cancelAll(){
            FastVolley.getInstance().cancelAll(UpdatePersonInfo);
        }
    }
}
