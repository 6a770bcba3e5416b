package com.jalberix.wiatag.data.analytics

import com.jalberix.wiatag.utils.WiaTagLogger
import javax.inject.Inject

/**
 * No analytics service is reachable, so each event goes to the log.
 */
class Analytics @Inject constructor(private val wiaTagLogger: WiaTagLogger) {
    fun postEvent(category: String, action: String, label: String) {
        wiaTagLogger.log("event: category=$category action=$action label=$label")
    }
}
