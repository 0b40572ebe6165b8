/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A chart renderer is not rebuilt here: these classes keep what the app hands them.
 */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendPosition {
        ABOVE_CHART_CENTER, BELOW_CHART_LEFT
    }

    private boolean enabled = true;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    private boolean wordWrapEnabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrapEnabled = enabled;
    }
}
