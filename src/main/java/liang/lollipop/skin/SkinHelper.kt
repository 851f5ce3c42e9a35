/*
 * Holds one shared skin for the app and pushes it to SkinActivity instances through activity
 * lifecycle callbacks once onCreate(application) registers it. Each SkinActivity gets the current
 * skin as soon as it is created. onSkinChange copies the skin into a backup and lets the
 * SkinProvider refresh that backup. On complete, the backup is copied into appSkin and only
 * activities between started and stopped are updated.
 */
package liang.lollipop.skin

import android.app.Activity
import android.app.Application
import android.os.Bundle

class SkinHelper<T : SkinInfo>(private val skinProvider: SkinProvider<T>)
    : Application.ActivityLifecycleCallbacks {

    /**
     * The object is never replaced; new values are copied into it, so anyone holding it sees them.
     */
    var appSkin: SkinInfo = skinProvider.create()
        private set

    /**
     * Working copy handed to the provider, so appSkin stays unchanged until the refresh completes.
     */
    private var backupSkin: SkinInfo = skinProvider.create()

    private val activates = ArrayList<Activity>()

    /**
     * Holds activities that have started but not yet stopped, and only these get
     * requestUpdateSkin.
     */
    private val activeActivates = ArrayList<Activity>()

    override fun onActivityPaused(activity: Activity?) {
        // ignored
    }

    override fun onActivityResumed(activity: Activity?) {
        // ignored
    }

    override fun onActivityStarted(activity: Activity?) {
        if (activity != null) {
            activeActivates.add(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity?) {
        if (activity != null) {
            activates.remove(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        // ignored
    }

    override fun onActivityStopped(activity: Activity?) {
        if (activity != null) {
            activeActivates.remove(activity)
        }
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        if (activity != null) {
            activates.add(activity)
        }
        if (activity is SkinActivity) {
            activity.updateSkin(appSkin)
        }
    }

    private fun requestUpdateSkin() {
        for (item in activeActivates) {
            if (item is SkinActivity) {
                item.updateSkin(appSkin)
            }
        }
    }

    private val onCompleteCallback = object : CompleteCallback {
        override fun complete() {
            appSkin.copy(backupSkin)
            requestUpdateSkin()
        }

    }

    /**
     * 请求换肤
     */
    fun onSkinChange() {
        backupSkin.copy(appSkin)
        // The change is applied only when the provider calls complete, which may happen later.
        skinProvider.refresh(backupSkin, onCompleteCallback)
    }

    fun onCreate(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * 自动换肤的支撑类
     */
    interface SkinProvider<T : SkinInfo> {

        /**
         * 创建一个皮肤
         */
        fun create(): T

        /**
         * 刷新皮肤
         */
        fun refresh(skin: SkinInfo, completeCallback: CompleteCallback)

    }

    /**
     * 当换肤完成时后的回调
     */
    interface CompleteCallback {
        fun complete()
    }

}
