package com.jalberix.wiatag

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavDirections

/**
 * Written by hand as Safe Args generates it from nav_main's global actions.
 */
class NavMainDirections private constructor() {
    private data class ActionGlobalSendImageFragment(val uri: Uri) : NavDirections {
        override fun getActionId(): Int = R.id.action_global_send_image_fragment

        override fun getArguments(): Bundle = Bundle().apply { putParcelable("uri", uri) }
    }

    companion object {
        fun actionGlobalSendImageFragment(uri: Uri): NavDirections = ActionGlobalSendImageFragment(uri)
    }
}
