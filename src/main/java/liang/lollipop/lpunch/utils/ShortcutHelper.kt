/*
 * Turns flag records into launcher dynamic shortcuts. Callers chain addShortcutFromFlag to queue
 * Shortcut entries in a list, then call setShortcuts to publish them through ShortcutManager on
 * API 25 and up. Each queued entry becomes a ShortcutInfo whose icon comes from a bitmap, a
 * drawable resource or, failing both, a generated image. For generated images one shared
 * ShortcutDrawable is given each shortcut's color and label in turn and drawn into a new bitmap,
 * so its color and text are state shared across all generated icons.
 */
package liang.lollipop.lpunch.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Build
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import liang.lollipop.lpunch.activity.QuickPunchActivity
import liang.lollipop.lpunch.data.FlagInfo
import kotlin.math.min

class ShortcutHelper(private val context: Context) {

    private val shortcutDrawable = ShortcutDrawable(context)
    private val shortcutList = ArrayList<Shortcut>()

    /**
     * The intent carries the same id, name and color as the shortcut, so QuickPunchActivity can
     * act on the flag without loading it again. Flags with the same id are queued twice as they
     * are, and the helper is returned for chaining.
     */
    fun addShortcutFromFlag(info: FlagInfo): ShortcutHelper {
        val shortcut = Shortcut(info.id)
        shortcut.shortLabel = info.name
        shortcut.longLabel = info.name
        shortcut.color = info.color
        val intent = Intent(QuickPunchActivity.ACTION)
        intent.putExtra(QuickPunchActivity.FLAG_ID, info.id)
        intent.putExtra(QuickPunchActivity.FLAG_NAME, info.name)
        intent.putExtra(QuickPunchActivity.FLAG_COLOR, info.color)
        shortcut.targetIntent = intent
        return addShortcut(shortcut)
    }

    private fun addShortcut(shortcut: Shortcut): ShortcutHelper {
        shortcutList.add(shortcut)
        return this
    }

