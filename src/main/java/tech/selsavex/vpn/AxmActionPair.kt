/*
 * Lays out two buttons side by side in equal-weight halves, or stacks them vertically when either
 * one's single-line need exceeds its half. Each measure pass decides `stacked`, rebuilds both
 * children's layout params and sets the orientation before LinearLayout measures. `stacked` keeps
 * the last decision.
 */
package tech.selsavex.vpn

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout

/** Keeps its two actions on one row when both visual lines fit, otherwise stacks them. */
internal class AxmActionPair(
    c: Context,
    private val first: Button,
    private val second: Button
) : LinearLayout(c) {
    private val gapPx = VpnUi.dp(c, 8)
    var stacked = false
        private set

    init {
        addView(first)
        addView(second)
    }

    /**
     * The need is the one-line label width plus the same 19dp reserve that AxmActionButton uses,
     * plus horizontal padding.
     */
    private fun needed(b: Button): Float {
        val label = b.paint.measureText(b.text.toString())
        return label + 19 * resources.displayMetrics.density + b.paddingLeft + b.paddingRight
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val total = MeasureSpec.getSize(widthMeasureSpec)
        // For example, total 400, padding 32 and a 24px gap give each half 172.
        val available = (total - paddingLeft - paddingRight - gapPx) / 2F
        // An UNSPECIFIED width has no meaningful size, so it always stacks.
        stacked = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ||
            needed(first) > available || needed(second) > available
        orientation = if (stacked) VERTICAL else HORIZONTAL
        first.layoutParams = if (stacked) {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        } else {
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F)
        }.apply {
            // Both children get a top margin, so a row also has this gap above it.
            topMargin = gapPx
        }
        second.layoutParams = if (stacked) {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        } else {
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F)
        }.apply {
            topMargin = gapPx
            if (!stacked) {
                // Only the second child gets a left margin, which separates the halves in a row.
                leftMargin = gapPx
            }
        }
        // The params are set first, so LinearLayout measures with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
