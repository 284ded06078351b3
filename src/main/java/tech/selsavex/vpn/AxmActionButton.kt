/*
 * A Button that draws its own label followed by a small glyph chosen by `connectionAction`: a
 * triangle for CONNECT, a filled square for DISCONNECT and a cross for CANCEL. `onMeasure` wraps
 * the label at the width left after a 19dp glyph reserve and grows the height to fit it. `onDraw`
 * centres the label and glyph together as one pair. It draws the label on one line when it fits,
 * and as a wrapped, centred layout when it does not.
 */
package tech.selsavex.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.Layout
import android.text.StaticLayout
import android.widget.Button
import kotlin.math.ceil

/** The lifecycle action owns its visual shape instead of reusing a generic variable glyph. */
internal class AxmActionButton(c: Context) : Button(c) {
    internal var connectionAction = ConnectionAction.CONNECT
        set(value) {
            // An equal value returns early, so a redundant invalidate is skipped.
            if (field == value) return
            field = value
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 19dp is the 11dp icon plus the 8dp gap used in onDraw, so this wrap width matches
        // onDraw's `available`.
        val iconReserve = 19 * resources.displayMetrics.density
        val preferredWidth = (measuredWidth - paddingLeft - paddingRight - iconReserve)
            .toInt()
            .coerceAtLeast(1)
        val label = text.toString()
        val layout = StaticLayout.Builder.obtain(
            label,
            0,
            label.length,
            paint,
            preferredWidth
        ).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build()
        val minimum = ceil(12 * resources.displayMetrics.density).toInt()
        // The height never drops below super's result. For example, a 40px two-line layout with
        // 8px top and bottom padding requests at least 56.
        val requested = maxOf(measuredHeight, maxOf(layout.height, minimum) + paddingTop + paddingBottom)
        setMeasuredDimension(measuredWidth, resolveSizeAndState(requested, heightMeasureSpec, 0))
    }

    override fun onDraw(canvas: Canvas) {
        val label = text.toString()
        // This mutates the Button's own paint. LEFT alignment makes drawText's x the label's left
        // edge.
        val p = paint.apply {
            color = currentTextColor
            textAlign = Paint.Align.LEFT
        }
        val icon = 11 * resources.displayMetrics.density
        val size = 12 * resources.displayMetrics.density
        val gap = 8 * resources.displayMetrics.density
        val available = (width - paddingLeft - paddingRight - icon - gap).coerceAtLeast(1F)
        val measured = p.measureText(label)
        // The width is capped at `available`, so a wrapped label puts the glyph right after the
        // layout width.
        val labelWidth = minOf(measured, available)
        // With width 300, labelWidth 100, gap 8 and icon 11, pairLeft is 90.5. The pair is centred
        // on the full width and ignores padding.
        val pairLeft = (width - labelWidth - gap - icon) / 2F
        val oneLine = measured <= available
        if (oneLine) {
            val metrics = p.fontMetrics
            // Ascent is negative, so this baseline centres the text between ascent and descent.
            val baseline = (height - metrics.ascent - metrics.descent) / 2F
            canvas.drawText(label, pairLeft, baseline, p)
        } else {
            val layout = StaticLayout.Builder.obtain(
                label,
                0,
                label.length,
                p,
                available.toInt()
            ).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build()
            canvas.save()
            // StaticLayout draws at the origin, so the canvas is moved and then restored.
            canvas.translate(pairLeft, (height - layout.height) / 2F)
            layout.draw(canvas)
            canvas.restore()
        }
        val left = pairLeft + labelWidth + gap
        // `top` centres the 12dp-tall icon box vertically; the glyph is 11dp wide.
        val top = (height - size) / 2F
        when (connectionAction) {
            ConnectionAction.CONNECT -> {
                val triangle = Path().apply {
                    // The triangle's right point sits at 60% of its height, not 50%.
                    moveTo(left + icon * .11F, top)
                    lineTo(left + icon, top + size * .6F)
                    lineTo(left, top + size)
                    close()
                }
                canvas.drawPath(triangle, p)
            }
            ConnectionAction.DISCONNECT, ConnectionAction.CANCEL -> {
                // The square and the cross use a 9dp box centred in the 11dp slot and in the
                // view's height.
                val square = 9 * resources.displayMetrics.density
                val squareLeft = left + (icon - square) / 2F
                val squareTop = (height - square) / 2F
                if (connectionAction == ConnectionAction.DISCONNECT) {
                    canvas.drawRect(squareLeft, squareTop, squareLeft + square, squareTop + square, p)
                } else {
                    // The stroke width is restored because the same paint draws the label.
                    val previous = p.strokeWidth
                    p.strokeWidth = 2 * resources.displayMetrics.density
                    canvas.drawLine(
                        squareLeft,
                        squareTop,
                        squareLeft + square,
                        squareTop + square,
                        p
                    )
                    canvas.drawLine(
                        squareLeft + square,
                        squareTop,
                        squareLeft,
                        squareTop + square,
                        p
                    )
                    p.strokeWidth = previous
                }
            }
        }
    }
}
