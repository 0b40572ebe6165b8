/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which Maven Central does not serve.
 * A chart renderer is not rebuilt here: these classes keep what the app hands them: the drawing
 * area handed to value formatters; nothing here draws, so it holds nothing.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
