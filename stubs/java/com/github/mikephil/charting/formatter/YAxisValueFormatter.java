// Stand-in for MPAndroidChart 2.x's YAxisValueFormatter (not served by any registry; see the class comment).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/**
 * Stand-in for MPAndroidChart 2.x's YAxisValueFormatter (not served by any registry): turns a y
 * axis label value into its text.
 */
public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);
}
