/*
 * Base screen layered on SkinActivity. Each setContentView overload finds the layout root, names
 * it for transitions, creates a HeadSnackbar and listens for window insets. Each inset pass sets
 * the toolbar's top margin and calls onStatusBarHeightChange and onWindowInsetsChange, and feeds
 * the snackbar. Skin updates reach the bound background, snackbar and loading bar, and onStart and
 * onStop start and stop the background.
 */
package liang.lollipop.lpunch.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

import liang.lollipop.lpunch.data.PunchSkin
import liang.lollipop.lpunch.utils.HeadSnackbar
import liang.lollipop.lpunch.utils.TintUtil
import liang.lollipop.lpunch.view.BackgroundView
import liang.lollipop.lpunch.view.ContentLoadingProgressBar
import liang.lollipop.skin.SkinActivity
import liang.lollipop.skin.SkinInfo

open class BaseActivity: SkinActivity() {

    /**
     * Set after each setContentView to the first child of android.R.id.content, or to content
     * itself when it has no children.
     */
    protected var rootView: View? = null
    /**
     * Read in onStart, so a subclass may change it in onCreate and the up arrow still follows it.
     */
    protected var isShowBack = true
    protected val TRANSITION_NAME = "ROOT_VIEW"
    private var toolbar: Toolbar? = null
    /**
     * Kept so onStart can tint the navigation icon again, since the icon may not exist at the
     * first call.
     */
    private var backBtnColor = Color.WHITE
    private var contentLoadingProgressBar: ContentLoadingProgressBar? = null
    /**
     * Counts open onLoading(true) calls; the bar hides only when it falls below 1.
     */
    private var loadingIndex = 0

    private var backgroundView: BackgroundView? = null

