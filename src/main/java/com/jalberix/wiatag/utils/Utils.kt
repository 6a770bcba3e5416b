/*
 * Free-standing Android helpers with no shared state, plus a Hilt singleton logger that writes
 * every message as an info line under one tag.
 */
package com.jalberix.wiatag.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import javax.inject.Inject
import javax.inject.Singleton

fun getColorFromResource(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

/**
 * JvmName avoids a JVM signature clash: both functions would otherwise compile to a static
 * getColorFromResource(Context, int).
 */
@JvmName("getColorFromContext")
fun Context.getColorFromResource(@ColorRes colorRes: Int): Int = getColorFromResource(this, colorRes)

/**
 * getRunningServices is deprecated and on newer Android returns only the caller's own services,
 * which is enough to find this app's service.
 */
@Suppress("DEPRECATION")
fun Context.isServiceRunning(serviceClass: Class<*>): Boolean =
    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(Int.MAX_VALUE)
        .any { it.service.className == serviceClass.name }

/**
 * Opens this app's details screen in the system settings, where its permissions can be changed.
 */
fun openAppSetting(activity: Activity) {
    activity.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
    )
}

@Singleton
class WiaTagLogger @Inject constructor() {
    fun log(message: String) {
        Log.i("WiaTag", message)
    }
}
