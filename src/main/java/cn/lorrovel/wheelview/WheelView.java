/*
 * A vertical number picker: drags and flings move a pixel scroll position, and every change of it
 * goes through setPosition, which clamps it to the adapter's range and derives the current item
 * from it. Drags arrive from the GestureDetector's onScroll. A fling runs the Scroller, and
 * computeScroll feeds its positions back into setPosition frame by frame. When motion ends, snap
 * starts a short scroll to the current item's exact position; this happens on finger-up when no
 * fling is running, or when the Scroller finishes. onDraw paints only the rows near the centre,
 * fading them with distance from it.
 */
package cn.lorrovel.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import cn.lorrovel.wheelview.adapters.NumericWheelAdapter;

/**
 * 滚轮选择控件：上下拖动或快速滑动选择一项，停下时对齐到最近的一项，
 * 当前项显示在两条分隔线之间
 */
public class WheelView extends View {

    /**
     * Height in rows when the height is wrap_content; the row height itself comes from the text
     * size in init.
     */
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int TEXT_SIZE_SP = 22;
    private static final int TEXT_COLOR_CURRENT = 0xff333333;
    private static final int TEXT_COLOR_OTHER = 0xff999999;
    private static final int LINE_COLOR = 0xffcccccc;
    private static final int SNAP_DURATION = 200;

    private NumericWheelAdapter mAdapter;
    private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
    private int mCurrentItem = 0;
    /**
     * Scroll position in px: item i sits at the centre when it equals i * mItemHeight.
     */
    private float mPosition = 0;
    private int mItemHeight;
    private Paint mTextPaint;
    private Paint mLinePaint;
    private Scroller mScroller;
    private GestureDetector mGestureDetector;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Each row is one and a half times the text's ascent-to-descent height. Every position and
        // the current item are measured in multiples of it, so it must be set before any
        // setPosition call.
        mItemHeight = (int) ((fm.descent - fm.ascent) * 1.5f);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));

        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    /**
     * 设置可见的项数，决定控件在wrap_content时的高度
     */
    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    /**
     * 设置滚轮背景
     * @param resource 颜色或图片资源
     */
    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setViewAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        // Stops any fling or snap and re-applies the current item, so it is clamped to the new
        // adapter's range: item 50 becomes 9 when the new adapter has 10 items.
        mScroller.forceFinished(true);
        setPosition(mCurrentItem * mItemHeight);
        requestLayout();
        invalidate();
    }

    /**
     * 设置当前项，超出范围时取最近的一项
     */
    public void setCurrentItem(int index) {
        mScroller.forceFinished(true);
        setPosition(index * mItemHeight);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    private int getMaxPosition() {
        // Position of the last item, or 0 with no adapter or no items: 60 items at 90 px each give
        // 5310.
        return mAdapter == null ? 0 : Math.max(0, mAdapter.getItemsCount() - 1) * mItemHeight;
    }

    private void setPosition(float position) {
        mPosition = Math.max(0, Math.min(position, getMaxPosition()));
        // Nearest item to the clamped position: position 130 with 90 px rows gives round(1.44) =
        // 1.
        mCurrentItem = Math.round(mPosition / mItemHeight);
        invalidate();
    }

    /**
     * Scrolls to the nearest item when the wheel has come to rest between two.
     */
    private void snap() {
        int start = Math.round(mPosition);
        // The Scroller then drives the motion. computeScroll applies its positions and, once it
        // finishes, calls snap again, which then does nothing because the position equals the
        // target.
        int target = mCurrentItem * mItemHeight;
        if (start != target) {
            mScroller.startScroll(0, start, 0, target - start, SNAP_DURATION);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = mTextPaint.measureText("00");
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getItemsCount(); i++) {
                textWidth = Math.max(textWidth, mTextPaint.measureText(mAdapter.getItemText(i)));
            }
        }
        // Twice the widest text across all items, and at least that of two zeros, plus padding.
        int width = (int) (textWidth * 2) + getPaddingLeft() + getPaddingRight();
        int height = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = (left + right) / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;

        // The two lines around the current item
        float half = mItemHeight / 2f;
        canvas.drawLine(left, centerY - half, right, centerY - half, mLinePaint);
        canvas.drawLine(left, centerY + half, right, centerY + half, mLinePaint);

        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        canvas.save();
        canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2f;
        // Rows that can show, plus one on each side: with 450 px of content, 90 px rows and
        // position 900, rows 6 to 13 before clamping to the item range.
        int first = Math.max(0, (int) ((mPosition - contentHeight / 2f) / mItemHeight) - 1);
        int last = Math.min(mAdapter.getItemsCount() - 1, (int) ((mPosition + contentHeight / 2f) / mItemHeight) + 1);
        for (int i = first; i <= last; i++) {
            float y = centerY + i * mItemHeight - mPosition;
            // Items fade towards the edges: full at the centre, 30 % at the top and bottom.
            float distance = Math.min(1f, Math.abs(y - centerY) / (contentHeight / 2f));
            mTextPaint.setColor(i == mCurrentItem ? TEXT_COLOR_CURRENT : TEXT_COLOR_OTHER);
            // Alpha drops from 255 at the centre to 76 at the edges of the content.
            mTextPaint.setAlpha((int) (255 * (1f - 0.7f * distance)));
            canvas.drawText(mAdapter.getItemText(i), centerX, y + baseline, mTextPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAdapter == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Keeps a surrounding ScrollView from taking over the vertical drag.
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // The detector runs first, so a fling on this ACTION_UP has already started the Scroller
        // and the snap below is skipped.
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // After a fling the scroller is running and computeScroll snaps when it ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            snap();
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling or snap where it is. Returning true lets the detector
            // go on to report scrolls and flings.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Moving the finger up brings the next items in.
            setPosition(mPosition + distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated because an upward fling is negative and must raise the
            // position; the Scroller bounds the result to 0 through the last item.
            mScroller.fling(0, Math.round(mPosition), 0, (int) -velocityY, 0, 0, 0, getMaxPosition());
            invalidate();
            return true;
        }
    };

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Runs each frame while the Scroller is active. Once it has finished, snap aligns the
            // resting position; otherwise another frame is requested.
            setPosition(mScroller.getCurrY());
            if (mScroller.isFinished()) {
                snap();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }
}
