/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A chart renderer is not rebuilt here: these classes keep what the app hands them: the type of a
 * line chart's data sets.
 */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
