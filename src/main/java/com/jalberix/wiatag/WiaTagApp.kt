/*
 * The application class through which Hilt builds the app's dependency graph.
 */
package com.jalberix.wiatag

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class WiaTagApp : Hilt_WiaTagApp()
