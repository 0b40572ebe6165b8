/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A chart renderer is not rebuilt here: these classes keep what the app hands them: the selected
 * value handed to a selection listener; nothing here selects, so it holds nothing.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
