/*
 * Runs as a foreground service that, from onCreate until onDestroy, asks the GPS provider for
 * locations at an interval taken from the stored operation mode, and sends each location it
 * receives as a POSITION message on a new thread. The interval is read only in onCreate, which is
 * why reStart stops and starts the service after a mode change. The companion's start, stop and
 * reStart are how it is started and stopped.
 */
package com.jalberix.wiatag.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.jalberix.wiatag.NotificationsHelper
import com.jalberix.wiatag.data.network.TrackingClient
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.utils.WiaTagLogger
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * Foreground service that collects fixes at the tracking mode's interval and sends each one to
 * the tracking server as a position.
 */
@AndroidEntryPoint(Service::class)
class LocationTrackingService : Hilt_LocationTrackingService(), LocationListener {

    @Inject
    lateinit var notificationsHelper: NotificationsHelper

    @Inject
    lateinit var preferences: Preferences

    @Inject
    lateinit var trackingClient: TrackingClient

    @Inject
    lateinit var wiaTagLogger: WiaTagLogger

    /**
     * A getter, so the system service is looked up on each use rather than at construction, before
     * the service has a context.
     */
    private val locationManager get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService must call startForeground promptly or the
        // system stops it, so this comes first.
        startForeground(NotificationsHelper.MAIN_NOTIFICATION_ID, notificationsHelper.createMainNotification())
        notificationsHelper.hideStopNotification()
        val interval = collectionInterval()
        try {
            // Minimum distance 0 means only time throttles updates; callbacks arrive on the main
            // looper, which is why onLocationChanged moves the network work to a thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, this, Looper.getMainLooper())
            wiaTagLogger.log("tracking every $interval ms")
        } catch (e: SecurityException) {
            wiaTagLogger.log("tracking without location permission")
        }
    }

    /**
     * In ms: custom mode's data collection timeout, or the standard or lite interval.
     */
    private fun collectionInterval(): Long {
        val operationMode = preferences.getConfig(this).operationMode
        // Mode 1 gives LITE_INTERVAL_MS, mode 2 the custom timeout, anything else or no mode
        // STANDARD_INTERVAL_MS. Example: custom with dataCollectionTimeout 30 gives 30 × 1000 =
        // 30000 ms; custom without a timeout falls back to 60000 ms.
        return when (operationMode?.mode) {
            1 -> LITE_INTERVAL_MS
            2 -> operationMode.custom?.dataCollectionTimeout?.times(1000) ?: STANDARD_INTERVAL_MS
            else -> STANDARD_INTERVAL_MS
        }
    }

    override fun onLocationChanged(location: Location) {
        // One thread per location, so a slow send does not block later callbacks on the main
        // looper.
        thread {
            val result = trackingClient.send("POSITION", *TrackingClient.locationFields(location))
            wiaTagLogger.log("position sent: ${result.status} ${result.message.orEmpty()}")
        }
    }

    override fun onDestroy() {
        // Updates are removed before the stop notification, so no new location arrives from here
        // on; threads already started still finish their sends.
        locationManager.removeUpdates(this)
        notificationsHelper.showStopNotification()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val STANDARD_INTERVAL_MS = 60_000L
        const val LITE_INTERVAL_MS = 300_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LocationTrackingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationTrackingService::class.java))
        }

        /**
         * Stops and starts the service, so that it reads the tracking mode again.
         */
        fun reStart(context: Context) {
            stop(context)
            start(context)
        }
    }
}
