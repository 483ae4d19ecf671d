// Stand-in for MPAndroidChart 2.x's BarChart (not served by any registry; see the class comment).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for MPAndroidChart 2.x's BarChart (not served by any registry): a plain renderer. It
 * keeps the data it is given ({@link #getData()}) and draws the bars (stacked where an entry has
 * several values, side by side for several data sets), the left/right y axis labels and grid
 * lines, the x labels, the legend, the description, or the no-data texts when there is no data.
 * The y range is the left axis's. Touch, drag, zoom, highlight and limit-line settings are kept;
 * this renderer has no gestures and the app adds no limit lines.
 */
public class BarChart extends View {

    /** Share of each x slot left free between neighbouring bars. */
    private static final float BAR_SPACE = 0.15f;
    private static final int SHADOW_COLOR = Color.rgb(215, 215, 215);
    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final int NO_DATA_COLOR = Color.rgb(247, 189, 51);
    private static final int VALUE_COLOR = Color.DKGRAY;
    /** Text size of the description, bar values and the no-data texts, in dp. */
    private static final float INFO_TEXT_SIZE = 12f;
    /** Space around the chart and between its parts, in dp. */
    private static final float GAP = 5f;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private BarData mData;

    private boolean mDrawBarShadow;
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawGridBackground = true;
    private String mDescription = "";
    private int mDescriptionColor = Color.BLACK;
    private String mNoDataText = "No chart data available.";
    private String mNoDataTextDescription;

    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mHighlightEnabled = true;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Where the bars go. */
    private final RectF mContent = new RectF();
    private float mDensity;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    /**
     * @return the data last set, null when there is none (never set or cleared)
     */
    public BarData getData() {
        return mData;
    }

    /**
     * Removes the data: the chart shows the no-data texts.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * @param enabled true: a grey column is drawn behind each bar over the full height
     */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    /**
     * @param enabled true: values are written above the bars, false: inside at their top
     */
    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /**
     * @param description text drawn at the bottom right, nothing when empty
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDescriptionColor(int color) {
        mDescriptionColor = color;
    }

    /**
     * @param text first line shown without data, left out when empty
     */
    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /**
     * @param text second line shown without data, left out when empty
     */
    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(mDensity);
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null) {
            drawNoData(canvas);
            return;
        }

        float gap = GAP * mDensity;
        float left = getPaddingLeft() + gap;
        float top = getPaddingTop() + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float bottom = getHeight() - getPaddingBottom() - gap;

        // legend (bottom left) and description (bottom right) share a row under the chart
        float rowHeight = 0f;
        if (mLegend.isEnabled()) {
            setTextPaint(mLegend, Paint.Align.LEFT);
            rowHeight = drawLegend(canvas, left, bottom - mPaint.descent());
        }
        if (!TextUtils.isEmpty(mDescription)) {
            setTextPaint(mDescriptionColor, INFO_TEXT_SIZE, Paint.Align.RIGHT);
            canvas.drawText(mDescription, right, bottom - mPaint.descent(), mPaint);
            rowHeight = Math.max(rowHeight, textHeight());
        }
        if (rowHeight > 0f) {
            bottom -= rowHeight + gap;
        }

        float[] leftRange = mAxisLeft.getRange(mData.getYMin(), mData.getYMax());
        float[] rightRange = mAxisRight.getRange(mData.getYMin(), mData.getYMax());
        float[] leftLabels = mAxisLeft.getLabelValues(leftRange[0], leftRange[1]);
        float[] rightLabels = mAxisRight.getLabelValues(rightRange[0], rightRange[1]);

        // y labels are centred on their grid line, so half a line sticks out at both ends
        float topExtra = 0f;
        float bottomExtra = 0f;
        if (mAxisLeft.isEnabled()) {
            setTextPaint(mAxisLeft, Paint.Align.RIGHT);
            left += widestLabel(mAxisLeft, leftLabels) + gap;
            topExtra = bottomExtra = textHeight() / 2f;
        }
        if (mAxisRight.isEnabled()) {
            setTextPaint(mAxisRight, Paint.Align.LEFT);
            right -= widestLabel(mAxisRight, rightLabels) + gap;
            topExtra = bottomExtra = Math.max(topExtra, textHeight() / 2f);
        }
        boolean xAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (mXAxis.isEnabled()) {
            setTextPaint(mXAxis, Paint.Align.CENTER);
            float xHeight = textHeight() + gap;
            if (xAtBottom) {
                bottomExtra = Math.max(bottomExtra, xHeight);
            } else {
                topExtra = Math.max(topExtra, xHeight);
            }
        }
        mContent.set(left, top + topExtra, right, bottom - bottomExtra);
        if (mContent.width() <= 0f || mContent.height() <= 0f) {
            return;
        }

        if (mDrawGridBackground) {
            mPaint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(mContent, mPaint);
        }
        drawYGridLines(canvas, mAxisLeft, leftRange, leftLabels);
        drawYGridLines(canvas, mAxisRight, rightRange, rightLabels);
        int modulus = xLabelModulus();
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setColor(mXAxis.getGridColor());
            float slot = mContent.width() / mData.getXValCount();
            for (int i = 0; i < mData.getXValCount(); i += modulus) {
                float x = mContent.left + slot * (i + 0.5f);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
        }
        drawBars(canvas, leftRange);

        // axis lines
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            mPaint.setColor(mAxisLeft.getAxisLineColor());
            canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            mPaint.setColor(mAxisRight.getAxisLineColor());
            canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, mPaint);
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            float y = xAtBottom ? mContent.bottom : mContent.top;
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }

        // labels
        drawYLabels(canvas, mAxisLeft, leftRange, leftLabels, true);
        drawYLabels(canvas, mAxisRight, rightRange, rightLabels, false);
        if (mXAxis.isEnabled()) {
            setTextPaint(mXAxis, Paint.Align.CENTER);
            float baseline = xAtBottom ? mContent.bottom + gap - mPaint.ascent() : mContent.top - gap - mPaint.descent();
            float slot = mContent.width() / mData.getXValCount();
            for (int i = 0; i < mData.getXValCount(); i += modulus) {
                canvas.drawText(mData.getXVals().get(i), mContent.left + slot * (i + 0.5f), baseline, mPaint);
            }
        }
    }

    private void drawNoData(Canvas canvas) {
        List<String> lines = new ArrayList<>();
        if (!TextUtils.isEmpty(mNoDataText)) {
            lines.add(mNoDataText);
        }
        if (!TextUtils.isEmpty(mNoDataTextDescription)) {
            lines.add(mNoDataTextDescription);
        }
        setTextPaint(NO_DATA_COLOR, INFO_TEXT_SIZE, Paint.Align.CENTER);
        float lineHeight = textHeight();
        float baseline = (getHeight() - lines.size() * lineHeight) / 2f - mPaint.ascent();
        for (String line : lines) {
            canvas.drawText(line, getWidth() / 2f, baseline, mPaint);
            baseline += lineHeight;
        }
    }

    /**
     * Draws a colour box and the label of each data set from x on, the text paint set up.
     *
     * @return the height used
     */
    private float drawLegend(Canvas canvas, float x, float baseline) {
        float box = textHeight() * 0.7f;
        float gap = GAP * mDensity;
        for (BarDataSet set : mData.getDataSets()) {
            int textColor = mPaint.getColor();
            mPaint.setColor(set.getColor(0));
            float boxBottom = baseline + mPaint.descent() - (textHeight() - box) / 2f;
            canvas.drawRect(x, boxBottom - box, x + box, boxBottom, mPaint);
            mPaint.setColor(textColor);
            x += box + gap / 2f;
            canvas.drawText(set.getLabel(), x, baseline, mPaint);
            x += mPaint.measureText(set.getLabel()) + gap * 2f;
        }
        return textHeight();
    }

    private void drawBars(Canvas canvas, float[] range) {
        int xCount = mData.getXValCount();
        List<BarDataSet> sets = mData.getDataSets();
        if (xCount == 0 || sets.isEmpty()) {
            return;
        }
        float slot = mContent.width() / xCount;
        float barWidth = slot * (1f - BAR_SPACE) / sets.size();
        canvas.save();
        canvas.clipRect(mContent);
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            for (BarEntry entry : set.getYVals()) {
                float barLeft = barLeft(entry, s, slot, barWidth);
                if (mDrawBarShadow) {
                    mPaint.setColor(SHADOW_COLOR);
                    canvas.drawRect(barLeft, mContent.top, barLeft + barWidth, mContent.bottom, mPaint);
                }
                float base = 0f;
                float[] vals = entry.getVals();
                for (int i = 0; i < vals.length; i++) {
                    float y1 = valueToY(base, range);
                    float y2 = valueToY(base + vals[i], range);
                    mPaint.setColor(set.getColor(i));
                    canvas.drawRect(barLeft, Math.min(y1, y2), barLeft + barWidth, Math.max(y1, y2), mPaint);
                    base += vals[i];
                }
            }
        }
        canvas.restore();

        setTextPaint(VALUE_COLOR, INFO_TEXT_SIZE, Paint.Align.CENTER);
        float gap = GAP * mDensity;
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            for (BarEntry entry : set.getYVals()) {
                float top = valueToY(entry.getVal(), range);
                float baseline = mDrawValueAboveBar ? top - gap / 2f - mPaint.descent() : top + gap / 2f - mPaint.ascent();
                canvas.drawText(formatValue(entry.getVal()), barLeft(entry, s, slot, barWidth) + barWidth / 2f,
                        baseline, mPaint);
            }
        }
    }

    private float barLeft(BarEntry entry, int setIndex, float slot, float barWidth) {
        return mContent.left + slot * entry.getXIndex() + slot * BAR_SPACE / 2f + barWidth * setIndex;
    }

    private void drawYGridLines(Canvas canvas, YAxis axis, float[] range, float[] labels) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
            return;
        }
        mPaint.setColor(axis.getGridColor());
        for (float value : labels) {
            float y = valueToY(value, range);
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis, float[] range, float[] labels, boolean leftSide) {
        if (!axis.isEnabled()) {
            return;
        }
        setTextPaint(axis, leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float gap = GAP * mDensity;
        float x = leftSide ? mContent.left - gap : mContent.right + gap;
        for (float value : labels) {
            float baseline = valueToY(value, range) - (mPaint.ascent() + mPaint.descent()) / 2f;
            canvas.drawText(axis.getFormattedLabel(value), x, baseline, mPaint);
        }
    }

    /**
     * @return n where every n-th x value is labelled: the fewest skipped so that the widest label
     * plus the space between labels fits in the room the labels get
     */
    private int xLabelModulus() {
        int count = mData.getXValCount();
        if (count == 0) {
            return 1;
        }
        setTextPaint(mXAxis, Paint.Align.CENTER);
        float widest = 0f;
        for (String label : mData.getXVals()) {
            widest = Math.max(widest, mPaint.measureText(label));
        }
        float space = mXAxis.getSpaceBetweenLabels() * mPaint.measureText("h");
        float slot = mContent.width() / count;
        return Math.max(1, (int) Math.ceil((widest + space) / slot));
    }

    private float widestLabel(YAxis axis, float[] labels) {
        float widest = 0f;
        for (float value : labels) {
            widest = Math.max(widest, mPaint.measureText(axis.getFormattedLabel(value)));
        }
        return widest;
    }

    private float valueToY(float value, float[] range) {
        return mContent.bottom - (value - range[0]) / (range[1] - range[0]) * mContent.height();
    }

    private void setTextPaint(ComponentBase component, Paint.Align align) {
        setTextPaint(component.getTextColor(), component.getTextSize(), align);
    }

    private void setTextPaint(int color, float sizeDp, Paint.Align align) {
        mPaint.setColor(color);
        mPaint.setTextSize(sizeDp * mDensity);
        mPaint.setTextAlign(align);
    }

    private float textHeight() {
        return mPaint.descent() - mPaint.ascent();
    }

    private static String formatValue(float value) {
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }
}