    /**
     * This does nothing if the queue is empty or the API level is below 25. Otherwise it replaces
     * the app's whole dynamic shortcut set. The queue is not cleared, so calling it again
     * republishes the old entries along with any added since.
     */
    fun setShortcuts() {
        if (shortcutList.isEmpty()) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val manager = context.getSystemService(ShortcutManager::class.java)
            val list = ArrayList<ShortcutInfo>()
            // The system refuses more than its maximum, so only the first ones are published.
            shortcutList.take(manager.maxShortcutCountPerActivity).forEach {
                list.add(buildShortcut(it))
            }
            manager.dynamicShortcuts = list
        }
    }

    @RequiresApi(Build.VERSION_CODES.N_MR1)
    private fun buildShortcut(shortcut: Shortcut): ShortcutInfo {
        val builder = ShortcutInfo.Builder(context, shortcut.id)
        builder.setShortLabel(shortcut.shortLabel)
        builder.setLongLabel(shortcut.longLabel)
        // The icon is chosen in this order: a set bitmap, then a resource id other than 0 (0 means
        // unset), then a text icon drawn from the short label and color. addShortcutFromFlag sets
        // neither bitmap nor resource, so its shortcuts always get the text icon.
        builder.setIcon(
            shortcut.iconBitmap?.let {
                Icon.createWithBitmap(it)
            } ?: shortcut.iconId.takeIf {
                it != 0
            }?.let {
                Icon.createWithResource(context, it)
            } ?: createIconByText(shortcut.shortLabel, shortcut.color)
        )
        shortcut.targetIntent?.let {
            builder.setIntent(it)
        }
        return builder.build()
    }

    /**
     * The bitmap size comes from the drawable's bounds, which are fixed once in its init. On API
     * 26 and up the bitmap becomes an adaptive icon, which the launcher masks. That is why that
     * path uses a larger canvas with the drawing kept to a smaller central area.
     */
    private fun createIconByText(value: String, color: Int): Icon {
        val bounds = shortcutDrawable.bounds
        val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
        shortcutDrawable.color = color
        shortcutDrawable.infoValue = value
        val canvas = Canvas(bitmap)
        shortcutDrawable.draw(canvas)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Icon.createWithAdaptiveBitmap(bitmap)
        }
        return Icon.createWithBitmap(bitmap)
    }

    private class ShortcutDrawable(context: Context): Drawable() {

        /**
         * This is the square around the circle and letter, centered in the drawable's bounds.
         */
        private val infoBounds = Rect()

        private val paint = Paint()

        init {
            paint.isAntiAlias = true
            paint.isDither = true
            paint.textAlign = Paint.Align.CENTER
            val boundSize: Float
            val shownSize: Float
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boundSize = BOUND_SIZE_O
                shownSize = SHOWN_SIZE_O
            } else {
                boundSize = BOUND_SIZE
                shownSize = SHOWN_SIZE
            }
            val boundSizeInt = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                boundSize,
                context.resources.displayMetrics
            ).toInt()
            val shownSizeInt = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                shownSize,
                context.resources.displayMetrics
            ).toInt()
            setBounds(0, 0, boundSizeInt, boundSizeInt)
            // infoSize is used as a half-width. For example, on API 26 and up at density 1, the
            // bounds are 108, infoSize is (44*0.8333333) truncated to 36, and infoBounds runs
            // 18..90, which is 72px wide. Before API 26 the bounds are 48, infoSize is 19 and
            // infoBounds runs 5..43.
            val infoSize = (shownSizeInt * INFO_WEIGHT).toInt()
            val center = boundSizeInt / 2
            val start = center - infoSize
            val end = center + infoSize
            infoBounds.set(start, start, end, end)
            paint.strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                STROKE_WIDTH,
                context.resources.displayMetrics
            )
        }

        /**
         * createIconByText overwrites color and infoValue before every draw. fontColor keeps its
         * dark grey.
         */
        var color: Int = Color.BLACK
        var fontColor: Int = 0xFF333333L.toInt()
        var infoValue: String = ""

        override fun draw(canvas: Canvas) {
            canvas.drawColor(Color.WHITE)
            val minWide = min(infoBounds.width(), infoBounds.height()).toFloat()
            // The stroke is centered on the radius, so subtracting the full width keeps the ring
            // inside infoBounds. For example, with 72px and a 4px stroke, the radius is 34 and the
            // outer edge reaches 36.
            val radius = (minWide - paint.strokeWidth) * 0.5f
            val centerX = infoBounds.exactCenterX()
            val centerY = infoBounds.exactCenterY()
            paint.color = color
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(centerX, centerY, radius, paint)
            if (infoValue.isEmpty()) {
                return
            }
            // Only the first UTF-16 char is drawn. An empty label has already returned with just
            // the ring.
            val text = infoValue.substring(0, 1)
            // The font is 60% of the circle's width, for example 72*0.6 = 43.2px.
            paint.textSize = minWide * FONT_WEIGHT
            val fontMetrics = paint.fontMetrics
            // Baseline that centers the glyph vertically in the circle
            val baseLine = centerY - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2
            paint.color = fontColor
            paint.style = Paint.Style.FILL
            canvas.drawText(text, centerX, baseLine, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        override fun getOpacity(): Int {
            return PixelFormat.TRANSLUCENT
        }

        companion object {
            private const val FONT_WEIGHT = 0.6f
            private const val INFO_WEIGHT = 0.8333333f
            private const val STROKE_WIDTH = 4.0f

            private const val SHOWN_SIZE_O = 44.0f
            private const val SHOWN_SIZE = 24.0f
            private const val BOUND_SIZE_O = 108.0f
            private const val BOUND_SIZE = 48.0f
        }

    }

    /**
     * This is a mutable holder filled in before publishing. The color defaults to blue and iconId
     * to 0, which buildShortcut treats as no resource.
     */
    class Shortcut(val id: String) {
        @ColorInt
        var color: Int = Color.BLUE
        @DrawableRes
        var iconId = 0
        var iconBitmap: Bitmap? = null
        var shortLabel: String = ""
        var longLabel: String = ""
        var targetIntent: Intent? = null
    }

}
