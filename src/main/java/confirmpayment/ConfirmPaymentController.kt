/*
 * Shows a quote and pays for it. The quote id and display fields come from args. The quote loads
 * through QuoteService, and the pay button stays disabled until the quote arrives. Paying records
 * the outcome on the shared confirm-payment view model before close, so the screen behind reads a
 * state that is already set. Error types from the back end become messages, except QUOTE_EXPIRED,
 * which hands the quote back and closes.
 */
package confirmpayment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import base.BaseController
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import formatting.clockHumanReadable
import formatting.toDollarString
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.ui.widgets.LoadingButton
import shared.ConfirmPaymentSharedViewModel.ConfirmPaymentState

/**
 * Shows a quote (zone, space or plate, duration, total, payment method) and pays it; the outcome
 * goes to the app-wide ConfirmPaymentSharedViewModel, then this screen closes.
 */
class ConfirmPaymentController(args: Bundle) : BaseController(args) {

    /**
     * Read from Injector on each access, so it always matches the current graph.
     */
    private val shared get() = Injector.confirmPaymentSharedViewModel
    /**
     * Set when the quote loads. pay reads its sessionId to tell a new session from an extension.
     */
    private var quote: Quote? = null

    override val screenName = "confirm_payment"

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.view_confirm_payment, container, false)

    override fun onViewCreated(view: View) {
        setupToolbar(view.findViewById<MaterialToolbar>(R.id.toolbar))
        // Empty or missing parts are dropped. Number "12" with name "Main" gives "12 Main"; a name
        // alone gives "Main"; neither gives "".
        view.findViewById<TextView>(R.id.zoneText).text =
            listOf(args.getString("ZONE_NUMBER"), args.getString("ZONE_NAME")).filter { !it.isNullOrEmpty() }.joinToString(" ")
        view.findViewById<TextView>(R.id.spaceText).text = args.getString("SPACE_OR_LPN")
        // With no method passed, the wallet label is shown.
        view.findViewById<TextView>(R.id.paymentMethodText).text =
            args.getString("PAYMENT_METHOD") ?: view.context.getString(R.string.wallet)
        val pay = view.findViewById<LoadingButton>(R.id.payButton)
        // The first value is the loading resource, which has null data, so the views and button
        // change only when the quote arrives. An error leaves the button disabled.
        Injector.quoteService.get(args.getLong("QUOTE_ID")).observe(this, Observer { resource ->
            resource.data?.let {
                quote = it
                view.findViewById<TextView>(R.id.durationText).text = clockHumanReadable(it.duration, view.context, false)
                view.findViewById<TextView>(R.id.totalText).text = it.total.toDollarString(it.currency, view.context)
                pay.button.isEnabled = true
            }
        })
        // Disabled before any quote can arrive, because ApiClient delivers results later through a
        // posted main-thread callback.
        pay.button.isEnabled = false
        pay.button.setOnClickListener { pay(pay) }
    }

    private fun pay(button: LoadingButton) {
        analytics.logEvent("confirm_payment_pay")
        // The spinner is reset only on error. Success closes the screen.
        button.setLoading(true)
        Injector.quoteService.pay(args.getLong("QUOTE_ID")).observe(this, Observer { resource ->
            when (resource.status) {
                Status.SUCCESS -> resource.data?.let { session ->
                    val prefs = Injector.sharedPreferences
                    // Saves the paid session id for the screen that handles the result.
                    shared.setPendingSession(session.id)
                    // A paid extension moves the session's end, so its stored rate is stale.
                    Injector.rateStore.remove(session.id)
                    // SMS comes first. A new session in an SMS zone gets SUCCESS_SHOW_SMS and
                    // leaves the first-paid flag unset, so the review can still be asked on a
                    // later payment.
                    shared.state.value = when {
                        args.getBoolean("ZONE_SMS_ENABLED") -> ConfirmPaymentState.SUCCESS_SHOW_SMS.also { shared.smsSessionId = session.id }
                        // The first new session paid on this device asks for a review; extensions don't.
                        quote?.sessionId == null && !prefs.getBoolean(FIRST_SESSION_PAID, false) -> ConfirmPaymentState.SUCCESS_SHOW_APP_REVIEW.also {
                            // Once this flag is stored, no later payment shows the review.
                            prefs.edit().putBoolean(FIRST_SESSION_PAID, true).apply()
                            shared.appReviewSessionId = session.id
                        }
                        else -> ConfirmPaymentState.SUCCESS
                    }
                    // Closes only after the state is set, so observers of the shared state see the
                    // outcome.
                    close()
                }
                Status.ERROR -> {
                    button.setLoading(false)
                    // message holds the ApiException's errorType string.
                    if (resource.message == QUOTE_EXPIRED) {
                        shared.previousSelection = quote
                        shared.state.value = ConfirmPaymentState.QUOTE_EXPIRED
                        close()
                    } else {
                        // The match is on the enum name. For example, "ZONE_CLOSED" gives
                        // error_quote_zone_closed, and an unknown or null type falls back to
                        // error_payment_failed.
                        showError(QuoteService.QuoteErrorType.values().firstOrNull { it.errorType == resource.message }?.errorString
                            ?: R.string.error_payment_failed)
                    }
                }
                else -> {}
            }
        })
    }

    companion object {
        /**
         * Public, because it is compared with Resource.message.
         */
        const val QUOTE_EXPIRED = "QUOTE_EXPIRED"
        /**
         * SharedPreferences key marking that a new session has been paid on this device.
         */
        private const val FIRST_SESSION_PAID = "first_session_paid"
    }
}
