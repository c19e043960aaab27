package com.microsoft.clarity.U4

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fenrevo.fenrevo.objects.TransportType
import pe.treep.app.R

/**
 * Settings picker of the transport type the trip results favour, among the city's types given
 * with [j]. [i] marks the current type id; the picked type reaches the listener of [h].
 */
class D0 : DialogFragment() {

    private var selectedId = -1
    private var types: List<TransportType> = emptyList()
    private var listener: ((TransportType) -> Unit)? = null

    fun i(transportTypeId: Int) {
        selectedId = transportTypeId
    }

    fun j(transportTypes: ArrayList<TransportType>?) {
        types = transportTypes ?: emptyList()
    }

    fun h(listener: (TransportType) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = types.map { it.name }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_transport_type_title)
            .setSingleChoiceItems(names, types.indexOfFirst { it.transportTypeId == selectedId }) { dialog, which ->
                selectedId = types[which].transportTypeId
                listener?.invoke(types[which])
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        fun f(): D0 = D0()
    }
}
