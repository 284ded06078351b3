/*
 * Builds a three-tab bottom bar in which each tab is a vertical column holding a top strip, a
 * canvas-drawn icon and a one-line label, and the columns share the width equally. A tap only
 * reports the tab index through change. The highlight moves only when select is called, so the
 * owner has to call select with the index it accepts. The item, icon, label and strip lists are
 * filled in the same order, so one index reaches all four views of a tab.
 */
package tech.selsavex.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * change receives the tapped tab's position 0 to 2 on every tap, including a tap on the tab that
 * is already selected.
 */
class VpnBottomNavigation(
    context: Context,
    private val change: (Int) -> Unit
) : LinearLayout(context) {
    private val items = arrayListOf<LinearLayout>()
    private val icons = arrayListOf<Icon>()
    private val labels = arrayListOf<TextView>()
    private val strips = arrayListOf<View>()
    /**
     * It is changed only by select and starts at 0 because init selects the first tab.
     */
    var selectedIndex = 0
        private set

    init {
        orientation = HORIZONTAL
        minimumHeight = dp(64)
        setBackgroundColor(VpnUi.BG)
        val typeface = Typeface.createFromAsset(context.assets, "NeueMachina-Medium.ttf")
        // The tab's position in this list is also its icon kind and the index passed to change.
        listOf("Подключение", "Исключения", "Настройки").forEachIndexed { index, name ->
            val item = LinearLayout(context).apply {
                orientation = VERTICAL
                minimumHeight = dp(64)
                setPadding(0, 0, 0, dp(6))
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                isFocusable = true
                contentDescription = name
                setOnClickListener { change(index) }
            }
            val strip = View(context)
            item.addView(strip, LayoutParams(dp(32), dp(2)))
            val icon = Icon(context, index)
            item.addView(icon, LayoutParams(dp(24), dp(24)).apply { topMargin = dp(8) })
            val label = TextView(context).apply {
                text = name
                textSize = 11f
                this.typeface = typeface
                gravity = Gravity.CENTER
                includeFontPadding = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                maxLines = 1
                setPadding(dp(2), 0, dp(2), 0)
                setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, TypedValue.COMPLEX_UNIT_SP)
            }
            // The label box gets a fixed height of 14.3sp rounded up to whole pixels, so 28.6px
            // becomes 29px at a 2x scale with the default font size. Autosizing then shrinks the
            // text from 11sp towards 8sp to fit one line without changing the row height.
            val labelHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                14.3f,
                resources.displayMetrics
            ).let { ceil(it) }.toInt()
            item.addView(label, LayoutParams(LayoutParams.MATCH_PARENT, labelHeight).apply { topMargin = dp(4) })
            // A zero width with weight 1 splits the bar into equal columns.
            addView(item, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            items.add(item)
            icons.add(icon)
            labels.add(label)
            strips.add(strip)
        }
        select(0)
    }

    /**
     * It recolours every tab, not just the old and new ones. An index outside 0 to 2 is still
     * stored in selectedIndex but leaves every tab inactive.
     */
    fun select(index: Int) {
        selectedIndex = index
        items.forEachIndexed { position, layout ->
            val active = position == index
            layout.isSelected = active
            layout.setBackgroundColor(if (active) VpnUi.SURFACE else VpnUi.BG)
            val color = if (active) VpnUi.CORAL else VpnUi.MUTED
            labels[position].setTextColor(color)
            icons[position].color = color
            // color is a plain field, so the icon has to be invalidated before it redraws with the
            // new value.
            icons[position].invalidate()
            strips[position].setBackgroundColor(if (active) VpnUi.CORAL else VpnUi.LINE)
        }
    }

    private fun dp(value: Int) = VpnUi.dp(context, value)

    /**
     * It draws one of three stroke glyphs by kind: kinds 0 and 1 have their own shapes, and any
     * other value draws the third.
     */
    private class Icon(context: Context, private val kind: Int) : View(context) {
        var color = VpnUi.MUTED
        private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.save()
            // Icons are drawn in a 30x30 coordinate space centred on the view
            canvas.translate(width / 2f, height / 2f)
            // In the 24dp view one unit is 0.8dp, so the 2-unit stroke is drawn 1.6dp wide and the
            // farthest point, at 12 units, lies 9.6dp from the centre.
            canvas.scale(width / 30f, height / 30f)
            pen.color = color
            when (kind) {
                0 -> {
                    // The arc sits on a 20-unit circle centred one unit low and sweeps 270 degrees
                    // clockwise from -45. This leaves a gap at the top, and the vertical line
                    // passes through that gap.
                    canvas.drawArc(RectF(-10f, -9f, 10f, 11f), -45f, 270f, false, pen)
                    canvas.drawLine(0f, -13f, 0f, -1f, pen)
                }
                // Three horizontal strokes are drawn at y = -7, 0 and 7.
                1 -> for (level in -1..1) {
                    canvas.drawLine(-9f, level * 7f, 9f, level * 7f, pen)
                }
                else -> {
                    canvas.drawCircle(0f, 0f, 8f, pen)
                    canvas.drawCircle(0f, 0f, 3f, pen)
                    // Eight short spokes are drawn every 45 degrees, each from radius 9 to 12,
                    // just outside the radius-8 ring.
                    for (i in 0 until 8) {
                        val angle = i * PI / 4
                        canvas.drawLine(
                            (cos(angle) * 9).toFloat(),
                            (sin(angle) * 9).toFloat(),
                            (cos(angle) * 12).toFloat(),
                            (sin(angle) * 12).toFloat(),
                            pen
                        )
                    }
                }
            }
            // Restoring the canvas keeps the translate and scale from carrying into later drawing.
            canvas.restore()
        }
    }
}
