/*
 * Turns action-widget events from the activity-scoped ActionsViewModel into permission requests,
 * system pickers, dialogs and view-model sends, then reports each action's outcome through open
 * toast hooks that subclasses fill in. startToObserve runs each time the view is created and ties
 * every observer to the view lifecycle. A Result with data true on actionIsInProgress or
 * takePhotoActionState starts an action; data false or an error ends it and clears it.
 * Activity-result callbacks receive only grant or picker results, so the widget being handled is
 * kept in private fields until the callback fires. Answers from other screens come back through
 * savedStateHandle keys on navigation back stack entries.
 */
package com.jalberix.wiatag.presentation.screens.actions

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.NavMainDirections
import com.jalberix.wiatag.R
import com.jalberix.wiatag.data.analytics.Analytics
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.domain.core.Status
import com.jalberix.wiatag.haveStoragePermission
import com.jalberix.wiatag.presentation.permissions.PermissionHelper
import com.jalberix.wiatag.presentation.permissions.PermissionState
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import com.jalberix.wiatag.utils.WiaTagLogger
import com.jalberix.wiatag.viewmodels.ActionsViewModel
import com.jalberix.wiatag.viewmodels.MainViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject

@AndroidEntryPoint(Fragment::class)
open class BaseActionsFragment : Hilt_BaseActionsFragment() {

    /**
     * Field-injected by Hilt, so it is usable only after the fragment is attached, not in the
     * constructor.
     */
    @Inject
    lateinit var analytics: Analytics

    @Inject
    lateinit var wiaTagLogger: WiaTagLogger

    /**
     * These open hooks do nothing here; subclasses override them to navigate and to draw the
     * toasts this class asks for.
     */
    open fun navigateToQr() {}

    open fun navigateToStatus(widgetModel: WidgetModel) {}

    open fun openChat() {}

    /**
     * isRemotePhotoCommand defaults to false and is passed as true only from pickPhoto's
     * camera-denied path, when the photo request was remote.
     */
    open fun showPermissionToast(permissions: List<String>, isRemotePhotoCommand: Boolean = false) {}

    open fun closeSosToast(isResultSuccess: Boolean, text: String = "") {}

    open fun closeInfoWithProgressPhotoToast(type: WidgetModel.Companion.WidgetType, isSuccess: Boolean, text: String = "") {}

    open fun showInfoWithProgressToast(type: WidgetModel.Companion.WidgetType, label: String) {}

    open fun showInfoToast(label: String) {}

    /**
     * The base version never calls func, so the confirmation callback built in sendSos runs only
     * when a subclass calls it.
     */
    open fun startSosTimer(func: (Boolean) -> Unit = { _ -> }) {}

    /**
     * The widget whose QR action is under way; set when that action starts and read by the camera
     * permission callback, which receives only grant results.
     */
    private var qrWidget: WidgetModel? = null

    /**
     * Set when a SEND_IMAGE action starts, so a cancelled picker can report its failure against
     * the right widget.
     */
    private var imageWidget: WidgetModel? = null

    /**
     * Set when a STATUS action starts, so a status dialog that closes without a value can mark
     * that widget as finished.
     */
    private var statusWidget: WidgetModel? = null

    /**
     * Read by requestPermissionForSos, which re-enters sendSos for this widget after the
     * permission dialog closes.
     */
    private var sosWidget: WidgetModel? = null

    /**
     * Read by requestPermissionForSendLocation to retry or fail the position send after the
     * location prompt.
     */
    private var sendPositionWidget: WidgetModel? = null

    /**
     * Both view models are activity-scoped, so the fragment shares their state with the other
     * screens of the same activity.
     */
    val mainViewModel: MainViewModel by activityViewModels()
    val actionsViewModel: ActionsViewModel by activityViewModels()

    /**
     * Remembers whether the photo was asked for remotely, across the permission and camera round
     * trips whose callbacks don't carry it.
     */
    var takePhotoActionIsRemote = false

    /**
     * Every launcher is registered at field initialization because the Activity Result API
     * requires registration before the fragment is started.
     */
    private val requestQrPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        result[Manifest.permission.CAMERA]?.let {
            // A granted camera goes through sendQr again, which now finds the permission and opens
            // the QR reader.
            if (it) {
                qrWidget?.let { sendQr(it) }
            }
        }

