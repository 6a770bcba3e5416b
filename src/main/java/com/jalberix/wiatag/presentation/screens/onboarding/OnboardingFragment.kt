/*
 * Runs an onboarding screen that shows the state of each permission and system setting the app
 * asks for, and lets the user open the matching system prompt or settings page from each item.
 * Every item is redrawn from live permission checks and stored preference flags in initViews,
 * which runs on view creation, on resume and after some button clicks. A one-second timer
 * re-checks the device location setting and refreshes the skip button label, and it is cancelled
 * in onStop and when leaving. Permission requests go through PermissionHelper state checks first,
 * falling back to the app settings page when a request is not allowed.
 */
package com.jalberix.wiatag.presentation.screens.onboarding

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnFailureListener
import com.jalberix.wiatag.R
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.databinding.FragmentOnboardingBinding
import com.jalberix.wiatag.gone
import com.jalberix.wiatag.getAutoStartupIntent
import com.jalberix.wiatag.isAccessBackgroundLocation
import com.jalberix.wiatag.isAccessFineLocation
import com.jalberix.wiatag.isActivityRecognitionGranted
import com.jalberix.wiatag.isBluetoothGranted
import com.jalberix.wiatag.isOnboardingFinished
import com.jalberix.wiatag.isPostNotificationGranted
import com.jalberix.wiatag.presentation.permissions.PermissionHelper
import com.jalberix.wiatag.presentation.permissions.PermissionState
import com.jalberix.wiatag.resizeResourceByHeight
import com.jalberix.wiatag.services.LocationTrackingService
import com.jalberix.wiatag.utils.WiaTagLogger
import com.jalberix.wiatag.utils.getColorFromResource
import com.jalberix.wiatag.utils.isServiceRunning
import com.jalberix.wiatag.utils.openAppSetting
import com.jalberix.wiatag.visible
import dagger.hilt.android.AndroidEntryPoint
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

@AndroidEntryPoint(Fragment::class)
class OnboardingFragment : Hilt_OnboardingFragment() {

    /**
     * Holds the flags that track the whitelist, autostart and skip steps, and supplies the config
     * that decides whether the Bluetooth item appears.
     */
    @Inject
    lateinit var preferences: Preferences

    /**
     * Set in onCreateView; every method that touches views assumes it has already run.
     */
    private lateinit var binding: FragmentOnboardingBinding

    /**
     * At most one timer exists at a time, because scheduling always cancels the previous one
     * first.
     */
    private var timer: Timer? = null

    @Inject
    lateinit var wiaTagLogger: WiaTagLogger

