/*
 * Builds one row per action widget in code and connects it to ActionsViewModel, the shared view
 * model. Through BaseActionsFragment's callbacks it opens the QR and status screens and fills the
 * info panel, the permission toasts and the SOS countdown. Attention marks are recomputed from
 * current permissions on resume and whenever the view model signals a refresh. The tracking switch
 * starts or stops LocationTrackingService, but first sends the user to onboarding when its minimum
 * part is unfinished.
 */
package com.jalberix.wiatag.presentation.screens.main

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.R
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.haveStoragePermission
import com.jalberix.wiatag.isAccessFineLocation
import com.jalberix.wiatag.isAccessQr
import com.jalberix.wiatag.isBluetoothGranted
import com.jalberix.wiatag.isMinimumOnboardingFinished
import com.jalberix.wiatag.presentation.screens.actions.BaseActionsFragment
import com.jalberix.wiatag.presentation.screens.actions.StatusFragmentDialog
import com.jalberix.wiatag.presentation.screens.main.WidgetModel.Companion.WidgetType
import com.jalberix.wiatag.presentation.views.ToastPermissionView
import com.jalberix.wiatag.services.LocationTrackingService
import com.jalberix.wiatag.setVisibilityVisibleOrGone
import com.jalberix.wiatag.utils.getColorFromResource
import com.jalberix.wiatag.utils.isServiceRunning
import com.jalberix.wiatag.utils.openAppSetting
import kotlin.math.ceil

/**
 * The main screen: a button for each action widget with an attention mark while its permission is
 * missing, the tracking switch and the way to the tracking mode screen.
 */
class MainFragment : BaseActionsFragment() {

    /**
     * Rows appear in this order, and each widget is paired with its button label. STATUS is the
     * only widget built with statusTriggerOnce false.
     */
    private val widgets = listOf(
        WidgetModel(WidgetType.SEND_SOS) to R.string.sos,
        WidgetModel(WidgetType.SEND_POSITION) to R.string.send_position,
        WidgetModel(WidgetType.STATUS, statusTriggerOnce = false) to R.string.status,
        WidgetModel(WidgetType.SEND_IMAGE) to R.string.send_image,
        WidgetModel(WidgetType.SEND_QR) to R.string.send_qr,
        WidgetModel(WidgetType.SEND_PHOTO) to R.string.take_photo,
        WidgetModel(WidgetType.BEACON) to R.string.beacon,
    )

    /**
     * Filled in onCreateView. A recreated view puts its marks under the same keys, replacing the
     * old views.
     */
    private val attentionMarks = mutableMapOf<WidgetType, View>()

    private lateinit var infoPanel: View
    private lateinit var infoProgress: View
    private lateinit var infoText: TextView
    private lateinit var infoCancel: View
    private lateinit var toastContainer: ViewGroup

    /**
     * Kept so that a new countdown or the destruction of the view can cancel a running one.
     */
    private var sosTimer: CountDownTimer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs BaseActionsFragment's own setup; its return value is discarded.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        infoPanel = view.findViewById(R.id.infoPanel)
        infoProgress = view.findViewById(R.id.infoProgress)
        infoText = view.findViewById(R.id.infoText)
        infoCancel = view.findViewById(R.id.infoCancel)
        toastContainer = view.findViewById(R.id.toastContainer)

