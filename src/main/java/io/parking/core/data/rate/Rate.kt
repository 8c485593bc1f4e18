/*
 * Describes a zone's or session's pricing: shortcut durations, per-increment fees and the error
 * types that rate lookups can return.
 */
package io.parking.core.data.rate

import androidx.annotation.StringRes
import com.passportparking.mobile.ParkFerndaleApp.R
import org.threeten.bp.OffsetDateTime

/** Prices from [createdAt] on: an increment of n minutes ends at createdAt + n in [timezone]. */
data class Rate(
    val createdAt: OffsetDateTime,
    val timezone: String,
    val currency: String?,
    val isOpen: Boolean,
    val isShortcutsOnly: Boolean,
    val shortcuts: List<Shortcut>?,
    val increments: Increments?,
) {
    /**
     * duration is in minutes. DurationPickerFragment selects it directly as a duration.
     */
    data class Shortcut(val name: String, val label: String, val description: String?, val duration: Long)
    data class Increments(val rates: List<Increment>)
    /**
     * increment is the length in minutes, priced at fees.parkingFee.
     */
    data class Increment(val increment: Long, val fees: Fees)
    data class Fees(val parkingFee: Float)

    /**
     * Maps rate error types to messages, matched by enum name.
     */
    enum class RateErrorType(@StringRes val errorString: Int) {
        VEHICLE_ALLOW_LIST_CONDITION_NOT_MET(R.string.error_rate_vehicle_allow_list),
        BILLING_TYPE_CONDITION_NOT_MET(R.string.error_rate_billing_type),
        LPN_ENTRY_MAX_CONDITION_NOT_MET(R.string.error_rate_lpn_entry_max),
        LPN_ENTRY_MIN_CONDITION_NOT_MET(R.string.error_rate_lpn_entry_min),
        VEHICLE_FUEL_TYPE_CONDITION_NOT_MET(R.string.error_rate_vehicle_fuel_type),
        VEHICLE_YEAR_CONDITION_NOT_MET(R.string.error_rate_vehicle_year),
        RATE_CONDITION_NOT_MET(R.string.error_rate_condition),
        NO_ACTIVE_RATE_FOUND(R.string.error_rate_none_active);

        /**
         * The enum name, e.g. "NO_ACTIVE_RATE_FOUND".
         */
        val errorType: String get() = name
    }
}
