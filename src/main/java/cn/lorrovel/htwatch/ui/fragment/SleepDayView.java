/*
 * Maps each segment's start and end seconds linearly onto the width between the paddings, and
 * raises a bar from the axis to a fraction of the chart height chosen by its sleep state. It then
 * labels the axis ends with HH:mm times. setSleepDayDatas keeps the caller's array and
 * invalidates, and every onDraw reads it again, so later changes to that array show only once the
 * view is invalidated. Colours and paint sizes are set once in the constructor.
 */
package cn.lorrovel.htwatch.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.ble.DataManager;
import cn.lorrovel.htwatch.ble.SleepDayData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 昨晚睡眠分段图. The time axis runs from the first segment's start to the last segment's end
 * (labelled below it); each segment is a bar over its part of the axis, coloured and sized by its
 * state: deep sleep full height, light sleep two thirds, awake one third. Without data only the
 * axis is drawn.
 */
public class SleepDayView extends View {
    /**
     * Shared by the axis line and the time labels.
     */
    private static final int AXIS_COLOR = 0xFF676767;

    /**
     * Holds the caller's array itself, not a copy.
     */
    private SleepDayData[] mDatas;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Formats in the default locale and time zone.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private final int mDeepColor;
    private final int mLightColor;
    private final int mSoberColor;

    public SleepDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once here, so a later change of these colour resources needs a new view.
        mDeepColor = getResources().getColor(R.color.sleep_level_1_color);
        mLightColor = getResources().getColor(R.color.sleep_level_2_color);
        mSoberColor = getResources().getColor(R.color.sleep_level_3_color);

        mBarPaint.setStyle(Paint.Style.FILL);
        mAxisPaint.setColor(AXIS_COLOR);
        // A 1 dp stroke converted to pixels for this screen.
        mAxisPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        mTextPaint.setColor(AXIS_COLOR);
        // 12 sp, so the labels follow the user's font scale.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * @param datas last night's segments in time order; null or empty shows no sleep
     */
    public void setSleepDayDatas(SleepDayData[] datas) {
        mDatas = datas;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        // The labels sit under the axis, the bars above it.
        float axisY = getHeight() - getPaddingBottom() - textHeight * 1.5f;
        // Too small to draw: not even the axis is drawn.
        if (right <= left || axisY <= top) {
            return;
        }

        if (mDatas != null && mDatas.length > 0) {
            // Taking the start from the first segment and the end from the last relies on the
            // array being in time order.
            int startTime = mDatas[0].startTime;
            int endTime = mDatas[mDatas.length - 1].endTime;
            // A float, so the x mapping below is not integer division.
            float total = endTime - startTime;
            // A zero span, such as a single segment that starts and ends at the same second, draws
            // only the axis.
            if (total > 0) {
                float chartHeight = axisY - top;
                for (SleepDayData data : mDatas) {
                    float levelRatio;
                    if (data.value == DataManager.SLEEP_STATUS_DEEP) {
                        mBarPaint.setColor(mDeepColor);
                        levelRatio = 1f;
                    } else if (data.value == DataManager.SLEEP_STATUS_LIGHT) {
                        mBarPaint.setColor(mLightColor);
                        levelRatio = 2f / 3;
                    } else if (data.value == DataManager.SLEEP_STATUS_SOBER) {
                        mBarPaint.setColor(mSoberColor);
                        levelRatio = 1f / 3;
                    } else {
                        // A segment with any other state is skipped and leaves a gap in the chart.
                        continue;
                    }
                    // For example, with startTime 1000, endTime 4600 (total 3600) and a width of
                    // 360 from 0, a segment from 1900 to 2800 spans x 90 to 180.
                    float x1 = left + (right - left) * (data.startTime - startTime) / total;
                    float x2 = left + (right - left) * (data.endTime - startTime) / total;
                    // With a chart height of 150, a light-sleep bar is 100 tall and an awake bar
                    // 50.
                    canvas.drawRect(x1, axisY - chartHeight * levelRatio, x2, axisY, mBarPaint);
                }

                // Puts the label's descent at axisY + 1.25 text heights, so its top is a quarter
                // text height below the axis, within the 1.5 heights kept free.
                float textY = axisY + textHeight * 1.25f - fm.descent;
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                // Times are in seconds; multiplying by 1000L gives milliseconds as a long, so the
                // int cannot overflow.
                canvas.drawText(mTimeFormat.format(new Date(startTime * 1000L)), left, textY, mTextPaint);
                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                // Right-aligned, so the end label finishes at the right edge.
                canvas.drawText(mTimeFormat.format(new Date(endTime * 1000L)), right, textY, mTextPaint);
            }
        }

        // Drawn last, over the bottoms of the bars, and drawn even without data.
        canvas.drawLine(left, axisY, right, axisY, mAxisPaint);
    }
}
