/*
 * Draws an image asset, decoded once when the view is built, scaled uniformly to fit the view and
 * centred in it; construction fails with an error if the asset cannot be decoded.
 */
package tech.selsavex.vpn

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class AxmMarkView(c: Context) : View(c) {
    private val mark = c.assets.open("AXM-Mark.png").use(BitmapFactory::decodeStream) ?: error("Missing AXM mark")
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        contentDescription = "AXM"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The smaller ratio wins, so the whole mark fits: a 300x200 view and a 100x100 bitmap give
        // scale 2, which draws a 200x200 mark at x 50, y 0.
        val scale = minOf(width.toFloat() / mark.width, height.toFloat() / mark.height)
        val w = mark.width * scale
        val h = mark.height * scale
        val x = (width - w) / 2f
        val y = (height - h) / 2f
        canvas.drawBitmap(mark, null, RectF(x, y, x + w, y + h), paint)
    }
}
