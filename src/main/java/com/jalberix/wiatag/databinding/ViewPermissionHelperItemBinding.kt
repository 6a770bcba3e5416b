/*
 * Binding for one permission-helper row: title, details, action button, divider and the check
 * image, all looked up at construction. The row can come either from DataBinderMapperImpl or from
 * inflate().
 */
package com.jalberix.wiatag.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.jalberix.wiatag.R

class ViewPermissionHelperItemBinding(bindingComponent: DataBindingComponent?, root: View) : LayoutBinding(bindingComponent, root) {
    @JvmField val title: TextView = root.findViewById(R.id.title)
    @JvmField val details: TextView = root.findViewById(R.id.details)
    @JvmField val button: Button = root.findViewById(R.id.button)
    @JvmField val divider: View = root.findViewById(R.id.divider)
    @JvmField val checkedImageView: ImageView = root.findViewById(R.id.checkedImageView)

    init {
        setRootTag(root)
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ViewPermissionHelperItemBinding {
            // The layout is always inflated unattached and added by hand afterwards, so the method
            // returns the row's own view and never the parent.
            val root = inflater.inflate(R.layout.view_permission_helper_item, parent, false)
            if (attachToParent) parent?.addView(root)
            return ViewPermissionHelperItemBinding(null, root)
        }
    }
}
