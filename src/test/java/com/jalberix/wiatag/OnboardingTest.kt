package com.jalberix.wiatag

import android.widget.Button
import com.jalberix.wiatag.presentation.MainActivity
import com.jalberix.wiatag.presentation.screens.main.MainFragment
import com.jalberix.wiatag.presentation.screens.onboarding.OnboardingFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Test
    fun firstStartShowsChecklistAndSkipLeadsToMainScreenForGood() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.currentFragment is OnboardingFragment)

        activity.findViewById<Button>(R.id.skipButton).performClick()
        assertTrue(activity.currentFragment is MainFragment)

        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(restarted.currentFragment is MainFragment)
    }
}