        val actions = view.findViewById<LinearLayout>(R.id.actionsContainer)
        widgets.forEach { (widget, label) ->
            val row = LinearLayout(requireContext()).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(Button(requireContext()).apply {
                setText(label)
                setOnClickListener { startAction(widget) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val mark = TextView(requireContext()).apply {
                setText(R.string.attention)
                setTextColor(requireContext().getColorFromResource(R.color.attention))
                textSize = 24f
                // This padding is in raw pixels, not dp.
                setPadding(32, 0, 32, 0)
                setOnClickListener { actionsViewModel.setAttentionClick(widget, true) }
            }
            row.addView(mark)
            attentionMarks[widget.widgetType] = mark
            actions.addView(row)
        }

        view.findViewById<CompoundButton>(R.id.trackingSwitch).apply {
            // Set before the listener is attached, so showing that the service already runs does
            // not start or stop it.
            isChecked = requireContext().isServiceRunning(LocationTrackingService::class.java)
            setOnCheckedChangeListener { button, isChecked ->
                when {
                    !isChecked -> LocationTrackingService.stop(requireContext())
                    isMinimumOnboardingFinished(requireContext()) -> LocationTrackingService.start(requireContext())
                    else -> {
                        // Unchecking here calls the listener again with isChecked false, which
                        // takes the stop branch.
                        button.isChecked = false
                        findNavController().navigate(R.id.onboarding_fragment)
                    }
                }
            }
        }
        view.findViewById<View>(R.id.modeButton).setOnClickListener { findNavController().navigate(R.id.change_mode_fragment) }
        actionsViewModel.needToRefreshScreen.observe(viewLifecycleOwner) { refreshAttentionMarks() }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on resume too, because permissions can change in the system settings while
        // this screen is not visible.
        refreshAttentionMarks()
    }

    override fun onDestroyView() {
        sosTimer?.cancel()
        super.onDestroyView()
    }

    private fun startAction(widget: WidgetModel) {
        when (widget.widgetType) {
            // Photo uses its own state, with false marking a local request. Beacon only raises its
            // attention flow. Every other type starts as an in-progress action.
            WidgetType.SEND_PHOTO -> actionsViewModel.setTakePhotoActionState(Result.success(true), false)
            WidgetType.BEACON -> actionsViewModel.setAttentionClick(widget, true)
            else -> actionsViewModel.setActionIsInProgress(widget, Result.success(true))
        }
    }

    private fun refreshAttentionMarks() {
        val context = requireContext()
        attentionMarks.forEach { (type, mark) ->
            val isGranted = when (type) {
                WidgetType.SEND_IMAGE -> haveStoragePermission(context)
                WidgetType.SEND_QR, WidgetType.SEND_PHOTO -> isAccessQr(context)
                // Before Android 12 there is no runtime Bluetooth permission, so the beacon counts
                // as granted.
                WidgetType.BEACON -> Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.isBluetoothGranted()
                else -> context.isAccessFineLocation()
            }
            // The mark is visible only while the permission is missing.
            mark.setVisibilityVisibleOrGone(!isGranted)
        }
    }

    private fun showInfo(text: String, inProgress: Boolean, onCancel: (() -> Unit)? = null) {
        // Empty text hides the whole panel, but the other parts are still updated.
        infoPanel.setVisibilityVisibleOrGone(text.isNotEmpty())
        infoText.text = text
        infoProgress.setVisibilityVisibleOrGone(inProgress)
        infoCancel.setVisibilityVisibleOrGone(onCancel != null)
        // The listener is replaced on each call. Without onCancel a tap does nothing, and the
        // button is hidden anyway.
        infoCancel.setOnClickListener { onCancel?.invoke() }
    }

    override fun navigateToQr() {
        findNavController().navigate(R.id.qr_reader_fragment)
    }

    override fun navigateToStatus(widgetModel: WidgetModel) {
        findNavController().navigate(R.id.status_fragment_dialog, bundleOf(StatusFragmentDialog.ARG_WIDGET to widgetModel))
    }

    override fun showPermissionToast(permissions: List<String>, isRemotePhotoCommand: Boolean) {
        // Adds one toast view per permission, and each opens the app's settings page.
        permissions.forEach {
            toastContainer.addView(ToastPermissionView(requireContext(), it, { openAppSetting(requireActivity()) }))
        }
    }

    override fun closeSosToast(isResultSuccess: Boolean, text: String) {
        // On success the fixed sent text replaces the text that was passed in.
        showInfo(if (isResultSuccess) getString(R.string.sos_sent) else text, false)
    }

    /**
     * A success shows its text only when a send showed its progress; a status dialog closed
     * without a choice sent nothing, so the info just closes.
     */
    override fun closeInfoWithProgressPhotoToast(type: WidgetType, isSuccess: Boolean, text: String) {
        // isShown is false when the progress or any of its ancestors is hidden, so a success shows
        // its text only while the progress was visible.
        showInfo(if (isSuccess && !infoProgress.isShown) "" else text, false)
    }

    override fun showInfoWithProgressToast(type: WidgetType, label: String) {
        showInfo(label, true)
    }

    override fun showInfoToast(label: String) {
        showInfo(label, false)
    }

    /**
     * Counts down before the SOS goes; Cancel stops it.
     */
    override fun startSosTimer(func: (Boolean) -> Unit) {
        // Any earlier countdown is cancelled first, so two SOS timers never run at once.
        sosTimer?.cancel()
        sosTimer = object : CountDownTimer(SOS_DELAY_MS, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The first tick comes at once with about 3000 ms left, and ceil gives 3. Later
                // ticks show 2 and then 1; ceil keeps 2999 ms at 3 instead of dropping to 2.
                showInfo(getString(R.string.sos_in, ceil(millisUntilFinished / 1000.0).toInt()), false) {
                    // This is the timer's own cancel(), so onFinish never runs, and func(false)
                    // reports the abort.
                    cancel()
                    showInfo("", false)
                    func(false)
                }
            }

            override fun onFinish() {
                // Progress is shown before func(true) starts the send.
                showInfo(getString(R.string.sending_sos), true)
                func(true)
            }
        }.start()
    }

    companion object {
        /**
         * The delay before an SOS is sent, counted down in one-second ticks.
         */
        const val SOS_DELAY_MS = 3000L
    }
}
