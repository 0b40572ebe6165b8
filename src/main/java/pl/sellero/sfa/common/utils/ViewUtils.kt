@file:JvmName("ViewUtils")

package pl.sellero.sfa.common.utils

import android.content.res.Resources

import kotlin.math.roundToInt

/**
 * Converts density-independent pixels to pixels of the screen.
 */
fun getToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
