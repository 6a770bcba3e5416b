/*
 * A screen with no view of its own. On first creation it opens the camera through the preview
 * contract, decodes the returned bitmap with ZXing's QR reader, reports the outcome and removes
 * itself. Control returns to the screen that opened it.
 */
package com.jalberix.wiatag.presentation.screens.actions

import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalberix.wiatag.R
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import com.jalberix.wiatag.viewmodels.ActionsViewModel

/**
 * Takes a picture with the system camera and reads the QR code in it. The text goes back to the
 * screen below under "QrReaderFragment"; a cancel or a picture without a code ends the QR action
 * with an error.
 */
class QrReaderFragment : Fragment() {

    private val actionsViewModel: ActionsViewModel by activityViewModels()

    /**
     * Registered in a property initializer, so registration happens before the fragment is
     * created, as registerForActivityResult requires.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val text = bitmap?.let { decode(it) }
        if (text != null) {
            // Set on the previous back stack entry, which is still the screen below because the
            // pop comes after.
            findNavController().previousBackStackEntry?.savedStateHandle?.set("QrReaderFragment", text)
        } else {
            actionsViewModel.setActionIsInProgress(
                WidgetModel(WidgetModel.Companion.WidgetType.SEND_QR),
                Result.error(getString(R.string.no_qr_code), null),
            )
        }
        // Pops on every outcome, so this screen never stays on the stack once the camera returns.
        findNavController().popBackStack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launched only on first creation. After recreation the camera's result goes to the
        // re-registered launcher, and launching again would open a second camera.
        if (savedInstanceState == null) {
            takePicture.launch(null)
        }
    }

    private fun decode(bitmap: Bitmap): String? {
        // Holds one ARGB int per pixel, row by row, with the stride equal to the width: a 160x120
        // preview needs 19200 entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return try {
            // HybridBinarizer turns luminance into black and white. ZXing's not-found, checksum
            // and format failures all extend ReaderException, so each of them reads as no code.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        } catch (e: ReaderException) {
            null
        }
    }
}
