/*
 * Shared UI helpers: a dark colour palette, a "distance" mode for large low-density screens,
 * layout and inset helpers, drawable and flag builders, status colouring, duration formatting and
 * parsing of pasted key lists. distanceOverride is the only writer of the shared DISTANCE flag and
 * column reads it, so distanceOverride must run before column for the narrow centred layout to
 * apply. The dp conversion is used by column and shape.
 */
package tech.selsavex.vpn

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ScrollView

object VpnUi {
    /**
     * Volatile so every thread reads the value most recently set by distanceOverride; the setter
     * is private, so it stays false until that method runs.
     */
    @Volatile
    var DISTANCE = false
        private set
    const val DISTANCE_FACTOR = 2
    val BG = Color.rgb(36, 39, 42)
    val SURFACE = Color.rgb(42, 47, 51)
    val INK = Color.rgb(242, 243, 241)
    val MUTED = Color.rgb(177, 179, 178)
    val CORAL = Color.rgb(255, 120, 120)
    /**
     * Translucent white, used as the one-dp border stroke in shape.
     */
    val LINE = Color.argb(36, 255, 255, 255)
    val OK = Color.rgb(157, 255, 196)
    val WARNING = Color.rgb(224, 176, 64)
    val ERROR = Color.rgb(229, 72, 77)

    // Large, low-density screens viewed from a distance get a scaled-up configuration.
    fun distanceOverride(base: Context): Configuration? {
        val source = base.resources.configuration
        val density = base.resources.displayMetrics.densityDpi
        // Example: smallestScreenWidthDp 1200 at 160 dpi turns distance mode on, while the same
        // width at 320 dpi leaves it off.
        DISTANCE = source.smallestScreenWidthDp >= 1_100 && density <= 240
        // Null means the caller keeps the base configuration; otherwise only these four fields are
        // set on a fresh Configuration.
        return if (!DISTANCE) null else Configuration().apply {
            // Example: 160 dpi becomes 320 and a 1920 dp width becomes 960, so everything draws
            // twice as large; the integer division truncates odd sizes.
            densityDpi = source.densityDpi * DISTANCE_FACTOR
            screenWidthDp = source.screenWidthDp / DISTANCE_FACTOR
            screenHeightDp = source.screenHeightDp / DISTANCE_FACTOR
            smallestScreenWidthDp =
                source.smallestScreenWidthDp / DISTANCE_FACTOR
        }
    }

    /**
     * In distance mode the body is capped at 880 dp and centred; otherwise it is added with the
     * scroll view's default layout params.
     */
    fun column(scroll: ScrollView, body: View) {
        if (DISTANCE) scroll.addView(body, FrameLayout.LayoutParams(
            dp(scroll.context, 880), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL))
        else scroll.addView(body)
    }

    fun safeInsets(activity: Activity, root: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // The original padding is captured once, so each inset dispatch adds insets to this base
        // instead of piling onto padding from an earlier pass.
        val startLeft = root.paddingLeft
        val startTop = root.paddingTop
        val startRight = root.paddingRight
        val startBottom = root.paddingBottom
        root.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Ignoring visibility keeps the padding steady when the bars are hidden and shown.
                val safe = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                view.setPadding(
                    startLeft + safe.left,
                    startTop + safe.top,
                    startRight + safe.right,
                    startBottom + safe.bottom
                )
                // Returned unconsumed so child views still receive the insets.
                insets
            } else {
                @Suppress("DEPRECATION")
                view.setPadding(
                    startLeft + insets.systemWindowInsetLeft,
                    startTop + insets.systemWindowInsetTop,
                    startRight + insets.systemWindowInsetRight,
                    startBottom + insets.systemWindowInsetBottom
                )
                insets
            }
        }
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                view.requestApplyInsets()
            }
            override fun onViewDetachedFromWindow(view: View) = Unit
        })
        if (root.isAttachedToWindow) root.requestApplyInsets()
    }
    /**
     * Rounds to the nearest pixel: 14 dp at density 2.625 gives 36.75 + 0.5, which truncates to
     * 37.
     */
    fun dp(c: Context, value: Int) = (value * c.resources.displayMetrics.density + .5f).toInt()

    fun shape(
        c: Context,
        fill: Int,
        radius: Int = 14,
        border: Boolean = false
    ) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(c, radius).toFloat()
        if (border) setStroke(dp(c, 1), LINE)
    }

    // Two-letter country code to regional indicator symbols.
    fun flag(country: String): String {
        // Only exactly two uppercase ASCII letters pass; anything else gives an empty string and
        // no trailing space.
        if (!country.matches(Regex("[A-Z]{2}"))) return ""
        // Each letter's offset from 'A' is added to the first regional indicator code point;
        // toChars yields a surrogate pair, and the trailing space separates the flag from the text
        // after it.
        return country.map { char ->
            String(Character.toChars(char.code - 'A'.code + 0x1F1E6))
        }.joinToString("") + " "
    }

    /**
     * Order matters: the error prefix wins over everything, and an active tunnel with a blank
     * country gets WARNING rather than OK.
     */
    fun tone(status: String, active: Boolean, country: String) = when {
        status.startsWith("НЕ УДАЛОСЬ") -> ERROR
        status.startsWith("СЕРВЕР НЕ") || status.startsWith("ОЖИДАЕМ") -> WARNING
        active && country.isNotBlank() -> OK
        active || status.startsWith("ПОДКЛЮЧЕНИЕ") -> WARNING
        else -> MUTED
    }

    fun duration(ms: Long): String {
        // Negative input clamps to zero. Example: 3_725_000 ms gives 1:02:05, and 65_000 ms gives
        // 01:05.
        val seconds = (ms / 1_000).coerceAtLeast(0)
        val hours = seconds / 3_600
        val minutes = seconds % 3_600 / 60
        val rest = seconds % 60
        return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, rest)
        else String.format("%02d:%02d", minutes, rest)
    }

    // Returns the distinct valid keys and the number of rejected entries
    // (non-blank text without any vless:// key counts as one rejection).
    fun keys(text: String): Pair<List<String>, Int> {
        // Consecutive separators leave empty tokens, and those tokens drop out at the prefix
        // filter, which ignores case.
        val candidates = text.split(' ', '\n', '\r', '\t')
            .map { it.trim() }
            .filter { it.startsWith("vless://", ignoreCase = true) }
        // A candidate is valid only if CoreConfig.validate returns without throwing.
        val valid = candidates.filter { runCatching { CoreConfig.validate(it) }.isSuccess }
        // Duplicates are removed from the result but never counted as rejections. Example: "hello"
        // gives an empty list and 1, and two copies of one valid key give that key once and 0.
        return valid.distinct() to
            candidates.size - valid.size + if (candidates.isEmpty() && text.isNotBlank()) 1 else 0
    }
}
