// Stand-in for MPAndroidChart 2.x's Legend (not served by any registry; see the class comment).
package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 2.x's Legend (not served by any registry): when enabled, the chart
 * draws a colour box and the label of each data set under the chart.
 */
public class Legend extends ComponentBase {
}
