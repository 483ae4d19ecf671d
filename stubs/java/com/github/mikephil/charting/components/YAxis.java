// Stand-in for MPAndroidChart 2.x's YAxis (not served by any registry; see the class comment).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.util.Locale;

/**
 * Stand-in for MPAndroidChart 2.x's YAxis (not served by any registry): the value range of the
 * chart and its labels.
 */
public class YAxis extends AxisBase {

    private float mCustomAxisMin = Float.NaN;
    private float mCustomAxisMax = Float.NaN;
    private boolean mStartAtZero = true;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private YAxisValueFormatter mValueFormatter;

    /**
     * @param startAtZero true: without a set minimum the axis starts at 0 (or lower for negative
     *                    data), false: it starts at the smallest value
     */
    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public void setAxisMinValue(float min) {
        mCustomAxisMin = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomAxisMax = max;
    }

    /**
     * @param count number of labels (at least 2)
     * @param force true: exactly this many labels, evenly spread from bottom to top; false: about
     *              as many, at round steps
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, count);
        mForceLabels = force;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * @return {min, max} drawn for data from dataMin to dataMax: the set bounds where set, else
     * the data's
     */
    public float[] getRange(float dataMin, float dataMax) {
        float min = Float.isNaN(mCustomAxisMin) ? (mStartAtZero ? Math.min(0f, dataMin) : dataMin) : mCustomAxisMin;
        float max = Float.isNaN(mCustomAxisMax) ? (mStartAtZero ? Math.max(0f, dataMax) : dataMax) : mCustomAxisMax;
        if (max <= min) {
            max = min + 1f;
        }
        return new float[]{min, max};
    }

    /**
     * @return the values labelled on an axis from min to max
     */
    public float[] getLabelValues(float min, float max) {
        float[] values;
        if (mForceLabels) {
            values = new float[mLabelCount];
            float step = (max - min) / (mLabelCount - 1);
            for (int i = 0; i < mLabelCount; i++) {
                values[i] = min + step * i;
            }
        } else {
            // round the step up to 1, 2, 5 or 10 times a power of ten
            double raw = (max - min) / (mLabelCount - 1);
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double fraction = raw / magnitude;
            double step = (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * magnitude;
            long first = (long) Math.ceil(min / step);
            long last = (long) Math.floor(max / step);
            values = new float[(int) Math.max(0, last - first + 1)];
            for (int i = 0; i < values.length; i++) {
                values[i] = (float) ((first + i) * step);
            }
        }
        return values;
    }

    /**
     * @return the label text of a value: the value formatter's, else the value with at most one
     * decimal
     */
    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value, this);
        }
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }
}
