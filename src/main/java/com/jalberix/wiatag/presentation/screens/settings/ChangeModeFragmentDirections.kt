package com.jalberix.wiatag.presentation.screens.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.jalberix.wiatag.R

/**
 * Written by hand as Safe Args generates it from nav_main.
 */
class ChangeModeFragmentDirections private constructor() {
    companion object {
        fun actionChangeModeFragmentToCustomModeSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_change_mode_fragment_to_custom_mode_settings_fragment)
    }
}
