/*
 * Binding for the onboarding layout that DataBinderMapperImpl creates for fragment_onboarding. It
 * looks up the toolbar, the seven permission and setting rows as PermissionHelperItemView, and the
 * skip button once, at construction. Each lookup is typed non-null, so a missing id or a view of
 * the wrong type fails here.
 */
package com.jalberix.wiatag.databinding

import android.view.View
import android.widget.Button
import androidx.databinding.DataBindingComponent
import com.google.android.material.appbar.MaterialToolbar
import com.jalberix.wiatag.R
import com.jalberix.wiatag.presentation.views.PermissionHelperItemView

class FragmentOnboardingBinding(bindingComponent: DataBindingComponent?, root: View) : LayoutBinding(bindingComponent, root) {
    @JvmField val topAppBar: MaterialToolbar = root.findViewById(R.id.topAppBar)
    @JvmField val locationPermissionItem: PermissionHelperItemView = root.findViewById(R.id.locationPermissionItem)
    @JvmField val activityPermissionItem: PermissionHelperItemView = root.findViewById(R.id.activityPermissionItem)
    @JvmField val notificationPermissionItem: PermissionHelperItemView = root.findViewById(R.id.notificationPermissionItem)
    @JvmField val bluetoothPermissionItem: PermissionHelperItemView = root.findViewById(R.id.bluetoothPermissionItem)
    @JvmField val whiteListSettingItem: PermissionHelperItemView = root.findViewById(R.id.whiteListSettingItem)
    @JvmField val autostartSettingItem: PermissionHelperItemView = root.findViewById(R.id.autostartSettingItem)
    @JvmField val locationSettingItem: PermissionHelperItemView = root.findViewById(R.id.locationSettingItem)
    @JvmField val skipButton: Button = root.findViewById(R.id.skipButton)

    /**
     * Tags the root view so that DataBindingUtil can map it back to this binding.
     */
    init {
        setRootTag(root)
    }
}
