/*
 * Extends ShortcutPickerView with nullable Item elements. setVehicles appends null after the
 * wrapped vehicles, so the last pill is labelled with the add_vehicle string. Clicking that pill
 * calls onAddClicked and leaves the selection as it was. Clicking a vehicle selects its pill and
 * reports it.
 */
package io.parking.core.ui.widgets.picker.vehicle

import android.content.Context
import android.util.AttributeSet
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.data.vehicle.Vehicle
import picker.ShortcutPickerView

/** A row of vehicle pills by plate, then an "add vehicle" pill (the null item). */
class VehiclePicker(context: Context, attrs: AttributeSet? = null) : ShortcutPickerView<VehiclePicker.Item?>(context, attrs) {
    interface Listener {
        fun onItemSelected(selectedVehicle: Item)
        fun onLoadMore()
        fun onAddClicked()
    }

    class Item(val vehicle: Vehicle)

    private var listener: Listener? = null

    fun setListener(listener: Listener) { this.listener = listener }

    /**
     * Two vehicles give three pills, and an empty list still gives the add pill alone.
     */
    fun setVehicles(vehicles: List<Vehicle>) { items = vehicles.map(::Item) + null }

    override fun label(item: Item?): CharSequence = item?.vehicle?.licensePlateNumber ?: context.getString(R.string.add_vehicle)

    override fun onPillClicked(position: Int) {
        val item = items[position]
        if (item == null) {
            listener?.onAddClicked()
        } else {
            setSelectedPosition(position)
            listener?.onItemSelected(item)
        }
    }
}
