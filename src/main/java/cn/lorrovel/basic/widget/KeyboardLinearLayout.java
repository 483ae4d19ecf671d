/*
 * Turns height changes of this layout into keyboard show and hide calls on one optional listener.
 * It works only when the window resizes for the keyboard; with a panning window the height never
 * changes and nothing is reported.
 */
package cn.lorrovel.basic.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 监听软键盘弹出和收起的LinearLayout：
 * 窗口随键盘调整大小时，高度变小表示键盘弹出，变大表示键盘收起
 */
public class KeyboardLinearLayout extends LinearLayout {

    private OnKeyboardChangedListener mOnKeyboardChangedListener;

    public KeyboardLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops the reports; onSizeChanged checks for it.
     */
    public void setOnKeyboardChangedListener(OnKeyboardChangedListener listener) {
        mOnKeyboardChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, and a width change is a rotation, not the keyboard.
        if (mOnKeyboardChangedListener == null || oldh == 0 || w != oldw) {
            return;
        }
        // A height drop, e.g. 1800 to 1100 px at the same width, reports the keyboard as shown;
        // equal heights report nothing.
        if (h < oldh) {
            mOnKeyboardChangedListener.onKeyboardShow();
        } else if (h > oldh) {
            mOnKeyboardChangedListener.onKeyboardHide();
        }
    }

    public interface OnKeyboardChangedListener {
        void onKeyboardShow();

        void onKeyboardHide();
    }
}
