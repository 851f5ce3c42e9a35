/*
 * Context extensions that read and write the pure, zen and feature-version flags in the default
 * shared preferences, with each write passed to putPreferences as a Part.
 */
@file:JvmName("SettingsKt")

package liang.lollipop.lpunch.utils

import android.content.Context
import android.preference.PreferenceManager

fun Context.setPure(value: Boolean) {
    putPreferences(Part(Settings.PURE, value))
}

/**
 * Both pure and zen read as true when never set.
 */
fun Context.isPure(): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Settings.PURE, true)
}

fun Context.setZen(value: Boolean) {
    putPreferences(Part(Settings.ZEN, value))
}

fun Context.isZen(): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Settings.ZEN, true)
}

fun Context.setLastFeatureVersion(value: Int) {
    putPreferences(Part(Settings.FEATURE_VERSION, value))
}

/**
 * Returns 0 when no feature version was ever stored.
 */
fun Context.getLastFeatureVersion(): Int {
    return PreferenceManager.getDefaultSharedPreferences(this).getInt(Settings.FEATURE_VERSION, 0)
}
