/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A chart renderer is not rebuilt here: these classes keep what the app hands them; see Chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {

    private boolean drawSliceText = true;
    private CharSequence centerText = "";
    private boolean drawCenterText = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawSliceText(boolean enabled) {
        this.drawSliceText = enabled;
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text;
    }

    public void setDrawCenterText(boolean enabled) {
        this.drawCenterText = enabled;
    }
}
