/*
 * Binding for the change-mode layout that DataBinderMapperImpl creates for fragment_change_mode.
 * It looks each view up once, at construction: the toolbar, the lite, standard and custom mode
 * cards with their selection circles, the three custom-feature texts and the location button. The
 * fields are non-null, so if the layout lacks any of these ids, construction fails at once rather
 * than later.
 */
package com.jalberix.wiatag.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.jalberix.wiatag.R

class FragmentChangeModeBinding(bindingComponent: DataBindingComponent?, root: View) : LayoutBinding(bindingComponent, root) {
    @JvmField val topAppBar: MaterialToolbar = root.findViewById(R.id.topAppBar)
    @JvmField val liteModeCard: MaterialCardView = root.findViewById(R.id.liteModeCard)
    @JvmField val liteModeCircle: ImageView = root.findViewById(R.id.liteModeCircle)
    @JvmField val standardModeCard: MaterialCardView = root.findViewById(R.id.standardModeCard)
    @JvmField val standardModeCircle: ImageView = root.findViewById(R.id.standardModeCircle)
    @JvmField val customModeCard: MaterialCardView = root.findViewById(R.id.customModeCard)
    @JvmField val customModeCircle: ImageView = root.findViewById(R.id.customModeCircle)
    @JvmField val customModeFeature1Text: TextView = root.findViewById(R.id.customModeFeature1Text)
    @JvmField val customModeFeature2Text: TextView = root.findViewById(R.id.customModeFeature2Text)
    @JvmField val customModeFeature3Text: TextView = root.findViewById(R.id.customModeFeature3Text)
    @JvmField val locationButton: Button = root.findViewById(R.id.locationButton)

    /**
     * setRootTag tags the root view so that DataBindingUtil can find this binding from that view
     * again.
     */
    init {
        setRootTag(root)
    }
}
