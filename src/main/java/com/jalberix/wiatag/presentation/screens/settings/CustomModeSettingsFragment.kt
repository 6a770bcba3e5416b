/*
 * Loads the saved config into two seconds fields and five filtration switches, and on save writes
 * them back as the custom part of the operation mode, then pops the screen. The switches are
 * matched to Filtration's flags by index, both when filling and when saving. Nothing is saved
 * unless both fields parse as whole numbers.
 */
package com.jalberix.wiatag.presentation.screens.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.R
import com.jalberix.wiatag.data.prefs.Custom
import com.jalberix.wiatag.data.prefs.Filtration
import com.jalberix.wiatag.data.prefs.OperationMode
import com.jalberix.wiatag.data.prefs.Preferences
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Edits the custom mode: collection and sending intervals in seconds and the filtration flags.
 */
@AndroidEntryPoint(Fragment::class)
class CustomModeSettingsFragment : Hilt_CustomModeSettingsFragment() {

    /**
     * Injected by Hilt when the fragment attaches, before onCreateView reads the config from it.
     */
    @Inject
    lateinit var preferences: Preferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_custom_mode_settings, container, false)
        val collection = view.findViewById<EditText>(R.id.dataCollectionInput)
        val sending = view.findViewById<EditText>(R.id.dataSendingInput)
        // Order matters: index i here pairs with the i-th flag read below and with Filtration's
        // i-th constructor argument on save.
        val switches = listOf(R.id.maxAccuracySwitch, R.id.minTimeSwitch, R.id.minDistanceSwitch, R.id.changeInSpeedSwitch,
            R.id.changeInCourseSwitch).map { view.findViewById<CompoundButton>(it) }
        val config = preferences.getConfig(requireContext())
        val custom = config.operationMode?.custom
        custom?.dataCollectionTimeout?.let { collection.setText(it.toString()) }
        custom?.dataSendingTimeout?.let { sending.setText(it.toString()) }
        // With no saved custom mode, the fields and switches stay as the layout left them.
        custom?.filtration?.run {
            listOf(maxAccuracyEnable, minTimeEnable, minDistanceEnable, changeInSpeedEnable, changeInCourseEnable)
                .forEachIndexed { i, enabled -> switches[i].isChecked = enabled }
        }
        view.findViewById<View>(R.id.saveButton).setOnClickListener {
            val collectionSeconds = seconds(collection)
            val sendingSeconds = seconds(sending)
            // Both fields are parsed before this check, so each invalid one gets its error mark,
            // not just the first.
            if (collectionSeconds == null || sendingSeconds == null) return@setOnClickListener
            val filtration = switches.map { it.isChecked }.let { Filtration(it[0], it[1], it[2], it[3], it[4]) }
            // Keeps the rest of the operation mode, such as the chosen mode number, and replaces
            // only the custom part; a missing mode starts from OperationMode's defaults.
            val operationMode = (config.operationMode ?: OperationMode())
                .copy(custom = Custom(collectionSeconds, sendingSeconds, filtration))
            preferences.setConfig(config.copy(operationMode = operationMode))
            findNavController().popBackStack()
        }
        return view
    }

    /**
     * The field's whole number of seconds, or null with the field marked when it holds none.
     */
    private fun seconds(field: EditText): Long? {
        // For example "90" gives 90, while "1.5", "abc" or an empty field gives null.
        val seconds = field.text.toString().toLongOrNull()
        if (seconds == null) {
            field.error = getString(R.string.enter_seconds)
        }
        return seconds
    }
}