    private val TAG = "BaseActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isSkinToolbar = false
    }

    protected fun bindBackgroundView(view: BackgroundView) {
        this.backgroundView = view
        // The listener receives an ARGB colour and turns it into the navigation bar colour.
        view.addColorChangeListener{
            // 将颜色的透明度增加0.25(64),作为内嵌栏的颜色
            val alpha = 64
            // Adds 64 to the alpha, up to 0xFF, and keeps the RGB bits, e.g. 0x80336699 becomes
            // 0xC0336699, so the navigation bar is more opaque than the background.
            val color = minOf(it.ushr(24) + alpha, 0xFF) shl 24 or (it and 0x00FFFFFF)
            // 设置内嵌栏颜色
            navigationBarColor = color
        }
    }

    protected fun bindLoadingView(view: ContentLoadingProgressBar) {
        this.contentLoadingProgressBar = view
    }

    /**
     * With no toolbar or no navigation icon, only the colour is stored, and the next onStart
     * applies it.
     */
    protected fun changeBackBtnColor(color: Int) {
        this.backBtnColor = color
        val icon = toolbar?.navigationIcon
        if (icon != null) {
            TintUtil.tintDrawable(icon)
                    .setColor(color).tint()
        }
    }

    override fun onStart() {
        super.onStart()
        supportActionBar?.setDisplayHomeAsUpEnabled(isShowBack)
        changeBackBtnColor(backBtnColor)
        // Paired with stop() in onStop, so the background runs only while the activity is started.
        backgroundView?.start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(layoutResID)
        // Each overload runs findRootView again, so new content gets the inset listener and a new
        // HeadSnackbar.
        findRootView()
    }

    override fun setContentView(view: View) {
        super.setContentView(view)
        findRootView()
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        super.setContentView(view, params)
        findRootView()
    }

    /**
     * Assigned only in findRootView, so headToast must not run before setContentView; onSkinUpdate
     * checks isInitialized for the same reason.
     */
    private lateinit var headSnackbar: HeadSnackbar

    private fun findRootView() {
        val content = findViewById<ViewGroup>(android.R.id.content)
        rootView = if (content.childCount > 0) {
            content.getChildAt(0)
        } else {
            content
        }
        // transitionName exists only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //为Activity根视图View设置Name
            rootView!!.transitionName = TRANSITION_NAME
        }
        headSnackbar = HeadSnackbar.forActivity(this)

        rootView?.let {
            /**
             * 用于分发窗口内嵌数据
             */
            it.fitsSystemWindows = true
            /**
             * 用于接收窗口内嵌数据信息
             */
            it.setOnApplyWindowInsetsListener { _, insets ->
                /**
                 * 重点关注顶部内嵌带，这个边高，一般就是状态条的高度。
                 */
                whenDisplayCutout(insets.systemWindowInsetTop)
                // 根据内嵌带修改内边距
                onWindowInsetsChange(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                )
                // The snackbar gets the top, left and right insets, but not the bottom one.
                headSnackbar.onStatusBarSizeChange(insets.systemWindowInsetTop)
                headSnackbar.onWindowInsetsChange(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetRight)
                // 消耗稳定内嵌带
                insets.consumeStableInsets()
            }
        }
    }

    /**
     * 根据状态栏高度设置ToolBar的外边距
     */
    private fun whenDisplayCutout(statusBarHeight: Int) {
        Log.d(TAG, "statusBarHeight: $statusBarHeight")

        // Null until setSupportActionBar stores a toolbar; then only the hook below runs.
        val layoutParam = toolbar?.layoutParams

        if (layoutParam != null) {
            /**
             * 设置ToolBar的外边距
             */
            when (layoutParam) {
                is CoordinatorLayout.LayoutParams -> {
                    // Only these five parent types get a top margin, and any other parent leaves
                    // the toolbar as it was. Assigning layoutParams again makes the view lay out
                    // with the new margin.
                    layoutParam.topMargin = statusBarHeight
                    toolbar?.layoutParams = layoutParam
                }
                is CollapsingToolbarLayout.LayoutParams -> {
                    layoutParam.topMargin = statusBarHeight
                    toolbar?.layoutParams = layoutParam
                }
                is AppBarLayout.LayoutParams -> {
                    layoutParam.topMargin = statusBarHeight
                    toolbar?.layoutParams = layoutParam
                }
                is FrameLayout.LayoutParams -> {
                    layoutParam.topMargin = statusBarHeight
                    toolbar?.layoutParams = layoutParam
                }
                is LinearLayout.LayoutParams -> {
                    layoutParam.topMargin = statusBarHeight
                    toolbar?.layoutParams = layoutParam
                }
            }
        }
        // Runs on every inset pass, even with no toolbar; AboutActivity uses it to move a
        // guideline.
        onStatusBarHeightChange(statusBarHeight)
    }

    open fun onStatusBarHeightChange(height: Int) {

    }

    open fun onWindowInsetsChange(left: Int, top: Int, right: Int, bottom: Int) {
        // 默认不处理
    }

    override fun onStop() {
        super.onStop()
        backgroundView?.stop()
    }

    override fun onSkinUpdate(skin: SkinInfo) {
        super.onSkinUpdate(skin)
        // Only a PunchSkin reaches the background view, while the snackbar and loading bar take
        // the base SkinInfo colours from any skin.
        if (skin is PunchSkin) {
            backgroundView?.updateSkin(skin)
        }
        if (this::headSnackbar.isInitialized) {
            headSnackbar.onSkinChange(skin.colorPrimary)
        }
        contentLoadingProgressBar?.putColor(skin.colorAccent, skin.colorPrimaryLight)
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        // Stored so inset passes and changeBackBtnColor can reach it; passing null clears it.
        this.toolbar = toolbar
    }

    protected fun onLoading(value: Boolean) {
        if (value) {
            // Loads nest: two true calls and one false call leave the count at 1, so the bar stays
            // shown.
            loadingIndex ++
            contentLoadingProgressBar?.show()
        } else {
            loadingIndex --
            if (loadingIndex < 1) {
                contentLoadingProgressBar?.hide()
            }
        }
    }

    protected fun isLoading(): Boolean {
        return loadingIndex > 0
    }

    protected fun closeLoading() {
        // Clears any number of open loads at once, unlike onLoading(false).
        loadingIndex = 0
        contentLoadingProgressBar?.hide()
    }


    protected fun headToast(charSequence: CharSequence) {
        headSnackbar.show(charSequence)
    }
}
