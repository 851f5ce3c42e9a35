/*
 * Base activity that colors its toolbar, status bar and navigation bar from the skin held by the
 * application, which must implement SkinApplication. onCreate reads that skin and lays the content
 * under a transparent status bar. onStart compares the application skin's hashCode with the last
 * one it applied and calls updateSkin only when they differ. updateSkin stores the skin, recolors
 * the toolbar and system bars when their flags allow, then calls onSkinUpdate and every registered
 * SkinUpdateCallback. After withAppBarStates binds an AppBarLayout, app bar state changes hide or
 * show the system UI and keep the light status bar flag.
 */
package liang.lollipop.skin

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout

/**
 * 可以自动换肤的Activity
 */
abstract class SkinActivity : AppCompatActivity(),
        AppBarStateChangeListener.OnAppBarStateChangeListener {

    // 用户换肤的工具
    protected lateinit var skin: SkinInfo; private set

    // 是否是亮色的状态栏，当为亮色状态栏时，状态栏的图标是暗色的，反之是亮色的
    private var isLightStatusBar = false

    // 最后更新的一次皮肤的Hash码
    private var lastSkinCode: Int = 0

    // 当前绑定的工具栏
    private var toolbar: Toolbar? = null

    // 是否要对应用Toolbar换肤
    protected var isSkinToolbar = true

    // 是否要对应用系统状态栏和虚拟按钮栏换肤
    protected var isSkinSystemUI = true

    /**
     * 自动隐藏系统UI
     * 当为true时，在AppBar的状态变化时自动隐藏和显示系统UI
     */
    protected var autoHintSystemUI = true

    /**
     * Listeners run at the end of each updateSkin, in the order they were added; adding the same
     * one twice makes it run twice.
     */
    private val skinUpdateCallbackList = ArrayList<SkinUpdateCallback>()

    // Lays the content out under the status bar; hideSystemUI and showSystemUI keep these flags.
    private val LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run first, because reading the lateinit skin before it throws. It throws
        // SkinException when the Application is not a SkinApplication.
        skin = getApplicationSkin()

        // 开启沉浸式状态栏，若系统版本不允许开启是会自动忽略的
        // The layout flags draw the content under the status bar; a translucent status bar would
        // ignore statusBarColor.
        window.decorView.systemUiVisibility = LAYOUT_FLAGS
        // The window must draw the system bar backgrounds itself, or the statusBarColor set next
        // and by onSystemUISkinChange has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * 当绑定AppBar的状态变化监听
     */
    protected fun withAppBarStates(appBarLayout: AppBarLayout) {
        // Binding turns automatic hiding back on, even if a subclass switched it off earlier.
        autoHintSystemUI = true
        appBarLayout.addOnOffsetChangedListener(AppBarStateChangeListener(this))
    }

    /**
     * IDLE and COLLAPSED hide the system UI and EXPANDED shows it. The matching subclass hook runs
     * afterwards whatever autoHintSystemUI is. Other state values do nothing.
     */
    override fun onAppBarStateChangeed(appBarLayout: AppBarLayout, state: Int) {
        if (state == AppBarStateChangeListener.IDLE) {
            if (autoHintSystemUI) {
                hideSystemUI()
            }
            onAppBarIdle()
        } else if (state == AppBarStateChangeListener.EXPANDED) {
            if (autoHintSystemUI) {
                showSystemUI()
            }
            onAppBarExpanded()
        } else if (state == AppBarStateChangeListener.COLLAPSED) {
            if (autoHintSystemUI) {
                hideSystemUI()
            }
            onAppBarCollapsed()
        }
    }

    /**
     * 当AppBar折叠完全状态
     */
    open fun onAppBarCollapsed() {
    }

    /**
     * 当AppBar展开完全状态
     */
    open fun onAppBarExpanded() {
    }

    /**
     * 当AppBar展开临近某种状态
     */
    open fun onAppBarIdle() {
    }

    /**
     * 隐藏系统UI
     */
    protected fun hideSystemUI() {
        // Assigning replaces every earlier visibility flag, so the light status bar flag is added
        // back below from isLightStatusBar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or LAYOUT_FLAGS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLightStatusBar) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * 显示系统UI
     */
    protected fun showSystemUI() {
        // This clears all other flags, including the light status bar flag restored below.
        window.decorView.systemUiVisibility = LAYOUT_FLAGS
        // Below API M there is no light status bar flag, so only the layout flags remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLightStatusBar) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * 改变当前的状态栏颜色
     * 注意：此处的修改只在请求刷新页面时候会被恢复
     */
    protected var statusBarColor: Int
        get() = window.statusBarColor
        set(value) {
            window.statusBarColor = value
        }

    /**
     * Writes go straight to the window, and the next skin update with isSkinSystemUI set
     * overwrites them.
     */
    protected var navigationBarColor: Int
        get() = window.navigationBarColor
        set(value) {
            window.navigationBarColor = value
        }

    /**
     * 设置亮色的状态栏
     */
    protected fun lightStatusBar(value: Boolean = true) {
        // Remembered so hideSystemUI and showSystemUI can restore the flag after they overwrite
        // the visibility.
        isLightStatusBar = value
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the light status bar bit is set or cleared, and all other visibility flags stay
            // as they are.
            window.decorView.systemUiVisibility = if (value) {
                window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility and
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * SkinHelper calls this as well as onStart. The skin is stored first so the hooks and
     * callbacks can also read it through this.skin. The toolbar is skipped until one is passed to
     * setSupportActionBar.
     */
    fun updateSkin(skin: SkinInfo) {
        this.skin = skin
        if (isSkinToolbar && toolbar != null) {
            onToolBarSkinChange(skin)
        }
        if (isSkinSystemUI) {
            onSystemUISkinChange(skin)
        }
        onSkinUpdate(skin)
        for (item in skinUpdateCallbackList) {
            item.onSkinUpdate(skin)
        }
    }

    /**
     * 当自动换肤的时候，将会调用此函数
     */
    open fun onSkinUpdate(skin: SkinInfo) {
    }

    override fun onStart() {
        super.onStart()
        val appSkin = getApplicationSkin()
        // Comparing hash codes means a change to any color field or map since the last applied
        // skin triggers a full update, while an unchanged skin skips it.
        if (lastSkinCode != appSkin.hashCode()) {
            updateSkin(appSkin)
            // Recorded only after the update, so the next onStart compares against the skin just
            // applied.
            lastSkinCode = appSkin.hashCode()
        }
    }

    /**
     * 当Toolbar换肤的时候，将会调用此函数
     */
    open fun onToolBarSkinChange(skin: SkinInfo) {
        // Inside an AppBarLayout the whole app bar takes colorPrimary, not just the toolbar.
        val parent = toolbar?.parent
        if (parent != null && parent is AppBarLayout) {
            parent.setBackgroundColor(skin.colorPrimary)
        } else {
            toolbar?.setBackgroundColor(skin.colorPrimary)
        }
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        // Kept so updateSkin can recolor it; passing null turns toolbar recoloring off.
        this.toolbar = toolbar
    }

    /**
     * 当系统状态栏和导航栏换肤的时候，将会调用此函数
     */
    open fun onSystemUISkinChange(skin: SkinInfo) {
        // Both system bars use the dark primary color.
        statusBarColor = skin.colorPrimaryDark
        navigationBarColor = skin.colorPrimaryDark
    }

    fun addSkinUpdateCallback(skinUpdateCallback: SkinUpdateCallback) {
        skinUpdateCallbackList.add(skinUpdateCallback)
    }

    fun removeSkinUpdateCallback(skinUpdateCallback: SkinUpdateCallback) {
        // Removes only the first matching entry if the callback was added more than once.
        skinUpdateCallbackList.remove(skinUpdateCallback)
    }

    private fun getApplicationSkin(): SkinInfo {
        val application = application
        // This runs from both onCreate and onStart, so the Application must implement
        // SkinApplication before any SkinActivity starts.
        if (application !is SkinApplication) {
            throw SkinException("skin not found for SkinApplication")
        } else {
            return application.appSkin
        }
    }

}
