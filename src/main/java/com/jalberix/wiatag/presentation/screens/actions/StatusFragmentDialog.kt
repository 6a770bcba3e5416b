/*
 * Lets the user pick a new status for a status widget. The widget arrives as a Serializable
 * argument, and the choice comes back as a copy of it with only selectedStatusName changed. The
 * result is stored by main_fragment's id rather than on the previous entry.
 */
package com.jalberix.wiatag.presentation.screens.actions

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.R
import com.jalberix.wiatag.presentation.screens.main.WidgetModel

/**
 * Lists the statuses with the widget's current one marked. The choice goes to main_fragment's
 * SavedStateHandle under "StatusFragmentDialog"; closing without a choice puts null there.
 */
class StatusFragmentDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val widget = requireArguments().getSerializable(ARG_WIDGET) as WidgetModel
        val statuses = resources.getStringArray(R.array.statuses)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.status)
            .setSingleChoiceItems(statuses, statuses.indexOf(widget.selectedStatusName)) { _, which ->
                setResult(widget.copy(selectedStatusName = statuses[which]))
                // dismiss() does not trigger onCancel, so a choice is never overwritten with null.
                dismiss()
            }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        setResult(null)
        super.onCancel(dialog)
    }

    private fun setResult(widget: WidgetModel?) {
        // getBackStackEntry throws an IllegalArgumentException when main_fragment is not on the
        // back stack.
        findNavController().getBackStackEntry(R.id.main_fragment).savedStateHandle.set("StatusFragmentDialog", widget)
    }

    companion object {
        const val ARG_WIDGET = "widget"
    }
}
