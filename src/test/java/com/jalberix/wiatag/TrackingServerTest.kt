package com.jalberix.wiatag

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.jalberix.wiatag.data.prefs.Creds
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.domain.core.Status
import com.jalberix.wiatag.presentation.MainActivity
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import com.jalberix.wiatag.presentation.screens.main.WidgetModel.Companion.WidgetType
import com.jalberix.wiatag.viewmodels.ActionsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class TrackingServerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun actionsViewModel() =
        ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[ActionsViewModel::class.java]

    private fun ActionsViewModel.awaitResult(): Result<Boolean> {
        waitUntil { actionIsInProgress.value?.second?.status != Status.LOADING }
        return actionIsInProgress.value!!.second
    }

    @Test
    fun sendReachesServerThenFinishes() {
        StubServer(app).use { server ->
            val viewModel = actionsViewModel()
            val posted = mutableListOf<Result<Boolean>>()
            viewModel.actionIsInProgress.observeForever { it?.let { posted.add(it.second) } }
            viewModel.sendQr(WidgetModel(WidgetType.SEND_QR), "ab;c d")
            waitUntil { posted.any { it.status != Status.LOADING } }
            assertEquals(Status.LOADING, posted.first().status)
            assertEquals(Result.success(false), posted.last())
            assertEquals("QR \"ab;c d\"", server.next())
        }
    }

    @Test
    fun serverRejectionAndNoServerBecomeErrors() {
        StubServer(app).use { server ->
            val viewModel = actionsViewModel()
            val empty = File.createTempFile("empty", ".jpg")
            viewModel.sendImage(WidgetModel(WidgetType.SEND_IMAGE), Uri.fromFile(empty), "caption")
            assertEquals(app.getString(R.string.server_error, "IMAGE has no data"), viewModel.awaitResult().message)
            assertEquals("rejected: IMAGE has no data", server.next())
        }
        val freePort = ServerSocket(0).use { it.localPort }
        Preferences(app).setCreds(Creds("127.0.0.1", freePort))
        val viewModel = actionsViewModel()
        viewModel.sendStatus(WidgetModel(WidgetType.STATUS, selectedStatusName = "Busy"))
        val result = viewModel.awaitResult()
        assertEquals(Status.ERROR, result.status)
        assertTrue(result.message!!.startsWith(app.getString(R.string.server_unreachable, "")))
    }
}
