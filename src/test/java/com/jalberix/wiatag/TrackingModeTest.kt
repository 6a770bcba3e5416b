package com.jalberix.wiatag

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.jalberix.wiatag.data.prefs.Config
import com.jalberix.wiatag.data.prefs.Custom
import com.jalberix.wiatag.data.prefs.OperationMode
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.presentation.MainActivity
import com.jalberix.wiatag.presentation.screens.main.MainFragment
import com.jalberix.wiatag.presentation.screens.settings.ChangeModeFragment
import com.jalberix.wiatag.presentation.screens.settings.CustomModeSettingsFragment
import com.jalberix.wiatag.services.LocationTrackingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingModeTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun openChangeMode(): MainActivity {
        Preferences(app).setSkipClicked()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.click(R.string.tracking_mode)
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun chosenModeIsStoredAndShownCheckedWhenReopened() {
        val activity = openChangeMode()
        activity.findViewById<MaterialCardView>(R.id.liteModeCard).performClick()
        assertEquals(1, Preferences(app).getConfig(app).operationMode?.mode)

        activity.onBackPressed()
        assertTrue(activity.currentFragment is MainFragment)
        activity.click(R.string.tracking_mode)
        assertTrue(activity.currentFragment is ChangeModeFragment)
        val blue = app.getColor(R.color.system_blue)
        assertEquals(blue, activity.findViewById<MaterialCardView>(R.id.liteModeCard).strokeColorStateList!!.defaultColor)
        assertEquals(app.getColor(R.color.separator), activity.findViewById<MaterialCardView>(R.id.standardModeCard).strokeColorStateList!!.defaultColor)
    }

    @Test
    fun customSettingsAreSavedOnlyWhenWholeAndShownInTheBrief() {
        val activity = openChangeMode()
        activity.click(R.string.settings)
        activity.findViewById<EditText>(R.id.dataCollectionInput).setText("2m")
        activity.findViewById<EditText>(R.id.dataSendingInput).setText("30")
        activity.click(R.string.save)
        assertTrue(activity.currentFragment is CustomModeSettingsFragment)
        assertNotNull(activity.findViewById<EditText>(R.id.dataCollectionInput).error)

        activity.findViewById<EditText>(R.id.dataCollectionInput).setText("120")
        activity.click(R.string.by_min_time)
        activity.click(R.string.save)
        assertTrue(activity.currentFragment is ChangeModeFragment)
        assertEquals("Data collection: 2 min", activity.text(R.id.customModeFeature1Text))
        assertEquals("Data sending: 30 sec", activity.text(R.id.customModeFeature2Text))
        assertEquals("Filtration: by min time", activity.text(R.id.customModeFeature3Text))
    }

    @Test
    fun serviceCollectsAtTheModeIntervalAndSendsEachFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Preferences(app).setConfig(Config(operationMode = OperationMode(2, Custom(dataCollectionTimeout = 120))))
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        StubServer(app).use { server ->
            val service = Robolectric.buildService(LocationTrackingService::class.java).create()
            assertEquals(120_000L, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)

            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 1.5; longitude = 2.5; time = 7 })
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("POSITION 1.5 2.5 7", server.next())

            service.destroy()
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertNotNull(notifications.getNotification(NotificationsHelper.STOP_SERVICE_NOTIFICATION_ID))
        }
    }
}
