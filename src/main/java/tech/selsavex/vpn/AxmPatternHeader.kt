/*
 * A vertical layout that paints a repeating tile asset across its whole area, behind its children.
 * The shader is scaled by screen density, so each 96-pixel tile covers 96 dp.
 */
package tech.selsavex.vpn

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.widget.LinearLayout

class AxmPatternHeader(c: Context) : LinearLayout(c) {
    private val tile = c.assets.open("AXM-Tri-96.png").use(BitmapFactory::decodeStream) ?: error("Missing AXM tile")
    private val paint = Paint().apply {
        require(tile.width == 96 && tile.height == 96)
        shader = BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).apply {
            setLocalMatrix(Matrix().apply { setScale(resources.displayMetrics.density, resources.displayMetrics.density) })
        }
    }

    init {
        orientation = VERTICAL
        // Layouts skip onDraw by default, so without this line the pattern would never be painted.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Children are drawn after onDraw, so the pattern stays underneath them.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }
}
