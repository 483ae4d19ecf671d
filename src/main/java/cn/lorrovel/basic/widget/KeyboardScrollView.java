package cn.lorrovel.basic.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * 尺寸改变时（如弹出键盘）自动滚动到底部的ScrollView，
 * 子View不会获得焦点
 */
public class KeyboardScrollView extends ScrollView {

    private ArrayList<View> mEmptyFocusViews = new ArrayList<View>();

    public KeyboardScrollView(Context context) {
        super(context);
    }

    public KeyboardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KeyboardScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs on every size change, including the first layout, so content stays at the bottom when
     * the keyboard resizes the window.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //滚动到底部
        this.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Returning true reports focus as handled without handing it to any child.
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Don't allow any focus requests from the ScrollView.
        return true;
    }

    /**
     * This one list is returned to every caller, so it has to stay empty.
     */
    @NonNull
    @Override
    public ArrayList<View> getFocusables(int direction) {
        // Prevent any descendants of the scroll view from being focused.
        // Thus the fields will not receive focus and the keyboard will not be shown.
        return mEmptyFocusViews;
    }
}
