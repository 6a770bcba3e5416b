package com.jalberix.wiatag

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.TextView
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.presentation.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun startMainScreen(): MainActivity {
        Preferences(app).setSkipClicked()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.click(label: Int) {
        val text = getString(label)
        fun find(view: android.view.View): Button? = when (view) {
            is Button -> view.takeIf { it.text == text }
            is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(window.decorView)!!.performClick()
    }

    private val MainActivity.info get() = findViewById<TextView>(R.id.infoText).text.toString()

    @Test
    fun sendPositionReachesServerAndSaysSent() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; time = 1000 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        StubServer(app).use { server ->
            val activity = startMainScreen()
            activity.click(R.string.send_position)
            waitUntil { activity.info == activity.getString(R.string.location_sent) }
            assertEquals("POSITION 52.5 13.4 1000", server.next())
        }
    }
}
