/*
 * Serializable description of one widget: its type plus an optional emergency number,
 * statusTriggerOnce flag and a mutable status name that sendStatus sends.
 */
package com.jalberix.wiatag.presentation.screens.main

import java.io.Serializable

data class WidgetModel(
    val widgetType: WidgetType,
    val emergencyNumber: String? = null,
    val statusTriggerOnce: Boolean? = null,
    var selectedStatusName: String? = null,
) : Serializable {
    companion object {
        enum class WidgetType { SEND_IMAGE, SEND_QR, SEND_PHOTO, SEND_SOS, SEND_POSITION, STATUS, CHAT, BEACON, UNDEFINED }
    }
}
