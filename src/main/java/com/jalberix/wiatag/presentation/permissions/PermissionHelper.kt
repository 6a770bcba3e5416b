package com.jalberix.wiatag.presentation.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

enum class PermissionState { FIRST_TIME_PERMISSION, CAN_ASK_PERMISSION, PERMISSION_DENIED, PERMISSION_GRANTED }

/**
 * The "asked" mark of each permission is kept in the main preferences under the permission's name.
 */
object PermissionHelper {

    private fun preferences(activity: Activity) = activity.getSharedPreferences("main_preferences", Context.MODE_PRIVATE)

    fun isPermissionGranted(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    fun setFirstTimeAskingPermission(activity: Activity, permission: String) {
        preferences(activity).edit().putBoolean(permission, true).apply()
    }

    /**
     * Granted; never asked; asked and the system may ask again (it shows a rationale); otherwise
     * refused for good, when only the app's settings can grant it.
     */
    fun getPermissionState(activity: Activity, permission: String): PermissionState = when {
        isPermissionGranted(activity, permission) -> PermissionState.PERMISSION_GRANTED
        !preferences(activity).getBoolean(permission, false) -> PermissionState.FIRST_TIME_PERMISSION
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> PermissionState.CAN_ASK_PERMISSION
        else -> PermissionState.PERMISSION_DENIED
    }

    /**
     * True when the permission was refused for good, so the user has to be sent to the settings.
     */
    fun isNeedToAskForPermission(activity: Activity, permission: String): Boolean =
        getPermissionState(activity, permission) == PermissionState.PERMISSION_DENIED
}
