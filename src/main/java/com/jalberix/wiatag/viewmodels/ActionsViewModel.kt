/*
 * Holds the UI state of main-screen actions as LiveData and sends their messages through
 * TrackingClient. Every send* method goes through send(): it posts loading to the given callback,
 * shows a notification, runs the message on the IO dispatcher, then cancels the notification and
 * posts the result on the main thread. Widget actions post into actionIsInProgress paired with the
 * widget, photos into takePhotoActionState paired with the remote flag. The setters assign
 * LiveData.value directly, so they must be called on the main thread.
 */
package com.jalberix.wiatag.viewmodels

import android.app.Notification
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalberix.wiatag.NotificationsHelper
import com.jalberix.wiatag.R
import com.jalberix.wiatag.data.network.TrackingClient
import com.jalberix.wiatag.data.network.TrackingClient.Companion.binary
import com.jalberix.wiatag.data.network.TrackingClient.Companion.locationFields
import com.jalberix.wiatag.data.network.TrackingClient.Companion.text
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.inject.Inject

/**
 * The state of the actions a screen starts, and their sends. Each send posts LOADING, then
 * success(false) once the server acknowledged, or the error.
 */
@HiltViewModel
class ActionsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val trackingClient: TrackingClient,
    private val notificationsHelper: NotificationsHelper,
) : ViewModel() {

    /**
     * Holds at most one action: a newer action replaces the older one, and clearing removes it
     * only for a matching widget type.
     */
    private val _actionIsInProgress = MutableLiveData<Pair<WidgetModel, Result<Boolean>>?>()
    val actionIsInProgress: LiveData<Pair<WidgetModel, Result<Boolean>>?> = _actionIsInProgress

    private val _takePhotoActionState = MutableLiveData<Pair<Boolean, Result<Boolean>>?>()
    val takePhotoActionState: LiveData<Pair<Boolean, Result<Boolean>>?> = _takePhotoActionState

    private val _attentionClick = MutableLiveData<Pair<WidgetModel, Boolean>>()
    val attentionClick: LiveData<Pair<WidgetModel, Boolean>> = _attentionClick

    private val _needToRefreshScreen = MutableLiveData<Boolean>()
    val needToRefreshScreen: LiveData<Boolean> = _needToRefreshScreen

    fun setActionIsInProgress(widget: WidgetModel, result: Result<Boolean>) {
        _actionIsInProgress.value = Pair(widget, result)
    }

    fun clearActionIsInProgress(widget: WidgetModel) {
        // Compares types, not whole models, so a widget whose selectedStatusName changed still
        // clears its own entry, while another widget's action is left in place.
        if (_actionIsInProgress.value?.first?.widgetType == widget.widgetType) {
            _actionIsInProgress.value = null
        }
    }

    fun setTakePhotoActionState(result: Result<Boolean>, isRemote: Boolean) {
        _takePhotoActionState.value = Pair(isRemote, result)
    }

    fun clearTakePhotoActionProgress() {
        _takePhotoActionState.value = null
    }

    /**
     * A value equal to the current one is not emitted again, so the observer's reset ends there.
     */
    fun setAttentionClick(widget: WidgetModel, flag: Boolean) {
        // WidgetModel's equality includes the mutable selectedStatusName, so the same widget with
        // another status counts as a new value.
        if (_attentionClick.value != Pair(widget, flag)) {
            _attentionClick.value = Pair(widget, flag)
        }
    }

    fun setNeedToRefreshScreen(flag: Boolean) {
        _needToRefreshScreen.value = flag
    }

    fun sendSos(widget: WidgetModel) = send(NotificationsHelper.SOS_NOTIFICATION_ID, notificationsHelper.createSOSNotification(),
        { setActionIsInProgress(widget, it) }) {
        // Unlike sendPosition, passes the last location straight through, null included, so SOS
        // does not stop on a missing location.
        trackingClient.send("SOS", *locationFields(trackingClient.lastLocation()))
    }

    fun sendPosition(widget: WidgetModel) = send(NotificationsHelper.CURRENT_LOCATION_NOTIFICATION_ID,
        notificationsHelper.createCurrentLocationNotification(), { setActionIsInProgress(widget, it) }) {
        // With no last location the result is an error with the no_location text, and the server
        // is not contacted.
        trackingClient.lastLocation()?.let { trackingClient.send("POSITION", *locationFields(it)) }
            ?: Result.error(context.getString(R.string.no_location), null)
    }

    fun sendStatus(widget: WidgetModel) = send(NotificationsHelper.SEND_STATUS_NOTIFICATION_ID,
        notificationsHelper.createSendStatusNotification(), { setActionIsInProgress(widget, it) }) {
        // A null status name is sent as empty text.
        trackingClient.send("STATUS", text(widget.selectedStatusName.orEmpty()))
    }

    fun sendQr(widget: WidgetModel, qrText: String) = send(NotificationsHelper.SEND_QR_NOTIFICATION_ID,
        notificationsHelper.createSendQRNotification(), { setActionIsInProgress(widget, it) }) {
        trackingClient.send("QR", text(qrText))
    }

    fun sendImage(widget: WidgetModel, uri: Uri, caption: String) = send(NotificationsHelper.SEND_IMAGE_NOTIFICATION_ID,
        notificationsHelper.createSendImageNotification(), { setActionIsInProgress(widget, it) }) {
        trackingClient.send("IMAGE", text(caption), binary(readBytes(uri)))
    }

    fun sendPhoto(uri: Uri, isRemote: Boolean) = send(NotificationsHelper.SEND_IMAGE_NOTIFICATION_ID,
        notificationsHelper.createSendImageNotification(), { setTakePhotoActionState(it, isRemote) }) {
        // The second field is "1" for a remote photo and "0" otherwise.
        trackingClient.send("PHOTO", if (isRemote) "1" else "0", binary(readBytes(uri)))
    }

    /**
     * Reads the whole file into memory; a null stream makes !! throw here, inside message(), so
     * send() turns it into an error result.
     */
    private fun readBytes(uri: Uri): ByteArray = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Shows the notification while the message is sent off the main thread. The result is posted
     * from a later turn of the main thread, after the caller has shown its progress.
     */
    private fun send(
        notificationId: Int,
        notification: Notification,
        post: (Result<Boolean>) -> Unit,
        message: () -> Result<Boolean>,
    ) {
        // Loading is posted synchronously, before any IO, so the observer sees progress at once.
        post(Result.loading(true))
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, notification)
        // Launched on Main so the cancel and both posts run on the main thread; viewModelScope
        // cancels this when the ViewModel is cleared, and then no result is posted.
        viewModelScope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) {
                try {
                    message()
                } catch (e: Exception) {
                    Result.error(e.message ?: e.javaClass.simpleName, null)
                }
            }
            // Cancelled whether the send succeeded or failed.
            notificationManager.cancel(notificationId)
            post(result)
        }
    }
}
