/*
 * Shows three tracking modes as selectable cards, highlights the mode stored in the configuration,
 * and saves a new choice through the view model. onCreateView inflates the layout, wires the click
 * listeners, then observes credsAndConfig. Each emission clears all three cards, checks one, and
 * fills the custom card's three summary lines. A click does the same clear-then-check at once,
 * then calls setTrackingMode and posts an analytics event, so the highlight changes before any
 * stored value comes back through the observer.
 */
package com.jalberix.wiatag.presentation.screens.settings

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.findNavController
import com.google.android.material.card.MaterialCardView
import com.jalberix.wiatag.R
import com.jalberix.wiatag.databinding.FragmentChangeModeBinding
import com.jalberix.wiatag.presentation.screens.actions.BaseActionsFragment
import com.jalberix.wiatag.utils.getColorFromResource
import java.util.Locale

class ChangeModeFragment : BaseActionsFragment() {

    lateinit var binding: FragmentChangeModeBinding

    /**
     * Joins the non-empty entries with ", " and skips empty ones, so ["a", "", "c"] gives "a, c".
     * An empty list, or one with only empty strings, gives "".
     */
    private fun addCommas(list: List<String>): String {
        var str = ""
        for (i in list) {
            if (i.isNotEmpty()) {
                str += "$i, "
            }
        }
        // The trailing ", " exists only when at least one entry was kept, so this check stops an
        // unchanged string from losing two characters.
        return if (str.takeLast(2) == ", ")
            str.dropLast(2)
        else
            str
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // window.statusBarColor is only available from API 21, so older devices keep their default
        // status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            requireActivity().window.statusBarColor =
                getColorFromResource(requireActivity(), R.color.background_secondary)
        val binding = DataBindingUtil.inflate<FragmentChangeModeBinding>(
            inflater, R.layout.fragment_change_mode, container, false
        )
        setListeners(binding)
        // The listeners were given the local binding, so they work no matter when this field is
        // assigned.
        this.binding = binding
        mainViewModel.credsAndConfig.observe(viewLifecycleOwner) {
            // Clearing first keeps exactly one card checked. A missing configuration falls back to
            // 0 (standard). A mode outside 0 to 2 leaves every card unchecked.
            clearViews(binding)
            // 0 - standard, 1 - lite, 2 - custom
            when (it.second?.operationMode?.mode ?: 0) {
                1 -> setChecked(binding.liteModeCard, binding.liteModeCircle)
                0 -> setChecked(binding.standardModeCard, binding.standardModeCircle)
                2 -> setChecked(binding.customModeCard, binding.customModeCircle)
            }
            // A missing custom section shows 0, which getTimeUnitString labels as seconds. For
            // example, 120 shows as "2 min" and 90 shows as "90 sec".
            val dataCollectionTime = it.second?.operationMode?.custom?.dataCollectionTimeout ?: 0L
            val dataCollectionTimeBrief = "${context?.getString(R.string.data_collection)}: ${formatTime(dataCollectionTime)} ${getTimeUnitString(dataCollectionTime)}"
            val dataSendingTime = it.second?.operationMode?.custom?.dataSendingTimeout ?: 0L
            val dataSendingTimeBrief = "${context?.getString(R.string.data_sending)}: ${formatTime(dataSendingTime)} ${getTimeUnitString(dataSendingTime)}"
            binding.customModeCard.apply {
                binding.customModeFeature1Text.text = dataCollectionTimeBrief
                binding.customModeFeature2Text.text = dataSendingTimeBrief
                // When filtration is null, the third summary line is not touched and keeps
                // whatever text it had before.
                it.second?.operationMode?.custom?.filtration?.let {filtration ->
                    binding.customModeFeature3Text.text = "${context.getString(R.string.filtration)}: " + if (filtration.maxAccuracyEnable or filtration.minTimeEnable or filtration.minDistanceEnable or
                        filtration.changeInSpeedEnable or filtration.changeInCourseEnable) {
                        val result = arrayOf(
                            if (filtration.maxAccuracyEnable) context.getString(R.string.by_max_accuracy).lowercase(Locale.getDefault()) else "",
                            if (filtration.minTimeEnable) context.getString(R.string.by_min_time).lowercase(Locale.getDefault()) else "",
                            if (filtration.minDistanceEnable) context.getString(R.string.by_min_distance).lowercase(Locale.getDefault()) else "",
                            if (filtration.changeInSpeedEnable) context.getString(R.string.by_change_in_speed).lowercase(Locale.getDefault()) else "",
                            if (filtration.changeInCourseEnable) context.getString(R.string.by_change_in_course).lowercase(Locale.getDefault()) else "").toList()
                        addCommas(result)
                    } else context.getString(R.string.filtration_disabled).lowercase(Locale.getDefault())
                }
            }
        }
        setHasOptionsMenu(true)
        return binding.root
    }

