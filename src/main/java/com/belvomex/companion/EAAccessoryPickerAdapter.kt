/*
 * Lists Bluetooth devices for picking, one row per device address, and reports the tapped row's
 * item through onItemClicked. Callers add or update devices with set and empty the list with
 * clear, and each change redraws the whole list.
 */
package com.belvomex.companion

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class EAAccessoryPickerAdapter : RecyclerView.Adapter<EAAccessoryPickerAdapter.ViewHolder>() {

    data class Item(var device: BluetoothDevice, var pairing: Boolean)

    private val items: MutableList<Item> = mutableListOf()

    var onItemClicked: ((Item) -> Unit)? = null

    /**
     * Matches by address, so a second call for the same device only overwrites its pairing flag
     * and keeps the first device object. An unknown address is appended at the end, which fixes
     * its row position.
     */
    fun set(device: BluetoothDevice, pairing: Boolean) {
        items.firstOrNull { it.device.address == device.address }
            .apply { this?.pairing = pairing } ?: items.add(Item(device, pairing))

        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.eaaccessory_picker__item, viewGroup, false)
        val viewHolder = ViewHolder(view)
        // The lambda reads items when the tap happens, so a recycled holder reports whatever item
        // now sits at its position.
        viewHolder.onClick = { position ->
            onItemClicked?.invoke(items[position])
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.eapicker__item__name)

        var onClick: ((Int) -> Unit)? = null

        init {
            view.setOnClickListener {
                // NO_POSITION while the list awaits its next layout after a change.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) onClick?.invoke(position)
            }
        }

        fun bind(item: Item) {
            // Only the name is shown, and the pairing flag does not change the row.
            name.text = item.device.name
        }
    }
}
