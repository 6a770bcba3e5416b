/*
 * Checks the onboarding checklist that MainActivity shows on first start: skipping it for good,
 * the battery whitelist step, the location item following the GPS provider, the bluetooth item
 * hidden by config, and the states PermissionHelper reports for one permission. Each test builds
 * MainActivity fresh, so its first screen follows the stored preferences and granted permissions.
 */
package com.jalberix.wiatag

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.jalberix.wiatag.data.prefs.Ble
import com.jalberix.wiatag.data.prefs.Config
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.data.prefs.Widgets
import com.jalberix.wiatag.data.prefs.WidgetsList
import com.jalberix.wiatag.presentation.MainActivity
import com.jalberix.wiatag.presentation.permissions.PermissionHelper
import com.jalberix.wiatag.presentation.permissions.PermissionState
import com.jalberix.wiatag.presentation.screens.main.MainFragment
import com.jalberix.wiatag.presentation.screens.onboarding.OnboardingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Each checklist item holds its own R.id.button, so the item is found first and the button
     * inside it.
     */
    private fun MainActivity.itemButton(item: Int) = findViewById<View>(item).findViewById<Button>(R.id.button)

    @Test
    fun firstStartShowsChecklistAndSkipLeadsToMainScreenForGood() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.currentFragment is OnboardingFragment)

        activity.findViewById<Button>(R.id.skipButton).performClick()
        assertTrue(activity.currentFragment is MainFragment)

        // A second activity reads the stored skip, so it opens the main screen directly.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(restarted.currentFragment is MainFragment)
    }

    @Test
    fun whiteListTakesSettingsThenDoneAndSkipTurnsContinueOnceFinished() {
        // Granted up front so that, once the whitelist step is done, the checklist can count as
        // finished.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val button = activity.itemButton(R.id.whiteListSettingItem)
        button.performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Pause and resume, as when coming back from settings; afterwards the item shows done
        // while skip still reads skip.
        controller.pause().resume()
        assertEquals(app.getString(R.string.done), button.text)
        assertEquals(app.getString(R.string.skip), activity.findViewById<Button>(R.id.skipButton).text)

        // The second click confirms the step: the button hides and skip turns into continue.
        button.performClick()
        assertEquals(View.GONE, button.visibility)
        waitUntil { activity.findViewById<Button>(R.id.skipButton).text == app.getString(R.string.continue_) }
        // Finishing is stored apart from skipping: onboarding counts as finished but not skipped.
        assertTrue(isOnboardingSkipped(app).not() && app.isOnboardingFinished())
    }

    @Test
    fun locationSettingItemFollowsTheGpsProvider() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.itemButton(R.id.locationSettingItem)
        // The item is hidden while the GPS provider is enabled, and shows once it is disabled.
        waitUntil { button.visibility == View.GONE }

        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        waitUntil { button.visibility == View.VISIBLE }
        button.performClick()
        // The click starts an IntentSender request rather than a plain activity.
        assertTrue(shadowOf(activity).lastIntentSenderRequest != null)
    }

    @Test
    fun bluetoothItemHiddenOnlyWhenConfigSaysSo() {
        // With no stored config the bluetooth item shows; only Ble(isEnabled = false) hides it.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<View>(R.id.bluetoothPermissionItem).visibility)
        Preferences(app).setConfig(Config(WidgetsList(Widgets(Ble(isEnabled = false)))))
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<View>(R.id.bluetoothPermissionItem).visibility)
    }

    @Test
    fun permissionStateFollowsAskedMarkRationaleAndGrant() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val camera = Manifest.permission.CAMERA
        // Never asked gives FIRST_TIME_PERMISSION; asked without grant or rationale gives
        // PERMISSION_DENIED and still needs a request; with rationale CAN_ASK_PERMISSION; once
        // granted PERMISSION_GRANTED.
        assertEquals(PermissionState.FIRST_TIME_PERMISSION, PermissionHelper.getPermissionState(activity, camera))
        PermissionHelper.setFirstTimeAskingPermission(activity, camera)
        assertEquals(PermissionState.PERMISSION_DENIED, PermissionHelper.getPermissionState(activity, camera))
        assertTrue(PermissionHelper.isNeedToAskForPermission(activity, camera))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(camera, true)
        assertEquals(PermissionState.CAN_ASK_PERMISSION, PermissionHelper.getPermissionState(activity, camera))
        shadowOf(app).grantPermissions(camera)
        assertEquals(PermissionState.PERMISSION_GRANTED, PermissionHelper.getPermissionState(activity, camera))
    }
}