    /**
     * The result is ignored; the whitelist item's state comes from preference flags, which
     * initViews reads again on resume.
     */
    private val whiteListRegister = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
    }
    /**
     * Launches the resolution returned by a failed location settings check; the result is ignored
     * because the timer re-checks the setting every second.
     */
    internal val locationSettingRegister = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {
    }

    /**
     * True when the manufacturer or brand matches any of the listed names, compared without regard
     * to case; together with a non-null autostart intent it decides whether the autostart item is
     * shown and launched.
     */
    private val isChina = Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) ||
        Build.MANUFACTURER.equals("oppo", ignoreCase = true) ||
        Build.MANUFACTURER.equals("vivo", ignoreCase = true) ||
        Build.MANUFACTURER.equals("Letv", ignoreCase = true) ||
        Build.BRAND.equals("Honor", ignoreCase = true) ||
        Build.BRAND.equals("Huawei", ignoreCase = true)

    /**
     * Used only for fine location; the other permissions go through
     * ActivityCompat.requestPermissions.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Chains straight into the background location request once fine location is granted,
            // because background location can only be asked for after it; that method does nothing
            // below Q.
            requestBackgroundLocationPermission()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Colors the status bar to match the screen background while onboarding is shown.
        requireActivity().window.statusBarColor = requireActivity().getColorFromResource(
            R.color.background_secondary
        )

        // The callback consumes back presses for as long as this view's lifecycle lasts, so the
        // user can only leave through the skip button.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
        ) {
            // left empty so it doesn't do anything on back btn press
        }

        // The binding must be set before initViews and setListeners, which both read it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false)
        initViews()
        setListeners()
        // onResume schedules the timer again, and the cancel inside the scheduling method keeps
        // that from leaving two timers running.
        scheduleLocationSettingCheckerTimer()
        return binding.root
    }

    /**
     * Starts a timer that fires at once and then every 1000 ms, so the location setting item and
     * the skip label are at most about a second out of date.
     */
    private fun scheduleLocationSettingCheckerTimer() {
        cancelTimer()
        timer = Timer().apply {
            schedule(
                object : TimerTask() {
                    override fun run() {
                        checkLocationSetting()
                        // Timer tasks run on the timer's own thread, so the label change is posted
                        // to the main looper, here 100 ms later; the label reads continue_ once
                        // isOnboardingFinished is true and skip otherwise.
                        Handler(Looper.getMainLooper()).postDelayed(
                            { binding.skipButton.text = if (requireContext().isOnboardingFinished()) getString(R.string.continue_) else getString(R.string.skip) },
                            100,
                        )
                    }
                },
                0,
                1000,
            )
        }
    }

    /**
     * Clearing the field after cancel lets a later schedule start from a clean state; calling this
     * twice is harmless.
     */
    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    private fun setListeners() {
        // Each permission item runs its own check method, which either asks for the permission or
        // opens the app settings page.
        binding.locationPermissionItem.setOnButtonClickListener {
            checkLocationPermissions()
        }
        binding.activityPermissionItem.setOnButtonClickListener {
            checkActivityPermissions()
        }
        binding.notificationPermissionItem.setOnButtonClickListener {
            checkNotificationPermissions()
        }
        binding.bluetoothPermissionItem.setOnButtonClickListener {
            checkBluetoothPermissions()
        }
        // Goes through three clicks: while the checked flag is unset the button opens a settings
        // screen and sets the flag, the next initViews then shows a Done button, and clicking Done
        // sets the done flag so the item shows as granted.
        binding.whiteListSettingItem.setOnButtonClickListener {
            if (preferences.isWhiteListChecked()) {
                preferences.setWhiteListDoneClicked()
                initViews()
            } else {
                // For the manufacturer named in the condition, the generic battery optimization
                // screen is used when no autostart intent exists and the vendor screen is used
                // when one does; every other device gets the generic screen.
                if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) && requireContext().getAutoStartupIntent() == null) {
                    checkWhiteList()
                    preferences.setWhiteListChecked()
                    return@setOnButtonClickListener
                } else if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) && requireContext().getAutoStartupIntent() != null) {
                    checkXiaomiWhiteList()
                } else {
                    checkWhiteList()
                }
            }
            // Runs after either settings screen is launched, so the item switches to its Done
            // state on the next initViews, for example when the fragment resumes.
            preferences.setWhiteListChecked()
        }

        // Follows the same settings-then-Done pattern as the whitelist item; addAutoStartup opens
        // the screen only while the checked flag is still unset, so a Done click does not open it
        // again.
        binding.autostartSettingItem.setOnButtonClickListener {
            if (preferences.isChinaChecked()) {
                preferences.setChinaDoneClicked()
                initViews()
            }
            addAutoStartup()
            preferences.setChinaChecked()
        }

        // The timer is stopped before leaving so its posted label updates do not touch this
        // fragment after navigation; a running tracking service is restarted before moving to the
        // main screen.
        binding.skipButton.setOnClickListener {
            cancelTimer()
            if (requireContext().isServiceRunning(LocationTrackingService::class.java)) {
                LocationTrackingService.reStart(context = requireContext())
            }
            preferences.setSkipClicked()
            activity?.findNavController(R.id.nav_host)?.navigate(
                OnboardingFragmentDirections.actionOnboardingFragmentToMainFragment(),
            )
        }
    }

    /**
     * Opens a vendor activity by explicit component with this app's package name and label as
     * extras; on devices without that activity, ActivityNotFoundException is caught and nothing is
     * shown.
     */
    private fun checkXiaomiWhiteList() {
        try {
            val intent = Intent()
            intent.component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
            intent.putExtra("package_name", requireContext().packageName)
            intent.putExtra("package_label", getText(R.string.app_name))
            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    /**
     * Below M the intent is never launched, and initViews hides the whitelist item there anyway.
     */
    @SuppressLint("BatteryLife")
    private fun checkWhiteList() {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            whiteListRegister.launch(intent)
        }
    }

    /**
     * Does nothing below Q. A CAN_ASK_PERMISSION or FIRST_TIME_PERMISSION state records the ask
     * and shows the system prompt if the permission is still missing; any other state sends the
     * user to the app settings page.
     */
    private fun checkActivityPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val activityRecognitionPermissionState = PermissionHelper.getPermissionState(
                requireActivity(),
                Manifest.permission.ACTIVITY_RECOGNITION,
            )
            if (activityRecognitionPermissionState == PermissionState.CAN_ASK_PERMISSION ||
                activityRecognitionPermissionState == PermissionState.FIRST_TIME_PERMISSION
            ) {
                // If the permission is already granted, a click does nothing.
                if (!requireContext().isActivityRecognitionGranted()) {
                    PermissionHelper.setFirstTimeAskingPermission(
                        requireActivity(),
                        Manifest.permission.ACTIVITY_RECOGNITION,
                    )
                    requestActivityRecognitionPermission()
                }
            } else {
                openAppSetting(requireActivity())
            }
        }
    }

    /**
     * Applies the same state rules as the activity check, but to POST_NOTIFICATIONS, and only on
     * TIRAMISU and above.
     */
    private fun checkNotificationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationPermissionState = PermissionHelper.getPermissionState(
                requireActivity(),
                Manifest.permission.POST_NOTIFICATIONS,
            )
            if (notificationPermissionState == PermissionState.CAN_ASK_PERMISSION ||
                notificationPermissionState == PermissionState.FIRST_TIME_PERMISSION
            ) {
                if (!requireContext().isPostNotificationGranted()) {
                    PermissionHelper.setFirstTimeAskingPermission(
                        requireActivity(),
                        Manifest.permission.POST_NOTIFICATIONS,
                    )
                    requestNotificationPermission()
                }
            } else {
                openAppSetting(requireActivity())
            }
        }
    }

    /**
     * Applies the same state rules to BLUETOOTH_SCAN on S and above; only that one permission's
     * state decides between asking and opening settings.
     */
    private fun checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val bluetoothScanPermissionState = PermissionHelper.getPermissionState(
                requireActivity(),
                Manifest.permission.BLUETOOTH_SCAN,
            )
            if (bluetoothScanPermissionState == PermissionState.CAN_ASK_PERMISSION ||
                bluetoothScanPermissionState == PermissionState.FIRST_TIME_PERMISSION
            ) {
                if (!requireContext().isBluetoothGranted()) {
                    PermissionHelper.setFirstTimeAskingPermission(
                        requireActivity(),
                        Manifest.permission.BLUETOOTH_SCAN,
                    )
                    requestBluetoothPermission()
                }
            } else {
                openAppSetting(requireActivity())
            }
        }
    }

    /**
     * On Q and above with fine location already granted, the click deals only with background
     * location and returns. In every other case it deals with fine location, whose grant then
     * chains into the background request through requestPermissionLauncher.
     */
    private fun checkLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (requireContext().isAccessFineLocation()) {
                val backgroundLocationPermissionState = PermissionHelper.getPermissionState(
                    requireActivity(),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                )
                if (backgroundLocationPermissionState == PermissionState.CAN_ASK_PERMISSION ||
                    backgroundLocationPermissionState == PermissionState.FIRST_TIME_PERMISSION
                ) {
                    if (!requireContext().isAccessBackgroundLocation()) {
                        PermissionHelper.setFirstTimeAskingPermission(
                            requireActivity(),
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        )
                        requestBackgroundLocationPermission()
                    }
                } else {
                    openAppSetting(requireActivity())
                }
                // Keeps a device that already has fine location from reaching the fine location
                // request below.
                return
            }
        }
        val fineLocationPermissionState = PermissionHelper.getPermissionState(
            requireActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        if (fineLocationPermissionState == PermissionState.CAN_ASK_PERMISSION ||
            fineLocationPermissionState == PermissionState.FIRST_TIME_PERMISSION
        ) {
            if (!requireContext().isAccessFineLocation()) {
                PermissionHelper.setFirstTimeAskingPermission(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
                requestLocationPermission()
            }
        } else {
            openAppSetting(requireActivity())
        }
    }

    /**
     * The result goes to the activity's permission callback, not to this fragment; the item picks
     * up the new state on the next initViews call.
     */
    private fun requestActivityRecognitionPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                0,
            )
        }
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                0,
            )
        }
    }

    /**
     * Records the first-time ask for BLUETOOTH_SCAN just before showing the system prompt.
     */
    private fun requestBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionHelper.setFirstTimeAskingPermission(
                requireActivity(),
                Manifest.permission.BLUETOOTH_SCAN,
            )
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.BLUETOOTH_SCAN),
                0,
            )
        }
    }

    private fun requestLocationPermission() {
        requestPermissionLauncher.launch(
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }

    private fun requestBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                0,
            )
        }
    }

    /**
     * Stops the one-second checks while the screen is not visible; onResume starts them again.
     */
    override fun onStop() {
        super.onStop()
        cancelTimer()
    }

    /**
     * Redraws every item so that grants made in system dialogs or settings screens show up when
     * the user comes back.
     */
    override fun onResume() {
        super.onResume()
        initViews()
        scheduleLocationSettingCheckerTimer()
    }

    /**
     * Recomputes the whole screen from current permissions, preferences and SDK level, so it can
     * be called again at any time; the listeners are not touched here.
     */
    private fun initViews() {
        binding.topAppBar.title = getString(R.string.logo_name)
        binding.topAppBar.setTitleTextAppearance(
            requireContext(),
            R.style.ToolbarMainTitleWhitelabel,
        )
        binding.topAppBar.logo = BitmapDrawable(
            resources,
            requireContext().resizeResourceByHeight(
                R.drawable.icon_logo,
                28f,
            ),
        )

        // On Q and above the location item counts as granted only when both fine and background
        // location are granted; fine alone leaves it ungranted, so clicking it then asks for
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            binding.locationPermissionItem.setTitle(getString(R.string.background_location))
            binding.locationPermissionItem.setDescription(getString(R.string.this_application_collects_background_location_data))
            handleLocationPermissionViews(requireContext().isAccessFineLocation() && requireContext().isAccessBackgroundLocation())
            binding.activityPermissionItem.visible()
            binding.activityPermissionItem.setIsGranted(requireContext().isActivityRecognitionGranted())
        } else {
            binding.locationPermissionItem.setTitle(getString(R.string.location))
            binding.locationPermissionItem.setDescription(getString(R.string.this_application_collects_location_data))
            handleLocationPermissionViews(requireContext().isAccessFineLocation())
            binding.activityPermissionItem.gone()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            binding.notificationPermissionItem.setIsGranted(requireContext().isPostNotificationGranted())
        } else {
            binding.notificationPermissionItem.gone()
        }

        // A missing config, widget list or ble entry reads as null, and null != false is true, so
        // on S and above the Bluetooth item is shown unless ble is explicitly marked invisible or
        // disabled.
        val widgets = preferences.getConfig(requireContext()).widgetsList?.widgets
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            widgets?.ble?.isVisible != false &&
            widgets?.ble?.isEnabled != false
        ) {
            binding.bluetoothPermissionItem.setIsGranted(requireContext().isBluetoothGranted())
        } else {
            binding.bluetoothPermissionItem.gone()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Maps the two flags to three states: unchecked shows a Settings button, checked but
            // not done shows a Done button, and checked and done shows as granted.
            if (preferences.isWhiteListChecked()) {
                if (preferences.isWhiteListDoneClicked()) {
                    binding.whiteListSettingItem.setIsGranted(true)
                } else {
                    binding.whiteListSettingItem.setIsGranted(false, getString(R.string.done))
                }
            } else {
                binding.whiteListSettingItem.setIsGranted(false, getString(R.string.settings))
            }
        } else {
            binding.whiteListSettingItem.gone()
        }

        // The autostart item appears only when isChina is true and an autostart intent exists, and
        // its button label follows the same three-state mapping as the whitelist item.
        if (isChina && requireContext().getAutoStartupIntent() != null) {
            binding.autostartSettingItem.visible()
            if (preferences.isChinaChecked()) {
                if (preferences.isChinaDoneClicked()) {
                    binding.autostartSettingItem.setIsGranted(true)
                } else {
                    binding.autostartSettingItem.setIsGranted(false, getString(R.string.done))
                }
            } else {
                binding.autostartSettingItem.setIsGranted(false, getString(R.string.settings))
            }
        } else {
            binding.autostartSettingItem.gone()
        }
    }

    /**
     * Asks the location settings client whether a high-accuracy request can be met; the answer
     * arrives asynchronously and only updates the location setting item.
     */
    private fun checkLocationSetting() {
        val builder = LocationSettingsRequest.Builder()
        val locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        builder.addLocationRequest(locationRequest)
        LocationServices.getSettingsClient(
            requireContext(),
        ).checkLocationSettings(builder.build())
            .addOnSuccessListener {
                binding.locationSettingItem.setIsGranted(true)
            }.addOnFailureListener(
                OnFailureListener { e: Exception ->
                    if (e is ResolvableApiException) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            binding.locationSettingItem.setIsGranted(false)
                            // The click listener is replaced on every failing check, so the button
                            // always launches the newest resolution through
                            // locationSettingRegister.
                            binding.locationSettingItem.setOnButtonClickListener { locationSettingRegister.launch(IntentSenderRequest.Builder(e.resolution).build()) }
                        } catch (sendEx: IntentSender.SendIntentException) {
                            // Ignore the error.
                        }
                    } else {
                        // Failures that offer no resolution only mark the item as not granted and
                        // leave its current click listener in place.
                        binding.locationSettingItem.setIsGranted(false)
                    }
                },
            )
    }

    private fun handleLocationPermissionViews(permissionIsGiven: Boolean) {
        binding.locationPermissionItem.setIsGranted(permissionIsGiven)
    }

    /**
     * Launches the autostart intent only before the first click has set the checked flag and only
     * when isChina is true; a null intent launches nothing.
     */
    private fun addAutoStartup() {
        if (!preferences.isChinaChecked() && isChina) {
            requireContext().getAutoStartupIntent()?.let { startActivity(it) }
        }
    }
}
