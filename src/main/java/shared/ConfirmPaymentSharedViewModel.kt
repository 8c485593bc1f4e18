package shared

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.quote.Quote

/** One app-wide instance: confirm-payment reports here to the screen ([screen]) that opened it. */
class ConfirmPaymentSharedViewModel : ViewModel() {
    enum class ConfirmPaymentScreen { ACTIVE_SESSION_SCREEN, ADD_TIME_SCREEN, CREATE_SESSION_SCREEN }
    enum class ConfirmPaymentState { SUCCESS, SUCCESS_SHOW_APP_REVIEW, SUCCESS_SHOW_SMS, QUOTE_EXPIRED }

    var screen: ConfirmPaymentScreen? = null
    val state = MutableLiveData<ConfirmPaymentState>()
    /** The id of the session just paid for, until a screen has handled it. */
    val sessionIds = MutableLiveData<Long>()
    var appReviewSessionId: Long? = null
    var smsSessionId: Long? = null
    /** The quote that expired, so the screen can offer the same choice again. */
    var previousSelection: Quote? = null

    fun setPendingSession(id: Long?) {
        sessionIds.value = id
    }

    fun reset() {
        state.value = null
        appReviewSessionId = null
        smsSessionId = null
        previousSelection = null
    }
}
