/*
 * Checks that each action's result reaches the server and the info panel: status choice and dialog
 * cancel, QR decoding from a camera thumbnail, an image with caption from the document picker, and
 * photos taken by the user or requested by the server. Every test grants location and camera and
 * skips onboarding, then answers the activity's result requests through the shadow activity as the
 * system app would.
 */
package com.jalberix.wiatag

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalberix.wiatag.data.prefs.Preferences
import com.jalberix.wiatag.presentation.MainActivity
import com.jalberix.wiatag.presentation.screens.actions.SendImageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResultsTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun grantAndSkipOnboarding() {
        // Runs before each test, so every activity opens on the main screen with both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        Preferences(app).setSkipClicked()
    }

    private val MainActivity.info get() = findViewById<TextView>(R.id.infoText).text.toString()

    /**
     * Null when no photo-request notification is posted; a getter, so each read sees the current
     * notifications.
     */
    private val photoRequestNotification
        get() = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(NotificationsHelper.SEND_PHOTO_COMMAND_NOTIFICATION_ID)

    /** Opens the status dialog and chooses the status at the position. */
    private fun MainActivity.chooseStatus(position: Int) {
        click(R.string.status)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicks the row's view as the list would, so the dialog's item listener runs with this
        // position; position 1 is the status the tests expect as "Busy".
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    /** Answers the activity's last request for a result, as the system app would. */
    private fun MainActivity.answer(data: Intent?, expectedAction: String) {
        val request = shadowOf(this).nextStartedActivityForResult
        // Checks the request's action before answering, so a wrong launch fails here rather than
        // later.
        assertEquals(expectedAction, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun chosenStatusIsSentAndClosingWithoutChoiceSendsNothing() {
        StubServer(app).use { server ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.click(R.string.status)
            // Cancelling without a choice returns to the main screen with the info panel hidden.
            ShadowDialog.getLatestDialog().cancel()
            waitUntil { activity.findNavController(R.id.nav_host).currentDestination?.id == R.id.main_fragment }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.infoPanel).visibility)

            activity.chooseStatus(1)
            waitUntil { activity.info == activity.getString(R.string.status_sent) }
            assertEquals("STATUS \"Busy\"", server.next())
            // A status send alone posts no photo-request notification.
            assertEquals(null, photoRequestNotification)
        }
    }

    @Test
    fun qrCodeInPictureIsSentAndPictureWithoutCodeEndsTheAction() {
        val matrix = QRCodeWriter().encode("parcel 42", BarcodeFormat.QR_CODE, 120, 120)
        val picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
        // Draws the QR matrix pixel by pixel into a 120×120 bitmap, black for set modules and
        // white elsewhere.
        for (x in 0 until 120) for (y in 0 until 120) picture.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        StubServer(app).use { server ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.click(R.string.send_qr)
            // The bitmap goes in the "data" extra, where a camera returns its thumbnail when no
            // output uri is given.
            activity.answer(Intent().putExtra("data", picture), MediaStore.ACTION_IMAGE_CAPTURE)
            waitUntil { activity.info == activity.getString(R.string.qr_sent) }
            assertEquals("QR \"parcel 42\"", server.next())

            activity.click(R.string.send_qr)
            val blank = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            activity.answer(Intent().putExtra("data", blank), MediaStore.ACTION_IMAGE_CAPTURE)
            // A picture without a code ends the action with no_qr_code and starts no further
            // request.
            waitUntil { activity.info == activity.getString(R.string.no_qr_code) }
            assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        }
    }

    @Test
    fun pickedImageIsSentWithItsCaption() {
        // The path is relative to the module directory; the expected byte count is this file's
        // length.
        val image = File("src/main/res/drawable/icon_logo.png")
        StubServer(app).use { server ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.click(R.string.send_image)
            activity.answer(Intent().setData(Uri.fromFile(image)), Intent.ACTION_OPEN_DOCUMENT)
            // Picking an image opens the caption screen instead of sending at once.
            assertTrue(activity.currentFragment is SendImageFragment)
            activity.findViewById<EditText>(R.id.caption).setText("at the gate")
            activity.click(R.string.send)
            waitUntil { activity.info == activity.getString(R.string.image_sent) }
            assertEquals("IMAGE \"at the gate\" ${image.length()} bytes", server.next())
        }
    }

    /** Answers the camera request with a photo of the bytes. */
    private fun MainActivity.takePhoto(bytes: ByteArray) {
        val request = shadowOf(this).nextStartedActivityForResult
        // The app passes its own output uri in EXTRA_OUTPUT; the bytes are written there and the
        // result carries no data.
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(bytes) }
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    /** Both photos are taken in one test: FileProvider keeps its first folders for the whole run. */
    @Test
    fun photoAfterAskingOnlyLocationAndPhotoRequestNotificationArePhotosSent() {
        // With location denied, taking a photo first asks for it, and the photo is still taken
        // after the refusal.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        StubServer(app).use { server ->
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.click(R.string.take_photo)
            val asked = shadowOf(main).lastRequestedPermission
            // Only fine location is requested, as camera is granted in setup.
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            main.takePhoto(byteArrayOf(1, 2))
            waitUntil { main.info == main.getString(R.string.photo_sent) }
            // "0" marks the photo the user took; the requested one below goes with "1".
            assertEquals("PHOTO 0 2 bytes", server.next())

            server.requestPhoto()
            assertEquals("photo request pending", server.next())
            // The notification is checked only after this status send, the app's next exchange
            // with the server.
            main.chooseStatus(1)
            waitUntil { main.info == main.getString(R.string.status_sent) }
            assertEquals("STATUS \"Busy\"", server.next())
            val notification = photoRequestNotification!!
            assertEquals(app.getString(R.string.you_have_received_a_photo_request), shadowOf(notification).contentTitle)
            // Replays the notification's content intent into a new activity, as tapping it would;
            // that activity sends its photo as remote.
            val intent = shadowOf(notification.contentIntent).savedIntent
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            activity.takePhoto(byteArrayOf(1, 2, 3))
            waitUntil { activity.info == activity.getString(R.string.photo_sent) }
            assertEquals("PHOTO 1 3 bytes", server.next())
        }
    }
}
