/*
 * A permission row that inflates its own layout and fills the title, description, button text and
 * divider visibility from XML attributes. Callers can later swap the button for a check mark,
 * change texts and attach a click action. All three constructors end in the three-argument one, so
 * init runs once and binding is set before any public method can use it.
 */
package com.jalberix.wiatag.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalberix.wiatag.R
import com.jalberix.wiatag.databinding.ViewPermissionHelperItemBinding
import com.jalberix.wiatag.setVisible
import com.jalberix.wiatag.setVisibilityVisibleOrGone

class PermissionHelperItemView : ConstraintLayout {

    private lateinit var binding: ViewPermissionHelperItemBinding

    constructor(context: Context) : this(context, null)

    constructor(
        context: Context, attrs: AttributeSet?

    ) : this(context, attrs, 0)

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int

    ) : super(context, attrs, defStyleAttr) {

        init(context, attrs)

    }

    private fun init(context: Context, attrs: AttributeSet?) {

        binding = ViewPermissionHelperItemBinding.inflate(
            LayoutInflater.from(context), this, true
        )
        // No default style attribute or style resource is passed, so only values set on the XML
        // tag or in the theme are read; getString gives null for a missing attribute, which leaves
        // that text empty.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.PermissionHelperItemView, 0, 0
        )

        try {

            binding.title.text =
                typedArray.getString(R.styleable.PermissionHelperItemView_permissionTitle)
            binding.details.text =
                typedArray.getString(R.styleable.PermissionHelperItemView_permissionDescription)
            binding.button.text =
                typedArray.getString(R.styleable.PermissionHelperItemView_permissionAllowButtonText)
            // The divider stays hidden unless permissionDividerVisible is set to true, because the
            // lookup falls back to false.
            setVisible(
                typedArray.getBoolean(R.styleable.PermissionHelperItemView_permissionDividerVisible, false),
                binding.divider
            )

        } finally {

            // Recycling in finally returns the TypedArray even when a lookup throws.
            typedArray.recycle()

        }

    }

    /**
     * A granted permission hides the button and shows the check mark, and a denied one does the
     * reverse. The default empty text keeps the current label, so setIsGranted(false) leaves the
     * XML button text unchanged.
     */
    fun setIsGranted(isPermissionGranted: Boolean, changedButtonText: String = "") {

        binding.button.setVisibilityVisibleOrGone(!isPermissionGranted)
        binding.checkedImageView.setVisibilityVisibleOrGone(isPermissionGranted)

        if (changedButtonText.isNotEmpty()) {
            binding.button.text = changedButtonText
        }

    }

    fun setOnButtonClickListener(function: () -> Unit) {

        // Each call replaces the button's previous listener.
        binding.button.setOnClickListener { function.invoke() }

    }

    fun setTitle(title: String) {

        binding.title.text = title

    }

    fun setDescription(description: String) {

        binding.details.text = description

    }

}
