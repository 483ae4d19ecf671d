// Stand-in for MPAndroidChart 2.x's AxisBase (not served by any registry; see the class comment).
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 2.x's AxisBase (not served by any registry): the grid lines and the
 * axis line of an axis, and its limit-line settings (kept; the app adds no limit lines).
 */
public abstract class AxisBase extends ComponentBase {

    private boolean mDrawGridLines = true;
    private int mGridColor = Color.GRAY;
    private boolean mDrawAxisLine = true;
    private int mAxisLineColor = Color.GRAY;
    /** Values at which a line would be drawn across the chart. */
    private final List<Float> mLimitLines = new ArrayList<>();
    private boolean mDrawLimitLinesBehindData;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    /**
     * @param enabled true: limit lines would go under the bars, false: over them
     */
    public void setDrawLimitLinesBehindData(boolean enabled) {
        mDrawLimitLinesBehindData = enabled;
    }
}
