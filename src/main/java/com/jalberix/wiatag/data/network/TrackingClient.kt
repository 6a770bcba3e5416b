package com.jalberix.wiatag.data.network

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import com.jalberix.wiatag.NotificationsHelper
import com.jalberix.wiatag.R
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.isOnline
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import javax.inject.Inject

/**
 * Sends one message a connection to the tracking server at the stored address and waits for its
 * one-line answer. A message is one line: its kind, then its fields, separated by ';'. Text
 * fields are URL-encoded, binary ones Base64. The server answers "OK", "OK PHOTO" when it asks
 * for a photo (the photo-request notification is then posted), or "ERROR <reason>".
 */
class TrackingClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val preferences: Preferences,
    private val notificationsHelper: NotificationsHelper,
) {

    /**
     * Runs on the caller's thread, which must not be the main one. Success carries false, the
     * "finished" value of the action protocol.
     */
    fun send(kind: String, vararg fields: String): Result<Boolean> {
        if (!isOnline(context)) {
            return Result.error(context.getString(R.string.no_connection), null)
        }
        val creds = preferences.getCreds()
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(creds.host, creds.port), TIMEOUT_MS)
                socket.soTimeout = TIMEOUT_MS
                val writer = socket.getOutputStream().bufferedWriter()
                writer.write((listOf(kind) + fields).joinToString(";") + "\n")
                writer.flush()
                val answer = socket.getInputStream().bufferedReader().readLine()
                when (answer) {
                    "OK" -> Result.success(false)
                    "OK PHOTO" -> {
                        NotificationManagerCompat.from(context).notify(NotificationsHelper.SEND_PHOTO_COMMAND_NOTIFICATION_ID,
                            notificationsHelper.createGetPhotoNotification(context.getString(R.string.photo_requests)))
                        Result.success(false)
                    }
                    else -> Result.error(context.getString(R.string.server_error, answer?.removePrefix("ERROR ") ?: ""), null)
                }
            }
        } catch (e: IOException) {
            Result.error(context.getString(R.string.server_unreachable, e.message ?: e.javaClass.simpleName), null)
        }
    }

    /**
     * The newest last known fix of the GPS and network providers, or null without one or without
     * the location permission.
     */
    fun lastLocation(): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    companion object {
        private const val TIMEOUT_MS = 10_000

        /**
         * Latitude, longitude and time in ms of a fix; empty fields without one.
         */
        fun locationFields(location: Location?): Array<String> =
            location?.let { arrayOf(it.latitude.toString(), it.longitude.toString(), it.time.toString()) }
                ?: arrayOf("", "", "")

        fun text(value: String): String = URLEncoder.encode(value, "UTF-8")

        fun binary(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
