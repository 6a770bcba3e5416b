/*
 * Builds Android notifications for the app's background work and incoming alerts; every public
 * factory funnels into buildNotification. On O and above, buildNotification first registers the
 * target channel and then builds a notification whose tap opens MainActivity. Service-style
 * notifications share the default channel, low priority and the foreground-service flag, while
 * photo and chat alerts use a caller-supplied channel with sound, vibration and auto-cancel. The
 * companion object holds distinct IDs so that each kind can be posted and cancelled on its own, as
 * showStopNotification and hideStopNotification do with STOP_SERVICE_NOTIFICATION_ID.
 */
package com.jalberix.wiatag

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jalberix.wiatag.presentation.MainActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class NotificationsHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Each create method returns an unposted notification that pairs a string-resource title with
     * an icon and takes every buildNotification default; posting it is left to the caller.
     */
    fun createCurrentLocationNotification(): Notification {
        val tittle = context.getString(R.string.obtaining_your_current_location)
        return buildNotification(tittle, R.drawable.ic_near_me_24px)
    }

    fun createSOSNotification(): Notification {
        val tittle = context.getString(R.string.sending_sos)
        return buildNotification(tittle, R.drawable.ic_baseline_error_24)
    }

    fun createMainNotification(): Notification {
        val tittle = context.getString(R.string.tracking_is_on)
        return buildNotification(tittle, R.drawable.icon_logo)
    }

    fun createSendImageNotification(): Notification {
        val tittle = context.getString(R.string.sending_image)
        return buildNotification(tittle, R.drawable.ic_baseline_photo_24)
    }

    fun createSendQRNotification(): Notification {
        val tittle = context.getString(R.string.sending_qr)
        return buildNotification(tittle, R.drawable.ic_baseline_qr_code_2_24)
    }

    fun createSendNFCNotification(): Notification {
        val tittle = context.getString(R.string.sending_nfc)
        return buildNotification(tittle, R.drawable.icon_logo)
    }

    fun createUpdateConfigNotification(): Notification {
        val tittle = context.getString(R.string.updating_config)
        return buildNotification(tittle, R.drawable.icon_logo)
    }

    fun createSendLogNotification(): Notification {
        val tittle = context.getString(R.string.sending_logs)
        return buildNotification(tittle, R.drawable.icon_logo)
    }

    fun createSendStatusNotification(): Notification {
        val tittle = context.getString(R.string.sending_status)
        return buildNotification(tittle, R.drawable.icon_logo)
    }

    fun createSendBleStatusNotification(): Notification {
        val tittle = context.getString(R.string.sending_beacon_status)
        return buildNotification(tittle, R.drawable.icon_logo)
    }

    /**
     * FLAG_AUTO_CANCEL replaces the foreground flag so that a tap dismisses it, and the photo
     * pending intent carries the extra that sets this launch apart from a plain one.
     */
    fun createGetPhotoNotification(channelId: String): Notification {
        val tittle = context.getString(R.string.you_have_received_a_photo_request)
        return buildNotification(
            tittle,
            R.drawable.icon_logo,
            Notification.FLAG_AUTO_CANCEL,
            Notification.CATEGORY_MESSAGE,
            isNeedVibrate = true,
            isNeedSound = true,
            createPhotoNotificationPendingIntent(),
            channelId = channelId
        )
    }

    /**
     * The message text itself becomes the title; unlike the photo request it raises priority to
     * DEFAULT, and it reuses the same photo pending intent and extra.
     */
    fun createChatNotification(message: String, channelId: String): Notification {
        return buildNotification(
            message,
            R.drawable.icon_logo,
            Notification.FLAG_AUTO_CANCEL,
            Notification.CATEGORY_MESSAGE,
            isNeedVibrate = true,
            isNeedSound = true,
            createPhotoNotificationPendingIntent(),
            channelId = channelId,
            priority = NotificationCompat.PRIORITY_DEFAULT
        )
    }

    /**
     * The defaults describe an ongoing service notification: foreground flag, service category, no
     * sound or vibration, the plain MainActivity intent, the shared channel and low priority.
     */
    private fun buildNotification(
        tittle: String,
        icon: Int,
        flags: Int = Notification.FLAG_FOREGROUND_SERVICE,
        category: String = Notification.CATEGORY_SERVICE,
        isNeedVibrate: Boolean = false,
        isNeedSound: Boolean = false,
        pendingIntent: PendingIntent = createNotificationPendingIntent(),
        channelId: String = CHANNEL_ID,
        priority: Int = NotificationCompat.PRIORITY_LOW
    ): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The shared channel is shown to users under the app name, while any other channel is
            // named by its own id.
            val channelName = if (channelId == CHANNEL_ID)
                context.getString(R.string.app_name)
            else channelId
            // The channel is registered on every build; Android keeps the sound and vibration of
            // an existing channel, so changing them here has no effect on a channel id already
            // created on the device.
            createNotificationChannel(isNeedVibrate, isNeedSound, channelId, channelName)
        }

        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle(tittle)
            .setSmallIcon(icon)
            .setAutoCancel(true)
            .setPriority(priority)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setCategory(category)
            .setContentIntent(pendingIntent)
            .build()
        // Assigning flags replaces all flags the builder set, including the auto-cancel flag from
        // setAutoCancel, so auto-cancel only survives when the flags passed in include
        // FLAG_AUTO_CANCEL.
        notification.flags = flags
        if (isNeedVibrate && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The pattern alternates off and on starting with a delay: wait 1000 ms, vibrate 1000
            // ms, wait, vibrate, then wait again; from O onward only the channel pattern applies.
            notification.vibrate = longArrayOf(1000, 1000, 1000, 1000, 1000)
        }
        return notification
    }

    private fun createNotificationChannel(
        isNeedVibrate: Boolean,
        isNeedSound: Boolean,
        channelId: String,
        channelname: String,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // IMPORTANCE_DEFAULT lets the channel make sound; the low priority set on the builder only
        // matters below O.
        val notificationChannel = NotificationChannel(
            channelId, channelname,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        if (isNeedVibrate) {
            notificationChannel.vibrationPattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
        }
        if (isNeedSound) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            notificationChannel.setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                audioAttributes
            )
        }
        manager.createNotificationChannel(notificationChannel)
    }

    private fun createNotificationPendingIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        // From S (API 31) a PendingIntent must declare mutability, so FLAG_MUTABLE is passed
        // there; older releases accept 0.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 with no extras means every default notification shares this one
            // PendingIntent.
            PendingIntent.getActivity(
                context, 0,
                intent, PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(context, 0, intent, 0)
        }
    }

    /**
     * Extras are ignored when PendingIntents are matched, so request code 1 keeps this intent apart
     * from the one above; FLAG_UPDATE_CURRENT replaces the extras of an earlier photo intent.
     */
    private fun createPhotoNotificationPendingIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra(MainActivity.ACTION_EXTRA, 1)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                context, 1,
                intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                context,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    fun showStopNotification() {
        // The stop notice uses the shared channel and auto-cancel instead of the foreground flag,
        // so the user can dismiss it once tracking has stopped.
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
        notificationManager.notify(
            STOP_SERVICE_NOTIFICATION_ID,
            buildNotification(
                context.getString(R.string.tracking_is_off),
                R.drawable.icon_logo,
                Notification.FLAG_AUTO_CANCEL,
            ),
        )
    }

    fun hideStopNotification() {
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
        // This cancels the notice posted by showStopNotification through the same ID; if nothing
        // is shown under that ID, nothing happens.
        notificationManager.cancel(STOP_SERVICE_NOTIFICATION_ID)
    }

    companion object {
        /**
         * This is the default channel for service notifications and is the only channel whose
         * display name comes from a resource.
         */
        private const val CHANNEL_ID = "channel"
        const val MAIN_NOTIFICATION_ID = 1
        const val CURRENT_LOCATION_NOTIFICATION_ID = 2
        const val SOS_NOTIFICATION_ID = 3
        const val SEND_IMAGE_NOTIFICATION_ID = 4
        const val SEND_QR_NOTIFICATION_ID = 5
        const val UPDATE_CONFIG_NOTIFICATION_ID = 6
        const val SEND_LOG_NOTIFICATION_ID = 7
        const val SEND_STATUS_NOTIFICATION_ID = 8
        const val STOP_SERVICE_NOTIFICATION_ID = 9
        const val SEND_NFC_NOTIFICATION_ID = 10
        const val INCOMING_CHAT_MSG_NOTIFICATION_ID = 11
        const val SEND_BLE_NOTIFICATION_ID = 12
        const val SEND_PHOTO_COMMAND_NOTIFICATION_ID = 13
        const val SEND_CHAT_NOTIFICATION_ID = 14
    }
}
