/*
 * Puts quote calls behind ApiClient.call, so each returns LiveData that starts as loading. The
 * enum maps back-end error types to messages.
 */
package io.parking.core.data.quote

import androidx.annotation.StringRes
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.data.api.ApiClient

class QuoteService(private val client: ApiClient) {
    /**
     * A space number or a plate may be null, depending on the zone.
     */
    fun create(zoneId: Long, spaceNumber: String?, licensePlateNumber: String?, minutes: Long) =
        client.call { createQuote(zoneId, spaceNumber, licensePlateNumber, minutes) }

    fun extend(sessionId: Long, minutes: Long) = client.call { extensionQuote(sessionId, minutes) }

    fun get(id: Long) = client.call { quote(id) }

    /**
     * Succeeds with the new or extended Session.
     */
    fun pay(id: Long) = client.call { payQuote(id) }

    /**
     * Entries must keep the back end's exact error spelling, because matching is by name.
     */
    enum class QuoteErrorType(@StringRes val errorString: Int) {
        INVALID_SESSION(R.string.error_quote_invalid_session),
        INVALID_VEHICLE(R.string.error_quote_invalid_vehicle),
        BAD_REQUEST(R.string.error_quote_bad_request),
        ZONE_CLOSED(R.string.error_quote_zone_closed),
        SESSION_NOT_FOUND(R.string.error_quote_session_not_found),
        ZONE_NOT_VEHICLE_BASED(R.string.error_quote_zone_not_vehicle_based),
        VALIDATION_NOT_ENABLED(R.string.error_quote_validation_not_enabled),
        VALIDATION_CODE_REUSE(R.string.error_quote_validation_code_reuse),
        NOT_FOUND(R.string.error_quote_not_found),
        INVALID_VALIDATION_CODE(R.string.error_quote_invalid_validation_code),
        USER_VALIDATION_CODE_REUSE(R.string.error_quote_user_validation_code_reuse),
        ARGUMENT_MISSING(R.string.error_quote_argument_missing),
        REQUEST_TIMED_OUT(R.string.error_quote_request_timed_out);

        /**
         * The enum name itself. ConfirmPaymentController compares it with Resource.message, so
         * "NOT_FOUND" selects error_quote_not_found.
         */
        val errorType: String get() = name
    }
}
