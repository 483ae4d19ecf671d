/*
 * Draws a horizontal ruler whose centre pointer shows mValue, and lets the user drag or fling the
 * ticks to change it. Finger movement adds up to a pixel offset in mMove. changeMoveAndValue turns
 * each whole divider width of it into one mDividerStep of value, clamps to the range and tells the
 * listener. On release, countMoveEnd either starts a Scroller fling or snaps the leftover offset,
 * and computeScroll feeds each frame's Scroller movement into the same offset. drawRuler lays
 * ticks out both ways from the centre, with long labelled ticks at value steps and short ones
 * between.
 */
package cn.lorrovel.basic.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * 标尺View类
 * 使用：setValue 设置标尺位置
 * 设置监听 setOnValueChangeListener
 * 属性：1.标尺类型 2.标尺最小值和最大值，及步长 3.标尺分割数 4.比例尺宽度
 *      5.标尺中心指针颜色及标尺颜色、字体大小
 *
 */
public class RulerView extends View {
    /**
     * setRulerType accepts only these two values. RULER_TOP hangs ticks from the top with labels
     * below; RULER_BOTTOM does the reverse.
     */
    public static final int RULER_BOTTOM = 1;				//标尺刻度在底部
    public static final int RULER_TOP = 0;					//标尺刻度在顶部

    private float mMinValue = 0F;							//最小值
    private float mMaxValue = 100F;							//最大值
    private float mValueStep = 1F;							//交替展示的标尺刻度
    private int mDividerCount = 1;							//每个比例尺中有几个小刻度

    /**
     * Value under the centre pointer. setValue clamps it to [mMinValue, mMaxValue] but does not
     * snap it to a divider.
     */
    private float mValue = 50F;

    private int mRulerType = RULER_TOP;						//标尺类型

    private Scroller mScroller;
    /**
     * Last finger x, or last Scroller x during an animation. It is reset to 0 before each
     * animation because fling and startScroll both begin at x 0.
     */
    private int mLastX = 0;
    /**
     * Pixel offset of the ticks, positive when content is dragged left so the value rises.
     * changeMoveAndValue keeps it under one divider width in size.
     */
    private int mMove = 0;

    private int mWidth;										//最大宽度
    private int mScaleWidth;								//一个比例尺的宽度
    private int mDividerWidth;								//一个小刻度的宽度
    private int mDividerHeight;								//小刻度尺高度
    private int mHeight;									//整个标尺等于自身高度
    private int mScaleHeight;								//比例尺高度
    private float mDividerStep;								//一个小刻度代表的数值

    /**
     * Set when a drag or fling hits a bound. dispatchTouchEvent then drops the rest of the gesture
     * until the next ACTION_DOWN clears it.
     */
    private boolean mAbort = true;							//是否放弃事件触发

    private float mDensity;

    private VelocityTracker mVelocityTracker;
    private int mMinVelocity;

    private OnValueChangeListener mListener;				//标尺切换监听

    public interface OnValueChangeListener{
        void onValueChange(float value);
    }

    private Paint mPrimaryLinePaint;						//标尺线风格
    private TextPaint mPrimaryTextPaint;					//标尺上文字风格

    private Paint mCenterLinePaint;

    public RulerView(Context context) {
        super(context);
        init();
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RulerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // Density must be read first: dip2px multiplies by it, and with 0 every size below would
        // come out 0.
        mDensity = getContext().getResources().getDisplayMetrics().density;
        mScroller = new Scroller(getContext());

        // This is in pixels per second, but countMoveEnd measures per 500 ms, so a release must
        // exceed twice this many px/s to fling.
        mMinVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();

        mPrimaryLinePaint = new Paint();
        mPrimaryLinePaint.setStrokeWidth(dip2px(1.5f));
        mPrimaryLinePaint.setColor(0xFF000000);

        mPrimaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPrimaryTextPaint.setTextSize(30f);

        mScaleWidth = dip2px(70);
        mDividerHeight = dip2px(7);
        mScaleHeight = dip2px(12);

        mCenterLinePaint = new Paint();
        mCenterLinePaint.setStrokeWidth(dip2px(2));
        mCenterLinePaint.setColor(0xFF000000);

        // Runs last because it divides mScaleWidth, set above, by the default mDividerCount of 1.
        calculateDividerValues();
    }

    /**
     * Integer division: mScaleWidth 140 px with 3 dividers gives 46 px each and loses 2 px. A
     * dividerCount above mScaleWidth in px (or a scale width of 0) gives 1 px, the least a divider
     * can move and be drawn by.
     */
    private void calculateDividerValues(){
        mDividerWidth = Math.max(1, mScaleWidth / mDividerCount);
        mDividerStep = mValueStep / mDividerCount;
    }

