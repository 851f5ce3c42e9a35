@file:Suppress("DEPRECATION")

package liang.lollipop.lpunch.utils

import android.content.Context
import android.preference.PreferenceManager

/**
 * Writes a Boolean or Int part into the default shared preferences, the store the SettingsKt
 * getters read.
 */
fun Context.putPreferences(part: Part<*>) {
    val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
    when (val value = part.value) {
        is Boolean -> editor.putBoolean(part.name, value)
        is Int -> editor.putInt(part.name, value)
    }
    editor.apply()
}
