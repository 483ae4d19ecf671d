// Stand-in for MPAndroidChart 2.x's BarEntry (not served by any registry; see the class comment).
package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart 2.x's BarEntry (not served by any registry): one bar at an x index.
 * A bar of several values is a stacked bar, its values drawn one on top of the other from the
 * first.
 */
public class BarEntry {

    private final float[] mVals;
    private final int mXIndex;

    public BarEntry(float val, int xIndex) {
        this(new float[]{val}, xIndex);
    }

    public BarEntry(float[] vals, int xIndex) {
        mVals = vals;
        mXIndex = xIndex;
    }

    /**
     * @return the bar's height: the sum of its values
     */
    public float getVal() {
        float sum = 0f;
        for (float val : mVals) {
            sum += val;
        }
        return sum;
    }

    public float[] getVals() {
        return mVals;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
