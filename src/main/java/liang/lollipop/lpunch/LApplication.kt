/*
 * Holds one SkinHelper for PunchSkin and serves as its provider, handing out new PunchSkin objects
 * and exposing the helper's appSkin. On start it seeds that skin's colours from a string built
 * from today's month and day; refresh requests finish at once, and skin changes go back to the
 * helper.
 */
package liang.lollipop.lpunch

import android.app.Application

import java.util.Calendar

import liang.lollipop.lpunch.data.PunchSkin
import liang.lollipop.lpunch.utils.StringToColorUtil
import liang.lollipop.lpunch.utils.format
import liang.lollipop.skin.SkinApplication
import liang.lollipop.skin.SkinHelper
import liang.lollipop.skin.SkinInfo

class LApplication : Application() , SkinApplication, SkinHelper.SkinProvider<PunchSkin> {

    private val skinHelper = SkinHelper<PunchSkin>(this)


    override val appSkin: SkinInfo
        get() = skinHelper.appSkin

    override fun onCreate() {
        super.onCreate()
        skinHelper.onCreate(this)
        skinHelper.appSkin.parseColor(StringToColorUtil.format(getDateDetails()))
    }

    private fun getDateDetails(): String {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so March reads 2 and becomes 3; each number goes through
        // format() before being joined with a dash.
        val month = (calendar.get(Calendar.MONTH) + 1).format()
        val day = (calendar.get(Calendar.DAY_OF_MONTH)).format()
        return "$month-$day"
    }

    override fun create(): PunchSkin {
        return PunchSkin()
    }

    /**
     * Calls complete() at once and leaves the skin untouched, so the helper never waits on this
     * provider.
     */
    override fun refresh(skin: SkinInfo, completeCallback: SkinHelper.CompleteCallback) {
        completeCallback.complete()
    }

    override fun onSkinChange() {
        skinHelper.onSkinChange()
    }

}
