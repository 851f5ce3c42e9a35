/*
 * Drives an AppBarLayout inside a CoordinatorLayout through nested touch scrolls and records each
 * state that AppBarStateChangeListener reports. The bar's only child is 300 px tall with the
 * scroll flag, so the bar can collapse by 300 px. The test expects each state change to be
 * reported once, with no repeats while the state stays the same.
 */
package liang.lollipop.skin

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.appcompat.view.ContextThemeWrapper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.appbar.AppBarLayout
import liang.lollipop.lpunch.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppBarStateChangeListenerTest {

    @Test
    fun reportsEachStateChangeOnceAsTheBarScrolls() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val parent = CoordinatorLayout(context)
        val bar = AppBarLayout(context)
        bar.addView(View(context), AppBarLayout.LayoutParams(MATCH_PARENT, 300).apply {
            scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
        })
        parent.addView(bar, CoordinatorLayout.LayoutParams(MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT))
        val states = ArrayList<Int>()
        bar.addOnOffsetChangedListener(AppBarStateChangeListener(object :
                AppBarStateChangeListener.OnAppBarStateChangeListener {
            override fun onAppBarStateChangeed(appBarLayout: AppBarLayout, state: Int) {
                states += state
            }
        }))
        // Measuring and laying out the parent gives the bar its height, which sets
        // totalScrollRange to the child's 300 px.
        parent.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY))
        parent.layout(0, 0, 400, 900)
        assertEquals(300, bar.totalScrollRange)
        val behavior = (bar.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
        // Each step hands dy to the behaviour first as a pre-scroll and then as an unconsumed
        // scroll, the way a scrolling child passes on its motion. Positive dy collapses the bar
        // and negative dy expands it.
        val scroll = { dy: Int ->
            behavior.onNestedPreScroll(parent, bar, parent, 0, dy, IntArray(2), ViewCompat.TYPE_TOUCH)
            behavior.onNestedScroll(parent, bar, parent, 0, 0, 0, dy, ViewCompat.TYPE_TOUCH, IntArray(2))
        }
        // The offsets reached are -100, -200, -300, -300 (the extra 50 is clamped), -180, -120, 0
        // (the -500 is clamped) and 0. The second idle step, the clamped collapsed step and the
        // final expanded step must therefore report nothing new.
        for (dy in listOf(100, 100, 100, 50, -120, -60, -500, -10)) scroll(dy)
        val (idle, expanded, collapsed) = Triple(AppBarStateChangeListener.IDLE,
                AppBarStateChangeListener.EXPANDED, AppBarStateChangeListener.COLLAPSED)
        // The recorded list opens with expanded, and only the transitions between states follow
        // it.
        assertEquals(listOf(expanded, idle, collapsed, idle, expanded), states)
    }
}