        // A missing CAMERA key leaves the action as it is; only an explicit denial fails it.
        result[Manifest.permission.CAMERA]?.let {
            if (!it) {
                qrWidget?.let { model ->
                    actionsViewModel.setActionIsInProgress(model, Result.error(requireContext().getString(R.string.permission_non_granted), null))
                }
            }
        }
    }

    /**
     * Holds the latest status name from MainViewModel; it stays empty until the first emission and
     * is copied into the widget by sendStatus.
     */
    private var currentStatus: String = ""

    private fun startToObserve() {
        mainViewModel.currentStatus.observe(viewLifecycleOwner) {
            currentStatus = it
        }

        // getBackStackEntry throws when main_fragment is not on the back stack, so this fragment
        // must only be shown while that destination is there.
        val navBackStackEntry = findNavController().getBackStackEntry(R.id.main_fragment)

        // Fires when the main entry resumes, for example after the status dialog closes, and
        // consumes the widget the dialog left under "StatusFragmentDialog".
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                navBackStackEntry.savedStateHandle.contains("StatusFragmentDialog")
            ) {
                val result = navBackStackEntry
                    .savedStateHandle.get<WidgetModel>("StatusFragmentDialog")

                result?.let {
                    // Both branches send the status; only an explicit false also stores it as the
                    // current status, so a null statusTriggerOnce behaves like true.
                    if (it.statusTriggerOnce == false) {
                        mainViewModel.setStatus(it)
                        actionsViewModel.sendStatus(it)
                    } else {
                        actionsViewModel.sendStatus(it)
                    }

                    analytics.postEvent("action", "action", "send status")
                    showInfoWithProgressToast(it.widgetType, getString(R.string.sending_status))
                }

                // The key was present but held null, so the status action is marked finished with
                // success(false) instead of staying in progress.
                if (result == null && statusWidget != null) {
                    actionsViewModel.setActionIsInProgress(statusWidget!!, Result.success(false))
                }

                // Removing the key keeps the next ON_RESUME from sending the same status again.
                navBackStackEntry.savedStateHandle.remove<WidgetModel>("StatusFragmentDialog")
            }
        }

        navBackStackEntry.lifecycle.addObserver(observer)

        // Removes the back stack observer when this view dies; without it, each re-created view
        // would add another observer to the long-lived entry.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                navBackStackEntry.lifecycle.removeObserver(observer)
            }
        })

        // The QR reader's text arrives under "QrReaderFragment"; null or empty values are ignored.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<String?>("QrReaderFragment")?.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                qrWidget?.let { widget ->
                    showInfoWithProgressToast(widget.widgetType, getString(R.string.sending_qr))
                    actionsViewModel.setActionIsInProgress(widget, Result.loading(true))
                    actionsViewModel.sendQr(widget, it)
                    // The key is cleared only when qrWidget is set, so a code that arrives without
                    // a widget stays stored.
                    findNavController().currentBackStackEntry?.savedStateHandle?.remove<String>("QrReaderFragment")
                }
            }
        }

        // Each Uri-and-text pair posted under "key_uri_and_text" is sent as a new SEND_IMAGE
        // widget and then removed, so it is not sent twice.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Pair<Uri, String>>(
            "key_uri_and_text").also {
            it?.observe(viewLifecycleOwner) {
                val imageWidget = WidgetModel(WidgetModel.Companion.WidgetType.SEND_IMAGE)

                actionsViewModel.sendImage(imageWidget, it.first, it.second)

                findNavController().currentBackStackEntry?.savedStateHandle?.remove<Pair<Uri, String>>(
                    "key_uri_and_text")
            }
        }

        // The pair holds the remote flag and a Result; data true starts the camera flow, data
        // false means the photo was sent, and an error closes the toast with its message.
        actionsViewModel.takePhotoActionState.observe(viewLifecycleOwner) {
            it?.let {
                if (it.second.status == Status.SUCCESS) {

                    if (it.second.data == true) {
                        pickPhoto(it.first)
                    } else if (it.second.data == false) {
                        closeInfoWithProgressPhotoToast(WidgetModel.Companion.WidgetType.SEND_PHOTO, true, getString(R.string.photo_sent))
                        actionsViewModel.clearTakePhotoActionProgress()
                    }

                } else if (it.second.status == Status.ERROR) {
                    closeInfoWithProgressPhotoToast(WidgetModel.Companion.WidgetType.SEND_PHOTO, false, it.second.message.orEmpty())
                    actionsViewModel.clearTakePhotoActionProgress()
                } else if (it.second.status == Status.LOADING) {
                    showInfoWithProgressToast(WidgetModel.Companion.WidgetType.SEND_PHOTO, getString(R.string.sending_photo))
                }
            }
        }

        // Each widget type reads the Result the same way: SUCCESS with true starts the action,
        // SUCCESS with false means it finished, and ERROR ends it with the message, which may be
        // empty.
        actionsViewModel.actionIsInProgress.observe(viewLifecycleOwner) { result ->
            result?.let {
                when (it.first.widgetType) {
                    WidgetModel.Companion.WidgetType.SEND_IMAGE -> {
                        if (it.second.status == Status.SUCCESS) {
                            if (it.second.data == true) {
                                imageWidget = it.first
                                // The progress entry is cleared right after the picker opens; the
                                // image itself is sent later through the "key_uri_and_text"
                                // observer.
                                pickImage()
                                actionsViewModel.clearActionIsInProgress(it.first)
                            } else if (it.second.data == false) {
                                closeInfoWithProgressPhotoToast(it.first.widgetType, true, getString(R.string.image_sent))
                                actionsViewModel.clearActionIsInProgress(it.first)
                            }
                        } else if (it.second.status == Status.ERROR) {
                            closeInfoWithProgressPhotoToast(it.first.widgetType, false, it.second.message.orEmpty())
                            actionsViewModel.clearActionIsInProgress(it.first)
                        } else if (it.second.status == Status.LOADING) {
                            showInfoWithProgressToast(it.first.widgetType, getString(R.string.sending_image))
                        }
                    }

                    WidgetModel.Companion.WidgetType.SEND_QR -> {

                        if (it.second.status == Status.SUCCESS) {
                            if (it.second.data == true) {
                                qrWidget = it.first
                                sendQr(it.first)
                            } else if (it.second.data == false) {
                                closeInfoWithProgressPhotoToast(it.first.widgetType, true, getString(R.string.qr_sent))
                                actionsViewModel.clearActionIsInProgress(it.first)
                            }
                        } else if (it.second.status == Status.ERROR) {
                            closeInfoWithProgressPhotoToast(it.first.widgetType, false, it.second.message.orEmpty())
                            actionsViewModel.clearActionIsInProgress(it.first)
                        }
                    }

                    WidgetModel.Companion.WidgetType.SEND_SOS -> {
                        if (it.second.status == Status.SUCCESS) {
                            if (it.second.data == true) {
                                sosWidget = it.first
                                sendSos(it.first)
                            } else if (it.second.data == false) {
                                closeSosToast(true)
                                actionsViewModel.clearActionIsInProgress(it.first)
                            }
                        } else if (it.second.status == Status.ERROR) {
                            closeSosToast(false, it.second.message.orEmpty())
                            actionsViewModel.clearActionIsInProgress(it.first)
                        }
                    }

                    // The progress toast appears before the permission check, so a later
                    // permission failure closes it through the ERROR branch.
                    WidgetModel.Companion.WidgetType.SEND_POSITION -> {
                        if (it.second.status == Status.SUCCESS) {
                            if (it.second.data == true) {
                                showInfoWithProgressToast(it.first.widgetType, getString(R.string.sending_location))
                                sendPositionWidget = it.first
                                sendPosition(it.first)
                            } else if (it.second.data == false) {
                                closeInfoWithProgressPhotoToast(it.first.widgetType, true, getString(R.string.location_sent))
                                actionsViewModel.clearActionIsInProgress(it.first)
                            }
                        } else if (it.second.status == Status.ERROR) {
                            closeInfoWithProgressPhotoToast(it.first.widgetType, false, it.second.message.orEmpty())
                            actionsViewModel.clearActionIsInProgress(it.first)
                        }
                    }

                    WidgetModel.Companion.WidgetType.STATUS -> {
                        if (it.second.status == Status.SUCCESS) {
                            if (it.second.data == true) {
                                statusWidget = it.first
                                sendStatus(it.first)
                            } else if (it.second.data == false) {
                                closeInfoWithProgressPhotoToast(it.first.widgetType, true, getString(R.string.status_sent))
                                actionsViewModel.clearActionIsInProgress(it.first)
                            }
                        } else if (it.second.status == Status.ERROR) {
                            closeInfoWithProgressPhotoToast(it.first.widgetType, false, it.second.message.orEmpty())
                            actionsViewModel.clearActionIsInProgress(it.first)
                        }
                    }

                    // After the chat opens, the entry is set to success(false), which this branch
                    // ignores because it acts only on data true.
                    WidgetModel.Companion.WidgetType.CHAT -> {
                        if (it.second.data == true) {
                            openChat()
                            actionsViewModel.setActionIsInProgress(it.first, Result.success(false))
                        }
                    }

                    else -> {}
                }
            }
        }

        // Handles taps on a widget that needs attention, mostly by showing which permissions are
        // missing.
        actionsViewModel.attentionClick.observe(viewLifecycleOwner) {
            // The stored click is reset right away, but the local it still holds the tapped
            // widget; a reset value of type UNDEFINED falls into the empty else branch.
            actionsViewModel.setAttentionClick(WidgetModel(WidgetModel.Companion.WidgetType.UNDEFINED), true)

            when (it.first.widgetType) {
                WidgetModel.Companion.WidgetType.SEND_IMAGE -> {
                    // Permissions are checked in order (location, legacy storage, media images);
                    // the first one that still needs asking gets a toast and ends the handler.
                    if (PermissionHelper.isNeedToAskForPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showPermissionToast(listOf(Manifest.permission.ACCESS_FINE_LOCATION))
                        return@observe
                    }

                    if (PermissionHelper.isNeedToAskForPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showPermissionToast(listOf(Manifest.permission.READ_EXTERNAL_STORAGE))
                        return@observe
                    }

                    if (PermissionHelper.isNeedToAskForPermission(requireActivity(), Manifest.permission.READ_MEDIA_IMAGES)
                    ) {
                        showPermissionToast(listOf(Manifest.permission.READ_MEDIA_IMAGES))
                        return@observe
                    }

                    checkStoragePermission()
                }

                WidgetModel.Companion.WidgetType.SEND_QR -> {
                    // it.second decides whether the QR permission toast is shown at all.
                    if (it.second) {
                        showPermissionToast(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION))
                    }
                }
                WidgetModel.Companion.WidgetType.SEND_PHOTO -> {
                    showPermissionToast(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION))
                }
                WidgetModel.Companion.WidgetType.SEND_SOS -> {
                    // The phone permission is listed only when the widget has an emergency number
                    // to call.
                    if (it.first.emergencyNumber.isNullOrEmpty().not()) {
                        showPermissionToast(listOf(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION))
                    } else {
                        showPermissionToast(listOf(Manifest.permission.ACCESS_FINE_LOCATION))
                    }
                }

                WidgetModel.Companion.WidgetType.SEND_POSITION -> {
                    showPermissionToast(listOf(Manifest.permission.ACCESS_FINE_LOCATION))
                }

                WidgetModel.Companion.WidgetType.STATUS -> {
                    showPermissionToast(listOf(Manifest.permission.ACCESS_FINE_LOCATION))
                }

                WidgetModel.Companion.WidgetType.CHAT -> {
                    openChat()
                }

                WidgetModel.Companion.WidgetType.BEACON -> {
                    // Bluetooth scan permission exists only from Android S, so older versions go
                    // straight to the Bluetooth state check.
                    if (PermissionHelper.getPermissionState(requireActivity(), Manifest.permission.BLUETOOTH_SCAN) != PermissionState.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (PermissionHelper.getPermissionState(requireActivity(), Manifest.permission.BLUETOOTH_SCAN) == PermissionState.FIRST_TIME_PERMISSION) {
                            // The first request starts a chain: scan permission, then connect
                            // permission in checkIsBluetoothOn, then the enable-Bluetooth prompt.
                            checkStorageBluetoothScanPermission()
                        } else {
                            showPermissionToast(listOf(Manifest.permission.BLUETOOTH_SCAN))
                        }
                    } else {
                        checkIsBluetoothOn()
                    }
                }

                else -> {}
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The Uri the camera writes to is saved in the Bundle so that the TakePicture callback can
        // still find it after the activity is recreated; a null Uri is stored as null.
        outState.putParcelable("URI", mainViewModel.profileImageUri)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A missing key or a value of another type gives null, which clears the view model's Uri.
        val photoUri: Uri? = savedInstanceState?.get("URI") as? Uri
        mainViewModel.profileImageUri = photoUri
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Observers are registered here, once per view creation, because they use
        // viewLifecycleOwner and must be set up again for each new view.
        startToObserve()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Collects the permissions still to request; when none are left, the SOS is confirmed through
     * the timer and then sent.
     */
    private fun sendSos(widget: WidgetModel) {
        val permissions = mutableListOf<String>()

        if (PermissionHelper.getPermissionState(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
            PermissionState.FIRST_TIME_PERMISSION) {
            PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // With an emergency number, the phone permission is needed too; a permanent denial fails
        // the action at once, before any request is made.
        if (widget.emergencyNumber.isNullOrEmpty().not()) {
            val callPermissionState =
                PermissionHelper.getPermissionState(requireActivity(), Manifest.permission.CALL_PHONE)
            if (callPermissionState == PermissionState.FIRST_TIME_PERMISSION ||
                callPermissionState == PermissionState.CAN_ASK_PERMISSION) {
                PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.CALL_PHONE)
                permissions.add(Manifest.permission.CALL_PHONE)
            }

            if (callPermissionState == PermissionState.PERMISSION_DENIED) {
                showPermissionToast(listOf(Manifest.permission.CALL_PHONE))
                actionsViewModel.setActionIsInProgress(
                    widget,
                    Result.error(requireContext().getString(R.string.permission_non_granted), null)
                )
                return
            }
        }

        // Example: location already granted and no emergency number gives an empty list, so the
        // timer starts; location asked for the first time gives a one-item list, so the request
        // launches and its callback re-enters this method.
        if (permissions.isEmpty()) {
            startSosTimer { isConfirmed ->
                if (isConfirmed) {
                    actionsViewModel.sendSos(widget)
                } else {
                    actionsViewModel.clearActionIsInProgress(widget)
                }
            }
        } else {
            requestPermissionForSos.launch(permissions.toTypedArray())
        }
    }

    private val requestPermissionForSos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        sosWidget?.let {
            // Only the phone permission can stop the retry here; a denied location still goes back
            // through sendSos.
            if (it.emergencyNumber.isNullOrEmpty().not()) {
                if (!PermissionHelper.isPermissionGranted(requireActivity(), Manifest.permission.CALL_PHONE)) {
                    actionsViewModel.setActionIsInProgress(
                        it,
                        Result.error(requireContext().getString(R.string.permission_non_granted), null)
                    )
                    return@registerForActivityResult
                }
            }

            sendSos(it)
        }

    }

    /**
     * Granted location sends at once; an askable one launches the request, whose callback calls
     * this method again; otherwise a toast is shown and the action fails.
     */
    private fun sendPosition(widget: WidgetModel) {
        if (PermissionHelper.isPermissionGranted(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            actionsViewModel.sendPosition(widget)
        } else {
            val permissionState =
                PermissionHelper.getPermissionState(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)

            if (permissionState == PermissionState.FIRST_TIME_PERMISSION ||
                permissionState == PermissionState.CAN_ASK_PERMISSION) {
                PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)

                requestPermissionForSendLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                showPermissionToast(listOf(Manifest.permission.ACCESS_FINE_LOCATION))
                actionsViewModel.setActionIsInProgress(
                    widget,
                    Result.error(requireContext().getString(R.string.permission_non_granted), null)
                )
            }
        }
    }

    private val requestPermissionForSendLocation = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        sendPositionWidget?.let {
            if (isGranted) {
                sendPosition(it)
            } else {
                actionsViewModel.setActionIsInProgress(
                    it,
                    Result.error(requireContext().getString(R.string.permission_non_granted), null)
                )
            }
        }
    }

    /**
     * Camera is required. When it is granted the QR reader opens; when it can still be asked the
     * request callback retries; otherwise the action fails.
     */
    private fun sendQr(widget: WidgetModel) {
        if (PermissionHelper.isPermissionGranted(requireActivity(), Manifest.permission.CAMERA)) {
            navigateToQr()
        } else {
            val permissionState =
                PermissionHelper.getPermissionState(requireActivity(), Manifest.permission.CAMERA)

            if (permissionState == PermissionState.FIRST_TIME_PERMISSION ||
                permissionState == PermissionState.CAN_ASK_PERMISSION) {
                PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.CAMERA)

                requestQrPermission.launch(arrayOf(Manifest.permission.CAMERA))
            } else {
                showPermissionToast(listOf(Manifest.permission.CAMERA))
                actionsViewModel.setActionIsInProgress(
                    widget,
                    Result.error(requireContext().getString(R.string.permission_non_granted), null)
                )
            }
        }
    }

    /**
     * The current status name goes into the widget before navigation; the dialog's answer comes
     * back through the "StatusFragmentDialog" observer in startToObserve.
     */
    private fun sendStatus(widget: WidgetModel) {
        widget.selectedStatusName = currentStatus
        navigateToStatus(widget)
    }

    /**
     * A picked document Uri opens the send-image screen. A cancelled pick fails the image action
     * with an empty message, and the observer then closes the toast as a failure.
     */
    private var takeImage = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let {
                Navigation.findNavController(requireActivity(), R.id.nav_host)
                    .navigate(NavMainDirections.actionGlobalSendImageFragment(it))
            }
        } else {
            imageWidget?.let {
                actionsViewModel.setActionIsInProgress(it, Result.error("", null))
            }
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to openable image documents.
     */
    private fun pickImage() {
        val intent = Intent().apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            action = Intent.ACTION_OPEN_DOCUMENT
        }

        takeImage.launch(intent)
    }

    /**
     * On success, the photo at the Uri stored in mainViewModel is sent; if that Uri is null,
     * nothing is sent.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            wiaTagLogger.log("take photo success")
            mainViewModel.profileImageUri?.let { actionsViewModel.sendPhoto(it, takePhotoActionIsRemote) }
        } else {
            wiaTagLogger.log("take photo failure")
            actionsViewModel.setTakePhotoActionState(Result.error("", null), takePhotoActionIsRemote)
        }
    }

    /**
     * Camera may be asked whenever it is first-time or askable, but location is asked only the
     * first time, so a later location denial does not block the photo.
     */
    private fun pickPhoto(isRemoteCommand: Boolean) {
        takePhotoActionIsRemote = isRemoteCommand
        val locationGrantedPermissionState = PermissionHelper.getPermissionState(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        val cameraGrantedPermissionState = PermissionHelper.getPermissionState(requireActivity(), Manifest.permission.CAMERA)
        val list = mutableListOf<String>()


        if (cameraGrantedPermissionState == PermissionState.FIRST_TIME_PERMISSION ||
            cameraGrantedPermissionState == PermissionState.CAN_ASK_PERMISSION) {
            PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.CAMERA)
            list.add(Manifest.permission.CAMERA)
        }

        // A permanently denied camera fails the photo action and shows the toast with the remote
        // flag.
        if (cameraGrantedPermissionState == PermissionState.PERMISSION_DENIED) {
            showPermissionToast(listOf(Manifest.permission.CAMERA), isRemoteCommand)
            actionsViewModel.setTakePhotoActionState(Result.error(requireContext().getString(R.string.permission_non_granted), null), isRemoteCommand)
            return
        }

        if (locationGrantedPermissionState == PermissionState.FIRST_TIME_PERMISSION) {
            PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
            list.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }


        // Example: camera first-time and location granted gives [CAMERA], so the request launches
        // and a grant calls pickPhoto again; that second pass finds an empty list and opens the
        // camera.
        if (list.isEmpty()) {
            // The photo goes to img_<current millis>.jpg inside a fixed subfolder of the app's
            // external Pictures directory; mkdirs creates the folder when it is missing.
            val photoFile = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "com.vdsracing.livetag" + File.separator)
            photoFile.mkdirs()
            mainViewModel.profileImageUri = FileProvider.getUriForFile(
                requireContext(),
                "com.vdsracing.livetag.provider",
                File(photoFile, "img_" + System.currentTimeMillis() + ".jpg")
            )
            // The FileProvider content Uri is stored in mainViewModel before launch, because the
            // TakePicture callback reads it from there.
            takePhoto.launch(mainViewModel.profileImageUri)
            wiaTagLogger.log("take photo")
        } else {
            requestPhotoPermission.launch(list.toTypedArray())
        }


    }

    /**
     * Granting either storage permission asks the screen to refresh; a denial changes nothing.
     */
    private val requestMediaReadPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.READ_EXTERNAL_STORAGE] == true ||
            result[Manifest.permission.READ_MEDIA_IMAGES] == true) {
            actionsViewModel.setNeedToRefreshScreen(true)
        }
    }

    private val requestPhotoPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        // Camera is missing from the result when it was already granted and only location was
        // asked.
        (result[Manifest.permission.CAMERA] ?: PermissionHelper.isPermissionGranted(requireActivity(), Manifest.permission.CAMERA)).let {
            if (it) {
                pickPhoto(takePhotoActionIsRemote)
            }
        }

        // Only an explicit camera denial reports the failure, sends the decline event and logs it;
        // a missing CAMERA key is handled by the retry above.
        result[Manifest.permission.CAMERA]?.let {
            if (!it) {
                val msg = requireContext().getString(R.string.permission_non_granted)
                actionsViewModel.setTakePhotoActionState(Result.error(msg, null), takePhotoActionIsRemote)
                mainViewModel.sendQueryPhotoDeclineEvent(2)
                analytics.postEvent("request_photo", "request_photo", "declined permissions")
            }
        }
    }

    /**
     * A granted connect permission goes on to the enable prompt; a denial ends the beacon flow
     * silently.
     */
    private val requestPermissionForBeacon = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            enableBluetooth()
        }
    }

    /**
     * Does nothing when storage access is already granted; otherwise it asks for READ_MEDIA_IMAGES
     * from Tiramisu on, or READ_EXTERNAL_STORAGE below it.
     */
    private fun checkStoragePermission() {
        if (!haveStoragePermission(requireContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestMediaReadPermission.launch(listOf(Manifest.permission.READ_MEDIA_IMAGES).toTypedArray())
                PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                requestMediaReadPermission.launch(listOf(Manifest.permission.READ_EXTERNAL_STORAGE).toTypedArray())
                PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    private fun checkStorageBluetoothScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Once scanning is granted, the connect permission is checked next
            requestBluetoothConnectPermission.launch(Manifest.permission.BLUETOOTH_SCAN)
            PermissionHelper.setFirstTimeAskingPermission(requireActivity(), Manifest.permission.BLUETOOTH_SCAN)
        }
    }

    /**
     * The launcher is named for the connect permission but is started with BLUETOOTH_SCAN; a grant
     * moves on to the connect check.
     */
    private val requestBluetoothConnectPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            checkIsBluetoothOn()
        }
    }

    /**
     * From Android S, BLUETOOTH_CONNECT must be granted before the adapter is used; older versions
     * go straight to the enable check.
     */
    private fun checkIsBluetoothOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!PermissionHelper.isPermissionGranted(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT)) {
                requestPermissionForBeacon.launch(Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                enableBluetooth()
            }
        } else {
            enableBluetooth()
        }
    }

    /**
     * Shows the system prompt to turn Bluetooth on only when the adapter is off; an adapter that
     * is already on needs nothing more.
     */
    private fun enableBluetooth() {
        val bluetoothManager =  context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            registerForResult.launch(enableBtIntent)
        }
    }

    private val registerForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
            }
        }
}
