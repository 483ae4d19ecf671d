/*
 * Shows a translucent rounded toast-like dialog with a tinted status icon and optional message,
 * either as a short info, success or failure prompt that closes itself after a delay, or as a
 * spinning progress indicator that stays until dismissed. Every show entry point records a type,
 * calls show() so the layout exists, then restyles the background, icon and text using the
 * instance's colors. Backgrounds, tinted icons and spinners come from a per-instance cache keyed
 * by resource and color. One handler posts the delayed dismiss, and each new prompt clears it
 * first. An internal dismiss listener stops the spinner and then forwards to the caller's
 * listener.
 */
package cn.lorrovel.dialog.iostyle;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorrovel.dialog.R;

import java.lang.ref.SoftReference;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PromptDialog extends Dialog {

    /**
     * Dark and light presets pair a background whose alpha byte is 0xdd, so it is partly
     * see-through, with a fully opaque widget color used for the icon tint, spinner and text.
     */
    private static final int STYLE_DARK_BACKGROUND_COLOR = 0xdd000000;
    private static final int STYLE_DARK_WIDGET_COLOR     = 0xffffffff;
    private static final int STYLE_LIGHT_BACKGROUND_COLOR = 0xddffffff;
    private static final int STYLE_LIGHT_WIDGET_COLOR     = 0xff000000;

    /**
     * Zero is left out on purpose: mType starts at 0, and show() treats that as "no type chosen".
     */
    private static final int TYPE_INFO     = 1;
    private static final int TYPE_SUCCESS  = 2;
    private static final int TYPE_FAILED   = 3;
    private static final int TYPE_PROGRESS = 4;

    private int mType;

    private int mBackgroundColor;
    private int mWidgetColor;
    private float mBackgroundCorner;

    /**
     * Process-wide defaults, copied into each instance only by the constructor, so changing them
     * affects dialogs created afterwards, not ones that already exist.
     */
    private static int sDefaultBackgroundColor = STYLE_DARK_BACKGROUND_COLOR;
    private static int sDefaultWidgetColor     = STYLE_DARK_WIDGET_COLOR;
    private static float sDefaultBackgroundCorner = 10f;

    public static void setDefaultBackgroundColor(int backgroundColor) {
        sDefaultBackgroundColor = backgroundColor;
    }

    public static void setDefaultWidgetColor(int widgetColor) {
        sDefaultWidgetColor = widgetColor;
    }

    /**
     * The value is in dp; createBackgroundDrawable converts it to pixels with the screen density.
     */
    public static void setDefaultBackgroundCorner(float cornerDpValue) {
        sDefaultBackgroundCorner = cornerDpValue;
    }

    /**
     * Caller's listener, held here so the inner listener can run its own cleanup before
     * forwarding.
     */
    private OnDismissListener mOnDismissListener;

    private LinearLayout mLayout;
    private ImageView mIcon;
    private TextView   mText;

    /**
     * mDrawableCache and mHandler are field initializers and run before this body, so they are
     * ready for the first show call.
     */
    public PromptDialog(Context context) {
        super(context, R.style.Dialog_IOS);
        useDefault();
    }

    private void useDefault(){
        mBackgroundColor = sDefaultBackgroundColor;
        mWidgetColor = sDefaultWidgetColor;
        mBackgroundCorner = sDefaultBackgroundCorner;
    }

    /**
     * Presets change only the colors; the corner radius keeps the value copied from the defaults.
     */
    public void setStyleLight(){
        mBackgroundColor = STYLE_LIGHT_BACKGROUND_COLOR;
        mWidgetColor = STYLE_LIGHT_WIDGET_COLOR;
    }

    public void setStyleDark(){
        mBackgroundColor = STYLE_DARK_BACKGROUND_COLOR;
        mWidgetColor = STYLE_DARK_WIDGET_COLOR;
    }

    public void setStyleCustom(int backgroundColor,int widgetColor){
        mBackgroundColor = backgroundColor;
        mWidgetColor = widgetColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on the first show(), so mLayout, mIcon and mText stay null until a show method
        // has been called once.
        setContentView(R.layout.prompt_dialog);

        mLayout = (LinearLayout) findViewById(R.id.layout);
        mIcon = (ImageView) findViewById(R.id.icon);
        mText = (TextView)findViewById(R.id.text);

        // Passes the inner listener, which the override below hands to the superclass instead of
        // storing it as the caller's listener.
        setOnDismissListener(mInnerOnDismissListener);
    }

    private Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against the timer firing after the dialog was already closed by other means.
            if(isShowing()){
                dismiss();
            }
        }
    };

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // Splits listeners by identity: only the inner one reaches Dialog, so a caller cannot
        // replace the spinner cleanup and is instead called from it.
        if(listener == mInnerOnDismissListener){
            super.setOnDismissListener(listener);
        }else{
            mOnDismissListener = listener;
        }
    }

    private DialogInterface.OnDismissListener mInnerOnDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(mIcon != null && mIcon.getDrawable() != null){
                Drawable progress = mIcon.getDrawable();
                // Only the progress prompt puts an animated drawable in the icon view; stopping it
                // keeps the cached spinner from animating while hidden.
                if(progress instanceof MaterialProgressDrawable){
                    MaterialProgressDrawable progressDrawable = (MaterialProgressDrawable) progress;
                    progressDrawable.stop();
                }
            }
            if(mOnDismissListener != null){
                mOnDismissListener.onDismiss(dialog);
            }
        }
    };

    /**
     * 显示提示信息后给dialog设定一个1.2秒的延迟dismiss
     */
    public void delayDismiss(){
        // The handler was created on the constructing thread, so the dismiss runs on that thread's
        // looper.
        mHandler.postDelayed(mDismissRunnable, 1200);
    }

    public void showInfo(String errorMsg){
        showActionPrompt(TYPE_INFO,errorMsg,false);
    }

    public void showInfo(@StringRes int errorMsg){
        showActionPrompt(TYPE_INFO,getContext().getString(errorMsg),false);
    }

    public void showInfo(String errorMsg,boolean incoerceCancelable){
        showActionPrompt(TYPE_INFO,errorMsg,incoerceCancelable);
    }

    public void showInfo(@StringRes int errorMsg,boolean incoerceCancelable){
        showActionPrompt(TYPE_INFO,getContext().getString(errorMsg),incoerceCancelable);
    }

    public void showSuccess(String successMsg){
        showActionPrompt(TYPE_SUCCESS,successMsg,false);
    }

    public void showSuccess(@StringRes int successMsg){
        showActionPrompt(TYPE_SUCCESS,getContext().getString(successMsg),false);
    }

    public void showSuccess(String successMsg,boolean incoerceCancelable){
        showActionPrompt(TYPE_SUCCESS,successMsg,incoerceCancelable);
    }

    public void showSuccess(@StringRes int successMsg,boolean incoerceCancelable){
        showActionPrompt(TYPE_SUCCESS,getContext().getString(successMsg),incoerceCancelable);
    }

    public void showFailed(String failedMsg){
        showActionPrompt(TYPE_FAILED,failedMsg,false);
    }

    public void showFailed(@StringRes int failedMsg){
        showActionPrompt(TYPE_FAILED,getContext().getString(failedMsg),false);
    }

    public void showFailed(String failedMsg,boolean incoerceCancelable){
        showActionPrompt(TYPE_FAILED,failedMsg,incoerceCancelable);
    }

    public void showFailed(@StringRes int failedMsg,boolean incoerceCancelable){
        showActionPrompt(TYPE_FAILED,getContext().getString(failedMsg),incoerceCancelable);
    }

    private void showActionPrompt(
            final int type,
            final String msg,
            final boolean forceDismissError){
        // A null token removes every pending callback, so a timer from an earlier prompt cannot
        // close this newer one early.
        mHandler.removeCallbacksAndMessages(null);

        mType = type;
        // Cancelable is always off here, so back and outside touches never close a timed prompt;
        // only the timer or dismiss() does.
        setCancelable(false);
        // Type must be set before show(), which refuses to show while mType is 0, and show() must
        // come before the view fields are used because it triggers onCreate.
        show();

        mLayout.setBackgroundDrawable(null);
        // Clearing first makes the view drop its old background before the cached drawable is set,
        // even when the same drawable object is reused.
        mLayout.setBackgroundDrawable(getDrawable(getContext(), R.drawable.icon_background, mBackgroundColor,mBackgroundCorner, mLayout));
        int icon = 0;
        // Only the info, success and failed overloads call this method, each passing one of these
        // three types, so every path picks an icon.
        switch (type){
            case TYPE_INFO:{
                icon = R.drawable.icon_info;
                break;
            }
            case TYPE_SUCCESS:{
                icon = R.drawable.icon_success;
                break;
            }
            case TYPE_FAILED:{
                icon = R.drawable.icon_error;
                break;
            }
        }

        // The icon bitmap is recolored with the widget color, so one white or black resource
        // serves every style.
        mIcon.setImageDrawable(getDrawable(getContext(), icon, mWidgetColor, mBackgroundCorner, mLayout));
        if(TextUtils.isEmpty(msg)){
            mText.setVisibility(View.GONE);
        }else {
            mText.setVisibility(View.VISIBLE);
            mText.setText(msg);
            mText.setTextColor(mWidgetColor);
        }

        delayDismiss();

        // With FLAG_NOT_TOUCH_MODAL set, touches outside the dialog go to the window behind, so
        // the default prompt does not block the screen; passing true makes the dialog modal for
        // its lifetime.
        if(forceDismissError){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    /**
     * No delayDismiss is posted, so a progress prompt stays up until dismissed or, if cancelAble,
     * cancelled by the user.
     */
    public void showProgress(String progressMsg,boolean cancelAble){
        mHandler.removeCallbacksAndMessages(null);

        mType = TYPE_PROGRESS;
        setCancelable(cancelAble);
        show();

        mLayout.setBackgroundDrawable(null);
        mLayout.setBackgroundDrawable(getDrawable(getContext(), R.drawable.icon_background, mBackgroundColor,mBackgroundCorner, mLayout));

        // With no message the large spinner fills the box alone; with a message the small spinner
        // leaves room for the text.
        MaterialProgressDrawable progressDrawable = ((MaterialProgressDrawable) getDrawable(getContext(), TextUtils.isEmpty(progressMsg) ? R.drawable.icon_progress_large : R.drawable.icon_progress_small, mWidgetColor,mBackgroundCorner, mLayout));
        mIcon.setImageDrawable(progressDrawable);
        // The cached drawable may be the one already running from an earlier call, so stop then
        // start restarts its animation from the beginning.
        progressDrawable.stop();
        progressDrawable.start();

        if(TextUtils.isEmpty(progressMsg)){
            mText.setVisibility(View.GONE);
        }else {
            mText.setVisibility(View.VISIBLE);
            mText.setText(progressMsg);
            mText.setTextColor(mWidgetColor);
        }

        Window window = getWindow();
        // Progress is always modal, blocking touches to the screen behind while work runs.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    public void showProgress(@StringRes int progressMsg,boolean cancelAble){
        mHandler.removeCallbacksAndMessages(null);

        mType = TYPE_PROGRESS;
        setCancelable(cancelAble);
        show();

        mLayout.setBackgroundDrawable(null);
        mLayout.setBackgroundDrawable(getDrawable(getContext(), R.drawable.icon_background, mBackgroundColor,mBackgroundCorner, mLayout));

        // A resource id of 0 stands for "no message" here, matching an empty string in the String
        // overload.
        MaterialProgressDrawable progressDrawable = ((MaterialProgressDrawable) getDrawable(getContext(), progressMsg==0 ? R.drawable.icon_progress_large : R.drawable.icon_progress_small, mWidgetColor,mBackgroundCorner, mLayout));
        mIcon.setImageDrawable(progressDrawable);
        progressDrawable.stop();
        progressDrawable.start();

        if(progressMsg==0){
            mText.setVisibility(View.GONE);
        }else {
            mText.setVisibility(View.VISIBLE);
            mText.setText(progressMsg);
            mText.setTextColor(mWidgetColor);
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

    @Override
    public void show() {
        // mType is 0 only before any show method has set it, so a bare show() on a new dialog logs
        // and does nothing.
        if(mType == 0){
            Log.e("PromptDialog","请设置对话框的类型");
        }else {
            super.show();
        }
    }

    public boolean isShowingProgress() {
        // mType keeps its value after dismiss, so the isShowing check is what makes this false
        // once the dialog is closed.
        return isShowing() && mType == TYPE_PROGRESS;
    }

    public void setText(String text) {
        // Before the first show the text view does not exist yet, and the call is ignored.
        if(mText != null){
            mText.setText(text);
        }
    }

    //+++++++++++++++++++++++++++++++++++++++++++++ cache +++++++++++++++++++++++++++++++++++++++++++++
    private static Drawable createBackgroundDrawable(Context context, int color,float corner){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        if(corner > 0){
            float density = context.getResources().getDisplayMetrics().density;
            // Converts dp to pixels and adds 0.5 for rounding, e.g. 10 dp at density 2.0 gives
            // 20.5 px; a corner of 0 or less leaves square corners.
            gradientDrawable.setCornerRadius(corner * density + 0.5f);
        }
        return gradientDrawable;
    }

    private static Drawable createBitmapDrawable(Context context, int resId, int color) {
        // decodeResource returns null for a resource that is not a bitmap, and that null is passed
        // through as a null drawable.
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        final Bitmap bitmap;
        if (srcBitmap == null) {
            bitmap = null;
        } else {
            bitmap = Bitmap
                    .createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(srcBitmap, 0, 0, null);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setDither(true);
            paint.setColor(color);
            // SRC_IN keeps the source's alpha but replaces its color, so opaque pixels of the icon
            // become the tint color and transparent ones stay clear.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawRect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), paint);
            paint.setXfermode(null);
        }
        final Drawable drawable;
        if (bitmap == null) {
            drawable = null;
        } else {
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return drawable;
    }

    private static Drawable createProgressDrawable(View parent, int color, boolean small){
        // The spinner is bound to the parent view it will draw in, which is why callers pass the
        // dialog layout.
        final MaterialProgressDrawable materialProgressBar = new MaterialProgressDrawable(parent.getContext(), parent);
        // DEFAULT is the small spinner, LARGE the large one
        if (small) {
            materialProgressBar.updateSizes(MaterialProgressDrawable.DEFAULT);
        } else {
            materialProgressBar.updateSizes(MaterialProgressDrawable.LARGE);
        }
        materialProgressBar.setBackgroundColor(Color.TRANSPARENT);
        // Transparent background, no arrow and full alpha leave only the rotating arc in the tint
        // color on top of the dialog's own background.
        materialProgressBar.showArrow(false);
        materialProgressBar.setAlpha(255);
        materialProgressBar.setColorSchemeColors(color);
        return materialProgressBar;
    }

    /**
     * Per-instance. Soft references let the VM reclaim drawables under memory
     * pressure, so a lookup can miss and rebuild.
     */
    private final LongSparseArray<SoftReference<Drawable>> mDrawableCache = new LongSparseArray<>();

    private Handler mHandler = new Handler();

    private Drawable getDrawable(Context context, int resId, int color,float bgCorner, View parent) {
        // The resource id fills the high 32 bits and the color the low 32; masking the color stops
        // a negative color such as 0xdd000000 from sign-extending over the id, e.g. id 0x7f020001
        // with that color gives 0x7f020001dd000000.
        long key = (((long) resId) << 32) | (color & 0xffffffffL);
        SoftReference<Drawable> ref = mDrawableCache.get(key);
        Drawable drawable = ref == null ? null : ref.get();
        if (drawable == null) {
            // The background and the two spinner ids are treated as markers for generated
            // drawables rather than decoded as bitmaps; any other id is loaded and tinted.
            if (resId == R.drawable.icon_background) {
                drawable = createBackgroundDrawable(context, color,bgCorner);
            } else if (resId == R.drawable.icon_progress_small) {
                drawable = createProgressDrawable(parent, color, true);
            } else if (resId == R.drawable.icon_progress_large) {
                drawable = createProgressDrawable(parent, color, false);
            } else {
                drawable = createBitmapDrawable(context, resId, color);
            }
            // The new drawable is also held in the local variable, so the soft reference cannot be
            // cleared before it is returned.
            ref = new SoftReference<Drawable>(drawable);
            mDrawableCache.put(key, ref);
        }
        return ref.get();
    }
    //---------------------------------------------- cache -----------------------------------------------
}
