/*
 * A caption screen for an image picked elsewhere. It shows the image from the "uri" argument and,
 * on Send, passes the image together with the typed caption back before popping itself. Leaving
 * with Back sets no result.
 */
package com.jalberix.wiatag.presentation.screens.actions

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.R

/**
 * Shows the picked image with a caption field. Send hands Pair(uri, caption) back to the screen
 * below under "key_uri_and_text".
 */
class SendImageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_send_image, container, false)
        // The !! throws if the argument is missing. The global action in NavMainDirections puts it
        // under this key.
        val uri = requireArguments().getParcelable<Uri>("uri")!!
        view.findViewById<ImageView>(R.id.image).setImageURI(uri)
        view.findViewById<View>(R.id.sendButton).setOnClickListener {
            val caption = view.findViewById<EditText>(R.id.caption).text.toString()
            // Set before popBackStack, while the previous entry is still the screen that opened
            // this one.
            findNavController().previousBackStackEntry?.savedStateHandle?.set("key_uri_and_text", Pair(uri, caption))
            findNavController().popBackStack()
        }
        return view
    }
}
