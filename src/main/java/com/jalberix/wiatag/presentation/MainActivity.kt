/*
 * The app's single activity. It chooses the start destination of nav_main from the onboarding
 * flags, then hands a photo-request intent to ActionsViewModel, both on first creation and when a
 * running instance receives a new intent.
 */
package com.jalberix.wiatag.presentation

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.jalberix.wiatag.R
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.isOnboardingFinished
import com.jalberix.wiatag.isOnboardingSkipped
import com.jalberix.wiatag.viewmodels.ActionsViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hosts nav_main. The onboarding screen comes first until it was skipped or finished.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val actionsViewModel: ActionsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        val graph = navController.navInflater.inflate(R.navigation.nav_main)
        // The start destination is set on the inflated graph before the graph is given to the
        // controller, because assigning the graph is what navigates to its start.
        graph.startDestination = if (isOnboardingSkipped(this) || isOnboardingFinished()) R.id.main_fragment else R.id.onboarding_fragment
        navController.graph = graph
        handlePhotoRequest(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePhotoRequest(intent)
    }

    /**
     * A tap on the photo request notification starts the photo flow as a remote command.
     */
    private fun handlePhotoRequest(intent: Intent?) {
        // Only an extra equal to 1 counts; a missing extra reads as 0.
        if (intent?.getIntExtra(ACTION_EXTRA, 0) == 1) {
            // The extra is removed so that handling the same Intent object again does not restart
            // the photo flow.
            intent.removeExtra(ACTION_EXTRA)
            actionsViewModel.setTakePhotoActionState(Result.success(true), true)
        }
    }

    companion object {
        const val ACTION_EXTRA = "ACTION_EXTRA"
    }
}
