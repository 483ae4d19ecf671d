// Stand-in for MPAndroidChart 2.x's BarData (not served by any registry; see the class comment).
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's BarData (not served by any registry): the x labels and the
 * bar series of a bar chart. An entry's x index is the index of its label.
 */
public class BarData {

    private final List<String> mXVals;
    private final List<BarDataSet> mDataSets;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }

    /**
     * @return the lowest bar height of all series, 0 without bars
     */
    public float getYMin() {
        float min = Float.NaN;
        for (BarDataSet set : mDataSets) {
            for (BarEntry entry : set.getYVals()) {
                if (Float.isNaN(min) || entry.getVal() < min) {
                    min = entry.getVal();
                }
            }
        }
        return Float.isNaN(min) ? 0f : min;
    }

    /**
     * @return the highest bar height of all series, 0 without bars
     */
    public float getYMax() {
        float max = Float.NaN;
        for (BarDataSet set : mDataSets) {
            for (BarEntry entry : set.getYVals()) {
                if (Float.isNaN(max) || entry.getVal() > max) {
                    max = entry.getVal();
                }
            }
        }
        return Float.isNaN(max) ? 0f : max;
    }
}
