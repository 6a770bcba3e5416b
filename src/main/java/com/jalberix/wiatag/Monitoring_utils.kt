/*
 * Decides whether the app may track location and whether onboarding is complete. It does this by
 * combining runtime permission checks, Android version gates and boolean flags read from the
 * private preferences file "main_preferences". isOnboardingFinished builds on the
 * single-permission checks below and on getAutoStartupIntent, which yields a vendor auto-start
 * screen only when the package manager can resolve it. getGpsStatus and isOnline read the location
 * and connectivity system services directly and keep no state between calls.
 */
package com.jalberix.wiatag

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat

fun Context.isAccessFineLocation(): Boolean {
    // Runtime permissions start at API 23 (M); below it permissions are granted at install time,
    // so the check counts as passed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true
    }
    return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

fun isOnboardingSkipped(context: Context): Boolean {
    return context.getSharedPreferences("main_preferences", Context.MODE_PRIVATE)
            .getBoolean("key_onboarding_skip_clicked", false)
}

fun isMinimumOnboardingFinished(context: Context): Boolean {
    // The flag defaults to true, so the user setting counts as enabled until something stores
    // false under this key.
    val isLocationSettingEnabled = context.getSharedPreferences("main_preferences", Context.MODE_PRIVATE)
            .getBoolean("key_location_setting_enabled", true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From Q (API 29) background location and activity recognition are separate runtime
        // permissions, so both must also be granted.
        return isLocationSettingEnabled && context.isAccessFineLocation() && context.isAccessBackgroundLocation()
                && context.isActivityRecognitionGranted()
    }
    // Below M this is always true; for example, on API 26 with the flag true and fine location
    // granted it is also true, but a stored false makes it false.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isLocationSettingEnabled && context.isAccessFineLocation()
}

fun haveStoragePermission(context: Context): Boolean {
    // API 33 (TIRAMISU) replaced READ_EXTERNAL_STORAGE with per-media permissions, so reading
    // images is checked there instead.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
}

fun Context.isOnboardingFinished(): Boolean {
    val sharedPreferences: SharedPreferences = getSharedPreferences("main_preferences", Context.MODE_PRIVATE)
    val isLocationSettingEnabled = sharedPreferences.getBoolean("key_location_setting_enabled", true)
    // Both "done clicked" flags default to false, so those steps count as unfinished until the
    // user confirms them.
    val isChinaDoneClicked = sharedPreferences.getBoolean("key_is_china_done_clicked", false)
    val isWhiteListDoneClicked = sharedPreferences.getBoolean("key_white_list_done_clicked", false)
    // Four vendors are matched by manufacturer and the fifth by brand; only these make the
    // auto-start confirmation flag matter.
    val isAutoStartVendor = "xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
            || "oppo".equals(Build.MANUFACTURER, ignoreCase = true)
            || "vivo".equals(Build.MANUFACTURER, ignoreCase = true)
    || "Letv".equals(Build.MANUFACTURER, ignoreCase = true)
            || "Honor".equals(Build.BRAND, ignoreCase = true)
    // The auto start step only counts on vendors that actually offer an auto start screen
    val isAutoStartDone = if (!isAutoStartVendor || getAutoStartupIntent() == null) true else isChinaDoneClicked
    // The whitelist confirmation is required on every vendor, unlike the auto-start confirmation.
    val isBaseFinished = isLocationSettingEnabled && isAccessFineLocation() && isWhiteListDoneClicked && isAutoStartDone

    // Worked case: on API 33 with every permission granted, both flags set and an unlisted vendor,
    // all checks pass; revoking notifications alone makes it false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return isBaseFinished && isAccessBackgroundLocation() && isActivityRecognitionGranted()
                && isPostNotificationGranted()
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        return isBaseFinished && isAccessBackgroundLocation() && isActivityRecognitionGranted()
    }
    // Below M onboarding counts as finished whatever the stored flags say.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) isBaseFinished else true
}

fun Context.getAutoStartupIntent(): Intent? {
    try {
        val intent = Intent()
        val manufacturer = Build.MANUFACTURER
        // Manufacturer names are tested before brands and the first match sets the target; an
        // unmatched device leaves the intent with no target set.
        when {
            "xiaomi".equals(manufacturer, ignoreCase = true) -> intent.component = ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
            "oppo".equals(manufacturer, ignoreCase = true) -> intent.component = ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            )
            "vivo".equals(manufacturer, ignoreCase = true) -> intent.component = ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            )
            "Letv".equals(manufacturer, ignoreCase = true) -> intent.component = ComponentName(
                    "com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity"
            )
            "Honor".equals(Build.BRAND, ignoreCase = true) -> intent.setClassName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
            "Huawei".equals(Build.BRAND, ignoreCase = true) -> intent.setClassName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        }
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
        // startActivity needs; a null or empty result, or any exception, ends in null, so the
        // auto-start step is skipped where no such screen exists.
        val list = packageManager?.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (!list.isNullOrEmpty()) {
            return intent
        }
    } catch (e: Exception) {
    }
    return null
}

fun isLocationSettingEnabled(context: Context): Boolean {
    return context.getSharedPreferences("main_preferences", Context.MODE_PRIVATE)
            .getBoolean("key_location_setting_enabled", true)
}

fun Context.isAccessBackgroundLocation(): Boolean {
    // No version gate here: ACCESS_BACKGROUND_LOCATION exists from API 29, and the callers in this
    // file only reach this check on Q and above.
    return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.isActivityRecognitionGranted(): Boolean {
    return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACTIVITY_RECOGNITION
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.isPostNotificationGranted(): Boolean {
    // POST_NOTIFICATIONS is a runtime permission from API 33; isOnboardingFinished only checks it
    // on TIRAMISU and above.
    return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.isBluetoothGranted(): Boolean {
    return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.BLUETOOTH_SCAN
    ) == PackageManager.PERMISSION_GRANTED
}

fun isScheduleAlarmGranted(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.SCHEDULE_EXACT_ALARM
    ) == PackageManager.PERMISSION_GRANTED
}

fun isAccessQr(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true
    }
    return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
}

// Bit mask: 1 - GPS provider enabled, 2 - network provider enabled
fun getGpsStatus(context: Context): Int {
    // Bit 1 is GPS and bit 2 is the network provider; for example GPS on and network off gives 1,
    // and both on gives 3.
    var res = 0
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        res += 1
    }
    if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        res += 2
    }
    return res
}

/**
 * Only Wi-Fi or cellular transport counts as online, so any other transport returns false; func
 * runs only when no connectivity manager or no active network is found, not when a network exists
 * with another transport.
 */
fun isOnline(context: Context, func: () -> Unit = {}): Boolean {
    try {
        val connectivityManager: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager != null) {
            // activeNetwork was added in API 23, so older releases fall back to the deprecated
            // activeNetworkInfo and its type constants.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val networkInfo = connectivityManager.activeNetworkInfo

                if (networkInfo != null) {
                    return networkInfo.isConnected && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)
                }
            } else {
                val network = connectivityManager.activeNetwork

                if (network != null) {
                    val nc = connectivityManager.getNetworkCapabilities(network)

                    return nc!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                }
            }
        }
        func()
        return false
    } catch (e: NullPointerException) {
        e.printStackTrace()
    }
    return false
}
