// Stand-in for MPAndroidChart 2.x's XAxis (not served by any registry; see the class comment).
package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 2.x's XAxis (not served by any registry): the x labels, one per x
 * value of the data, drawn above or below the bars.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    /** Free space kept between two labels, in characters. */
    private int mSpaceBetweenLabels = 4;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    /**
     * Labels that would come closer than this many characters are skipped, so that only every
     * n-th x value is labelled.
     */
    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }
}
