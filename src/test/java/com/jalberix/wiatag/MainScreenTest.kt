/*
 * Checks the main screen's actions end to end under Robolectric: sends that reach a local server,
 * refusal toasts, the SOS countdown and its cancel, and the tracking switch gated by permissions.
 * Tests that send grant fine location and give the shadow LocationManager one location at 52.5,
 * 13.4 with time 1000, which the server assertions expect back.
 */
package com.jalberix.wiatag

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.presentation.MainActivity
import com.jalberix.wiatag.presentation.permissions.PermissionHelper
import com.jalberix.wiatag.presentation.screens.onboarding.OnboardingFragment
import com.jalberix.wiatag.presentation.views.ToastPermissionView
import com.jalberix.wiatag.services.LocationTrackingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun startMainScreen(): MainActivity {
        // Set before building the activity, so its first screen is the main one rather than
        // onboarding.
        Preferences(app).setSkipClicked()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val MainActivity.info get() = findViewById<TextView>(R.id.infoText).text.toString()

    private fun grantLocationWithFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; time = 1000 }
        // Set before the activity starts, so the app finds this location when it needs one.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
    }

    @Test
    fun sendPositionReachesServerAndSaysSent() {
        grantLocationWithFix()
        StubServer(app).use { server ->
            val activity = startMainScreen()
            activity.click(R.string.send_position)
            // The result arrives after IO work, so the test polls rather than asserting right
            // after the click.
            waitUntil { activity.info == activity.getString(R.string.location_sent) }
            assertEquals("POSITION 52.5 13.4 1000", server.next())
        }
    }

    @Test
    fun refusedPermissionShowsToastAndErrorAndAttentionMarkShowsToastToo() {
        val activity = startMainScreen()
        // Marks location as already asked; with no grant and no rationale PermissionHelper then
        // reports it denied, so the click shows the refusal instead of asking.
        PermissionHelper.setFirstTimeAskingPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val toasts = activity.findViewById<ViewGroup>(R.id.toastContainer)

        activity.click(R.string.send_position)
        assertEquals(activity.getString(R.string.permission_non_granted), activity.info)
        assertEquals(1, toasts.childCount)

        activity.click(R.string.attention)
        // The attention click adds a second toast, a ToastPermissionView.
        assertEquals(2, toasts.childCount)
        assertTrue(toasts.getChildAt(1) is ToastPermissionView)
    }

    @Test
    fun sosGoesAfterCountdownUnlessCancelled() {
        grantLocationWithFix()
        StubServer(app).use { server ->
            val activity = startMainScreen()
            activity.click(R.string.sos)
            // The countdown starts at 3; after cancel, four idle seconds leave the info text
            // empty, so nothing was sent.
            assertEquals(activity.getString(R.string.sos_in, 3), activity.info)
            activity.click(R.string.cancel)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            assertEquals("", activity.info)

            activity.click(R.string.sos)
            // Four seconds of main-looper time run the countdown out; the send then finishes off
            // the looper, hence the poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            waitUntil { activity.info == activity.getString(R.string.sos_sent) }
            assertEquals("SOS 52.5 13.4 1000", server.next())
        }
    }

    @Test
    fun trackingSwitchStartsServiceOnlyAfterMinimumOnboarding() {
        val activity = startMainScreen()
        activity.click(R.string.tracking)
        // Without background location and activity recognition, the switch leads to onboarding
        // instead.
        assertTrue(activity.currentFragment is OnboardingFragment)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION)
        val again = startMainScreen()
        again.click(R.string.tracking)
        // This time the switch starts LocationTrackingService, the next service the shadow
        // application recorded.
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
