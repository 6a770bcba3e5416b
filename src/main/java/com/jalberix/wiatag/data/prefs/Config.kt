/*
 * These classes are the shape of the config JSON that Preferences stores with Gson. Nullable
 * fields let missing parts of the JSON read back as null.
 */
package com.jalberix.wiatag.data.prefs

data class Config(val widgetsList: WidgetsList? = null, val operationMode: OperationMode? = null)

data class WidgetsList(val widgets: Widgets? = null)

data class Widgets(val ble: Ble? = null)

data class Ble(val isVisible: Boolean? = null, val isEnabled: Boolean? = null)

/**
 * mode: 0 standard, 1 lite, 2 custom.
 */
data class OperationMode(val mode: Int? = null, val custom: Custom? = null)

/**
 * Both timeouts are in seconds.
 */
data class Custom(val dataCollectionTimeout: Long? = null, val dataSendingTimeout: Long? = null, val filtration: Filtration? = null)

/**
 * Each flag switches one fix filter on. Because every parameter has a default, an absent flag
 * reads as false.
 */
data class Filtration(
    val maxAccuracyEnable: Boolean = false,
    val minTimeEnable: Boolean = false,
    val minDistanceEnable: Boolean = false,
    val changeInSpeedEnable: Boolean = false,
    val changeInCourseEnable: Boolean = false,
)

/**
 * The tracking server's address.
 */
data class Creds(val host: String, val port: Int)
