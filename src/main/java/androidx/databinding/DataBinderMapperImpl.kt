package androidx.databinding

import android.view.View
import com.jalberix.wiatag.R
import com.jalberix.wiatag.databinding.FragmentChangeModeBinding
import com.jalberix.wiatag.databinding.FragmentOnboardingBinding
import com.jalberix.wiatag.databinding.ViewPermissionHelperItemBinding

/**
 * Written by hand as the data binding compiler would generate it: DataBindingUtil loads this
 * class to find the binding of a layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {

    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.fragment_onboarding -> FragmentOnboardingBinding(bindingComponent, view)
            R.layout.fragment_change_mode -> FragmentChangeModeBinding(bindingComponent, view)
            R.layout.view_permission_helper_item -> ViewPermissionHelperItemBinding(bindingComponent, view)
            else -> null
        }

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>?, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(id: Int): String? = null
}
