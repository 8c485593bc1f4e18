/*
 * A duration picker: shortcut pills sit above a row of minute values. newInstance puts the
 * durations, the shortcuts as JSON and a commercial flag into the arguments, and onCreateView
 * reads them back. A single local select keeps the LiveData, the row's highlight and the shortcut
 * picker in step, whichever control was tapped. The first duration is picked at start.
 */
package durationpicker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.data.rate.Rate
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import picker.ShortcutPickerView
import ratepicker.Increment
import ratepicker.RatePickerItem

/** The V3 picker: a row of durations (minutes) under the rate's shortcut pills; starts on the first. */
class DurationPickerFragment : Fragment() {
    /**
     * Minutes picked. It stays without a value when the duration list is empty.
     */
    private val selected = MutableLiveData<Long>()

    fun getSelectedDuration(): LiveData<Long> = selected

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // Throws if the fragment was not created through newInstance.
        val durations = args.getLongArray(DATA)!!.toList()
        val shortcutPicker = ShortcutPicker(requireContext(), null)
        val durationPicker = DurationRow(requireContext(), durations)
        fun select(minutes: Long) {
            selected.value = minutes
            // A shortcut whose duration is not in the row gives index -1.
            durationPicker.setSelectedPosition(durations.indexOf(minutes))
            shortcutPicker.setDuration(minutes)
        }
        durationPicker.onPick = ::select
        shortcutPicker.setShortcuts(
            Gson().fromJson(args.getString(SHORTCUTS), Array<Rate.Shortcut>::class.java)?.toList(),
            args.getBoolean(COMMERCIAL)
        )
        shortcutPicker.setListener(object : ShortcutPickerView.ShortcutPickerListener<Rate.Shortcut> {
            override fun onShortcutSelected(item: Rate.Shortcut) = select(item.duration)
        })
        // With no durations nothing is selected.
        durations.firstOrNull()?.let(::select)
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(shortcutPicker)
            addView(durationPicker)
        }
    }

    private class DurationRow(context: Context, durations: List<Long>) : ShortcutPickerView<Long>(context, null) {
        var onPick: (Long) -> Unit = {}

        init {
            items = durations
        }

        /**
         * A duration of 30 becomes the duration_minutes string filled with 30.
         */
        override fun label(item: Long) = context.getString(R.string.duration_minutes, item)

        /**
         * Forwards the item under the tapped pill to select.
         */
        override fun onPillClicked(position: Int) = onPick(items[position])
    }

    companion object {
        private const val DATA = "DATA"
        private const val SHORTCUTS = "SHORTCUTS"
        private const val COMMERCIAL = "COMMERCIAL"

        fun newInstance(data: LongArray, shortcutList: ArrayList<Rate.Shortcut>?, commercial: Boolean) =
            DurationPickerFragment().apply {
                arguments = Bundle().apply {
                    putLongArray(DATA, data)
                    putString(SHORTCUTS, Gson().toJson(shortcutList))
                    putBoolean(COMMERCIAL, commercial)
                }
            }
    }
}

/**
 * Each increment becomes a picker Increment of its minutes and parking fee. increments must be
 * non-null here.
 */
fun Rate.toPickerRates() = increments!!.rates.map { Increment(it.increment, it.fees.parkingFee) }

/**
 * Keeps only the label and duration.
 */
fun Rate.Shortcut.toPickerShortcut() = RatePickerItem.Shortcut(label, duration)
