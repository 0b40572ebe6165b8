/*
 * Draws a full-width bar 30 dp high into a bitmap, with a vertical gradient and centred text, and
 * shows it in an ImageView. This happens only in Kos mode. The colours come from the registry.
 */
package pl.sellero.sfa.data

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.view.View
import android.widget.ImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pl.sellero.sfa.R
import pl.sellero.sfa.SFARuntime

object SubtitleBarUtils {

	/**
	 * Loads the name on a background coroutine and uses a string resource when it is empty. It
	 * draws on the main dispatcher. A null activity does nothing.
	 */
	fun drawSubRepBar(subRepBar: ImageView, act: Activity?) {
		GlobalScope.launch {
			if (act != null) {
				val barText = SFARuntime.getInstance().sfaPersistence.getSubRepName(PresenceHandler())
				val barLabel =
					if (barText.isEmpty()) act.getString(R.string.no_subrep_bar_label) else barText
				launch(Dispatchers.Main) {
					drawSubRepBar(barLabel, subRepBar, act)
				}
			}

		}
	}

	fun drawSubRepBar(barText: String, subRepBar: ImageView, act: Activity) {
		val sfaPersistence = SFARuntime.getInstance().sfaPersistence
		if (sfaPersistence.isKosMode) {
			// The hex strings have no "#". Index 0 is the text colour, and indexes 1 and 2 are the
			// bottom and top of the gradient. A malformed value makes parseColor throw.
			val colors = arrayOf(
				SysRegistryUtils.getInstance()
					.getStringRegistryValue("widget_current_user_text_color", "000000"),
				SysRegistryUtils.getInstance()
					.getStringRegistryValue("widget_current_user_backgroud_color1", "808080"),
				SysRegistryUtils.getInstance()
					.getStringRegistryValue("widget_current_user_backgroud_color2", "D8D8D8")
			)
			val width = act.resources.displayMetrics.widthPixels.toFloat()
			// Converts 30 dp to pixels, for example 60 px at density 2.
			val height = 30 * act.resources.displayMetrics.density
			val canvasBitmap =
				Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
			val canvas = Canvas(canvasBitmap)
			val p = Paint()
			p.isDither = true
			p.shader =
				LinearGradient(
					0f,
					0f,
					0f,
					height,
					Color.parseColor("#" + colors[2]),
					Color.parseColor("#" + colors[1]),
					Shader.TileMode.CLAMP
				)
			canvas.drawRect(RectF(0f, 0f, width, height), p)
			val r = Rect()
			val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

			textPaint.strokeWidth = 0.25f
			textPaint.style = Paint.Style.FILL_AND_STROKE
			textPaint.textSize = 14.0f * act.resources.displayMetrics.density
			textPaint.color = Color.parseColor("#" + colors[0])
			textPaint.getTextBounds(barText, 0, barText.length, r)
			// Text centered horizontally and vertically in the bar
			canvas.drawText(barText, (width - r.width()) / 2, height - (height - r.height() + 6) / 2, textPaint)
			subRepBar.setImageBitmap(canvasBitmap)
			// Outside Kos mode the view's bitmap and visibility are left unchanged.
			subRepBar.visibility = View.VISIBLE
		}
	}

}
