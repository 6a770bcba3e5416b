/*
 * A card-shaped toast that asks the user to grant one permission. It builds its content in a
 * ConstraintLayout child, chooses a label from the permission name, and fades in to 0.90 alpha.
 * Either button runs its callback, then fades the card out and removes it from its parent. The
 * permission constructor assigns its fields before initialize(), because the label is computed
 * there; the XML constructors leave permission empty.
 */
package com.jalberix.wiatag.presentation.views

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.jalberix.wiatag.R
import com.jalberix.wiatag._inflate
import com.jalberix.wiatag.dpToPx

@SuppressLint("ViewConstructor")
class ToastPermissionView : CardView {

    private var label: TextView? = null
    private var close: AppCompatImageView? = null
    private var access: TextView? = null
    var onCancel: () -> Unit = {}
    /**
     * Read only inside initialize(), so changing it after construction does not update the label.
     */
    var permission: String = ""
    var func:() -> Unit = {}

    constructor (
        context: Context,
        permission: String,
        func: () -> Unit = {},
        onCancel: () -> Unit = {},
    ) : super(context, null, 0) {
        // These assignments must come before initialize(), which reads permission to build the
        // label.
        this.func = func
        this.onCancel = onCancel
        this.permission = permission

        initialize()
    }

    /**
     * Views built this way keep permission as "", so the label falls through to the empty else
     * branch.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    // Logic for the initialization of this custom view
    private fun initialize() {
        val container = ConstraintLayout(context)
        container._inflate(R.layout.view_toast_permission, true)
        addView(container, MATCH_PARENT, MATCH_PARENT)

        this.access = container.findViewById(R.id.accessTv)
        this.label = container.findViewById(R.id.label)
        this.close = container.findViewById(R.id.close)

        val currentPremissionText = when(permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> context.getString(R.string.location)
            Manifest.permission.CAMERA -> context.getString(R.string.camera_permission)

            Manifest.permission.CALL_PHONE -> context.getString(R.string.phone_permission)
            Manifest.permission.BLUETOOTH_SCAN -> context.getString(R.string.bluetooth_permission)

            // Both storage permissions map to the same text; any unlisted permission yields an
            // empty name.
            Manifest.permission.READ_EXTERNAL_STORAGE -> context.getString(R.string.storage_permission)
            Manifest.permission.READ_MEDIA_IMAGES -> context.getString(R.string.storage_permission)
            else -> ""
        }

        // The permission name is substituted into the request_permission template.
        label?.text = String.format(context.getString(R.string.request_permission), currentPremissionText)

        // Callbacks are read at click time, so reassigning func or onCancel after construction
        // still takes effect.
        access?.setOnClickListener {
            func.invoke()
            closeWithAnimation()

        }
        close?.setOnClickListener {

            onCancel.invoke()
            closeWithAnimation()

        }

        this.radius = 14f.dpToPx().toFloat()
        this.elevation = 8f.dpToPx().toFloat()
        this.backgroundTintList = ContextCompat.getColorStateList(context, R.color.label_primary)

        // FrameLayout params with 12dp side margins and an 8dp bottom margin replace any layout
        // params the view had before.
        val params = FrameLayout.LayoutParams(
            MATCH_PARENT,
            WRAP_CONTENT
        )

        // Starting at alpha 0 lets the animation below fade the card in; it stops at 0.90, so the
        // card stays slightly translucent.
        this.alpha = 0f
        params.setMargins(12f.dpToPx(), 0,12f.dpToPx(), 8f.dpToPx())
        this.layoutParams = params
        this
            .animate()
            .alpha(0.90f)
            .setDuration(ANIMATION_DURATION)
    }

    /**
     * The fade-out and the removal both use ANIMATION_DURATION, so the view is detached about when
     * it becomes invisible. The safe cast skips removal if the view has no ViewGroup parent by
     * then.
     */
    private fun closeWithAnimation() {
        this.animate().alpha(0f).setDuration(ANIMATION_DURATION)
        postDelayed({
            (parent as? ViewGroup)?.removeView(this)
        }, ANIMATION_DURATION)
    }

    companion object {
        /**
         * Milliseconds, shared by the fade-in, the fade-out and the removal delay.
         */
        const val ANIMATION_DURATION = 300L
    }
}
