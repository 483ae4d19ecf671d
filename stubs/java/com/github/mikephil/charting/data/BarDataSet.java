// Stand-in for MPAndroidChart 2.x's BarDataSet (not served by any registry; see the class comment).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's BarDataSet (not served by any registry): a labelled series of
 * bars with its colours.
 */
public class BarDataSet {

    private final List<BarEntry> mYVals;
    private final String mLabel;
    private int[] mColors = {Color.rgb(140, 234, 255)};
    private boolean mDrawValues = true;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public List<BarEntry> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColors = new int[]{color};
    }

    /**
     * @param colors one colour per value of a stacked bar, bottom first; used again from the
     *               first when a bar has more values
     */
    public void setColors(int[] colors) {
        mColors = colors;
    }

    /**
     * @return the colour of the stack value at this index
     */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    /**
     * @param enabled true: each bar's value is written at the bar
     */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }
}
