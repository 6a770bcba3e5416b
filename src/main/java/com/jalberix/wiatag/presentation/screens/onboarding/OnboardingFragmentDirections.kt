package com.jalberix.wiatag.presentation.screens.onboarding

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.jalberix.wiatag.R

/**
 * Written by hand as Safe Args generates it from nav_main.
 */
class OnboardingFragmentDirections private constructor() {
    companion object {
        fun actionOnboardingFragmentToMainFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_onboarding_fragment_to_main_fragment)
    }
}