    // Whole minutes are shown as minutes, anything else stays in seconds
    private fun formatTime(seconds: Long): Long {
        // Pairs with getTimeUnitString, which picks the unit by the same divisibility test: 120
        // gives 2 and 90 gives 90.
        return if (seconds % 60L == 0L) seconds / 60L else seconds
    }

    private fun getTimeUnitString(seconds: Long): String {
        return when {
            // Zero needs its own branch because 0 % 60 == 0 would otherwise label it as minutes.
            seconds == 0L -> getString(R.string.sec)
            seconds % 60 == 0L -> getString(R.string.min)
            else -> getString(R.string.sec)
        }
    }

    private fun setListeners(binding: FragmentChangeModeBinding) {
        binding.topAppBar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // The numbers passed to setTrackingMode match the observer's mapping: 1 is lite, 0 is
        // standard, 2 is custom. The analytics value for mode 1 is "light".
        binding.liteModeCard.setOnClickListener {
            clearViews(binding)
            setChecked(binding.liteModeCard, binding.liteModeCircle)
            mainViewModel.setTrackingMode(1)
            analytics.postEvent("tracking_mode", "mode", "light")
        }
        binding.standardModeCard.setOnClickListener {
            clearViews(binding)
            setChecked(binding.standardModeCard, binding.standardModeCircle)
            mainViewModel.setTrackingMode(0)
            analytics.postEvent("tracking_mode", "mode", "standard")
        }
        binding.customModeCard.setOnClickListener {
            clearViews(binding)
            setChecked(binding.customModeCard, binding.customModeCircle)
            mainViewModel.setTrackingMode(2)
            analytics.postEvent("tracking_mode", "mode", "custom")
        }
        // Opens the custom-mode settings screen without changing the selected mode.
        binding.locationButton.setOnClickListener {
            val action = ChangeModeFragmentDirections.actionChangeModeFragmentToCustomModeSettingsFragment()
            findNavController().navigate(action)
        }
    }

    /**
     * Highlights only the given card and its circle. It does not clear the other cards, so callers
     * run clearViews first.
     */
    private fun setChecked(cardView: MaterialCardView, checkbox: ImageView) {
        cardView.setCardForegroundColor(ContextCompat.getColorStateList(requireContext(), R.color.system_blue_8_percent))
        cardView.setStrokeColor(ContextCompat.getColorStateList(requireContext(), R.color.system_blue))
        checkbox.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_checkbox_checked_blue))
        cardView.invalidate()
    }

    /**
     * Resets only the card's foreground and stroke colors. clearViews swaps the circle icon back
     * to unchecked separately.
     */
    private fun setUnchecked(cardView: MaterialCardView) {
        cardView.setCardForegroundColor(ContextCompat.getColorStateList(requireContext(), android.R.color.transparent))
        cardView.setStrokeColor(ContextCompat.getColorStateList(requireContext(), R.color.separator))
        cardView.invalidate()
    }

    /**
     * Returns all three cards and circles to the unchecked look before one is checked again.
     */
    private fun clearViews(binding: FragmentChangeModeBinding) {
        setUnchecked(binding.liteModeCard)
        binding.liteModeCircle.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_checkbox_unchecked))
        setUnchecked(binding.standardModeCard)
        binding.standardModeCircle.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_checkbox_unchecked))
        setUnchecked(binding.customModeCard)
        binding.customModeCircle.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.rounded_checkbox_unchecked))
    }

}