    public int dip2px(float dpValue) {
        // Rounds to the nearest pixel: at density 2, 70 dp gives 140 and 1.5 dp gives 3.
        return (int) (dpValue * mDensity + 0.5f);
    }

    public void setStandardBackground(){
        float borderWidth = dip2px(2);
        float radius = dip2px(3);
        int borderColor = Color.parseColor("#FF666666");

        // Padding is the border width on three sides and none at the bottom. Ticks, labels and the
        // pointer are placed against this padding.
        setPadding((int) borderWidth,(int) borderWidth,(int) borderWidth,0);

        GradientDrawable bgDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFF999999, 0xFFFFFFFF, 0xFF999999});
        bgDrawable.setCornerRadius(radius);
        bgDrawable.setStroke((int)borderWidth, borderColor);
        setBackgroundDrawable(bgDrawable);
    }

    /**
     * 设置标尺属性
     * @param minValue 最小值
     * @param maxValue 最大值
     * @param valueStep 交替标尺长度
     * @param dividerCount 一个交替标尺中有几个小刻度尺
     */
    public void setRuler(float minValue, float maxValue, float valueStep, int dividerCount){
        // valueStep may equal the whole range, and dividerCount 1 means no short ticks between
        // labels.
        if(minValue >= maxValue || valueStep > (maxValue-minValue) || dividerCount <= 0){
            throw new IllegalArgumentException("刻度设置规则：1.minValue需小于maxValue\n" +
                    "2.步长需小于maxValue-minValue\n" +
                    "3.小刻度至少也是1，代表大刻度本身");
        }
        mMinValue = minValue;
        mMaxValue = maxValue;
        mValueStep = valueStep;
        mDividerCount = dividerCount;

        calculateDividerValues();
        // The value is kept inside the new range.
        setValue(mValue);
    }

    public void setRulerType(int type){
        if(type != RULER_BOTTOM && type != RULER_TOP){
            throw new IllegalArgumentException("类型必须是RULER_BOTTOM或者RULER_TOP或者RULER_SEPARATED");
        }
        if(mRulerType != type) {
            mRulerType = type;
            invalidate();
        }
    }

    public void setValue(float value){
        // No listener call here; only drag, fling and snap report changes. With a range of 0 to
        // 100, 150 becomes 100.
        if(value < mMinValue) value = mMinValue;
        mValue = value > mMaxValue ? mMaxValue : value;
        invalidate();
    }

    public float getValue(){
        return mValue;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener){
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cached for drawing, which centres on mWidth / 2. Both are 0 before the first layout.
        mWidth = getWidth();
        mHeight = getHeight();

        super.onLayout(changed, left, top, right, bottom);
    }

    public void setTextSize(float size){
        mPrimaryTextPaint.setTextSize(size);
        invalidate();
    }

    /**
     * 设置交替标尺的长度
     * @param scaleWidth 交替标尺距离
     */
    public void setScaleWidth(int scaleWidth){
        // Converts dp by truncation, unlike dip2px: 35 at density 1.5 gives 52, where dip2px gives
        // 53.
        mScaleWidth = (int) (scaleWidth * mDensity);
        calculateDividerValues();
        invalidate();
    }

    public void setPrimaryColor(int color){
        mPrimaryLinePaint.setColor(color);
        mPrimaryTextPaint.setColor(color);
        invalidate();
    }

    public void setCenterLineColor(int color){
        mCenterLinePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //标尺
        drawRuler(canvas);

        //指号线
        if(mRulerType == RULER_TOP) {
            // Drawn after the ruler so the pointer lies over the ticks. It starts at the very
            // edge, ignoring padding, and is as long as a labelled tick.
            canvas.drawLine(mWidth / 2, 0, mWidth / 2, (getPaddingTop() + mScaleHeight), mCenterLinePaint);
        }else {
            canvas.drawLine(mWidth / 2, getHeight(), mWidth / 2, (getHeight() - getPaddingBottom() - mScaleHeight), mCenterLinePaint);
        }
    }

    //以中心为当前值，向左右两侧绘制刻度
    private void drawRuler(Canvas canvas){
        float primaryTextMarginBottom = dip2px(5);
        float singleTextWidth = Layout.getDesiredWidth("0",mPrimaryTextPaint);
        Paint.FontMetrics fontMetrics = mPrimaryTextPaint.getFontMetrics();
        float singleTextHeight = -fontMetrics.ascent;

        canvas.save();
        // Each pass handles tick i on both sides of the centre. drawCount grows by two divider
        // widths, so i reaches about 2 * mWidth / mDividerWidth, and the bound checks skip ticks
        // outside the view. For example, width 700 and divider 46 give i from 0 to 30.
        for(int i = 0, drawCount = 0; drawCount <= mWidth * 4; i++, drawCount += mDividerWidth * 2){
            //向右
            float drawX = mWidth / 2 - mMove + mDividerWidth * i;
            // Ticks past the right padding or above mMaxValue are not drawn, so the ruler stops at
            // the maximum.
            if((drawX + getPaddingRight() > mWidth) || (mValue + i * mDividerStep) > mMaxValue){

            }else {
                // A labelled tick is one whose value is a multiple of mValueStep, counted in whole
                // dividers (mDividerCount to a step) so that float error does not matter. For
                // example, step 1 with 2 dividers labels 5 but not 5.5.
                if (Math.round((mValue + i * mDividerStep) / mDividerStep) % mDividerCount == 0) {
                    // Rebuilds the value from its whole divider index, so float error in mValue
                    // plus i steps does not reach the label.
                    float curValue = Math.round((mValue + i * mDividerStep) / mDividerStep) * mDividerStep;

                    // Whole values print without a decimal: 5.0 shows as "5" and 2.5 as "2.5".
                    String value = curValue == (int) curValue ?
                            String.valueOf((int) curValue) : String.valueOf(curValue);

                    // Roughly centres the label by treating every character as wide as "0": "100"
                    // at 17 px per digit starts 25.5 px left of the tick.
                    float startX = drawX - value.length() * singleTextWidth / 2;
                    //数值比例尺
                    if (mRulerType == RULER_TOP) {
                        canvas.drawLine(drawX, getPaddingTop(), drawX, (getPaddingTop() + mScaleHeight), mPrimaryLinePaint);
                        // The label baseline sits 5 dp above the bottom padding, under the hanging
                        // ticks.
                        canvas.drawText(value, startX, (getHeight() - getPaddingBottom() - primaryTextMarginBottom), mPrimaryTextPaint);
                    } else {
                        canvas.drawLine(drawX, getHeight() - getPaddingBottom(), drawX, (getHeight() - getPaddingBottom() - mScaleHeight), mPrimaryLinePaint);
                        // Adding the font ascent puts the top of the text 5 dp below the top
                        // padding.
                        canvas.drawText(value, startX, (getPaddingTop() + primaryTextMarginBottom + singleTextHeight), mPrimaryTextPaint);
                    }
                } else {
                    //非比例尺
                    if (mRulerType == RULER_TOP) {
                        canvas.drawLine(drawX, getPaddingTop(), drawX, (getPaddingTop() + mDividerHeight), mPrimaryLinePaint);
                    } else {
                        canvas.drawLine(drawX, getHeight() - getPaddingBottom(), drawX, (getHeight() - getPaddingBottom() - mDividerHeight), mPrimaryLinePaint);
                    }
                }
            }
            //向左
            drawX = mWidth / 2 - mMove - mDividerWidth * i;
            // Same as the right side, mirrored: ticks left of the left padding or below mMinValue
            // are skipped.
            if((drawX < getPaddingLeft()) || (mValue - i * mDividerStep) < mMinValue){

            }else {
                //左边数值
                if (Math.round((mValue - i * mDividerStep) / mDividerStep) % mDividerCount == 0) {
                    float curValue = Math.round((mValue - i * mDividerStep) / mDividerStep) * mDividerStep;
                    String value = curValue == (int) curValue ?
                            String.valueOf((int) curValue) : String.valueOf(curValue);

                    float startX = drawX - value.length() * singleTextWidth / 2;
                    //数值比例尺
                    if (mRulerType == RULER_TOP) {
                        canvas.drawLine(drawX, getPaddingTop(), drawX, (getPaddingTop() + mScaleHeight), mPrimaryLinePaint);
                        canvas.drawText(value, startX, (getHeight() - getPaddingBottom() - primaryTextMarginBottom), mPrimaryTextPaint);
                    } else {
                        canvas.drawLine(drawX, getHeight() - getPaddingBottom(), drawX, (getHeight() - getPaddingBottom() - mScaleHeight), mPrimaryLinePaint);
                        canvas.drawText(value, startX, (getPaddingTop() + primaryTextMarginBottom + singleTextHeight), mPrimaryTextPaint);
                    }
                } else {
                    //非比例尺
                    if (mRulerType == RULER_TOP) {
                        canvas.drawLine(drawX, getPaddingTop(), drawX, (getPaddingTop() + mDividerHeight), mPrimaryLinePaint);
                    } else {
                        canvas.drawLine(drawX, getHeight() - getPaddingBottom(), drawX, (getHeight() - getPaddingBottom() - mDividerHeight), mPrimaryLinePaint);
                    }
                }
            }
        }
        canvas.restore();
    }

    private void initVelocityTrackerIfNecessary() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void initAndClearVelocityTrackerIfNecessary() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }else {
            mVelocityTracker.clear();
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // A new gesture always gets through and clears any abort left by the previous one.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            mAbort = false;
        }
        if (mAbort) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                initAndClearVelocityTrackerIfNecessary();
                mVelocityTracker.addMovement(event);
                mScroller.forceFinished(true);

                mMove = 0;
                mLastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                initVelocityTrackerIfNecessary();
                mVelocityTracker.addMovement(event);

                // A finger moving left (falling x) raises mMove and so the value: 10 px left adds
                // 10.
                mMove += mLastX - x;
                changeMoveAndValue();
                mLastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                initVelocityTrackerIfNecessary();
                mVelocityTracker.addMovement(event);

                mLastX = 0;
                //正常为fling
                countMoveEnd();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // DOWN and MOVE return true so the view keeps getting the gesture; UP and CANCEL
                // return false after finishing it.
                return false;
            default:
                return false;
        }
        return true;
    }

    private void changeMoveAndValue(){
        // Counts the whole dividers crossed, truncated toward zero: mMove 100 with divider 46
        // gives 2, and mMove -50 gives -1.
        int tValue = mMove / mDividerWidth;
        if (tValue != 0) {
            // Kept on whole dividers, so float error does not build up drag after drag.
            mValue = Math.round((mValue + tValue * mDividerStep) / mDividerStep) * mDividerStep;
            // Keeps the remainder, 100 - 92 = 8 px, for the next move.
            mMove -= mDividerWidth * tValue;
            // At a bound the value is clamped, and the offset, the scroller and the rest of the
            // gesture are dropped, so the ruler halts at the end.
            if(mValue < mMinValue || mValue > mMaxValue){
                mValue = mValue < mMinValue ? mMinValue : mMaxValue;
                mMove = 0;
                mLastX = 0;
                mScroller.forceFinished(true);

                mAbort = true;
            }
            notifyValueChange();
        }

        // Redraws even when the value has not changed, because the sub-divider offset still moved
        // the ticks. During an animation this redraw also calls computeScroll again.
        invalidate();
    }

    private void notifyValueChange(){
        if(mListener != null){
            mListener.onValueChange(mValue);
        }
    }

    private void countMoveEnd() {
        //速度足够时进行fling，否则对齐到刻度
        mVelocityTracker.computeCurrentVelocity(500);
        float xV = mVelocityTracker.getXVelocity();
        if (Math.abs(xV) > mMinVelocity) {
            mLastX = 0;
            mScroller.forceFinished(true);
            // Only changes in Scroller position matter: computeScroll turns each frame's change in
            // x into mMove.
            mScroller.fling(0, 0, (int) xV, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            invalidate();
        } else {
            smoothScrollEndIfNecessary();
        }
    }

    /**
     * 当不为整数倍且已停止进行滚动时，恢复为整数倍
     */
    private void smoothScrollEndIfNecessary() {
        // Nearest whole-divider offset: with divider 46, mMove 30 rounds to 46 and mMove 20 rounds
        // to 0.
        float roundMove = Math.round((float) mMove / mDividerWidth) * mDividerWidth;
        if (!(roundMove == mMove)) {
            mLastX = 0;
            int distance = (int) (roundMove - mMove);
            // Moves x from 0 to -distance over 700 ms. computeScroll subtracts x, so mMove goes
            // from 30 to 46, and changeMoveAndValue turns that into one step.
            mScroller.startScroll(0, 0, -distance, 0, 700);
            invalidate();
        } else {
            // Already on the grid: applies any whole dividers still in mMove, clamps, clears the
            // offset and reports the final value.
            mValue += roundMove / mDividerWidth * mDividerStep;

            mValue = mValue < mMinValue ? mMinValue : mValue;
            mValue = mValue > mMaxValue ? mMaxValue : mValue;
            mLastX = 0;
            mMove = 0;
            mScroller.forceFinished(true);
            notifyValueChange();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Runs on every redraw. While the scroller is active, changeMoveAndValue invalidates,
        // which schedules the next frame and this call again.
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            // Subtracts how far the scroller moved since the last frame: going from x 0 to -16
            // adds 16 to mMove.
            mMove = mMove - x + mLastX;
            changeMoveAndValue();
            mLastX = x;
            // When a fling or snap ends, any leftover offset is snapped. After a snap the offset
            // is 0, so this step settles the value and notifies the listener.
            if (mScroller.getCurrX() == mScroller.getFinalX()) {
                smoothScrollEndIfNecessary();
            }
        }
    }
}
