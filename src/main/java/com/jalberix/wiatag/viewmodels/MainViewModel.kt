/*
 * Main-screen state backed by Preferences: the chosen status name, the camera output uri, and a
 * creds-and-config pair reloaded each time it gains an active observer. setTrackingMode writes the
 * new mode, pushes it to observers and restarts a running tracking service so it picks up the new
 * interval; sendQueryPhotoDeclineEvent sends the decline code on the IO dispatcher.
 */
package com.jalberix.wiatag.viewmodels

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalberix.wiatag.data.network.TrackingClient
import com.jalberix.wiatag.data.prefs.Config
import com.jalberix.wiatag.data.prefs.Creds
import com.jalberix.wiatag.data.prefs.OperationMode
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import com.jalberix.wiatag.services.LocationTrackingService
import com.jalberix.wiatag.utils.isServiceRunning
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val preferences: Preferences,
    private val trackingClient: TrackingClient,
) : ViewModel() {

    /**
     * Starts as empty text, so observers get "" before any status is chosen.
     */
    private val _currentStatus = MutableLiveData("")
    val currentStatus: LiveData<String> = _currentStatus

    /**
     * The file the camera writes the photo to.
     */
    var profileImageUri: Uri? = null

    /**
     * Read again from the preferences whenever a screen starts observing, so that a screen sees
     * what another one stored.
     */
    private val _credsAndConfig = object : MutableLiveData<Pair<Creds, Config?>>() {
        // Called on the main thread when the first observer becomes active, so value can be set
        // directly.
        override fun onActive() {
            value = Pair(preferences.getCreds(), preferences.getConfig(context))
        }
    }
    val credsAndConfig: LiveData<Pair<Creds, Config?>> = _credsAndConfig

    fun setStatus(widget: WidgetModel) {
        _currentStatus.value = widget.selectedStatusName.orEmpty()
    }

    fun sendQueryPhotoDeclineEvent(code: Int) {
        // The send result is not used.
        viewModelScope.launch(Dispatchers.IO) { trackingClient.send("PHOTO_DECLINE", code.toString()) }
    }

    /**
     * Stores the mode; a running tracking service is restarted so that it collects at the new rate.
     */
    fun setTrackingMode(mode: Int) {
        val config = preferences.getConfig(context)
        val newConfig = config.copy(operationMode = (config.operationMode ?: OperationMode()).copy(mode = mode))
        preferences.setConfig(newConfig)
        // Pushed at once, because onActive reloads only when observation starts again.
        _credsAndConfig.value = Pair(preferences.getCreds(), newConfig)
        // Only a running service is restarted; a stopped one stays stopped and reads the new mode
        // in onCreate when next started.
        if (context.isServiceRunning(LocationTrackingService::class.java)) {
            LocationTrackingService.reStart(context)
        }
    }
}
